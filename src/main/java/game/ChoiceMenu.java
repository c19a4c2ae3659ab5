/*
 * Shows up to three labelled options over the speech frame, moves a cursor with the up and down
 * keys and, once fire is pressed, runs the command list linked to the chosen row through the given
 * event page. The constructor only stores its arguments. runMenu does all the work in one blocking
 * loop that redraws the scene every 100 ms through the shared GameScreen instance's graphics,
 * canvas and cursor sprite.
 */
package game;

import java.util.Vector;

public final class ChoiceMenu extends Transition {
    private Vector screen1;
    private Vector screen2;
    private Vector screen3;

    private String label1;
    private String label2;
    private String label3;

    private int optionCount;
    /**
     * Choosing this index runs no commands; any other index runs the matching screen list.
     */
    private int selectedIndex;

    /** TRACE debug. */
    private static String trace = "";

    ChoiceMenu(final Vector screen1, final Vector screen2, final Vector screen3, final String label1,
        final String label2, final String label3, final int optionCount, final int selectedIndex) {
        this.screen1 = screen1;
        this.screen2 = screen2;
        this.screen3 = screen3;
        this.label1 = label1;
        this.label2 = label2;
        this.label3 = label3;
        this.optionCount = optionCount;
        this.selectedIndex = selectedIndex;
        // Every choice menu is tagged with kind 19.
        this.kind = 19;
    }

    final void runMenu(EventPage page) {
        Vector screen1 = this.screen1;
        Vector screen2 = this.screen2;
        Vector screen3 = this.screen3;
        String label1 = this.label1;
        String label2 = this.label2;
        String label3 = this.label3;
        int optionCount = this.optionCount;
        int selectedIndex = this.selectedIndex;

        // The cursor always starts on the first row, whatever selectedIndex holds.
        int cursor = 0;

        int x = Util.offsetX;
        int frameY = GameScreen.instance.textY;
        int y1 = GameScreen.instance.line1Y;
        int y2 = GameScreen.instance.line2Y;
        int y3 = GameScreen.instance.line3Y;
        // Option text starts 4 pixels right of the cursor sprite's width so the two never overlap.
        int textX = x + 4 + GameScreen.instance.cursorSprite.getWidth();
        GameScreen.instance.graphics.setColor(0, 0, 0);

        if (GameScreen.instance.cursorSprite == null) {
            trace = trace + "null";
        }

        do {
            GameScreen.instance.drawScene();
            GameScreen.instance.graphics.drawImage(GameScreen.instance.speakFrame, x, frameY, 0);
            // The key read here moves the cursor only after this frame is drawn, so a new position
            // shows on the next pass.
            int key = GameScreen.instance.canvas.pollKey();
            GameScreen.instance.cursorSprite.setVisible(true);
            // An empty label leaves its row blank, with neither text nor cursor.
            if (!label1.equals("")) {
                if (cursor == 0) {
                    GameScreen.instance.cursorSprite.setPosition(x, y1);
                    GameScreen.instance.cursorSprite.paint(GameScreen.instance.graphics);
                }

                GameScreen.instance.graphics.drawString(label1, textX, y1, 0);
            }

            if (!label2.equals("")) {
                if (cursor == 1) {
                    GameScreen.instance.cursorSprite.setPosition(x, y2);
                    GameScreen.instance.cursorSprite.paint(GameScreen.instance.graphics);
                }

                GameScreen.instance.graphics.drawString(label2, textX, y2, 0);
            }

            if (!label3.equals("")) {
                if (cursor == 2) {
                    GameScreen.instance.cursorSprite.setPosition(x, y3);
                    GameScreen.instance.cursorSprite.paint(GameScreen.instance.graphics);
                }

                GameScreen.instance.graphics.drawString(label3, textX, y3, 0);
            }

            // Up wraps from the first row to the last: with optionCount 3, cursor 0 becomes -1 and
            // then 2.
            switch (key) {
            case 2: // up
                --cursor;
                if (cursor < 0) {
                    cursor = optionCount - 1;
                }
                break;
            case 64: // down
                // Down wraps by modulo: with optionCount 3, cursor 2 becomes 0; optionCount must
                // be positive or this divides by zero.
                cursor = (cursor + 1) % optionCount;
                break;
            default:
                break;
            }

            // fire confirms the selection
            if (key == 256) {
                break;
            }

            // Paces the loop at one frame per 100 ms, then shows the drawn frame.
            Util.sleep(100);
            GameScreen.instance.canvas.flush();
        } while (true);

        // Waiting for release keeps the fire press from reaching whatever runs next.
        Util.waitKeysReleased(GameScreen.instance.canvas);
        // A chosen row whose screen list is null runs nothing.
        if (cursor != selectedIndex) {
            switch (cursor) {
            case 0:
                if (screen1 != null) {
                    page.runCommands(screen1);
                }
                break;
            case 1:
                if (screen2 != null) {
                    page.runCommands(screen2);
                }
                break;
            case 2:
                if (screen3 != null) {
                    page.runCommands(screen3);
                }
                break;
            default:
                break;
            }
        }
    }
}
