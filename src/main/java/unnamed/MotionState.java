/*
 * Plain data holder for origin and direction vectors, flags and three float values.
 */
package unnamed;

public final class MotionState
{
  public Vec4 origin = new Vec4();

  public Vec4 direction = new Vec4();

  public int flags = 0;

  public float weight = 0.0F;

  public float scale = 0.0F;

  public float lifetime = 0.0F;
}
