package unnamed;

public final class Registry
{
  /** The id the MIDlet registered at start, 0 before that. */
  public static int registeredId = 0;

  public static void register(int id)
  {
    // A later call replaces the id; nothing here sets it back to 0.
    registeredId = id;
  }
}
