/*
 * Builds the 3D scene and draws each frame. The load steps create an empty Group for each model,
 * plus 16 ball models with their own transforms. positionPlayer, setAnimTime, selectCue and
 * rotateBall change static transforms that render reads later. render first draws every loaded
 * model through Graphics3D, then fills the view and draws the 2D layer on top: the table, the
 * pockets, the visible balls, the aim line or the cue, and the current player's name.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;

/**
 * The 3D scene: the models that the load steps build, and their transforms. The models are blank
 * placeholders; render draws them through Graphics3D, then the 2D layer a player sees with lcdui.
 */
public final class Cue
{
  /**
   * Indexed by ball index in render, so its 16 entries cover a ballCount of 16; entries 9 to 15
   * repeat the colours of 1 to 7.
   */
  private static final int[] BALL_COLORS =
  {
    0xFFFFFF, 0xF0D000, 0x2040E0, 0xE02020, 0x8020A0, 0xF08000, 0x20A040, 0x802010,
    0x101010, 0xF0D000, 0x2040E0, 0xE02020, 0x8020A0, 0xF08000, 0x20A040, 0x802010
  };

  /** The cue's colour for selectCue's variant: practice, player 1, player 2. */
  private static final int[] CUE_COLORS = { 0xC08040, 0xE0C060, 0x80A0FF };

  /**
   * render and rotateBall index these arrays with no null check, so loadBase must run before
   * either.
   */
  private static Node[] ballModels = null;
  private static Transform[] ballTransforms = null;
  private static Node effects = null;
  /**
   * unloadPlayer nulls this; renderModel skips null models, so render still works while the player
   * is unloaded.
   */
  private static Node player = null;
  private static Node cue = null;
  private static Node table = null;
  private static Node extras = null;
  private static Node overlay = null;

  /**
   * Never changed; models drawn with it sit at the scene's origin.
   */
  private static final Transform identity = new Transform();
  private static final Transform playerTransform = new Transform();
  private static final Transform cueTransform = new Transform();

  /**
   * render draws the player model only when this and its playerShown argument are both true.
   */
  private static boolean playerAtBall = false;
  private static int cueVariant = 0;

  /** How far the player model's stroke has drawn the cue back, in table units. */
  private static float strokeBack = 0.0F;

  /**
   * Shared scratch: every project call writes point, and render reuses corners for the table
   * corners and then for the ends of the aim line or cue.
   */
  private static final Vec4 point = new Vec4();
  private static final ScreenPoint[] corners =
  {
    new ScreenPoint(), new ScreenPoint(), new ScreenPoint(), new ScreenPoint()
  };

  public static void loadBase()
  {
    ballModels = new Node[16];
    ballTransforms = new Transform[16];
    for (int i = 0; i < 16; i++)
    {
      ballModels[i] = new Group();
      ballTransforms[i] = new Transform();
    }
  }

  public static void loadEffects()
  {
    effects = new Group();
  }

  public static void loadPlayer()
  {
    player = new Group();
  }

  public static void unloadPlayer()
  {
    player = null;
  }

  public static void loadCue()
  {
    cue = new Group();
  }

  public static void loadTable()
  {
    table = new Group();
  }

  public static void loadExtras()
  {
    extras = new Group();
  }

  public static void loadOverlay()
  {
    overlay = new Group();
  }

  /**
   * Places the player model at position, turned about z and then x by rotation (degrees).
   */
  public static void positionPlayer(Vec4 rotation, Vec4 position, boolean atBall)
  {
    // postTranslate and postRotate post-multiply, so the result is T·Rz·Rx. A vertex is turned
    // about x first, then about z, then moved to position.
    playerTransform.setIdentity();
    playerTransform.postTranslate(position.x, position.y, position.z);
    playerTransform.postRotate(rotation.z, 0.0F, 0.0F, 1.0F);
    playerTransform.postRotate(rotation.x, 1.0F, 0.0F, 0.0F);
    playerAtBall = atBall;
  }

  /**
   * Sets the player's stroke to animation time t: the cue goes back, then forward to the strike at
   * ShotController.animMax.
   */
  public static void setAnimTime(int t)
  {
    // With animStart 0 and animMax 1000, t = 250 gives f 0.25 and a pull of about 21.2, and t =
    // 500 gives the full 30. At or beyond either end the pull is 0.
    float f = (float)(t - ShotController.animStart) / (float)(ShotController.animMax - ShotController.animStart);
    strokeBack = (f <= 0.0F || f >= 1.0F) ? 0.0F : 30.0F * (float)Math.sin(Math.PI * f);
    cueTransform.setIdentity();
    cueTransform.postTranslate(0.0F, -strokeBack, 0.0F);
  }

  /** Takes cue model cue in colour variant (0 practice, 1 + player). */
  public static void selectCue(int cueId, int variant)
  {
    cueVariant = variant;
    // Resetting the transform clears any stroke offset left by setAnimTime.
    cueTransform.setIdentity();
  }

  public static void rotateBall(float degrees, Vec4 axis, int ball)
  {
    // Adds to the ball's earlier turns, because nothing here resets its transform.
    ballTransforms[ball].postRotate(degrees, axis.x, axis.y, axis.z);
  }

  public static void render(Graphics g, float sin, float cos, boolean shotPending, boolean playerShown, boolean hasShot)
  {
    Graphics3D g3d = Graphics3D.getInstance();
    // The finally block releases the target even if a render throws; g can take 2D drawing only
    // after that release.
    g3d.bindTarget(g);
    try
    {
      Projection3D.useSceneCamera(g3d);
      renderModel(g3d, table, identity);
      renderModel(g3d, extras, identity);
      for (int i = 0; i < GameState.ballCount; i++)
      {
        if (ShotController.ballVisible[i])
        {
          renderModel(g3d, ballModels[i], ballTransforms[i]);
        }
      }
      renderModel(g3d, cue, cueTransform);
      if (playerShown && playerAtBall)
      {
        renderModel(g3d, player, playerTransform);
      }
      renderModel(g3d, effects, identity);
      renderModel(g3d, overlay, identity);
    }
    finally
    {
      g3d.releaseTarget();
    }

    int width = GameState.viewWidth;
    int height = GameState.viewHeight;
    g.setColor(0x202020);
    g.fillRect(0, 0, width, height);
    for (int i = 0; i < 4; i++)
    {
      // The corners come out in the order (-W,-L), (W,-L), (W,L), (-W,L) around the rectangle, so
      // triangles 0-1-2 and 0-2-3 fill it.
      project((i == 1 || i == 2) ? GameState.HALF_WIDTH : -GameState.HALF_WIDTH,
          (i < 2) ? -GameState.HALF_LENGTH : GameState.HALF_LENGTH, 0.0F, corners[i]);
    }
    g.setColor(0x106830);
    g.fillTriangle(corners[0].x, corners[0].y, corners[1].x, corners[1].y, corners[2].x, corners[2].y);
    g.fillTriangle(corners[0].x, corners[0].y, corners[2].x, corners[2].y, corners[3].x, corners[3].y);
    ScreenPoint at = new ScreenPoint();
    // One size, taken from pocket 0's distance, is used for all six pockets.
    int pocketSize = size(Physics.POCKET_RADIUS, GameState.pocketFrames[0].position);
    for (int i = 0; i < 6; i++)
    {
      Vec4 mouth = GameState.pocketFrames[i].position;
      project(mouth.x, mouth.y, mouth.z, at);
      g.setColor(0x000000);
      g.fillArc(at.x - pocketSize, at.y - pocketSize, 2 * pocketSize, 2 * pocketSize, 0, 360);
      if (i == GameState.selection)
      {
        g.setColor(0xFFFF00);
        g.drawArc(at.x - pocketSize, at.y - pocketSize, 2 * pocketSize, 2 * pocketSize, 0, 360);
      }
    }
    // Balls are drawn from the highest index down, so lower indices paint over higher ones and the
    // cue ball lands on top.
    for (int i = GameState.ballCount - 1; i >= 0; i--)
    {
      Ball ball = ShotController.balls[i];
      if (ShotController.ballVisible[i])
      {
        Projection3D.projectToScreen(ball.position, at, GameState.halfWidth, GameState.halfHeight);
        // Pixels = RADIUS · perspectiveFactor / distance · halfWidth, with a floor of 1. For
        // example, a factor of 2, a distance of 560 and a halfWidth of 120 give about 2.85, which
        // truncates to 2.
        int r = Math.max(1, (int)(Ball.RADIUS * Projection3D.perspectiveFactor / ShotController.ballDistance[i] * GameState.halfWidth));
        g.setColor(BALL_COLORS[i]);
        g.fillArc(at.x - r, at.y - r, 2 * r, 2 * r, 0, 360);
      }
    }
    Vec4 cueBall = GameState.cueBall.position;
    // The aim line is shown only while no shot is pending, struck, or shown with the player. It
    // runs 150 units from the cue ball along (sin, cos).
    if (!hasShot && !shotPending && !playerShown)
    {
      // the aim line
      project(cueBall.x, cueBall.y, 0.0F, corners[0]);
      project(cueBall.x + sin * 150.0F, cueBall.y + cos * 150.0F, 0.0F, corners[1]);
      g.setColor(0xFFFFFF);
      g.drawLine(corners[0].x, corners[0].y, corners[1].x, corners[1].y);
    }
    if ((shotPending || playerShown) && !hasShot)
    {
      // the cue, drawn back from the ball
      float back = Ball.RADIUS + (shotPending ? 20.0F * ShotController.cueAnimAdjust : strokeBack);
      // The cue spans from back to back + 140 behind the ball. With strokeBack 30, back is 36.64
      // and the far end is 176.64.
      project(cueBall.x - sin * back, cueBall.y - cos * back, 0.0F, corners[0]);
      project(cueBall.x - sin * (back + 140.0F), cueBall.y - cos * (back + 140.0F), 0.0F, corners[1]);
      // The modulo keeps any non-negative variant inside the three colours.
      g.setColor(CUE_COLORS[cueVariant % 3]);
      g.drawLine(corners[0].x, corners[0].y, corners[1].x, corners[1].y);
    }
    g.setColor(0xFFFFFF);
    // Labels index 2 names the computer; otherwise the current player's index picks their name.
    g.drawString(GameEngine.labels[Player.isComputer() ? 2 : Player.current()], 2, 2, Graphics.TOP | Graphics.LEFT);
  }

  private static void renderModel(Graphics3D g3d, Node model, Transform transform)
  {
    if (model != null)
    {
      g3d.render(model, transform);
    }
  }

  private static void project(float x, float y, float z, ScreenPoint result)
  {
    point.set(x, y, z);
    Projection3D.projectToScreen(point, result, GameState.halfWidth, GameState.halfHeight);
  }

  /** A radius in table units at position, in pixels. */
  private static int size(float radius, Vec4 position)
  {
    // The same scaling as a ball's radius, but the distance is measured to the cue pose.
    return Math.max(1, (int)(radius * Projection3D.perspectiveFactor / Projection3D.distanceToCue(position) * GameState.halfWidth));
  }
}
