package util;

// overview: build type of this program
public class Build
{
    /**
     * Static and not final, so any code can reassign it at run time.
     */
    public static String type = "release";
}
