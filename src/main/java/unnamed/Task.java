package unnamed;

/**
 * One match: its mode (0 practice, 1 two players, 2 against the computer) and the opponent item.
 */
public final class Task
{
  public int mode = 0;
  /**
   * -1 until an opponent item is assigned to the match.
   */
  public int opponent = -1;
}
