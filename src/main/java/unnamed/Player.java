package unnamed;

/**
 * Whose turn it is in the running match, and the input state of the turn's current stage.
 */
public final class Player
{
  /**
   * Index of the player whose turn it is; player 1 counts as the computer only while mode is 2.
   */
  static int current = 0;
  static int mode = 0;
  static InputState state = new InputState();

  public static int current()
  {
    return current;
  }

  public static int gameMode()
  {
    return mode;
  }

  /** In a match against the computer, the second player is the computer. */
  public static boolean isComputer()
  {
    return mode == 2 && current == 1;
  }

  public static InputState state()
  {
    return state;
  }

  /** Starts a new stage of the turn with a fresh input state. */
  static InputState nextStage()
  {
    // A new object, not a reset, so a caller still holding the previous stage's state keeps it
    // unchanged.
    state = new InputState();
    return state;
  }
}
