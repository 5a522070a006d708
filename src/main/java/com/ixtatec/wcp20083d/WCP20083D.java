/*
 * Runs the game as a MIDlet whose work happens on one background thread, started once from
 * startApp. On its first pass the thread reads the supported languages from a bundled resource and
 * then the descriptor properties, then loops. Each pass idles while paused, builds a SceneLoader
 * and dispatches the pending state after setState, then ticks the engine. Exit ends the loop, and
 * More games pauses and may hand over to the catalog. The static fields are shared between the
 * loop thread and callers of setState, releaseScene and the lifecycle methods. When the loop ends,
 * shutdown commits Platform and destroys the MIDlet.
 */
package com.ixtatec.wcp20083d;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.Config;
import unnamed.Dispatcher;
import unnamed.GameEngine;
import unnamed.Platform;
import unnamed.Registry;
import unnamed.Resources;
import unnamed.SceneLoader;
import unnamed.Session;
import unnamed.Settings;
import unnamed.Task;

public class WCP20083D extends MIDlet
  implements Runnable
{
  /**
   * Set to 1 once the first run has finished setup, so a later run skips loading languages and
   * properties.
   */
  public static int initState = 0;

  private static SceneLoader sceneLoader = null;

  /**
   * The loop builds a scene only while this is true and a state is pending, so each state change
   * gets one SceneLoader.
   */
  private static boolean needsSceneLoad = true;

  /**
   * -1 means no state is pending; dispatchState handles 1 to 5 and 7 to 10.
   */
  public static int requestedState = -1;
  public static int stateCounter = 0;

  public static boolean operatorSupported = false;
  public static boolean debugEnabled = false;

  private static Session activeSession = null;

  public static int[] resultIds = null;

  public static String contentPath = null;

  public static int itemIndex = 0;
  public static boolean paused = false;

  public static boolean exitRequested = false;

  private static boolean running = true;

  public static String appName = null;
  public static String appVendor = null;
  public static String appVersion = null;
  public static String catalogUrl = null;

  public static int operatorCode = 0;
  public static boolean showSplash = true;
  public static boolean trialMode = false;
  public static boolean ready = true;

  public static boolean multiLanguage = false;
  public static int languageIndex = -1;
  public static int defaultLanguage = -1;
  /**
   * Parallel to languageCodes; an entry is true when that code appears in the language resource.
   */
  private static boolean[] languageSupported = null;

  /**
   * Index i here matches languageLabels[i] and the stored id 320 + i, so "it" at index 2 is stored
   * as 322.
   */
  private static final String[] languageCodes =
  {
    "en",
    "fr",
    "it",
    "de",
    "es"
  };

  public static final String[] languageLabels =
  {
    "EN",
    "FR",
    "IT",
    "DE",
    "ES"
  };

  public static GameEngine gameEngine = null;

  public static boolean suspended = false;
  public static boolean refreshRequested = false;

  private static Thread gameThread = null;

  /**
   * Creates the engine only if it is missing; any Throwable is swallowed.
   */
  public void startApp()
    throws MIDletStateChangeException
  {
    try
    {
      if (gameEngine == null) {
        gameEngine = new GameEngine(false, this);
        gameEngine.initialize();
        gameEngine.setMidlet(this);
      }
      // gameThread is never cleared, so a second startApp call does not start a second loop.
      if (gameThread != null)
      {
        return;
      }

      gameThread = new Thread(this);
      gameThread.start();
      return;
    }
    catch (Throwable t)
    {
    }
  }

  /**
   * Frees engine resources and clears ready while the catalog opens, then sets ready back on both
   * the success and the failure path. Only when openCatalog returns true does running become
   * false, which ends the loop so run goes on to shutdown.
   */
  private final void checkForUpdate()
  {
    boolean startedDownload = false;

    if (catalogUrl != null)
    {
      GameEngine.releaseResources();
      System.gc();

      synchronized (this)
      {
        ready = false;
      }
      try
      {
        startedDownload = Session.openCatalog(this);
      }
      catch (Throwable t)
      {
        synchronized (this)
        {
          ready = true;
        }
        return;
      }
      synchronized (this)
      {
        ready = true;
      }
      if (!startedDownload)
      {
        return;
      }
      // the catalog took over, so the game loop ends
      running = false;
    }
  }

  /**
   * Reads one short, which is dropped, then a UTF string; each code found anywhere in it counts as
   * supported. For example, "en,fr" marks indexes 0 and 1, so the count is 2, multiLanguage is
   * set, languageIndex is 0, and options 320 and 321 are added to the language menu.
   */
  private final void loadLanguages()
  {
    languageSupported = new boolean[languageCodes.length];
    InputStream stream = null;
    String languageStr = new String();
    try
    {
      stream = getClass().getResourceAsStream("/langs.utf8");

      DataInputStream languageStream = new DataInputStream(stream);
      languageStream.readShort();
      languageStr = languageStream.readUTF();
    }
    catch (Exception e)
    {
      // After an IOException, or a missing file, languageStr stays empty, so no code matches and
      // index 0 is chosen below.
      languageIndex = 0;
      defaultLanguage = 0;
    }
    finally
    {
      try {
        stream.close();
      }
      catch (Exception e1)
      {
      }
    }

    int availableCount = 0;
    int lastLanguage = 0;
    int firstCheckedLanguage = -1;
    for (int i = 0; i < languageCodes.length; i++) {
      if (languageStr.indexOf(languageCodes[i]) != -1)
      {
        languageSupported[i] = true;
        if (availableCount == 0)
          firstCheckedLanguage = i;
        availableCount++;

        // lastLanguage ends as the last matching index, which is the only one when a single
        // language matches.
        lastLanguage = i;
      }
    }

    // With one match, for example only "de", languageIndex is 3 and Config.languageId becomes 323.
    if (availableCount == 1)
    {
      languageIndex = lastLanguage;
      Config.languageId = 320 + languageIndex;
    }
    else if (availableCount > 1)
    {
      multiLanguage = true;
      languageIndex = firstCheckedLanguage;
      for (int i = 0; i < languageCodes.length; i++)
        if (languageSupported[i])
        {
          Settings.addOption(Settings.LANGUAGE_MENU, 320 + i, false);
        }

      // a stored language that this build lacks falls back to the first one found
      if ((Config.languageId != 0) && (!languageSupported[(Config.languageId - 320)]))
      {
        // A nonzero Config.languageId is a stored choice of 320 + index; here it names a language
        // that is not supported, so it is replaced, with the write placed between prepare and
        // commit of the settings section.
        languageIndex = firstCheckedLanguage;

        Platform.prepare(Platform.SECTION_SETTINGS);

        Config.languageId = 320 + languageIndex;

        Platform.commit();
      }
      else if (Config.languageId != 0)
      {
        // a stored language that this build has is used
        languageIndex = Config.languageId - 320;
      }
    }
    else
    {
      // With no match, including the failed-read case, index 0 is used.
      languageIndex = 0;
    }

    // SceneLoader is built with languageCodes[defaultLanguage], so this must be a valid index
    // here.
    defaultLanguage = languageIndex;
  }

  /**
   * Returns true only when the property is exactly "Y"; a null or any other value gives false.
   */
  public static final boolean isDemoMode(MIDlet midlet)
  {
    boolean isDemo = false;

    String demoMode = null;

    demoMode = midlet.getAppProperty("UNITYDEMOMODE");
    if ((demoMode != null) && (demoMode.equals("Y")))
      isDemo = true;
    else {
      isDemo = false;
    }

    return isDemo;
  }

  public static void requestRefresh()
  {
    refreshRequested = true;
  }

  /**
   * Must run after loadLanguages, because the CNG and SPR communities clear the multiLanguage flag
   * it may have set. Unknown or missing communities, or isOperatorDisabled returning true, leave
   * operatorCode at 0.
   */
  private final void readAppProperties()
  {
    String unityDeployed = null;
    try
    {
      appName = getAppProperty("MIDlet-Name");
      appVendor = getAppProperty("MIDlet-Vendor");
      appVersion = getAppProperty("MIDlet-Version");
      try
      {
        catalogUrl = getAppProperty("UNITYGAMECATALOGURL");

        unityDeployed = getAppProperty("UNITYDEPLOYED");

        String operatorCommunity = null;
        if ((operatorCommunity = getAppProperty("OPERATORCOMMUNITY")) != null)
        {
          if (operatorCommunity.compareTo("IPC") == 0)
          {
            operatorCode = 354;
            operatorSupported = true;
          }
          else if (operatorCommunity.compareTo("CNG") == 0)
          {
            operatorCode = 352;
            operatorSupported = true;
            multiLanguage = false;
          }
          else if (operatorCommunity.compareTo("SPR") == 0)
          {
            operatorCode = 331;
            operatorSupported = true;
            multiLanguage = false;
          }
          else
          {
            operatorCode = 0;
          } 
        }
        else
        {
          operatorCode = 0;
        }

        if (GameEngine.isOperatorDisabled())
        {
          operatorCode = 0;
        }

        if (unityDeployed != null)
        {
          try
          {
            Integer.parseInt(unityDeployed);
          }
          catch (NumberFormatException e)
          {
          }
        }
      }
      catch (NullPointerException e)
      {
        // A NullPointerException anywhere in this block drops the catalog URL, so checkForUpdate
        // does nothing.
        catalogUrl = null;
      }

      Platform.load();

      running = true;
    }
    catch (OutOfMemoryError e)
    {
    }
  }

  /**
   * Repeating the current state is ignored, so the shown scene is kept. Otherwise the scene is
   * released and the session captured, and the loop thread builds the new scene on its next pass.
   */
  public static final void setState(int state)
  {
    if (state == requestedState) {
      return;
    }

    releaseScene();

    activeSession = Session.current();

    requestedState = state;

    stateCounter = -1;
  }

  /**
   * Runs on the loop thread just after a fresh sceneLoader is made. States 2 and 9 list every id,
   * with arguments (0, 5) and (-1, 1), and state 3 lists ids from Resources.selection. An unknown
   * state shows nothing, and needsSceneLoad stays false until the next setState or releaseScene.
   */
  private static final void dispatchState()
  {
    switch (requestedState)
    {
    case 1:
      Task task = new Task();
      Dispatcher.populate(task);
      sceneLoader.showTask(task, activeSession);
      break;
    case 2:
      resultIds = Resources.collectIds(null);
      sceneLoader.showList(0, 5, activeSession, resultIds);
      break;
    case 3:
      resultIds = Resources.collectIds(Resources.selection);
      sceneLoader.showList(-1, 5, activeSession, resultIds);
      break;
    case 9:
      resultIds = Resources.collectIds(null);
      sceneLoader.showList(-1, 1, activeSession, resultIds);
      break;
    case 8:
      sceneLoader.showInfo(activeSession);
      break;
    case 4:
      // Operator 354 opens the item without contentPath.
      if (operatorCode == 354)
      {
        sceneLoader.showItem(Resources.currentItem, null, activeSession);
      }
      else
      {
        sceneLoader.showItem(Resources.currentItem, contentPath, activeSession);
      }
      break;
    case 5:
      sceneLoader.showMain(activeSession);
      break;
    case 10:
      sceneLoader.showDetail(Resources.currentItem, activeSession);
      break;
    case 7:
      sceneLoader.showItem(itemIndex, null, activeSession);
    }
  }

  /**
   * Sets needsSceneLoad even when no loader exists, so a pending state is dispatched again on the
   * next pass.
   */
  public static final void releaseScene()
  {
    if (sceneLoader != null)
    {
      sceneLoader.release();
      sceneLoader = null;
    }
    needsSceneLoad = true;
  }

  /**
   * Clears the request without releasing the scene, so a later setState with the old value is no
   * longer ignored.
   */
  public static final void resetState()
  {
    requestedState = -1;
  }

  public final void run()
  {
    try
    {
      // Languages load before the properties so the operator settings can override multiLanguage,
      // and the engine is made here too if startApp did not make one.
      if (initState == 0) {
        loadLanguages();

        if (gameEngine == null) {
          gameEngine = new GameEngine(false, this);
        }
        readAppProperties();

        paused = false;
        running = true;

        Registry.register(135955);

        initState = 1;
      }

      while (running)
      {
        // idle while paused, keeping the frame timer current
        while (paused)
        {
          GameEngine.idleFrames = 0;

          GameEngine.lastFrameTime = System.currentTimeMillis();
          try
          {
            Thread.sleep(5L);
          }
          catch (Exception ee) {
          }
        }
        if (refreshRequested) {
          refreshRequested = false;
        }
        // For example, setState(5) leaves requestedState at 5 and needsSceneLoad true, so this
        // pass creates the loader and calls showMain once.
        if ((requestedState != -1) && (needsSceneLoad))
        {
          needsSceneLoad = false;
          sceneLoader = new SceneLoader(this, languageCodes[defaultLanguage]);
          dispatchState();
        }

        // Exit ends the loop, More games pauses and checks the catalog
        int result = gameEngine.tick();
        if (result == Session.EXIT)
        {
          running = false;
        } else {
          if (result == Session.MORE_GAMES)
          {
            pauseApp();
            checkForUpdate();
          }
        }
      }
    }
    catch (Throwable t)
    {
    }

    shutdown();
  }

  /**
   * Only sets the flag, and the loop thread then waits in its 5 ms sleep loop; System.gc is just a
   * request.
   */
  public void pauseApp()
  {
    paused = true;

    System.gc();
  }

  /**
   * notifyDestroyed sits in finally, so it is reached even if the try block throws.
   */
  public void destroyApp(boolean unconditional)
  {
    try
    {
      running = false;

      paused = true;

      gameEngine = null;
    }
    catch (Throwable t)
    {
    }
    finally
    {
      System.gc();

      notifyDestroyed();
    }
  }

  /**
   * Commits Platform before destroyApp drops the engine reference.
   */
  private final void shutdown()
  {
    Platform.commit();
    destroyApp(true);
  }
}
