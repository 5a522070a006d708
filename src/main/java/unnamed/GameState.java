package unnamed;

/**
 * The state of the view and of the running match.
 */
public final class GameState
{
  public static final float HALF_WIDTH = 133.84375F;
  public static final float HALF_LENGTH = 222.5F;

  /** Where the cue ball starts and goes back to, and where the apex of the rack stands. */
  public static final float CUE_SPOT_Y = 111.25F;
  /**
   * This mirrors CUE_SPOT_Y across the table's middle.
   */
  public static final float RACK_SPOT_Y = -111.25F;

  public static int viewWidth = 240;
  public static int viewHeight = 320;
  public static int halfWidth = 120;
  public static int halfHeight = 160;

  /** Milliseconds since the last frame. */
  public static int frameTime = 50;

  public static boolean fastMode = false;

  /** 4096 units a turn; 2048 aims from the cue spot at the rack. */
  public static int aimAngle = 2048;

  /** The cue ball and a rack of 15. */
  public static int ballCount = 16;
  public static Ball[] balls = new Ball[16];
  public static Ball cueBall;

  /** The running shot's events: when, and sound | loudness << 8; eventIndex -1: none. */
  public static float[] eventTimes = new float[64];
  public static int[] eventData = new int[64];
  public static int eventIndex = -1;
  public static int eventCount = 0;

  /** The cue id of each player. */
  public static int[] playerCues = { 0, 1 };

  public static PocketFrame[] pocketFrames = new PocketFrame[6];

  /** From a pocket's mouth to where a potted ball rests. */
  public static Vec4[] pocketOffsets = new Vec4[6];

  /** The pocket the aim lines up with, -1: none. */
  public static int selection = -1;

  static
  {
    for (int i = 0; i < 16; i++)
    {
      balls[i] = new Ball(i);
    }
    cueBall = balls[0];
    for (int i = 0; i < 6; i++)
    {
      // Even i are on -x and odd i on +x. i / 2 - 1 gives -1, 0, 1: corner, middle, corner. For
      // example, pocket 3 is at (+133.84375, 0).
      float side = ((i & 1) == 0) ? -1.0F : 1.0F;
      float end = (float)(i / 2 - 1);
      pocketFrames[i] = new PocketFrame(side * HALF_WIDTH, end * HALF_LENGTH);
      // The offset points 10 units outward with the same signs. Middle pockets move only in x.
      pocketOffsets[i] = new Vec4(side * 10.0F, end * 10.0F, 0.0F);
    }
  }

  /** Plays an event's sound; a contact too soft to hear (loudness 0) is silent. */
  public static void playEvent(int sound, int loudness)
  {
    if (loudness > 0)
    {
      Sound.play(sound);
    }
  }

  /** Appends an event to the running shot's; when the table is full the event is dropped. */
  public static void addEvent(float time, int sound, int loudness)
  {
    if (eventCount < eventTimes.length)
    {
      eventTimes[eventCount] = time;
      // The loudness sits from bit 8 up. Sound 4 at loudness 2 is stored as 516.
      eventData[eventCount] = sound | (loudness << 8);
      eventCount++;
    }
  }

  public static void setSelection(int pocket)
  {
    selection = pocket;
  }

  /**
   * Racks the balls: the cue ball on its spot and the 15 others in a triangle whose apex points at
   * it, then hands them to ShotController.
   */
  public static void afterBaseLoaded()
  {
    // The gap between balls is just over TOUCH, so no two racked balls start in contact. 0.8660254
    // (sqrt 3 / 2) spaces the rows so that neighbours in adjacent rows are exactly one spacing
    // apart.
    float spacing = 2.0F * Ball.RADIUS + 0.05F;
    int index = 1;
    for (int row = 0; row < 5; row++)
    {
      // Rows of 1 to 5 balls fill indices 1..15. The rows grow toward -y, away from the cue ball.
      for (int k = 0; k <= row; k++)
      {
        balls[index++].position.set((k - row / 2.0F) * spacing, RACK_SPOT_Y - row * spacing * 0.8660254F, 0.0F);
      }
    }
    cueBall.position.set(0.0F, CUE_SPOT_Y, 0.0F);
    for (int i = 0; i < 16; i++)
    {
      balls[i].stop();
      balls[i].flags = 0;
    }
    aimAngle = 2048;
    selection = -1;
    ShotController.setBalls(balls);
  }
}
