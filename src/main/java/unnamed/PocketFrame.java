package unnamed;

/**
 * A pocket of the table, at the middle of its mouth.
 */
public final class PocketFrame
{
  public final Vec4 position;

  public PocketFrame(float x, float y)
  {
    // Every pocket has z 0, whatever its x and y.
    position = new Vec4(x, y, 0.0F);
  }

  /**
   * The pocket as seen from point: the vector from point to the pocket. result may be point.
   */
  public void toLocal(Vec4 point, Vec4 result)
  {
    position.subtractTo(point, result);
  }
}
