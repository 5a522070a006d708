package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.midlet.MIDlet;

import com.ixtatec.wcp20083d.WCP20083D;

/**
 * The engine: one tick a frame, and the stages of a match's turns.
 */
public class GameEngine extends Session
{
  public static long lastFrameTime = 0L;

  /** Frames since the last key. */
  public static int idleFrames = 0;

  /** The names of player 1, player 2 and the computer in the running match. */
  static String[] labels = { "", "", "" };

  // the stages of a match; -1: no match
  static final int LOAD = 0;
  static final int AIM = 1;
  static final int FIRE = 2;
  static final int RELEASE = 3;
  static final int ROLL = 4;

  /** Load steps of a match; the player model (0x02) is loaded when it is first shown. */
  static final int MATCH_STEPS = 0x01 | 0x04 | 0x08 | 0x10 | 0x40 | 0x80;

  /** The cue ball's speed at the strike, and the aim's turn per frame (4096 units a turn). */
  static final float STRIKE_SPEED = 60.0F;
  /**
   * 8 of 4096 units is about 0.7 degrees, so a full turn takes 512 frames.
   */
  static final int AIM_STEP = 8;

  static final float CAMERA_DISTANCE = 560.0F;

  /** Frames are at least this many milliseconds apart. */
  static final int FRAME_MS = 40;

  int stage = -1;
  Task task = null;
  boolean breakShot = false;

  /** Milliseconds the cue's animation clock has run since the release. */
  private int releaseTime = 0;

  private int pottedBefore = 0;

  public GameEngine(boolean suppressKeyEvents, MIDlet midlet)
  {
    super(suppressKeyEvents);
    setMidlet(midlet);
  }

  public void initialize()
  {
    Vec4.initPool();
    Platform.load();
    GameState.viewWidth = getWidth();
    GameState.viewHeight = getHeight();
    GameState.halfWidth = GameState.viewWidth / 2;
    GameState.halfHeight = GameState.viewHeight / 2;
    Projection3D.setupCamera(Graphics3D.getInstance());
    StatsUploader.init(midlet, System.getProperty("microedition.platform") + " " + getWidth() + "x" + getHeight());
    WCP20083D.contentPath = "/pics/";
    lastFrameTime = System.currentTimeMillis();
    WCP20083D.setState(5);
  }

  /**
   * One frame: EXIT after Exit, MORE_GAMES after More games, else 1.
   */
  public int tick()
  {
    long now = System.currentTimeMillis();
    // Clamped to 1..100 ms: a long stall counts as 100 ms and a zero gap as 1.
    GameState.frameTime = (int)Math.max(1L, Math.min(100L, now - lastFrameTime));
    lastFrameTime = now;
    idleFrames++;
    // EXIT is not cleared, so every later tick returns it again. MORE_GAMES is cleared and returns
    // once.
    if (request == EXIT)
    {
      return EXIT;
    }
    if (request == MORE_GAMES)
    {
      request = -1;
      return MORE_GAMES;
    }
    // Match frames run and draw only while a match runs and requestedState is 1.
    if ((stage != -1) && (WCP20083D.requestedState == 1))
    {
      playFrame(getKeyStates());
      Graphics g = getGraphics();
      if (stage == LOAD)
      {
        g.setColor(0x000000);
        g.fillRect(0, 0, GameState.viewWidth, GameState.viewHeight);
      }
      else
      {
        ShotController.render(g);
      }
      flushGraphics();
    }
    try
    {
      // This sleeps out the rest of the 40 ms frame, at least 1 ms. Work that took 15 ms leaves a
      // 25 ms sleep.
      Thread.sleep(Math.max(1L, FRAME_MS - (System.currentTimeMillis() - now)));
    }
    catch (InterruptedException e)
    {
    }
    return 1;
  }

  /** Sets up the match of a task; its load steps run on the next ticks. */
  void startMatch(Task task, String[] names)
  {
    this.task = task;
    labels = names;
    Player.mode = task.mode;
    Player.current = 0;
    GameState.fastMode = false;
    // a shot left through Menu starts over
    ShotController.playerShown = false;
    ShotController.hasShot = false;
    ShotController.finishAnim();
    Player.nextStage();
    stage = LOAD;
    // queueFlags returning 0 means nothing is left to load, so the rack is set up at once.
    if (ShotController.queueFlags(MATCH_STEPS) == 0)
    {
      // the models are loaded from an earlier match: only the rack is new
      GameState.afterBaseLoaded();
    }
  }

  /** One frame of the match's current stage, with the keys held or pressed since the last. */
  void playFrame(int keys)
  {
    InputState state = Player.state();
    switch (stage)
    {
    case LOAD:
      if (ShotController.processFlags())
      {
        breakShot = true;
        beginAim();
      }
      return;
    case AIM:
      ShotController.handleCueStart(state);
      boolean computer = Player.isComputer();
      if (!computer)
      {
        if ((keys & LEFT_PRESSED) != 0)
        {
          // The mask wraps the angle into 0..4095. For example, 4 - 8 gives 4092.
          GameState.aimAngle = (GameState.aimAngle - AIM_STEP) & 0xfff;
        }
        if ((keys & RIGHT_PRESSED) != 0)
        {
          GameState.aimAngle = (GameState.aimAngle + AIM_STEP) & 0xfff;
        }
      }
      Vec4 aim = Vec4.acquire();
      // This is the same velocity strike uses, so the pocket found here is the one the shot aims
      // at.
      aim.set(ShotController.sinOfAngle(GameState.aimAngle) * STRIKE_SPEED, ShotController.cosOfAngle(GameState.aimAngle) * STRIKE_SPEED, 0.0F);
      GameState.setSelection(ShotController.findBestShot(GameState.cueBall.position, aim));
      Vec4.release(aim);
      // With no pocket lined up, the computer turns AIM_STEP each frame and never fires.
      if (computer && (GameState.selection == -1))
      {
        // the computer turns its aim until a pocket lines up
        GameState.aimAngle = (GameState.aimAngle + AIM_STEP) & 0xfff;
      }
      else if (computer || ((keys & FIRE_PRESSED) != 0))
      {
        stage = FIRE;
        ShotController.handleShotFire(Player.nextStage());
      }
      break;
    case FIRE:
      // The stage moves on once fire is no longer held, or at once for the computer.
      if (Player.isComputer() || ((keys & FIRE_PRESSED) == 0))
      {
        stage = RELEASE;
        releaseTime = 0;
        Player.nextStage();
      }
      break;
    case RELEASE:
      ShotController.handleShotRelease(state);
      if (state.hasFlag(512))
      {
        // the player model is shown: its clock waits until the model is loaded
        if (!state.isStepDone(3))
        {
          state.markStep(3);
          ShotController.queueFlags(0x40000000);
        }
        if (ShotController.processFlags())
        {
          state.clearFlag(512);
        }
      }
      ShotController.tickAnim();
      // The release clock runs only after step 2 is marked. The strike comes when it reaches
      // getAnimFrame.
      if (state.isStepDone(2))
      {
        releaseTime += GameState.frameTime;
      }
      if (releaseTime >= ShotController.getAnimFrame())
      {
        strike();
      }
      break;
    case ROLL:
      if (breakShot)
      {
        ShotController.handleCueBreak(state);
      }
      else
      {
        ShotController.handleCueEnd(state);
      }
      ShotController.tickAnim();
      ShotController.updateShot();
      // The shot ends once the shot-busy flag 8192 is cleared.
      if (!state.hasFlag(8192))
      {
        endShot();
      }
      break;
    }
    // the camera follows the cue ball
    Vec4 position = Vec4.acquire();
    Vec4 rotation = Vec4.acquire();
    position.set(0.0F, ShotController.getCueBallYClamped(), 0.0F);
    rotation.set(180.0F, 0.0F, 0.0F);
    Projection3D.setCuePose(position, rotation, CAMERA_DISTANCE);
    Vec4.release(rotation);
    Vec4.release(position);
    ShotController.updateBallVisibility();
  }

  private void beginAim()
  {
    stage = AIM;
    Player.nextStage();
  }

  /** The cue hits the cue ball along the aim. */
  private void strike()
  {
    Ball cue = GameState.cueBall;
    cue.velocity.set(ShotController.sinOfAngle(GameState.aimAngle) * STRIKE_SPEED, ShotController.cosOfAngle(GameState.aimAngle) * STRIKE_SPEED, 0.0F);
    cue.moving = 1;
    // Three skid units: with no friction, 60 falls to 54, 48.6 and then 43.74.
    cue.skid = 3;
    ShotController.hasShot = true;
    ShotController.finishAnim();
    // The shot clock and the event table restart before collide, so the first events are recorded
    // from time 0.
    ShotController.timeAccum = 0.0F;
    ShotController.frameCounter = 0;
    ShotController.needsUpdate = false;
    GameState.eventIndex = 0;
    GameState.eventCount = 0;
    // This is counted before the shot, so endShot can tell whether this shot potted anything.
    pottedBefore = pottedCount();
    // A step of 0 resolves contacts at time 0 and predicts the first contact.
    Physics.collide(GameState.balls, 0.0F, 0.0F);
    stage = ROLL;
    Player.nextStage().setFlag(8192);
  }

  /** The turn rules once nothing moves. */
  private void endShot()
  {
    ShotController.hasShot = false;
    ShotController.cancelPull();
    GameState.fastMode = false;
    GameState.eventIndex = -1;
    boolean potted = pottedCount() > pottedBefore;
    Ball cue = GameState.cueBall;
    // A potted cue ball goes back to its spot, still and no longer potted.
    if ((cue.flags & 0x04) != 0)
    {
      cue.flags = 0;
      cue.stop();
      cue.position.set(0.0F, GameState.CUE_SPOT_Y, 0.0F);
    }
    breakShot = false;
    // All ballCount - 1 object balls are down. The player whose turn it is takes the match.
    if (pottedCount() == GameState.ballCount - 1)
    {
      // all object balls are down: whoever potted the last wins
      if ((task.mode == 2) && !Player.isComputer())
      {
        Resources.addBeaten(task.opponent);
      }
      stage = -1;
      WCP20083D.itemIndex = task.opponent;
      WCP20083D.setState(7);
      return;
    }
    // The turn passes only when nothing was potted. In mode 0 the same player keeps shooting.
    if (!potted && (Player.mode != 0))
    {
      Player.current ^= 1;
    }
    beginAim();
  }

  private static int pottedCount()
  {
    int count = 0;
    // Index 1 onward, so the cue ball is never counted.
    for (int i = 1; i < GameState.ballCount; i++)
    {
      if ((GameState.balls[i].flags & 0x04) != 0)
      {
        count++;
      }
    }
    return count;
  }

  protected void keyPressed(int keyCode)
  {
    idleFrames = 0;
    WCP20083D.paused = false;
    if (stage == ROLL)
    {
      // a key plays the rest of the shot fast
      GameState.fastMode = true;
    }
  }

  public static void releaseResources()
  {
    ShotController.resetFlags();
    Sound.stop();
  }

  /** A demo build carries no operator features. */
  public static boolean isOperatorDisabled()
  {
    return WCP20083D.isDemoMode(current().midlet);
  }
}
