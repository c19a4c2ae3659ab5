/*
 * Plays a one-shot effect animation over a map actor or the hero, configured from a data stream.
 * The constructor reads the target, two persistence flags and a resting frame, then slices an
 * effect strip image into equal-width frames. render() finds the target's position, paints every
 * frame over a freshly drawn scene with per-frame delays, and may leave the sprite on GameScreen
 * afterwards.
 */
package game;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class EffectSprite extends Transition {

    private Sprite sprite;
    private MapEntry info;
    private int targetId;
    private int frame;
    private boolean positioned;
    private boolean tracked;

    EffectSprite(DataInputStream stream) {
        this.kind = 13;
        try {
            // Fields are read in a fixed order: animation id, target id, positioned flag, tracked
            // flag, resting frame; the stream must be written in the same order.
            int id = stream.readInt();
            this.targetId = stream.readInt();
            this.positioned = stream.readBoolean();
            this.tracked = stream.readBoolean();
            this.frame = stream.readInt();
            this.info = PlayerData.createAnimation(id);
            Image image = null;
            // Clears the shared buffer so the image path starts empty.
            buf.delete(0, buf.length());
            buf.append("/images/effect/");
            image = GameScreen.instance.loadImage(buf.append(this.info.label).toString());
            // Frame width is the image width divided by the frame count, e.g. a 96-pixel strip
            // with length 4 gives 24-pixel frames.
            this.sprite = new Sprite(image, image.getWidth() / this.info.length, image.getHeight());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    final void render() {
        int posX = 0;
        int posY = 0;

        int targetId = this.targetId;
        int frameIndex = this.frame;
        int[] frameDurations = this.info.frames;
        boolean storePositioned = this.positioned;
        boolean setTracked = this.tracked;

        // Find entity with matching ID; -1 means the hero (only checked while the list is non-empty)
        for (int i = 0; i < GameScreen.instance.map.events.size(); i++) {
            MapEvent entity = (MapEvent) GameScreen.instance.map.events.elementAt(i);
            if (targetId == -1) {
                // Use hero position
                int offsetX = (GameScreen.instance.hero.getWidth() - 16) / 2;
                int offsetY = GameScreen.instance.hero.getHeight() - 16;

                posX = GameScreen.instance.hero.getX() + offsetX
                        - (this.info.originX << 4);
                posY = GameScreen.instance.hero.getY() + offsetY
                        - (this.info.originY << 4);
                break;
            } else if (entity.id == targetId) {
                // Use entity position
                int offsetX = (entity.actor.getWidth() - 16) / 2;
                int offsetY = entity.actor.getHeight() - 16;

                posX = entity.actor.getX() + offsetX
                        - (this.info.originX << 4);
                posY = entity.actor.getY() + offsetY
                        - (this.info.originY << 4);
                break;
            }
        }

        // If no event matched, or the list is empty, the position stays (0,0) before the camera
        // offset.
        this.sprite.setPosition(
                posX + GameScreen.instance.cameraX,
                posY + GameScreen.instance.cameraY
        );

        // Render frames
        for (int frame = 0; frame < this.info.length; frame++) {
            GameScreen.instance.drawScene();
            this.sprite.paint(GameScreen.instance.graphics);

            GameScreen.instance.canvas.flush();
            this.sprite.nextFrame();
            Util.sleep(frameDurations[frame]);
        }

        // Keeps the sprite on screen at the resting frame.
        if (storePositioned) {
            this.sprite.setFrame(frameIndex);
            GameScreen.instance.effectX = posX;
            GameScreen.instance.effectY = posY;
            GameScreen.instance.effectSprite = this.sprite;
        }

        // Also marks the effect active and gives GameScreen the frame delays.
        if (setTracked) {
            this.sprite.setFrame(frameIndex);
            GameScreen.instance.effectX = posX;
            GameScreen.instance.effectY = posY;
            GameScreen.instance.effectActive = setTracked;
            GameScreen.instance.effectSprite = this.sprite;
            GameScreen.instance.effectDelays = frameDurations;
        }
    }

}
