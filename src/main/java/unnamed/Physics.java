package unnamed;

/**
 * Contacts between the balls, the cushions and the pockets. collide resolves the contacts at the
 * end of a step and predicts the next one, so that no step passes through a contact.
 */
public final class Physics
{
  public static final int SOUND_BALL = 3;
  public static final int SOUND_CUSHION = 4;
  public static final int SOUND_POCKET = 5;

  /** A ball whose centre comes this near a pocket's mouth drops into it. */
  public static final float POCKET_RADIUS = 16.0F;

  /** Speed kept by a ball that bounces off a cushion. */
  public static final float CUSHION_BOUNCE = 0.8F;

  /** The least time to the next contact, so the clock always moves on. */
  public static final float MIN_STEP = 0.001F;

  /**
   * This is slightly over a diameter, so balls exactly touching still collide.
   */
  private static final float TOUCH = 2.0F * Ball.RADIUS + 0.01F;

  private static float nextTime = Float.MAX_VALUE;

  /** The time of the next contact; Float.MAX_VALUE when none is coming. */
  public static float endTime()
  {
    return nextTime;
  }

  /**
   * Resolves the contacts at time + step, appending an event for each, then predicts the next.
   */
  public static void collide(Ball[] balls, float time, float step)
  {
    float now = time + step;
    int count = GameState.ballCount;
    float limitX = GameState.HALF_WIDTH - Ball.RADIUS;
    float limitY = GameState.HALF_LENGTH - Ball.RADIUS;
    for (int i = 0; i < count; i++)
    {
      Ball ball = balls[i];
      if ((ball.flags & 0x04) != 0)
      {
        continue;
      }
      for (int p = 0; p < 6; p++)
      {
        Vec4 mouth = GameState.pocketFrames[p].position;
        float dx = ball.position.x - mouth.x;
        float dy = ball.position.y - mouth.y;
        // Pockets are checked before cushions, so a ball at a mouth drops rather than bounces.
        // Only the first matching pocket counts.
        if (dx * dx + dy * dy < POCKET_RADIUS * POCKET_RADIUS)
        {
          GameState.addEvent(now, SOUND_POCKET, loudness(speed(ball.velocity.x, ball.velocity.y)));
          ball.flags |= 0x04;
          ball.stop();
          // moving is set after stop so that advance keeps the ball falling.
          ball.moving = 1;
          ball.position.set(mouth.x + GameState.pocketOffsets[p].x, mouth.y + GameState.pocketOffsets[p].y, 0.0F);
          break;
        }
      }
      if ((ball.flags & 0x04) != 0)
      {
        continue;
      }
      // A ball bounces only while heading outward. One beyond the limit that is already coming
      // back is not bounced again.
      if (((ball.position.x >= limitX) && (ball.velocity.x > 0.0F))
          || ((ball.position.x <= -limitX) && (ball.velocity.x < 0.0F)))
      {
        GameState.addEvent(now, SOUND_CUSHION, loudness(Math.abs(ball.velocity.x)));
        // A velocity x of 10 becomes -8, and y also keeps only 80%.
        ball.velocity.x = -ball.velocity.x * CUSHION_BOUNCE;
        ball.velocity.y *= CUSHION_BOUNCE;
      }
      if (((ball.position.y >= limitY) && (ball.velocity.y > 0.0F))
          || ((ball.position.y <= -limitY) && (ball.velocity.y < 0.0F)))
      {
        GameState.addEvent(now, SOUND_CUSHION, loudness(Math.abs(ball.velocity.y)));
        ball.velocity.y = -ball.velocity.y * CUSHION_BOUNCE;
        ball.velocity.x *= CUSHION_BOUNCE;
      }
    }
    for (int i = 0; i < count; i++)
    {
      for (int j = i + 1; j < count; j++)
      {
        Ball a = balls[i];
        Ball b = balls[j];
        // The pair is skipped when either ball is potted or both are still. One moving ball is
        // enough.
        if ((((a.flags | b.flags) & 0x04) != 0) || ((a.moving | b.moving) == 0))
        {
          continue;
        }
        float nx = b.position.x - a.position.x;
        float ny = b.position.y - a.position.y;
        float distance = (float)Math.sqrt(nx * nx + ny * ny);
        // equal masses: the normal parts of the velocities are exchanged when the balls approach
        float approach = ((a.velocity.x - b.velocity.x) * nx + (a.velocity.y - b.velocity.y) * ny) / distance;
        if ((distance < TOUCH) && (approach > 0.0F))
        {
          GameState.addEvent(now, SOUND_BALL, loudness(approach));
          nx /= distance;
          ny /= distance;
          // A ball moving at 10 straight into a still one stops, and the other leaves at 10.
          a.velocity.x -= approach * nx;
          a.velocity.y -= approach * ny;
          b.velocity.x += approach * nx;
          b.velocity.y += approach * ny;
          a.moving = 1;
          b.moving = 1;
        }
      }
    }
    predict(balls, now, limitX, limitY);
  }

  private static void predict(Ball[] balls, float now, float limitX, float limitY)
  {
    float first = Float.MAX_VALUE;
    int count = GameState.ballCount;
    for (int i = 0; i < count; i++)
    {
      Ball a = balls[i];
      if (((a.flags & 0x04) != 0) || (a.moving == 0))
      {
        continue;
      }
      first = Math.min(first, wallTime(a.position.x, a.velocity.x, limitX));
      first = Math.min(first, wallTime(a.position.y, a.velocity.y, limitY));
      for (int p = 0; p < 6; p++)
      {
        Vec4 mouth = GameState.pocketFrames[p].position;
        first = Math.min(first, meetTime(a.position.x - mouth.x, a.position.y - mouth.y,
            a.velocity.x, a.velocity.y, POCKET_RADIUS));
      }
      for (int j = 0; j < count; j++)
      {
        Ball b = balls[j];
        // Moving ball a is checked against every unpotted ball, still ones included.
        if ((j != i) && ((b.flags & 0x04) == 0))
        {
          first = Math.min(first, meetTime(b.position.x - a.position.x, b.position.y - a.position.y,
              b.velocity.x - a.velocity.x, b.velocity.y - a.velocity.y, 2.0F * Ball.RADIUS));
        }
      }
    }
    // MIN_STEP ensures a contact due at once still moves the clock on by 0.001.
    nextTime = (first == Float.MAX_VALUE) ? Float.MAX_VALUE : now + Math.max(first, MIN_STEP);
  }

  /** Time until a centre at position moving at speed reaches +-limit. */
  private static float wallTime(float position, float speed, float limit)
  {
    if (speed > 0.0F)
    {
      // A ball already past the limit gets 0, a contact now.
      return Math.max(0.0F, (limit - position) / speed);
    }
    if (speed < 0.0F)
    {
      return Math.max(0.0F, (-limit - position) / speed);
    }
    return Float.MAX_VALUE;
  }

  /**
   * Time until the offset (dx, dy), changing at (vx, vy), shrinks to reach; Float.MAX_VALUE when
   * it does not.
   */
  private static float meetTime(float dx, float dy, float vx, float vy, float reach)
  {
    float b = dx * vx + dy * vy;
    float a = vx * vx + vy * vy;
    // b >= 0 means the offset is not shrinking. a == 0 means there is no relative motion.
    if ((b >= 0.0F) || (a == 0.0F))
    {
      return Float.MAX_VALUE;
    }
    float c = dx * dx + dy * dy - reach * reach;
    // Solves |d + v t| = reach as a t^2 + 2 b t + c = 0. For d = (-20, 0), v = (2, 0) and reach
    // 13.28125, t = 3.36.
    float disc = b * b - a * c;
    if (disc < 0.0F)
    {
      return Float.MAX_VALUE;
    }
    // The earlier root is taken. An overlap already present gives a negative root, which becomes
    // 0.
    return Math.max(0.0F, (-b - (float)Math.sqrt(disc)) / a);
  }

  private static float speed(float vx, float vy)
  {
    return (float)Math.sqrt(vx * vx + vy * vy);
  }

  /** 0 (silent) to 3 by the speed of the contact. */
  private static int loudness(float speed)
  {
    // A speed of 5 gives 1, and 30 or more gives 3.
    return (speed < 1.0F) ? 0 : (speed < 10.0F) ? 1 : (speed < 30.0F) ? 2 : 3;
  }
}
