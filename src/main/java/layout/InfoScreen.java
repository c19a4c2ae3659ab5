/*
 * Runs a modal in-game menu over the hero roster. A command bar leads to five views: a party
 * status view, a skill-use list, an item list, an equipment changer and a settings page, each with
 * its own sub-state byte. The constructor loads the shared sprites and copies the roster from
 * RPGMIDlet.instance. runLoop then polls one key per frame, dispatches it on screenState and the
 * matching sub-state, repaints the active view and flushes the canvas until exitRequested is set.
 * changeState loads a view's background on entry, and leaving a view sets screenState back to 0
 * and calls releaseState. Skill and item effects change Hero values through applyAction, and
 * equipment swaps move items between Hero slots and the Inventory.
 */
package layout;

import game.GameScreen;
import game.GameCanvas;
import game.OptionsScreen;
import game.StageData;
import game.GameStrings;

import current.CardLookup;
import current.Hero;
import current.HeroLoader;
import current.Inventory;
import current.Item;
import current.RPGMIDlet;
import current.SkillData;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

/**
 * Layout values such as panelX, panelY, cursorWidth, tabCount, frameDelay, slotCount and the point
 * arrays are not declared here and are only read. They come from ScreenLayout, so every position
 * this class draws at depends on that superclass being set up first.
 */
public final class InfoScreen extends ScreenLayout {

    /**
     * Loop condition of runLoop. It is set by the command bar's exit key and by the save and quit
     * entries of the settings page, and is read once per frame, so the current frame still
     * finishes drawing and flushing.
     */
    private boolean exitRequested;
    /**
     * Starts true and only changes if /text/set exists. The constructor returns before reading it
     * when that resource is missing, so the editing keys stay enabled in that case.
     */
    private boolean debugKeys = true;

    /**
     * Frames since the last non-zero key. runLoop only handles input once this passes 3 and resets
     * it after a handled key, so each press is followed by three frames whose keys are dropped.
     */
    private int idleFrames = 0;

    /**
     * View selector read by both the input and the drawing switches. 0 is the command bar, and 1
     * to 5 are entered from command entries 0 to 4 in order: party stats, skill use, items,
     * equipment and settings.
     */
    private byte screenState;

    /**
     * 1 shows the stat and equipment panel and 2 pages through the member's skills. changeState
     * sets 1 on entry, and only the up and down keys move between 1 and 2.
     */
    private byte partySubState;
    /**
     * 0 picks the caster on the party screen, 1 picks a skill, 2 picks a target, and 3 counts
     * actionTimer down before returning to 1. It is not reset by changeState, but the view can
     * only be left from 0, so each visit starts at 0.
     */
    private byte skillSubState;
    /**
     * 0 browses the item list, 1 picks a target, and 2 shows the result until actionTimer runs
     * out. The view can only be left from 0, which is why changeState does not reset it.
     */
    private byte itemSubState;
    /**
     * 1 moves between equipment slots and 2 browses the candidate list for the chosen slot.
     * changeState resets it to 1 on entry.
     */
    private byte equipSubState;
    /**
     * 0 is the settings menu, 1 scrolls labelsB with helpColors, 2 scrolls captionsA, and 3 shows
     * captionsB without scrolling. The back key returns from any of 1 to 3 to 0.
     */
    private byte configSubState;
    private int memberCount;
    /**
     * Each flag flips a bouncing arrow between two positions two pixels apart. The flip happens
     * whenever animTimer passes tabCount, and the timer is reset to 0 at each flip.
     */
    private boolean arrowToggleA;
    private boolean arrowToggleB;
    private boolean arrowToggleC;

    /**
     * A single counter shared by every bouncing arrow. When two arrows are drawn in the same frame
     * it is incremented twice, so the bounce runs at double speed.
     */
    private int animTimer;
    private Hero[] members;
    private Sprite[] portraits;
    private Sprite[] subPortraits;
    private Inventory inventory;
    private Sprite commandSelectSprite;
    private Sprite commandLockSprite;
    private Sprite redNumberSprite;
    private Sprite blueNumberSprite;
    private Sprite whiteNumberSprite;
    private Sprite initBackground;
    private Sprite stateBackground;
    private Sprite skillBackground;
    private Sprite itemBackground;
    private Sprite equipBackground;
    private Sprite configBackground;
    private Sprite targetBackground;
    private Sprite cursorSprite;
    private Sprite moneyBar;
    private Sprite blueBar;
    private Sprite redBar;
    private Sprite stateBar;
    private Sprite upDownArrow;
    private Sprite leftRightArrow;
    private Sprite itemIcon;
    private Sprite skillIcon;
    private Sprite paramsSprite;
    private Sprite subWindow;
    private Sprite plusSprite;
    private Sprite minusSprite;
    /**
     * Pixel block of buffer1Width by buffer1Height ARGB values, drawn with drawRGB and alpha
     * processing as a translucent band behind the highlighted member row. buffer2 backs the skill
     * cursor and buffer3 backs single list rows, each with its own width and height pair.
     */
    private int[] buffer1;
    private int buffer1Width = 168;
    private int buffer1Height = 59;
    private int[] buffer2;
    private int buffer2Width = 78;
    private int buffer2Height = 16;
    private int[] buffer3;
    private int buffer3Width = 168;
    private int buffer3Height = 18;
    /**
     * Position on the command bar, running from 0 to lastCommand with wrap-around. It also picks
     * the frame and x step of the command sprite in drawCursor.
     */
    private int commandIndex;
    private int memberIndex;
    private int targetIndex;
    private int equipRow;
    private int equipCursor;
    private int equipCount;
    private int equipColumns = 4;
    private int equipScrollRow;
    private int equipScrollRows;
    /**
     * Absolute index into itemList. itemScrollRow is the page (itemCursor / itemsPerPage),
     * itemLast is the highest valid index, and itemPages is the page count computed by
     * loadItemList.
     */
    private int itemCursor;
    private int itemLast;
    private int itemsPerPage = 8;
    private int itemScrollRow;
    private int itemPages;
    /**
     * Absolute index into skillList, with skillCount as its size. scrollRow and scrollRows are the
     * page and page count, and both the party skill pages and the skill-use list share them.
     */
    private int skillCursor;
    private int skillCount;
    /**
     * These defaults are replaced in the constructor. One text column gives 6 and 6, and two
     * columns give 12 and 11.
     */
    private int skillPageSize = 12;
    private int skillUsePageSize = 11;
    private int scrollRow;
    private int scrollRows;
    /**
     * configIndex selects a labelsA entry. configScroll is the first visible line of the scrolled
     * texts and is limited to configScrollMax, and configVisibleRows lines are drawn at a time.
     */
    private int configIndex;
    private int configScroll;
    private int configScrollMax;
    private int configVisibleRows = 6;
    /**
     * True exactly while equipSubState is 2. It makes drawEquipScreen show the candidate window
     * and stop the slot marquee.
     */
    private boolean equipSelecting;
    private boolean soundOn;
    /**
     * Set when a skill cannot be used or the chosen item is not category 5. In the item view it
     * shows the message window, and the next key of any kind only clears it.
     */
    private boolean actionBlocked;
    private Vector skillList;
    private Vector equipSlots;
    private Vector equipCandidates;
    private Vector itemList;
    private Vector itemCounts;
    /**
     * The item or skill chosen for the target step. applyAction reads these, and drawTargetScreen
     * reads them for its header and for the all-target highlight.
     */
    private Item selectedItem;
    private SkillData selectedSkill;
    private GameCanvas canvas;
    private Graphics graphics;
    /**
     * Number of frames the target screen stays up after an action. It is set to 10 and counted
     * down by the drawing code of the result sub-state.
     */
    private int actionTimer;
    /**
     * Step sizes for repeated volume presses in one direction. Pressing the other direction resets
     * the opposite counter to 0.
     */
    private int volumeDownCount;
    private int volumeUpCount;
    /**
     * Largest number of charWidth-wide characters that fit the description line. countColumns
     * computes it, and the marquee code uses it to decide whether text scrolls.
     */
    private int visibleChars;
    private int listColumns;
    private int charWidth;
    private Image infoTextImage = null;

    /**
     * Marquee state shared by the equipment, item and skill descriptions. scrollOffset2 is the
     * first character drawn, scrollPos is the number of empty character cells before it, and
     * scrollOwner is the list index the marquee belongs to. lastScrollTime and nowTime time the
     * steps.
     */
    private int scrollOffset2;
    private long lastScrollTime;
    private long nowTime = 0;
    private int scrollPos;
    private int scrollOwner;
    /**
     * Built on the first call to chooseSortCategory and kept for later calls.
     */
    private Vector categoryNames;

    /**
     * Any loading failure inside the outer try is printed and construction continues. Sprites or
     * vectors after the failing line can then stay null, and runLoop would later hit them inside
     * its own per-frame catch.
     */
    public InfoScreen(GameCanvas game, Graphics targetGraphics) {
        canvas = game;
        graphics = targetGraphics;
        try {
            // The message image is optional. When it cannot be created it stays null and the
            // failure is ignored silently.
            try {
                infoTextImage = Image.createImage("/images/info/infotext.png");
            } catch (Exception err3) {
            }
            // The hero list is copied into members once. Later roster changes are not seen until a
            // new InfoScreen is built.
            Vector roster = RPGMIDlet.instance.roster.heroes;
            memberCount = roster.size();
            members = new Hero[memberCount];
            portraits = new Sprite[memberCount];
            subPortraits = new Sprite[memberCount];
            for (int i = 0; i < memberCount; i++) {
                members[i] = (Hero) roster.elementAt(i);
                // Each member gets a main and a sub portrait from the file names held in its
                // skillB and notes fields. loadSprite returns null on failure, and drawMemberRow
                // only checks the sub portrait for null.
                portraits[i] = loadSprite(portraits[i], "info/", members[i].skillB, 0, 0);
                subPortraits[i] = loadSprite(subPortraits[i], "info/", members[i].notes, 0, 0);
            }
            inventory = RPGMIDlet.instance.settings;
            // All three bands are filled with the same translucent ARGB value. The sizes come from
            // the width and height fields above, so changing a field resizes its band.
            buffer1 = newFilledIntArray(buffer1Width, buffer1Height, 0x88571F0F);
            buffer2 = newFilledIntArray(buffer2Width, buffer2Height, 0x88571F0F);
            buffer3 = newFilledIntArray(buffer3Width, buffer3Height, 0x88571F0F);
            commandSelectSprite = loadSprite(commandSelectSprite, "info/", "info_command_select.png", 23, 12);
            commandLockSprite = loadSprite(commandLockSprite, "info/", "info_command_lock.png", 25, 14);
            redNumberSprite = loadSprite(redNumberSprite, "current/", "red_number_s.png", 7, 7);
            blueNumberSprite = loadSprite(blueNumberSprite, "current/", "blue_number_s.png", 7, 7);
            whiteNumberSprite = loadSprite(whiteNumberSprite, "current/", "white_number_s.png", 7, 7);
            cursorSprite = loadSprite(cursorSprite, "info/", "info_cursor.png", 0, 0);
            moneyBar = loadSprite(moneyBar, "info/", "info_moneybar.png", 0, 0);
            upDownArrow = loadSprite(upDownArrow, "info/", "info_updown.png", 11, 7);
            leftRightArrow = loadSprite(leftRightArrow, "info/", "info_leftright.png", 0, 0);
            redBar = loadSprite(redBar, "current/", "bar_red.png", 1, 3);
            blueBar = loadSprite(blueBar, "current/", "bar_blue.png", 1, 3);
            stateBar = loadSprite(stateBar, "info/", "info_statebar.png", 0, 0);
            itemIcon = loadSprite(itemIcon, "current/", "item_icon.png", 13, 13);
            skillIcon = loadSprite(skillIcon, "current/", "skill_icon.png", 13, 13);
            subWindow = loadSprite(subWindow, "info/", "info_sub.png", 0, 0);
            plusSprite = loadSprite(plusSprite, "info/", "plus.png", 0, 0);
            minusSprite = loadSprite(minusSprite, "info/", "nagative.png", 0, 0);
            skillList = new Vector();
            equipSlots = new Vector();
            equipCandidates = new Vector();
            itemList = new Vector();
            itemCounts = new Vector();
            // These string arrays are read only by the settings view. labelsA is the menu, labelsB
            // with helpColors is the first scrolled text, captionsA the second, and captionsB is
            // shown without scrolling.
            captionsA = GameStrings.staffList();
            labelsB = GameStrings.controlsHelp();
            helpColors = GameStrings.textColors();
            captionsB = GameStrings.credits();
            labelsA = GameStrings.mainMenuItems();
            // screenState is still 0 here, so this loads the command-bar background and releases
            // nothing.
            changeState((byte) 0);
        } catch (Exception err4) {
            System.err.println("init err!!");
            err4.printStackTrace();
        }
        exitRequested = false;
        // The sound toggle on the settings page starts from the global option value.
        soundOn = OptionsScreen.soundEnabled;
        // The width of this one label is the per-character step for every marquee and for the
        // target header. Text is laid out as if every character had this width.
        charWidth = graphics.getFont().stringWidth(GameStrings.oneLabel());
        // Must run after charWidth is set. It also fills visibleChars, and both page sizes below
        // depend on its result.
        listColumns = countColumns();
        // With one column each page holds 6 skills. With two columns the party view shows 12 and
        // the skill-use list 11, so the use list leaves one cell of its last row empty.
        skillPageSize = listColumns == 1 ? 6 : 12;
        skillUsePageSize = listColumns == 1 ? 6 : 11;
        InputStream infile;
        DataInputStream keyInput;
        // Without this resource the constructor returns early and debugKeys keeps its initial
        // value.
        if ((infile = getClass().getResourceAsStream("/text/set")) == null) {
            return;
        }
        keyInput = new DataInputStream(infile);
        try {
            // a non-zero value in /text/set unlocks the level and item editing keys
            debugKeys = keyInput.readInt() != 0;
        } catch (IOException err6) {
            System.err.println("dis read int err!!");
            err6.printStackTrace();
        }
        try {
            // Closing the wrapping stream closes the resource stream under it.
            keyInput.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * visibleChars grows until that many characters exceed panelWidth - 10, then steps back one,
     * leaving the largest count that fits. For example, with charWidth 12 and panelWidth 176 it
     * stops at 14 (168 > 166) and settles on 13. The result is 1 column when four characters are
     * wider than panelWidth / 2 - 15 and 2 otherwise. With the same numbers 48 is not greater than
     * 73, so the answer is 2.
     */
    private int countColumns() {
        while (true) {
            if (visibleChars * charWidth > panelWidth - 10) {
                visibleChars--;
                if (charWidth << 2 > panelWidth / 2 - 15) {
                    return 1;
                }
                return 2;
            }
            visibleChars++;
        }
    }

    /**
     * Loads the background and any extra sprites of the requested view, resets that view's cursors
     * and sub-state, and only then releases the previous view's sprites. Because loadSprite reuses
     * non-null sprites, re-entering a view whose sprites were never released costs no new image
     * loads.
     */
    private void changeState(byte nextState) {
        // The old state is saved before screenState changes so that the release below acts on the
        // view being left.
        byte s = screenState;
        switch (nextState) {
            case 0:
                initBackground = loadSprite(initBackground, "info/", "info_cmd_initbg.png", 0, 0);
                initBackground.setPosition(originX, originY);
                commandIndex = 0;
                break;
            case 1:
                stateBackground = loadSprite(stateBackground, "info/", "info_cmd_statebg.png", 0, 0);
                stateBackground.setPosition(originX, originY);
                paramsSprite = loadSprite(paramsSprite, "info/", "info_params.png", 0, 0);
                paramsSprite.setPosition(listPoints[12], listPoints[13]);
                memberIndex = 0;
                animTimer = tabCount;
                partySubState = 1;
                // The party view draws equipment names from equipSlots, so the slots must be
                // loaded for member 0 before the first frame.
                loadEquipSlots(memberIndex);
                break;
            case 2:
                skillBackground = loadSprite(skillBackground, "info/", "info_cmd_skillbg.png", 0, 0);
                skillBackground.setPosition(originX, originY);
                targetBackground = loadSprite(targetBackground, "info/", "info_select_targetbg.png", 0, 0);
                targetBackground.setPosition(originX, originY);
                memberIndex = 0;
                targetIndex = 0;
                break;
            case 3:
                itemBackground = loadSprite(itemBackground, "info/", "info_cmd_itembg.png", 0, 0);
                itemBackground.setPosition(originX, originY);
                targetBackground = loadSprite(targetBackground, "info/", "info_select_targetbg.png", 0, 0);
                targetBackground.setPosition(originX, originY);
                animTimer = tabCount;
                // Fills itemList, itemCounts, itemLast and itemPages before drawing. When the
                // inventory is empty, the cursor and page fields keep whatever values they had
                // before.
                loadItemList();
                targetIndex = 0;
                actionBlocked = false;
                break;
            case 4:
                equipBackground = loadSprite(equipBackground, "info/", "info_cmd_eqbg.png", 0, 0);
                equipBackground.setPosition(originX, originY);
                memberIndex = 0;
                equipRow = 0;
                equipCursor = 0;
                // The equipment screen reads equipSlots straight away for member 0, so they are
                // loaded here and not on the first key press.
                loadEquipSlots(memberIndex);
                equipSubState = 1;
                break;
            case 5:
                configBackground = loadSprite(itemBackground, "info/", "info_cmd_itembg.png", 0, 0);
                configBackground.setPosition(originX, originY);
                configIndex = 0;
                break;
        }
        // runLoop only calls this from the command bar, so the old state is always 0 and only the
        // gc hint runs. Views return to 0 by setting screenState themselves and calling
        // releaseState with their own number.
        releaseState(s);
        screenState = nextState;
    }

    /**
     * Drops the view-specific backgrounds so their images can be collected. The command-bar
     * background and the shared sprites are kept for the whole life of the screen.
     * targetBackground is shared by the skill and item views, so leaving either one drops it.
     */
    private void releaseState(byte s) {
        switch (s) {
            case 1:
                stateBackground = null;
                break;
            case 2:
                skillBackground = null;
                targetBackground = null;
                break;
            case 3:
                itemBackground = null;
                targetBackground = null;
                break;
            case 4:
                equipBackground = null;
                break;
            case 5:
                configBackground = null;
                break;
        }
        // Runs on every release so freed background images can be reclaimed before the next view
        // loads its own.
        System.gc();
    }

    /**
     * The command bar is drawn with the selectable sprite while on the bar and with the lock
     * sprite inside a view. In both cases the frame is commandIndex and x moves right by
     * cursorPoints[2] per entry.
     */
    private void drawCursor() {
        if (screenState != 0) {
            commandLockSprite.setFrame(commandIndex);
            commandLockSprite.setPosition(cursorPoints[0] + commandIndex * cursorPoints[2], cursorPoints[1]);
            commandLockSprite.paint(graphics);
            return;
        }
        commandSelectSprite.setFrame(commandIndex);
        commandSelectSprite.setPosition(cursorPoints[0] + commandIndex * cursorPoints[2], cursorPoints[1]);
        commandSelectSprite.paint(graphics);
    }

    /**
     * Draws one member's portraits, bars and numbers, shifted down by dy. highlight together with
     * member == selected adds the translucent band, a moved portrait and the cursor. Passing -1 as
     * selected never matches, and x1/y1 and x2/y2 shift the main and sub portraits.
     */
    private void drawMemberRow(int member, int selected, int dy, int x1, int y1, int x2, int y2, boolean highlight) {
        if (highlight && member == selected) {
            // The scanlength of 168 equals buffer1Width. Changing the band width without changing
            // this literal would misread the pixel rows.
            graphics.drawRGB(buffer1, 0, 168, infoX, infoY + dy, buffer1Width, buffer1Height, true);
            portraits[member].setPosition(outlinePoints[0] + selectedPortraitDx, outlinePoints[1] + dy);
            portraits[member].paint(graphics);
            cursorSprite.setPosition(statX, statY + dy);
            cursorSprite.paint(graphics);
        } else {
            portraits[member].setPosition(outlinePoints[0] + x1, outlinePoints[1] + dy + y1);
            portraits[member].paint(graphics);
        }
        if (subPortraits[member] != null) {
            subPortraits[member].setPosition(outlinePoints[2] + x2, outlinePoints[3] + dy + y2);
            subPortraits[member].paint(graphics);
        }
        stateBar.setPosition(outlinePoints[4], outlinePoints[5] + dy);
        stateBar.paint(graphics);
        int rowY = dy;
        int index = member;
        InfoScreen self = this;
        // All numbers are right-aligned with anchor 24, so each value ends at its x point however
        // many digits it has. The current/maximum pairs getLuckBonus/getAttack(0) and
        // getResistBonus/getDefense each come with a gauge.
        self.drawNumber(self.graphics, self.whiteNumberSprite, self.members[index].getLuckBonus(), self.outlinePoints[6], self.outlinePoints[7] + rowY, self.sideOffsets[0], 24);
        self.drawNumber(self.graphics, self.whiteNumberSprite, self.members[index].getAttack(0), self.outlinePoints[8], self.outlinePoints[9] + rowY, self.sideOffsets[0], 24);
        // The red gauge length is gaugeLength scaled by getLuckBonus() / getAttack(0). The blue
        // gauge below uses getResistBonus() / getDefense().
        self.drawGauge(self.graphics, self.redBar, self.members[index].getLuckBonus(), self.members[index].getAttack(0), self.outlinePoints[10], self.outlinePoints[11] + rowY, self.gaugeLength);
        self.drawNumber(self.graphics, self.whiteNumberSprite, self.members[index].getResistBonus(), self.outlinePoints[12], self.outlinePoints[13] + rowY, self.sideOffsets[0], 24);
        self.drawNumber(self.graphics, self.whiteNumberSprite, self.members[index].getDefense(), self.outlinePoints[14], self.outlinePoints[15] + rowY, self.sideOffsets[0], 24);
        self.drawGauge(self.graphics, self.blueBar, self.members[index].getResistBonus(), self.members[index].getDefense(), self.outlinePoints[16], self.outlinePoints[17] + rowY, self.gaugeLength);
        self.drawNumber(self.graphics, self.whiteNumberSprite, self.members[index].getLevel(), self.outlinePoints[18], self.outlinePoints[19] + rowY, self.sideOffsets[0], 24);
        self.drawNumber(self.graphics, self.whiteNumberSprite, self.members[index].getExp(), self.outlinePoints[20], self.outlinePoints[21] + rowY, self.sideOffsets[0], 24);
        // The last value is drawn in red digits, unlike the white ones above.
        self.drawNumber(self.graphics, self.redNumberSprite, self.members[index].getExpToNext(), self.outlinePoints[22], self.outlinePoints[23] + rowY, self.sideOffsets[0], 24);
    }

    /**
     * Draws the command bar over every member row, with rows spaced memberRowHeight apart. Rows
     * are highlighted only inside a view, where the selected row follows memberIndex. The money
     * footer with inventory.getPoints() appears only on the command bar itself.
     */
    private void drawPartyScreen() {
        initBackground.paint(graphics);
        drawCursor();
        for (int i = 0; i < members.length; i++) {
            int rowY = memberRowHeight * i;
            drawMemberRow(i, memberIndex, rowY, 0, 0, 0, 0, screenState != 0);
        }
        if (screenState == 0) {
            moneyBar.setPosition(footerBounds[0], footerBounds[1]);
            moneyBar.paint(graphics);
            drawNumber(graphics, whiteNumberSprite, inventory.getPoints(), footerBounds[2], footerBounds[3], sideOffsets[0], 24);
        }
    }

    /**
     * Draws one member at a fixed row offset of -6, with base attack and defence, one line per
     * equipment slot and the cursor. While a slot is being changed it also draws the candidate
     * window with stat differences and page arrows.
     */
    private void drawEquipScreen() {
        equipBackground.paint(graphics);
        drawCursor();
        drawMemberRow(memberIndex, -1, -6, equipPortraitDx, equipPortraitDy, equipSubPortraitDx, equipSubPortraitDy, false);
        drawNumber(graphics, whiteNumberSprite, members[memberIndex].getAttackBase(), menuPoints[0][0], menuPoints[0][1], sideOffsets[0], 24);
        drawNumber(graphics, whiteNumberSprite, members[memberIndex].getDefenseBase(), menuPoints[1][0], menuPoints[1][1], sideOffsets[0], 24);
        // The translucent row band follows equipRow, one cursorWidth per slot line.
        graphics.drawRGB(buffer3, 0, buffer3Width, numberPoints[0][0], numberPoints[0][1] + equipRow * cursorWidth, buffer3Width, buffer3Height, true);
        for (int i = 0; i < equipRowCount; i++) {
            itemIcon.setFrame(i);
            itemIcon.setPosition(numberPoints[0][2], numberPoints[0][3] + i * cursorWidth);
            itemIcon.paint(graphics);
            // equipSlots is empty only when there are no members, so the names and marquee are
            // drawn only after loadEquipSlots has run.
            if (equipSlots.size() > 0) {
                if (i == equipRow) {
                    // The description marquee runs only for the selected slot when it holds an
                    // item and no candidate list is open. While selecting, the candidate list
                    // draws its own marquee.
                    if (equipSlots.elementAt(i) == null || equipSelecting) {
                    } else {
                        graphics.setColor(0xFFE8B0);
                        Item item3;
                        int nLen;
                        (item3 = (Item) equipSlots.elementAt(equipRow)).description.length();
                        // Moving to another slot restarts the marquee from the first character,
                        // with no offset and a full pause.
                        if (scrollOwner != equipRow) {
                            scrollOwner = equipRow;
                            scrollOffset2 = 0;
                            scrollPos = 0;
                        }

                        // There are three cases. Text of visibleChars or fewer characters is drawn
                        // whole. While at least visibleChars characters remain after
                        // scrollOffset2, visibleChars - scrollPos characters are drawn starting
                        // scrollPos cells to the right. After that only the remaining tail is
                        // drawn, and once scrollOffset2 reaches the text length nothing is drawn.
                        if ((nLen = item3.description.length()) <= visibleChars) {
                            graphics.setColor(0xFFE8B0);
                            graphics.drawString(item3.description, nameX, nameY, 20);
                        } else if (nLen - scrollOffset2 >= visibleChars) {
                            graphics.setColor(0xFFE8B0);
                            graphics.drawSubstring(item3.description, scrollOffset2, visibleChars - scrollPos, nameX + scrollPos * charWidth, nameY, 20);
                        } else if (scrollOffset2 < nLen) {
                            graphics.setColor(0xFFE8B0);
                            graphics.drawSubstring(item3.description, scrollOffset2, nLen - scrollOffset2 - scrollPos, nameX + scrollPos * charWidth, nameY, 20);
                        }

                        // marquee: pause at the start, then shift one character every 300 ms
                        nowTime = System.currentTimeMillis();
                        // A step fires after 300 ms, or after 2000 ms when both scrollOffset2 and
                        // scrollPos are 0. Each step first moves pending cells left, then drops
                        // one leading character. For example, with visibleChars 10 and a
                        // 14-character text, offsets 0 to 4 show full windows, 5 to 13 show a
                        // shrinking tail, and 14 to 16 are blank.
                        if (nowTime - lastScrollTime > 300 + (scrollOffset2 == 0 ? scrollPos == 0 ? 1700 : 0 : 0)) {
                            lastScrollTime = nowTime;
                            if (--scrollPos < 0) {
                                scrollPos = 0;
                                scrollOffset2++;
                            }
                            // At three blank steps past the end, the text restarts at offset 0
                            // with scrollPos visibleChars - 1, so it enters one character at a
                            // time from the right edge. It then counts down to the paused start
                            // position.
                            if (scrollOffset2 >= nLen + 3) {
                                scrollOffset2 = 0;
                                scrollPos = visibleChars - 1;
                            }
                        }
                    }

                    // The selected slot's name is drawn in selectedColor and the other names in
                    // textColor, both read from the superclass.
                    graphics.setColor(selectedColor);
                } else {
                    graphics.setColor(textColor);
                }

                if (equipSlots.elementAt(i) == null) {
                } else {
                    graphics.drawString(((Item) equipSlots.elementAt(i)).name, numberPoints[0][4], numberPoints[0][5] + i * cursorWidth, 20);
                }
            }
        }
        if (equipSelecting) {
            if (equipCandidates.size() > 0) {
                // In candidate mode the cursor row is equipCursor modulo the four entries per
                // page. In slot mode it moves one cursorWidth per slot.
                cursorSprite.setPosition(costX, costY + equipCursor % equipColumns * cursorWidth);
            }
        } else {
            cursorSprite.setPosition(levelX, levelY + equipRow * cursorWidth);
        }
        if (equipSelecting) {
            subWindow.setPosition(iconPoints[1][0], iconPoints[1][1]);
            subWindow.paint(graphics);
            if (equipCandidates.size() > 0) {
                int diff1;
                // compareStat returns the candidate's attack minus the equipped item's attack. A
                // positive result is drawn in blue after a plus sign, zero in white and a negative
                // result in red after a minus sign, always as an absolute value. For example,
                // equipped attack 12 and candidate attack 20 shows +8.
                if ((diff1 = compareStat((Item) equipSlots.elementAt(equipRow), (Item) equipCandidates.elementAt(equipCursor), 0)) > 0) {
                    plusSprite.setPosition(menuLines[0][0], menuLines[0][1]);
                    plusSprite.paint(graphics);
                    drawNumber(graphics, blueNumberSprite, Math.abs(diff1), menuLines[0][2], menuLines[0][3], sideOffsets[0], 20);
                } else if (diff1 == 0) {
                    drawNumber(graphics, whiteNumberSprite, Math.abs(diff1), menuLines[0][2], menuLines[0][3], sideOffsets[0], 20);
                } else {
                    minusSprite.setPosition(menuLines[0][0], menuLines[0][1]);
                    minusSprite.paint(graphics);
                    drawNumber(graphics, redNumberSprite, Math.abs(diff1), menuLines[0][2], menuLines[0][3], sideOffsets[0], 20);
                }
                int diff2;
                // The same comparison for defenseStat goes on the second line of menuLines.
                if ((diff2 = compareStat((Item) equipSlots.elementAt(equipRow), (Item) equipCandidates.elementAt(equipCursor), 1)) > 0) {
                    plusSprite.setPosition(menuLines[1][0], menuLines[1][1]);
                    plusSprite.paint(graphics);
                    drawNumber(graphics, blueNumberSprite, Math.abs(diff2), menuLines[1][2], menuLines[1][3], sideOffsets[0], 20);
                } else if (diff2 == 0) {
                    drawNumber(graphics, whiteNumberSprite, Math.abs(diff2), menuLines[1][2], menuLines[1][3], sideOffsets[0], 20);
                } else {
                    minusSprite.setPosition(menuLines[1][0], menuLines[1][1]);
                    minusSprite.paint(graphics);
                    drawNumber(graphics, redNumberSprite, Math.abs(diff2), menuLines[1][2], menuLines[1][3], sideOffsets[0], 20);
                }
                // Candidates are listed four per page with equipScrollRow as the page. Passing
                // true colours any item whose levelRequired is above the member's level.
                drawChoiceList(graphics, equipCandidates, 0, equipCursor, equipScrollRow, equipColumns, equipScrollRows, iconPoints[1][0] + 8, iconPoints[1][1] + 4, cursorWidth, true);
                // On the first page only the frame-1 arrow is drawn, at the lower position. On the
                // last page only the frame-0 arrow is drawn, at the upper position, and pages in
                // between show both.
                if (equipScrollRows > 1) {
                    int upArrow = 0;
                    int downArrow = 0;
                    if (equipScrollRow == 0) {
                        upArrow = 1;
                    } else if (equipScrollRow == equipScrollRows - 1) {
                        downArrow = 1;
                    } else {
                        upArrow = 1;
                        downArrow = 1;
                    }
                    if (upArrow != 0) {
                        upDownArrow.setFrame(1);
                        if (!arrowToggleC) {
                            upDownArrow.setPosition(154 + panelX, 174 + panelY);
                            // Each drawn arrow increments the shared animTimer. With both arrows
                            // visible the timer therefore passes tabCount twice as fast.
                            if (++animTimer > tabCount) {
                                arrowToggleC = true;
                                animTimer = 0;
                            }
                        } else {
                            upDownArrow.setPosition(154 + panelX, 176 + panelY);
                            if (++animTimer > tabCount) {
                                arrowToggleC = false;
                                animTimer = 0;
                            }
                        }
                        upDownArrow.paint(graphics);
                    }
                    if (downArrow != 0) {
                        upDownArrow.setFrame(0);
                        if (!arrowToggleB) {
                            upDownArrow.setPosition(154 + panelX, 114 + panelY);
                            if (++animTimer > tabCount) {
                                arrowToggleB = true;
                                animTimer = 0;
                            }
                        } else {
                            upDownArrow.setPosition(154 + panelX, 116 + panelY);
                            if (++animTimer > tabCount) {
                                arrowToggleB = false;
                                animTimer = 0;
                            }
                        }
                        upDownArrow.paint(graphics);
                    }
                }
            }
        }
        cursorSprite.paint(graphics);
    }


    /**
     * Draws the confirmation header and every member row for the skill or item target step, and is
     * also redrawn during the result countdown that follows.
     */
    private void drawTargetScreen() {
        targetBackground.paint(graphics);
        int x = 6 + panelX;
        int y = 4 + panelY;
        graphics.setColor(0xFFF179);
        if (screenState == 3) {
            graphics.drawString(selectedItem.name, x, y, 20);
            // The suffix starts right after the name, estimated as the character count times
            // charWidth.
            x += selectedItem.name.length() * charWidth;
        } else if (screenState == 2) {
            graphics.drawString(selectedSkill.name, x, y, 20);
            x += selectedSkill.name.length() * charWidth;
        }


        graphics.setColor(colorWhite);
        graphics.drawString(GameStrings.useConfirmSuffix(), x, y, 20);
        for (int member = 0; member < members.length; member++) {
            int rowY = memberRowHeight * member;
            // Skills whose attackPower is 2 or 4 and items whose targetMode is 2 or 4 affect the
            // whole party, so every row is drawn selected. Other modes highlight only targetIndex.
            if ((screenState == 3 && (selectedItem.targetMode == 2 || selectedItem.targetMode == 4)) || (screenState == 2 && (selectedSkill.attackPower == 2 || selectedSkill.attackPower == 4))) {
                drawMemberRow(member, member, rowY + 8, 0, 0, 0, 0, true);
            } else {
                drawMemberRow(member, targetIndex, rowY + 8, 0, 0, 0, 0, true);
            }
        }
    }

    /**
     * Rebuilds equipSlots with exactly slotCount entries in slot order. Empty slots (id 0) are
     * kept as null so that the list index always equals the slot number used by the drawing code
     * and by the equip step.
     */
    private void loadEquipSlots(int member) {
        if (memberCount > 0) {
            Hero hero = members[member];
            Item item = null;
            int[] baseStats;
            int i = 0;
            baseStats = hero.getItemSlots();
            equipSlots.removeAllElements();
            do {
                if (i < slotCount) {
                    item = null;
                    if (baseStats[i] != 0) {
                        item = CardLookup.getCard(baseStats[i]);
                    }

                } else {
                    return;
                }

                equipSlots.addElement(item);
                i++;
            } while (true);
        }
    }

    /**
     * Rebuilds equipCandidates for one slot. The list starts with an unequip entry if the slot is
     * occupied, followed by every inventory item whose category equals the slot number and whose
     * allowedHeroIds contains the hero's id. Any exception is printed and leaves the list as built
     * so far.
     */
    private void loadEquipCandidates(int member, int slot) {
        Vector allItems;
        Hero hero;
        Item item;
        int[] is;
        int i;
        int j;
        try {
            if (memberCount <= 0) {
                return;
            }

            allItems = inventory.getSlots();
            hero = members[member];
            equipCandidates.removeAllElements();
            if (hero.getItem(slot) != null) {
                // This entry is built from two strings and is not an inventory card. It always
                // sits at index 0 when the slot is occupied.
                equipCandidates.addElement(new Item(GameStrings.noOption(), GameStrings.unequipLabel()));
            }

            for (i = 0; i < allItems.size(); i++) {
                // Inventory slots are int arrays whose element 0 is the card id. Items with a null
                // allowedHeroIds are never offered. An item is added once for each time the hero's
                // id appears in that array.
                if ((item = CardLookup.getCard((is = (int[]) allItems.elementAt(i))[0])) != null && item.category == slot && (is = item.allowedHeroIds) != null) {
                    for (j = 0; j < is.length; j++) {
                        if (is[j] == hero.getId()) {
                            equipCandidates.addElement(item);
                        }
                    }
                }
            }


            return;
        } catch (Exception err3) {
            err3.printStackTrace();
        }
    }

    /**
     * Rebuilds itemList and itemCounts in inventory order from each slot's id and count, skipping
     * ids that CardLookup does not know. The two vectors stay index-aligned. The cursor is reset
     * to the first item only when the list is not empty.
     */
    private void loadItemList() {
        Vector slots = inventory.getSlots();
        itemList.removeAllElements();
        itemCounts.removeAllElements();
        for (int i = 0; i < slots.size(); i++) {
            int[] entry;
            Item item;
            if ((item = CardLookup.getCard((entry = (int[]) slots.elementAt(i))[0])) != null) {
                itemList.addElement(item);
                itemCounts.addElement(Integer.toString(entry[1]));
            }
        }
        if (itemList.size() > 0) {
            itemCursor = 0;
            itemLast = itemList.size() - 1;
            itemScrollRow = 0;
            // The page count rounds up. For example, 19 items at 8 per page give 2 full pages plus
            // a remainder of 3, so 3 pages, and itemLast is 18.
            itemPages = itemList.size() / itemsPerPage;
            if (itemList.size() % itemsPerPage > 0) {
                itemPages++;
            }
        }
    }

    /**
     * Turns the member's status list, which holds skill ids as strings, into SkillData entries.
     * fieldOnly keeps only skills whose usage is 0 or 2. The cursor and page are reset to the
     * start every time.
     */
    private void loadSkillList(int member, int perPage, boolean fieldOnly) {
        if (memberCount > 0) {
            Hero hero = members[member];
            skillList.removeAllElements();
            int len;
            int i2 = 0;
            len = hero.getStatusList().size();
            do {
                if (i2 < len) {
                    SkillData skill = new SkillData(Integer.parseInt((String) hero.getStatusList().elementAt(i2)));
                    if (fieldOnly && skill.usage != 0 && skill.usage != 2) {
                    } else {
                        skillList.addElement(skill);
                    }
                } else {
                    skillCount = skillList.size();
                    // Pages round up and never fall below one. For example, 13 skills at 12 per
                    // page give 2 pages, 12 give 1, and an empty list also gives 1.
                    scrollRows = skillList.size() > 0 ? skillList.size() / perPage : 1;
                    if (skillList.size() % perPage != 0) {
                        scrollRows++;
                    }

                    scrollRow = 0;
                    skillCursor = 0;
                    return;
                }
                i2++;
            } while (true);
        }
    }

    /**
     * Returns width * height copies of val. This is used for the translucent bands, whose pixels
     * are all the same ARGB value.
     */
    private static int[] newFilledIntArray(int width, int height, int val) {
        int[] ret = new int[width * height];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = val;
        }
        return ret;
    }

    /**
     * Each frame polls one key, handles it if the debounce allows, draws the current view, flushes
     * and sleeps frameDelay. An exception during input or drawing is printed and the loop goes on
     * to flush and sleep. The method returns only after exitRequested is set.
     */
    public final void runLoop() {
        while (!exitRequested) {
            try {
                int key = GameCanvas.pollKey();
                // Only every frame after the third since the last handled key processes input. A
                // key that arrives during the three frames right after a handled press is lost.
                if (++this.idleFrames > 3) {
                    switch (this.screenState) {
                        case 0: {
                            InfoScreen self = this;
                            switch (key) {
                                // Key codes 4 and 32 move along the command bar and wrap between 0
                                // and lastCommand.
                                case 4: {
                                    if (--self.commandIndex < 0) {
                                        self.commandIndex = self.lastCommand;
                                    }
                                }
                                break;
                                case 32: {
                                    if (++self.commandIndex > self.lastCommand) {
                                        self.commandIndex = 0;
                                    }
                                }
                                break;
                                // Command entry n opens view n + 1. changeState loads that view's
                                // sprites before the next frame is drawn.
                                case 256: {
                                    switch (self.commandIndex) {
                                        case 0: {
                                            self.changeState((byte) 1);
                                            break;
                                        }
                                        case 1: {
                                            self.changeState((byte) 2);
                                            break;
                                        }
                                        case 2: {
                                            self.changeState((byte) 3);
                                            break;
                                        }
                                        case 3: {
                                            self.changeState((byte) 4);
                                            break;
                                        }
                                        case 4: {
                                            self.changeState((byte) 5);
                                            break;
                                        }
                                    }
                                    break;
                                }
                                // On the command bar this key ends runLoop without saving.
                                case 2048: {
                                    self.exitRequested = true;
                                }
                                break;
                            }
                        }
                        break;
                        case 1: {
                            InfoScreen self = this;
                            switch (key) {
                                case 2: {
                                    switch (self.partySubState) {
                                        case 0: {
                                            if (--self.memberIndex < 0) {
                                                self.memberIndex = self.memberCount - 1;
                                                break;
                                            }
                                        }
                                        break;
                                        // Stepping back from the first skill page returns to the
                                        // stat panel. scrollRow is left at -1, but the next entry
                                        // reloads the list and resets it to 0.
                                        case 2: {
                                            self.scrollRow--;
                                            if (self.scrollRow < 0) {
                                                self.partySubState = 1;
                                            }
                                            break;
                                        }
                                    }
                                }
                                break;
                                // Changing member wraps around the roster and reloads equipSlots.
                                // In the skill pages it also reloads the skill list for the new
                                // member and restarts the arrow timer.
                                case 4: {
                                    switch (self.partySubState) {
                                        case 1: {
                                            if (--self.memberIndex < 0) {
                                                self.memberIndex = self.memberCount - 1;
                                            }
                                            self.loadEquipSlots(self.memberIndex);
                                            break;
                                        }
                                        case 2: {
                                            if (--self.memberIndex < 0) {
                                                self.memberIndex = self.memberCount - 1;
                                            }
                                            self.loadEquipSlots(self.memberIndex);
                                            self.loadSkillList(self.memberIndex, self.skillPageSize, false);
                                            self.animTimer = self.tabCount;
                                            break;
                                        }
                                    }
                                }
                                break;
                                case 32: {
                                    switch (self.partySubState) {
                                        case 1: {
                                            if (++self.memberIndex > self.memberCount - 1) {
                                                self.memberIndex = 0;
                                            }
                                            self.loadEquipSlots(self.memberIndex);
                                            break;
                                        }
                                        case 2: {
                                            if (++self.memberIndex > self.memberCount - 1) {
                                                self.memberIndex = 0;
                                            }
                                            self.loadEquipSlots(self.memberIndex);
                                            self.loadSkillList(self.memberIndex, self.skillPageSize, false);
                                            self.animTimer = self.tabCount;
                                            break;
                                        }
                                    }
                                }
                                break;
                                case 64: {
                                    switch (self.partySubState) {
                                        case 0: {
                                            if (++self.memberIndex > self.memberCount - 1) {
                                                self.memberIndex = 0;
                                            }
                                            break;
                                        }
                                        // From the stat panel this key opens the skill pages for
                                        // the current member, starts the marquee clock and moves
                                        // to sub-state 2. Further presses in sub-state 2 move
                                        // forward one page, stopping at the last.
                                        case 1: {
                                            self.loadSkillList(self.memberIndex, self.skillPageSize, false);
                                            self.animTimer = self.tabCount;
                                            self.partySubState = 2;
                                            self.lastScrollTime = System.currentTimeMillis();
                                            break;
                                        }
                                        case 2: {
                                            if (++self.scrollRow > self.scrollRows - 1) {
                                                self.scrollRow = self.scrollRows - 1;
                                            }
                                            break;
                                        }
                                    }
                                }
                                break;
                                case 256: {
                                    switch (self.partySubState) {
                                        case 0: {
                                            self.loadEquipSlots(self.memberIndex);
                                            self.partySubState = 1;
                                            break;
                                        }
                                        // With debugKeys on, this adds 500 points and 99 of every
                                        // known, unflagged card id from 1100000 to 1399999 to the
                                        // inventory.
                                        case 2: {
                                            if (self.debugKeys) {
                                                self.inventory.addPoints(500);
                                                for (int id = 1100000; id < 1400000; id++) {
                                                    if (CardLookup.getCard(id) != null && !CardLookup.getCard(id).flagged) {
                                                        RPGMIDlet.instance.settings.addItem(id, 99);
                                                    }
                                                }
                                            }
                                            break;
                                        }
                                        case 1: {
                                            if (self.debugKeys) {
                                                // With debugKeys on, this flips the member's active
                                                // flag. The stat panel shows the flag as Yes or No.
                                                self.members[self.memberIndex].setActive(!self.members[self.memberIndex].isActive());
                                            }
                                            break;
                                        }
                                    }
                                }
                                break;
                                case 512: {
                                    switch (self.partySubState) {
                                        case 1: {
                                            if (self.debugKeys) {
                                                // Steps the level down, but not below 1, then
                                                // rebuilds the member's stats and skills through
                                                // applyLevelUp and refreshes skillList. The next
                                                // case steps up in the same way, capped at
                                                // getMaxLevel().
                                                int level = self.members[self.memberIndex].getLevel();
                                                if (--level < 1) {
                                                    level = 1;
                                                }
                                                applyLevelUp(level, self.members[self.memberIndex]);
                                                self.loadSkillList(self.memberIndex, self.skillPageSize, false);
                                            }
                                            break;
                                        }
                                    }
                                }
                                break;
                                case 1024: {
                                    switch (self.partySubState) {
                                        case 1: {
                                            if (self.debugKeys) {
                                                int level = self.members[self.memberIndex].getLevel();
                                                level++;
                                                if (level > self.members[self.memberIndex].getMaxLevel()) {
                                                    level = self.members[self.memberIndex].getMaxLevel();
                                                }
                                                applyLevelUp(level, self.members[self.memberIndex]);
                                                self.loadSkillList(self.memberIndex, self.skillPageSize, false);
                                            }
                                            break;
                                        }
                                    }
                                }
                                break;
                                // Both sub-states return to the command bar and drop the party
                                // background. paramsSprite is kept.
                                case 2048: {
                                    switch (self.partySubState) {
                                        case 2: {
                                            self.screenState = 0;
                                            self.releaseState((byte) 1);
                                            break;
                                        }
                                        case 1: {
                                            self.screenState = 0;
                                            self.releaseState((byte) 1);
                                            break;
                                        }
                                    }
                                }
                                break;
                            }
                        }
                        break;
                        case 2: {
                            InfoScreen self = this;
                            switch (key) {
                                // In caster selection this key cycles memberIndex. In the skill
                                // list it moves the cursor back one row (listColumns entries). In
                                // target selection it cycles targetIndex.
                                case 2: {
                                    switch (self.skillSubState) {
                                        case 0: {
                                            if (--self.memberIndex < 0) {
                                                self.memberIndex = self.memberCount - 1;
                                            }
                                            break;
                                        }
                                        case 1: {
                                            // Moving up a row subtracts listColumns. Going below 0
                                            // clamps to the first skill and page, and otherwise
                                            // the page is recomputed from the new cursor.
                                            self.skillCursor -= self.listColumns;
                                            if (self.skillCursor < 0) {
                                                self.skillCursor = 0;
                                                self.scrollRow = 0;
                                            } else {
                                                self.scrollRow = self.skillCursor / self.skillUsePageSize;
                                            }
                                            break;
                                        }
                                        case 2: {
                                            if (--self.targetIndex < 0) {
                                                self.targetIndex = self.memberCount - 1;
                                            }
                                            break;
                                        }
                                    }
                                }
                                break;
                                case 4: {
                                    switch (self.skillSubState) {
                                        case 1: {
                                            // Keys 4 and 32 move one skill at a time. Clamping at
                                            // either end also sets the first or last page.
                                            self.skillCursor--;
                                            if (self.skillCursor < 0) {
                                                self.skillCursor = 0;
                                                self.scrollRow = 0;
                                            } else {
                                                self.scrollRow = self.skillCursor / self.skillUsePageSize;
                                            }
                                            break;
                                        }
                                    }
                                }
                                break;
                                case 32: {
                                    switch (self.skillSubState) {
                                        case 1: {
                                            if (++self.skillCursor > self.skillCount - 1) {
                                                self.skillCursor = self.skillCount - 1;
                                                self.scrollRow = self.scrollRows - 1;
                                            } else {
                                                self.scrollRow = self.skillCursor / self.skillUsePageSize;
                                            }
                                            break;
                                        }
                                    }
                                }
                                break;
                                case 64: {
                                    switch (self.skillSubState) {
                                        case 0: {
                                            if (++self.memberIndex > self.memberCount - 1) {
                                                self.memberIndex = 0;
                                            }
                                            break;
                                        }
                                        case 1: {
                                            // Moving down a row adds listColumns and clamps to the
                                            // last skill. For example, with 2 columns, 11 per page
                                            // and 15 skills, cursor 12 becomes 14, which is on
                                            // page 14 / 11 = 1.
                                            self.skillCursor += self.listColumns;
                                            if (self.skillCursor > self.skillCount - 1) {
                                                self.skillCursor = self.skillCount - 1;
                                                self.scrollRow = self.scrollRows - 1;
                                            } else {
                                                self.scrollRow = self.skillCursor / self.skillUsePageSize;
                                            }
                                            break;
                                        }
                                        case 2: {
                                            if (++self.targetIndex > self.memberCount - 1) {
                                                self.targetIndex = 0;
                                            }
                                            break;
                                        }
                                    }
                                }
                                break;
                                case 256: {
                                    switch (self.skillSubState) {
                                        case 0: {
                                            // Entering the skill list loads only field-usable
                                            // skills (usage 0 or 2) at the use-list page size.
                                            self.skillSubState = 1;
                                            self.loadSkillList(self.memberIndex, self.skillUsePageSize, true);
                                            break;
                                        }
                                        case 1: {
                                            if (self.skillList.size() > 0) {
                                                Hero hero = self.members[self.memberIndex];
                                                self.selectedSkill = (SkillData) self.skillList.elementAt(self.skillCursor);
                                                // A skill can be used only if the caster's
                                                // getResistBonus() covers mpCost and attackPower is
                                                // 1 to 4. Otherwise actionBlocked is set and the
                                                // list stays open.
                                                if (hero.getResistBonus() >= self.selectedSkill.mpCost && self.selectedSkill.attackPower >= 1 && self.selectedSkill.attackPower <= 4) {
                                                    self.skillSubState = 2;
                                                    self.targetIndex = 0;
                                                } else {
                                                    self.actionBlocked = true;
                                                }
                                            }
                                            break;
                                        }
                                        case 2: {
                                            if (self.selectedSkill != null) {
                                                int i = 0;
                                                // attackPower 1 or 3 applies the skill to the chosen
                                                // target, and 2 or 4 applies it to every member in
                                                // roster order.
                                                if (self.selectedSkill.attackPower == 1 || self.selectedSkill.attackPower == 3) {
                                                    self.applyAction(self.members[self.targetIndex], (byte) 2);
                                                } else if (self.selectedSkill.attackPower == 2 || self.selectedSkill.attackPower == 4) {
                                                    for (; i < self.memberCount; i++) {
                                                        self.applyAction(self.members[i], (byte) 2);
                                                    }
                                                }
                                                // The cost is taken from the caster, not from the
                                                // target, after all effects have been applied.
                                                self.members[self.memberIndex].setResistBonus(self.members[self.memberIndex].getResistBonus() - self.selectedSkill.mpCost);
                                                // The result screen stays up for 10 frames, counted
                                                // by the skill drawing code, then returns to the
                                                // skill list.
                                                self.actionTimer = 10;
                                                self.skillSubState = 3;
                                            }
                                            break;
                                        }
                                    }
                                }
                                break;
                                case 512: {
                                    switch (self.skillSubState) {
                                        case 1: {
                                            // Page keys jump straight to the first skill of the
                                            // previous or next page, clamped to the first and last
                                            // page.
                                            if (--self.scrollRow < 0) {
                                                self.scrollRow = 0;
                                            }
                                            self.skillCursor = self.scrollRow * self.skillUsePageSize;
                                            break;
                                        }
                                    }
                                }
                                break;

                                case 1024: {
                                    switch (self.skillSubState) {
                                        case 1: {
                                            if (++self.scrollRow > self.scrollRows - 1) {
                                                self.scrollRow = self.scrollRows - 1;
                                            }
                                            self.skillCursor = self.scrollRow * self.skillUsePageSize;
                                            break;
                                        }
                                    }
                                }
                                break;

                                // The back key steps back one sub-state. Only caster selection
                                // returns to the command bar and drops the skill and target
                                // backgrounds.
                                case 2048: {
                                    switch (self.skillSubState) {
                                        case 0: {
                                            self.screenState = 0;
                                            self.releaseState((byte) 2);
                                            break;
                                        }
                                        case 1: {
                                            self.skillSubState = 0;
                                            break;
                                        }
                                        case 2: {
                                            self.skillSubState = 1;
                                            break;
                                        }
                                    }
                                }
                                break;
                            }
                        }
                        break;
                        case 3: {
                            InfoScreen self = this;
                            switch (key) {
                                case 2: {
                                    // While the blocked message is shown, every item-view key only
                                    // dismisses it. Otherwise key code 2 moves the cursor back one
                                    // item and recomputes the page.
                                    switch (self.itemSubState) {
                                        case 0: {
                                            if (self.actionBlocked) {
                                                self.actionBlocked = false;
                                            } else {
                                                self.itemCursor--;
                                                if (self.itemCursor < 0) {
                                                    self.itemCursor = 0;
                                                    self.itemScrollRow = 0;
                                                } else {
                                                    self.itemScrollRow = self.itemCursor / self.itemsPerPage;
                                                }
                                            }
                                            break;
                                        }
                                        case 1: {
                                            // In target selection keys 2 and 64 cycle targetIndex
                                            // over the roster with wrap-around.
                                            if (--self.targetIndex < 0) {
                                                self.targetIndex = self.memberCount - 1;
                                            }
                                            break;
                                        }
                                    }
                                }
                                break;
                                case 4: {
                                    switch (self.itemSubState) {
                                        case 0: {
                                            if (self.actionBlocked) {
                                                self.actionBlocked = false;
                                            } else {
                                                // Page keys move to the first item of the previous
                                                // or next page. Key 64 moves forward one item and
                                                // stops at itemLast, which also selects the last
                                                // page.
                                                if (--self.itemScrollRow < 0) {
                                                    self.itemScrollRow = 0;
                                                }
                                                self.itemCursor = self.itemScrollRow * self.itemsPerPage;
                                            }
                                            break;
                                        }
                                    }
                                }
                                break;
                                case 32: {
                                    switch (itemSubState) {
                                        case 0: {
                                            if (actionBlocked) {
                                                actionBlocked = false;
                                            } else {
                                                if (++itemScrollRow > itemPages - 1) {
                                                    itemScrollRow = itemPages - 1;
                                                }
                                                itemCursor = itemScrollRow * itemsPerPage;
                                            }
                                            break;
                                        }
                                    }
                                }
                                break;
                                case 64: {
                                    switch (itemSubState) {
                                        case 0: {
                                            if (actionBlocked) {
                                                actionBlocked = false;
                                            } else {
                                                itemCursor++;
                                                if (itemCursor > itemLast) {
                                                    itemCursor = itemLast;
                                                    itemScrollRow = itemPages - 1;
                                                } else {
                                                    itemScrollRow = itemCursor / itemsPerPage;
                                                }
                                            }
                                            break;
                                        }
                                        case 1: {
                                            if (++targetIndex > memberCount - 1) {
                                                targetIndex = 0;
                                            }
                                            break;
                                        }
                                    }
                                }
                                break;
                                case 256: {
                                    switch (itemSubState) {
                                        case 0: {
                                            if (actionBlocked) {
                                                actionBlocked = false;
                                            } else if (itemList.size() > 0) {
                                                // Only category 5 items can be used here, and only
                                                // when usage is not 1 and targetMode is 1 to 4.
                                                // Other category 5 items do nothing, while other
                                                // categories show the blocked message.
                                                selectedItem = (Item) itemList.elementAt(itemCursor);
                                                if (selectedItem.category == 5) {
                                                    if (selectedItem.usage != 1 && selectedItem.targetMode >= 1 && selectedItem.targetMode <= 4) {
                                                        itemSubState = 1;
                                                        targetIndex = 0;
                                                    }
                                                } else {
                                                    actionBlocked = true;
                                                }
                                            }
                                            break;
                                        }
                                        case 1: {
                                            int i = 0;
                                            // targetMode 1 or 3 affects the chosen member, and 2
                                            // or 4 affects every member.
                                            if (selectedItem.targetMode == 1 || selectedItem.targetMode == 3) {
                                                applyAction(members[targetIndex], (byte) 3);
                                            } else if (selectedItem.targetMode == 2 || selectedItem.targetMode == 4) {
                                                for (; i < memberCount; i++) {
                                                    applyAction(members[i], (byte) 3);
                                                }
                                            }
                                            // One unit is removed after the effects. The result
                                            // countdown then reloads the list so that counts and
                                            // vanished items are shown correctly.
                                            inventory.removeItem(selectedItem.itemId, 1);
                                            actionTimer = 10;
                                            itemSubState = 2;
                                            break;
                                        }
                                    }
                                }
                                break;
                                case 2048: {
                                    switch (itemSubState) {
                                        case 0: {
                                            if (actionBlocked) {
                                                actionBlocked = false;
                                            } else {
                                                // The back key first clears a blocked message.
                                                // Otherwise, from the list it returns to the command
                                                // bar and drops the item and target backgrounds, and
                                                // from target selection it returns to the list.
                                                screenState = 0;
                                                releaseState((byte) 3);
                                            }
                                            break;
                                        }
                                        case 1: {
                                            itemSubState = 0;
                                            break;
                                        }
                                    }
                                }
                                break;
                                case 4096: {
                                    // Opens a modal category chooser that sorts the inventory and
                                    // reloads the list. It can open in any item sub-state because
                                    // the key is not checked against itemSubState.
                                    chooseSortCategory();
                                }
                                break;
                            }
                        }
                        break;
                        case 4: {
                            InfoScreen self = this;
                            switch (key) {
                                case 2: {
                                    switch (self.equipSubState) {
                                        case 0: {
                                            if (--self.memberIndex < 0) {
                                                self.memberIndex = self.memberCount - 1;
                                            }
                                            break;
                                        }
                                        case 1: {
                                            // Slot rows wrap in both directions over
                                            // equipRowCount.
                                            if (--self.equipRow < 0) {
                                                self.equipRow = self.equipRowCount - 1;
                                            }
                                            break;
                                        }
                                        case 2: {
                                            // The candidate cursor stops at 0 and at equipCount -
                                            // 1. The page is recomputed as equipCursor /
                                            // equipColumns, so each page holds four candidates.
                                            self.equipCursor--;
                                            if (self.equipCursor < 0) {
                                                self.equipCursor = 0;
                                                self.equipScrollRow = 0;
                                            } else {
                                                self.equipScrollRow = self.equipCursor / self.equipColumns;
                                            }
                                            break;
                                        }
                                    }
                                }
                                break;
                                case 4: {
                                    switch (self.equipSubState) {
                                        case 1: {
                                            // In slot mode keys 4 and 32 cycle the member with
                                            // wrap-around and reload that member's equipSlots.
                                            if (--self.memberIndex < 0) {
                                                self.memberIndex = self.memberCount - 1;
                                            }
                                            self.loadEquipSlots(self.memberIndex);
                                            break;
                                        }
                                    }
                                }
                                break;
                                case 32: {
                                    switch (self.equipSubState) {
                                        case 1: {
                                            if (++self.memberIndex > self.memberCount - 1) {
                                                self.memberIndex = 0;
                                            }
                                            self.loadEquipSlots(self.memberIndex);
                                            break;
                                        }
                                    }
                                }
                                break;
                                case 64: {
                                    switch (self.equipSubState) {
                                        case 0: {
                                            if (++self.memberIndex > self.memberCount - 1) {
                                                self.memberIndex = 0;
                                            }
                                            break;
                                        }
                                        case 1: {
                                            if (++self.equipRow > self.equipRowCount - 1) {
                                                self.equipRow = 0;
                                            }
                                            break;
                                        }
                                        case 2: {
                                            self.equipCursor++;
                                            if (self.equipCursor >= self.equipCount) {
                                                self.equipCursor = self.equipCount - 1;
                                                self.equipScrollRow = self.equipScrollRows - 1;
                                            } else {
                                                self.equipScrollRow = self.equipCursor / self.equipColumns;
                                            }
                                            break;
                                        }
                                    }
                                }
                                break;
                                case 256: {
                                    switch (self.equipSubState) {
                                        case 1: {
                                            // Builds the candidate list for the selected slot and
                                            // derives its page count by rounding up. For example,
                                            // 9 candidates give 9 / 4 = 2, plus 1 for the
                                            // remainder, so 3 pages.
                                            self.loadEquipCandidates(self.memberIndex, self.equipRow);
                                            self.equipCursor = 0;
                                            self.equipCount = self.equipCandidates.size();
                                            self.equipScrollRow = 0;
                                            self.equipScrollRows = self.equipCount / self.equipColumns;
                                            if (self.equipCount % self.equipColumns != 0) {
                                                self.equipScrollRows++;
                                            }
                                            self.equipSelecting = true;
                                            self.equipSubState = 2;
                                            break;
                                        }
                                        case 2: {
                                            if (self.equipCandidates.size() > 0) {
                                                Hero hero = self.members[self.memberIndex];
                                                // Candidates above the member's level show a modal
                                                // message, which blocks until a key is pressed, and
                                                // the selection stays open.
                                                if (hero.getLevel() < ((Item) self.equipCandidates.elementAt(self.equipCursor)).levelRequired) {
                                                    self.showScrollingText(GameStrings.lowLevelEquipMessage(), 4);
                                                } else {
                                                    int slot = self.equipRow;
                                                    int newItemId = ((Item) self.equipCandidates.elementAt(self.equipCursor)).itemId;
                                                    int[] is;
                                                    // return the previously equipped item to the inventory
                                                    if ((is = hero.getItemSlots())[slot] != 0) {
                                                        self.inventory.addItem(is[slot], 1);
                                                    }
                                                    // The slot change happens before the inventory
                                                    // removal. The old item's return to the inventory
                                                    // happens before both, so swapping an item for
                                                    // another copy of the same id leaves the count
                                                    // unchanged.
                                                    hero.setItemSlot(slot, newItemId);
                                                    self.inventory.removeItem(newItemId, 1);
                                                    // After the swap, getLuckBonus() and
                                                    // getResistBonus() are clamped to their maxima
                                                    // getAttack(0) and getDefense(), in case the new
                                                    // equipment lowered them.
                                                    if (hero.getLuckBonus() > hero.getAttack(0)) {
                                                        hero.setLuckBonus(hero.getAttack(0));
                                                    }
                                                    if (hero.getResistBonus() > hero.getDefense()) {
                                                        hero.setResistBonus(hero.getDefense());
                                                    }
                                                    // Success returns to slot mode and reloads
                                                    // equipSlots so the new name appears in the next
                                                    // frame.
                                                    self.equipSelecting = false;
                                                    self.equipSubState = 1;
                                                    self.loadEquipSlots(self.memberIndex);
                                                }
                                            }
                                            break;
                                        }
                                    }
                                }
                                break;
                                case 2048: {
                                    switch (self.equipSubState) {
                                        case 2: {
                                            // Leaving candidate mode only closes the window.
                                            // Leaving slot mode returns to the command bar and
                                            // drops the equipment background.
                                            self.equipSelecting = false;
                                            self.equipSubState = 1;
                                            break;
                                        }
                                        case 1: {
                                            self.screenState = 0;
                                            self.releaseState((byte) 4);
                                            break;
                                        }
                                        case 0: {
                                            self.screenState = 0;
                                            self.releaseState((byte) 4);
                                            break;
                                        }
                                    }
                                }
                                break;
                            }
                        }
                        break;
                        case 5: {
                            InfoScreen self = this;
                            switch (key) {
                                case 2: {
                                    switch (self.configSubState) {
                                        case 0: {
                                            // The menu cursor wraps over all labelsA entries. In
                                            // the scrolled texts the same keys move configScroll
                                            // between 0 and configScrollMax.
                                            if (--self.configIndex < 0) {
                                                self.configIndex = self.labelsA.length - 1;
                                            }
                                            break;
                                        }
                                        case 1:
                                        case 2: {
                                            if (--self.configScroll < 0) {
                                                self.configScroll = 0;
                                            }
                                            break;
                                        }
                                    }
                                }
                                break;
                                case 4: {
                                    switch (self.configSubState) {
                                        case 0: {
                                            switch (self.configIndex) {
                                                case 1: {
                                                    // Entry 1 changes the volume by a step that grows
                                                    // with each press in the same direction. For
                                                    // example, three presses in a row lower it by 1, 2
                                                    // and 3, a total of 6, and a press the other way
                                                    // resets the count.
                                                    self.volumeUpCount = 0;
                                                    self.volumeDownCount++;
                                                    OptionsScreen.setVolume(StageData.musicPlayer, OptionsScreen.getVolume() - self.volumeDownCount);
                                                    break;
                                                }
                                            }
                                        }
                                        break;
                                    }
                                }
                                break;
                                case 32: {
                                    switch (self.configSubState) {
                                        case 0: {
                                            switch (self.configIndex) {
                                                case 1: {
                                                    self.volumeUpCount++;
                                                    self.volumeDownCount = 0;
                                                    OptionsScreen.setVolume(StageData.musicPlayer, OptionsScreen.getVolume() + self.volumeUpCount);
                                                    break;
                                                }
                                            }
                                        }
                                        break;
                                    }
                                }
                                break;
                                case 64: {
                                    switch (self.configSubState) {
                                        case 0: {
                                            if (++self.configIndex > self.labelsA.length - 1) {
                                                self.configIndex = 0;
                                            }
                                            break;
                                        }
                                        case 1:
                                        case 2: {
                                            if (++self.configScroll > self.configScrollMax) {
                                                self.configScroll = self.configScrollMax;
                                            }
                                            break;
                                        }
                                    }
                                }
                                break;
                                case 256: {
                                    switch (self.configSubState) {
                                        case 0: {
                                            switch (self.configIndex) {
                                                case 0: {
                                                    // Entry 0 flips soundOn and passes it to
                                                    // OptionsScreen. The change is seen on the next
                                                    // frame as ON or OFF.
                                                    self.soundOn = !self.soundOn;
                                                    OptionsScreen.setSound(self.soundOn);
                                                    break;
                                                }
                                                case 1: {
                                                    break;
                                                }
                                                case 2: {
                                                    self.configSubState = 1;
                                                    self.configScroll = 0;
                                                    // The scroll limit is the number of lines minus the
                                                    // six visible lines. The drawing loop reads six
                                                    // lines starting at configScroll, so the text needs
                                                    // at least that many lines.
                                                    self.configScrollMax = self.labelsB.length - self.configVisibleRows;
                                                    break;
                                                }
                                                case 3: {
                                                    self.configScroll = 0;
                                                    self.configScrollMax = self.captionsA.length - self.configVisibleRows;
                                                    self.configSubState = 2;
                                                    break;
                                                }
                                                case 4: {
                                                    self.configSubState = 3;
                                                    break;
                                                }
                                                case 5: {
                                                    // Entry 5 saves the game and ends the loop. Entry 6
                                                    // calls quitToTitle(false) and also ends the loop,
                                                    // and in both cases the current frame still
                                                    // completes.
                                                    self.exitRequested = true;
                                                    GameScreen.instance.saveGame();
                                                    break;
                                                }
                                                case 6: {
                                                    self.exitRequested = true;
                                                    GameScreen.instance.quitToTitle(false);
                                                    break;
                                                }
                                            }
                                        }
                                        break;
                                    }
                                }
                                break;
                                case 2048: {
                                    switch (self.configSubState) {
                                        case 1:
                                        case 2:
                                        case 3: {
                                            self.configSubState = 0;
                                            break;
                                        }
                                        case 0: {
                                            self.screenState = 0;
                                            self.releaseState((byte) 5);
                                            break;
                                        }
                                    }
                                }
                                break;
                            }
                        }
                        break;
                    }
                    // Only a non-zero key restarts the debounce count. Frames without input let
                    // idleFrames keep growing.
                    if (key != 0) {
                        this.idleFrames = 0;
                    }
                }
                // Drawing always follows input in the same frame, so a state change made by a key
                // is shown right away.
                switch (screenState) {
                    case 0: {
                        drawPartyScreen();
                        break;
                    }
                    case 1: {
                        InfoScreen self = this;
                        switch (self.partySubState) {
                            case 0: {
                                self.drawPartyScreen();
                                break;
                            }
                            case 1: {
                                // The stat panel shows one member with speed, luck, magic, resist,
                                // base attack and base defence from listPoints, the equipped item
                                // names, a bouncing arrow and a fixed command sprite.
                                self.stateBackground.paint(self.graphics);
                                self.drawCursor();
                                self.drawMemberRow(self.memberIndex, -1, 5, 0, 0, 0, 0, false);
                                if (self.debugKeys) {
                                    self.graphics.drawString(self.members[self.memberIndex].isActive() ? "Yes" : "No", 11 + self.panelX, 82 + self.panelY, 20);
                                }
                                self.paramsSprite.paint(self.graphics);
                                self.drawNumber(self.graphics, self.whiteNumberSprite, self.members[self.memberIndex].getSpeed(), self.listPoints[0], self.listPoints[1], self.sideOffsets[0], 24);
                                self.drawNumber(self.graphics, self.whiteNumberSprite, self.members[self.memberIndex].getLuck(), self.listPoints[2], self.listPoints[3], self.sideOffsets[0], 24);
                                self.drawNumber(self.graphics, self.whiteNumberSprite, self.members[self.memberIndex].getMagic(), self.listPoints[4], self.listPoints[5], self.sideOffsets[0], 24);
                                self.drawNumber(self.graphics, self.whiteNumberSprite, self.members[self.memberIndex].getResist(), self.listPoints[6], self.listPoints[7], self.sideOffsets[0], 24);
                                self.drawNumber(self.graphics, self.whiteNumberSprite, self.members[self.memberIndex].getAttackBase(), self.listPoints[8], self.listPoints[9], self.sideOffsets[0], 24);
                                self.drawNumber(self.graphics, self.whiteNumberSprite, self.members[self.memberIndex].getDefenseBase(), self.listPoints[10], self.listPoints[11], self.sideOffsets[0], 24);
                                // Slot icons use frame i. Names are drawn only for occupied slots,
                                // one boxPoints step apart.
                                for (int i = 0; i < self.slotCount; i++) {
                                    self.itemIcon.setFrame(i);
                                    self.itemIcon.setPosition(self.boxPoints[0][0], self.boxPoints[0][1] + i * self.boxPoints[0][2]);
                                    self.itemIcon.paint(self.graphics);
                                    if (self.equipSlots.size() > 0) {
                                        self.graphics.setColor(self.textColor);
                                        if (self.equipSlots.elementAt(i) != null) {
                                            self.graphics.drawString(((Item) self.equipSlots.elementAt(i)).name, self.boxPoints[1][0], self.boxPoints[1][1] + i * self.boxPoints[1][2], 20);
                                        }
                                    }
                                }
                                // The arrow position is set only when the toggle flips. Between
                                // flips it stays wherever it was last placed, even by another
                                // view.
                                self.animTimer++;
                                self.upDownArrow.setFrame(1);
                                if (!self.arrowToggleA) {
                                    if (self.animTimer > self.tabCount) {
                                        self.upDownArrow.setPosition(132 + self.panelX, 204 + self.panelY);
                                        self.arrowToggleA = true;
                                        self.animTimer = 0;
                                    }
                                } else if (self.animTimer > self.tabCount) {
                                    self.upDownArrow.setPosition(132 + self.panelX, 202 + self.panelY);
                                    self.arrowToggleA = false;
                                    self.animTimer = 0;
                                }
                                self.upDownArrow.paint(self.graphics);
                                self.commandSelectSprite.setFrame(1);
                                self.commandSelectSprite.setPosition(144 + self.panelX, 200 + self.panelY);
                                self.commandSelectSprite.paint(self.graphics);
                                break;
                            }
                            case 2: {
                                self.stateBackground.paint(self.graphics);
                                self.drawCursor();
                                self.drawMemberRow(self.memberIndex, -1, 5, 0, 0, 0, 0, false);
                                // Passing -1 as the selection shows the skill pages without a
                                // cursor or marquee, using the party page size.
                                self.drawChoiceListSkills(self.graphics, self.skillList, -1, self.scrollRow, self.skillPageSize, self.scrollRows, self.listColumns, self.barPoints[2], self.barPoints[3], self.barWidth, self.barHeight);
                                self.drawIconGrid(self.graphics, self.skillList, self.skillIcon, self.scrollRow, self.skillPageSize, self.scrollRows, self.listColumns, self.barPoints[0], self.barPoints[1], self.barWidth, self.barHeight);
                                // The frame-0 arrow appears when an earlier page exists and the
                                // frame-1 arrow when a later page exists. Each alternates between
                                // two positions from barPoints.
                                if (self.scrollRow > 0) {
                                    self.upDownArrow.setFrame(0);
                                    if (!self.arrowToggleA) {
                                        self.upDownArrow.setPosition(self.barPoints[4], self.barPoints[5]);
                                    } else {
                                        self.upDownArrow.setPosition(self.barPoints[6], self.barPoints[7]);
                                    }
                                    self.upDownArrow.paint(self.graphics);
                                }
                                if (self.scrollRow < self.scrollRows - 1) {
                                    self.upDownArrow.setFrame(1);
                                    if (!self.arrowToggleA) {
                                        self.upDownArrow.setPosition(self.barPoints[8], self.barPoints[9]);
                                    } else {
                                        self.upDownArrow.setPosition(self.barPoints[10], self.barPoints[11]);
                                    }
                                    self.upDownArrow.paint(self.graphics);
                                }
                                // The toggle and timer are advanced after the arrows are drawn, so
                                // a flip shows on the following frame.
                                if (!self.arrowToggleA) {
                                    if (self.animTimer > self.tabCount) {
                                        self.arrowToggleA = true;
                                        self.animTimer = 0;
                                    }
                                } else if (self.animTimer > self.tabCount) {
                                    self.arrowToggleA = false;
                                    self.animTimer = 0;
                                }
                                self.animTimer++;
                                break;
                            }
                        }
                        break;
                    }
                    case 2: {
                        InfoScreen self = this;
                        switch (self.skillSubState) {
                            case 0: {
                                self.drawPartyScreen();
                                break;
                            }
                            case 1: {
                                self.skillBackground.paint(self.graphics);
                                self.drawCursor();
                                self.drawMemberRow(self.memberIndex, -1, 0, 0, 0, 0, 0, false);
                                // The cursor, list, icons and cost are drawn only when the member
                                // has field-usable skills. Otherwise only the page arrows can
                                // appear.
                                if (self.skillCount > 0) {
                                    int offsetX;
                                    int offsetY;
                                    if (self.listColumns == 2) {
                                        // With two columns the cursor cell comes from the position
                                        // within the page. For example, with cursor 14 and 11 per
                                        // page, 14 % 11 = 3 gives column 3 % 2 = 1 and row 3 / 2 =
                                        // 1. With one column the cell is simply that position
                                        // times rowGap.
                                        offsetX = self.skillCursor % self.skillUsePageSize % 2 * self.panelGap;
                                        offsetY = self.skillCursor % self.skillUsePageSize / 2 * self.rowGap;
                                    } else {
                                        offsetX = 0;
                                        offsetY = self.skillCursor % self.skillUsePageSize * self.rowGap;
                                    }
                                    self.graphics.drawRGB(self.buffer2, 0, self.buffer2Width, self.arrowPoints[0] + offsetX, self.arrowPoints[1] + offsetY, self.buffer2Width, self.buffer2Height, true);
                                    self.drawChoiceListSkills(self.graphics, self.skillList, self.skillCursor, self.scrollRow, self.skillUsePageSize, self.scrollRows, self.listColumns, self.arrowPoints[4], self.arrowPoints[5], self.panelGap, self.rowGap);
                                    self.drawIconGrid(self.graphics, self.skillList, self.skillIcon, self.scrollRow, self.skillUsePageSize, self.scrollRows, self.listColumns, self.arrowPoints[2], self.arrowPoints[3], self.panelGap, self.rowGap);
                                    self.cursorSprite.setPosition(self.arrowPoints[6] + offsetX, self.arrowPoints[7] + offsetY);
                                    self.cursorSprite.paint(self.graphics);
                                    // The selected skill's mpCost is drawn in red digits.
                                    self.drawNumber(self.graphics, self.redNumberSprite, ((SkillData) self.skillList.elementAt(self.skillCursor)).mpCost, self.arrowPoints[10], self.arrowPoints[11], self.sideOffsets[0], 20);
                                }
                                if (self.scrollRow > 0) {
                                    self.drawNumber(self.graphics, self.blueNumberSprite, 7, self.arrowPoints[12] + 2, self.arrowPoints[13] + 7, self.sideOffsets[0], 20);
                                    self.upDownArrow.setFrame(0);
                                    self.upDownArrow.setPosition(self.arrowPoints[12], self.arrowPoints[13]);
                                    self.upDownArrow.paint(self.graphics);
                                }
                                if (self.scrollRow < self.scrollRows - 1) {
                                    self.drawNumber(self.graphics, self.blueNumberSprite, 9, self.arrowPoints[14] + 2, self.arrowPoints[15] - 7, self.sideOffsets[0], 20);
                                    self.upDownArrow.setFrame(1);
                                    self.upDownArrow.setPosition(self.arrowPoints[14], self.arrowPoints[15]);
                                    self.upDownArrow.paint(self.graphics);
                                }
                                break;
                            }
                            case 2: {
                                self.drawTargetScreen();
                                break;
                            }
                            case 3: {
                                self.drawTargetScreen();
                                // The result screen is drawn for actionTimer frames and then
                                // returns to skill selection. No key is handled in sub-state 3.
                                if (--self.actionTimer == 0) {
                                    self.skillSubState = 1;
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case 3: {
                        InfoScreen self = this;
                        switch (self.itemSubState) {
                            case 0: {
                                self.itemBackground.paint(self.graphics);
                                self.drawCursor();
                                if (self.itemList.size() > 0) {
                                    // The band and cursor rows are the cursor's position within
                                    // the page, itemCursor % itemsPerPage, times cursorWidth.
                                    self.graphics.drawRGB(self.buffer3, 0, self.buffer3Width, self.barOutline[0], self.barOutline[1] + self.itemCursor % self.itemsPerPage * self.cursorWidth, self.buffer3Width, self.buffer3Height, true);
                                    self.drawIconGrid(self.graphics, self.itemList, self.itemIcon, self.itemScrollRow, self.itemsPerPage, self.itemPages, 1, self.barOutline[2], self.barOutline[3], 0, self.cursorWidth);

                                    // The item names are drawn in place here, not through
                                    // drawChoiceList, so that their colour can depend on the item.
                                    // The same marquee as in drawChoiceList runs on the selected
                                    // item's description.
                                    int lineGap = cursorWidth;
                                    int baseY = barOutline[5];
                                    int baseX = barOutline[4];
                                    int pageCount = itemPages;
                                    int perRow = itemsPerPage;
                                    int row = itemScrollRow;
                                    int cursor = itemCursor;
                                    Vector vector = itemList;
                                    if (vector.size() > 0) {
                                        int count;
                                        Item item;


                                        int nLen;
                                        // The last page shows the remainder of the list, or a full
                                        // page when the list divides evenly. For example, 19 items
                                        // at 8 per page show 3 items on page 2.
                                        if (row == pageCount - 1) {
                                            if (vector.size() % perRow != 0) {
                                                count = vector.size() % perRow;
                                            } else {
                                                count = perRow;
                                            }
                                        } else {
                                            count = perRow;
                                        }

                                        int i = 0;
                                        do {
                                            if (i < count) {
                                            } else {
                                                break;
                                            }

                                            int index;
                                            item = (Item) vector.elementAt(index = row * perRow + i);
                                            if (index == cursor) {
                                                if (self.scrollOwner != cursor) {
                                                    self.scrollOwner = cursor;
                                                    self.scrollOffset2 = 0;
                                                    self.scrollPos = 0;
                                                }

                                                if ((nLen = item.description.length()) <= self.visibleChars) {
                                                    graphics.setColor(0xFFE8B0);
                                                    graphics.drawString(item.description, self.nameX, self.nameY, 20);
                                                } else if (nLen - self.scrollOffset2 >= self.visibleChars) {
                                                    graphics.setColor(0xFFE8B0);
                                                    graphics.drawSubstring(item.description, self.scrollOffset2, self.visibleChars - self.scrollPos, self.nameX + self.scrollPos * self.charWidth, self.nameY, 20);
                                                } else if (self.scrollOffset2 < nLen) {
                                                    graphics.setColor(0xFFE8B0);
                                                    graphics.drawSubstring(item.description, self.scrollOffset2, nLen - self.scrollOffset2 - self.scrollPos, self.nameX + self.scrollPos * self.charWidth, self.nameY, 20);
                                                }

                                                nowTime = System.currentTimeMillis();
                                                if (nowTime - self.lastScrollTime > 300 + (self.scrollOffset2 == 0 ? self.scrollPos == 0 ? 1700 : 0 : 0)) {
                                                    self.lastScrollTime = self.nowTime;
                                                    if (--self.scrollPos < 0) {
                                                        self.scrollPos = 0;
                                                        self.scrollOffset2++;
                                                    }
                                                    if (self.scrollOffset2 >= nLen + 3) {
                                                        self.scrollOffset2 = 0;
                                                        self.scrollPos = self.visibleChars - 1;
                                                    }
                                                }
                                            }
                                            // A selected category 5 item gets the highlight
                                            // colour. Other category 5 items are coloured by
                                            // flagged first, then by usage 1, and all other
                                            // categories share one fixed colour.
                                            switch (item.category) {
                                                case 5:
                                                    if (index == cursor) {
                                                        graphics.setColor(0xFFF179);
                                                        break;
                                                    }
                                                    graphics.setColor(item.flagged ? 0xFFA800 : item.usage == 1 ? 0xB8B8B8 : 0xFFFFFF);
                                                    break;
                                                default:
                                                    graphics.setColor(0xB8B8B8);
                                                    break;
                                            }
                                            graphics.drawString(item.name, baseX, baseY + i * lineGap, 20);
                                            i++;
                                        } while (true);
                                    }
                                    // Counts are listed as plain strings beside the names,
                                    // top-centred at barOutline[6], with the cursor row
                                    // highlighted.
                                    self.drawChoiceList(self.graphics, self.itemCounts, 1, self.itemCursor, self.itemScrollRow, self.itemsPerPage, self.itemPages, self.barOutline[6], self.barOutline[7], self.cursorWidth, false);
                                    self.cursorSprite.setPosition(self.barOutline[8], self.barOutline[9] + self.itemCursor % self.itemsPerPage * self.cursorWidth);
                                    self.cursorSprite.paint(self.graphics);
                                    // While actionBlocked is set, the message window and infotext
                                    // image replace the page arrows. If that image failed to load,
                                    // it is passed to drawImage as null.
                                    if (self.actionBlocked) {
                                        self.subWindow.setPosition(self.iconPoints[0][0], self.iconPoints[0][1]);
                                        self.subWindow.paint(self.graphics);
                                        self.graphics.drawImage(self.infoTextImage, self.iconPoints[0][0] + 8, self.iconPoints[0][1] + 5, 0);
                                    } else if (self.itemPages > 1) {
                                        int upArrow = 0;
                                        int downArrow = 0;
                                        if (self.itemScrollRow == 0) {
                                            upArrow = 1;
                                        } else if (self.itemScrollRow == self.itemPages - 1) {
                                            downArrow = 1;
                                        } else {
                                            upArrow = 1;
                                            downArrow = 1;
                                        }
                                        if (upArrow != 0) {
                                            self.upDownArrow.setFrame(1);
                                            if (!self.arrowToggleC) {
                                                self.upDownArrow.setPosition(84 + self.panelX, 183 + self.panelY);
                                                if (++self.animTimer > self.tabCount) {
                                                    self.arrowToggleC = true;
                                                    self.animTimer = 0;
                                                }
                                            } else {
                                                self.upDownArrow.setPosition(84 + self.panelX, 185 + self.panelY);
                                                if (++self.animTimer > self.tabCount) {
                                                    self.arrowToggleC = false;
                                                    self.animTimer = 0;
                                                }
                                            }
                                            self.upDownArrow.paint(self.graphics);
                                        }
                                        if (downArrow != 0) {
                                            self.upDownArrow.setFrame(0);
                                            if (!self.arrowToggleB) {
                                                self.upDownArrow.setPosition(84 + self.panelX, 22 + self.panelY);
                                                if (++self.animTimer > self.tabCount) {
                                                    self.arrowToggleB = true;
                                                    self.animTimer = 0;
                                                }
                                            } else {
                                                self.upDownArrow.setPosition(84 + self.panelX, 24 + self.panelY);
                                                if (++self.animTimer > self.tabCount) {
                                                    self.arrowToggleB = false;
                                                    self.animTimer = 0;
                                                }
                                            }
                                            self.upDownArrow.paint(self.graphics);
                                        }
                                    }
                                }
                                break;
                            }
                            case 1: {
                                self.drawTargetScreen();
                                break;
                            }
                            case 2: {
                                // When the countdown ends, the list is rebuilt because the used
                                // item's count changed or it ran out. That rebuild also moves the
                                // cursor back to the first item.
                                self.drawTargetScreen();
                                if (--self.actionTimer == 0) {
                                    self.itemSubState = 0;
                                    self.loadItemList();
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case 4: {
                        switch (equipSubState) {
                            case 0: {
                                drawPartyScreen();
                                break;
                            }
                            case 1: {
                                drawEquipScreen();
                                break;
                            }
                            case 2: {
                                drawEquipScreen();
                                break;
                            }
                        }
                        break;
                    }
                    case 5: {
                        InfoScreen self = this;
                        self.configBackground.paint(self.graphics);
                        self.drawCursor();
                        if (self.configSubState == 0) {
                            // The menu band and cursor follow configIndex one cursorWidth per
                            // line. The ON/OFF text and the volume bar are drawn at fixed
                            // frameOutline points.
                            self.graphics.drawRGB(self.buffer3, 0, self.buffer3Width, self.frameOutline[6], self.frameOutline[7] + self.configIndex * self.cursorWidth, self.buffer3Width, self.buffer3Height, true);
                            self.cursorSprite.setPosition(self.frameOutline[6], self.frameOutline[7] + self.configIndex * self.cursorWidth);
                            self.cursorSprite.paint(self.graphics);
                            self.graphics.setColor(self.colorWhite);
                            for (int i = 0; i < self.labelsA.length; i++) {
                                self.graphics.drawString(self.labelsA[i], self.frameOutline[0], self.frameOutline[1] + i * self.cursorWidth, 20);
                            }
                            self.graphics.drawString(self.soundOn ? "ON" : "OFF", self.frameOutline[2], self.frameOutline[3], 20);
                            self.graphics.setColor(4733454);
                            self.graphics.drawRect(self.frameOutline[20], self.frameOutline[21], 50, 7);
                            self.graphics.setColor(5639951);
                            self.graphics.fillRect(self.frameOutline[20], self.frameOutline[21], 50, 7);
                            self.graphics.setColor(15256174);
                            // The bar is 50 pixels at full width and is filled to getVolume() * 50
                            // / 100 pixels. For example, a volume of 60 fills 30 pixels.
                            self.graphics.fillRect(self.frameOutline[20], self.frameOutline[21], OptionsScreen.getVolume() * 50 / 100, 7);
                        } else if (self.configSubState == 1) {
                            for (int i = 0; i < self.configVisibleRows; i++) {
                                // helpColors must be indexed the same way as labelsB, because each
                                // line takes its colour from the same index.
                                self.graphics.setColor(self.helpColors[i + self.configScroll]);
                                self.graphics.drawString(self.labelsB[i + self.configScroll], self.frameOutline[10], self.frameOutline[11] + i * self.cursorWidth, 20);
                            }
                            if (self.configScroll > 0) {
                                self.upDownArrow.setFrame(0);
                                self.upDownArrow.setPosition(self.frameOutline[16], self.frameOutline[17]);
                                self.upDownArrow.paint(self.graphics);
                            }
                            if (self.configScroll < self.configScrollMax) {
                                self.upDownArrow.setFrame(1);
                                self.upDownArrow.setPosition(self.frameOutline[18], self.frameOutline[19]);
                                self.upDownArrow.paint(self.graphics);
                            }
                        } else if (self.configSubState == 2) {
                            self.graphics.setColor(self.colorWhite);
                            for (int i = 0; i < self.configVisibleRows; i++) {
                                self.graphics.drawString(self.captionsA[i + self.configScroll], self.frameOutline[12], self.frameOutline[13] + i * self.cursorWidth, 17);
                            }
                            if (self.configScroll > 0) {
                                self.upDownArrow.setFrame(0);
                                self.upDownArrow.setPosition(self.frameOutline[16], self.frameOutline[17]);
                                self.upDownArrow.paint(self.graphics);
                            }
                            if (self.configScroll < self.configScrollMax) {
                                self.upDownArrow.setFrame(1);
                                self.upDownArrow.setPosition(self.frameOutline[18], self.frameOutline[19]);
                                self.upDownArrow.paint(self.graphics);
                            }
                        } else if (self.configSubState == 3) {
                            self.graphics.setColor(self.colorWhite);
                            for (int i = 0; i < self.captionsB.length; i++) {
                                // Every captionsB line is drawn top-centred, shifted 50 pixels up
                                // from frameOutline[15].
                                self.graphics.drawString(self.captionsB[i], self.frameOutline[14], self.frameOutline[15] + i * self.cursorWidth - 50, 17);
                            }
                        }
                        break;
                    }
                }
            } catch (Exception err17) {
                // Errors are printed and the loop continues with the next flush, so a missing
                // sprite shows up as a repeated log message and not as a crash.
                System.err.println("run err!!");
                err17.printStackTrace();
            }
            // The frame is pushed to the screen once per pass, after input and drawing, and the
            // loop then waits frameDelay milliseconds.
            canvas.flush();
            try {
                Thread.sleep(this.frameDelay);
            } catch (Exception err18) {
                err18.printStackTrace();
            }
        }
    }

    /**
     * Returns the given sprite unchanged when it is already loaded. Otherwise it loads /images/ +
     * path + file, as a single frame when width and height are both 0 and with frames of that size
     * otherwise. A load failure is logged and returns null.
     */
    private static Sprite loadSprite(Sprite sprite, String path, String file, int width, int height) {
        if (sprite != null) {
            return sprite;
        }
        Sprite ret = null;
        try {
            if (width == 0 && height == 0) {
                ret = new Sprite(Image.createImage(new StringBuffer().append("/images/").append(path).append(file).toString()));
            } else {
                ret = new Sprite(Image.createImage(new StringBuffer().append("/images/").append(path).append(file).toString()), width, height);
            }
        } catch (Exception err) {
            System.out.println(new StringBuffer().append("path = ").append(path).append(" err!!").toString());
            System.err.println(new StringBuffer().append("image's name = ").append(file).append(" err!!").toString());
            err.printStackTrace();
        }
        return ret;
    }

    /**
     * The filled length is maxlen scaled by value / max, computed in floating point and truncated.
     * The gauge is drawn one pixel column at a time: frame 0 at the first column, frame 2 at the
     * last and frame 1 in between. For example, maxlen 40, value 30 and max 120 give 10 columns,
     * and a value of 0 draws nothing.
     */
    private static void drawGauge(Graphics g, Sprite sprite, int value, int max, int x, int y, int maxlen) {
        int len = (int) ((double) maxlen * ((double) value / (double) max));
        if (value == 0) {
        } else {
            int i = x;
            do {
                if (i < len + x) {
                    if (i == x) {
                        sprite.setFrame(0);
                    } else if (i == len + x - 1) {
                        sprite.setFrame(2);
                    } else {
                        sprite.setFrame(1);
                    }
                    sprite.setPosition(i, y);
                    sprite.paint(g);
                    i++;
                } else {
                    return;
                }
            } while (true);
        }
    }

    /**
     * arg 0 compares attackStat and any other value compares defenseStat. A missing new item gives
     * 0, and a missing old item counts as 0. For example, an empty slot and a candidate with
     * defence 7 give +7.
     */
    private static int compareStat(Item oldItem, Item newItem, int arg) {
        int nFinal = 0;
        if (arg == 0) {
            nFinal = newItem == null ? 0 : newItem.attackStat - (oldItem == null ? 0 : oldItem.attackStat);
        } else {
            nFinal = newItem == null ? 0 : newItem.defenseStat - (oldItem == null ? 0 : oldItem.defenseStat);
        }
        return nFinal;
    }

    /**
     * Draws one page of a list, with the last page holding the remainder. Type 0 takes Item
     * entries, shows the selected one's description as a marquee and can colour items above the
     * member's level. Type 1 takes strings and draws them top-centred.
     */
    private void drawChoiceList(Graphics g, Vector strings, int type, int selected, int page, int perPage, int pages, int x, int y, int lineGap, boolean customColor) {
        if (strings.size() > 0) {
            int count;
            if (page == pages - 1) {
                if (strings.size() % perPage != 0) {
                    count = strings.size() % perPage;
                } else {
                    count = perPage;
                }
            } else {
                count = perPage;
            }
            if (type == 0) {
                for (int i = 0; i < count; i++) {
                    int index;
                    if ((index = page * perPage + i) == selected) {
                        g.setColor(0xFFE8B0);
                        Item item3;
                        int nLen;
                        (item3 = (Item) strings.elementAt(index)).description.length();
                        // The marquee restarts whenever the selected index changes. The same
                        // fields also serve the equipment slot, item and skill descriptions.
                        if (scrollOwner != selected) {
                            scrollOwner = selected;
                            scrollOffset2 = 0;
                            scrollPos = 0;
                        }

                        if ((nLen = item3.description.length()) <= visibleChars) {
                            g.setColor(0xFFE8B0);
                            g.drawString(item3.description, nameX, nameY, 20);
                        } else if (nLen - scrollOffset2 >= visibleChars) {
                            g.setColor(0xFFE8B0);
                            g.drawSubstring(item3.description, scrollOffset2, visibleChars - scrollPos, nameX + scrollPos * charWidth, nameY, 20);
                        } else if (scrollOffset2 < nLen) {
                            g.setColor(0xFFE8B0);
                            g.drawSubstring(item3.description, scrollOffset2, nLen - scrollOffset2 - scrollPos, nameX + scrollPos * charWidth, nameY, 20);
                        }

                        nowTime = System.currentTimeMillis();
                        if (nowTime - lastScrollTime > 300 + (scrollOffset2 == 0 ? scrollPos == 0 ? 1700 : 0 : 0)) {
                            lastScrollTime = nowTime;
                            if (--scrollPos < 0) {
                                scrollPos = 0;
                                scrollOffset2++;
                            }
                            if (scrollOffset2 >= nLen + 3) {
                                scrollOffset2 = 0;
                                scrollPos = visibleChars - 1;
                            }
                        }
                        g.setColor(0xFFF179);
                    } else {
                        g.setColor(0xFFF7DE);
                    }
                    // items above the member's level are shown in a warning colour
                    if (customColor && members[memberIndex].getLevel() < ((Item) strings.elementAt(index)).levelRequired) {
                        g.setColor(0x960014);
                    }
                    g.drawString(((Item) strings.elementAt(index)).name, x, y + i * lineGap, 20);
                }
                return;
            }
            if (type == 1) {
                for (int i = 0; i < count; i++) {
                    int index;
                    // For type 1 the selected row gets the highlight colour. There is no marquee
                    // and no level check.
                    if ((index = page * perPage + i) == selected) {
                        g.setColor(0xFFF179);
                    } else {
                        g.setColor(0xFFF7DE);
                    }
                    g.drawString((String) strings.elementAt(index), x, y + i * lineGap, 17);
                }
            }
        }
    }

    /**
     * Lays out one page of skills in a grid of columns by rows starting at x, y, with cells itemW
     * by itemH. When position matches an index on the page, that skill's description is shown as a
     * marquee at arrowPoints[8], arrowPoints[9], and its name is highlighted.
     */
    private void drawChoiceListSkills(Graphics g, Vector items, int position, int page, int perPage, int pages, int columns, int x, int y, int itemW, int itemH) {
        if (items.size() > 0) {
            int count;
            if (page == pages - 1) {
                if (items.size() % perPage != 0) {
                    count = items.size() % perPage;
                } else {
                    count = perPage;
                }
            } else {
                count = perPage;
            }

            int i = 0;
            do {
                if (i < count) {
                } else {
                    return;
                }
                int nLen;
                // The grid cell comes from the offset within the page. For example, with 2
                // columns, offset 5 is column 1 of row 2.
                int index = page * perPage + i;
                int col = i % columns;
                int row = i / columns;
                SkillData skill = (SkillData) items.elementAt(index);
                g.setColor(0xFFFFFF);
                if (position == index) {
                    if (scrollOwner != position) {
                        scrollOwner = position;
                        scrollOffset2 = 0;
                        scrollPos = 0;
                    }
                    g.setColor(0xFFE8B0);
                    if ((nLen = skill.description.length()) <= visibleChars) {
                        g.drawString(skill.description, arrowPoints[8], arrowPoints[9], 20);
                    } else if (nLen - scrollOffset2 >= visibleChars) {
                        g.drawSubstring(skill.description, scrollOffset2, visibleChars - scrollPos, arrowPoints[8] + scrollPos * charWidth, arrowPoints[9], 20);
                    } else if (scrollOffset2 < nLen) {
                        g.drawSubstring(skill.description, scrollOffset2, nLen - scrollOffset2 - scrollPos, arrowPoints[8] + scrollPos * charWidth, arrowPoints[9], 20);
                    }

                    nowTime = System.currentTimeMillis();
                    if (nowTime - lastScrollTime > 300 + (scrollOffset2 == 0 ? scrollPos == 0 ? 1700 : 0 : 0)) {
                        lastScrollTime = nowTime;
                        if (--scrollPos < 0) {
                            scrollPos = 0;
                            scrollOffset2++;
                        }
                        if (scrollOffset2 >= nLen + 3) {
                            scrollOffset2 = 0;
                            scrollPos = visibleChars - 1;
                        }
                    }
                    g.setColor(0xFFF179);
                }
                g.drawString(skill.name, x + col * itemW, y + row * itemH, 20);
                i++;
            } while (true);
        }
    }

    /**
     * Draws one icon per entry of the current page on the same grid as the names. The icon frame
     * is the item category in the item view and the skill iconIndex in the party and skill views,
     * and 0 anywhere else.
     */
    private void drawIconGrid(Graphics g, Vector items, Sprite icon, int page, int perPage, int pages, int columns, int x, int y, int gapX, int gapY) {
        if (items.size() > 0) {
            int count;
            if (page == pages - 1) {
                if (items.size() % perPage != 0) {
                    count = items.size() % perPage;
                } else {
                    count = perPage;
                }
            } else {
                count = perPage;
            }

            int i = 0;
            do {
                if (i < count) {
                } else {
                    return;
                }
                int row, id, column, iconId;
                id = page * perPage + i;
                column = i % columns;
                row = i / columns;
                iconId = 0;
                if (screenState == 3) {
                    iconId = ((Item) items.elementAt(id)).category;
                } else if (screenState == 2 || screenState == 1) {
                    iconId = ((SkillData) items.elementAt(id)).iconIndex;
                }
                icon.setFrame(iconId);
                icon.setPosition(x + column * gapX, y + row * gapY);
                icon.paint(g);
                i++;
            } while (true);
        }
    }

    /**
     * Blocks until a key is pressed, redrawing the sub window each frame with the text split into
     * lines of four characters. It first waits for all keys to be released, so the press that
     * opened it does not close it at once. For example, a 10-character text gives lines of 4, 4
     * and 2.
     */
    private void showScrollingText(String str, int rows) {
        while (GameCanvas.pollKey() != 0) {
        }
        int count = (str.length() + 3) / 4;
        int x = 40 + panelX;
        int y = 95 + panelY;
        int lineHeight = cursorWidth;
        do {
            subWindow.setPosition(iconPoints[0][0], iconPoints[0][1]);
            subWindow.paint(graphics);
            graphics.setColor(colorWhite);
            for (int line = 0; line < count; line++) {
                if (line == count - 1 && str.length() % 4 != 0) {
                    int rowLen = str.length() % 4;
                    graphics.drawSubstring(str, line << 2, rowLen, x, y + lineHeight * line, 20);
                    continue;
                }
                graphics.drawSubstring(str, line << 2, 4, x, y + lineHeight * line, 20);
            }

            canvas.flush();
            if (GameCanvas.pollKey() != 0) {
                return;
            }
            try {
                Thread.sleep(frameDelay);
            } catch (InterruptedException err) {
                err.printStackTrace();
            }
        } while (true);
    }

    /**
     * Draws value with one sprite frame per decimal digit, with arg added as spacing after each
     * digit. align uses the Graphics anchor values: 24 right-aligns at x from the top, 20 starts
     * at x, and 17 centres. For example, 1234 with 7-pixel digits and spacing 1 at anchor 24
     * starts at x - 32.
     */
    private void drawNumber(Graphics g, Sprite sprite, int value, int x, int y, int arg, int align) {
        int startX = x;
        int startY = y;
        int len = 0;
        int tmp = Math.abs(value);
        int negative = 0;
        if (value < 0) {
            negative = 1;
            value = -value;
        }
        // Counts digits of the absolute value, with 0 counting as one digit. For example, 1234
        // gives 4.
        do {
            len++;
        } while ((tmp /= 10) != 0);
        switch (align) {
            case 6:
                startX = x;
                startY = y - sprite.getHeight() / 2;
                break;
            case 10:
                startX = x - len * (sprite.getWidth() + arg);
                startY = y - sprite.getHeight() / 2;
                break;
            case 3:
                startX = x - len * (sprite.getWidth() + arg) / 2;
                startY = y - sprite.getHeight() / 2;
                break;
            case 40:
                startX = x - len * (sprite.getWidth() + arg);
                startY = y - sprite.getHeight();
                break;
            case 36:
                startX = x;
                startY = y - sprite.getHeight();
                break;
            case 33:
                startX = x - len * (sprite.getWidth() + arg) / 2;
                startY = y - sprite.getHeight();
                break;
            case 24:
                startX = x - len * (sprite.getWidth() + arg);
                startY = y;
                break;
            case 20:
                startX = x;
                startY = y;
                break;
            case 17:
                startX = x - len * (sprite.getWidth() + arg) / 2;
                startY = y;
                break;
        }
        // Digits are taken from the most significant one down. For example, with value 1234 and
        // tmp 4, t becomes 1000 and 1234 / 1000 % 10 = 1. Each digit is placed one
        // digit-plus-spacing step to the right of the one before.
        for (tmp = len; tmp > 0; tmp--) {
            int num;
            if (tmp == 1) {
                num = value % 10;
            } else {
                int t = 1;
                int i = tmp;
                do {
                    if (i <= 1) {
                        break;
                    }
                    t *= 10;
                    i--;
                } while (true);
                num = (value / t) % 10;
            }

            sprite.setFrame(num);
            sprite.setPosition(startX + (len - tmp) * (sprite.getWidth() + arg), startY);
            sprite.paint(g);
        }
        if (negative != 0) {
            // A negative value gets the minus sprite placed just left of its first digit.
            minusSprite.setPosition(startX - minusSprite.getWidth(), startY);
            minusSprite.paint(g);
        }
    }

    /**
     * Changes the target's getLuckBonus() value, capped at getAttack(0). A positive amount lowers
     * it and a negative amount raises it. Skills (action 2) use radius, rangeUnits and the
     * target's getExtra(); items (action 3) use power, defenseStat and mpValue and can also raise
     * getResistBonus() up to getDefense().
     */
    private void applyAction(Hero target, byte actionType) {
        int base = 0;
        int bonus = 0;
        int variance = 0;
        int reduction = 0;
        int hp = target.getResistBonus();
        switch (actionType) {
            case 2: {
                SkillData skill;
                // A positive radius is reduced by the target's getExtra() percentage. A negative
                // radius is used in full, and a radius of 0 leaves the amount at 0.
                if ((skill = selectedSkill).radius > 0) {
                    base = skill.radius;
                    reduction = target.getExtra();
                } else if (skill.radius < 0) {
                    base = skill.radius;
                    reduction = 0;
                }
                // random spread of +/- variancePercent percent
                variance = (bonus = skill.rangeUnits) == 0 ? 0 : (random.nextInt() >>> 16) % (bonus * 2 + 1) - bonus;
                // The random draw gives a whole percentage between -rangeUnits and +rangeUnits,
                // which is applied to base. For example, radius 100 with rangeUnits 10 gives 90 to
                // 110, and getExtra() of 20 then keeps 80 percent, so 72 to 88 is taken.
                variance = base * variance / 100;
                base += variance;
                int newHp;
                base = base * (100 - reduction) / 100;
                // A negative result raises the value, but never above getAttack(0). Nothing here
                // limits the value from below.
                if ((newHp = target.getLuckBonus() - base) > target.getAttack(0)) {
                    newHp = target.getAttack(0);
                }
                target.setLuckBonus(newHp);
            }
            break;
            case 3: {
                Item item = selectedItem;
                // Positive power becomes a negative amount, which raises the target's value by
                // power. Negative power is turned positive and reduced by getDefenseBase() *
                // defenseStat / 20. For example, power -30, base defence 40 and defenseStat 5 give
                // 30 - 10 = 20.
                if (item.power > 0) {
                    base = -1 * item.power;
                } else if (item.power < 0) {
                    base = -1 * item.power - target.getDefenseBase() * item.defenseStat / 20;
                }
                // mpValue is added to a copy of getResistBonus(), capped at getDefense(), and
                // written back after the other value is set.
                if (item.mpValue != 0) {
                    hp += item.mpValue;
                    if (hp > target.getDefense()) {
                        hp = target.getDefense();
                    }
                }
                // A positive amount is doubled, while a negative amount, which raises the value,
                // is used as is. Continuing the example, 20 becomes 40, so the target's
                // getLuckBonus() drops by 40.
                bonus = base * 20 / 20 * (base > 0 ? 2 : 1);
                // a random value is drawn but does not affect item effects
                variance = random.nextInt() >>> 16;
                int amount = bonus + bonus * 0 / 100;
                int newHp;
                if ((newHp = target.getLuckBonus() - amount) > target.getAttack(0)) {
                    newHp = target.getAttack(0);
                }
                target.setLuckBonus(newHp);
                target.setResistBonus(hp);
            }
            break;
        }
    }

    /**
     * A modal loop over the category names. It first waits for all keys to be released, then
     * redraws the sub window on every pass until the confirm key sorts the inventory by the chosen
     * index and reloads the item list, or the back key returns without changes.
     */
    private void chooseSortCategory() {
        while (GameCanvas.pollKey() != 0) {
        }
        subWindow.setPosition(iconPoints[0][0], iconPoints[0][1]);
        // The names are built once from equipmentSlotNames and reused on later calls.
        if (categoryNames == null) {
            categoryNames = new Vector();
            String[] slotNames = GameStrings.equipmentSlotNames();
            for (int i = 0; i < slotNames.length; i++) {
                categoryNames.addElement(slotNames[i]);
            }
        }
        int key;
        int index = 0;
        // Pages are fixed at two, with four names each, so the layout covers up to eight names.
        // Moving past the last name sets the page to 1.
        int last = categoryNames.size() - 1;
        int row = 0;
        do {
            if ((key = GameCanvas.pollKey()) == 256) {
                while (GameCanvas.pollKey() != 0) ;
                inventory.sortSlots(index);
                loadItemList();
                return;
            }
            if (key == 2048) {
                return;
            }
            // Each move clamps the cursor to the ends, recomputes the page as index / 4, waits for
            // the key to be released so that one press moves one step, and redraws at once.
            if (key == 2) {
                if (--index < 0) {
                    index = 0;
                    row = 0;
                } else {
                    row = index / 4;
                }
                while (GameCanvas.pollKey() != 0) {
                }
                int top = row;
                subWindow.paint(graphics);
                drawChoiceList(graphics, categoryNames, 1, index, row, 4, 2, iconPoints[1][0], iconPoints[1][1] - 20, cursorWidth, false);
                if (top > 0) {
                    upDownArrow.setFrame(0);
                    upDownArrow.setPosition(cursorLine[0], cursorLine[1]);
                    upDownArrow.paint(graphics);
                }
                // The frame-0 arrow shows on the second page and the frame-1 arrow on the first.
                // These are the only two pages the chooser uses.
                if (top < 1) {
                    upDownArrow.setFrame(1);
                    upDownArrow.setPosition(cursorLine[2], cursorLine[3]);
                    upDownArrow.paint(graphics);
                }
                canvas.flush();
                try {
                    Thread.sleep(frameDelay);
                    continue;
                } catch (InterruptedException err) {
                    err.printStackTrace();
                    continue;
                }
            }
            if (key == 64) {
                if (++index > last) {
                    index = last;
                    row = 1;
                } else {
                    row = index / 4;
                }
                while (GameCanvas.pollKey() != 0) {
                }
                int top = row;
                subWindow.paint(graphics);
                drawChoiceList(graphics, categoryNames, 1, index, row, 4, 2, iconPoints[1][0], iconPoints[1][1] - 20, cursorWidth, false);
                if (top > 0) {
                    upDownArrow.setFrame(0);
                    upDownArrow.setPosition(cursorLine[0], cursorLine[1]);
                    upDownArrow.paint(graphics);
                }
                if (top < 1) {
                    upDownArrow.setFrame(1);
                    upDownArrow.setPosition(cursorLine[2], cursorLine[3]);
                    upDownArrow.paint(graphics);
                }
                canvas.flush();
                try {
                    Thread.sleep(frameDelay);
                    continue;
                } catch (InterruptedException err) {
                    err.printStackTrace();
                    continue;
                }
            }
            // Frames without a recognised key redraw the chooser unchanged. Only the sub window
            // area is repainted, over whatever the last runLoop frame left on the screen.
            int top = row;
            subWindow.paint(graphics);
            drawChoiceList(graphics, categoryNames, 1, index, row, 4, 2, iconPoints[1][0], iconPoints[1][1] - 20, cursorWidth, false);
            if (top > 0) {
                upDownArrow.setFrame(0);
                upDownArrow.setPosition(cursorLine[0], cursorLine[1]);
                upDownArrow.paint(graphics);
            }
            if (top < 1) {
                upDownArrow.setFrame(1);
                upDownArrow.setPosition(cursorLine[2], cursorLine[3]);
                upDownArrow.paint(graphics);
            }
            canvas.flush();
            try {
                Thread.sleep(frameDelay);
            } catch (InterruptedException err) {
                err.printStackTrace();
            }
        } while (true);
    }

    /**
     * Sets the hero to the given level using stats loaded for the hero id and level, restores
     * getLuckBonus() to getAttack(0) and getResistBonus() to getDefense(), and rebuilds the status
     * list. The two restores read values right after stats[1] and stats[2] are stored.
     */
    private static void applyLevelUp(int level, Hero hero) {
        int[] stats = new HeroLoader().loadLevelStats(hero.getId(), level);
        hero.setLevel(level);
        hero.setExpToNext(stats[0]);
        hero.setDodgeBonus(stats[1]);
        hero.setLuckBonus(hero.getAttack(0));
        hero.setHitBonus(stats[2]);
        hero.setResistBonus(hero.getDefense());
        hero.setPoison(stats[3]);
        hero.setCounter(stats[4]);
        hero.setShield(stats[5]);
        hero.setMp(stats[6]);
        hero.setMagicBonus(stats[7]);
        hero.setDefenseBonus(stats[8]);
        // The list is emptied first, so skills learned at a higher level disappear when the level
        // is lowered.
        hero.getStatusList().removeAllElements();
        int[][] grid;

        // rebuild the skill list from the unlock table up to the new level
        if ((grid = hero.getStatGrid()) != null) {
            // Each grid row is a required level, a skill id to add, and an optional id to remove
            // first. Rows are applied in order, so a later row can only replace skills added by
            // earlier rows.
            for (int i = 0; i < grid.length; i++) {
                if (grid[i][0] <= hero.getLevel()) {
                    if (grid[i][2] != 0) {
                        hero.removeStatus(String.valueOf(new SkillData(grid[i][2]).skillId));
                    }
                    hero.addStatus(String.valueOf(new SkillData(grid[i][1]).skillId));
                }
            }
        }
    }
}
