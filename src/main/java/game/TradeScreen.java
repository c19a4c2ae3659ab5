/*
 * Runs a shop screen that lists items to buy (mode 1) or sell (mode 2) and applies a confirmed
 * trade to points and inventory through RPGMIDlet.instance.settings. draw or drawSell paints one
 * frame of up to pageSize rows from scrollOffset. The row matching selectedIndex becomes
 * selectedItem and reloads the equipped pair, which the party stat display and the count text then
 * read. runPurchase and runSell loop on a yes/no prompt until key 256, trade quantity units of
 * selectedItem, and show the outcome through drawText, which first repaints the list for the
 * current mode.
 */
package game;

import current.CardLookup;
import current.Hero;
import current.Item;
import current.RPGMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

public final class TradeScreen {

    /**
     * Rows shown per page. draw, drawSell and drawPageArrows all combine it with scrollOffset to
     * decide which items are visible.
     */
    int pageSize = 5;
    private Graphics graphics;
    /**
     * Set false only by runSell, once the item list is empty.
     */
    boolean running = true;
    /**
     * When drawText repaints, 1 paints with draw (buy prices) and 2 with drawSell (sell prices);
     * any other value leaves drawText's background unpainted.
     */
    int mode;

    private String title;
    private String speakFile;

    private Sprite speakSprite;
    private Sprite background;
    private Sprite iconSprite;
    private Sprite cursorSprite;
    private Sprite yesNoCursor;
    private Sprite moneyFrame;
    private Sprite numberSprite;
    private Sprite addNumber;
    private Sprite delNumber;
    private Sprite portrait0;
    private Sprite portrait1;
    private Sprite portrait2;
    private Sprite pageArrows;
    private Sprite atkIcon;
    private Sprite defIcon;
    private Sprite addIcon;
    private Sprite delIcon;
    private Sprite arrowSprite;
    private Sprite equippedIcon;

    private Image cornerRight;
    private Image cornerLeft;

    /**
     * Absolute index into items, not a row on the page. The selected row is the one where
     * selectedIndex equals scrollOffset plus the row number.
     */
    int selectedIndex;
    /**
     * Index of the first visible item. draw reads min(size, pageSize) items starting here, so at
     * least that many items must remain from this index on.
     */
    int scrollOffset;
    /**
     * Index 0 holds the first value settings.findSlot returns for the selected item (0 when it
     * returns null), and index 1 the count shown in the prompt text. drawMember can also fill or
     * raise it while painting the party.
     */
    int[] equipped = new int[2];
    Vector items;

    private Item selectedItem;
    /**
     * Units to buy or sell. The confirmation code multiplies prices by it, and runSell resets it
     * to 0 after a sale.
     */
    int quantity;

    GameCanvas host;

    // Layout offsets (base coordinates)
    private int rowHeight = 18;
    private int titleX = 6 + Util.offsetX;
    private int titleY = 2 + Util.offsetY;
    private int goldX = 160 + Util.offsetX;
    private int goldY = 8 + Util.offsetY;
    private int pageUpX = 158 + Util.offsetX;
    private int pageUpY = 58 + Util.offsetY;
    private int pageDownX = 158 + Util.offsetX;
    private int pageDownY = 152 + Util.offsetY;
    private int portraitX = 6 + Util.offsetX;
    private int portraitY = 27 + Util.offsetY;
    private int iconX = 7 + Util.offsetX;
    private int listY = 65 + Util.offsetY;
    private int priceX = 130 + Util.offsetX;
    private int priceY = 68 + Util.offsetY;
    private int descX = 6 + Util.offsetX;
    private int descY = 156 + Util.offsetY;
    /**
     * Unlike the other positions these carry no Util offset, because the speak sprite is drawn by
     * the LayerManager, whose paint call already adds Util.offsetX and Util.offsetY.
     */
    private int speakX = 5;
    private int speakY = 181;
    /**
     * Index just after the last '/' found in priceChars. It is a field so that later frames, where
     * the slash has already been overwritten, still know where the count goes.
     */
    private int slashPos;

    // Localized strings
    private String yesLabel = GameStrings.yesLabel();
    private String noLabel = GameStrings.noLabel();
    private String emptyMessage = GameStrings.okExitLabel();
    /**
     * These four text arrays start from GameStrings, and the constructor replaces each one with
     * any non-empty text passed in.
     */
    private char[] priceChars = GameStrings.chooseHint();
    private char[] emptyPriceChars = GameStrings.howManyPrompt();
    private char[] okChars = GameStrings.tooMuchMessage();
    private char[] noMoneyChars = GameStrings.noMoneyMessage();

    private String altTitle = GameStrings.sellPrompt();
    private String headerText = GameStrings.buyPrompt();

    private int yesLabelX = 92 + Util.offsetX;
    private int noLabelX = 132 + Util.offsetX;
    private int optionY = 199 + Util.offsetY;
    private int yesCursorX = 70 + Util.offsetX;
    private int noCursorX = 112 + Util.offsetX;

    private Vector party;
    private char[] digits = GameStrings.fullWidthDigits();
    /**
     * Characters per text line in the area right of the speak sprite; the constructor sets it once
     * the sprite's size is known.
     */
    private int charsPerLine;
    private int headerX = 52 + Util.offsetX;
    private int headerY = 180 + Util.offsetY;
    private Hero[] partyMembers;
    private LayerManager layers = new LayerManager();

    /**
     * Buy prices are price times priceScale. Sell prices are price divided by priceScale with
     * integer division, so price 25 at scale 2 sells for 12.
     */
    private int priceScale;
    /**
     * Left x of the prompt text, chosen so that a full line is centered in the width right of the
     * speak sprite.
     */
    private int numberX;
    /**
     * How many description characters fit in the speak frame less 8 pixels; longer descriptions
     * scroll.
     */
    private int maxDescChars = (GameScreen.instance.speakFrame.getWidth() - 8) / Util.titleTextWidth;
    /**
     * Current x of the description text; drawDescription moves it left on every frame when the
     * description is long.
     */
    private int descScrollX = descX;


    /**
     * Stores the shop state, lets non-empty texts override the defaults, then loads the images.
     * speakFile must be set before loadSprites, which builds the speak image path from it, and the
     * text layout after it needs the loaded speak sprite's width.
     */
    public TradeScreen(GameCanvas host, Graphics graphics, Vector items, int mode, int priceScale, String speakFile, String title, String priceText, String emptyPriceText, String okText, String noMoneyText) {
        this.host = host;
        this.graphics = graphics;
        this.items = items;
        this.mode = mode;
        this.priceScale = priceScale;
        this.speakFile = speakFile;
        this.title = title;

        if (!priceText.equals("")) {
            this.priceChars = priceText.toCharArray();
        }
        if (!emptyPriceText.equals("")) {
            this.emptyPriceChars = emptyPriceText.toCharArray();
        }
        if (!okText.equals("")) {
            this.okChars = okText.toCharArray();
        }
        if (!noMoneyText.equals("")) {
            this.noMoneyChars = noMoneyText.toCharArray();
        }

        loadSprites();
        this.charsPerLine = (176 - this.speakSprite.getWidth() - 8) / Util.titleTextWidth;
        // With a speak sprite 48 wide and 12-pixel characters, charsPerLine is (176 - 48 - 8) / 12
        // = 10, and numberX is offsetX + 48 + (176 - 48 - 120) / 2 = offsetX + 52.
        this.numberX = Util.offsetX + this.speakSprite.getWidth() + (176 - this.speakSprite.getWidth() - this.charsPerLine * Util.titleTextWidth) / 2;
    }

    /**
     * Loads every image the screen draws and builds its sprites. Digit sheets are cut into 10
     * equal frames, so frame n shows digit n, and the icon sheet into 6 frames indexed by item
     * category.
     */
    private void loadSprites() {
        Image numberImage = Util.loadImage("/images/transaction/number_money.png");
        this.numberSprite = new Sprite(numberImage, numberImage.getWidth() / 10, numberImage.getHeight());

        Image cursorImage = Util.loadImage("/images/transaction/cursor.png");
        this.cursorSprite = new Sprite(cursorImage, cursorImage.getWidth(), cursorImage.getHeight());
        this.cursorSprite.setPosition(Util.offsetX, listY);

        Image yesNoImage = Util.loadImage("/images/transaction/yesnocursor.png");
        this.yesNoCursor = new Sprite(yesNoImage, yesNoImage.getWidth(), yesNoImage.getHeight());

        Image iconImage = Util.loadImage("/images/transaction/icon.png");
        this.iconSprite = new Sprite(iconImage, iconImage.getWidth() / 6, iconImage.getHeight());

        Image moneyFrameImage = Util.loadImage("/images/transaction/money_frame.png");
        this.moneyFrame = new Sprite(moneyFrameImage, moneyFrameImage.getWidth(), moneyFrameImage.getHeight());
        this.moneyFrame.setPosition(116 + Util.offsetX, 3 + Util.offsetY);

        Image speakImage = Util.loadImage(new StringBuffer().append("/images/speak/").append(this.speakFile).toString());
        this.speakSprite = new Sprite(speakImage, speakImage.getWidth(), speakImage.getHeight());
        this.speakSprite.setPosition(this.speakX, this.speakY);

        Image arrowImage = Util.loadImage("/images/transaction/arrow.png");
        this.pageArrows = new Sprite(arrowImage, arrowImage.getWidth() / 2, arrowImage.getHeight());

        // A second sprite on the same arrow sheet, turned with transform 5 (Sprite.TRANS_ROT90),
        // flanks the quantity on the selected row; pageArrows keeps the unturned frames for
        // paging.
        this.arrowSprite = new Sprite(arrowImage, arrowImage.getWidth() / 2, arrowImage.getHeight());
        this.arrowSprite.setTransform(5);

        Image atkImage = Util.loadImage("/images/transaction/atk.png");
        this.atkIcon = new Sprite(atkImage, atkImage.getWidth(), atkImage.getHeight());

        Image defImage = Util.loadImage("/images/transaction/def.png");
        this.defIcon = new Sprite(defImage, defImage.getWidth(), defImage.getHeight());

        Image addImage = Util.loadImage("/images/transaction/add.png");
        this.addIcon = new Sprite(addImage, addImage.getWidth(), addImage.getHeight());

        Image delImage = Util.loadImage("/images/transaction/del.png");
        this.delIcon = new Sprite(delImage, delImage.getWidth(), delImage.getHeight());

        Image equippedImage = Util.loadImage("/images/transaction/equipment_using.png");
        this.equippedIcon = new Sprite(equippedImage, equippedImage.getWidth(), equippedImage.getHeight());

        TradeScreen self = this;
        self.party = RPGMIDlet.instance.roster.heroes;
        // Only three member slots and portrait sprites exist, and each portrait sits 56 pixels
        // right of the one before.
        self.partyMembers = new Hero[3];

        // Load party member portraits (up to 3); each image has 3 columns x 4 rows.
        for (int idx = 0; idx < self.party.size(); idx++) {
            self.partyMembers[idx] = (Hero) self.party.elementAt(idx);
            Image portrait = Util.loadImage(new StringBuffer().append("/images/man/").append(self.partyMembers[idx].getTitle()).toString());
            switch (idx) {
                case 0:
                    self.portrait0 = new Sprite(portrait, portrait.getWidth() / 3, portrait.getHeight() / 4);
                    self.portrait0.setPosition(self.portraitX, self.portraitY);
                    break;
                case 1:
                    self.portrait1 = new Sprite(portrait, portrait.getWidth() / 3, portrait.getHeight() / 4);
                    self.portrait1.setPosition(self.portraitX + 56, self.portraitY);
                    break;
                case 2:
                    self.portrait2 = new Sprite(portrait, portrait.getWidth() / 3, portrait.getHeight() / 4);
                    self.portrait2.setPosition(self.portraitX + 112, self.portraitY);
                    break;
            }
        }

        Image backgroundImage = Util.loadImage("/images/transaction/buybackground.png");
        this.background = new Sprite(backgroundImage, backgroundImage.getWidth(), backgroundImage.getHeight());

        Image addNumberImage = Util.loadImage("/images/transaction/number_addability.png");
        this.addNumber = new Sprite(addNumberImage, addNumberImage.getWidth() / 10, addNumberImage.getHeight());

        Image delNumberImage = Util.loadImage("/images/transaction/number_delability.png");
        this.delNumber = new Sprite(delNumberImage, delNumberImage.getWidth() / 10, delNumberImage.getHeight());

        this.cornerRight = Util.loadImage("/images/transaction/x168y154.png");
        this.cornerLeft = Util.loadImage("/images/transaction/x0y154.png");

        // LayerManager paints later-appended layers underneath earlier ones, so the speak sprite
        // shows on top of the background.
        this.layers.setViewWindow(0, 0, 176, 220);
        this.layers.append(this.speakSprite);
        this.layers.append(this.background);
    }

    /**
     * Draws the title, the money frame and the player's current points; drawPrice places the
     * points right to left from goldX.
     */
    private void drawHeader() {
        this.graphics.setColor(255, 255, 255);
        this.graphics.drawString(this.title, this.titleX, this.titleY, 0);
        this.moneyFrame.paint(this.graphics);
        this.drawPrice(RPGMIDlet.instance.settings.getPoints(), this.goldX, this.goldY);
    }

    /**
     * Null portraits, left when the party has fewer than three members, are skipped. The x passed
     * is where each member's stat change is drawn, 56 pixels apart.
     */
    private void drawPartyPortraits() {
        if (this.portrait0 != null) {
            this.drawMember(this.portrait0, 0, 54);
        }

        if (this.portrait1 != null) {
            this.drawMember(this.portrait1, 1, 110);
        }

        if (this.portrait2 != null) {
            this.drawMember(this.portrait2, 2, 166);
        }
    }

    /**
     * Paints one portrait with its attack and defence icons. If the selected item is not category
     * 5 and this member's id is in its allowedHeroIds, it compares the item with what the member
     * holds in the matching slot: category 0 compares attackStat, every other category
     * defenseStat. A different held item shows the difference (selected attack 30 against held 22
     * draws +8), no held item shows the full stat, and the same item shows the equipped icon
     * instead of a number.
     */
    private void drawMember(Sprite portrait, int index, int x) {
        portrait.paint(this.graphics);

        this.atkIcon.setPosition(portrait.getX() + portrait.getWidth(), portrait.getY());
        this.atkIcon.paint(this.graphics);

        this.defIcon.setPosition(portrait.getX() + portrait.getWidth(), portrait.getY() + this.atkIcon.getHeight() + 7);
        this.defIcon.paint(this.graphics);

        if (this.selectedItem != null && this.selectedItem.category != 5) {
            int memberId = this.partyMembers[index].getId();
            boolean canEquip = false;
            Item item = this.selectedItem;

            Item equippedItem;
            for (int offset = 0; offset < item.allowedHeroIds.length; offset++) {
                if (memberId == item.allowedHeroIds[offset]) {
                    canEquip = true;
                    break;
                }
            }

            if (canEquip) {
                Hero member = this.partyMembers[index];
                equippedItem = null;
                TradeScreen self = this;
                // Categories 0 to 4 map to item slots 0 to 4; for any other category equippedItem
                // stays null.
                switch (self.selectedItem.category) {
                    case 0:
                        equippedItem = CardLookup.getCard(member.getItemSlot0());
                        break;
                    case 1:
                        equippedItem = CardLookup.getCard(member.getItemSlot1());
                        break;
                    case 2:
                        equippedItem = CardLookup.getCard(member.getItemSlot2());
                        break;
                    case 3:
                        equippedItem = CardLookup.getCard(member.getItemSlot3());
                        break;
                    case 4:
                        equippedItem = CardLookup.getCard(member.getItemSlot4());
                        break;
                }

                if (this.selectedItem.category == 0) {
                    if (equippedItem != null) {
                        short baseAtk = equippedItem.attackStat;

                        if (equippedItem.itemId != this.selectedItem.itemId) {
                            this.drawNumber(this.selectedItem.attackStat - baseAtk, x + Util.offsetX, 32 + Util.offsetY);
                            return;
                        }

                        this.equippedIcon.setPosition(this.atkIcon.getX() + this.atkIcon.getWidth(), this.atkIcon.getY());
                        this.equippedIcon.paint(this.graphics);
                        // Counts this member toward the shown total. If the item was not found in
                        // inventory, the pair becomes (item id, 1); otherwise buy mode adds one,
                        // so 3 in stock plus one member wearing it shows 4. draw reloads the pair
                        // through loadEquipped before painting portraits, so the count does not
                        // grow across frames.
                        if (this.equipped[0] == 0) {
                            this.equipped[0] = equippedItem.itemId;
                            this.equipped[1] = 1;
                        } else {
                            if (this.mode == 1) {
                                ++this.equipped[1];
                            }
                        }
                    } else {
                        this.drawNumber(this.selectedItem.attackStat, x + Util.offsetX, 32 + Util.offsetY);
                    }
                    return;
                }

                if (equippedItem != null) {
                    short baseDef = equippedItem.defenseStat;
                    if (equippedItem.itemId != this.selectedItem.itemId) {
                        this.drawNumber(this.selectedItem.defenseStat - baseDef, x + Util.offsetX, 50 + Util.offsetY);
                        return;
                    }

                    this.equippedIcon.setPosition(this.defIcon.getX() + this.defIcon.getWidth(), this.defIcon.getY());
                    this.equippedIcon.paint(this.graphics);
                    if (this.equipped[0] == 0) {
                        this.equipped[0] = equippedItem.itemId;
                        this.equipped[1] = 1;
                    } else {
                        if (this.mode == 1) {
                            ++this.equipped[1];
                        }
                    }
                } else {
                    this.drawNumber(this.selectedItem.defenseStat, x + Util.offsetX, 50 + Util.offsetY);
                }
            }
        }
    }

    /**
     * Highlights a page row and shows the quantity between two arrows at its right end. The frame
     * 0 arrow sits at the far right, the quantity's last digit just left of it, and the frame 1
     * arrow just left of that digit.
     */
    private void drawSelector(int row) {
        this.cursorSprite.setPosition(0 + Util.offsetX, this.listY + row * this.rowHeight);
        this.cursorSprite.paint(this.graphics);

        this.arrowSprite.setFrame(0);
        this.arrowSprite.setPosition(176 - this.arrowSprite.getWidth() - 5 + Util.offsetX, this.listY + row * this.rowHeight + 1);
        this.arrowSprite.paint(this.graphics);
        this.drawPrice(this.quantity, 176 - this.arrowSprite.getWidth() - this.numberSprite.getWidth() - 5 + Util.offsetX, this.listY + row * this.rowHeight + 3);

        this.arrowSprite.setFrame(1);
        this.arrowSprite.setPosition(176 - (this.arrowSprite.getWidth() << 1) - this.numberSprite.getWidth() - 5 + Util.offsetX, this.listY + row * this.rowHeight + 1);
        this.arrowSprite.paint(this.graphics);
    }

    /**
     * Draws the selected item's description in the lower box. When it has more than maxDescChars
     * characters it scrolls left 3 pixels per call, and once its x drops below minus its full
     * pixel width it restarts at the right edge of the visible area.
     */
    private void drawDescription() {
        if (this.selectedItem != null) {
            this.graphics.setColor(255, 255, 255);
            if (this.selectedItem.description.length() > this.maxDescChars) {
                this.descScrollX -= 3;
                // With 12-pixel characters and maxDescChars 10, a 20-character text restarts at
                // descX + 120 after its x passes -240.
                if (this.descScrollX < -this.selectedItem.description.length() * Util.titleTextWidth) {
                    this.descScrollX = this.descX + Util.titleTextWidth * this.maxDescChars;
                }
            } else {
                this.descScrollX = this.descX;
            }

            this.graphics.drawString(this.selectedItem.description, this.descScrollX, this.descY, 0);
            // The corner images are painted after the text, so they lie on top of its ends at both
            // sides.
            this.graphics.drawImage(this.cornerRight, 168 + Util.offsetX, 154 + Util.offsetY, 0);
            this.graphics.drawImage(this.cornerLeft, 0 + Util.offsetX, 154 + Util.offsetY, 0);
            this.drawPageArrows();
        }
    }

    /**
     * An up arrow appears when items lie before the page, and a down arrow when scrollOffset +
     * pageSize is still below the list size; 7 items at offset 1 show both.
     */
    private void drawPageArrows() {
        if (this.scrollOffset > 0) {
            this.pageArrows.setPosition(this.pageUpX, this.pageUpY);
            this.pageArrows.setFrame(0);
            this.pageArrows.paint(this.graphics);
        }

        if (this.scrollOffset + this.pageSize < this.items.size()) {
            this.pageArrows.setPosition(this.pageDownX, this.pageDownY);
            this.pageArrows.setFrame(1);
            this.pageArrows.paint(this.graphics);
        }
    }

    /**
     * Paints one buy-mode frame: layers, header, rows with buy prices, the party comparison and
     * the description. With showNumber it also shows the selected item's count from the equipped
     * pair, or emptyPriceChars when the pair is zero. It updates selectedItem and the pair as it
     * goes and ends with Util.drawFrame.
     */
    public final void draw(boolean showNumber) {
        this.layers.paint(this.graphics, Util.offsetX, Util.offsetY);
        this.drawHeader();

        TradeScreen self = this;
        // A list shorter than a page shows only its own items. An empty list draws no rows and
        // leaves selectedItem as it was.
        int visibleCount = Math.min(self.items.size(), self.pageSize);

        for (int row = 0; row < visibleCount; row++) {
            Item item = (Item) self.items.elementAt(self.scrollOffset + row);
            if (self.selectedIndex == self.scrollOffset + row) {
                self.graphics.setColor(238, 251, 4);
                self.drawSelector(row);
                self.selectedItem = item;
                self.loadEquipped();
            } else {
                self.graphics.setColor(255, 255, 255);
            }

            self.iconSprite.setFrame(item.category);
            self.iconSprite.setPosition(self.iconX, self.listY + self.rowHeight * row);
            self.iconSprite.paint(self.graphics);
            self.drawPrice(item.price * self.priceScale, self.priceX, self.priceY + self.rowHeight * row);
            self.graphics.drawString(item.name, self.iconX + self.iconSprite.getWidth(), self.listY + self.rowHeight * row, 0);
        }

        this.drawPartyPortraits();
        this.drawDescription();
        this.drawPageArrows();

        if (showNumber) {
            this.graphics.setColor(255, 255, 255);

            for (int idx = 0; idx < this.priceChars.length; idx++) {
                if (this.priceChars[idx] == '/') {
                    this.slashPos = idx + 1;
                }
            }

            // Resets both count positions to digits[10] first, so a one-digit count leaves no
            // digit behind from an earlier two-digit count.
            this.priceChars[this.slashPos - 1] = this.digits[10];
            this.priceChars[this.slashPos] = this.digits[10];

            if (this.equipped[0] != 0) {
                int count = this.equipped[1];
                int pos = 0;

                // Writes the count right to left, ending at slashPos. With the slash at index 7,
                // slashPos is 8, and count 23 puts digit 3 at index 8 and digit 2 at index 7, over
                // the slash. A count of three or more digits overwrites characters before that.
                while (count > 0) {
                    int digit = count % 10;
                    this.priceChars[this.slashPos - pos] = this.digits[digit];
                    count = (count - digit) / 10;
                    ++pos;
                }

                this.drawText(this.priceChars, this.charsPerLine);
            } else {
                this.drawText(this.emptyPriceChars, this.charsPerLine);
            }
        }

        Util.drawFrame(this.graphics);
    }

    /**
     * Asks yes or no about buying quantity units of selectedItem and, on yes, charges only for the
     * units the inventory takes. Pending keys are drained first, so only a key read after the
     * prompt opens can answer it.
     */
    public final void runPurchase() {
        int input;
        for (input = GameCanvas.pollKey();
                input != 0; input = GameCanvas.pollKey()) {
        }

        // This read only decides whether the loop runs at all: if it returns 256, the prompt is
        // skipped and the answer stays no. Otherwise each pass reads a fresh key.
        input = GameCanvas.pollKey();
        boolean confirmed = false;

        while (input != 256) {
            input = GameCanvas.pollKey();
            this.draw(false);
            this.graphics.setColor(255, 255, 255);
            this.graphics.drawString(this.headerText, this.headerX, this.headerY, 0);
            this.graphics.drawString(this.yesLabel, this.yesLabelX, this.optionY, 0);
            this.graphics.drawString(this.noLabel, this.noLabelX, this.optionY, 0);

            // 4 moves the choice to yes and 32 to no; other keys keep the current choice, which
            // starts at no.
            switch (input) {
                case 4:
                    confirmed = true;
                    break;
                case 32:
                    confirmed = false;
                    break;
            }

            // The chosen label is drawn again over the white one in the highlight colour 11344153,
            // a packed RGB int, with the cursor placed beside it.
            if (confirmed) {
                this.graphics.setColor(11344153);
                this.graphics.drawString(this.yesLabel, this.yesLabelX, this.optionY, 0);
                this.yesNoCursor.setPosition(this.yesCursorX, this.optionY);
            } else {
                this.graphics.setColor(11344153);
                this.graphics.drawString(this.noLabel, this.noLabelX, this.optionY, 0);
                this.yesNoCursor.setPosition(this.noCursorX, this.optionY);
            }

            this.yesNoCursor.paint(this.graphics);
            this.host.flush();
            Util.sleep(100);
        }

        if (confirmed) {
            int totalPrice;
            // Points are checked against the full order; for example, price 10, quantity 5 and
            // scale 2 need 100 points.
            if ((totalPrice = selectedItem.price * quantity * priceScale) <= RPGMIDlet.instance.settings.getPoints()) {
                int purchased = RPGMIDlet.instance.settings.addStack(selectedItem, quantity);
                int cost = selectedItem.price * purchased * priceScale;
                // addStack's result is used as the number of units stored. If it is less than
                // asked, only those units are charged (60 points for 3 of the 5 above), and
                // okChars is shown instead of the updated count.
                if (purchased < quantity) {
                    if (purchased > 0) {
                        RPGMIDlet.instance.settings.removePoints(cost);
                    }

                    this.drawText(this.okChars, this.charsPerLine);
                } else {
                    RPGMIDlet.instance.settings.removePoints(cost);
                    this.loadEquipped();
                    this.draw(true);
                }
            } else {
                // Nothing is stored or charged when points fall short.
                this.drawText(this.noMoneyChars, this.charsPerLine);
            }
        } else {
            this.draw(true);
        }

        this.host.flush();
        Util.sleep(1000);

        // Drains keys pressed during the pause, so they do not carry into whatever runs next.
        for (input = GameCanvas.pollKey();
                input != 0; input = GameCanvas.pollKey()) {
        }
    }

    /**
     * Copies the pair settings.findSlot returns for the selected item, or zeros when it returns
     * null; selectedItem must be non-null.
     */
    private void loadEquipped() {
        int[] equipData;
        if ((equipData = RPGMIDlet.instance.settings.findSlot(this.selectedItem.itemId)) != null) {
            this.equipped[0] = equipData[0];
            this.equipped[1] = equipData[1];
        } else {
            this.equipped[0] = 0;
            this.equipped[1] = 0;
        }
    }

    /**
     * Draws a stat change right to left: the least significant digit at x, each next digit one
     * number-sheet width further left, then a sign icon left of the highest digit. Zero and
     * positive values use the add digits and add icon, negatives the del sheet with the absolute
     * value. For example, -12 puts 2 at x, 1 one width left, and the del icon two widths left.
     */
    private void drawNumber(int value, int x, int y) {
        if (value >= 0) {
            this.addNumber.setPosition(x, y);
            // Zero draws a single 0 and steps left, so its icon lands where a one-digit value's
            // would.
            if (value == 0) {
                this.addNumber.setFrame(0);
                this.addNumber.paint(this.graphics);
                this.addNumber.move(-this.numberSprite.getWidth(), 0);
            }

            for (; value > 0; value = (value - (value % 10)) / 10) {
                int digit = value % 10;
                this.addNumber.setFrame(digit);
                this.addNumber.paint(this.graphics);
                this.addNumber.move(-this.numberSprite.getWidth(), 0);
            }

            this.addIcon.setPosition(this.addNumber.getX(), y);
            this.addIcon.paint(this.graphics);
        } else {
            this.delNumber.setPosition(x, y);

            for (int absVal = Math.abs(value); absVal > 0; absVal = (absVal - (absVal % 10)) / 10) {
                int digit = absVal % 10;
                this.delNumber.setFrame(digit);
                this.delNumber.paint(this.graphics);
                this.delNumber.move(-this.numberSprite.getWidth(), 0);
            }

            this.delIcon.setPosition(this.delNumber.getX(), y);
            this.delIcon.paint(this.graphics);
        }
    }

    /**
     * Draws a non-negative number right to left from x: 150 puts 0 at x, 5 one digit width left
     * and 1 two widths left. Zero draws a single 0, and a negative value draws nothing.
     */
    private void drawPrice(int value, int x, int y) {
        this.numberSprite.setPosition(x, y);
        if (value == 0) {
            this.numberSprite.setFrame(0);
            this.numberSprite.paint(this.graphics);
        }

        for (; value > 0; value = (value - (value % 10)) / 10) {
            int digit = value % 10;
            this.numberSprite.setFrame(digit);
            this.numberSprite.paint(this.graphics);
            this.numberSprite.move(-this.numberSprite.getWidth(), 0);
        }
    }

    /**
     * Sell-mode twin of draw: prices are price divided by priceScale, and with showNumber an item
     * not found in inventory shows no count text at all.
     */
    public final void drawSell(boolean showNumber) {
        this.layers.paint(this.graphics, Util.offsetX, Util.offsetY);
        this.drawHeader();

        TradeScreen self = this;
        int visibleCount = Math.min(self.items.size(), self.pageSize);

        for (int row = 0; row < visibleCount; row++) {
            Item item = (Item) self.items.elementAt(self.scrollOffset + row);
            if (self.selectedIndex == self.scrollOffset + row) {
                self.graphics.setColor(238, 251, 4);
                self.drawSelector(row);
                self.selectedItem = item;
                self.loadEquipped();
            } else {
                self.graphics.setColor(255, 255, 255);
            }

            self.iconSprite.setFrame(item.category);
            self.iconSprite.setPosition(self.iconX, self.listY + self.rowHeight * row);
            self.iconSprite.paint(self.graphics);
            self.drawPrice(item.price / self.priceScale, self.priceX, self.priceY + self.rowHeight * row);
            self.graphics.drawString(item.name, self.iconX + self.iconSprite.getWidth(), self.listY + self.rowHeight * row, 0);
        }

        this.drawPartyPortraits();
        this.drawDescription();
        this.drawPageArrows();

        if (showNumber) {
            this.graphics.setColor(255, 255, 255);

            for (int idx = 0; idx < this.priceChars.length; idx++) {
                if (this.priceChars[idx] == '/') {
                    this.slashPos = idx + 1;
                }
            }

            this.priceChars[this.slashPos - 1] = this.digits[10];
            this.priceChars[this.slashPos] = this.digits[10];
            if (this.equipped[0] != 0) {
                int count = this.equipped[1];
                int pos = 0;

                while (count > 0) {
                    int digit = count % 10;
                    this.priceChars[this.slashPos - pos] = this.digits[digit];
                    count = (count - digit) / 10;
                    ++pos;
                }

                this.drawText(this.priceChars, this.charsPerLine);
            }
        }

        Util.drawFrame(this.graphics);
    }

    /**
     * Runs the same yes/no loop as runPurchase with the sell prompt. On yes it credits price /
     * priceScale * quantity points and removes the units, and it ends the screen once nothing is
     * left to sell.
     */
    public final void runSell() {
        int input;
        for (input = GameCanvas.pollKey();
                input != 0; input = GameCanvas.pollKey()) {
        }

        input = GameCanvas.pollKey();
        boolean sold = false;

        while (input != 256) {
            input = GameCanvas.pollKey();
            this.drawSell(false);
            this.graphics.setColor(255, 255, 255);
            this.graphics.drawString(this.altTitle, this.headerX, this.headerY, 0);
            this.graphics.drawString(this.yesLabel, this.yesLabelX, this.optionY, 0);
            this.graphics.drawString(this.noLabel, this.noLabelX, this.optionY, 0);

            switch (input) {
                case 4:
                    sold = true;
                    break;
                case 32:
                    sold = false;
                    break;
            }

            if (sold) {
                this.graphics.setColor(11344153);
                this.graphics.drawString(this.yesLabel, this.yesLabelX, this.optionY, 0);
                this.yesNoCursor.setPosition(this.yesCursorX, this.optionY);
            } else {
                this.graphics.setColor(11344153);
                this.graphics.drawString(this.noLabel, this.noLabelX, this.optionY, 0);
                this.yesNoCursor.setPosition(this.noCursorX, this.optionY);
            }

            this.yesNoCursor.paint(this.graphics);
            this.host.flush();
            Util.sleep(100);
        }

        if (sold) {
            // Division happens before multiplying, so price 25, scale 2 and quantity 3 credit 12 *
            // 3 = 36, not 37. Points are added before removeItem runs, whatever it then returns.
            RPGMIDlet.instance.settings.addPoints(selectedItem.price / priceScale * quantity);
            if (RPGMIDlet.instance.settings.removeItem(selectedItem.itemId, quantity)) {
                this.items.removeElementAt(selectedIndex);
                // Moving selectedIndex and scrollOffset back by one, clamped at 0, keeps the page
                // inside the shorter list; selling index 4 at offset 2 leaves index 3 and offset
                // 1.
                --this.selectedIndex;
                if (this.selectedIndex < 0) {
                    this.selectedIndex = 0;
                }

                --this.scrollOffset;
                if (this.scrollOffset < 0) {
                    this.scrollOffset = 0;
                }

                // Cleared so that an emptied list paints no description or stat comparison, since
                // draw only sets it from a visible row.
                this.selectedItem = null;
            } else {
                this.loadEquipped();
            }

            // Reset after every confirmed sale, whether or not the entry left the list.
            this.quantity = 0;
        }

        this.drawSell(true);
        this.host.flush();
        Util.sleep(1000);
        Util.waitKeysReleased(this.host);

        if (this.items.size() == 0) {
            this.drawText(this.emptyMessage.toCharArray(), this.charsPerLine);
            this.host.flush();

                // Keeps the empty-shop message on screen until pollKey returns any non-zero key,
                // polling with Util.sleep(500) in between.
                while (GameCanvas.pollKey() == 0) {
                    Util.sleep(500);
                }

            this.running = false;
        }
    }


    /**
     * Repaints the mode's screen without the count, then writes text in chunks of
     * charsPerLineLimit characters, one chunk per line, starting at numberX and headerY with lines
     * rowHeight apart. For example, 23 characters at 10 per line give lines of 10, 10 and 3.
     */
    private void drawText(char[] text, int charsPerLineLimit) {
        int lines = (int) Math.ceil((double) text.length / charsPerLineLimit);

        switch (this.mode) {
            case 1:
                this.draw(false);
                break;
            case 2:
                this.drawSell(false);
                break;
                }

        for (int line = 0; line < lines; line++) {
            this.graphics.setColor(255, 255, 255);
            // Math.min trims the last line to the characters that remain, so drawChars never reads
            // past the end of the array.
            this.graphics.drawChars(text, line * charsPerLineLimit, Math.min(text.length - line * charsPerLineLimit, charsPerLineLimit), this.numberX, this.headerY + line * this.rowHeight, 0);
        }

    }
}
