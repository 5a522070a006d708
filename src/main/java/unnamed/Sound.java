package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the sounds: sound n is the resource "/" + SoundConstants.indices[n] with the first of
 * SoundConstants.fileExtensions that exists. One sound plays at a time; media errors are ignored.
 */
public final class Sound
{
  /** The content type of each of SoundConstants.fileExtensions. */
  private static final String[] contentTypes = { "audio/midi", "audio/x-wav", "audio/amr", "audio/amr-wb" };

  private static Player player = null;

  public static void play(int id)
  {
    // Only one player is open at a time, so the previous sound is closed first.
    stop();
    // Extensions are tried in order, and the first resource found is the one used.
    for (int i = 0; i < SoundConstants.fileExtensions.length; i++)
    {
      InputStream stream = Sound.class.getResourceAsStream("/" + SoundConstants.indices[id] + SoundConstants.fileExtensions[i]);
      if (stream != null)
      {
        try
        {
          player = Manager.createPlayer(stream, contentTypes[i]);
          player.start();
        }
        catch (Throwable t)
        {
          // A failed start closes the player and plays nothing; no later format is tried.
          stop();
        }
        return;
      }
    }
  }

  /** Closes the sound once it has played to its end. */
  public static void update()
  {
    // Until this runs, a finished player stays open until the next play or stop.
    if ((player != null) && (player.getState() != Player.STARTED))
    {
      stop();
    }
  }

  public static void stop()
  {
    if (player != null)
    {
      try
      {
        player.close();
      }
      catch (Throwable t)
      {
      }
      // Cleared even when close throws, so the next play starts from scratch.
      player = null;
    }
  }
}
