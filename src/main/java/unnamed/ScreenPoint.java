package unnamed;

/**
 * A point on the screen in pixels, filled by Projection3D.projectToScreen.
 */
public final class ScreenPoint
{
  /**
   * Plain mutable fields, so one point can be refilled for each projection.
   */
  public int x;
  public int y;
}
