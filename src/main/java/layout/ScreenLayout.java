/*
 * Holds screen positions and sizes for a fixed 176 by 220 panel centred on the canvas, along with
 * colours, counts and selection values. Every position is a panel-relative offset plus panelX or
 * panelY. Field initialisers run in declaration order, so the canvas size is read first, then
 * panelX and panelY, then each offset built from them. RPGMIDlet.instance.canvas must already
 * exist when an instance is created.
 */
package layout;

import current.RPGMIDlet;

import java.util.Random;

public class ScreenLayout {

    long frameDelay = 33;
    Random random = new Random(System.currentTimeMillis());

    int gaugeLength = 64;
    /**
     * The canvas size is captured once at construction, so later size changes are not reflected in
     * any field.
     */
    private int screenWidth = RPGMIDlet.instance.canvas.getWidth();
    private int screenHeight = RPGMIDlet.instance.canvas.getHeight();
    int panelWidth = 176;
    private int panelHeight = 220;
    /**
     * A canvas 240 wide gives (240 - 176) / 2 = 32. Division truncates toward zero, so a width of
     * 175 gives 0, and a width of 170 gives -3, which places the panel partly off screen.
     */
    int panelX = (screenWidth - panelWidth) / 2;
    int panelY = (screenHeight - panelHeight) / 2;
    int originX = panelX + 0;
    int originY = panelY + 0;
    /**
     * Each inner array is one {x, y} point.
     */
    int[][] iconPoints = {{37 + panelX, 78 + panelY}, {69 + panelX, 107 + panelY}};
    int selectedPortraitDx = -6;
    int memberRowHeight = 63;
    /**
     * Flat coordinate arrays alternate x and y, so index 2k holds an x and index 2k+1 holds the
     * matching y.
     */
    int[] outlinePoints = {11 + panelX, 22 + panelY, 63 + panelX, 27 + panelY, 63 + panelX, 32 + panelY, 89 + panelX, 42 + panelY, 122 + panelX, 42 + panelY, 64 + panelX, 51 + panelY, 89 + panelX, 58 + panelY, 122 + panelX, 58 + panelY, 64 + panelX, 67 + panelY, 157 + panelX, 35 + panelY, 169 + panelX, 51 + panelY, 169 + panelX, 64 + panelY};
    int[] sideOffsets = {-1, 0, 1};
    int[] footerBounds = {114 + panelX, 199 + panelY, 165 + panelX, 204 + panelY};
    int[][] menuPoints = {{92 + panelX, 74 + panelY}, {92 + panelX, 88 + panelY}};
    int[][] menuLines = {{98 + panelX, 75 + panelY, 110 + panelX, 75 + panelY}, {98 + panelX, 88 + panelY, 110 + panelX, 88 + panelY}};
    int[] barPoints = new int[]{8 + panelX, 102 + panelY, 23 + panelX, 99 + panelY, 83 + panelX, 91 + panelY, 83 + panelX, 89 + panelY, 83 + panelX, 208 + panelY, 83 + panelX, 210 + panelY};
    int barWidth = 82;
    int barHeight = 18;
    int[] listPoints = new int[]{56 + panelX, 110 + panelY, 56 + panelX, 124 + panelY, 56 + panelX, 138 + panelY, 56 + panelX, 152 + panelY, 56 + panelX, 172 + panelY, 56 + panelX, 188 + panelY, 9 + panelX, 108 + panelY};
    int[] arrowPoints = new int[]{10 + panelX, 85 + panelY, 11 + panelX, 88 + panelY, 25 + panelX, 87 + panelY, 5 + panelX, 88 + panelY, 6 + panelX, 199 + panelY, 148 + panelX, 183 + panelY, 159 + panelX, 87 + panelY, 159 + panelX, 167 + panelY};
    int panelGap = 75;
    int rowGap = 18;
    int slotCount = 5;
    /**
     * Each entry is x, y and a third value of 18, and no panel offset is added to that third
     * value.
     */
    int[][] boxPoints = {{77 + panelX, 103 + panelY, 18}, {92 + panelX, 102 + panelY, 18}};
    int infoX = 4 + panelX;
    int infoY = 22 + panelY;
    int statX = 42 + panelX;
    int statY = 27 + panelY;
    int costX = 60 + panelX;
    int costY = 116 + panelY;
    int levelX = 4 + panelX;
    int levelY = 107 + panelY;
    int selectedIndex = 0;
    int lastCommand = 4;
    int equipPortraitDx = -7;
    int equipPortraitDy = 23;
    int equipSubPortraitDx = -58;
    int equipSubPortraitDy = 2;
    /**
     * The third element, 31, is not shifted by panelX or panelY.
     */
    int cursorPoints[] = new int[]{15 + panelX, 4 + panelY, 31};
    /**
     * The second row is an empty array, so any index into it throws
     * ArrayIndexOutOfBoundsException.
     */
    int numberPoints[][] = {{4 + panelX, 102 + panelY, 21 + panelX, 105 + panelY, 35 + panelX, 104 + panelY, 4 + panelX, 107 + panelY}, new int[0]};
    int cursorWidth = 18;
    int nameX = 6 + panelX;
    int nameY = 199 + panelY;
    int tabCount = 2;
    int equipRowCount = 5;
    /**
     * Colours are packed 0xRRGGBB ints; for example, 16777215 is 0xFFFFFF.
     */
    int selectedColor = 16773497;
    int textColor = 16775134;
    int colorWhite = 16777215;
    /**
     * The label, caption and colour arrays have no initialiser and stay null until something
     * assigns them.
     */
    String labelsA[];
    String labelsB[];
    int helpColors[];
    String captionsA[];
    String captionsB[];
    int frameOutline[] = new int[]{41 + panelX, 51 + panelY, 115 + panelX, 51 + panelY, 100 + panelX, 54 + panelY, 4 + panelX, 52 + panelY, 4 + panelX, 40 + panelY, 24 + panelX, 60 + panelY, 88 + panelX, 60 + panelY, 88 + panelX, 90 + panelY, 83 + panelX, 46 + panelY, 83 + panelX, 176 + panelY, 121 + panelX, 76 + panelY};
    int barOutline[] = new int[]{4 + panelX, 35 + panelY, 26 + panelX, 38 + panelY, 41 + panelX, 37 + panelY, 160 + panelX, 38 + panelY, 6 + panelX, 39 + panelY};
    int cursorLine[] = new int[]{115 + panelX, 85 + panelY, 115 + panelX, 148 + panelY};
}
