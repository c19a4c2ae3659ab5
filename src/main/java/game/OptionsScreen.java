/*
 * Runs the options menu as a blocking loop that polls keys, updates a six-entry selection and
 * redraws the whole screen every 100 ms until the last entry is chosen. The volume and the sound
 * flag are static, so they persist across instances and are shared with setSound, setVolume and
 * getVolume. Volume changes go through the music player's VolumeControl when one exists. Other
 * entries open sub-screens (scrolling coloured help text, a scrolling list, a static message), and
 * each one runs its own loop inside runMenu until it is closed.
 */
package game;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Controllable;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class OptionsScreen {

   /**
    * Level on a 0 to 100 scale. It starts at 80 and, when a VolumeControl is present, is replaced
    * after each change by the level the control reports.
    */
   private static int volume;
   public static boolean soundEnabled;
   private int itemCount;
   private int selectedIndex;
   private Sprite bannerSprite;
   private Sprite titleSprite;
   private Sprite cursorSprite;
   private Sprite arrowSprite;
   private int leftArrowX;
   private int leftArrowY;
   private int rightArrowX;
   private int rightArrowY;
   private boolean running;
   private Graphics graphics;
   private Util display;
   private int cursorY;
   private LayerManager layers;
   private VolumeControl volumeControl;
   /**
    * Consecutive presses in one direction; each press grows the step by one, and a press the other
    * way resets the opposite counter.
    */
   private int volumeDownSteps;
   private int volumeUpSteps;
   private String soundLabel;
   private String volumeLabel;
   private String thirdLabel;
   private String fourthLabel;
   private String secondLabel;
   private String fifthLabel;
   private Image backImage;


   static {
      volume = 80;
      soundEnabled = true;
   }

   /**
    * The banner sprite moves beside the cursor. The VolumeControl is looked up only if a music
    * player already exists; without one, volume edits change only the stored value.
    */
   OptionsScreen(Sprite banner, Util display, Graphics graphics) {
      this.itemCount = 6;
      this.selectedIndex = 0;
      this.leftArrowX = 163;
      this.leftArrowY = 35;
      this.rightArrowX = 163;
      this.rightArrowY = 209;
      this.running = true;
      this.layers = new LayerManager();
      this.volumeDownSteps = 0;
      this.volumeUpSteps = 0;
      this.soundLabel = GameStrings.musicLabel();
      this.volumeLabel = GameStrings.volumeLabel();
      this.thirdLabel = GameStrings.aboutLabel();
      this.fourthLabel = GameStrings.authorsLabel();
      this.secondLabel = GameStrings.helpLabel();
      this.fifthLabel = GameStrings.mainMenuLabel();
      this.backImage = null;
      this.display = display;
      this.graphics = graphics;
      this.bannerSprite = banner;
      if (StageData.musicPlayer != null) {
         this.volumeControl = (VolumeControl)((Controllable)StageData.musicPlayer).getControl("VolumeControl");
      }

      Util.init(this.display);
      this.loadImages();
   }

   /**
    * Builds the layer stack in the order banner, cursor, title. cursorY is still 0 here, and
    * runMenu repositions both sprites every frame. An IOException is printed and leaves any
    * sprites not yet created, and backImage, null.
    */
   private void loadImages() {
      try {
         Image titleImage = Image.createImage("/images/title/saveupdata.png");
         this.titleSprite = new Sprite(titleImage);
         Image cursorImage = Image.createImage("/images/title/systemcursor.png");
         this.cursorSprite = new Sprite(cursorImage);
         Image arrowImage = Image.createImage("/images/transaction/arrow.png");
         // The arrow image is cut into 11 by 7 frames; frame 0 is drawn at the top of scrolling
         // screens and frame 1 at the bottom.
         this.arrowSprite = new Sprite(arrowImage, 11, 7);
         this.layers.setViewWindow(0, 0, 176, 220);
         this.layers.append(this.bannerSprite);
         this.layers.append(this.cursorSprite);
         this.layers.append(this.titleSprite);
         this.cursorSprite.setPosition(0, this.cursorY);
         this.bannerSprite.setPosition(20, this.cursorY + 2);
         this.backImage = Image.createImage("/images/service/back.png");
      } catch (IOException e) {
         e.printStackTrace();
      }
   }

   public final void runMenu() {
      while(this.running) {
         // Key 2 and key 64 move the selection, 4 and 32 change the volume, and 256 activates the
         // entry; any other value only causes a redraw.
         switch(GameCanvas.pollKey()) {
         case 2:
            // Moving back from the first entry wraps to the last one (index 5), matching the
            // modulo wrap used for key 64.
            --this.selectedIndex;
            if (this.selectedIndex < 0) {
               this.selectedIndex = 5;
            }
            break;
         case 4:
            if (this.selectedIndex == 1) {
               // repeated presses in the same direction change the volume by a growing step
               this.volumeUpSteps = 0;
               // For example, from 80 three presses lower the volume by 1, 2 and 3 to 74; the next
               // press the other way raises it by 1 to 75.
               this.volumeDownSteps++;
               volume -= this.volumeDownSteps;
               if (this.volumeControl != null) {
                  this.volumeControl.setLevel(volume);
                  // Reads the level back so the stored value follows any clamping the control
                  // does; the check below handles the case with no control.
                  volume = this.volumeControl.getLevel();
               }

               if (volume < 0) {
                  volume = 0;
               }
            }
            break;
         case 32:
            if (this.selectedIndex == 1) {
               this.volumeDownSteps = 0;
               this.volumeUpSteps++;
               volume += this.volumeUpSteps;
               if (this.volumeControl != null) {
                  this.volumeControl.setLevel(volume);
                  volume = this.volumeControl.getLevel();
               }

               if (volume > 100) {
                  volume = 100;
               }
            }
            break;
         case 64:
            // For example, from entry 5, (5 + 1) % 6 gives 0.
            this.selectedIndex = (this.selectedIndex + 1) % this.itemCount;
            break;
         case 256:
            switch(this.selectedIndex) {
            case 0:
               // Flips the static flag and passes it to setSound, which starts or stops playback;
               // control then falls into case 1's break.
               setSound(soundEnabled = !soundEnabled);
            case 1:
            default:
               break;
            case 2:
               String[] lines = GameStrings.controlsHelp();
               int[] colors = GameStrings.textColors();

               // Discards pending keys so the press that opened the help text is not read as the
               // one that closes it.
               while(GameCanvas.pollKey() != 0) {
               }

               int top = 0;
               int lineHeight = Util.lineHeight;
               int count = lines.length;
               // Rows that fit in 185 pixels, capped at the line count. For example, a lineHeight
               // of 15 with 20 lines gives 12 visible rows, so top can reach 8.
               int visible = Math.min(185 / lineHeight, count);
               boolean open = true;
               ((Layer)this.titleSprite).setPosition(Util.offsetX, Util.offsetY);

               while(open) {
                  int key = GameCanvas.pollKey();
                  this.titleSprite.paint(this.graphics);
                  switch(key) {
                  case 2:
                     --top;
                     if (top < 0) {
                        top = 0;
                     }
                     break;
                  case 64:
                     ++top;
                     // Undoes the step if it would leave blank rows below the last line, which
                     // keeps top within 0 to count minus visible.
                     if (top + visible > count) {
                        --top;
                     }
                     break;
                  case 256:
                     open = false;
                     break;
                  case 2048:
                     open = false;
                  }

                  int row = 0;

                  // Draws each line from top onward, one row per lineHeight starting 35 pixels
                  // below the screen top, centred using its character count times charWidth.
                  for(int index = top; index < count; ++index) {
                     this.graphics.setColor(colors[index]);
                     this.graphics.drawString(lines[index], (176 - lines[index].length() * Util.charWidth) / 2 + Util.offsetX, lineHeight * row + Util.offsetY + 35, 0);
                     ++row;
                  }

                  // The lower arrow (frame 1) shows while lines remain below the window; the upper
                  // arrow (frame 0) shows while top is past the first line.
                  if (top + visible < count) {
                     this.arrowSprite.setPosition(Util.offsetX + this.rightArrowX, Util.offsetY + this.rightArrowY);
                     this.arrowSprite.setFrame(1);
                     this.arrowSprite.paint(this.graphics);
                  }

                  if (top > 0) {
                     this.arrowSprite.setPosition(Util.offsetX + this.leftArrowX, Util.offsetY + this.leftArrowY);
                     this.arrowSprite.setFrame(0);
                     this.arrowSprite.paint(this.graphics);
                  }

                  Util.drawFrame(this.graphics);

                  ((GameCanvas)this.display).flush();
                  Util.sleep(100);
               }
               break;
            case 3:
               this.showScrollList(GameStrings.staffList());
               break;
            case 4:
               this.showMessage(GameStrings.credits(), 6);
               break;
            case 5:
               this.running = false;
            }

            // Drains keys again after any action or sub-screen, so a queued press is not applied
            // to the main menu.
            while(GameCanvas.pollKey() != 0) {
            }
            break;
         }

         this.titleSprite.setPosition(0, 0);
         // Maps each entry to its row: 79 plus 18 per index. These are the same y values used for
         // the labels below.
         switch(this.selectedIndex) {
         case 0:
            this.cursorY = 79;
            break;
         case 1:
            this.cursorY = 97;
            break;
         case 2:
            this.cursorY = 115;
            break;
         case 3:
            this.cursorY = 133;
            break;
         case 4:
            this.cursorY = 151;
            break;
         case 5:
            this.cursorY = 169;
         }

         this.graphics.setColor(255, 255, 255);
         // Clears the 176 by 220 area every frame before the layers and labels are repainted.
         this.graphics.fillRect(0, 0, 176, 220);
         this.cursorSprite.setPosition(0, this.cursorY);
         this.bannerSprite.setPosition(20, this.cursorY + 2);
         this.layers.paint(this.graphics, Util.offsetX, Util.offsetY);
         this.graphics.drawString(this.soundLabel, 41 + Util.offsetX, 79 + Util.offsetY, 0);
         if (soundEnabled) {
            this.graphics.drawString("ON", 115 + Util.offsetX, 79 + Util.offsetY, 0);
         } else {
            this.graphics.drawString("OFF", 115 + Util.offsetX, 79 + Util.offsetY, 0);
         }

         this.graphics.drawString(this.volumeLabel, 41 + Util.offsetX, 97 + Util.offsetY, 0);
         this.graphics.setColor(4733454);
         // The bar is 50 pixels wide and its fill width is volume*50/100; for example, 80 gives 40
         // pixels.
         this.graphics.drawRect(115 + Util.offsetX, 102 + Util.offsetY, 50, 7);
         this.graphics.setColor(5639951);
         this.graphics.fillRect(115 + Util.offsetX, 102 + Util.offsetY, 50, 7);
         this.graphics.setColor(15256174);
         this.graphics.fillRect(115 + Util.offsetX, 102 + Util.offsetY, volume * 50 / 100, 7);
         this.graphics.setColor(255, 255, 255);
         // The on-screen order differs from the field names: rows 115, 133, 151 and 169 show
         // secondLabel, fourthLabel, thirdLabel and fifthLabel for entries 2 to 5.
         this.graphics.drawString(this.secondLabel, 41 + Util.offsetX, 115 + Util.offsetY, 0);
         this.graphics.drawString(this.fourthLabel, 41 + Util.offsetX, 133 + Util.offsetY, 0);
         this.graphics.drawString(this.thirdLabel, 41 + Util.offsetX, 151 + Util.offsetY, 0);
         this.graphics.drawString(this.fifthLabel, 41 + Util.offsetX, 169 + Util.offsetY, 0);
         Util.drawFrame(this.graphics);
         ((GameCanvas)this.display).flush();
         Util.sleep(100);
      }

   }

   /**
    * Shows the lines left-aligned without scrolling, with the back image in the lower right
    * corner, until key 256 or 2048 is read. The second argument is not read.
    */
   private void showMessage(String[] lines, int unused) {
      while(GameCanvas.pollKey() != 0) {
      }

      boolean open = true;
      // The title sprite is painted first each frame as the background, so text drawn afterwards
      // lies on top of it.
      this.titleSprite.setPosition(Util.offsetX, Util.offsetY);

      while(open) {
         this.titleSprite.paint(this.graphics);
         switch(GameCanvas.pollKey()) {
         case 256:
            open = false;
            break;
         case 2048:
            open = false;
         }

         int row = 0;

         for(int index = 0; index < lines.length; ++index) {
            this.graphics.drawString(lines[index], 5 + Util.offsetX, 36 + Util.lineHeight * row + Util.offsetY, 0);
            ++row;
         }

         // Anchors the back image 1 pixel from the right edge and 2 pixels from the bottom.
         this.graphics.drawImage(this.backImage, Util.offsetX + 176 - this.backImage.getWidth() - 1, Util.offsetY + 220 - this.backImage.getHeight() - 2, 0);
         Util.drawFrame(this.graphics);
         ((GameCanvas)this.display).flush();

         try {
            // Waits 200 ms per frame, twice as long as the main menu; an interruption is ignored
            // and the loop continues.
            Thread.sleep(200L);
         } catch (Exception e) {
            ;
         }
      }

   }

   /**
    * Scrolls the same way as the help text in runMenu, but draws in the graphics' current colour
    * instead of per-line colours.
    */
   private void showScrollList(String[] lines) {
      while(GameCanvas.pollKey() != 0) {
      }

      int top = 0;
      int lineHeight = Util.lineHeight;
      int count = lines.length;
      int visible = Math.min(185 / lineHeight, count);
      int open = 1;
      this.titleSprite.setPosition(Util.offsetX, Util.offsetY);

      while(open != 0) {
         int key = GameCanvas.pollKey();
         this.titleSprite.paint(this.graphics);
         switch(key) {
         case 2:
            --top;
            if (top < 0) {
               top = 0;
            }
            break;
         case 64:
            ++top;
            if (top + visible > count) {
               --top;
            }
            break;
         case 256:
            open = 0;
            break;
         case 2048:
            open = 0;
         }

         int row = 0;

         for(int index = top; index < count; ++index) {
            this.graphics.drawString(lines[index], (176 - lines[index].length() * Util.charWidth) / 2 + Util.offsetX, lineHeight * row + Util.offsetY + 35, 0);
            ++row;
         }

         if (top + visible < count) {
            this.arrowSprite.setPosition(Util.offsetX + this.rightArrowX, Util.offsetY + this.rightArrowY);
            this.arrowSprite.setFrame(1);
            this.arrowSprite.paint(this.graphics);
         }

         if (top > 0) {
            this.arrowSprite.setPosition(Util.offsetX + this.leftArrowX, Util.offsetY + this.leftArrowY);
            this.arrowSprite.setFrame(0);
            this.arrowSprite.paint(this.graphics);
         }

         Util.drawFrame(this.graphics);
         ((GameCanvas)this.display).flush();

         try {
            Thread.sleep(200L);
         } catch (Exception e) {
            ;
         }
      }

   }

   /**
    * The flag is set before playback is started or stopped. When enabled, currentSound is played
    * with -1; when disabled, sound is stopped.
    */
   public static void setSound(boolean enabled) {
      soundEnabled = enabled;
      if (enabled) {
         StageData.playSound(StageData.currentSound, -1);
      } else {
         StageData.stopSound();
      }

   }

   /**
    * With a player, stores what its VolumeControl reports after the level is set. Without one,
    * clamps the request to 0..100, so 130 becomes 100 and -5 becomes 0.
    */
   public static void setVolume(Player player, int level) {
      volume = level;
      if (player != null) {
         VolumeControl control = (VolumeControl)((Controllable)player).getControl("VolumeControl");
         control.setLevel(volume);
         volume = control.getLevel();
      } else {
         if (level > 100) {
            volume = 100;
         }

         if (level < 0) {
            volume = 0;
         }

      }
   }

   public static int getVolume() {
      return volume;
   }

}
