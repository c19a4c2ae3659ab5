package game;

import app.portal.PortalCanvas;
import current.Hero;
import current.Inventory;
import current.PartyRoster;
import current.RPGMIDlet;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The MIDlet's canvas and main loop: the title menu, and the game session
 * started from it.
 */
public class Util extends GameCanvas implements Runnable
{
    public static int offsetX;
    public static int offsetY;
    public static int lineHeight;
    public static int charWidth;
    public static int titleTextWidth;
    public static int speechLines;
    public static boolean loading;
    public static Image frameImage;

    private Graphics g;
    private Sprite cursor;

    public Util()
    {
        setFullScreenMode(true);
    }

    static void init(Util canvas)
    {
        offsetX = (canvas.getWidth() - 176) / 2;
        offsetY = (canvas.getHeight() - 220) / 2;
        Font font = Font.getDefaultFont();
        lineHeight = font.getHeight();
        // text drawn whole is measured by the mean letter; text drawn letter by letter gets a full cell
        charWidth = font.stringWidth("абвгдежзийклмнопрстуфхцчшщъыьэюя") / 32;
        titleTextWidth = font.stringWidth(GameStrings.oneLabel());
        Image speakFrame = loadImage("/images/title/speakframe.png");
        speechLines = (speakFrame != null && speakFrame.getHeight() >= lineHeight * 3 + 5) ? 3 : 2;
    }

    public static Image loadImage(String path)
    {
        try
        {
            return Image.createImage(path);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public static void sleep(int ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
        }
    }

    public static void waitKeysReleased(GameCanvas canvas)
    {
        while (GameCanvas.pollKey() != 0)
        {
            sleep(20);
        }
    }

    /** Blocks until the key is pressed; 0 waits for any key. */
    public static void waitForKey(GameCanvas canvas, int key)
    {
        while (true)
        {
            int pressed = GameCanvas.pollKey();
            if (key == 0 ? pressed != 0 : pressed == key)
            {
                return;
            }
            sleep(20);
        }
    }

    public static void fillScreen(Graphics g, int rgb)
    {
        g.setClip(0, 0, 176 + offsetX * 2, 220 + offsetY * 2);
        g.setColor(rgb);
        g.fillRect(0, 0, 176 + offsetX * 2, 220 + offsetY * 2);
    }

    /** Masks what lies outside the 176x220 view. */
    public static void drawFrame(Graphics g)
    {
        g.setClip(0, 0, 176 + offsetX * 2, 220 + offsetY * 2);
        if (frameImage != null)
        {
            g.drawImage(frameImage, 0, 0, 0);
            return;
        }
        int color = g.getColor();
        g.setColor(0);
        g.fillRect(0, 0, 176 + offsetX * 2, offsetY);
        g.fillRect(0, 220 + offsetY, 176 + offsetX * 2, offsetY);
        g.fillRect(0, offsetY, offsetX, 220);
        g.fillRect(176 + offsetX, offsetY, offsetX, 220);
        g.setColor(color);
    }

    public void run()
    {
        Display.getDisplay(RPGMIDlet.instance).setCurrent(this);
        init(this);
        g = GameCanvas.getOffscreenGraphics();
        cursor = new Sprite(loadImage("/images/title/systemcursor.png"));
        RPGMIDlet.instance.settings = new Inventory();
        RPGMIDlet.instance.roster = new PartyRoster();
        StageData.currentSound = "";
        while (true)
        {
            switch (titleMenu())
            {
            case 0:
                newGame(false);
                break;
            case 1:
                newGame(true);
                break;
            case 2:
                new OptionsScreen(cursor, this, g).runMenu();
                break;
            case 3:
                PortalCanvas.start2(RPGMIDlet.instance, this, "rpg", GameStrings.portalGameName(), "", getWidth(), getHeight(), -6, -7);
                break;
            default:
                RPGMIDlet.instance.notifyDestroyed();
                return;
            }
        }
    }

    private int titleMenu()
    {
        boolean saved = new SaveManager().hasSaveGame(true);
        String[] entries = saved ? new String[] { GameStrings.newGameLabel(), GameStrings.continueLabel(), GameStrings.optionsLabel(), GameStrings.portalLabel(), GameStrings.exitGameLabel() }
                : new String[] { GameStrings.newGameLabel(), GameStrings.optionsLabel(), GameStrings.portalLabel(), GameStrings.exitGameLabel() };
        Image logo = loadImage("/images/title/logo.png");
        int selected = 0;
        waitKeysReleased(this);
        while (true)
        {
            switch (GameCanvas.pollKey())
            {
            case 2:
                selected = (selected + entries.length - 1) % entries.length;
                waitKeysReleased(this);
                break;
            case 64:
                selected = (selected + 1) % entries.length;
                waitKeysReleased(this);
                break;
            case 256:
                waitKeysReleased(this);
                return saved || selected == 0 ? selected : selected + 1;
            }
            fillScreen(g, 0xffffff);
            if (logo != null)
            {
                g.drawImage(logo, offsetX + (176 - logo.getWidth()) / 2, offsetY + 20, 0);
            }
            g.setColor(0);
            for (int i = 0; i < entries.length; i++)
            {
                g.drawString(entries[i], offsetX + 60, offsetY + 110 + i * (lineHeight + 4), 0);
            }
            cursor.setPosition(offsetX + 60 - cursor.getWidth() - 4, offsetY + 110 + selected * (lineHeight + 4) + (lineHeight - cursor.getHeight()) / 2);
            cursor.paint(g);
            drawFrame(g);
            flush();
            sleep(50);
        }
    }

    /** New game (with the previous chapter's archive imported), or continued from the save. */
    private void newGame(boolean continued)
    {
        SaveManager saves = new SaveManager();
        if (!continued && saves.hasPendingUpgrade())
        {
            message(GameStrings.memoryLabels(), saves.restoreFromBackup(saves.openOrCreateUpgradeStore(), false) ? GameStrings.successMessages() : GameStrings.failureMessages());
        }
        else if (!continued)
        {
            message(GameStrings.archiveNotFoundMessages(), GameStrings.archiveWriteErrorMessages());
        }
        PartyRoster roster = new PartyRoster();
        RPGMIDlet.instance.roster = roster;
        RPGMIDlet.instance.settings = new Inventory();
        roster.addHero(0);
        roster.addHero(1);
        Hero hero = (Hero) roster.heroes.elementAt(0);
        hero.setActive(true);
        roster.refreshActive();
        PlayerData playerData = new PlayerData();
        playerData.stageIndex = 1;
        playerData.heroId = hero.getTitle();
        playerData.col = 4;
        playerData.row = 5;
        playerData.direction = 0;
        playerData.speed = 4;
        playerData.idleTicks = 0;
        if (continued)
        {
            saves.loadGame(playerData);
        }
        else if (saves.hasInitData(true))
        {
            saves.loadCharacters(saves.openInitStore());
        }
        runGame(playerData);
    }

    /** A page of the archive messages on the title; any key closes it. */
    private void message(String[] title, String[] lines)
    {
        fillScreen(g, 0);
        g.drawImage(loadImage("/images/title/saveupdata.png"), offsetX, offsetY, 0);
        g.setColor(0xffffff);
        for (int i = 0; i < title.length + lines.length; i++)
        {
            g.drawString(i < title.length ? title[i] : lines[i - title.length], offsetX + 4, offsetY + 30 + i * lineHeight, 0);
        }
        drawFrame(g);
        flush();
        waitKeysReleased(this);
        waitForKey(this, 0);
        waitKeysReleased(this);
    }

    private void runGame(PlayerData playerData)
    {
        EventPage.skipEvents = false;
        loading = true;
        new GameScreen(this, g, cursor, new int[176 * 220], playerData).runLoop();
        StageData.fadeOutMusic(false, 0);
        GameScreen.instance = null;
        System.gc();
    }
}
