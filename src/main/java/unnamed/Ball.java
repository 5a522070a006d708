package unnamed;

/**
 * A ball on the table. z grows downward; a potted ball falls until it is 13.28125 below the table.
 * Time is in units of 100 ms and speeds are in table units per time unit.
 */
public final class Ball
{
  /**
   * A ball's diameter is twice this, 13.28125, which is also the depth a potted ball falls to.
   */
  public static final float RADIUS = 6.640625F;

  /** Speed kept at each time unit while rolling, and while the struck cue ball still slides. */
  public static final float FRICTION = 0.93F;
  /**
   * startFrame scales by this for each skid unit, e.g. 60 becomes 54.
   */
  public static final float SKID = 0.9F;

  /** Below this speed a ball stops. */
  public static final float STOP_SPEED = 0.5F;

  public static final float FALL_SPEED = 4.0F;

  public final int index;

  public Vec4 position = new Vec4();
  public Vec4 velocity = new Vec4();

  /** 0x04: potted, falling. */
  public int flags = 0;

  /** Not 0 while the ball moves. */
  public int moving = 0;

  /** Distance rolled since applySpin last turned the ball. */
  public float rollX = 0.0F;
  public float rollY = 0.0F;

  /** Time units the struck cue ball still slides. */
  public int skid = 0;

  public Ball(int index)
  {
    this.index = index;
  }

  /**
   * Per-unit work of the cue ball: right after the strike it slides and loses speed faster.
   */
  public void startFrame()
  {
    if (skid > 0)
    {
      skid--;
      velocity.scale(SKID);
    }
  }

  /** Friction for the new time unit. */
  public void prepareFrame(int ballIndex)
  {
    if (moving != 0)
    {
      velocity.scale(FRICTION);
    }
  }

  /**
   * Moves the ball by dt; not 0 while it moves or falls.
   */
  public int advance(float dt)
  {
    if ((flags & 0x04) != 0)
    {
      // z can overshoot the depth by up to FALL_SPEED * dt. From 0 with dt 1 the ball stops at 16
      // after four steps.
      if (position.z < 13.28125F)
      {
        position.z += FALL_SPEED * dt;
        return 1;
      }
      // moving is cleared only here, so a potted ball counts as moving until its fall ends.
      moving = 0;
      return 0;
    }
    if (moving == 0)
    {
      return 0;
    }
    float dx = velocity.x * dt;
    float dy = velocity.y * dt;
    position.x += dx;
    position.y += dy;
    rollX += dx;
    rollY += dy;
    return 1;
  }

  public boolean hasStopped()
  {
    // Squared speeds are compared to avoid a square root, so the threshold is 0.25.
    return velocity.x * velocity.x + velocity.y * velocity.y < STOP_SPEED * STOP_SPEED;
  }

  public void stop()
  {
    velocity.set(0.0F, 0.0F, 0.0F);
    moving = 0;
    skid = 0;
  }
}
