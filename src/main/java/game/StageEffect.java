/*
 * Decodes and runs scripted stage effects. The constructor reads a kind-specific layout of values
 * from the script stream into a few generic slots, and each run method reads those slots with its
 * own meaning, so width is the red channel in runColorFade but wind speed in setupWeather. Every
 * effect draws through the shared GameScreen instance, flushes the canvas and sleeps, blocking its
 * caller until the animation ends. Two static helpers, for hero bonuses and a credits page, work
 * apart from any decoded effect.
 */
package game;

import current.Hero;
import current.RPGMIDlet;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

public final class StageEffect extends Transition {
    /**
     * Generic value slots; which ones a kind fills, and what they mean, depends on the kind and on
     * the method that later runs.
     */
    int amount;
    int width;
    int height;
    int x;
    int y;
    private int delay;
    boolean flag;
    String imageName;

    /**
     * The stream is read strictly in the order each case lists, so a kind's layout must match the
     * script byte for byte. Kind 36 and any unlisted kind read nothing; on a failed read the stack
     * trace is printed and slots not yet read stay zero, false or null.
     */
    StageEffect(final DataInputStream stream, final byte kind) {
        this.kind = kind;
        try {
            switch (this.kind) {
            case 18:
                amount = stream.readInt();
                break;
            case 21:
                amount = stream.readInt();
                break;
            // Kinds 7 and 25 share one layout of five ints: amount, width, height, x, y.
            case 7:
            case 25:
                amount = stream.readInt();
                width = stream.readInt();
                height = stream.readInt();
                x = stream.readInt();
                y = stream.readInt();
                break;
            case 42:
                amount = stream.readInt();
                width = stream.readInt();
                break;
            case 26:
                amount = stream.readInt();
                width = stream.readInt();
                height = stream.readInt();
                x = stream.readInt();
                y = stream.readInt();
                break;
            case 16:
                flag = stream.readBoolean();
                amount = stream.readInt();
                width = stream.readInt();
                break;
            case 34:
                flag = stream.readBoolean();
                amount = stream.readInt();
                break;
            case 5:
                flag = stream.readBoolean();
                amount = stream.readInt();
                break;
            // Kinds 6, 11 and 8 read the int before the boolean, the reverse of kinds 5 and 34.
            case 6:
                amount = stream.readInt();
                flag = stream.readBoolean();
                break;
            case 11:
                amount = stream.readInt();
                flag = stream.readBoolean();
                break;
            case 8:
                amount = stream.readInt();
                flag = stream.readBoolean();
                break;
            case 15:
                amount = stream.readInt();
                flag = stream.readBoolean();
                width = stream.readInt();
                height = stream.readInt();
                break;
            case 12:
                amount = stream.readInt();
                imageName = stream.readUTF();
                break;
            case 14:
                amount = stream.readInt();
                imageName = stream.readUTF();
                width = stream.readInt();
                break;
            // Kind 17 reads the name first, unlike kinds 12 and 14.
            case 17:
                imageName = stream.readUTF();
                amount = stream.readInt();
                width = stream.readInt();
                break;
            case 22:
                amount = stream.readInt();
                break;
            case 39:
                flag = stream.readBoolean();
                break;
            case 41:
                flag = stream.readBoolean();
                break;
            case 36:
                break;
            case 23:
                amount = stream.readInt();
                width = stream.readInt();
                height = stream.readInt();
                break;
            case 44:
                amount = stream.readInt();
                break;
            case 30:
                amount = stream.readInt();
                break;
            case 20:
                flag = stream.readBoolean();
                break;
            case 45:
                amount = stream.readInt();
                break;
            case 24:
                amount = stream.readInt();
                width = stream.readInt();
                height = stream.readInt();
                break;
            case 35:
                amount = stream.readInt();
                break;
            // Kind 27 is the only layout that fills delay, and it supplies every slot slideImage
            // reads.
            case 27:
                imageName = stream.readUTF();
                amount = stream.readInt();
                width = stream.readInt();
                height = stream.readInt();
                x = stream.readInt();
                y = stream.readInt();
                delay = stream.readInt();
                break;
            case 4:
                imageName = stream.readUTF();
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies each roster hero's getAttack(0) into its luck bonus and getDefense() into its resist
     * bonus; an empty roster changes nothing.
     */
    static void refreshAll() {
        for (int i = 0; i < RPGMIDlet.instance.roster.heroes.size(); i++) {
            Hero hero = (Hero) RPGMIDlet.instance.roster.heroes.elementAt(i);
            hero.setLuckBonus(hero.getAttack(0));
            hero.setResistBonus(hero.getDefense());
        }
    }

    /**
     * Shows imageName from /images/showimage/ in a bordered window at x, y past the screen origin
     * and scrolls it one pixel per frame, waiting delay ms between frames. amount picks the
     * direction: 0 starts at the image top and scrolls down through it, 1 starts at the bottom and
     * scrolls up, and any other value draws only the border.
     */
    final void slideImage() {
        String name = imageName;
        int mode = amount;
        int viewWidth = width;
        int viewHeight = height;
        int left = x + Util.offsetX;
        int top = y + Util.offsetY;
        int frameDelay = delay;

        Graphics g = GameScreen.instance.graphics;
        GameCanvas canvas = GameScreen.instance.canvas;

        // A fresh LayerManager replaces whatever layers GameScreen held, and layerX and layerY
        // record the window origin.
        GameScreen.instance.layers = new LayerManager();
        GameScreen.instance.layerY = top;
        GameScreen.instance.layerX = left;
        try {
            Image image = Image.createImage("/images/showimage/" + name);
            Sprite sprite = new Sprite(image);
            GameScreen.instance.layers.append(sprite);
            // Pixels of travel: a 300-pixel image in a 100-pixel window gives 200, so mode 0 moves
            // the sprite from y 0 to -200 in 200 frames; an image no taller than the window gives
            // zero or less, and neither loop runs.
            int scrollRange = sprite.getHeight() - viewHeight;

            g.setColor(87, 31, 15);
            g.drawRect(left, top, viewWidth, viewHeight);
            g.setColor(226, 217, 186);
            g.drawRect(left + 1, top + 1, viewWidth - 2, viewHeight - 2);

            switch (mode) {
            case 0:
                GameScreen.instance.layers.setViewWindow(0, 0, viewWidth, viewHeight);
                while (sprite.getY() > -scrollRange) {
                    GameScreen.instance.layers.paint(GameScreen.instance.graphics, left, top);
                    sprite.move(0, -1);
                    Util.sleep(frameDelay);
                    canvas.flush();
                }
                break;
            case 1:
                // Offsetting the view window by scrollRange first shows the image's bottom; moving
                // the sprite down then brings its upper rows into view.
                GameScreen.instance.layers.setViewWindow(0, scrollRange, viewWidth, viewHeight);
                while (sprite.getY() < scrollRange) {
                    GameScreen.instance.layers.paint(GameScreen.instance.graphics, left, top);
                    sprite.move(0, 1);
                    Util.sleep(frameDelay);
                    canvas.flush();
                }
                break;
            }
        }
        catch (IOException e) {
            // A missing image prints a fixed message and skips the effect.
            System.out.println("\u8f88\u7b06\ue019\u74dc\u03a4\u62dc\u8088");
        }

        return;
    }

    /**
     * Fades a solid colour out over the scene: width, height and x are the red, green and blue
     * channels, and y is the frame count. Frame i redraws the scene and stacks steps minus i
     * layers, so with 5 steps the layers fall 5, 4, 3, 2, 1.
     */
    final void runColorFade() {
        int red = width;
        int green = height;
        int blue = x;
        int steps = y;

        // Division binds tighter than the shift, so alpha is 255 / steps: 5 steps give 51, or 0x33
        // in the top byte; steps of 0 divides by zero.
        int color = 255 / steps << 24 | red << 16 | green << 8 | blue;
        Transition.fillArray(GameScreen.instance.backgroundRgb, color);

        for (int i = 0; i < steps; i++) {
            GameScreen.instance.drawScene();
            for (int j = i; j < steps; j++) {
                Transition.drawBuffer(Util.offsetX, Util.offsetY,
                    GameScreen.instance.graphics, GameScreen.instance.backgroundRgb);
            }
            GameScreen.instance.canvas.flush();
            Util.sleep(30);
        }
    }

    /**
     * Builds a colour wash on top of whatever is on screen: amount is the full alpha, width,
     * height and x the channels, y the step count. Each frame adds one layer at alpha / steps
     * without redrawing the scene, so layers accumulate, and the full-alpha array is left in
     * overlayData.
     */
    final void runColorWave()
    {
        int alpha = amount;
        int red = width;
        int green = height;
        int blue = x;

        int steps = y;
        int stepColor;
        int[] finalRgb = new int[GameScreen.instance.backgroundRgb.length];

        // With alpha 200 and 4 steps each layer carries alpha 50, while the final array holds
        // alpha 200 directly.
        stepColor = alpha / steps << 24 | red << 16 | green << 8 | blue;
        int finalColor = alpha << 24 | red << 16 | green << 8 | blue;

        Transition.fillArray(GameScreen.instance.backgroundRgb, stepColor);
        Transition.fillArray(finalRgb, finalColor);

        for (int i = 0; i < steps; ++i)
        {
            Transition.drawBuffer(Util.offsetX, Util.offsetY, GameScreen.instance.graphics, GameScreen.instance.backgroundRgb);

            GameScreen.instance.canvas.flush();

            Util.sleep(100);
        }

        GameScreen.instance.overlayData = finalRgb;
    }

    /**
     * Starts or stops weather. height picks the type and is stored in GameScreen's state before
     * anything loads; width is wind speed and amount the particle count. Type 0 clears both
     * sprites and every particle array, 1 sets up snow, 2 rain and 3 rain over a whitened overlay
     * buffer; other types only set the state.
     */
    final void setupWeather()
    {
        int count = amount;
        int wind = width;
        int type = height;
        GameScreen.instance.state = type;
        try
        {
            if (type == 0)
            {
                GameScreen.instance.leafSprite = null;
                GameScreen.instance.dustSprite = null;

                GameScreen.instance.particleFrames = null;
                GameScreen.instance.particleVelX = null;
                GameScreen.instance.particleSpeeds = null;
                GameScreen.instance.particleX = null;
                GameScreen.instance.particleY = null;
            }
            else
            {
                if (type == 1)
                {
                    // Snow frames are 16 by 16 and go into leafSprite, while rain uses dustSprite.
                    Image snowImage = Image.createImage("/images/effect/snow.png");
                    GameScreen.instance.leafSprite = new Sprite(snowImage, 16, 16);
                    GameScreen.instance.particleCount = count;
                    GameScreen.instance.windSpeed = wind;
                    GameScreen.instance.particleFrames = new int[count];
                    GameScreen.instance.particleSpeeds = new float[count];
                    GameScreen.instance.particleVelX = new int[count];
                    GameScreen.instance.particleX = new int[count];
                    GameScreen.instance.particleY = new int[count];
                    for (int m = 0; m < count; ++m)
                    {
                        // Ranges per flake: horizontal step 1 to 3, speed -19 to 19 since the
                        // remainder keeps its sign, x within one map width either side of the
                        // screen origin, y 0 to map height minus 1, frame 0 to 2.
                        GameScreen.instance.particleVelX[m] = (Math.abs(Actor.random.nextInt() % 3) + 1);
                        GameScreen.instance.particleSpeeds[m] = (Actor.random.nextInt() % 20);
                        GameScreen.instance.particleX[m] = (Actor.random.nextInt() % GameScreen.instance.map.pixelWidth + Util.offsetX);
                        GameScreen.instance.particleY[m] = Math.abs(Actor.random.nextInt() % GameScreen.instance.map.pixelHeight);
                        GameScreen.instance.particleFrames[m] = Math.abs(Actor.random.nextInt() % 3);
                    }
                }
                if (type == 2)
                {
                    Image rainImage = Image.createImage("/images/effect/rain.png");
                    GameScreen.instance.dustSprite = new Sprite(rainImage, 16, 16);
                    GameScreen.instance.particleCount = count;
                    GameScreen.instance.windSpeed = wind;
                    GameScreen.instance.particleFrames = new int[count];
                    // Rain keeps one shared speed of wind / 2 in integer arithmetic, so wind 5
                    // gives 2.0, and every drop moves sideways by wind; y here has no Math.abs and
                    // can be negative.
                    GameScreen.instance.particleSpeeds = new float[] {wind / 2};
                    GameScreen.instance.particleVelX = new int[count];
                    GameScreen.instance.particleX = new int[count];
                    GameScreen.instance.particleY = new int[count];
                    for (int n = 0; n < count; ++n)
                    {
                        GameScreen.instance.particleX[n] = (Actor.random.nextInt() % GameScreen.instance.map.pixelWidth + Util.offsetX);
                        GameScreen.instance.particleY[n] = (Actor.random.nextInt() % GameScreen.instance.map.pixelHeight);
                        GameScreen.instance.particleVelX[n] = wind;
                    }
                }
                if (type == 3)
                {
                    // Type 3 first fills the overlay buffer with a translucent white, then sets up
                    // rain as type 2 does.
                    for (int i1 = 0; i1 < GameScreen.instance.backgroundRgb.length; ++i1)
                        GameScreen.instance.backgroundRgb[i1] = 0x88FFFFFF;

                    Image rainImage = Image.createImage("/images/effect/rain.png");
                    GameScreen.instance.dustSprite = new Sprite(rainImage, 16, 16);
                    GameScreen.instance.particleCount = count;
                    GameScreen.instance.windSpeed = wind;
                    GameScreen.instance.particleFrames = new int[count];

                    GameScreen.instance.particleSpeeds = new float[1];
                    GameScreen.instance.particleSpeeds[0] = (wind / 2);
                    GameScreen.instance.particleVelX = new int[count];
                    GameScreen.instance.particleX = new int[count];
                    GameScreen.instance.particleY = new int[count];
                    for (int i2 = 0; i2 < count; ++i2)
                    {
                        GameScreen.instance.particleX[i2] = (Actor.random.nextInt() % GameScreen.instance.map.pixelWidth + Util.offsetX);
                        GameScreen.instance.particleY[i2] = (Actor.random.nextInt() % GameScreen.instance.map.pixelHeight);
                        GameScreen.instance.particleVelX[i2] = wind;
                    }
                }
            }
        }
        catch (IOException e)
        {
            // On a failed image load, state already holds the new type, while the sprites and
            // particle arrays keep their previous values.
            System.out.println("\u3071\ue1c7\ue019\u74dc\u03a4\u62dc\u8088");
        }
    }

    /**
     * Shakes the view sideways: amount is the pixel offset, width the ms per frame and height the
     * total duration. Frames alternate left and right of the saved camera x, so duration 500 with
     * interval 100 gives 5 frames: left, right, left, right, left. interval must be positive when
     * duration is, or the loop never ends.
     */
    final void shakeScreen()
    {
        int offset = amount;
        int interval = width;
        int duration = height;
        int total = duration;
        int savedCameraX = GameScreen.instance.cameraX;
        int shiftLeft = 1;
        for (int elapsed = 0; elapsed < total; elapsed += interval)
        {
            if (shiftLeft != 0)
            {
                GameScreen.instance.cameraX -= offset;
                shiftLeft = 0;
            }
            else
            {
                GameScreen.instance.cameraX = (GameScreen.instance.cameraX + offset);
                shiftLeft = 1;
            }
            Util.fillScreen(GameScreen.instance.graphics, 0);
            GameScreen.instance.drawScene();
            GameScreen.instance.canvas.flush();
            Util.sleep(interval);
            // Restoring every frame keeps the shake from drifting and leaves the camera at its
            // original x when the loop ends.
            GameScreen.instance.cameraX = savedCameraX;
        }
    }

    /**
     * Changes the sprite of the player or of one map event: amount is the target id, with -1 for
     * the player, width sets both frame and direction, and imageName names the sprite. The first
     * matching target is updated and redrawn, then the method returns; if no event id matches,
     * nothing is redrawn.
     */
    final void setLabel()
    {
        int actorId = amount;
        int frame = width;
        String spriteName = imageName;
        for (int k = 0; k < GameScreen.instance.map.events.size(); ++k)
        {
            // The player test sits inside this loop, so a map with no events leaves the player
            // unchanged.
            MapEvent page = (MapEvent)GameScreen.instance.map.events.elementAt(k);
            // -1 addresses the player's own sprite
            if (actorId == -1)
            {
                if (spriteName == null)
                {
                    // A null name gives the player an empty name before setAppearance is called
                    // with 3 and 4.
                    GameScreen.instance.hero.name = "";
                    GameScreen.instance.hero.setAppearance(GameScreen.instance.hero.name, 3, 4);
                }
                else
                {
                    GameScreen.instance.hero.name = spriteName;
                    GameScreen.instance.hero.setAppearance(GameScreen.instance.hero.name, 3, 4);
                    // The same value sets both the frame and the facing direction.
                    GameScreen.instance.hero.setFrame(frame);
                    GameScreen.instance.hero.setDirection(frame);
                }
                GameScreen.instance.drawFrame();
                return;
            }
            if (page.id != actorId)
                continue;
            if (spriteName == null)
            {
                // Unlike the player branch, an event with a null name passes null itself to
                // setAppearance.
                page.actor.name = spriteName;
                page.actor.setAppearance(page.actor.name, 3, 4);
            }
            else
            {
                page.actor.name = spriteName;
                page.actor.setAppearance(page.actor.name, 3, 4);
                ((Sprite)page.actor).setFrame(frame);
                page.actor.setDirection(frame);
            }
            GameScreen.instance.drawFrame();
            return;
        }
    }

    /**
     * Plays one walk cycle on the given sprite: amount picks the frame list, 0 down, 3 up, 6 left,
     * 9 right, and each frame is shown for 50 ms with a full redraw. Any other amount does
     * nothing, and the sprite stays on the list's last frame.
     */
    final void playAnimation(Sprite sprite)
    {
        int direction = amount;
        switch (direction)
        {
        case 0:
            for (int j = 0; j < Actor.downFrames.length; ++j)
            {
                sprite.setFrame(Actor.downFrames[j]);
                GameScreen.instance.drawFrame();
                Util.sleep(50);
            }
            break;
        case 3:
            for (int k = 0; k < Actor.upFrames.length; ++k)
            {
                sprite.setFrame(Actor.upFrames[k]);
                GameScreen.instance.drawFrame();
                Util.sleep(50);
            }
            break;
        case 6:
            for (int m = 0; m < Actor.leftFrames.length; ++m)
            {
                sprite.setFrame(Actor.leftFrames[m]);
                GameScreen.instance.drawFrame();
                Util.sleep(50);
            }
            break;
        case 9:
            for (int n = 0; n < Actor.rightFrames.length; ++n)
            {
                sprite.setFrame(Actor.rightFrames[n]);
                GameScreen.instance.drawFrame();
                Util.sleep(50);
            }
            break;
        }
    }

    /**
     * Runs the title screen: clouds drift behind the frame and logo while an overlay thins over
     * five frames, then the screen waits for key code 256, the code ChoiceMenu uses to confirm,
     * and finally stacks a second overlay over five more frames. A missing image prints a stack
     * trace and skips to the closing garbage collection and key-release wait.
     */
    final void showTitle() {
        int top = Util.offsetY;
        try {
            Image cloudImage = Image.createImage("/images/title/cloud.png");
            Sprite cloud1 = new Sprite(cloudImage);
            cloud1.setPosition(Util.offsetX, top + 42);
            Sprite cloud2 = new Sprite(cloudImage);
            cloud2.setPosition(cloud1.getX() + cloud1.getWidth(), top + 42);
            Image frameImage = Image.createImage("/images/title/frame.png");
            Image logoImage = Image.createImage("/images/title/logo.png");
            Transition.fillArray(GameScreen.instance.backgroundRgb, 352321536);
            Util.waitKeysReleased(GameScreen.instance.canvas);
            for (int j = 0; j < 5; j++) {
                Util.fillScreen(GameScreen.instance.graphics, 16777215);
                scrollClouds(cloud1, cloud2, frameImage, logoImage, top + 42);
                // Frame j stacks 5 minus j layers over the clouds, so the overlay thins 5, 4, 3,
                // 2, 1 before a clean frame.
                for (int k = j; k < 5; k++) {
                    Transition.drawBuffer(Util.offsetX, Util.offsetY, GameScreen.instance.graphics, GameScreen.instance.backgroundRgb);
                }
                GameScreen.instance.canvas.flush();
                Util.sleep(100);
            }
            Util.fillScreen(GameScreen.instance.graphics, 16777215);
            scrollClouds(cloud1, cloud2, frameImage, logoImage, top + 42);
            GameScreen.instance.canvas.flush();
            Util.waitForKey(GameScreen.instance.canvas, 256);
            // The scene is not redrawn between these frames, so frame j adds j more layers, 0, 1,
            // 2, 3, 4, ten in all, over the last title frame.
            Transition.fillArray(GameScreen.instance.backgroundRgb, 1426063360);
            for (int j = 0; j < 5; j++) {
                for (int m = 0; m < j; m++) {
                    Transition.drawBuffer(Util.offsetX, Util.offsetY, GameScreen.instance.graphics, GameScreen.instance.backgroundRgb);
                }
                GameScreen.instance.canvas.flush();
                Util.sleep(33);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        System.gc();
        Util.waitKeysReleased(GameScreen.instance.canvas);
    }

    /**
     * Draws one title frame. Both clouds move one pixel right per call; once either passes 176
     * pixels right of the screen origin it jumps to just left of the other, so the pair loops with
     * no gap. The frame image and the logo, 18 pixels below the cloud row, are drawn over the
     * clouds, then the screen border.
     */
    private static void scrollClouds(Sprite cloud1, Sprite cloud2, Image frameImage, Image logoImage, int cloudY)
    {
        if (cloud1.getX() > 176 + Util.offsetX)
            cloud1.setPosition(cloud2.getX() - cloud1.getWidth(), cloudY);
        if (cloud2.getX() > 176 + Util.offsetX)
            cloud2.setPosition(cloud1.getX() - cloud2.getWidth(), cloudY);

        cloud1.move(1, 0);
        cloud2.move(1, 0);

        cloud1.paint(GameScreen.instance.graphics);
        cloud2.paint(GameScreen.instance.graphics);

        GameScreen.instance.graphics.drawImage(frameImage, Util.offsetX, Util.offsetY, 0);
        GameScreen.instance.graphics.drawImage(logoImage, Util.offsetX + 3, cloudY + 18, 0);

        Util.drawFrame(GameScreen.instance.graphics);
    }

    /**
     * Shows a full-screen image with white credit lines one lineHeight apart from 30 pixels below
     * the top, plus the wait icon at 162, 150, then spins until any key is polled and waits for
     * its release. The release wait at the start keeps a key held from the previous page from
     * skipping this one.
     */
    static void showCreditsPage(Image image, String[] credits) {
        Util.waitKeysReleased(GameScreen.instance.canvas);
        GameScreen.instance.graphics.drawImage(image, Util.offsetX, Util.offsetY, 0);
        GameScreen.instance.graphics.setColor(255, 255, 255);
        for (int idx = 0; idx < credits.length; ++idx)
            GameScreen.instance.graphics.drawString(credits[idx], Util.offsetX + 4,
                Util.offsetY + 30 + Util.lineHeight * idx, 0);
        GameScreen.instance.graphics.drawImage(GameScreen.instance.speakWait, Util.offsetX + 162, Util.offsetY + 150, 0);
        GameScreen.instance.canvas.flush();
        while (GameScreen.instance.canvas.pollKey() == 0) {}
        Util.waitKeysReleased(GameScreen.instance.canvas);
    }
}
