/*
 * Holds one story record read from a data stream and draws dialogue text into the speech box. The
 * constructor reads a name, a text and an order number in that fixed sequence and tags the entry
 * with kind 1. drawColoredText repaints the scene through the shared GameScreen, adds the speech
 * frame and an optional portrait, then lays a slice of a string over up to Util.speechLines
 * fixed-width lines with slash colour and line-break codes, reporting whether the lines filled.
 * waitForFrame paces a loop to a 33 ms frame.
 */
package game;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StoryEntry extends Transition {
   String name;
   String text;
   int order;

   /**
    * Fields must be read as UTF, UTF, int to match the record layout; an IOException is printed
    * and swallowed, so the entry is still built with any field not yet read left null or 0.
    */
   StoryEntry(DataInputStream stream) {
      this.kind = 1;

      try {
         this.name = stream.readUTF();
         this.text = stream.readUTF();
         this.order = stream.readInt();
      } catch (IOException e) {
         e.printStackTrace();
      }
   }

   /**
    * Draws source from start (inclusive) to end (exclusive) at x, and returns true once the last
    * visible line has filled; text beyond that is dropped without drawing. Example: lineLength 10
    * with three lines gives room for 10 + 10 + 9 = 29 characters, and exactly 29 plain characters
    * return true.
    */
   final boolean drawColoredText(String source, Graphics target, Image portrait, int x, int start, int end, int lineLength) {
      int line = 0;
      int column = 0;
      int line1Y = GameScreen.instance.line1Y;
      int line2Y = GameScreen.instance.line2Y;
      int line3Y = GameScreen.instance.line3Y;
      // With three lines the third is one column shorter, and with two lines the second is, so
      // lineLength 10 and two lines give 10 + 9 characters.
      int firstLineLength = lineLength;
      int secondLineLength = lineLength;
      int thirdLineLength = lineLength - 1;
      if(Util.speechLines == 2) {
         secondLineLength = lineLength - 1;
      }

      // Every character advances by the same width, so column * charWidth is its offset from x.
      int charWidth = Util.titleTextWidth;
      boolean filled = false;
      // The scene is redrawn first, then the frame and the portrait, so the text drawn below lands
      // on top of them.
      GameScreen.instance.drawScene();
      int frameX = Util.offsetX;
      int frameY = GameScreen.instance.textY;
      if(GameScreen.instance.textFrameVisible) {
         GameScreen.instance.graphics.drawImage(GameScreen.instance.speakFrame, frameX, frameY, 0);
      }

      if(portrait != null) {
         GameScreen.instance.graphics.drawImage(portrait, Util.offsetX + 4, GameScreen.instance.textY + 3, 0);
      }

      // "/x" sequences switch the text colour, "/e" starts a new line
      for(int index = start; index < end; ++index) {
         if(source.charAt(index) == '/') {
            // Steps onto the code character so neither it nor the slash is drawn; codes other than
            // r, y, b, g, w, o and e are skipped silently. The code is read even when it lies at
            // end, so a slash must not be the last character of source.
            ++index;
            if(source.charAt(index) == 'r') {
               // The colour is stored in GameScreen's text colour fields as well as set on its
               // Graphics, so it stays in effect for the following characters and outlives this
               // call.
               GameScreen.instance.textRed = 204;
               GameScreen.instance.textGreen = 51;
               GameScreen.instance.textBlue = 51;
               GameScreen.instance.graphics.setColor(GameScreen.instance.textRed, GameScreen.instance.textGreen, GameScreen.instance.textBlue);
            } else if(source.charAt(index) == 'y') {
               GameScreen.instance.textRed = 255;
               GameScreen.instance.textGreen = 255;
               GameScreen.instance.textBlue = 0;
               GameScreen.instance.graphics.setColor(GameScreen.instance.textRed, GameScreen.instance.textGreen, GameScreen.instance.textBlue);
            } else if(source.charAt(index) == 'b') {
               GameScreen.instance.textRed = 0;
               GameScreen.instance.textGreen = 51;
               GameScreen.instance.textBlue = 153;
               GameScreen.instance.graphics.setColor(GameScreen.instance.textRed, GameScreen.instance.textGreen, GameScreen.instance.textBlue);
            } else if(source.charAt(index) == 'g') {
               GameScreen.instance.textRed = 102;
               GameScreen.instance.textGreen = 102;
               GameScreen.instance.textBlue = 102;
               GameScreen.instance.graphics.setColor(GameScreen.instance.textRed, GameScreen.instance.textGreen, GameScreen.instance.textBlue);
            } else if(source.charAt(index) == 'w') {
               GameScreen.instance.textRed = 255;
               GameScreen.instance.textGreen = 255;
               GameScreen.instance.textBlue = 255;
               GameScreen.instance.graphics.setColor(GameScreen.instance.textRed, GameScreen.instance.textGreen, GameScreen.instance.textBlue);
            } else if(source.charAt(index) == 'o') {
               GameScreen.instance.textRed = 58;
               GameScreen.instance.textGreen = 60;
               GameScreen.instance.textBlue = 39;
               GameScreen.instance.graphics.setColor(GameScreen.instance.textRed, GameScreen.instance.textGreen, GameScreen.instance.textBlue);
            } else if(source.charAt(index) == 'e') {
               ++line;
               column = 0;
            }
         } else if(line < Util.speechLines) {
            switch(line) {
            case 0:
               target.drawChar(source.charAt(index), x + column * charWidth, line1Y, 0);
               ++column;
               if(column >= firstLineLength) {
                  ++line;
                  column = 0;
               }
               break;
            case 1:
               target.drawChar(source.charAt(index), x + column * charWidth, line2Y, 0);
               ++column;
               if(column >= secondLineLength) {
                  ++line;
                  column = 0;
               }
               break;
            case 2:
               target.drawChar(source.charAt(index), x + column * charWidth, line3Y, 0);
               ++column;
               if(column >= thirdLineLength) {
                  // The column is not reset because nothing is drawn after the third line,
                  // whatever Util.speechLines is.
                  ++line;
               }
            }

            // Becomes true on the character that completes the last visible line, even if no more
            // text follows.
            if(line >= Util.speechLines) {
               filled = true;
            }
         }
      }

      return filled;
   }

   /**
    * Sleeps out the rest of a 33 ms frame measured from frameStart, a System.currentTimeMillis
    * value, giving about 30 frames a second; for example 20 ms elapsed sleeps 13 ms, and 33 ms or
    * more returns at once.
    */
   static void waitForFrame(long frameStart) {
      long elapsed = System.currentTimeMillis() - frameStart;
      if(elapsed < 33L) {
         Util.sleep((int)(33L - elapsed));
      }

   }
}
