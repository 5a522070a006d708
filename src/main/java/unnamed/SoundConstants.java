package unnamed;

/**
 * Sound constants and tables
 */
public final class SoundConstants {
    /**
     * File extensions
     */
    public static final String[] fileExtensions = {
        ".mid",
        ".wav",
        ".amr",
        ".awb"
    };
    
    /**
     * Index table 0..8
     */
    public static final int[] indices = {
        0, 1, 2, 3, 4, 
        5, 6, 7, 8
    };
    
}
