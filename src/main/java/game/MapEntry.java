/*
 * Public holder of a label, origin, length and frame array; the constructor stores the given array
 * reference, not a copy.
 */
package game;

public final class MapEntry
{
    public String label;
    public int originX;
    public int originY;
    public int length;
    public int frames[];

    public MapEntry(String label, int originX, int originY, int length, int frames[])
    {
        this.label = label;
        this.originX = originX;
        this.originY = originY;
        this.length = length;
        this.frames = frames;
    }
}
