package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import com.ixtatec.wcp20083d.WCP20083D;

/**
 * Builds the screens in one language, from its text table /CODE.txt (one line "id=text" each), and
 * makes them current with the session as their listener.
 */
public final class SceneLoader
{
  // text ids of the table
  public static final int T_BACK = 10;
  public static final int T_DETAILS = 11;
  public static final int T_MENU = 12;
  public static final int T_PLAYER_ON = 13;
  public static final int T_PLAYER_OFF = 14;
  public static final int T_BEATEN = 15;
  public static final int T_NOT_BEATEN = 16;
  public static final int T_PLAYER_1 = 17;
  public static final int T_PLAYER_2 = 18;
  public static final int T_COMPUTER = 19;
  public static final int T_TITLE = 20;

  /** The main menu: text ids 0 to 9, and what each entry does. */
  private static final int[] MAIN_CODES =
  {
    9, Session.PRACTICE, Session.TWO_PLAYERS, 2, 3, 4, Session.OPTIONS, 8, Session.MORE_GAMES, Session.EXIT
  };

  private MIDlet midlet;
  private Hashtable texts = new Hashtable();

  public SceneLoader(MIDlet midlet, String languageCode)
  {
    this.midlet = midlet;
    // No order vector is passed, since texts are only looked up by id.
    Platform.readTable(Platform.readText("/" + languageCode + ".txt"), texts, null);
  }

  public String text(int id)
  {
    String text = (String)texts.get(new Integer(id));
    // A missing id shows as an empty label instead of failing.
    return (text == null) ? "" : text;
  }

  public void showMain(Session session)
  {
    if (WCP20083D.multiLanguage && (Config.languageId == 0))
    {
      // no language is chosen yet: the language menu comes first
      showOptions(session);
      return;
    }
    // More games is offered only when the catalog URL is set
    String[] all = new String[MAIN_CODES.length];
    int[] codes = new int[MAIN_CODES.length];
    int count = 0;
    for (int i = 0; i < MAIN_CODES.length; i++)
    {
      if ((MAIN_CODES[i] != Session.MORE_GAMES) || (WCP20083D.catalogUrl != null))
      {
        // text(i), not text(count): each label stays tied to its position in MAIN_CODES even when
        // More games is skipped.
        all[count] = text(i);
        codes[count++] = MAIN_CODES[i];
      }
    }
    // List rejects null elements, so the labels are cut down to the count actually filled.
    String[] labels = new String[count];
    System.arraycopy(all, 0, labels, 0, count);
    // No Back command, since this is the top screen.
    showMenu(text(T_TITLE), labels, codes, 0, false, session);
  }

  /**
   * The options: the language menu 24 when it has entries, and the show-player toggle.
   */
  public void showOptions(Session session)
  {
    int[][] languages = Settings.options(Settings.LANGUAGE_MENU);
    String[] labels = new String[languages.length + 1];
    int[] codes = new int[languages.length + 1];
    int selected = 0;
    for (int i = 0; i < languages.length; i++)
    {
      labels[i] = text(languages[i][0]);
      codes[i] = languages[i][0];
      // An entry is selected if it carries the stored mark or is the current language; a later
      // match wins over an earlier one.
      if ((languages[i][1] == 1) || (languages[i][0] == Config.languageId))
      {
        selected = i;
      }
    }
    // The toggle is always the last entry, at index languages.length, after the languages.
    labels[languages.length] = text(Settings.showPlayer ? T_PLAYER_ON : T_PLAYER_OFF);
    codes[languages.length] = Session.SHOW_PLAYER;
    // Back is offered only once a language is set, or in a single-language build, so the first
    // language choice cannot be skipped.
    showMenu(text(6), labels, codes, selected, Config.languageId != 0 || !WCP20083D.multiLanguage, session);
  }

  /**
   * The names of the items ids, entry first selected (-1: none); a pick goes to state next.
   */
  public void showList(int first, int next, Session session, int[] ids)
  {
    String[] labels = new String[ids.length];
    for (int i = 0; i < ids.length; i++)
    {
      labels[i] = Resources.name(ids[i]);
    }
    // Set before the list is shown, so a pick reads the target of this list and not of an earlier
    // one.
    session.listNext = next;
    // Null codes mark an item list; Session.pick then maps the index through the result ids.
    showMenu(text(3), labels, null, first, true, session);
  }

  /**
   * The item's name and text, and its picture path + id + ".png" when path is not null.
   */
  public void showItem(int id, String path, Session session)
  {
    Form form = new Form(Resources.name(id));
    form.append(Resources.text(id));
    if (path != null)
    {
      try
      {
        // A missing or unreadable picture leaves the form with its text only.
        form.append(Image.createImage(path + id + ".png"));
      }
      catch (Exception e)
      {
      }
    }
    // Not a Back command, so Session.commandAction sends it to state 10.
    form.addCommand(new Command(text(T_DETAILS), Command.SCREEN, 2));
    show(form, text(T_BACK), session);
  }

  /** The item's text and whether it is beaten. */
  public void showDetail(int id, Session session)
  {
    Form form = new Form(Resources.name(id));
    form.append(Resources.text(id) + "\n");
    form.append(text(Resources.isBeaten(id) ? T_BEATEN : T_NOT_BEATEN));
    show(form, text(T_BACK), session);
  }

  public void showInfo(Session session)
  {
    Form form = new Form(text(7));
    form.append(WCP20083D.appName + "\n");
    form.append(WCP20083D.appVendor + "\n");
    form.append(WCP20083D.appVersion);
    show(form, text(T_BACK), session);
  }

  /** The match set up in the task, on the engine's canvas. */
  public void showTask(Task task, Session session)
  {
    ((GameEngine)session).startMatch(task, new String[] { text(T_PLAYER_1), text(T_PLAYER_2), text(T_COMPUTER) });
    // The canvas itself is shown; its Back-type command carries the Menu label.
    show(session, text(T_MENU), session);
  }

  public void release()
  {
    // show needs midlet, so this loader must not show a screen after release.
    texts.clear();
    midlet = null;
  }

  private void showMenu(String title, String[] labels, int[] codes, int selected, boolean back, Session session)
  {
    List list = new List(title, List.IMPLICIT, labels, null);
    // An out-of-range index, such as -1, leaves the List's own default selection.
    if ((selected >= 0) && (selected < labels.length))
    {
      list.setSelectedIndex(selected, true);
    }
    // Stored before the screen is shown, so a pick never reads the codes of the previous menu.
    session.choices = codes;
    show(list, back ? text(T_BACK) : null, session);
  }

  private void show(Displayable screen, String back, Session session)
  {
    if (back != null)
    {
      Command command = new Command(back, Command.BACK, 1);
      if (screen == session)
      {
        // the canvas keeps its commands from one match to the next
        if (session.back != null)
        {
          session.removeCommand(session.back);
        }
        // Remembered so the next match can remove it before adding its own.
        session.back = command;
      }
      screen.addCommand(command);
    }
    screen.setCommandListener(session);
    // Set on every show, so Session.pick calls back into the loader of the current language.
    session.loader = this;
    Display.getDisplay(midlet).setCurrent(screen);
  }
}
