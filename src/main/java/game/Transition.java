/*
 * Base of the script transitions, holding the kind tag subclasses set, plus static full-screen
 * effects for credits, images and fades. Scrolling effects move content up one pixel per frame and
 * stop early on any key; fades either redraw the scene or leave the screen as it is, and stack a
 * uniform translucent buffer a varying number of times per frame. fillArray prepares that buffer
 * and drawBuffer paints it over the 176 by 220 screen.
 */
package game;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Transition
{
    /**
     * Effect code, set by each subclass's constructor.
     */
    byte kind;
    static StringBuffer buf = new StringBuffer();

    /**
     * Text starts at y 220, just below the screen, and rises a pixel every 20 ms; 10 lines of 16
     * pixels run from 220 down to -159, 380 frames. Whether it ends or a key stops it, the music
     * then fades and the screen holds for 2 s.
     */
    public static void showCredits(final String[] lines)
    {
        Util.waitKeysReleased(GameScreen.instance.canvas);

        int indent = Util.titleTextWidth;
        int lineHeight = Util.lineHeight;
        int count = lines.length;

        // scroll the text upwards until the last line has left the screen
        for (int y = 220; y > -lineHeight * count; --y)
        {
            Util.fillScreen(GameScreen.instance.graphics, 0);
            GameScreen.instance.graphics.setColor(255, 255, 255);

            for (int line = 0; line < count; ++line)
                GameScreen.instance.graphics.drawString(lines[line], Util.offsetX + indent, Util.offsetY + lineHeight * line + y, 0);

            GameScreen.instance.graphics.setColor(0, 0, 0);
            // Black bars one line high at top and bottom hide lines entering and leaving the
            // screen.
            GameScreen.instance.graphics.fillRect(Util.offsetX, Util.offsetY, 176, lineHeight);
            GameScreen.instance.graphics.fillRect(Util.offsetX, Util.offsetY + 220 - lineHeight, 176, lineHeight);

            Util.drawFrame(GameScreen.instance.graphics);

            GameScreen.instance.canvas.flush();

            if (GameScreen.instance.canvas.pollKey() != 0)
                break;

            Util.sleep(20);
        }

        StageData.fadeOutMusic(false, 0);
        Util.sleep(2000);
    }

    /**
     * A missing image prints a stack trace and returns at once, with no scrolling and no closing
     * pause.
     */
    public static void showImage(final String path)
    {
        Util.waitKeysReleased(GameScreen.instance.canvas);

        Image image = null;

        try
        {
            image = Image.createImage(path);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return;
        }

        // scroll the image upwards until it has left the screen
        for (int y = 220; y > -image.getHeight(); --y)
        {
            Util.fillScreen(GameScreen.instance.graphics, 0);
            GameScreen.instance.graphics.drawImage(image, Util.offsetX, Util.offsetY + y, 0);
            GameScreen.instance.graphics.setColor(0, 0, 0);
            GameScreen.instance.graphics.fillRect(Util.offsetX, Util.offsetY, 176, 15);
            GameScreen.instance.graphics.fillRect(Util.offsetX, Util.offsetY + 220 - 15, 176, 15);
            Util.drawFrame(GameScreen.instance.graphics);

            GameScreen.instance.canvas.flush();

            if (GameScreen.instance.canvas.pollKey() != 0)
                break;

            Util.sleep(33);
        }

        Util.sleep(2000);
    }

    /**
     * Redraws the scene each frame and stacks an overlay filled with GameScreen's maxValue five,
     * four, three, two, then one time, so the overlay thins away, ending on a clean scene.
     */
    public static void fadeOut(int style)
    {
        fillArray(GameScreen.instance.backgroundRgb, GameScreen.instance.maxValue);

        for (int i = 0; i < 5; ++i)
        {
            GameScreen.instance.drawScene();

            for (int j = i; j < 5; ++j)
                drawBuffer(Util.offsetX, Util.offsetY, GameScreen.instance.graphics, GameScreen.instance.backgroundRgb);

            GameScreen.instance.canvas.flush();
            Util.sleep(33);
        }

        GameScreen.instance.drawScene();
        GameScreen.instance.canvas.flush();
    }

    /**
     * Works as fadeOut does but with the caller's ARGB colour over ten frames, stacking 10 down to
     * 1 layers.
     */
    public static void fadeToColor(int style, int color)
    {
        fillArray(GameScreen.instance.backgroundRgb, color);

        for (int i = 0; i < 10; ++i)
        {
            GameScreen.instance.drawScene();

            for (int j = i; j < 10; ++j)
                drawBuffer(Util.offsetX, Util.offsetY, GameScreen.instance.graphics, GameScreen.instance.backgroundRgb);

            GameScreen.instance.canvas.flush();
            Util.sleep(33);
        }

        GameScreen.instance.drawScene();
        GameScreen.instance.canvas.flush();
    }

    /**
     * Never redraws the scene, so layers accumulate on the current picture: frame i adds i, ten in
     * total over five frames, before the screen is filled with 0.
     */
    public static void fadeIn(final int style)
    {
        fillArray(GameScreen.instance.backgroundRgb, GameScreen.instance.maxValue);

        for (int i = 0; i < 5; ++i)
        {
            for (int j = 0; j < i; ++j)
                drawBuffer(Util.offsetX, Util.offsetY, GameScreen.instance.graphics, GameScreen.instance.backgroundRgb);

            GameScreen.instance.canvas.flush();
            Util.sleep(33);
        }

        Util.fillScreen(GameScreen.instance.graphics, 0);
        GameScreen.instance.canvas.flush();
    }

    /**
     * Only the first element is checked: if it already holds the value the whole array counts as
     * filled, which holds because each write here fills the whole array. An empty array throws.
     */
    public static void fillArray(int[] values, int value)
    {
        if (values[0] != value)
            for (int i = values.length - 1; i >= 0; --i)
                values[i] = value;
    }

    /**
     * With scanlength 1 each row starts one element after the previous, so 395 entries cover the
     * 176 by 220 area and a uniform array paints one solid block, with alpha blending on.
     */
    public static void drawBuffer(int x, int y, Graphics g, int[] rgb)
    {
        g.drawRGB(rgb, 0, 1, x, y, 176, 220, true);
    }
}
