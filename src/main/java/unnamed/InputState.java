package unnamed;

/**
 * The input state of one stage of a turn: one-shot steps, and flags (8192: shot busy, 512: waiting
 * for the player model).
 */
public final class InputState
{
  private int steps = 0;
  private int flags = 0;

  public boolean isStepDone(int step)
  {
    // step is a bit index from 0 to 31. flags, by contrast, take raw masks such as 512.
    return (steps & (1 << step)) != 0;
  }

  public void markStep(int step)
  {
    steps |= 1 << step;
  }

  public void setFlag(int flag)
  {
    flags |= flag;
  }

  public boolean hasFlag(int flag)
  {
    return (flags & flag) != 0;
  }

  public void clearFlag(int flag)
  {
    flags &= ~flag;
  }
}
