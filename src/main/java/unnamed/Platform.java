package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * Keeps the settings in an RMS record store. prepare marks a section as changed, and commit writes
 * the marked sections.
 */
public final class Platform
{
  public static final String STORE_NAME = "settings";

  /** Section 2 holds the settings: Config.languageId and Settings.showPlayer. */
  public static final int SECTION_SETTINGS = 2;

  /**
   * One bit for each section, set by prepare.
   */
  private static int marked = 0;

  /**
   * Reads the stored settings; the defaults stay when nothing is stored or the store fails.
   */
  public static void load()
  {
    RecordStore store = null;
    try
    {
      store = RecordStore.openRecordStore(STORE_NAME, true);
      // RMS numbers records from 1, so record 1 is the one commit adds first.
      if (store.getNumRecords() > 0)
      {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        // Fields must be read in commit's write order: the int, then the boolean.
        Config.languageId = in.readInt();
        Settings.showPlayer = in.readBoolean();
      }
    }
    catch (Exception e)
    {
    }
    // The store is closed whether or not reading threw.
    close(store);
  }

  public static void prepare(int section)
  {
    marked |= 1 << section;
  }

  /**
   * Writes what prepare marked, then clears the marks.
   */
  public static void commit()
  {
    // Only the settings section is written, and marks for other sections are dropped.
    if ((marked & (1 << SECTION_SETTINGS)) != 0)
    {
      RecordStore store = null;
      try
      {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(Config.languageId);
        out.writeBoolean(Settings.showPlayer);
        byte[] record = bytes.toByteArray();
        store = RecordStore.openRecordStore(STORE_NAME, true);
        if (store.getNumRecords() > 0)
        {
          store.setRecord(1, record, 0, record.length);
        }
        else
        {
          store.addRecord(record, 0, record.length);
        }
      }
      catch (Exception e)
      {
      }
      close(store);
    }
    // The marks clear even when the write failed, so a failed write is not tried again.
    marked = 0;
  }

  /**
   * Reads a resource of the jar as UTF-8 text; null when it is missing.
   */
  public static String readText(String name)
  {
    InputStream stream = Platform.class.getResourceAsStream(name);
    if (stream == null)
    {
      return null;
    }
    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] buffer = new byte[512];
      int count;
      // read returns -1 at the end of the stream, which ends the loop.
      while ((count = stream.read(buffer)) > 0)
      {
        bytes.write(buffer, 0, count);
      }
      stream.close();
      return new String(bytes.toByteArray(), "UTF-8");
    }
    catch (IOException e)
    {
      return null;
    }
  }

  /**
   * Puts each line "id=value" of a text table into table, and its id into order when order is not
   * null; other lines are skipped.
   */
  static void readTable(String text, Hashtable table, Vector order)
  {
    int start = 0;
    while (text != null && start < text.length())
    {
      int end = text.indexOf('\n', start);
      if (end == -1)
      {
        end = text.length();
      }
      String line = text.substring(start, end).trim();
      int split = line.indexOf('=');
      // A line with no id before '=' is skipped. A non-numeric id throws NumberFormatException to
      // the caller.
      if (split > 0)
      {
        Integer id = new Integer(Integer.parseInt(line.substring(0, split).trim()));
        // A repeated id replaces the earlier value but is added to order again.
        table.put(id, line.substring(split + 1).trim());
        if (order != null)
        {
          order.addElement(id);
        }
      }
      // This skips the '\n'. The trim above strips a '\r' left before it.
      start = end + 1;
    }
  }

  private static void close(RecordStore store)
  {
    try
    {
      if (store != null)
      {
        store.closeRecordStore();
      }
    }
    catch (Exception e)
    {
    }
  }
}
