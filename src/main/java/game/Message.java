package game;

import java.util.Vector;

public final class Message extends Transition
{
    String title;
    String line1;
    String line2;
    String line3;
    String line4;
    String line5;
    Vector items;
    int width;
    int height;

    Message(Vector items, String title, String line1, String line2, String line3, String line4, String line5, int width, int height)
    {
        this.items = items;
        this.width = width;
        this.height = height;
        this.title = title;
        this.line1 = line1;
        this.line2 = line2;
        this.line3 = line3;
        this.line4 = line4;
        this.line5 = line5;
        kind = 3;
    }
}
