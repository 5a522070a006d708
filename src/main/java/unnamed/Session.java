package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

import com.ixtatec.wcp20083d.WCP20083D;

/**
 * The one session of the game: its canvas, and the listener of the commands of every screen.
 */
public abstract class Session extends GameCanvas
  implements CommandListener
{
  /** Codes of the menu entries beside the states 1 to 10. */
  public static final int EXIT = 0;
  public static final int MORE_GAMES = 17;
  public static final int OPTIONS = 24;
  public static final int SHOW_PLAYER = 25;
  public static final int PRACTICE = 100;
  public static final int TWO_PLAYERS = 101;

  /**
   * The last session constructed; each new one replaces it.
   */
  private static Session current = null;

  protected MIDlet midlet = null;

  /** EXIT or MORE_GAMES when the player chose it, for the engine's next tick; -1 otherwise. */
  int request = -1;

  /** The codes of the shown menu's entries; null while a list of items is shown. */
  int[] choices = null;

  /** The state a pick in the shown list of items goes to. */
  int listNext = 5;

  /** The Back (in a match: Menu) command on the canvas. */
  Command back = null;

  /** The loader that built the shown screen. */
  SceneLoader loader = null;

  protected Session(boolean suppressKeyEvents)
  {
    super(suppressKeyEvents);
    current = this;
  }

  public static Session current()
  {
    return current;
  }

  public void setMidlet(MIDlet midlet)
  {
    this.midlet = midlet;
  }

  /**
   * Hands the catalog URL to the host; true when the MIDlet must exit for the catalog.
   */
  public static boolean openCatalog(MIDlet midlet)
    throws ConnectionNotFoundException
  {
    // Throws ConnectionNotFoundException when the platform cannot handle the URL; the caller must
    // handle that.
    return midlet.platformRequest(WCP20083D.catalogUrl);
  }

  protected void showNotify()
  {
    // Shown again means the game is no longer paused.
    WCP20083D.paused = false;
  }

  public void commandAction(Command command, Displayable displayable)
  {
    // A command means a screen is showing, so the pause is cleared first.
    WCP20083D.paused = false;
    if (command == List.SELECT_COMMAND)
    {
      // Only an implicit List sends SELECT_COMMAND, so the cast holds.
      pick(((List)displayable).getSelectedIndex());
    }
    else if (command.getCommandType() != Command.BACK)
    {
      // Details is the only non-Back command the loader adds, and it leads to state 10.
      WCP20083D.setState(10);
    }
    else if (WCP20083D.requestedState == 5)
    {
      // back from the options: the main screen is built again
      WCP20083D.releaseScene();
    }
    else
    {
      // Every other Back returns to state 5.
      WCP20083D.setState(5);
    }
  }

  private void pick(int index)
  {
    // -1 when the list has no selection.
    if (index < 0)
    {
      return;
    }
    if (choices == null)
    {
      // resultIds must be in the same order as the labels of the shown list.
      Resources.currentItem = WCP20083D.resultIds[index];
      WCP20083D.setState(listNext);
      return;
    }
    int code = choices[index];
    if ((code == EXIT) || (code == MORE_GAMES))
    {
      // Exit and More games are left to the engine's next tick, not handled here.
      request = code;
    }
    else if (code == OPTIONS)
    {
      loader.showOptions(this);
    }
    else if (code == SHOW_PLAYER)
    {
      Settings.toggleShowPlayer();
      loader.showOptions(this);
    }
    else if (code >= 320)
    {
      Settings.chooseLanguage(code);
      WCP20083D.releaseScene();
    }
    else if (code >= PRACTICE)
    {
      // 100 gives mode 0, practice; 101 gives mode 1, two players.
      Dispatcher.mode = code - PRACTICE;
      WCP20083D.setState(1);
    }
    else
    {
      if (code == 9)
      {
        // the opponent list leads to a match against the computer
        Dispatcher.mode = 2;
      }
      WCP20083D.setState(code);
    }
  }
}
