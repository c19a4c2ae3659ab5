/*
 * Runs one turn-based battle between the roster's active heroes and a monster team read from
 * resources, on a loop that paints, updates and reads keys about every 33 ms. While phase is 0,
 * run() performs one loading initStep per pass, then enters phase 2, whose opening pass only runs
 * events before command input. Phase 1 collects each ally's command, phase 2 plays each turnOrder
 * row through the fightStep states, and phases 3 and 4 show victory messages or the wipeout fade.
 * Key handling, updateFrame and paintFrame share subMenu, actionType and the damage arrays, so
 * they must change together. endBattle sets stopped, which ends run().
 */
package battle;

import current.Buff;
import current.CardLookup;
import current.Hero;
import current.Inventory;
import current.Item;
import current.RPGMIDlet;
import current.SkillData;

import game.GameCanvas;
import game.GameStrings;
import game.OptionsScreen;
import game.Util;
import game.GameScreen;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Layout numbers such as offsetX, messageBox, statusPanel and listLayout, and the shared random
 * source, come from ScreenLayout; every position read from data is shifted by offsetX and offsetY
 * before use.
 */
public final class BattleScene implements ScreenLayout {

    /**
     * Set by each constructor to the newest scene; loadMonster reaches its resources through it,
     * so a BattleScene must exist before loadMonster is called.
     */
    public static BattleScene instance;

    GameCanvas canvas;
    Graphics graphics;
    /**
     * Candidate team numbers; iRate holds their weights at the same indexes and is only filled by
     * the four-argument constructor.
     */
    private int[] iTeamNo;
    private int[] iRate;

    /**
     * Counts finished passes through turnOrder and is handed to Buff.expire. While it is 0,
     * fightStep 4 jumps to the end of the order, so the opening round plays no turns.
     */
    public int round;
    private boolean fightEnded;
    /**
     * Only endBattle sets this; the main loop of run() exits once it is true.
     */
    private boolean stopped;
    /**
     * Frames since the last non-zero key. Keys are acted on only when it exceeds 3 and any key
     * resets it to 0, so accepted presses are at least four frames apart.
     */
    private int frameCounter;
    /**
     * 0 while loading, 1 command input, 2 turn playback, 3 victory messages, 4 wipeout; changes go
     * through setPhase, which prepares each phase.
     */
    byte phase;
    /**
     * Menu level in phase 1: 0 command row, 1 target choice, 2 skill list, 3 item list.
     */
    private byte subMenu;
    /**
     * Menu level that led into target choice; backing out of targets returns there, and a rejected
     * target sets it to the list so backing out reopens that list.
     */
    private byte savedSubMenu;

    /**
     * Step within phase 2: 0 pick the unit, 1 pay the cost and load the effect, 2 animate and
     * resolve, 3 advance to the next row, 4 run battle events, 5 hold an escape message for 500
     * ms.
     */
    byte fightStep;
    /**
     * Items shown in the item menu; itemCounts holds their quantities at the same indexes, and
     * refreshItemList refills both together.
     */
    private Vector usableItems;
    private Vector itemCounts;
    private Vector skillList;
    /**
     * Cached result of EventCondition.anyActive, so fightStep 4 skips the event scan when no
     * condition is active.
     */
    private boolean hasActiveEvents;
    /**
     * The status area under the scene is repainted only while this is set, and paintFrame clears
     * it afterwards; drawMode picks what it shows: 0 ally status, 2 skill list, 3 item list.
     */
    boolean redrawNeeded;
    private byte drawMode;
    /**
     * Sizes of the allies and enemies arrays; turnCount is their sum.
     */
    int allyCount;
    int enemyCount;
    private int teamNo;
    /**
     * EventCondition objects of the monster team, each holding EventAction entries that fightStep
     * 4 runs.
     */
    private Vector events;
    private HitCalculator actionHelper;
    /**
     * Battle state of each side; turnOrder rows point into these arrays by side and index.
     */
    BattleEffect[] allies;
    BattleEffect[] enemies;
    /**
     * Unit that fightStep 0 picked; steps 1 and 2 and the result methods act on it.
     */
    private BattleEffect activeUnit;
    Inventory inventory;
    private Sprite commandBottom;
    private Sprite commandSelect;
    private Sprite finger;
    Sprite background;
    private Sprite barBlue;
    private Sprite barRed;
    private Sprite redNumberSmall;
    private Sprite whiteNumberSmall;
    private Sprite whiteNumberMedium;
    private Sprite whiteNumberLarge;
    private Sprite greenNumberMedium;
    private Sprite missSprite;
    private Sprite hpBar;
    private Sprite stateBg;
    private Sprite msgBg;
    private Sprite mpCost;
    private Sprite itemIcon;
    private Sprite skillIcon;
    private Sprite stateIcon;
    private Sprite updownArrow;
    private Sprite effectSpriteA;
    private Sprite effectSpriteB;
    private Sprite[] monsterEffects;
    /**
     * Frames left in the current effect animation; reaching 0 reveals the damage numbers and a
     * negative value means playback is over.
     */
    private int actionFrames;
    /**
     * Selected command: 0 attack, 1 skill, 2 item, 3 escape, 4 auto battle. On target confirmation
     * it is copied into the ally's action, so the first three must keep matching action codes 0, 1
     * and 2.
     */
    private int cursorIndex;
    /**
     * Index of the ally whose command is being chosen.
     */
    private int allyFightCursor;
    /**
     * Target cursor; it indexes allies for action types 1 and 3 and enemies for type 5, and
     * becomes the unit's targetIndex on confirmation.
     */
    private int enemyCursor;
    /**
     * Target mode of the pending action: 1 one ally, 2 all living allies, 3 one fallen ally, 4 all
     * allies including fallen ones, 5 one enemy, 6 all visible enemies. Types 1 to 4 index the
     * allies array whichever side acts, 5 and 6 the enemies array.
     */
    private int actionType;
    /**
     * 0 when the acting unit is an ally, 1 when it is a monster; paintFrame picks the matching
     * AnimationPlayer call from it.
     */
    private int activeSide;
    private String message;
    /**
     * When set, rounds follow one another without command input, each ally reusing its last
     * action; key 2048 during phase 2 clears it.
     */
    private boolean autoBattle;
    /**
     * When set, the escape command only shows a message and the party keeps choosing.
     */
    boolean escapeBlocked;
    /**
     * Result of the party's escape roll, made when escape is chosen and acted on in fightStep 5.
     */
    public boolean escaped;
    /**
     * Result of a monster's own escape roll; on success fightStep 5 hides its sprite.
     */
    private boolean monsterEscaped;
    /**
     * Set when escape is chosen. setPhase 2 then goes straight to fightStep 5, and it stays set
     * after a blocked attempt so moving along the command row restores the prompt.
     */
    private boolean escapeRequested;
    /**
     * startTime marks when an escape message appeared; fightStep 5 stores the current time in
     * endTime and waits until 500 ms have passed.
     */
    private long startTime;
    private long endTime;
    /**
     * Which side sits out its turns: 2 skips allies, 1 skips monsters, 0 neither. A failed party
     * escape sets 2 for the rest of that round, and returning to command input resets it to 0.
     */
    private byte autoMode;

    /**
     * Current music player; playBgm replaces it and stopBgm closes it.
     */
    Player bgmPlayer;
    /**
     * Pixel block drawn under the highlighted skill or item entry, effectWidth by effectHeight,
     * filled once in initStep 8.
     */
    private int[] effectPixels;
    private int effectWidth;
    private int effectHeight;
    /**
     * Strip painted over the command bar during phase 2, allocated the first time a round starts.
     */
    private int[] fightBgPixels;
    private int fightBgWidth;
    private int fightBgHeight;
    /**
     * Item menu state: itemCursor indexes usableItems across pages, itemPage is itemCursor /
     * itemsPerPage, and itemPageCount is the page total.
     */
    private int itemCursor;
    private int itemCount;
    private int itemsPerPage;
    private int itemPage;
    private int itemPageCount;
    /**
     * Skill menu state, kept like the item fields: skillCursor indexes skillList across pages and
     * skillPage is skillCursor / skillsPerPage.
     */
    private int skillCursor;
    private int skillCount;
    private int skillsPerPage;
    private int skillPage;
    private int skillPageCount;
    /**
     * Choice made in the item or skill list, read when the target is confirmed and then set back
     * to null; fightStep 0 loads them again from the acting unit's actionId.
     */
    Item selectedItem;
    SkillData selectedSkill;
    /**
     * turnOrder rows hold {side, index in that side's array, sort key}; turnIndex walks them
     * during a round and turnCount equals allyCount + enemyCount.
     */
    int turnIndex;
    private int turnCount;
    int[][] turnOrder;
    /**
     * Frames left before dying monsters stop fading; set to 5 when a fade starts and counted down
     * in fightStep 2 while effectsActive is set.
     */
    private int pendingDelay;
    private boolean effectsActive;
    /**
     * unitFading marks enemies whose fade is drawn; unitShown marks targets the first hit reached;
     * unitDamaged marks damage entries that show digits rather than the miss sprite; statusLanded
     * records the second roll. All four are sized to the larger side.
     */
    private boolean[] unitFading;
    private boolean[] unitShown;
    private boolean[] unitDamaged;
    private boolean[] statusLanded;
    /**
     * Critical flag of the last resolved target; it picks the large digit sprite and the critical
     * message and raises numbers over monsters by 13 instead of 10.
     */
    private boolean lastCritical;
    /**
     * One row per damage entry: {value, x, y, digit count, frames left}. damageDigits holds the
     * digits from slot 1 upward, ones first, so a row has room for seven digits.
     */
    private int[][] damageLayout;
    private int[][] damageDigits;
    /**
     * showDamage turns on the number display when the animation ends; damageCount says how many
     * damageLayout rows are in use.
     */
    private boolean showDamage;
    private int damageCount;
    /**
     * Victory or wipeout lines and the index of the one being shown.
     */
    private int messageIndex;
    private Vector messages;
    /**
     * animTimer counts 15 frames down, then animFrame steps through 0 to 8; the enemy state icons
     * cycle and bob with them.
     */
    private int animTimer;
    private int animFrame;
    /**
     * Animation id of the current skill or item, used for the effect configuration and the
     * AnimationPlayer script.
     */
    private int effectId;
    /**
     * Loading step of run(); drawBackdrop also uses it as the height of its stripes.
     */
    private int initStep;
    /**
     * Set to 2 by both constructors, which makes drawBackdrop draw the loading stripes.
     */
    private int loadMode;
    /**
     * Full-screen pixel block drawn every third frame during the wipeout, created on entering
     * phase 4.
     */
    private int[] pixelsBuf;
    private int bufWidth;
    private int bufHeight;
    /**
     * Victory message index at which the second tune starts when the player advances.
     */
    public int messageDelay;
    /**
     * Frames since the wipeout began; the scene is painted for the first 8, pixelsBuf afterwards,
     * and the battle ends after 40.
     */
    private int introTimer;
    /**
     * Layout from measureLayout: charsPerLine is the number of list columns (1 or 2), visibleChars
     * how many characters of charWidth fit in 166 px.
     */
    private int charsPerLine;
    private int visibleChars;
    private int charWidth;
    /**
     * Third element of the party data, passed to playBgm as the battle music file.
     */
    private String backgroundName;
    /**
     * Marquee state for long descriptions: scrollOffset is the first character shown, scrollLeft
     * the blank character cells before it, and the two times pace the steps.
     */
    private int scrollOffset;
    private long lastScrollTime;
    private long scrollNow;
    private int scrollLeft;
    /**
     * Last highlighted list index; a change restarts the description marquee.
     */
    private int lastItemSel;
    /**
     * Per-enemy pixel copies drawn by the effect player and faded on death; an entry stays null
     * until an effect or a death loads it.
     */
    int[][] effectImages;
    /**
     * When set, each turn ends without the win and loss checks and rounds follow one another
     * without command input.
     */
    public boolean scripted;
    /**
     * Set false when the wipeout phase begins and true on victory.
     */
    public boolean survived;

    /**
     * Picks one of the teams with equal chance and measures the font; nothing is loaded until
     * run() starts. The upper 16 bits of the random int give 0 to 65535, so teams {3, 7} with a
     * draw of 40001 give index 1 and team 7.
     */
    public BattleScene(GameCanvas gc, Graphics g, int[] teams) {
        this.fightEnded = false;
        this.frameCounter = 0;
        this.initStep = 0;
        this.effectWidth = 73;
        this.effectHeight = 16;
        this.fightBgWidth = 176;
        this.fightBgHeight = 18;
        this.itemsPerPage = 6;
        this.skillsPerPage = 5;
        this.bufWidth = 176;
        this.bufHeight = 220;
        this.messageDelay = 0;
        this.introTimer = 0;
        this.survived = true;

        this.canvas = gc;
        this.graphics = g;
        this.iTeamNo = teams;
        // Published here so that loadMonster, called from run(), finds a scene to read resources
        // through.
        BattleScene.instance = this;
        this.loadMode = 2;
        this.teamNo = teams[(ScreenLayout.random.nextInt() >>> 16) % teams.length];
        this.measureLayout();
    }

    /**
     * Same setup, but the team is drawn by the weights in rates; rates must not be longer than
     * teams, since the weight loop indexes teams by the same position.
     */
    public BattleScene(GameCanvas gc, Graphics g, int[] teams, int[] rates) {
        this.fightEnded = false;
        this.frameCounter = 0;
        this.initStep = 0;
        this.effectWidth = 73;
        this.effectHeight = 16;
        this.fightBgWidth = 176;
        this.fightBgHeight = 18;
        this.itemsPerPage = 6;
        this.skillsPerPage = 5;
        this.bufWidth = 176;
        this.bufHeight = 220;
        this.messageDelay = 0;
        this.introTimer = 0;
        this.survived = true;

        this.canvas = gc;
        this.graphics = g;
        this.iTeamNo = teams;
        this.iRate = rates;
        BattleScene.instance = this;
        this.loadMode = 2;
        this.teamNo = this.pickTeamWeighted();
        this.measureLayout();
    }

    /**
     * Derives list layout from the width of one label in the current font. visibleChars becomes
     * the largest count with count * charWidth <= 166: for charWidth 12 the loop stops at 14 (168
     * px) and backs off to 13 (156 px).
     */
    private void measureLayout() {
        this.charWidth = this.graphics.getFont().stringWidth(GameStrings.oneLabel());
        this.graphics.getFont().getHeight();
        this.visibleChars = 0;
        while (this.visibleChars * this.charWidth <= 166) {
            ++this.visibleChars;
        }
        --this.visibleChars;
        // Two columns when four characters fit in 73 px, the highlight width: charWidth 12 gives
        // 48 px and two columns with 6 items and 5 skills per page, charWidth 19 gives 76 px and
        // one column with 3 of each.
        this.charsPerLine = ((this.charWidth << 2 > 73) ? 1 : 2);
        this.itemsPerPage = ((this.charsPerLine == 1) ? 3 : 6);
        this.skillsPerPage = ((this.charsPerLine == 1) ? 3 : 5);
        DataInputStream dis = null;
        InputStream is;
        if ((is = this.getClass().getResourceAsStream("/text/set")) == null) {
            return;
        }
        dis = new DataInputStream(is);
        try {
            dis.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Draws a team with chance proportional to its weight. Weights {10, 30, 60} sum to 100 and
     * form ranges [0,10), [10,40), [40,100); a roll of 45 lands in the third and returns
     * iTeamNo[2]. A single team is returned without a roll, and a zero weight sum falls back to
     * the first team.
     */
    private int pickTeamWeighted() {
        int iRndVal = 0;
        int iRateSum = 0;
        if (this.iTeamNo.length == 1) {
            return this.iTeamNo[0];
        }
        for (int i = 0; i < this.iRate.length; ++i) {
            iRateSum += this.iRate[i];
        }
        if (iRateSum == 0) {
            return this.iTeamNo[0];
        }
        iRndVal = (ScreenLayout.random.nextInt() >>> 16) % iRateSum;
        int iRndNoMin = 0;
        int iRndNoMax = 0;
        for (int j = 0; j < this.iRate.length; ++j) {
            iRndNoMax += this.iRate[j];
            if (iRndNoMin <= iRndVal && iRndVal < iRndNoMax) {
                return this.iTeamNo[j];
            }
            iRndNoMin = iRndNoMax;
        }
        return this.iTeamNo[0];
    }

    /**
     * Enters a phase and prepares its state; phases 1 and 2 reset cursors, active flags and turn
     * order on each entry, so every round goes through here.
     */
    private void setPhase(final byte b) {
        this.phase = b;
        switch (this.phase) {
            // Initial order for the loading pass: allies listed first with jittered speed, then
            // sorted fastest first.
            case 0: {
                this.autoMode = 0;
                this.sortOrder((byte)2);
                this.sortOrder((byte)0);
                this.redrawNeeded = true;
                this.drawMode = 0;
                return;
            }
            // Command input starts at the first ally that is both active and alive.
            case 1: {
                this.cursorIndex = 0;
                this.subMenu = 0;
                for (int i = 0; i < this.allyCount; ++i) {
                    // A unit whose effect list passes Buff.hasStunned(..., 4) is marked inactive
                    // and can neither be given nor play a turn this round.
                    this.allies[i].setActive(!Buff.hasStunned(this.allies[i].getEffectList(), 4));
                }
                for (int i = 0; i < this.enemyCount; ++i) {
                    this.enemies[i].setActive(!Buff.hasStunned(this.enemies[i].getEffectList(), 4));
                }
                this.allyFightCursor = 0;
                // When no ally can act, the round starts at once through phase 2.
                while (!isReady(this.allies[this.allyFightCursor]) || isDead(this.allies[this.allyFightCursor])) {
                    if (this.allyFightCursor == this.allyCount - 1) {
                        this.setPhase((byte)2);
                        break;
                    }
                    ++this.allyFightCursor;
                }
                this.updateStatusText();
                this.redrawNeeded = true;
                this.drawMode = 0;
                return;
            }
            // Start of a round: refresh stun flags, decide monster actions, build the turn order,
            // then begin with the event step.
            case 2: {
                for (int i = 0; i < this.allyCount; i++) {
                    BattleEffect ally = this.allies[i];
                    ally.setActive(!Buff.hasStunned(ally.getEffectList(), 4));
                    // an item chosen this round by a living ally that can act goes back to the inventory until it is really used
                    if (ally.isActive() && ally.getState() != 2 && ally.action == 2) {
                        Item item = CardLookup.getCard(ally.actionId);
                        this.inventory.addItem(item.itemId, 1);
                    }
                }
                for (int i = 0; i < this.enemyCount; i++) {
                    BattleEffect enemy = this.enemies[i];
                    enemy.setActive(!Buff.hasStunned(enemy.getEffectList(), 4));
                }
                // Playback starts from the first row of the order built below.
                this.turnIndex = 0;
                try {
                    // choose a skill and a target for every monster
                    for (int i = 0; i < this.enemyCount; i++) {
                        BattleEffect enemy = this.enemies[i];
                        int roll = (ScreenLayout.random.nextInt() >>> 16) % 100 + 1;
                        if (roll <= 0) {
                            enemy.action = 3;
                        }
                        else {
                            // Weighted skill choice: getSkillList holds the rates and
                            // getStatusList the skill ids at the same indexes. Rates {60, 30, 10}
                            // with a roll of 75 give ranges [0,60), [60,90), [90,100) and pick
                            // index 1. With all rates 0 index 0 is used.
                            Vector vector = enemy.owner.getSkillList();
                            int sum = 0;
                            int low = 0;
                            int now = 0;
                            for (int k = 0; k < vector.size(); k++) {
                                sum += ((Integer)vector.elementAt(k)).intValue();
                            }
                            int choice = 0;
                            if (sum != 0) {
                                int targetIndex = (ScreenLayout.random.nextInt() >>> 16) % sum;
                                for (int k = 0; k < vector.size(); k++) {
                                    now += ((Integer)vector.elementAt(k)).intValue();
                                    if (low <= targetIndex && targetIndex < now) {
                                        choice = k;
                                        break;
                                    }
                                    low = now;
                                }
                            }
                            // The chosen skill's attackPower is its target mode; single-target
                            // modes pick a slot with pickTargetSlot, all-target modes use 0, and
                            // other modes keep the previous targetIndex.
                            SkillData t = new SkillData(Integer.parseInt((String)enemy.owner.getStatusList().elementAt(choice)));
                            enemy.actionId = t.skillId;
                            switch (t.attackPower) {
                                case 1: {
                                    enemy.targetIndex = pickTargetSlot(this.allies);
                                    break;
                                }
                                case 2: {
                                    enemy.targetIndex = 0;
                                    break;
                                }
                                case 5: {
                                    enemy.targetIndex = pickTargetSlot(this.enemies);
                                    break;
                                }
                                case 6: {
                                    enemy.targetIndex = 0;
                                    break;
                                }
                            }
                            // Index 0 is the monster's first skill, which loadMonster also stores
                            // as its rank, so it plays as a plain attack (action 0); any other
                            // choice is a skill (action 1).
                            if (choice == 0) {
                                enemy.action = 0;
                            }
                            else {
                                enemy.action = 1;
                            }
                        }
                    }
                    // priority 1 to 49 lists allies first and 50 to 100 monsters first; the
                    // listing only decides speed ties, because the later bubble sort keeps equal
                    // keys in place. priority 1 to 9, 9 rounds in 100, instead scatters units over
                    // random slots without sorting.
                    int priority = (ScreenLayout.random.nextInt() >>> 16) % 100 + 1;

                    if (priority < 50) {
                        this.sortOrder((byte)2);
                    }
                    else {
                        this.sortOrder((byte)3);
                    }
                    if (priority < 10) {
                        this.sortOrder((byte)1);
                    }
                    else {
                        this.sortOrder((byte)0);
                    }
                    if (this.fightBgPixels == null) {
                        this.fightBgPixels = newPixels(this.fightBgWidth, this.fightBgHeight, 1426063360);
                    }
                }
                catch (Exception e) {
                    System.err.println("init fight action err!");
                    e.printStackTrace();
                }
                // Events run before the first turn of each round.
                this.fightStep = 4;
                // A party escape skips to its result message for 500 ms; on failure autoMode 2
                // makes every ally sit out the rest of this round.
                if (this.escapeRequested) {
                    this.startTime = System.currentTimeMillis();
                    this.fightStep = 5;
                    if (this.escaped) {
                        this.message = GameStrings.escapeSucceededMessage();
                    }
                    else {
                        this.message = GameStrings.escapeFailedMessage();
                        this.autoMode = 2;
                    }
                }
                return;
            }
            // Victory: builds the message lines, rolls loot, hands out rewards and switches living
            // allies to their victory sprites.
            case 3: {
                if (this.messages == null) {
                    this.messages = new Vector();
                }
                this.messages.addElement(GameStrings.battleWonLabel());
                int iTotalSpdBon = 0;
                int iTotalExpBon = 0;
                for (int i = 0; i < this.enemyCount; ++i) {
                    if (isDead(this.enemies[i])) {
                        // getItemList holds pairs {item id, chance per 1000}; a roll of 1 to 1000
                        // at or under the chance awards one of the item, so a chance of 250
                        // succeeds on 250 of 1000 rolls.
                        for (int j = 0; j < this.enemies[i].owner.getItemList().size(); j += 2) {
                            final int iItemId = Integer.parseInt((String)this.enemies[i].owner.getItemList().elementAt(j));
                            final int iProbability = Integer.parseInt((String)this.enemies[i].owner.getItemList().elementAt(j + 1));
                            int t = (ScreenLayout.random.nextInt() >>> 16) % 1000 + 1;
                            if (t <= iProbability) {
                                this.messages.addElement(GameStrings.receivedLabel() + CardLookup.getCard(iItemId).name);
                                this.inventory.addItem(iItemId, 1);
                            }
                        }
                        // iTotalSpdBon sums the defeated monsters' getExp and iTotalExpBon their
                        // getGold; loadMonster stored both scaled to two thirds.
                        iTotalSpdBon += this.enemies[i].owner.getExp();
                        iTotalExpBon += this.enemies[i].owner.getGold();
                    }
                }
                this.messages.addElement(GameStrings.receivedLabel() + GameStrings.experienceGainLabel() + iTotalSpdBon);
                this.messages.addElement(GameStrings.receivedLabel() + GameStrings.goldGainLabel() + iTotalExpBon);
                // Each ally below its maximum level gains the full experience, fallen ones
                // included, and applyGrowth may append level messages for any ally.
                for (int i = 0; i < this.allyCount; ++i) {
                    if (this.allies[i].owner.getLevel() < this.allies[i].owner.getMaxLevel()) {
                        this.allies[i].owner.setExp(this.allies[i].owner.getExp() + iTotalSpdBon);
                    }
                    HitCalculator.applyGrowth(this.allies[i].owner, this.messages);
                }
                this.inventory.addPoints(iTotalExpBon);
                this.messageIndex = 0;

                for (int i = 0; i < this.allyCount; ++i) {
                    if (!isDead(this.allies[i])) {
                        // Clearing the field makes loadSprite build a new sprite from skillA
                        // instead of returning the old one.
                        this.allies[i].sprite = null;
                        this.allies[i].sprite = loadSprite(this.allies[i].sprite, "battle/effect/", this.allies[i].owner.skillA, this.allies[i].getSpriteWidth(), this.allies[i].getSpriteHeight());
                        this.allies[i].sprite.setPosition(this.allies[i].getPositionX(), this.allies[i].getPositionY());
                    }
                }

                // The victory tune plays once (loop count 1).
                this.playBgm("2201004.mid", 1);
                this.survived = true;
                return;
            }
            // Wipeout: one message and the full-screen overlay; updateFrame ends the battle after
            // 40 frames.
            case 4: {
                if (this.messages == null) {
                    this.messages = new Vector();
                }
                this.messages.addElement(GameStrings.wipeoutMessage());
                this.messageIndex = 0;
                this.introTimer = 0;
                if (this.pixelsBuf == null) {
                    this.pixelsBuf = newPixels(this.bufWidth, this.bufHeight, 1426063360);
                }
                this.survived = false;
                break;
            }
            default: {}
        }
    }

    /**
     * Builds an ally entry for each active hero of the roster, in roster order. Positions come
     * from slots by party size, e.g. two heroes stand at x 31 and 91, y 114, plus the offsets;
     * slots only covers one to three heroes. getStatRow supplies sprite width and height in slots
     * 0 and 1 and four position values in slots 2 to 5, shifted as x, y, x, y.
     */
    private void buildAllies() {
        final Vector party = RPGMIDlet.instance.roster.heroes;
        final Vector living = new Vector();
        this.allyCount = 0;
        for (int i = 0; i < party.size(); ++i) {
            final Hero cp;
            if ((cp = (Hero)party.elementAt(i)).isActive()) {
                living.addElement(cp);
            }
        }
        this.allyCount = living.size();
        int[] slots;
        switch (this.allyCount) {
            case 1: {
                slots = new int[] { 61, 114 };
                break;
            }
            case 2: {
                slots = new int[] { 31, 114, 91, 114 };
                break;
            }
            case 3: {
                slots = new int[] { 1, 114, 61, 114, 121, 114 };
                break;
            }
            default: {
                slots = null;
                break;
            }
        }
        this.allies = new BattleEffect[this.allyCount];
        for (int i = 0; i < this.allyCount; ++i) {
            this.allies[i] = new BattleEffect();
            this.allies[i].owner = (Hero)living.elementAt(i);
            final int[] iStatusValue = this.allies[i].owner.getStatRow();
            this.allies[i].setSide(0);
            this.allies[i].setPositionX(slots[i * 2] + ScreenLayout.offsetX);
            this.allies[i].setPositionY(slots[i * 2 + 1] + ScreenLayout.offsetY);
            this.allies[i].setValues(new int[] { iStatusValue[2] + ScreenLayout.offsetX, iStatusValue[3] + ScreenLayout.offsetY, iStatusValue[4] + ScreenLayout.offsetX, iStatusValue[5] + ScreenLayout.offsetY });
            this.allies[i].setSpriteWidth(iStatusValue[0]);
            this.allies[i].setSpriteHeight(iStatusValue[1]);
            this.allies[i].updateSprite();
        }
    }

    /**
     * Lists every inventory slot whose item has category 5 and usage 0 or 1, with its count. Pages
     * round up: 7 items at 6 per page give 7 / 6 = 1 plus 1 for the remainder, 2 pages. With
     * nothing usable the cursor and page fields keep their old values and the menu draws no
     * entries.
     */
    private void refreshItemList() {
        try {
            final Vector itemSlots = this.inventory.getSlots();
            this.usableItems.removeAllElements();
            this.itemCounts.removeAllElements();
            for (int i = 0; i < itemSlots.size(); ++i) {
                final int[] slot = (int[])itemSlots.elementAt(i);
                final Item item = CardLookup.getCard(slot[0]);
                if (item.category == 5 && (item.usage == 0 || item.usage == 1)) {
                    this.usableItems.addElement(item);
                    this.itemCounts.addElement(new Integer(slot[1]));
                }
            }
            if (this.usableItems.size() > 0) {
                this.itemCursor = 0;
                this.itemCount = this.usableItems.size();
                this.itemPage = 0;
                this.itemPageCount = this.usableItems.size() / this.itemsPerPage;
                if (this.usableItems.size() % this.itemsPerPage > 0) {
                    ++this.itemPageCount;
                }
            }
        }
        catch (Exception ex) {
            for (int i = 0; i < this.usableItems.size(); ++i) {
                System.err.println("vCanUseItem.elementAt(" + i + ") = " + ((Item)this.usableItems.elementAt(i)).name);
            }
            System.err.println("iSelectItemIndex = " + this.itemCursor);
            System.err.println("iSelectItemMax = " + this.itemCount);
            System.err.println("iCurrItemPageNo = " + this.itemPage);
            System.err.println("iMaxItemPageNum = " + this.itemPageCount);
            ex.printStackTrace();
        }
    }

    /**
     * Loads what the active unit's effect needs before playback. Slot 0 of the configuration is an
     * int array: [0] frame count, [1][2] and [3][4] frame sizes of sprites A and B, [5][6] bounds,
     * [7] anchor, [8] the value passed to loadMonsterPixels; slots 1 and 2 name the effect and
     * weapon images.
     */
    private void applyEffect() {
        final EffectLoader efCfg = new EffectLoader();
        final Vector cfg = efCfg.loadEffectCollection(this.effectId);
        final int[] frame = (int[])cfg.elementAt(0);
        this.actionFrames = frame[0];
        this.activeUnit.setBounds(frame[5] + ScreenLayout.offsetX, frame[6] + ScreenLayout.offsetY);
        this.activeUnit.setAnchor(frame[7]);
        this.effectSpriteA = loadSprite(this.effectSpriteA, "battle/effect/", (String)cfg.elementAt(1), frame[1], frame[2]);

        if (this.activeUnit.getSide() == 0) {
            String weapon = (String)cfg.elementAt(2);
            // An ally using an item shows its owner's accessory image in place of the configured
            // weapon; an empty name loads no second sprite.
            if (this.activeUnit.action == 2) {
                weapon = this.activeUnit.owner.accessory;
            }
            if (!weapon.equals("")) {
                this.effectSpriteB = loadSprite(this.effectSpriteB, "battle/effect/", weapon, frame[3], frame[4]);
            }
        }
        else if (this.activeUnit.getSide() == 1) {
            // A monster's effect uses sprites from the targeted allies' armor images: one for a
            // single-ally action, one per ally for an all-ally action.
            if (this.monsterEffects == null) {
                this.monsterEffects = new Sprite[this.allyCount];
            }
            switch (this.actionType) {
                case 1: {
                    this.monsterEffects[0] = loadSprite(this.monsterEffects[0], "battle/effect/", this.allies[this.activeUnit.targetIndex].owner.armor, this.allies[this.activeUnit.targetIndex].getSpriteWidth(), this.allies[this.activeUnit.targetIndex].getSpriteHeight());
                    break;
                }
                case 2: {
                    for (int i = 0; i < this.monsterEffects.length; ++i) {
                        this.monsterEffects[i] = loadSprite(this.monsterEffects[i], "battle/effect/", this.allies[i].owner.armor, this.allies[i].getSpriteWidth(), this.allies[i].getSpriteHeight());
                    }
                    break;
                }
            }
        }
        // Each living enemy gets a fresh pixel copy for the effect; a non-zero frame[8] turns it
        // into a one-value silhouette through tintPixels.
        for (int i = 0; i < this.enemyCount; ++i) {
            if (!isDead(this.enemies[i])) {
                this.effectImages[i] = this.loadMonsterPixels(this.enemies[i], this.enemies[i].owner.skillC, frame[8]);
            }
        }
        AnimationPlayer.getInstance().loadScript(this.effectId);
    }

    /**
     * Resolves hits before the animation plays, so the results are ready when it ends. It clears
     * the flags, runs resolveFirstHit per target, records whether it landed, whether it was
     * critical and whether the second roll landed, and lays out one damage entry per target.
     */
    private void prepareAction() {
        for (int i = 0; i < this.unitShown.length; ++i) {
            this.unitShown[i] = false;
        }
        for (int i = 0; i < this.unitDamaged.length; ++i) {
            this.unitDamaged[i] = false;
        }
        this.damageCount = 0;
        switch (this.actionType) {
            case 1:
            // Single ally target: one entry in row 0.
            case 3: {
                this.actionHelper.resolveFirstHit(this.activeUnit, this.allies[this.activeUnit.targetIndex]);
                this.unitShown[this.damageCount] = this.actionHelper.isHitFirst();
                this.unitDamaged[this.damageCount] = this.actionHelper.isHitFirst();
                this.lastCritical = this.actionHelper.isCritical();
                this.statusLanded[this.damageCount] = this.actionHelper.isHitSecond();
                this.addDamageNumber(this.damageCount, this.actionHelper.getDamageDealt(), this.allies[this.activeUnit.targetIndex].sprite, 0);
                this.damageCount = 1;
                break;
            }
            case 2:
            case 4: {
                // unitShown and statusLanded are indexed by ally slot while damage rows are
                // numbered in order of creation; type 2 gives only living allies a row, type 4
                // gives every ally one.
                for (int i = 0; i < this.allyCount; ++i) {
                    this.actionHelper.resolveFirstHit(this.activeUnit, this.allies[i]);
                    this.unitShown[i] = this.actionHelper.isHitFirst();
                    this.unitDamaged[this.damageCount] = this.actionHelper.isHitFirst();
                    this.lastCritical = this.actionHelper.isCritical();
                    this.statusLanded[i] = this.actionHelper.isHitSecond();
                    if (this.actionType == 2) {
                        if (!isDead(this.allies[i])) {
                            this.addDamageNumber(this.damageCount, this.actionHelper.getDamageDealt(), this.allies[i].sprite, 0);
                            ++this.damageCount;
                        }
                    }
                    else if (this.actionType == 4) {
                        this.addDamageNumber(this.damageCount, this.actionHelper.getDamageDealt(), this.allies[i].sprite, 0);
                        ++this.damageCount;
                    }
                }
                break;
            }
            case 5: {
                this.actionHelper.resolveFirstHit(this.activeUnit, this.enemies[this.activeUnit.targetIndex]);
                this.unitShown[this.damageCount] = this.actionHelper.isHitFirst();
                this.unitDamaged[this.damageCount] = this.actionHelper.isHitFirst();
                this.lastCritical = this.actionHelper.isCritical();
                this.statusLanded[this.damageCount] = this.actionHelper.isHitSecond();
                this.addDamageNumber(this.damageCount, this.actionHelper.getDamageDealt(), this.enemies[this.activeUnit.targetIndex].sprite, 1);
                this.damageCount = 1;
                break;
            }
            case 6: {
                // Only visible enemies are hit; hidden ones get no row.
                for (int i = 0; i < this.enemyCount; ++i) {
                    if (this.enemies[i].sprite.isVisible()) {
                        this.actionHelper.resolveFirstHit(this.activeUnit, this.enemies[i]);
                        this.unitShown[i] = this.actionHelper.isHitFirst();
                        this.unitDamaged[this.damageCount] = this.actionHelper.isHitFirst();
                        this.lastCritical = this.actionHelper.isCritical();
                        this.statusLanded[i] = this.actionHelper.isHitSecond();
                        this.addDamageNumber(this.damageCount, this.actionHelper.getDamageDealt(), this.enemies[i].sprite, 1);
                        ++this.damageCount;
                    }
                }
                break;
            }
        }
        // An attack announces only criticals, a skill always shows its name; items leave the
        // message as it was.
        if (this.activeUnit.action == 0) {
            if (this.lastCritical) {
                this.message = GameStrings.criticalHitLabel();
            }
        }
        else if (this.activeUnit.action == 1) {
            final SkillData t = new SkillData(this.activeUnit.actionId);
            this.message = t.name;
        }
    }

    /**
     * Places damage entry i centred over a sprite and splits the absolute value into digits: 345
     * gives digits[1]=5, [2]=4, [3]=3 and count 3. Landed entries get 12 frames for one or two
     * digits and 14 for three or four; misses get 12. x then moves right by count*7/2, 10 px for 3
     * digits, since digits are drawn leftwards from it. way 0 puts the number 15 px below an
     * ally's top, way 1 10 px or, on a critical, 13 px above a monster.
     */
    private void addDamageNumber(final int i, final int damage, final Sprite sprite, final int way) {
        final int x = sprite.getX() + sprite.getWidth() / 2;
        final int y = sprite.getY();
        this.damageLayout[i][0] = damage;
        this.damageLayout[i][1] = x;
        this.damageLayout[i][2] = y;
        this.damageLayout[i][3] = 0;
        int d = Math.abs(damage);
        // split the value into digits, counted in slot 3
        do {
            ++this.damageLayout[i][3];
            this.damageDigits[i][this.damageLayout[i][3]] = d % 10;
        } while ((d /= 10) > 0);
        // unitDamaged[i] must be set before this call because it chooses between the hit and miss
        // timings.
        if (this.unitDamaged[i]) {
            switch (this.damageLayout[i][3]) {
                case 1: {
                    this.damageLayout[i][4] = 12;
                    break;
                }
                case 2: {
                    this.damageLayout[i][4] = 12;
                    break;
                }
                case 3: {
                    this.damageLayout[i][4] = 14;
                    break;
                }
                case 4: {
                    this.damageLayout[i][4] = 14;
                    break;
                }
            }
        }
        else {
            this.damageLayout[i][4] = 12;
        }
        this.damageLayout[i][1] += this.damageLayout[i][3] * 7 / 2;
        if (way == 0) {
            this.damageLayout[i][2] += 15;
        }
        else if (way == 1) {
            this.damageLayout[i][2] -= (this.lastCritical ? 13 : 10);
        }
    }

    /**
     * Applies the second stage of an action after its numbers have finished: resolveSecondHit on
     * each target the first hit reached, then a sprite refresh. Types 3 and 4 only refresh fallen
     * allies. A monster that ends in state 2 starts its death fade: an untinted pixel copy,
     * unitFading set and 5 frames on pendingDelay.
     */
    private void applyActionResult() {
        switch (this.actionType) {
            case 1: {
                if (this.unitShown[0]) {
                    this.actionHelper.resolveSecondHit(this.activeUnit, this.allies[this.activeUnit.targetIndex]);
                }
                this.allies[this.activeUnit.targetIndex].updateSprite();
                break;
            }
            case 2: {
                for (int i = 0; i < this.allyCount; ++i) {
                    if (!isDead(this.allies[i])) {
                        if (this.unitShown[i]) {
                            this.actionHelper.resolveSecondHit(this.activeUnit, this.allies[i]);
                        }
                        this.allies[i].updateSprite();
                    }
                }
                break;
            }
            case 3: {
                if (!isDead(this.allies[this.activeUnit.targetIndex])) {
                    break;
                }
                this.allies[this.activeUnit.targetIndex].updateSprite();
                break;
            }
            case 4: {
                for (int i = 0; i < this.allyCount; ++i) {
                    if (isDead(this.allies[i])) {
                        this.allies[i].updateSprite();
                    }
                }
                break;
            }
            case 5: {
                if (this.unitShown[0]) {
                    this.actionHelper.resolveSecondHit(this.activeUnit, this.enemies[this.activeUnit.targetIndex]);
                }
                this.enemies[this.activeUnit.targetIndex].updateSprite();
                if (!isDead(this.enemies[this.activeUnit.targetIndex])) {
                    break;
                }
                this.effectImages[this.activeUnit.targetIndex] = this.loadMonsterPixels(this.enemies[this.activeUnit.targetIndex], this.enemies[this.activeUnit.targetIndex].owner.skillC, 0);
                this.pendingDelay = 5;
                this.unitFading[this.activeUnit.targetIndex] = true;
                this.effectsActive = true;
                break;
            }
            case 6: {
                for (int i = 0; i < this.enemyCount; ++i) {
                    if (!isDead(this.enemies[i])) {
                        if (this.unitShown[i]) {
                            this.actionHelper.resolveSecondHit(this.activeUnit, this.enemies[i]);
                        }
                        this.enemies[i].updateSprite();
                        if (isDead(this.enemies[i])) {
                            this.effectImages[i] = this.loadMonsterPixels(this.enemies[i], this.enemies[i].owner.skillC, 0);
                            this.pendingDelay = 5;
                            this.unitFading[i] = true;
                            this.effectsActive = true;
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Victory test by visibility, so monsters hidden after fleeing count as gone.
     */
    private boolean noEnemiesVisible() {
        for (int i = 0; i < this.enemyCount; ++i) {
            if (this.enemies[i].sprite.isVisible()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Loss test: every ally in state 2.
     */
    private boolean allAlliesDown() {
        for (int i = 0; i < this.allyCount; ++i) {
            if (!isDead(this.allies[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * animFrame advances once per 15 calls, at least 495 ms apart given the 33 ms sleep, and wraps
     * after 8.
     */
    private void tickAnimation() {
        --this.animTimer;
        if (this.animTimer == 0) {
            this.animTimer = 15;
            this.animFrame = (this.animFrame + 1) % 9;
        }
    }

    /**
     * Sets message from the menu level: the prompt with the ally's name, the target's name or
     * group label, or the highlighted entry's description. An empty list leaves the message
     * unchanged.
     */
    private void updateStatusText() {
        switch (this.subMenu) {
            case 0: {
                this.message = this.allies[this.allyFightCursor].owner.getName() + GameStrings.actionLabel();
                break;
            }
            case 1: {
                switch (this.actionType) {
                    case 1:
                    case 3: {
                        this.message = GameStrings.targetLabel() + this.allies[this.enemyCursor].owner.getName();
                        break;
                    }
                    case 2:
                    case 4: {
                        this.message = GameStrings.weAllLabel();
                        break;
                    }
                    case 5: {
                        this.message = this.enemies[this.enemyCursor].owner.getName();
                        break;
                    }
                    case 6: {
                        this.message = GameStrings.allEnemiesLabel();
                        break;
                    }
                }
                break;
            }
            case 2: {
                if (this.skillList.size() > 0) {
                    this.message = ((SkillData)this.skillList.elementAt(this.skillCursor)).description;
                    break;
                }
                break;
            }
            case 3: {
                if (this.usableItems.size() > 0) {
                    this.message = ((Item)this.usableItems.elementAt(this.itemCursor)).description;
                    break;
                }
                break;
            }
        }
    }

    /**
     * Draws 22 black stripes 10 px apart whose height equals initStep, so the screen darkens as
     * loading advances; at step 10 the stripes cover the full 220 px.
     */
    private void drawBackdrop() {
        if (this.loadMode != 1) {
            if (this.loadMode == 2) {
                this.graphics.setColor(0);
                for (int i = 0; i < 22; ++i) {
                    this.graphics.fillRect(ScreenLayout.originX, ScreenLayout.originY + i * 10, 176, this.initStep);
                }
            }
        }
    }

    /**
     * Draws one frame in a fixed order: scene, units, command bar, message box, selection fingers,
     * effect and numbers, status area, particles and border. Later parts cover earlier ones.
     */
    final void paintFrame() {
        this.paintBackground();
        this.paintAllies();
        this.paintEnemies();
        this.paintCommandBar();
        // message line
        if (this.phase == 1) {
            this.paintMessageBox();
            this.graphics.setColor(16777215);
            switch (this.subMenu) {
                case 0:
                case 1: {
                    this.graphics.drawString(this.message, ScreenLayout.messageBox[2], ScreenLayout.messageBox[3], Graphics.TOP | Graphics.HCENTER);
                    break;
                }
                case 2:
                case 3: {
                    // long descriptions scroll from right to left
                    int length;
                    // With visibleChars 13 and a 20-character text, the text waits 2 s at offset
                    // 0, then drops one character every 300 ms; it starts 80 px left of the box
                    // centre plus scrollLeft blank cells. Offsets 20 to 22 show nothing, and at 23
                    // scrollLeft becomes 12 so the text re-enters from the right one cell per
                    // step.
                    if ((length = this.message.length()) <= this.visibleChars) {
                        this.graphics.drawString(this.message, ScreenLayout.messageBox[2], ScreenLayout.messageBox[3], Graphics.TOP | Graphics.HCENTER);
                    }
                    else if (length - this.scrollOffset >= this.visibleChars) {
                        this.graphics.drawSubstring(this.message, this.scrollOffset, this.visibleChars - this.scrollLeft, ScreenLayout.messageBox[2] - 80 + this.scrollLeft * this.charWidth, ScreenLayout.messageBox[3], Graphics.TOP | Graphics.LEFT);
                    }
                    else if (this.scrollOffset < length) {
                        this.graphics.drawSubstring(this.message, this.scrollOffset, length - this.scrollOffset - this.scrollLeft, ScreenLayout.messageBox[2] - 80 + this.scrollLeft * this.charWidth, ScreenLayout.messageBox[3], Graphics.TOP | Graphics.LEFT);
                    }
                    this.scrollNow = System.currentTimeMillis();
                    // The pause is 2000 ms while the text sits at offset 0 with no blank cells,
                    // 300 ms otherwise.
                    if (this.scrollNow - this.lastScrollTime > 300 + (this.scrollOffset == 0 ? (this.scrollLeft == 0 ? 1700 : 0) : 0)) {
                        this.lastScrollTime = this.scrollNow;
                        if (--this.scrollLeft < 0) {
                            this.scrollLeft = 0;
                            ++this.scrollOffset;
                        }
                        if (this.scrollOffset >= length + 3) {
                            this.scrollOffset = 0;
                            this.scrollLeft = this.visibleChars - 1;
                        }
                    }
                    break;
                }
            }
        }
        else if (this.phase == 2) {
            // During playback the critical or skill-name message stays until the last animation
            // frame.
            if (this.fightStep == 2) {
                if (this.activeUnit.action == 0) {
                    if (this.lastCritical && this.actionFrames > 1) {
                        this.paintMessageBox();
                        this.graphics.setColor(16764057);
                        this.graphics.drawString(this.message, ScreenLayout.messageBox[2], ScreenLayout.messageBox[3], Graphics.TOP | Graphics.HCENTER);
                    }
                }
                else if (this.activeUnit.action == 1 && this.actionFrames > 1) {
                    this.paintMessageBox();
                    this.graphics.setColor(16776960);
                    this.graphics.drawString(this.message, ScreenLayout.messageBox[2], ScreenLayout.messageBox[3], Graphics.TOP | Graphics.HCENTER);
                }
            }
            else if (this.fightStep == 5 && this.endTime - this.startTime < 500L) {
                this.paintMessageBox();
                this.graphics.setColor(16777215);
                this.graphics.drawString(this.message, ScreenLayout.messageBox[2], ScreenLayout.messageBox[3], Graphics.TOP | Graphics.HCENTER);
            }
        }
        else if (this.phase == 3 || this.phase == 4) {
            this.paintMessageBox();
            this.graphics.setColor(16777215);
            if (this.messages.size() > 0 && this.messageIndex < this.messages.size()) {
                this.graphics.drawString((String)this.messages.elementAt(this.messageIndex), ScreenLayout.messageBox[2], ScreenLayout.messageBox[3], Graphics.TOP | Graphics.HCENTER);
            }
        }
        // selection fingers
        if (this.phase == 1) {
            switch (this.subMenu) {
                case 0: {
                    this.drawFinger(this.allies[this.allyFightCursor].sprite, false, 0, 0);
                    break;
                }
                case 1: {
                    this.drawFinger(this.allies[this.allyFightCursor].sprite, true, 0, 0);
                    switch (this.actionType) {
                        case 1:
                        case 3: {
                            this.drawFinger(this.allies[this.enemyCursor].sprite, false, -5, 5);
                            break;
                        }
                        case 2:
                        case 4: {
                            for (int i = 0; i < this.allyCount; ++i) {
                                this.drawFinger(this.allies[i].sprite, false, -5, 5);
                            }
                            break;
                        }
                        case 5: {
                            this.drawFinger(this.enemies[this.enemyCursor].sprite, false, 0, 15);
                            break;
                        }
                        case 6: {
                            for (int i = 0; i < this.enemyCount; ++i) {
                                if (!isDead(this.enemies[i]) && this.enemies[i].sprite.isVisible()) {
                                    this.drawFinger(this.enemies[i].sprite, false, 0, 15);
                                }
                            }
                            break;
                        }
                    }
                    break;
                }
                case 2: {
                    this.drawFinger(this.allies[this.allyFightCursor].sprite, false, 0, 0);
                    break;
                }
                case 3: {
                    this.drawFinger(this.allies[this.allyFightCursor].sprite, false, 0, 0);
                    break;
                }
            }
        }
        // action animation, damage numbers and dying monsters
        if (this.phase == 2) {
            // The effect player gets the acting unit's index and the first-hit flags so it can
            // draw the hits.
            if (this.activeSide == 0) {
                if (this.actionFrames > 0) {
                    AnimationPlayer.getInstance().paintAllyAction(this.graphics, this.effectId, this.actionFrames, this.turnOrder[this.turnIndex][1], this.activeUnit.targetIndex, this.allies, this.enemies, this.effectSpriteB, this.effectSpriteA, this.effectImages, this.unitShown);
                }
            }
            else if (this.activeSide == 1 && this.actionFrames > 0) {
                AnimationPlayer.getInstance().paintEnemyAction(this.graphics, this.actionFrames, this.turnOrder[this.turnIndex][1], this.activeUnit.targetIndex, this.allies, this.enemies, this.monsterEffects, this.effectSpriteA, this.effectImages, this.unitShown);
            }
            // Non-negative values use whiteNumberMedium, negative ones greenNumberMedium, and a
            // critical switches to whiteNumberLarge. frameTable gives each digit's lift in steps
            // of 3 px: two digits with 9 frames left get {3, 2}, raising the ones digit 9 px and
            // the tens 6 px. Where the table has no entry the row is skipped that frame, as for a
            // one-digit hit on its first frame of 12.
            if (this.showDamage) {
                for (int i = 0; i < this.damageCount; ++i) {
                    if (this.unitDamaged[i]) {
                        final int[] layout = this.damageLayout[i];
                        final int[] digits = this.damageDigits[i];
                        Sprite digitSprite = null;
                        if (layout[0] >= 0) {
                            digitSprite = this.whiteNumberMedium;
                        }
                        else if (layout[0] < 0) {
                            digitSprite = this.greenNumberMedium;
                        }
                        if (this.lastCritical) {
                            digitSprite = this.whiteNumberLarge;
                        }
                        int[] bounce;
                        if ((bounce = frameTable(layout[3], layout[4])) != null) {
                            // Digit k is drawn k sprite widths left of the anchor, so the ones
                            // digit sits rightmost.
                            for (int k = layout[3]; k >= 1; --k) {
                                final int offset = digitSprite.getWidth() * k;
                                drawNumber(this.graphics, digitSprite, digits[k], layout[1] - offset, layout[2] - bounce[k - 1] * 3, 0, 24);
                            }
                        }
                    }
                    else {
                        final int[] layout = this.damageLayout[i];
                        int[] bounce;
                        // Misses use row 0 of frameTable and the miss sprite centred on the
                        // anchor.
                        if ((bounce = frameTable(0, layout[4])) != null) {
                            this.missSprite.setPosition(layout[1] - this.missSprite.getWidth() / 2, layout[2] - bounce[0] * 3);
                            this.missSprite.paint(this.graphics);
                        }
                    }
                }
            }
            // A fading enemy loses 50 alpha per frame: 255 becomes 205, 155, 105, 55, 5, then 0.
            for (int i = 0; i < this.enemyCount; ++i) {
                if (this.unitFading[i]) {
                    this.effectImages[i] = fadePixels(this.effectImages[i], 50);
                    this.graphics.drawRGB(this.effectImages[i], 0, this.enemies[i].sprite.getWidth(), this.enemies[i].sprite.getX(), this.enemies[i].sprite.getY(), this.enemies[i].sprite.getWidth(), this.enemies[i].sprite.getHeight(), true);
                }
            }
        }
        // status panel, skill list or item list
        if (this.redrawNeeded) {
            this.stateBg.setPosition(ScreenLayout.stateBgX, ScreenLayout.stateBgY);
            this.stateBg.paint(this.graphics);
            switch (this.drawMode) {
                case 0: {
                    // getLuckBonus serves as current HP and getResistBonus as current MP; each
                    // ally column is 60 px wide, and clampStats runs before the values are read.
                    for (int i = 0; i < this.allyCount; ++i) {
                        this.allies[i].clampStats();
                        final Hero hero = this.allies[i].owner;
                        final int offset = i * 60;
                        this.allies[i].portrait = loadSprite(this.allies[i].portrait, "battle/", hero.face, 54, 29);
                        // Portrait frame by state: 0 uses frame 0, 1 frame 2, 2 (fallen) frame 3,
                        // and 3, set when an ally pays for a skill, frame 1.
                        switch (this.allies[i].getState()) {
                            case 0: {
                                this.allies[i].portrait.setFrame(0);
                                break;
                            }
                            case 1: {
                                this.allies[i].portrait.setFrame(2);
                                break;
                            }
                            case 2: {
                                this.allies[i].portrait.setFrame(3);
                                break;
                            }
                            case 3: {
                                this.allies[i].portrait.setFrame(1);
                                break;
                            }
                        }
                        this.allies[i].portrait.setPosition(ScreenLayout.statusPanel[0] + offset, ScreenLayout.statusPanel[1]);
                        this.allies[i].portrait.paint(this.graphics);
                        this.hpBar.setPosition(ScreenLayout.statusPanel[2] + offset, ScreenLayout.statusPanel[3]);
                        this.hpBar.paint(this.graphics);
                        drawNumber(this.graphics, this.whiteNumberSmall, hero.getLuckBonus(), ScreenLayout.statusPanel[4] + offset, ScreenLayout.statusPanel[5], -1, 24);
                        drawNumber(this.graphics, this.whiteNumberSmall, this.allies[i].getMaxHp(), ScreenLayout.statusPanel[6] + offset, ScreenLayout.statusPanel[7], -1, 24);
                        drawGauge(this.graphics, this.barRed, hero.getLuckBonus(), this.allies[i].getMaxHp(), ScreenLayout.statusPanel[8] + offset, ScreenLayout.statusPanel[9], 52);
                        drawNumber(this.graphics, this.whiteNumberSmall, hero.getResistBonus(), ScreenLayout.statusPanel[10] + offset, ScreenLayout.statusPanel[11], -1, 24);
                        drawNumber(this.graphics, this.whiteNumberSmall, this.allies[i].getMaxMp(), ScreenLayout.statusPanel[12] + offset, ScreenLayout.statusPanel[13], -1, 24);
                        drawGauge(this.graphics, this.barBlue, hero.getResistBonus(), this.allies[i].getMaxMp(), ScreenLayout.statusPanel[14] + offset, ScreenLayout.statusPanel[15], 52);
                        Vector states;
                        if ((states = this.allies[i].getEffectList()) != null) {
                            // State icons overlap at half an icon width each, over the portrait.
                            for (int k = 0; k < states.size(); ++k) {
                                Buff buff;
                                if ((buff = (Buff)states.elementAt(k)) != null && buff.iconFrame >= 0) {
                                    this.stateIcon.setFrame(buff.iconFrame);
                                    this.stateIcon.setPosition(ScreenLayout.statusPanel[0] + offset + k * this.stateIcon.getWidth() / 2, ScreenLayout.statusPanel[1]);
                                    this.stateIcon.paint(this.graphics);
                                }
                            }
                        }
                    }
                    break;
                }
                case 2: {
                    this.updateStatusText();
                    this.stateBg.setPosition(ScreenLayout.stateBgX, ScreenLayout.stateBgY);
                    this.stateBg.paint(this.graphics);
                    this.mpCost.setPosition(ScreenLayout.mpCostX, ScreenLayout.mpCostY);
                    this.mpCost.paint(this.graphics);
                    // Only the current page is drawn. With 7 skills at 5 per page the last page
                    // shows 7 % 5 = 2 entries; an exact multiple shows a full last page. Entries
                    // fill charsPerLine columns 88 px apart, then rows 19 px apart.
                    if (this.skillList.size() > 0) {
                        int count;
                        if (this.skillPage == this.skillPageCount - 1) {
                            if (this.skillList.size() % this.skillsPerPage != 0) {
                                count = this.skillList.size() % this.skillsPerPage;
                            }
                            else {
                                count = this.skillsPerPage;
                            }
                        }
                        else {
                            count = this.skillsPerPage;
                        }
                        for (int k = 0; k < count; ++k) {
                            final int index = this.skillPage * this.skillsPerPage + k;
                            final SkillData skill = (SkillData)this.skillList.elementAt(index);
                            final int col = k % this.charsPerLine;
                            final int row = k / this.charsPerLine;
                            this.graphics.setColor(16777215);
                            // The highlighted entry gets the highlight block, its MP cost and the
                            // highlight colour, and a newly highlighted entry restarts the
                            // marquee.
                            if (this.skillCursor == index) {
                                this.graphics.drawRGB(this.effectPixels, 0, this.effectWidth, ScreenLayout.listLayout[0] + col * 88, ScreenLayout.listLayout[1] + row * 19, this.effectWidth, this.effectHeight, true);
                                drawNumber(this.graphics, this.redNumberSmall, skill.mpCost, ScreenLayout.listLayout[6], ScreenLayout.listLayout[7], -1, 24);
                                this.graphics.setColor(16763955);
                                if (this.lastItemSel != this.skillCursor) {
                                    this.lastItemSel = this.skillCursor;
                                    this.scrollOffset = 0;
                                    this.scrollLeft = 0;
                                }
                            }
                            this.skillIcon.setFrame(((SkillData)this.skillList.elementAt(index)).iconIndex);
                            this.skillIcon.setPosition(ScreenLayout.listLayout[2] + col * 88, ScreenLayout.listLayout[3] + row * 19);
                            this.skillIcon.paint(this.graphics);
                            // skills the hero cannot pay for are greyed out
                            if (this.allies[this.allyFightCursor].owner.getResistBonus() < skill.mpCost) {
                                this.graphics.setColor(6710886);
                            }
                            this.graphics.drawString(((SkillData)this.skillList.elementAt(index)).name, ScreenLayout.listLayout[4] + col * 88, ScreenLayout.listLayout[5] + row * 19, Graphics.TOP | Graphics.LEFT);
                        }
                        // Arrows appear when pages exist before or after the current one.
                        if (this.skillPage > 0) {
                            this.updownArrow.setFrame(0);
                            this.updownArrow.setPosition(ScreenLayout.arrowLayout[0], ScreenLayout.arrowLayout[1]);
                            this.updownArrow.paint(this.graphics);
                        }
                        if (this.skillPage < this.skillPageCount - 1) {
                            this.updownArrow.setFrame(1);
                            this.updownArrow.setPosition(ScreenLayout.arrowLayout[2], ScreenLayout.arrowLayout[3]);
                            this.updownArrow.paint(this.graphics);
                        }
                    }
                    break;
                }
                case 3: {
                    this.updateStatusText();
                    // Same paging as the skill list; the quantity moves 20 px right in the
                    // single-column layout.
                    if (this.usableItems.size() > 0) {
                        int count;
                        if (this.itemPage == this.itemPageCount - 1) {
                            if (this.usableItems.size() % this.itemsPerPage != 0) {
                                count = this.usableItems.size() % this.itemsPerPage;
                            }
                            else {
                                count = this.itemsPerPage;
                            }
                        }
                        else {
                            count = this.itemsPerPage;
                        }
                        for (int k = 0; k < count; ++k) {
                            final int index = this.itemPage * this.itemsPerPage + k;
                            final int col = k % this.charsPerLine;
                            final int row = k / this.charsPerLine;
                            this.graphics.setColor(16777215);
                            if (this.itemCursor == index) {
                                this.graphics.drawRGB(this.effectPixels, 0, this.effectWidth, ScreenLayout.listLayout[0] + col * 88, ScreenLayout.listLayout[1] + row * 19, this.effectWidth, this.effectHeight, true);
                                this.graphics.setColor(16763955);
                                if (this.lastItemSel != this.itemCursor) {
                                    this.lastItemSel = this.itemCursor;
                                    this.scrollOffset = 0;
                                    this.scrollLeft = 0;
                                }
                            }
                            this.itemIcon.setFrame(((Item)this.usableItems.elementAt(index)).category);
                            this.itemIcon.setPosition(ScreenLayout.listLayout[2] + col * 88, ScreenLayout.listLayout[3] + row * 19);
                            this.itemIcon.paint(this.graphics);
                            this.graphics.drawString(((Item)this.usableItems.elementAt(index)).name, ScreenLayout.listLayout[4] + col * 88, ScreenLayout.listLayout[5] + row * 19, Graphics.TOP | Graphics.LEFT);
                            final int amount = (Integer)this.itemCounts.elementAt(index);
                            drawNumber(this.graphics, this.whiteNumberSmall, amount, ScreenLayout.listLayout[8] + col * 88 + (this.charsPerLine == 1 ? 20 : 0), ScreenLayout.listLayout[9] + row * 19, -1, 24);
                        }
                        if (this.itemPage > 0) {
                            this.updownArrow.setFrame(0);
                            this.updownArrow.setPosition(ScreenLayout.arrowLayout[0], ScreenLayout.arrowLayout[1]);
                            this.updownArrow.paint(this.graphics);
                        }
                        if (this.itemPage < this.itemPageCount - 1) {
                            this.updownArrow.setFrame(1);
                            this.updownArrow.setPosition(ScreenLayout.arrowLayout[2], ScreenLayout.arrowLayout[3]);
                            this.updownArrow.paint(this.graphics);
                        }
                    }
                    break;
                }
            }
            // The status area stays as drawn until something sets redrawNeeded again.
            this.redrawNeeded = false;
        }
        // Particles from the map screen, if one exists, are drawn over the battle.
        if (GameScreen.instance != null) {
            GameScreen.instance.drawEffects(0, 20, 176, 100, GameScreen.instance.particleCount, this.graphics, 0, 0, false);
        }
        Util.drawFrame(this.graphics);
    }

    /**
     * Centres the finger horizontally over the target, shifted by dx, and dy pixels above its top;
     * frame 1 marks the ally whose target is being chosen.
     */
    private void drawFinger(final Sprite target, final boolean active, final int dx, final int dy) {
        final int x = target.getX() + (target.getWidth() - this.finger.getWidth()) / 2 + dx;
        final int y = target.getY() - dy;
        this.finger.setFrame(active ? 1 : 0);
        this.finger.setPosition(x, y);
        this.finger.paint(this.graphics);
    }

    public final void paintBackground() {
        this.background.paint(this.graphics);
    }

    public final void paintMessageBox() {
        this.msgBg.setPosition(ScreenLayout.messageBox[0], ScreenLayout.messageBox[1]);
        this.msgBg.paint(this.graphics);
    }

    /**
     * Only ready allies advance their animation; an inactive one holds its frame.
     */
    public final void paintAllies() {
        for (int i = 0; i < this.allyCount; ++i) {
            if (isReady(this.allies[i])) {
                this.allies[i].sprite.nextFrame();
            }
            this.allies[i].sprite.paint(this.graphics);
        }
    }

    /**
     * Monster sprites first, then their state icons so the icons sit on top.
     */
    public final void paintEnemies() {
        for (int i = 0; i < this.enemyCount; ++i) {
            this.enemies[i].sprite.paint(this.graphics);
        }
        for (int i = 0; i < this.enemyCount; ++i) {
            Vector states;
            Buff buff;
            // state icons of a monster take turns, one shown at a time
            if (!isDead(this.enemies[i]) && this.enemies[i].sprite.isVisible() && (states = this.enemies[i].getEffectList()) != null && states.size() > 0
                    && (buff = (Buff)states.elementAt(this.animFrame % states.size())) != null && buff.iconFrame >= 0) {
                this.stateIcon.setFrame(buff.iconFrame);
                // Icons bob with animTimer: for a sprite 40 px high, (20 + 15) / 4 = 8 falls to
                // (20 + 1) / 4 = 5 over the 15-frame cycle.
                this.stateIcon.setPosition(this.enemies[i].sprite.getX(), this.enemies[i].getPositionY() + (this.enemies[i].getSpriteHeight() / 2 + this.animTimer) / 4);
                this.stateIcon.paint(this.graphics);
            }
        }
    }

    /**
     * In phase 2 the strip covers the command row; in phase 1 the highlight moves 31 px per
     * command and shows the frame of that command.
     */
    final void paintCommandBar() {
        this.commandBottom.setPosition(ScreenLayout.commandBar[0], ScreenLayout.commandBar[1]);
        this.commandBottom.paint(this.graphics);
        if (this.phase == 2) {
            this.graphics.drawRGB(this.fightBgPixels, 0, this.fightBgWidth, ScreenLayout.commandBar[4], ScreenLayout.commandBar[5], this.fightBgWidth, this.fightBgHeight, true);
            return;
        }
        if (this.phase == 1) {
            this.commandSelect.setFrame(this.cursorIndex);
            this.commandSelect.setPosition(ScreenLayout.commandBar[2] + this.cursorIndex * 31, ScreenLayout.commandBar[3]);
            this.commandSelect.paint(this.graphics);
        }
    }

    /**
     * State 2 counts as fallen throughout this class.
     */
    private static boolean isDead(final BattleEffect unit) {
        if (unit.getState() == 2) {
            return true;
        }
        return false;
    }

    /**
     * A unit can act only if present and marked active; setPhase and fightStep 0 clear the flag
     * under stun.
     */
    private static boolean isReady(final BattleEffect unit) {
        if (unit == null) {
            return false;
        }
        if (!unit.isActive()) {
            return false;
        }
        return true;
    }

    /**
     * Advances the state machine by one frame after paintFrame drew it. Phase 1 only ticks the
     * icon animation and phase 3 waits for keys; phase 2 runs one fightStep per call, and phase 4
     * counts wipeout frames.
     */
    final void updateFrame() {
        switch (this.phase) {
            case 1: {
                this.tickAnimation();
                return;
            }
            case 2: {
                this.tickAnimation();
                switch (this.fightStep) {
                    case 0: {
                        // pick the unit whose turn it is
                        if (this.turnOrder[this.turnIndex][0] == 0) {
                            this.activeUnit = this.allies[this.turnOrder[this.turnIndex][1]];
                            this.activeSide = 0;
                        }
                        else if (this.turnOrder[this.turnIndex][0] == 1) {
                            this.activeUnit = this.enemies[this.turnOrder[this.turnIndex][1]];
                            this.activeSide = 1;
                        }
                        // Stun can switch a unit off before its turn, but nothing here switches it
                        // back on.
                        if (this.activeUnit.isActive()) {
                            this.activeUnit.setActive(!Buff.hasStunned(this.activeUnit.getEffectList(), 4));
                        }
                        // Fallen or hidden units lose their turn entirely, state damage included.
                        if (isDead(this.activeUnit) || !this.activeUnit.sprite.isVisible()) {
                            this.activeUnit.statusApplied = false;
                            this.fightStep = 3;
                            return;
                        }
                        // A unit that cannot act, or whose side autoMode benches, goes to step 2
                        // with no effect; step 2 still runs its per-turn state damage and expiry,
                        // because statusApplied is cleared.
                        if (!isReady(this.activeUnit) || !(this.activeSide == 0 ? this.autoMode != 2 : this.autoMode != 1)) {
                            this.activeUnit.statusApplied = false;
                            this.fightStep = 2;
                            return;
                        }
                        this.activeUnit.statusApplied = false;
                        this.fightStep = 1;
                        // Attacks and skills read SkillData from actionId; attackPower becomes the
                        // target mode and skipFallenTarget moves a single target off fallen slots.
                        if (this.activeUnit.action == 1 || this.activeUnit.action == 0) {
                            this.selectedSkill = new SkillData(this.activeUnit.actionId);
                            this.actionType = this.selectedSkill.attackPower;
                            this.effectId = this.selectedSkill.animationId;
                            this.skipFallenTarget();
                            if (this.selectedSkill == null) {
                                this.fightStep = 2;
                            }
                            return;
                        }
                        // Items use their targetMode the same way.
                        if (this.activeUnit.action == 2) {
                            this.selectedItem = CardLookup.getCard(this.activeUnit.actionId);
                            this.actionType = this.selectedItem.targetMode;
                            this.effectId = this.selectedItem.animationId;
                            this.skipFallenTarget();
                            if (this.selectedItem == null) {
                                this.fightStep = 2;
                            }
                            return;
                        }
                        // A monster tries its own escape; on success its pixels start fading and
                        // fightStep 5 hides it after the message.
                        if (this.activeUnit.action == 3) {
                            if (this.activeSide == 0) {
                                this.fightStep = 2;
                                return;
                            }
                            if (this.activeSide == 1) {
                                this.startTime = System.currentTimeMillis();
                                this.monsterEscaped = HitCalculator.tryEscape(this.allies, this.enemies);
                                this.fightStep = 5;
                                if (this.monsterEscaped) {
                                    this.message = this.activeUnit.owner.getName() + GameStrings.escapeSucceededMessage();
                                    this.effectImages[this.turnOrder[this.turnIndex][1]] = this.loadMonsterPixels(this.activeUnit, this.activeUnit.owner.skillC, 0);
                                    this.pendingDelay = 5;
                                    this.unitFading[this.turnOrder[this.turnIndex][1]] = true;
                                    this.effectsActive = true;
                                    return;
                                }
                                this.message = this.activeUnit.owner.getName() + GameStrings.escapeFailedMessage();
                            }
                            return;
                        }
                        if (this.activeUnit.action == 5) {
                            this.fightStep = 2;
                        }
                        return;
                    }
                    case 1: {
                        // The skill cost comes out of current MP (getResistBonus), clamped at 0;
                        // an ally that pays gets state 3, shown on its portrait.
                        if (this.activeUnit.action == 1) {
                            final int mp = this.activeUnit.owner.getResistBonus() - this.selectedSkill.mpCost;
                            this.activeUnit.owner.setResistBonus(mp < 0 ? 0 : mp);
                            if (this.turnOrder[this.turnIndex][0] == 0) {
                                this.activeUnit.setState((byte)3);
                                this.redrawNeeded = true;
                                this.drawMode = 0;
                            }
                        }
                        else if (this.activeUnit.action == 2) {
                            this.inventory.removeItem(this.selectedItem.itemId, 1);
                        }
                        // A failed effect load is printed and the turn goes on with whatever was
                        // loaded.
                        try {
                            this.applyEffect();
                        }
                        catch (Exception e) {
                            System.err.println("load effect err!!");
                            e.printStackTrace();
                        }
                        // Hits are resolved now, but the numbers stay hidden until the animation
                        // ends.
                        this.prepareAction();
                        this.showDamage = false;
                        this.fightStep = 2;
                        return;
                    }
                    case 2: {
                        // When the fade delay runs out, every fade flag and effectsActive are
                        // cleared.
                        if (this.effectsActive && --this.pendingDelay == 0) {
                            for (int i = 0; i < this.unitFading.length; ++i) {
                                this.unitFading[i] = false;
                                this.effectsActive = this.unitFading[i];
                            }
                        }
                        // Each row counts its frames down; once every row reaches 0 the results
                        // apply: the action's second stage on the first pass, or, on the
                        // state-damage pass, the unit's sprite and a possible death fade.
                        if (this.showDamage) {
                            boolean done = true;
                            for (int i = 0; i < this.damageCount; ++i) {
                                if (--this.damageLayout[i][4] > 0) {
                                    done = false;
                                }
                            }
                            if (done) {
                                this.damageCount = 0;
                                if (!this.activeUnit.statusApplied) {
                                    this.applyActionResult();
                                }
                                else {
                                    this.activeUnit.updateSprite();
                                    if (this.activeUnit.getSide() == 1 && isDead(this.activeUnit)) {
                                        this.effectImages[this.turnOrder[this.turnIndex][1]] = this.loadMonsterPixels(this.activeUnit, this.activeUnit.owner.skillC, 0);
                                        this.pendingDelay = 5;
                                        this.unitFading[this.turnOrder[this.turnIndex][1]] = true;
                                        this.effectsActive = true;
                                    }
                                }
                                this.showDamage = false;
                                this.redrawNeeded = true;
                                this.drawMode = 0;
                            }
                        }
                        // End of animation: numbers appear, except for items with no power and no
                        // MP value and for skills with radius 0, which show none. Effect sprites
                        // and the AnimationPlayer are dropped and collected.
                        if (--this.actionFrames == 0) {
                            this.showDamage = true;
                            if (this.activeUnit.action == 2) {
                                if (this.selectedItem.power == 0 && this.selectedItem.mpValue == 0) {
                                    this.damageCount = 0;
                                }
                            }
                            else if (this.selectedSkill.radius == 0) {
                                this.damageCount = 0;
                            }
                            this.activeUnit.updateSprite();
                            this.effectSpriteA = null;
                            this.effectSpriteB = null;
                            this.monsterEffects = null;
                            AnimationPlayer.instance = null;
                            System.gc();
                        }
                        // The turn ends only when the animation, the numbers and all fades are
                        // over.
                        if (this.actionFrames < 0 && !this.showDamage && !this.effectsActive) {
                            // Scripted turns skip the win and loss checks and the state damage.
                            if (this.scripted) {
                                this.fightStep = 3;
                                return;
                            }
                            if (this.noEnemiesVisible()) {
                                this.setPhase((byte)3);
                                return;
                            }
                            if (this.allAlliesDown()) {
                                this.setPhase((byte)4);
                                return;
                            }
                            // Once per turn, states may take a share of max HP: max HP 200 at 5
                            // percent takes 10 from current HP, shown on the unit with its side as
                            // direction. Buff.expire then ages the states by round. With no damage
                            // the sprite updates at once; otherwise after the number finishes.
                            if (!this.activeUnit.statusApplied) {
                                // damage over time from states, once per turn
                                this.activeUnit.statusApplied = true;
                                final BattleEffect unit = this.activeUnit;
                                final int percent;
                                if ((percent = Buff.getDamagePercent(unit.effectList)) != 0) {
                                    final int damage = unit.getMaxHp() * percent / 100;
                                    unit.owner.setLuckBonus(unit.owner.getLuckBonus() - damage);
                                    this.showDamage = true;
                                    this.damageCount = 1;
                                    this.unitShown[0] = true;
                                    this.unitDamaged[0] = true;
                                    this.lastCritical = false;
                                    this.addDamageNumber(0, damage, unit.sprite, unit.getSide());
                                }
                                Buff.expire(unit.effectList, this.round);
                                if (percent == 0) {
                                    unit.updateSprite();
                                }
                                return;
                            }
                            // Second arrival here, with statusApplied already set: hand over to
                            // the next row.
                            this.fightStep = 3;
                        }
                        return;
                    }
                    case 3: {
                        // After the last row the round count rises; command input returns unless
                        // auto battle or scripted play is on, in which case the next round starts
                        // at once with each unit's last action.
                        if (++this.turnIndex == this.turnCount) {
                            ++this.round;
                            if (!this.autoBattle && !this.scripted) {
                                this.setPhase((byte)1);
                                this.autoMode = 0;
                                return;
                            }
                            this.setPhase((byte)2);
                            return;
                        }
                        this.fightStep = 4;
                        return;
                    }
                    case 4: {
                        // Runs each pending action of every satisfied condition, dispatching on
                        // its type. A condition goes inactive once none of its actions stays
                        // pending; an action whose type has no case here stays pending.
                        if (this.hasActiveEvents) {
                            for (int i = 0; i < this.events.size(); ++i) {
                                final EventCondition condition;
                                if ((condition = (EventCondition)this.events.elementAt(i)).isSatisfied()) {
                                    boolean pending = false;
                                    for (int j = 0; j < condition.actions.size(); ++j) {
                                        final EventAction action;
                                        if ((action = (EventAction)condition.actions.elementAt(j)).isPending()) {
                                            switch (action.type) {
                                                case 0: {
                                                    action.endBattle();
                                                    action.setPending(false);
                                                    break;
                                                }
                                                case 1: {
                                                    action.showMessage();
                                                    action.setPending(false);
                                                    break;
                                                }
                                                case 2: {
                                                    action.playBattleMusic();
                                                    action.setPending(false);
                                                    break;
                                                }
                                                case 3: {
                                                    action.changeBackground();
                                                    action.setPending(false);
                                                    break;
                                                }
                                                case 4: {
                                                    action.changeHeroStats();
                                                    action.setPending(false);
                                                    break;
                                                }
                                                case 5: {
                                                    action.changeHeroStates();
                                                    action.setPending(false);
                                                    break;
                                                }
                                                case 6: {
                                                    action.changeHeroHp();
                                                    action.setPending(false);
                                                    break;
                                                }
                                                case 7: {
                                                    action.changeHeroMp();
                                                    action.setPending(false);
                                                    break;
                                                }
                                                case 8: {
                                                    action.transformMonster();
                                                    action.setPending(false);
                                                    break;
                                                }
                                                case 9: {
                                                    action.unequipWeapon();
                                                    action.setPending(false);
                                                    break;
                                                }
                                                case 10: {
                                                    action.changeMonsterHp();
                                                    action.setPending(false);
                                                    break;
                                                }
                                                case 11: {
                                                    action.changeMonsterMp();
                                                    action.setPending(false);
                                                    break;
                                                }
                                                case 12: {
                                                    action.changeHeroSkill();
                                                    action.setPending(false);
                                                    break;
                                                }
                                                case 13: {
                                                    action.changeMonsterStats();
                                                    action.setPending(false);
                                                    break;
                                                }
                                                case 15: {
                                                    action.showMonster();
                                                    action.setPending(false);
                                                    break;
                                                }
                                                case 16: {
                                                    action.changeMonsterStates();
                                                    action.setPending(false);
                                                    break;
                                                }
                                                case 17: {
                                                    action.restoreHeroes();
                                                    action.setPending(false);
                                                    break;
                                                }
                                                case 18: {
                                                    action.restoreMonsters();
                                                    action.setPending(false);
                                                    break;
                                                }
                                                case 19: {
                                                    action.replaceActor();
                                                    action.setPending(false);
                                                    break;
                                                }
                                                case 20: {
                                                    action.playAnimation();
                                                    action.setPending(false);
                                                    break;
                                                }
                                                case 21: {
                                                    action.shakeLayer();
                                                    action.setPending(false);
                                                    break;
                                                }
                                                case 22: {
                                                    action.forceAction();
                                                    action.setPending(false);
                                                    break;
                                                }
                                                case 23: {
                                                    action.setScripted();
                                                    action.setPending(false);
                                                    break;
                                                }
                                                case 24: {
                                                    action.clearScripted();
                                                    action.setPending(false);
                                                    break;
                                                }
                                            }
                                        }
                                        pending |= action.isPending();
                                    }
                                    if (!pending) {
                                        condition.active = false;
                                    }
                                }
                            }
                            // Recomputed so later rounds skip the scan once every condition is
                            // spent.
                            this.hasActiveEvents = EventCondition.anyActive(this.events);
                            this.redrawNeeded = true;
                            this.drawMode = 0;
                        }
                        this.fightStep = 0;
                        // In round 0 no turns play: the index jumps to the last row, and step 3
                        // raises round to 1 and opens command input, or starts the next round when
                        // scripted.
                        if (this.round == 0) {
                            this.turnIndex = this.turnCount - 1;
                            this.fightStep = 3;
                        }
                        return;
                    }
                    case 5: {
                        // After 500 ms: a successful party escape revives fallen allies at 1
                        // current HP and ends the battle; a failed one goes on to events and the
                        // round; a fled monster's sprite is hidden, which removes it from the
                        // victory test.
                        this.endTime = System.currentTimeMillis();
                        if (this.endTime - this.startTime > 500L) {
                            if (this.escapeRequested) {
                                if (this.escaped) {
                                    for (int i = 0; i < this.allyCount; ++i) {
                                        if (isDead(this.allies[i])) {
                                            this.allies[i].owner.setLuckBonus(1);
                                        }
                                    }
                                    this.endBattle();
                                    System.gc();
                                    return;
                                }
                                this.fightStep = 4;
                                this.escapeRequested = false;
                                return;
                            }
                            if (this.monsterEscaped) {
                                this.activeUnit.sprite.setVisible(false);
                            }
                            this.fightStep = 2;
                        }
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case 3: {
                return;
            }
            case 4: {
                // The battle ends on the 41st wipeout frame.
                if (++this.introTimer > 40) {
                    this.endBattle();
                    System.gc();
                }
                break;
            }
        }
    }

    // moves the target of the active unit away from fallen units
    private void skipFallenTarget() {
        // Steps cyclically to the next slot: with 3 allies and slot 2 fallen, slot 0 is tried
        // next. Only types 1 and 5 are moved; enemy targets must also be visible.
        switch (this.actionType) {
            case 1: {
                while (isDead(this.allies[this.activeUnit.targetIndex])) {
                    this.activeUnit.targetIndex = (this.activeUnit.targetIndex + 1) % this.allyCount;
                }
                break;
            }
            case 5: {
                while (isDead(this.enemies[this.activeUnit.targetIndex]) || !this.enemies[this.activeUnit.targetIndex].sprite.isVisible()) {
                    this.activeUnit.targetIndex = (this.activeUnit.targetIndex + 1) % this.enemyCount;
                }
                break;
            }
        }
    }

    /**
     * Thread body. Loading: each pass does one initStep, draws the backdrop and flushes so
     * progress shows; initStep 10 plays the music and sets phase 2, which ends that loop. Then one
     * frame per pass until stopped: paint, update, poll keys, handle keys when the debounce
     * allows, flush and sleep 33 ms. An exception in a frame is printed and the loop continues.
     */
    public void run() {
        while (this.phase == 0) {
            switch (this.initStep) {
                case 0: {
                    try {
                        // Party data: element 0 is {enemy count, then id, x, y per monster},
                        // element 1 the background image, element 2 the music name. {2, 10, 20,
                        // 40, 11, 90, 40} places monster 10 at (20, 40) and monster 11 at (90, 40)
                        // before offsets.
                        final Vector data = new PartyLoader().loadParty(this.teamNo);
                        final int[] counts = (int[])data.elementAt(0);
                        this.background = loadSprite(this.background, "battle/background/", (String)data.elementAt(1), 0, 0);
                        this.background.setPosition(ScreenLayout.originX, ScreenLayout.originY);
                        this.backgroundName = (String)data.elementAt(2);
                        this.enemyCount = counts[0];
                        this.enemies = new BattleEffect[this.enemyCount];
                        for (int i = 0; i < this.enemyCount; ++i) {
                            int id = counts[i * 3 + 1];
                            final int px = counts[i * 3 + 2] + ScreenLayout.offsetX;
                            final int py = counts[i * 3 + 3] + ScreenLayout.offsetY;
                            this.enemies[i] = new BattleEffect();
                            this.enemies[i].setSide(1);
                            this.enemies[i].owner = loadMonster(id, this.enemies[i]);
                            this.enemies[i].setPositionX(px);
                            this.enemies[i].setPositionY(py);

                            // The four values loadMonster stored are shifted as x, y, x, y, like
                            // the allies' values.
                            final int[] iStatusValue = this.enemies[i].getValues();
                            iStatusValue[0] += ScreenLayout.offsetX;
                            iStatusValue[1] += ScreenLayout.offsetY;
                            iStatusValue[2] += ScreenLayout.offsetX;
                            iStatusValue[3] += ScreenLayout.offsetY;
                            this.enemies[i].setValues(iStatusValue);
                            this.enemies[i].updateSprite();
                        }
                    }
                    catch (Exception e) {
                        System.out.println("iMonsterTeamNo = " + this.teamNo);
                        System.err.println("iMonsterCount = " + this.enemyCount);
                        e.printStackTrace();
                    }
                    ++this.initStep;
                    break;
                }
                case 1: {
                    // Scripted play starts off and the team's events are loaded.
                    this.scripted = false;
                    this.events = new PartyLoader().loadPartyEvents(this.teamNo);
                    this.hasActiveEvents = EventCondition.anyActive(this.events);
                    ++this.initStep;
                    break;
                }
                case 2: {
                    this.buildAllies();
                    ++this.initStep;
                    break;
                }
                case 3: {
                    // Per-target arrays are sized to the larger side so one index range serves
                    // either side.
                    this.turnCount = this.allyCount + this.enemyCount;
                    this.turnOrder = new int[this.turnCount][3];
                    this.unitFading = new boolean[(this.allyCount >= this.enemyCount) ? this.allyCount : this.enemyCount];
                    this.unitShown = new boolean[(this.allyCount >= this.enemyCount) ? this.allyCount : this.enemyCount];
                    this.unitDamaged = new boolean[(this.allyCount >= this.enemyCount) ? this.allyCount : this.enemyCount];
                    this.statusLanded = new boolean[(this.allyCount >= this.enemyCount) ? this.allyCount : this.enemyCount];
                    this.damageLayout = new int[(this.allyCount >= this.enemyCount) ? this.allyCount : this.enemyCount][5];
                    this.damageDigits = new int[(this.allyCount >= this.enemyCount) ? this.allyCount : this.enemyCount][8];
                    this.effectImages = new int[this.enemyCount][];
                    this.round = 0;
                    this.animTimer = 15;
                    this.animFrame = 0;
                    // setPhase 0 fills turnOrder, which needs turnOrder and both unit arrays to
                    // exist first.
                    this.setPhase((byte)0);
                    ++this.initStep;
                    break;
                }
                case 4: {
                    // Interface sprites load a few per pass; non-zero sizes cut them into frames
                    // of that size.
                    this.commandBottom = loadSprite(this.commandBottom, "battle/", "command_bottom.png", 0, 0);
                    this.commandSelect = loadSprite(this.commandSelect, "battle/", "command_select.png", 23, 12);
                    this.finger = loadSprite(this.finger, "battle/", "finger.png", 15, 14);
                    this.barRed = loadSprite(this.barRed, "current/", "bar_red.png", 1, 3);
                    this.barBlue = loadSprite(this.barBlue, "current/", "bar_blue.png", 1, 3);
                    this.redNumberSmall = loadSprite(this.redNumberSmall, "current/", "red_number_s.png", 7, 7);
                    ++this.initStep;
                    break;
                }
                case 5: {
                    this.greenNumberMedium = loadSprite(this.greenNumberMedium, "current/", "green_number_m.png", 7, 10);
                    this.whiteNumberSmall = loadSprite(this.whiteNumberSmall, "current/", "white_number_s.png", 7, 7);
                    this.whiteNumberMedium = loadSprite(this.whiteNumberMedium, "current/", "white_number_m.png", 7, 10);
                    this.whiteNumberLarge = loadSprite(this.whiteNumberLarge, "current/", "white_number_l.png", 9, 13);
                    ++this.initStep;
                    break;
                }
                case 6: {
                    this.missSprite = loadSprite(this.missSprite, "battle/", "miss.png", 0, 0);
                    this.hpBar = loadSprite(this.hpBar, "battle/", "bar.png", 0, 0);
                    this.stateBg = loadSprite(this.stateBg, "battle/", "state_bg.png", 0, 0);
                    ++this.initStep;
                    break;
                }
                case 7: {
                    this.msgBg = loadSprite(this.msgBg, "battle/", "msg_bg.png", 0, 0);
                    this.mpCost = loadSprite(this.mpCost, "battle/", "mp_cost.png", 0, 0);
                    this.stateIcon = loadSprite(this.stateIcon, "battle/", "state_icon.png", 15, 20);
                    ++this.initStep;
                    break;
                }
                case 8: {
                    this.itemIcon = loadSprite(this.itemIcon, "current/", "item_icon.png", 13, 13);
                    this.skillIcon = loadSprite(this.skillIcon, "current/", "skill_icon.png", 13, 13);
                    this.updownArrow = loadSprite(this.updownArrow, "info/", "info_updown.png", 11, 7);
                    this.effectPixels = newPixels(this.effectWidth, this.effectHeight, -2007556337);
                    ++this.initStep;
                    break;
                }
                case 9: {
                    this.usableItems = new Vector();
                    this.itemCounts = new Vector();
                    this.skillList = new Vector();
                    this.actionHelper = new HitCalculator();
                    // The inventory is the shared one from RPGMIDlet, so battle item use changes
                    // it directly.
                    this.inventory = RPGMIDlet.instance.settings;
                    ++this.initStep;
                    break;
                }
                case 10: {
                    // The battle music loops without end (loop count -1); setting phase 2 leaves
                    // the loading loop.
                    this.playBgm(this.backgroundName, -1);
                    this.setPhase((byte)2);
                    break;
                }
            }
            this.drawBackdrop();
            this.canvas.flush();
        }
        while (!this.stopped) {
            try {
                switch (this.phase) {
                    case 1:
                    case 2:
                    case 3: {
                        this.paintFrame();
                        break;
                    }
                    // Wipeout: the scene for the first 8 frames, then pixelsBuf drawn over it
                    // every third frame.
                    case 4: {
                        if (this.introTimer <= 8) {
                            this.paintFrame();
                            break;
                        }
                        if (this.introTimer % 3 == 0) {
                            this.graphics.drawRGB(this.pixelsBuf, 0, this.bufWidth, ScreenLayout.originX, ScreenLayout.originY, this.bufWidth, this.bufHeight, true);
                            break;
                        }
                        break;
                    }
                }
                this.updateFrame();
                // Keys are polled every frame; those arriving during the debounce are read and
                // ignored.
                final int keys = GameCanvas.pollKey();
                ++this.frameCounter;
                if (this.frameCounter > 3) {
                    switch (this.phase) {
                        case 1: {
                            switch (keys) {
                                // Key 2: cycles targets backwards, or moves one row up in the
                                // lists.
                                case 2: {
                                    switch (this.subMenu) {
                                        case 1: {
                                            // Monster targets skip fallen and hidden slots and
                                            // wrap; ally targets cycle over every slot, fallen
                                            // ones included, and are checked on confirmation.
                                            if (this.actionType == 5) {
                                                do {
                                                    --this.enemyCursor;
                                                    if (this.enemyCursor < 0) {
                                                        this.enemyCursor = this.enemyCount - 1;
                                                    }
                                                } while (isDead(this.enemies[this.enemyCursor]) || !this.enemies[this.enemyCursor].sprite.isVisible());
                                            }
                                            else if (this.actionType == 1 || this.actionType == 3) {
                                                --this.enemyCursor;
                                                if (this.enemyCursor < 0) {
                                                    this.enemyCursor = this.allyCount - 1;
                                                }
                                            }
                                            this.updateStatusText();
                                            break;
                                        }
                                        case 2: {
                                            // At the first entry of any page after the first, the
                                            // cursor steps back one onto the previous page's end;
                                            // otherwise it moves up a row. With 5 per page and 2
                                            // columns, 5 goes to 4 and 3 to 1; below 0 it wraps to
                                            // the last skill.
                                            if (this.skillCursor > 0 && this.skillCursor % this.skillsPerPage == 0) {
                                                --this.skillCursor;
                                            }
                                            else {
                                                this.skillCursor -= this.charsPerLine;
                                            }
                                            if (this.skillCursor < 0) {
                                                this.skillCursor = this.skillCount - 1;
                                                this.skillPage = this.skillPageCount - 1;
                                            }
                                            else {
                                                this.skillPage = this.skillCursor / this.skillsPerPage;
                                            }
                                            this.redrawNeeded = true;
                                            break;
                                        }
                                        case 3: {
                                            // Up a row; below 0 wraps to the last item and page.
                                            this.itemCursor -= this.charsPerLine;
                                            if (this.itemCursor < 0) {
                                                this.itemCursor = this.itemCount - 1;
                                                this.itemPage = this.itemPageCount - 1;
                                            }
                                            else {
                                                this.itemPage = this.itemCursor / this.itemsPerPage;
                                            }
                                            this.redrawNeeded = true;
                                            break;
                                        }
                                    }
                                    break;
                                }
                                // Key 4: previous command, target or entry; the lists stop at 0
                                // instead of wrapping.
                                case 4: {
                                    switch (this.subMenu) {
                                        case 0: {
                                            --this.cursorIndex;
                                            if (this.cursorIndex < 0) {
                                                this.cursorIndex = 4;
                                            }
                                            // Moving along the command row after a blocked escape
                                            // restores the prompt and clears the request.
                                            if (this.escapeRequested) {
                                                this.updateStatusText();
                                                this.escapeRequested = false;
                                                break;
                                            }
                                            break;
                                        }
                                        case 1: {
                                            if (this.actionType == 5) {
                                                do {
                                                    --this.enemyCursor;
                                                    if (this.enemyCursor < 0) {
                                                        this.enemyCursor = this.enemyCount - 1;
                                                    }
                                                } while (isDead(this.enemies[this.enemyCursor]) || !this.enemies[this.enemyCursor].sprite.isVisible());

                                            }
                                            else if (this.actionType == 1 || this.actionType == 3) {
                                                --this.enemyCursor;
                                                if (this.enemyCursor < 0) {
                                                    this.enemyCursor = this.allyCount - 1;
                                                }
                                            }
                                            this.updateStatusText();
                                            break;
                                        }
                                        case 2: {
                                            --this.skillCursor;
                                            if (this.skillCursor < 0) {
                                                this.skillCursor = 0;
                                                this.skillPage = 0;
                                            }
                                            else {
                                                this.skillPage = this.skillCursor / this.skillsPerPage;
                                            }
                                            this.redrawNeeded = true;
                                            break;
                                        }
                                        case 3: {
                                            --this.itemCursor;
                                            if (this.itemCursor < 0) {
                                                this.itemCursor = 0;
                                                this.itemPage = 0;
                                            }
                                            else {
                                                this.itemPage = this.itemCursor / this.itemsPerPage;
                                            }
                                            this.redrawNeeded = true;
                                            break;
                                        }
                                    }
                                    break;
                                }
                                // Key 32: next command, target or entry; the lists stop at the
                                // last entry.
                                case 32: {
                                    switch (this.subMenu) {
                                        case 0: {
                                            ++this.cursorIndex;
                                            if (this.cursorIndex > 4) {
                                                this.cursorIndex = 0;
                                            }
                                            if (this.escapeRequested) {
                                                this.updateStatusText();
                                                this.escapeRequested = false;
                                                break;
                                            }
                                            break;
                                        }
                                        case 1: {
                                            if (this.actionType == 5) {
                                                do {
                                                    ++this.enemyCursor;
                                                    if (this.enemyCursor > this.enemyCount - 1) {
                                                        this.enemyCursor = 0;
                                                    }
                                                } while (isDead(this.enemies[this.enemyCursor]) || !this.enemies[this.enemyCursor].sprite.isVisible());

                                            }
                                            else if (this.actionType == 1 || this.actionType == 3) {
                                                ++this.enemyCursor;
                                                if (this.enemyCursor > this.allyCount - 1) {
                                                    this.enemyCursor = 0;
                                                }
                                            }
                                            this.updateStatusText();
                                            break;
                                        }
                                        case 2: {
                                            ++this.skillCursor;
                                            if (this.skillCursor > this.skillCount - 1) {
                                                this.skillCursor = this.skillCount - 1;
                                                this.skillPage = this.skillPageCount - 1;
                                            }
                                            else {
                                                this.skillPage = this.skillCursor / this.skillsPerPage;
                                            }
                                            this.redrawNeeded = true;
                                            break;
                                        }
                                        case 3: {
                                            ++this.itemCursor;
                                            if (this.itemCursor > this.itemCount - 1) {
                                                this.itemCursor = this.itemCount - 1;
                                                this.itemPage = this.itemPageCount - 1;
                                            }
                                            else {
                                                this.itemPage = this.itemCursor / this.itemsPerPage;
                                            }
                                            this.redrawNeeded = true;
                                            break;
                                        }
                                    }
                                    break;
                                }
                                // Key 2048 backs out one level.
                                case 2048: {
                                    switch (this.subMenu) {
                                        case 0: {
                                            // Returns to the previous ally when that ally can act,
                                            // giving back the item it had queued, since confirming
                                            // an item takes it from the inventory; otherwise the
                                            // cursor stays.
                                            if (this.allyFightCursor > 0) {
                                                --this.allyFightCursor;
                                                if (isReady(this.allies[this.allyFightCursor]) && !isDead(this.allies[this.allyFightCursor])) {
                                                    if (this.allies[this.allyFightCursor].action == 2) {
                                                        final Item item = CardLookup.getCard(this.allies[this.allyFightCursor].actionId);
                                                        this.inventory.addItem(item.itemId, 1);
                                                    }
                                                }
                                                else {
                                                    ++this.allyFightCursor;
                                                }
                                            }
                                            this.updateStatusText();
                                            break;
                                        }
                                        case 1: {
                                            // Back from target choice to the level that opened it.
                                            this.subMenu = this.savedSubMenu;
                                            this.redrawNeeded = true;
                                            this.drawMode = this.subMenu;
                                            this.updateStatusText();
                                            break;
                                        }
                                        case 2:
                                        case 3: {
                                            this.subMenu = 0;
                                            this.redrawNeeded = true;
                                            this.drawMode = this.subMenu;
                                            this.updateStatusText();
                                            break;
                                        }
                                    }
                                    break;
                                }
                                // Key 256 confirms at the current level.
                                case 256: {
                                    this.savedSubMenu = this.subMenu;
                                    switch (this.subMenu) {
                                        case 0: {
                                            switch (this.cursorIndex) {
                                                case 0: {
                                                    // Attack: the first enemy that is alive and visible
                                                    // becomes the target, with type 5.
                                                    this.enemyCursor = 0;
                                                    int enemyCursor = this.enemyCursor;
                                                    while (isDead(this.enemies[enemyCursor]) || !this.enemies[enemyCursor].sprite.isVisible()) {
                                                        this.enemyCursor = ++enemyCursor;
                                                    }
                                                    this.actionType = 5;
                                                    this.subMenu = 1;
                                                    this.updateStatusText();
                                                    break;
                                                }
                                                // Skills: the list is rebuilt from the hero's skill
                                                // ids. Page count: 7 skills at 5 per page give 1
                                                // plus 1 for the remainder; no skills give 1 page.
                                                case 1: {
                                                    this.subMenu = 2;
                                                    this.redrawNeeded = true;
                                                    this.drawMode = 2;
                                                    final int indexA = this.allyFightCursor;
                                                    final BattleScene battleScene = this;
                                                    Hero owner = this.allies[indexA].owner;
                                                    battleScene.skillList.removeAllElements();
                                                    int iStatLength = owner.getStatusList().size();
                                                    int x;
                                                    for (int i = 0; i < iStatLength; ++i) {
                                                        x = Integer.parseInt((String)owner.getStatusList().elementAt(i));
                                                        SkillData skill = new SkillData(x);
                                                        battleScene.skillList.addElement(skill);
                                                    }
                                                    battleScene.skillCount = battleScene.skillList.size();
                                                    battleScene.skillPageCount = ((battleScene.skillList.size() > 0) ? (battleScene.skillList.size() / battleScene.skillsPerPage) : 1);
                                                    if (battleScene.skillList.size() % battleScene.skillsPerPage != 0) {
                                                        ++battleScene.skillPageCount;
                                                    }
                                                    battleScene.skillPage = 0;
                                                    battleScene.skillCursor = 0;
                                                    if (this.skillList.size() <= 0) {
                                                        break;
                                                    }
                                                    this.updateStatusText();
                                                    break;
                                                }
                                                case 2: {
                                                    this.subMenu = 3;
                                                    this.redrawNeeded = true;
                                                    this.drawMode = 3;
                                                    // Items: the list is rebuilt from the inventory each
                                                    // time the menu opens.
                                                    this.refreshItemList();
                                                    if (this.usableItems.size() <= 0) {
                                                        break;
                                                    }
                                                    this.updateStatusText();
                                                    break;
                                                }
                                                // Escape: when blocked only a message shows.
                                                // Otherwise the roll is made now, every ally gets
                                                // action 3 and the round starts, where fightStep 5
                                                // shows the outcome.
                                                case 3: {
                                                    this.escapeRequested = true;
                                                    if (this.escapeBlocked) {
                                                        try {
                                                            this.message = GameStrings.escapeBlockedMessage();
                                                        }
                                                        catch (Exception ex2) {
                                                            ex2.printStackTrace();
                                                        }
                                                        break;
                                                    }
                                                    this.escapeRequested = true;
                                                    this.escaped = HitCalculator.tryEscape(this.allies, this.enemies);
                                                    for (int i = 0; i < this.allyCount; ++i) {
                                                        this.allies[i].action = 3;
                                                    }
                                                    this.setPhase((byte)2);
                                                    break;
                                                }
                                                // Auto battle: every ally attacks with its rank
                                                // skill at slot 0, and later rounds skip command
                                                // input until key 2048 is pressed in phase 2.
                                                case 4: {
                                                    this.autoBattle = true;
                                                    for (int i = 0; i < this.allyCount; ++i) {
                                                        this.allies[i].action = 0;
                                                        this.allies[i].actionId = this.allies[i].owner.getRank();
                                                        this.allies[i].targetIndex = 0;
                                                    }
                                                    this.setPhase((byte)2);
                                                    break;
                                                }
                                            }
                                            break;
                                        }
                                        case 1: {
                                            // The command index becomes the action code and the
                                            // cursor the target.
                                            final BattleEffect unit = this.allies[this.allyFightCursor];
                                            unit.action = (byte)this.cursorIndex;
                                            unit.targetIndex = this.enemyCursor;
                                            // Targets are checked by mode: 1 needs a living ally,
                                            // 3 a fallen one. A rejected target keeps target
                                            // choice open with a message and points the way back
                                            // at the list.
                                            if (unit.action == 2) {
                                                if (this.selectedItem.targetMode == 1 && isDead(this.allies[this.enemyCursor])) {
                                                    this.message = GameStrings.invalidTargetMessage();
                                                    this.savedSubMenu = 3;
                                                    break;
                                                }
                                                if (this.selectedItem.targetMode == 3 && !isDead(this.allies[this.enemyCursor])) {
                                                    this.message = GameStrings.invalidTargetMessage();
                                                    this.savedSubMenu = 3;
                                                    break;
                                                }
                                            }
                                            else if (unit.action == 1) {
                                                if (this.selectedSkill.attackPower == 1 && isDead(this.allies[this.enemyCursor])) {
                                                    this.message = GameStrings.invalidTargetMessage();
                                                    this.savedSubMenu = 2;
                                                    break;
                                                }
                                                if (this.selectedSkill.attackPower == 3) {
                                                    if (!isDead(this.allies[this.enemyCursor])) {
                                                        this.message = GameStrings.invalidTargetMessage();
                                                        this.savedSubMenu = 2;
                                                        break;
                                                    }
                                                }
                                            }
                                            // The item is taken from the inventory now, so lists
                                            // opened by later allies show the reduced count;
                                            // setPhase 2 returns it before playback.
                                            if (unit.action == 2) {
                                                this.inventory.removeItem(this.selectedItem.itemId, 1);
                                                unit.actionId = this.selectedItem.itemId;
                                                this.selectedItem = null;
                                            }
                                            else if (unit.action == 0) {
                                                unit.actionId = unit.owner.getRank();
                                            }
                                            else if (unit.action == 1) {
                                                unit.actionId = this.selectedSkill.skillId;
                                                this.selectedSkill = null;
                                            }
                                            // Moves to the next ally able to act; after the last
                                            // one the round begins.
                                            while (true) {
                                                this.subMenu = 0;
                                                if (this.allyFightCursor == this.allyCount - 1) {
                                                    this.setPhase((byte)2);
                                                    break;
                                                }
                                                ++this.allyFightCursor;
                                                if (!isReady(this.allies[this.allyFightCursor]) || isDead(this.allies[this.allyFightCursor])) {
                                                    continue;
                                                }
                                                break;
                                            }
                                            this.updateStatusText();
                                            this.cursorIndex = 0;
                                            this.redrawNeeded = true;
                                            this.drawMode = this.subMenu;
                                            break;
                                        }
                                        case 2: {
                                            // A skill is accepted only when current MP covers its
                                            // cost; otherwise the key does nothing.
                                            if (this.skillList.size() > 0) {
                                                final BattleScene battleScene2 = this;
                                                final int indexB = this.skillCursor;
                                                battleScene2.selectedSkill = (SkillData)battleScene2.skillList.elementAt(indexB);
                                                battleScene2.actionType = battleScene2.selectedSkill.attackPower;
                                                if (this.allies[this.allyFightCursor].owner.getResistBonus() >= this.selectedSkill.mpCost) {
                                                    this.enemyCursor = 0;
                                                    if (this.actionType == 5) {
                                                        int enemyCursor = this.enemyCursor;
                                                        while (isDead(this.enemies[enemyCursor]) || !this.enemies[enemyCursor].sprite.isVisible()) {
                                                            this.enemyCursor = ++enemyCursor;
                                                        }
                                                    }
                                                    this.subMenu = 1;
                                                    this.updateStatusText();
                                                }
                                            }
                                            break;
                                        }
                                        case 3: {
                                            // Items carry no cost check; the target cursor starts
                                            // at 0, or at the first living visible enemy for type
                                            // 5.
                                            if (this.usableItems.size() > 0) {
                                                final BattleScene battleScene3 = this;
                                                final int indexC = this.itemCursor;
                                                battleScene3.selectedItem = (Item)battleScene3.usableItems.elementAt(indexC);
                                                battleScene3.actionType = battleScene3.selectedItem.targetMode;
                                                this.enemyCursor = 0;
                                                if (this.actionType == 5) {
                                                    int enemyCursor = this.enemyCursor;
                                                    while (isDead(this.enemies[enemyCursor]) || !this.enemies[enemyCursor].sprite.isVisible()) {
                                                        this.enemyCursor = ++enemyCursor;
                                                    }
                                                }
                                                this.subMenu = 1;
                                                this.updateStatusText();
                                                this.redrawNeeded = true;
                                                this.drawMode = 0;
                                                break;
                                            }
                                            break;
                                        }
                                    }
                                    break;
                                }
                                // Key 64: cycles targets forwards, or moves one row down in the
                                // lists.
                                case 64: {
                                    switch (this.subMenu) {
                                        case 1: {
                                            if (this.actionType == 5) {
                                                do {
                                                    ++this.enemyCursor;
                                                    if (this.enemyCursor > this.enemyCount - 1) {
                                                        this.enemyCursor = 0;
                                                    }
                                                } while (isDead(this.enemies[this.enemyCursor]) || !this.enemies[this.enemyCursor].sprite.isVisible());

                                            }
                                            else if (this.actionType == 1 || this.actionType == 3) {
                                                ++this.enemyCursor;
                                                if (this.enemyCursor > this.allyCount - 1) {
                                                    this.enemyCursor = 0;
                                                }
                                            }
                                            this.updateStatusText();
                                            break;
                                        }
                                        case 2: {
                                            // At the last entry of a page the cursor steps forward
                                            // one onto the next page; otherwise it moves down a
                                            // row, and past the end it wraps to the first skill.
                                            // With 5 per page, 4 goes to 5.
                                            if (this.skillCursor > 0 && (this.skillCursor + 1) % this.skillsPerPage == 0) {
                                                ++this.skillCursor;
                                            }
                                            else {
                                                this.skillCursor += this.charsPerLine;
                                            }
                                            if (this.skillCursor > this.skillCount - 1) {
                                                this.skillCursor = 0;
                                                this.skillPage = 0;
                                            }
                                            else {
                                                this.skillPage = this.skillCursor / this.skillsPerPage;
                                            }
                                            this.redrawNeeded = true;
                                            break;
                                        }
                                        case 3: {
                                            // Down a row; past the end wraps to the first item and
                                            // page.
                                            this.itemCursor += this.charsPerLine;
                                            if (this.itemCursor > this.itemCount - 1) {
                                                this.itemCursor = 0;
                                                this.itemPage = 0;
                                            }
                                            else {
                                                this.itemPage = this.itemCursor / this.itemsPerPage;
                                            }
                                            this.redrawNeeded = true;
                                            break;
                                        }
                                    }
                                    break;
                                }
                            }
                            break;
                        }
                        // During playback only key 2048 matters: it ends auto battle, so command
                        // input returns after this round.
                        case 2: {
                            if (keys != 2048) {
                                break;
                            }
                            if (!this.autoBattle) {
                                break;
                            }
                            this.autoBattle = false;
                            break;
                        }
                        // Any key advances the victory text; past the last line the battle ends.
                        case 3: {
                            if (keys == 0) {
                                break;
                            }
                            ++this.messageIndex;
                            if (this.messageIndex > this.messages.size() - 1) {
                                this.endBattle();
                                System.gc();
                            }
                            if (this.messageIndex == this.messageDelay) {
                                this.playBgm("2201005.mid", 1);
                                break;
                            }
                            break;
                        }
                    }
                    if (keys != 0) {
                        this.frameCounter = 0;
                    }
                }
                this.canvas.flush();
                // Frames run at most about 30 per second, slower by the time spent drawing.
                Thread.sleep(33L);
            }
            catch (Exception e2) {
                System.err.println("run err!");
                e2.printStackTrace();
            }
        }
    }

    /**
     * Builds or sorts turnOrder by mode: 0 sorts by key, fastest first; 1 scatters units over
     * random slots; 2 lists allies then monsters and 3 monsters then allies, each with speed
     * jittered.
     */
    private void sortOrder(final byte b) {
        switch (b) {
            case 0: {
                // Bubble sort that swaps only on a strictly smaller key, so equal keys keep the
                // order mode 2 or 3 gave them.
                for (int i = 0; i < this.turnCount - 1; ++i) {
                    for (int j = 0; j < this.turnCount - 1 - i; ++j) {
                        if (this.turnOrder[j][2] < this.turnOrder[j + 1][2]) {
                            final int[] temp = this.turnOrder[j];
                            this.turnOrder[j] = this.turnOrder[j + 1];
                            this.turnOrder[j + 1] = temp;
                        }
                    }
                }
                break;
            }
            case 1: {
                for (int i = 0; i < this.turnCount; ++i) {
                    this.turnOrder[i][2] = 0;
                }
                // Each unit starts at a random slot and probes forward, with wraparound, past
                // slots whose key is non-zero.
                for (int i = 0; i < this.turnCount; ++i) {
                    int j;
                    for (j = (ScreenLayout.random.nextInt() >>> 16) % this.turnCount; this.turnOrder[j][2] != 0; j = (j + 1) % this.turnCount) {}
                    if (i < this.allyCount) {
                        this.turnOrder[j][0] = 0;
                        this.turnOrder[j][1] = i;
                        this.turnOrder[j][2] = this.allies[i].getSpeed();
                    }
                    else {
                        this.turnOrder[j][0] = 1;
                        this.turnOrder[j][1] = i - this.allyCount;
                        this.turnOrder[j][2] = this.enemies[i - this.allyCount].getSpeed();
                    }
                }
                break;
            }
            case 2: {
                for (int i = 0; i < this.turnCount; ++i) {
                    if (i < this.allyCount) {
                        this.turnOrder[i][0] = 0;
                        this.turnOrder[i][1] = i;
                        this.turnOrder[i][2] = this.allies[i].getSpeed();
                        // Jitter of -20 to +20 percent: speed 50 with a draw of 35 gives 35 - 20 =
                        // 15, and 50 + 750 / 100 = 57.
                        this.turnOrder[i][2] += this.turnOrder[i][2] * ((ScreenLayout.random.nextInt() >>> 16) % 41 - 20) / 100;
                    }
                    else {
                        this.turnOrder[i][0] = 1;
                        this.turnOrder[i][1] = i - this.allyCount;
                        this.turnOrder[i][2] = this.enemies[i - this.allyCount].getSpeed();
                        this.turnOrder[i][2] += this.turnOrder[i][2] * ((ScreenLayout.random.nextInt() >>> 16) % 41 - 20) / 100;
                    }
                }
                break;
            }
            case 3: {
                for (int i = 0; i < this.turnCount; ++i) {
                    if (i < this.enemyCount) {
                        this.turnOrder[i][0] = 1;
                        this.turnOrder[i][1] = i;
                        this.turnOrder[i][2] = this.enemies[i].getSpeed();
                        this.turnOrder[i][2] += this.turnOrder[i][2] * ((ScreenLayout.random.nextInt() >>> 16) % 41 - 20) / 100;
                    }
                    else {
                        this.turnOrder[i][0] = 0;
                        this.turnOrder[i][1] = i - this.enemyCount;
                        this.turnOrder[i][2] = this.allies[i - this.enemyCount].getSpeed();
                        this.turnOrder[i][2] += this.turnOrder[i][2] * ((ScreenLayout.random.nextInt() >>> 16) % 41 - 20) / 100;
                    }
                }
                break;
            }
        }
    }

    /**
     * Replaces the music when sound is enabled: stops the old player, builds a MIDI player from
     * /voice/battle/music/, sets the loop count (1 plays once, -1 repeats) and the volume, and
     * starts it. A failure is printed and leaves no music playing.
     */
    private void playBgm(final String s, final int n) {
        if (OptionsScreen.soundEnabled) {
            this.stopBgm();
            try {
                final InputStream is = "".getClass().getResourceAsStream("/voice/battle/music/" + s);
                this.bgmPlayer = Manager.createPlayer(is, "audio/midi");
                this.bgmPlayer.prefetch();
                this.bgmPlayer.setLoopCount(n);
                final VolumeControl vc = (VolumeControl)this.bgmPlayer.getControl("VolumeControl");
                vc.setLevel(OptionsScreen.getVolume());
                this.bgmPlayer.start();
                is.close();
            }
            catch (Exception e) {
                System.err.println("load background music err " + s);
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns obj unchanged when it exists, so callers clear a field to force a reload. Otherwise
     * loads /images/ + dir + file; sizes 0 and 0 make a single-frame sprite, other sizes cut the
     * image into frames. On failure it prints and returns null.
     */
    public static Sprite loadSprite(final Sprite obj, final String dirName, final String fileName, final int nCollisionRectWidth, final int nCollisionRectHeight) {
        if (obj != null) {
            return obj;
        }
        final StringBuffer s = new StringBuffer();
        s.append("/images/");
        s.append(dirName);
        s.append(fileName);
        Sprite sp = null;
        try {
            if (nCollisionRectWidth == 0 && nCollisionRectHeight == 0) {
                sp = new Sprite(Image.createImage(s.toString()));
            }
            else {
                sp = new Sprite(Image.createImage(s.toString()), nCollisionRectWidth, nCollisionRectHeight);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return sp;
    }

    /**
     * Draws a bar of 1-px columns: left end frame 0, right end frame 2, middle frame 1. Width
     * scales through a 10000 factor: 37 of 120 on 52 px gives 37*10000/120 = 3083, then
     * 3083*52/10000 = 16 px. A value of 0 draws nothing.
     */
    private static void drawGauge(final Graphics g, final Sprite sp, final int iValNum, final int iValDen, final int x, final int y, final int iWidthFull) {
        final int iWidth = iValNum * 10000 / iValDen * iWidthFull / 10000;
        if (iValNum != 0) {
            for (int i = x; i < iWidth + x; ++i) {
                if (i == x) {
                    sp.setFrame(0);
                }
                else if (i == iWidth + x - 1) {
                    sp.setFrame(2);
                }
                else {
                    sp.setFrame(1);
                }
                sp.setPosition(i, y);
                sp.paint(g);
            }
        }
    }

    /**
     * Array of width * height pixels, each set to value.
     */
    private static int[] newPixels(final int width, final int height, final int value) {
        final int[] array = new int[width * height];
        for (int i = 0; i < array.length; ++i) {
            array[i] = value;
        }
        return array;
    }

    // vertical bounce offsets of each digit, by digit count and remaining frames
    private static int[] frameTable(final int n, final int n2) {
        // Rows by digit count, 0 meaning a miss; cases by frames left. Each returned entry is the
        // lift of the digit at that position, ones first; frame counts outside the table return
        // null and the row is not drawn that frame.
        switch (n) {
            case 0: {
                switch (n2) {
                    case 1: {
                        return new int[] { 0 };
                    }
                    case 2: {
                        return new int[] { 0 };
                    }
                    case 3: {
                        return new int[] { 0 };
                    }
                    case 4: {
                        return new int[] { 1 };
                    }
                    case 5: {
                        return new int[] { 0 };
                    }
                    case 6: {
                        return new int[] { 1 };
                    }
                    case 7: {
                        return new int[] { 0 };
                    }
                    case 8: {
                        return new int[] { 1 };
                    }
                    case 9: {
                        return new int[] { 2 };
                    }
                    case 10: {
                        return new int[] { 1 };
                    }
                    case 11: {
                        return new int[] { 0 };
                    }
                    case 12: {
                        return new int[] { 0 };
                    }
                }
                break;
            }
            case 1: {
                switch (n2) {
                    case 1: {
                        return new int[] { 0 };
                    }
                    case 2: {
                        return new int[] { 0 };
                    }
                    case 3: {
                        return new int[] { 0 };
                    }
                    case 4: {
                        return new int[] { 1 };
                    }
                    case 5: {
                        return new int[] { 0 };
                    }
                    case 6: {
                        return new int[] { 1 };
                    }
                    case 7: {
                        return new int[] { 0 };
                    }
                    case 8: {
                        return new int[] { 1 };
                    }
                    case 9: {
                        return new int[] { 2 };
                    }
                    case 10: {
                        return new int[] { 1 };
                    }
                    case 11: {
                        return new int[] { 0 };
                    }
                }
                break;
            }
            case 2: {
                switch (n2) {
                    case 1: {
                        return new int[] { 0, 0 };
                    }
                    case 2: {
                        return new int[] { 0, 0 };
                    }
                    case 3: {
                        return new int[] { 0, 0 };
                    }
                    case 4: {
                        return new int[] { 0, 0 };
                    }
                    case 5: {
                        return new int[] { 1, 0 };
                    }
                    case 6: {
                        return new int[] { 0, 1 };
                    }
                    case 7: {
                        return new int[] { 1, 0 };
                    }
                    case 8: {
                        return new int[] { 2, 1 };
                    }
                    case 9: {
                        return new int[] { 3, 2 };
                    }
                    case 10: {
                        return new int[] { 2, 3 };
                    }
                    case 11: {
                        return new int[] { 1, 2 };
                    }
                    case 12: {
                        return new int[] { 0, 1 };
                    }
                }
                break;
            }
            case 3: {
                switch (n2) {
                    case 1: {
                        return new int[] { 0, 0, 0 };
                    }
                    case 2: {
                        return new int[] { 0, 0, 0 };
                    }
                    case 3: {
                        return new int[] { 0, 0, 0 };
                    }
                    case 4: {
                        return new int[] { 0, 0, 0 };
                    }
                    case 5: {
                        return new int[] { 1, 0, 0 };
                    }
                    case 6: {
                        return new int[] { 0, 1, 0 };
                    }
                    case 7: {
                        return new int[] { 1, 0, 1 };
                    }
                    case 8: {
                        return new int[] { 0, 1, 0 };
                    }
                    case 9: {
                        return new int[] { 1, 0, 1 };
                    }
                    case 10: {
                        return new int[] { 2, 1, 0 };
                    }
                    case 11: {
                        return new int[] { 3, 2, 1 };
                    }
                    case 12: {
                        return new int[] { 2, 3, 2 };
                    }
                    case 13: {
                        return new int[] { 1, 2, 3 };
                    }
                    case 14: {
                        return new int[] { 0, 1, 2 };
                    }
                }
                break;
            }
            case 4: {
                switch (n2) {
                    case 1: {
                        return new int[] { 0, 0, 0, 0 };
                    }
                    case 2: {
                        return new int[] { 0, 0, 0, 0 };
                    }
                    case 3: {
                        return new int[] { 0, 0, 0, 0 };
                    }
                    case 4: {
                        return new int[] { 0, 0, 0, 0 };
                    }
                    case 5: {
                        return new int[] { 1, 2, 3, 2 };
                    }
                    case 6: {
                        return new int[] { 2, 3, 2, 1 };
                    }
                    case 7: {
                        return new int[] { 3, 2, 1, 0 };
                    }
                    case 8: {
                        return new int[] { 2, 1, 0, 1 };
                    }
                    case 9: {
                        return new int[] { 1, 0, 1, 0 };
                    }
                    case 10: {
                        return new int[] { 0, 1, 0, 1 };
                    }
                    case 11: {
                        return new int[] { 1, 0, 1, 0 };
                    }
                    case 12: {
                        return new int[] { 0, 1, 0, 0 };
                    }
                    case 13: {
                        return new int[] { 1, 0, 0, 0 };
                    }
                    case 14: {
                        return new int[] { 0, 1, 2, 3 };
                    }
                }
                break;
            }
        }
        return null;
    }

    /**
     * Right-aligns the decimal digits of iValue to x: drawing starts at x minus digits * (width +
     * interval), e.g. 123 with width 7 and interval -1 starts 18 px left of x and steps 6 px. Each
     * digit's value is its frame number.
     */
    private static void drawNumber(final Graphics g, final Sprite sp, final int iValue, final int x, final int y, final int interval, final int iMaxCnt) {
        int value = iValue;
        int iIntervalLength = 0;
        int iDigits = 0;
        do {
            ++iDigits;
        } while ((value /= 10) != 0);
        iIntervalLength = iDigits * (sp.getWidth() + interval);
        final int posX = x - iIntervalLength;
        final int posY = y;
        final String s = String.valueOf(iValue);
        for (int i = 0, length = s.length(); i < length; ++i) {
            sp.setFrame(Integer.valueOf(s.substring(i, i + 1)));
            sp.setPosition(posX + i * (sp.getWidth() + interval), posY);
            sp.paint(g);
        }
    }

    /**
     * Returns a fresh copy of the monster image's pixels, loading and caching them in the unit on
     * first use. Pixels equal to -1 get alpha 0 with the same colour, so tint, fade and drawRGB
     * with alpha processing all pass over them. A non-zero iAlpha tints the copy; 0 returns it as
     * is.
     */
    public final int[] loadMonsterPixels(final BattleEffect u, final String s, final int iAlpha) {
        Image img = null;
        if (u.pixels == null) {
            try {
                img = Image.createImage("/images/battle/monster/" + s);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            u.pixels = new int[img.getHeight() * img.getWidth()];
            img.getRGB(u.pixels, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
            for (int i = 0; i < u.pixels.length; ++i) {
                if (u.pixels[i] == -1) {
                    u.pixels[i] = 16777215;
                }
            }
        }
        // a copy: the tint and the death fade must not reach the kept pixels
        final int[] pixels = new int[u.pixels.length];
        System.arraycopy(u.pixels, 0, pixels, 0, pixels.length);
        if (iAlpha == 0) {
            return pixels;
        }
        return tintPixels(pixels, iAlpha);
    }

    /**
     * Replaces every pixel with non-zero alpha by newColor, giving a one-value silhouette;
     * transparent pixels stay.
     */
    private static int[] tintPixels(final int[] pixelData, final int newColor) {
        for (int i = 0; i < pixelData.length; ++i) {
            if (pixelData[i] >>> 24 != 0) {
                pixelData[i] = newColor;
            }
        }
        return pixelData;
    }

    /**
     * Lowers the alpha of each non-transparent pixel by step, not below 0, keeping its colour:
     * alpha 120 with step 50 goes 70, 20, 0. Works in place and returns the same array.
     */
    public static int[] fadePixels(final int[] pixelData, final int step) {
        for (int i = 0; i < pixelData.length; ++i) {
            final int a;
            if ((a = pixelData[i] >>> 24) != 0) {
                int b;
                if ((b = a - step) < 0) {
                    b = 0;
                }
                pixelData[i] = ((pixelData[i] & 16777215) | b << 24);
            }
        }
        return pixelData;
    }

    /**
     * Ends the battle: fallen allies come back with 1 current HP, music stops, and stopped ends
     * run() after the current frame.
     */
    final void endBattle() {
        for (int i = 0; i < this.allyCount; ++i) {
            if (isDead(this.allies[i])) {
                this.allies[i].owner.setLuckBonus(1);
            }
        }
        this.stopBgm();
        this.stopped = true;
    }

    /**
     * Stops and closes the player unless it is already closed; a stop failure is printed and the
     * player is still closed.
     */
    private void stopBgm() {
        if (this.bgmPlayer != null) {
            if (this.bgmPlayer.getState() != Player.CLOSED) {
                try {
                    this.bgmPlayer.stop();
                }
                catch (MediaException me) {
                    System.err.println("music of background is field in closeMusic()!");
                    me.printStackTrace();
                }
                this.bgmPlayer.close();
                this.bgmPlayer = null;
            }
        }
    }

    // random target, or the living unit with the most or the least HP
    private static int pickTargetSlot(final BattleEffect[] os) {
        // Roll 1 to 100. Below 40 it takes slot roll % length, which may be fallen until
        // skipFallenTarget moves it; roll 25 with 3 units gives 1. 40 to 69 takes the living unit
        // with the highest current HP (getLuckBonus), starting the comparison at slot 0. 70 and up
        // takes the living unit with the lowest, replacing a fallen starting slot.
        int nMinLuckVal_T = 0;
        final int nRndNo = (ScreenLayout.random.nextInt() >>> 16) % 100 + 1;
        if (nRndNo < 40) {
            nMinLuckVal_T = nRndNo % os.length;
        }
        else if (nRndNo >= 40 && nRndNo < 70) {
            for (int i = 0; i < os.length; ++i) {
                if (os[i].getState() != 2) {
                    if (os[i].owner.getLuckBonus() > os[nMinLuckVal_T].owner.getLuckBonus()) {
                        nMinLuckVal_T = i;
                    }
                }
            }
        }
        else {
            for (int i = 0; i < os.length; ++i) {
                if (os[i].getState() != 2) {
                    if (os[nMinLuckVal_T].getState() == 2 || os[i].owner.getLuckBonus() < os[nMinLuckVal_T].owner.getLuckBonus()) {
                        nMinLuckVal_T = i;
                    }
                }
            }
        }
        return nMinLuckVal_T;
    }

    /**
     * Reads the monster table: an int count, then records each starting with an int id, ended by
     * -1. A matching record fills a new Hero and the unit's four position values; others are
     * skipped as two strings plus 124 bytes, the 31 ints of a record (15 stats, 2 rewards, 4
     * positions, 3 skill pairs, 2 item pairs). An unknown id returns a Hero with defaults; a
     * missing resource returns null.
     */
    public static Hero loadMonster(int monsterId, final BattleEffect monFight) {
        InputStream is;
        if ((is = instance.getClass().getResourceAsStream("/text/monster")) == null) {
            return null;
        }
        final DataInputStream dis = new DataInputStream(is);
        final Hero m = new Hero();
        try {
            final int iMonsterCount = dis.readInt();
            int iMonsterNo = 0;
            while ((iMonsterNo = dis.readInt()) != -1) {
                if (iMonsterNo == monsterId) {
                    m.setId(iMonsterNo);
                    m.skillC = dis.readUTF();
                    m.setName(dis.readUTF());
                    m.setLevel(dis.readInt());
                    m.setDodgeBonus(dis.readInt());
                    m.setLuckBonus(dis.readInt());
                    m.setHitBonus(dis.readInt());
                    m.setResistBonus(dis.readInt());
                    m.setPoison(dis.readInt());
                    m.setCounter(dis.readInt());
                    m.setShield(dis.readInt());

                    m.setMp(dis.readInt());
                    m.setHpBonus(dis.readInt());
                    m.setAttackBonus(dis.readInt());
                    m.setExtra(dis.readInt());
                    m.setLevelBonus(dis.readInt());
                    m.setMagicBonus(dis.readInt());
                    m.setDefenseBonus(dis.readInt());

                    // The value read into iSpeed is scaled to two thirds, at least 1, and stored
                    // with setExp; victory sums it as experience. 10 gives 6, and 1 gives 0,
                    // raised to 1. iExpBonus goes to setGold the same way.
                    final int iSpeed = dis.readInt();
                    int spd;
                    if ((spd = iSpeed * 2 / 3) < 1) {
                        spd = 1;
                    }
                    m.setExp(spd);

                    final int iExpBonus = dis.readInt();
                    int exp;
                    if ((exp = iExpBonus * 2 / 3) < 1) {
                        exp = 1;
                    }
                    m.setGold(exp);

                    final int[] iStatusValue = { dis.readInt(), dis.readInt(), dis.readInt(), dis.readInt() };
                    if (monFight != null) {
                        monFight.setValues(iStatusValue);
                    }
                    // Up to three skills with rates; id -1 marks an empty pair. The first real
                    // skill becomes the rank, which the monster plays as its plain attack.
                    int iSkillNo = 0;
                    for (int i = 0; i < 3; ++i) {
                        final int iSkillID = dis.readInt();
                        final int iRate = dis.readInt();
                        if (iSkillID != -1) {
                            m.getStatusList().addElement(String.valueOf(iSkillID));
                            m.getSkillList().addElement(new Integer(iRate));
                            if (iSkillNo == 0) {
                                m.setRank(iSkillID);
                            }
                            ++iSkillNo;
                        }
                    }
                    // Up to two drops stored as {id, chance per 1000} strings; id -1 marks an
                    // empty pair.
                    for (int i = 0; i < 2; ++i) {
                        final int iItemID = dis.readInt();
                        final int iProb = dis.readInt();
                        if (iItemID != -1) {
                            m.getItemList().addElement(String.valueOf(iItemID));
                            m.getItemList().addElement(String.valueOf(iProb));
                        }
                    }
                    break;
                }
                dis.readUTF();
                dis.readUTF();
                dis.skipBytes(124);
            }
        }
        catch (IOException e) {
            System.err.println("dis read int err!!");
            e.printStackTrace();
        }
        try {
            dis.close();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        return m;
    }

    static {
        // Cleared when the class loads; each constructor sets it.
        instance = null;
    }
}
