package unnamed;

public final class Dispatcher
{
  /** The match mode the menus chose, read by populate. */
  public static int mode = 0;

  /**
   * Fills a task from what the menus chose: the mode and the current item as the opponent.
   */
  public static void populate(Task task)
  {
    // The ints are copied, so later menu changes leave this task as it is.
    task.mode = mode;
    task.opponent = Resources.currentItem;
  }
}
