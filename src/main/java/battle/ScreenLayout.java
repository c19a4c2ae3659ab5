/*
 * The constants are computed once, when the interface is first initialised.
 * RPGMIDlet.instance.canvas must exist before any battle code reads them, and later size changes
 * are not seen.
 */
package battle;

import current.RPGMIDlet;

import java.util.Random;

/**
 * {@code ScreenLayout} holds the pixel geometry used by the battle UI.
 * Every position is laid out for a {@code 176x220} area that is centred
 * on the actual screen width and height supplied at runtime.
 */
public interface ScreenLayout {
    static final int screenWidth = RPGMIDlet.instance.canvas.getWidth();

    static final int screenHeight = RPGMIDlet.instance.canvas.getHeight();

    /**
     * For example, a 240x320 screen gives offsets (240-176)/2 = 32 and (320-220)/2 = 50. A screen
     * narrower than 176 gives a negative offset.
     */
    static final int offsetX = (screenWidth - 176) / 2;

    static final int offsetY = (screenHeight - 220) / 2;

    /**
     * One clock-seeded generator is shared by every battle roll, so the results depend on the
     * order in which rolls are drawn.
     */
    static final Random random = new Random(System.currentTimeMillis());

    /**
     * The arrays hold x,y pairs with offsets already added, so callers draw at these values
     * directly.
     */
    static final int[] commandBar = new int[]{
            0 + offsetX, 143 + offsetY, 15 + offsetX, 146 + offsetY, 0 + offsetX, 143 + offsetY
    };

    static final int[] statusPanel = new int[]{
            1 + offsetX, 162 + offsetY, 1 + offsetX, 192 + offsetY, 25 + offsetX, 192 + offsetY, 54 + offsetX, 192 + offsetY, 2 + offsetX, 199 + offsetY, 25 + offsetX, 205 + offsetY, 54 + offsetX, 205 + offsetY, 2 + offsetX, 212 + offsetY
    };

    static final int[] listLayout = new int[]{
            16 + offsetX, 163 + offsetY, 2 + offsetX, 164 + offsetY, 15 + offsetX, 163 + offsetY, 159 + offsetX, 206 + offsetY, 87 + offsetX, 168 + offsetY
    };

    static final int[] arrowLayout = new int[]{
            82 + offsetX, 162 + offsetY, 82 + offsetX, 214 + offsetY
    };

    static final int mpCostX = 126 + offsetX;

    static final int mpCostY = 198 + offsetY;

    static final int stateBgX = 0 + offsetX;

    static final int stateBgY = 161 + offsetY;

    static final int[] messageBox = new int[]{
            0 + offsetX, 0 + offsetY, 88 + offsetX, 2 + offsetY, 12 + offsetX, 2 + offsetY, 160 + offsetX, 10 + offsetY, 160 + offsetX, 12 + offsetY
    };

    static final int originX = 0 + offsetX;

    static final int originY = 0 + offsetY;
}
