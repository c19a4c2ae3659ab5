/*
 * Transition subclass holding a list of items, a face and title, four message strings, a mode and
 * a price scale, all set once in the constructor.
 */
package game;

import java.util.Vector;

public final class Message extends Transition
{
    String face;
    String title;
    String priceText;
    String quantityText;
    String tooMuchText;
    String noMoneyText;
    Vector items;
    int mode;
    int priceScale;

    Message(Vector items, String face, String title, String priceText, String quantityText, String tooMuchText, String noMoneyText, int mode, int priceScale)
    {
        this.items = items;
        this.mode = mode;
        this.priceScale = priceScale;
        this.face = face;
        this.title = title;
        this.priceText = priceText;
        this.quantityText = quantityText;
        this.tooMuchText = tooMuchText;
        this.noMoneyText = noMoneyText;
        // Sets the inherited kind field to 3 for this type.
        kind = 3;
    }
}
