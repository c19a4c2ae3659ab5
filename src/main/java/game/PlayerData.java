/*
 * Keeps a player's state as public fields and in nineteen fixed-size byte buffers, which callers
 * read or fill by numeric id through getStatBytes. The ids array lists exactly the ids
 * getStatBytes answers, so calling getStatBytes for each entry of ids never yields null.
 * createAnimation is a separate static lookup that builds a MapEntry for a small animation id.
 */
package game;

public final class PlayerData {

    // Screen dimensions
    static int screenWidth = 240;
    static int screenHeight = 320;

    public static int maxValue = 99999;

    static boolean battlesEnabled = true;
    static boolean flagOff = false;

    static String appName = "\u82cd\u795e\u5f55_C1_1"; // "苍神录_C1_1"
    static String gameislive = "gameislive";

    /**
     * The nineteen buffers total 161 bytes, and each length is fixed here, so anything written
     * through getStatBytes must fit the array it returns.
     */
    private byte[] typeBytes = new byte[1];
    private byte[] nameBytes = new byte[15];
    private byte[] levelBytes = new byte[1];
    private byte[] valueBytes = new byte[8];
    private byte[] attrBytes = new byte[16];
    private byte[] rateBytes = new byte[4];
    private byte[] effectBytes = new byte[25];
    private byte[] costBytes = new byte[6];
    private byte[] rangeBytes = new byte[16];
    private byte[] timeBytes = new byte[12];
    private byte[] extraBytes = new byte[9];
    private byte[] flagBytes = new byte[3];
    private byte[] bonusBytes = new byte[11];
    private byte[] limitBytes = new byte[6];
    private byte[] growthBytes = new byte[4];
    private byte[] resistBytes = new byte[11];
    private byte[] shapeBytes = new byte[7];
    private byte[] modeBytes = new byte[5];
    private byte[] spareBytes = new byte[1];

    public String name = "";
    public byte kind = 0;
    public int level = 1;
    public byte tier = 3;
    public byte quality = 6;
    public byte grade = 4;
    public byte stars = 4;
    public boolean[] flags = new boolean[8];
    public int[] skills = new int[0];
    public int[] counters = new int[1];

    // where the hero stands: filled by a new game or from save record 8
    public int stageIndex;
    public String heroId;
    public byte col;
    public byte row;
    public byte direction;
    public byte speed;
    public byte idleTicks;

    /**
     * These are the same nineteen ids as the cases of getStatBytes, in a different order: 20 sits
     * between 8 and 9, and 18 and 19 come last. A caller that walks this array visits the buffers
     * in this order.
     */
    public short[] ids = {1, 2, 3, 4, 8, 20, 9, 21, 12, 13, 22, 23, 24, 25, 26, 27, 28, 18, 19};

    public static int maxSlots = 22;

    /**
     * Returns this instance's own array, not a copy, so writing into the result changes the stored
     * bytes; for example, id 9 gives the 25-byte effectBytes array.
     */
    public final byte[] getStatBytes(int id) {
        switch (id) {
            case 1:
                return this.typeBytes;
            case 2:
                return this.nameBytes;
            case 3:
                return this.levelBytes;
            case 4:
                return this.valueBytes;
            case 8:
                return this.attrBytes;
            case 9:
                return this.effectBytes;
            case 12:
                return this.rangeBytes;
            case 13:
                return this.timeBytes;
            case 18:
                return this.modeBytes;
            case 19:
                return this.spareBytes;
            case 20:
                return this.rateBytes;
            case 21:
                return this.costBytes;
            case 22:
                return this.extraBytes;
            case 23:
                return this.flagBytes;
            case 24:
                return this.bonusBytes;
            case 25:
                return this.limitBytes;
            case 26:
                return this.growthBytes;
            case 27:
                return this.resistBytes;
            case 28:
                return this.shapeBytes;
            // Ids outside the nineteen listed, such as 5 to 7, 10, 11 or 14 to 17, give null, so
            // callers must check the result before using it.
            default:
                return null;
        }
    }

    // Animation data factory - returns MapEntry for animation ID or null
    public static MapEntry createAnimation(int id) {
        // In every case the fourth argument equals the length of the duration array (5, 4 or 10),
        // so each frame gets one duration. Ids 5 to 10 hold their last frame for 300 against 100
        // for the others, while id 11 ends on 50.
        switch (id) {
            case 1:
                return new MapEntry("aniamtion01008.png", 1, 1, 5, new int[]{50, 50, 50, 50, 50});
            case 2:
                return new MapEntry("aniamtion01009.png", 2, 2, 5, new int[]{50, 50, 50, 50, 50});
            case 3:
                return new MapEntry("animation01011.png", 1, 1, 4, new int[]{50, 50, 50, 50});
            case 4:
                return new MapEntry("animation01016.png", 1, 2, 10, new int[]{50, 50, 50, 50, 50, 50, 50, 50, 50, 50});
            case 5:
                return new MapEntry("animation13001.png", 0, 2, 5, new int[]{100, 100, 100, 100, 300});
            case 6:
                return new MapEntry("animation13002.png", 0, 2, 5, new int[]{100, 100, 100, 100, 300});
            case 7:
                return new MapEntry("animation13003.png", 0, 2, 5, new int[]{100, 100, 100, 100, 300});
            case 8:
                return new MapEntry("animation13004.png", 0, 2, 5, new int[]{100, 100, 100, 100, 300});
            case 9:
                return new MapEntry("animation13005.png", 0, 2, 5, new int[]{100, 100, 100, 100, 300});
            case 10:
                return new MapEntry("animation13007.png", 0, 2, 5, new int[]{100, 100, 100, 100, 300});
            case 11:
                return new MapEntry("animation13011.png", 0, 2, 5, new int[]{100, 100, 100, 100, 50});
            // Any id other than 1 to 11, including 0 and negatives, gives null.
            default:
                return null;
        }
    }
}
