/*
 * Bridges the MIDP canvas and the game loop: drawing goes to one static 240x320 off-screen image
 * that paint copies to the display, and key events set a static last key that pollKey maps to
 * action values.
 */
package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas
{
    private static Image offscreen = Image.createImage(240, 320);
    private static volatile int lastKey = 0;

    public final void flush()
    {
        repaint();
        // Blocks until paint has run, so the frame is shown before the caller draws again.
        serviceRepaints();
    }

    public final void flushRegion(int x, int y, int width, int height)
    {
        repaint(x, y, width, height);
        serviceRepaints();
    }

    protected void paint(Graphics g)
    {
        g.drawImage(offscreen, 0, 0, 0);
    }

    protected void keyPressed(int keyCode)
    {
        lastKey = keyCode;
        // A key with a game action stores that action instead of its raw code.
        if(getGameAction(keyCode) != 0)
        {
            lastKey = getGameAction(keyCode);
        }
    }

    protected void keyReleased(int keyCode)
    {
        lastKey = 0;
    }

    public static int pollKey()
    {
        int action;
        if(lastKey == -6 || lastKey == -21)
        {
            action = 512;
        } else
        if(lastKey == -7 || lastKey == -22)
        {
            action = 2048;
        } else
        if(lastKey == FIRE)
        {
            // Fire is cleared on read, so one press reports once; other keys repeat until
            // keyReleased.
            lastKey = 0;
            action = 256;
        } else
        {
            switch(lastKey)
            {
            case UP:
                action = 2;
                break;

            case DOWN:
                action = 64;
                break;

            case LEFT:
                action = 4;
                break;

            case RIGHT:
                action = 32;
                break;

            default:
                action = 0;
                break;
            }
        }
        return action;
    }

    public static Graphics getOffscreenGraphics()
    {
        Graphics g = offscreen.getGraphics();
        return g;
    }
}
