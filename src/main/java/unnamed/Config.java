package unnamed;

/**
 * languageId stays 0 until Platform.load finds a stored value.
 */
public final class Config
{
  /**
   * Text id of the chosen language, 320 plus its index in the MIDlet's language codes; 0 when
   * none is chosen. Platform keeps it in the settings store.
   */
  public static int languageId = 0;
}
