package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import com.ixtatec.wcp20083d.WCP20083D;

/**
 * The player's options: the entries of each option menu (24 = language) and the show-player toggle.
 */
public final class Settings
{
  public static final int LANGUAGE_MENU = 24;

  /** Whether the player model and its animation are shown. */
  public static boolean showPlayer = true;

  /** Option menu id to a Vector of entries {text id, 1 when selected}. */
  private static Hashtable menus = new Hashtable();

  public static void addOption(int menu, int textId, boolean selected)
  {
    Vector entries = (Vector)menus.get(new Integer(menu));
    if (entries == null)
    {
      entries = new Vector();
      menus.put(new Integer(menu), entries);
    }
    // The array is stored as is; options returns these same arrays, so writes to them change the
    // stored entries.
    entries.addElement(new int[] { textId, selected ? 1 : 0 });
  }

  /** The entries of an option menu, {text id, 1 when selected} each; none when it has none. */
  public static int[][] options(int menu)
  {
    Vector entries = (Vector)menus.get(new Integer(menu));
    // An unknown menu gives an empty array, never null.
    int[][] result = new int[(entries == null) ? 0 : entries.size()][];
    for (int i = 0; i < result.length; i++)
    {
      result[i] = (int[])entries.elementAt(i);
    }
    return result;
  }

  /**
   * Stores a language (its text id) as chosen and makes it the one the screens load.
   */
  public static void chooseLanguage(int textId)
  {
    int[][] entries = options(LANGUAGE_MENU);
    for (int i = 0; i < entries.length; i++)
    {
      // Writes through to the stored entries: exactly the chosen one is marked, and an unknown id
      // clears every mark.
      entries[i][1] = (entries[i][0] == textId) ? 1 : 0;
    }
    // The change is made between prepare and commit of the settings section.
    Platform.prepare(Platform.SECTION_SETTINGS);
    Config.languageId = textId;
    Platform.commit();
    // Language text ids start at 320: 320 gives default language 0, 321 gives 1.
    WCP20083D.defaultLanguage = textId - 320;
  }

  /** Turns the player model on or off and stores it. */
  public static void toggleShowPlayer()
  {
    Platform.prepare(Platform.SECTION_SETTINGS);
    showPlayer = !showPlayer;
    Platform.commit();
  }
}
