package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The items: the computer's opponents, read from the resource /items.txt, one line
 * "id=name|text" each.
 */
public final class Resources
{
  /** The chosen item, -1 when none is chosen. */
  public static int currentItem = -1;

  /** The opponents beaten in this run. */
  public static int[] selection = new int[0];

  private static Hashtable items = null;
  private static Vector order = null;

  /**
   * Reads the file on first use only; items and order are created together, so order is never null
   * once items is set.
   */
  private static void load()
  {
    if (items == null)
    {
      items = new Hashtable();
      order = new Vector();
      // order keeps the file's line order, which the Hashtable alone does not keep.
      Platform.readTable(Platform.readText("/items.txt"), items, order);
    }
  }

  /**
   * The item ids in table order; only those in filter unless filter is null.
   */
  public static int[] collectIds(int[] filter)
  {
    load();
    Vector kept = new Vector();
    for (int i = 0; i < order.size(); i++)
    {
      int id = ((Integer)order.elementAt(i)).intValue();
      // A null filter keeps every id; an empty filter keeps none.
      if ((filter == null) || contains(filter, id))
      {
        kept.addElement(order.elementAt(i));
      }
    }
    int[] ids = new int[kept.size()];
    for (int i = 0; i < ids.length; i++)
    {
      ids[i] = ((Integer)kept.elementAt(i)).intValue();
    }
    return ids;
  }

  /** The item's name, or "" for an unknown id. */
  public static String name(int id)
  {
    return part(id, true);
  }

  /** The item's text, or "" for an unknown id. */
  public static String text(int id)
  {
    return part(id, false);
  }

  public static boolean isBeaten(int id)
  {
    return contains(selection, id);
  }

  /** Adds an opponent to the ones beaten in this run, once. */
  public static void addBeaten(int id)
  {
    if (!isBeaten(id))
    {
      // Grows by one per new id; the check above keeps each id in the array once.
      int[] grown = new int[selection.length + 1];
      System.arraycopy(selection, 0, grown, 0, selection.length);
      grown[selection.length] = id;
      selection = grown;
    }
  }

  private static String part(int id, boolean name)
  {
    load();
    // Keys are Integer objects; equal values match, so a fresh Integer finds the stored entry.
    String entry = (String)items.get(new Integer(id));
    if (entry == null)
    {
      return "";
    }
    int split = entry.indexOf('|');
    if (split == -1)
    {
      // An entry without '|' is all name, with an empty text.
      return name ? entry : "";
    }
    // Splits at the first '|' only: "a|b|c" gives name "a" and text "b|c".
    return name ? entry.substring(0, split) : entry.substring(split + 1);
  }

  private static boolean contains(int[] ids, int id)
  {
    for (int i = 0; i < ids.length; i++)
    {
      if (ids[i] == id)
      {
        return true;
      }
    }
    return false;
  }
}
