/*
 * Holds the game's version string in one shared static field.
 */
package game;

public final class Config
{
    public static String version = "0113";

    static
    {
        byte[] bytes = {0, 0, 0};
    }
}
