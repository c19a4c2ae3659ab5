/*
 * Runs per-animation command scripts that move, frame, show and paint MIDP sprites during a battle
 * action. loadScript reads one resource into the static scripts table and sets mode. Each later
 * call to paintAllyAction or paintEnemyAction then runs one step: mode picks which command set
 * decodes the step's opcodes (0 to 7 for the first method, 16 to 23 for the second), and any other
 * mode draws nothing. All state is static. posX/posY act as a shared cursor: alignToSlot,
 * interpolatePosition and opcode 12 write it, and opcodes 5 and 13 read it, possibly in a later
 * step. offsetsX/offsetsY hold the per-slot positions that alignAllSlots fills for drawSlotFrames.
 */
package battle;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * Reached through the lazily created getInstance object, but every field is static, so the loaded
 * table, mode and cursor are shared by all instances. The paint methods change the sprites passed
 * to them (position, frame, frame sequence, visibility), and those changes outlast the call.
 */
public final class AnimationPlayer {
    /**
     * Selects the command set. It is read as the second short of the resource, or forced to 0 for
     * the special id. A load whose resource is missing leaves it at the previous animation's
     * value.
     */
    private static int mode;
    /**
     * Indexed by step number (scriptId). Entry 0 is never filled, and a step whose stored length
     * was zero or negative stays null. Each array is a flat stream of opcodes, each followed by
     * its operands. The whole table is null after loading the special id or a missing resource.
     */
    public static int[][] scripts = null;

    /**
     * Shared drawing cursor. It is not reset between calls or animations, so a command that reads
     * it sees whatever the last writer left, even from an earlier step.
     */
    private static int posX, posY;
    /**
     * Per-slot coordinates written by alignAllSlots and read by drawSlotFrames under the same
     * index. Both arrays have six entries, so any slot array passed to alignAllSlots must have at
     * most six elements, or an ArrayIndexOutOfBoundsException follows.
     */
    private static int[] offsetsX = new int[6];
    private static int[] offsetsY = new int[6];

    // Reads the command table for an animation from "/text/<id>": count, mode, then one list per step.
    public final void loadScript(int animId) {
        // Cleared first, so a skipped or missing load leaves no steps from the previous animation.
        scripts = null;

        // 1705009 is not loaded
        if (animId == 1705009) {
            // Mode 0 is set because the built-in branch of paintAllyAction for this id sits inside
            // case 0. scripts stays null, so paintEnemyAction, which needs the table, draws
            // nothing for this id.
            mode = 0;
            return;
        }

        // The path is "/text/" plus the decimal id, so id 42 reads "/text/42". A null stream means
        // no resource; the method returns with scripts null and mode unchanged.
        InputStream is = this.getClass().getResourceAsStream("/text/" + animId);
        if (is == null) {
            return;
        }

        DataInputStream dis = new DataInputStream(is);
        try {
            // DataInputStream reads big-endian signed 16-bit values. This first one is the number
            // of step lists that follow the mode.
            int count = dis.readShort();
            // One extra slot lets steps be indexed 1..count directly. Index 0 stays null, which
            // the scriptId > 0 checks in the paint methods never reach.
            scripts = new int[count + 1][];

            mode = dis.readShort();

            // The lists are stored back to front. With count 3 and lists A, B, C in the file, the
            // result is scripts[3] = A, scripts[2] = B and scripts[1] = C.
            while (count > 0) {
                short length = dis.readShort();
                // A zero or negative length means no elements follow. The entry stays null, and
                // both paint methods treat a null step as nothing to draw.
                if (length > 0) {
                    scripts[count] = new int[length];

                    int i = 0;
                    while (i < length) {
                        // Each element is a signed short widened to int. Opcodes and operands
                        // therefore range from -32768 to 32767, and negative move offsets are
                        // possible.
                        scripts[count][i] = dis.readShort();
                        i++;
                    }
                }

                count--;
            }

            dis.close();
        } catch (IOException e) {
            // On any read error, including end of stream before all lists are read, the table
            // keeps the steps already filled. The remaining lower indexes stay null.
            System.err.println("err no = " + animId);
            e.printStackTrace();
        }
    }

    // Runs the commands of one script step; the command set depends on the loaded mode.
    public final void paintAllyAction(Graphics graphics, int animId, int scriptId, int targetSlotId,
            int attackerSlotId, BattleEffect[] slots, BattleEffect[] attackerSlots,
            Sprite spriteA, Sprite spriteB, int[][] imageData, boolean[] isFlipped) {
        // The special id skips the table entirely. Any other id needs a loaded table, a positive
        // step below scripts.length, and a non-null entry at that step.
        if (animId == 1705009 || (scriptId > 0 && scripts[scriptId] != null)) {
            // A mode without a case here, including the 16 to 23 values handled by
            // paintEnemyAction, falls through and draws nothing.
            switch (mode) {
                case 0: {
                    // This branch ignores scripts and uses scriptId itself as a built-in step from
                    // 1 to 25; other step values do nothing. In it, spriteA__ is the target slot
                    // sprite, spriteB__ is the attacker slot sprite, and spriteA_/spriteB_ are the
                    // two effect sprites passed in.
                    if (animId == 1705009) { // paint for special animation effect.
                        Sprite spriteA_mode0 = slots[targetSlotId].sprite;
                        BattleEffect btlEffect_mode0 = slots[targetSlotId];
                        Sprite spriteB_mode0 = attackerSlots[attackerSlotId].sprite;
                        BattleEffect attackerBtlEffect_mode0 = attackerSlots[attackerSlotId];
                        int[] imgData_mode0 = imageData[attackerSlotId];
                        // Only the first flag is read. It gates every attacker-sprite nudge and
                        // pixel-buffer draw in the steps below.
                        boolean bIsFlipped_mode0 = isFlipped[0];
                        int[] imgData_ = imgData_mode0;
                        Sprite spriteB_ = spriteB;
                        BattleEffect attackerBtlEffect_ = attackerBtlEffect_mode0;
                        Sprite spriteB__ = spriteB_mode0;
                        BattleEffect btlEffect_ = btlEffect_mode0;
                        Sprite spriteA_ = spriteA;
                        Sprite spriteA__ = spriteA_mode0;
                        int scriptId_ = scriptId;
                        Graphics g = graphics;
                        switch (scriptId_) {
                            case 1:
                                // Step 1 only makes the target slot sprite visible; nothing is
                                // painted.
                                spriteA__.setVisible(true);
                                break;

                            case 2:
                                // The attacker sprite is nudged 1 px right before the path is
                                // computed. interpolatePosition derives its start point from this
                                // sprite's X, so the start shifts with it.
                                if (bIsFlipped_mode0) {
                                    spriteB__.move(1, 0);
                                }

                                // Steps 2 to 6 pass v = 0.9, 0.7, 0.5, 0.3, 0.1. The effect sprite
                                // therefore starts near the target slot sprite's position and
                                // approaches the start point derived from the attacker sprite. The
                                // arc term is divided by 3.
                                interpolatePosition(0.9d, spriteB__, spriteA__, 3);
                                spriteA_.setPosition(posX, posY);
                                spriteA_.paint(g);

                                break;

                            case 3:
                                if (bIsFlipped_mode0) {
                                    spriteB__.move(1, 0);
                                }

                                interpolatePosition(0.7d, spriteB__, spriteA__, 3);
                                spriteA_.setPosition(posX, posY);
                                spriteA_.paint(g);

                                break;

                            case 4:
                                if (bIsFlipped_mode0) {
                                    spriteB__.move(1, 0);
                                }

                                interpolatePosition(0.5d, spriteB__, spriteA__, 3);
                                spriteA_.setPosition(posX, posY);
                                spriteA_.paint(g);

                                break;

                            case 5:
                                if (bIsFlipped_mode0) {
                                    spriteB__.move(1, 0);
                                }

                                interpolatePosition(0.3d, spriteB__, spriteA__, 3);
                                spriteA_.setPosition(posX, posY);
                                spriteA_.paint(g);

                                break;

                            case 6:
                                if (bIsFlipped_mode0) {
                                    spriteB__.move(1, 0);
                                }

                                interpolatePosition(0.1d, spriteB__, spriteA__, 3);
                                spriteA_.setPosition(posX, posY);
                                spriteA_.paint(g);

                                break;

                            case 7:
                                if (bIsFlipped_mode0) {
                                    spriteB__.move(1, 0);
                                }

                                // Step 7 repaints spriteA where step 6 left it, without
                                // recomputing the path.
                                spriteA_.paint(g);

                                break;

                            case 8:
                                if (bIsFlipped_mode0) {
                                    // The buffer is drawn at the attacker sprite's current spot
                                    // before it moves 4 px left, so the image lands at the old
                                    // position. The scan length equals the sprite width, so the
                                    // buffer must hold at least width × height ARGB values. true
                                    // makes drawRGB honour their alpha.
                                    g.drawRGB(imgData_, 0, spriteB__.getWidth(), spriteB__.getX(),
                                            spriteB__.getY(), spriteB__.getWidth(),
                                            spriteB__.getHeight(), true);

                                    spriteB__.move(-4, 0);
                                }

                                // spriteA advances before it is painted, while spriteB advances
                                // after. spriteB is painted first, so spriteA ends up drawn over
                                // it.
                                spriteA_.nextFrame(); // update for next frame.
                                spriteB_.paint(g);
                                spriteB_.nextFrame(); // update for next frame.
                                spriteA_.paint(g);

                                break;

                            case 9:
                                // Step 9 advances only spriteB. spriteA keeps the frame it had,
                                // and the attacker sprite does not move.
                                spriteB_.paint(g);
                                spriteB_.nextFrame(); // update for next frame.
                                spriteA_.paint(g);

                                break;

                            case 10:
                                if (bIsFlipped_mode0) {
                                    g.drawRGB(imgData_, 0, spriteB__.getWidth(), spriteB__.getX(),
                                            spriteB__.getY(), spriteB__.getWidth(),
                                            spriteB__.getHeight(), true);

                                    // Same as step 8, but with a 2 px left shift.
                                    spriteB__.move(-2, 0);
                                }

                                spriteA_.nextFrame(); // update for next frame.
                                spriteB_.paint(g);
                                spriteB_.nextFrame(); // update for next frame.
                                spriteA_.paint(g);

                                break;

                            case 11:
                                spriteB_.paint(g);
                                spriteB_.nextFrame(); // update for next frame.
                                spriteA_.paint(g);

                                break;

                            case 12:
                                if (bIsFlipped_mode0) {
                                    // Steps 12 and 13 redraw the attacker buffer in place without
                                    // shifting the sprite. Step 12 also advances spriteA and step
                                    // 13 does not.
                                    g.drawRGB(imgData_, 0, spriteB__.getWidth(), spriteB__.getX(),
                                            spriteB__.getY(), spriteB__.getWidth(),
                                            spriteB__.getHeight(), true);
                                }

                                spriteA_.nextFrame(); // update for next frame.
                                spriteB_.paint(g);
                                spriteB_.nextFrame(); // update for next frame.
                                spriteA_.paint(g);

                                break;

                            case 13:
                                if (bIsFlipped_mode0) {
                                    g.drawRGB(imgData_, 0, spriteB__.getWidth(), spriteB__.getX(),
                                            spriteB__.getY(), spriteB__.getWidth(),
                                            spriteB__.getHeight(), true);
                                }

                                spriteB_.paint(g);
                                spriteB_.nextFrame(); // update for next frame.
                                spriteA_.paint(g);

                                break;

                            case 14:
                                // Step 14 advances both effect sprites as in step 8, without
                                // touching the attacker sprite.
                                spriteA_.nextFrame(); // update for next frame.
                                spriteB_.paint(g);
                                spriteB_.nextFrame(); // update for next frame.
                                spriteA_.paint(g);

                                break;

                            case 15:
                            case 16:
                            case 17:
                            case 18:
                            case 19:
                            case 20:
                            case 21:
                            case 22:
                            case 23:
                            case 24:
                                // Steps 15 to 24 map to v = 0.0 up to 0.9 in tenths; step 18 gives
                                // 0.3. v rises, so the sprite moves from the attacker-side start
                                // point toward the target slot sprite, the reverse of steps 2 to
                                // 6. The arc term is divided by 1 instead of 3.
                                interpolatePosition((double) (scriptId_ - 15) / 10.0d, spriteB__,
                                        spriteA__, 1);
                                spriteA_.setPosition(posX, posY);
                                spriteA_.paint(g);

                                break;

                            case 25:
                                // The target slot sprite is hidden. spriteB gets a seven-entry
                                // sequence showing frame 0 three times, frame 1 twice, then frames
                                // 2 and 3, so the nextFrame calls in steps 8 to 14 hold the early
                                // frames longer.
                                spriteA__.setVisible(false);

                                spriteB_.setFrameSequence(new int[] {0, 0, 0, 1, 1, 2, 3});
                                // Sets the cursor from the target slot's anchor on the attacker
                                // effect. spriteB goes there, and spriteA goes onto the target
                                // slot sprite's current position.
                                alignToSlot(btlEffect_, attackerBtlEffect_);

                                spriteB_.setPosition(posX, posY);

                                spriteA_.setFrameSequence(new int[] {0, 1, 2, 3, 4});
                                spriteA_.setPosition(spriteA__.getX(), spriteA__.getY());
                                break;

                        }

                        break;
                    }

                    // The general mode-0 interpreter for loaded scripts. Here spriteA__ is the
                    // target slot sprite, spriteB__ is the attacker slot sprite moved by opcodes 7
                    // and 8, and spriteA_/spriteB_ are the effect sprites passed in.
                    Sprite spriteA_mode0 = slots[targetSlotId].sprite;
                    BattleEffect btlEffect_mode0 = slots[targetSlotId];
                    Sprite spriteB_mode0 = attackerSlots[attackerSlotId].sprite;
                    BattleEffect attackerBtlEffect = attackerSlots[attackerSlotId];
                    int[] imgData = imageData[attackerSlotId];
                    boolean bIsFlipped = isFlipped[0];
                    int[] imgData_ = imgData;
                    Sprite spriteB_ = spriteB;
                    BattleEffect attackerBtlEffect_ = attackerBtlEffect;
                    Sprite spriteB__ = spriteB_mode0;
                    BattleEffect btlEffect__ = btlEffect_mode0;
                    Sprite spriteA_ = spriteA;
                    Sprite spriteA__ = spriteA_mode0;
                    int scriptId_ = scriptId;
                    Graphics g = graphics;

                    // Each element is read as an opcode, and each case skips its operands by
                    // advancing i2. An opcode with no case is skipped alone, so any operands after
                    // it are read as opcodes. A command whose operands run past the end of the
                    // step throws ArrayIndexOutOfBoundsException.
                    for (int i2 = 0; i2 < scripts[scriptId_].length; i2++) {
                        switch (scripts[scriptId_][i2]) {
                            case 1:
                                // Sets the cursor from the target slot's anchor on the attacker
                                // effect. spriteA is then snapped onto the target slot sprite; a
                                // null spriteA skips only the snap.
                                alignToSlot(btlEffect__, attackerBtlEffect_);

                                if (spriteA_ != null) {
                                    spriteA_.setPosition(spriteA__.getX(), spriteA__.getY());
                                }
                                break;

                            case 2:
                                // A nonzero operand shows the sprite and zero hides it. The paint
                                // afterwards draws nothing for a hidden sprite, because
                                // Sprite.paint skips invisible sprites.
                                spriteA__.setVisible(scripts[scriptId_][i2 + 1] != 0);
                                i2++;

                                spriteA__.paint(g);
                                break;

                            case 3:
                                // Operand 3 is a frame-sequence index. Sprite.setFrame throws
                                // IndexOutOfBoundsException when it is outside the current
                                // sequence.
                                spriteA_.setFrame(scripts[scriptId_][i2 + 1]);
                                i2++;
                                break;

                            case 4:
                                spriteA_.paint(g);
                                break;

                            case 5:
                                // Draws spriteB at the operand's frame at the cursor. The frame
                                // and position stay on spriteB after the call.
                                drawFrameAt(g, spriteB_, scripts[scriptId_][i2 + 1], posX, posY);
                                i2++;
                                break;

                            case 7:
                                // Opcode 7 moves the attacker sprite by the two operands and
                                // redraws its pixel buffer there; opcode 8 only moves it. Neither
                                // does anything unless isFlipped[0] is set.
                                drawMovedSprite(g, bIsFlipped, imgData_, spriteB__,
                                        scripts[scriptId_][i2 + 1], scripts[scriptId_][i2 + 2]);
                                i2 += 2;
                                break;

                            case 8:
                                drawMovedSprite(g, bIsFlipped, null, spriteB__,
                                        scripts[scriptId_][i2 + 1], scripts[scriptId_][i2 + 2]);
                                i2 += 2;
                                break;

                            case 13:
                                // Places spriteB at the cursor without painting it.
                                spriteB_.setPosition(posX, posY);
                                break;
                        }
                    }

                    break;
                }

                case 1: {
                    // In mode 1, opcode 2 shows or hides the target slot sprite, opcodes 1, 3 and
                    // 4 position, frame and paint spriteA, and opcode 6 draws spriteB once per
                    // attacker slot. The whole attackerSlots, imageData and isFlipped arrays feed
                    // opcodes 9 and 10.
                    Sprite spriteA_mode1 = slots[targetSlotId].sprite;
                    BattleEffect btlEffect_mode1 = slots[targetSlotId];
                    Sprite spriteB_mode1 = spriteA_mode1;
                    boolean[] bIsFlipped_ = isFlipped;
                    int[][] imgData__ = imageData;
                    Sprite spriteB__mode1 = spriteA;
                    BattleEffect[] attackerBtlEffect__ = attackerSlots;
                    BattleEffect btlEffect_ = btlEffect_mode1;
                    Sprite spriteA_ = spriteB_mode1;
                    Sprite spriteA__ = spriteB;
                    int scriptId__ = scriptId;
                    Graphics g = graphics;

                    for (int i = 0; i < scripts[scriptId__].length; i++) {
                        switch (scripts[scriptId__][i]) {
                            case 1:
                                // Fills offsetsX/offsetsY for every attacker slot instead of the
                                // cursor. Nothing in this mode writes posX/posY, so opcode 13 here
                                // uses the cursor left by an earlier call.
                                alignAllSlots(btlEffect_, attackerBtlEffect__);

                                if (spriteB__mode1 != null) {
                                    spriteB__mode1.setPosition(spriteA_.getX(), spriteA_.getY());
                                }
                                break;

                            case 2:
                                spriteA_.setVisible(scripts[scriptId__][i + 1] != 0);
                                i++;

                                spriteA_.paint(g);
                                break;

                            case 3:
                                spriteB__mode1.setFrame(scripts[scriptId__][i + 1]);
                                i++;
                                break;

                            case 4:
                                spriteB__mode1.paint(g);
                                break;

                            case 6:
                                // Paints spriteB at the operand frame at each attacker slot's
                                // offset, for slots on side 0 or with a visible sprite. The
                                // offsets must come from opcode 1 in this step or an earlier one.
                                drawSlotFrames(g, attackerBtlEffect__, spriteA__,
                                        scripts[scriptId__][i + 1]);
                                i++;
                                break;

                            case 9:
                                // Each visible attacker slot whose own flag is set moves by the
                                // two operands. Opcode 9 also draws imageData[i] at the new spot;
                                // opcode 10 only moves.
                                drawVisibleSlots(g, attackerBtlEffect__, bIsFlipped_, imgData__,
                                        scripts[scriptId__][i + 1], scripts[scriptId__][i + 2]);
                                i += 2;
                                break;

                            case 10:
                                drawVisibleSlots(g, attackerBtlEffect__, bIsFlipped_, null,
                                        scripts[scriptId__][i + 1], scripts[scriptId__][i + 2]);
                                i += 2;
                                break;

                            case 13:
                                spriteA__.setPosition(posX, posY);
                                break;
                        }
                    }

                    break;
                }

                case 2: {
                    // In mode 2, both alignment effects come from slots: the target slot and the
                    // entry at attackerSlotId in the same array. The attackerSlots array plays no
                    // part in this mode.
                    Sprite spriteA_mode2 = slots[targetSlotId].sprite;
                    BattleEffect btlEffect_mode2 = slots[targetSlotId];
                    Sprite spriteB_mode2 = spriteA_mode2;
                    BattleEffect attackerBtlEffect_mode2 = btlEffect_mode2;
                    Sprite spriteB__mode2 = spriteA;
                    BattleEffect btlEffect__mode2 = slots[attackerSlotId];
                    Sprite spriteA_ = spriteB_mode2;
                    Sprite spriteA__ = spriteB;
                    int scriptId__ = scriptId;
                    Graphics g = graphics;

                    for (int i = 0; i < scripts[scriptId__].length; i++) {
                        if (scripts[scriptId__] == null) {
                            break;
                        }

                        switch (scripts[scriptId__][i]) {
                            case 1:
                                // The cursor is set from slots[targetSlotId]'s anchor applied to
                                // slots[attackerSlotId]. spriteA then snaps onto the target slot
                                // sprite.
                                alignToSlot(attackerBtlEffect_mode2, btlEffect__mode2);

                                if (spriteB__mode2 != null) {
                                    spriteB__mode2.setPosition(spriteA_.getX(), spriteA_.getY());
                                }
                                break;

                            case 2:
                                spriteA_.setVisible(scripts[scriptId__][i + 1] != 0);
                                i++;

                                spriteA_.paint(g);
                                break;

                            case 3:
                                spriteB__mode2.setFrame(scripts[scriptId__][i + 1]);
                                i++;
                                break;

                            case 4:
                                spriteB__mode2.paint(g);
                                break;

                            case 5:
                                // Paints spriteB at the operand frame at the cursor set by opcode
                                // 1 or left by earlier calls.
                                drawFrameAt(g, spriteA__, scripts[scriptId__][i + 1], posX, posY);
                                i++;
                                break;

                            case 13:
                                spriteA__.setPosition(posX, posY);
                                break;
                        }
                    }

                    break;
                }

                case 3: {
                    // In mode 3, alignment runs over the whole slots array, keyed on the target
                    // slot's anchor. Opcode 6 then draws spriteB at each of those per-slot
                    // offsets.
                    Sprite spriteA_mode3 = slots[targetSlotId].sprite;
                    BattleEffect btlEffect_mode3 = slots[targetSlotId];
                    Sprite spriteB_mode3 = spriteA_mode3;
                    BattleEffect attackerBtlEffect_mode3 = btlEffect_mode3;
                    Sprite spriteB__mode3 = spriteA;
                    BattleEffect[] attackerBtlEffect__mode3 = slots;
                    BattleEffect btlEffect__mode3 = attackerBtlEffect_mode3;
                    Sprite spriteA_ = spriteB_mode3;
                    Sprite spriteA__ = spriteB;
                    int scriptId__ = scriptId;
                    Graphics g = graphics;

                    for (int i = 0; i < scripts[scriptId__].length; i++) {
                        switch (scripts[scriptId__][i]) {
                            case 1:
                                // Writes offsetsX/offsetsY for every entry of slots, not the
                                // cursor. Opcodes 5 and 13 in this mode therefore use whatever
                                // cursor value is left over.
                                alignAllSlots(btlEffect__mode3, attackerBtlEffect__mode3);

                                if (spriteB__mode3 != null) {
                                    spriteB__mode3.setPosition(spriteA_.getX(), spriteA_.getY());
                                }
                                break;

                            case 2:
                                spriteA_.setVisible(scripts[scriptId__][i + 1] != 0);
                                i++;

                                spriteA_.paint(g);
                                break;

                            case 3:
                                spriteB__mode3.setFrame(scripts[scriptId__][i + 1]);
                                i++;
                                break;

                            case 4:
                                spriteB__mode3.paint(g);
                                break;

                            case 5:
                                drawFrameAt(g, spriteA__, scripts[scriptId__][i + 1], posX, posY);
                                i++;
                                break;

                            case 6:
                                // Requires slots to have at most six entries, matching the offset
                                // arrays filled by opcode 1.
                                drawSlotFrames(g, attackerBtlEffect__mode3, spriteA__,
                                        scripts[scriptId__][i + 1]);
                                i++;
                                break;

                            case 13:
                                spriteA__.setPosition(posX, posY);
                                break;
                        }
                    }

                    break;
                }

                case 4: {
                    // In mode 4 there is no slot alignment. Opcode 1 only snaps spriteA, the
                    // cursor is set explicitly by opcode 12, and opcodes 7 and 8 move the attacker
                    // slot sprite gated by isFlipped[0].
                    Sprite spriteA_mode4 = slots[targetSlotId].sprite;
                    Sprite spriteB_mode4 = attackerSlots[attackerSlotId].sprite;
                    int[] imgData__mode4 = imageData[attackerSlotId];
                    boolean bIsFlipped__ = isFlipped[0];
                    int[] imgData__mode4_ = imgData__mode4;
                    Sprite spriteB__mode4 = spriteB_mode4;
                    Sprite spriteA_ = spriteA;
                    Sprite spriteA__ = spriteA_mode4;
                    int scriptId__ = scriptId;
                    Graphics g = graphics;

                    for (int i = 0; i < scripts[scriptId__].length; i++) {
                        if (scripts[scriptId__] == null) {
                            break;
                        }

                        switch (scripts[scriptId__][i]) {
                            case 1:
                                if (spriteA_ != null) {
                                    spriteA_.setPosition(spriteA__.getX(), spriteA__.getY());
                                }
                                break;

                            case 2:
                                spriteA__.setVisible(scripts[scriptId__][i + 1] != 0);
                                i++;

                                spriteA__.paint(g);
                                break;

                            case 3:
                                spriteA_.setFrame(scripts[scriptId__][i + 1]);
                                i++;
                                break;

                            case 4:
                                spriteA_.paint(g);
                                break;

                            case 5:
                                drawFrameAt(g, spriteB, scripts[scriptId__][i + 1], posX, posY);
                                i++;
                                break;

                            case 7:
                                drawMovedSprite(g, bIsFlipped__, imgData__mode4_, spriteB__mode4,
                                        scripts[scriptId__][i + 1], scripts[scriptId__][i + 2]);
                                i += 2;
                                break;

                            case 8:
                                drawMovedSprite(g, bIsFlipped__, null, spriteB__mode4,
                                        scripts[scriptId__][i + 1], scripts[scriptId__][i + 2]);
                                i += 2;
                                break;

                            case 12:
                                // The operands are screen coordinates relative to the ScreenLayout
                                // offsets: operand 40 with offsetX 8 gives posX 48. The value
                                // persists for later steps and calls.
                                posX = scripts[scriptId__][i + 1] + ScreenLayout.offsetX;
                                posY = scripts[scriptId__][i + 2] + ScreenLayout.offsetY;
                                i += 2;
                                break;

                            case 13:
                                // Positions the spriteB parameter itself at the cursor, without
                                // painting.
                                spriteB.setPosition(posX, posY);
                                break;
                        }
                    }

                    break;
                }

                case 5: {
                    // Mode 5 pairs mode 4's explicit cursor (opcode 12) with mode 1's per-attacker
                    // moves (opcodes 9 and 10). No alignment is done, so opcode 1 only snaps
                    // spriteA onto the target slot sprite.
                    Sprite spriteA_mode5 = slots[targetSlotId].sprite;
                    boolean[] bIsFlipped__mode5 = isFlipped;
                    int[][] imgData__mode5 = imageData;
                    Sprite spriteB__mode5 = spriteA;
                    BattleEffect[] attackerBtlEffect__mode5 = attackerSlots;
                    Sprite spriteA_ = spriteA_mode5;
                    Sprite spriteA__ = spriteB;
                    int scriptId__ = scriptId;
                    Graphics g = graphics;

                    for (int i = 0; i < scripts[scriptId__].length; i++) {
                        if (scripts[scriptId__] == null) {
                            break;
                        }

                        switch (scripts[scriptId__][i]) {
                            case 1:
                                if (spriteB__mode5 != null) {
                                    spriteB__mode5.setPosition(spriteA_.getX(), spriteA_.getY());
                                }
                                break;

                            case 2:
                                spriteA_.setVisible(scripts[scriptId__][i + 1] != 0);
                                i++;

                                spriteA_.paint(g);
                                break;

                            case 3:
                                spriteB__mode5.setFrame(scripts[scriptId__][i + 1]);
                                i++;
                                break;

                            case 4:
                                spriteB__mode5.paint(g);
                                break;

                            case 5:
                                drawFrameAt(g, spriteA__, scripts[scriptId__][i + 1], posX, posY);
                                i++;
                                break;

                            case 9:
                                // Moves every visible attacker slot sprite whose own flag is set,
                                // and draws its imageData row.
                                drawVisibleSlots(g, attackerBtlEffect__mode5, bIsFlipped__mode5,
                                        imgData__mode5,
                                        scripts[scriptId__][i + 1], scripts[scriptId__][i + 2]);
                                i += 2;
                                break;

                            case 10:
                                drawVisibleSlots(g, attackerBtlEffect__mode5, bIsFlipped__mode5,
                                        null,
                                        scripts[scriptId__][i + 1], scripts[scriptId__][i + 2]);
                                i += 2;
                                break;

                            case 12:
                                posX = scripts[scriptId__][i + 1] + ScreenLayout.offsetX;
                                posY = scripts[scriptId__][i + 2] + ScreenLayout.offsetY;
                                i += 2;
                                break;

                            case 13:
                                spriteA__.setPosition(posX, posY);
                                break;
                        }
                    }

                    break;
                }

                case 6: {
                    // Mode 6 has only sprite-level commands and an explicit cursor. It does no
                    // slot alignment or slot movement, so the target slot sprite changes only
                    // through opcode 2.
                    Sprite spriteA_mode6 = slots[targetSlotId].sprite;
                    Sprite spriteB__mode6 = spriteA;
                    Sprite spriteA_ = spriteA_mode6;
                    Sprite spriteA__ = spriteB;
                    int scriptId__ = scriptId;
                    Graphics g = graphics;

                    for (int i = 0; i < scripts[scriptId__].length; i++) {
                        if (scripts[scriptId__] == null) {
                            break;
                        }

                        switch (scripts[scriptId__][i]) {
                            case 1:
                                if (spriteB__mode6 != null) {
                                    spriteB__mode6.setPosition(spriteA_.getX(), spriteA_.getY());
                                }
                                break;

                            case 2:
                                spriteA_.setVisible(scripts[scriptId__][i + 1] != 0);
                                i++;

                                spriteA_.paint(g);
                                break;

                            case 3:
                                spriteB__mode6.setFrame(scripts[scriptId__][i + 1]);
                                i++;
                                break;

                            case 4:
                                spriteB__mode6.paint(g);
                                break;

                            case 5:
                                drawFrameAt(g, spriteA__, scripts[scriptId__][i + 1], posX, posY);
                                i++;
                                break;

                            case 12:
                                // Sets the cursor from screen-relative operands, as in mode 4.
                                // Opcodes 5 and 13 afterwards place spriteB there.
                                posX = scripts[scriptId__][i + 1] + ScreenLayout.offsetX;
                                posY = scripts[scriptId__][i + 2] + ScreenLayout.offsetY;
                                i += 2;
                                break;

                            case 13:
                                spriteA__.setPosition(posX, posY);
                                break;
                        }
                    }

                    break;
                }

                case 7: {
                    // Mode 7 uses the same command set and sprite roles as mode 6.
                    Sprite spriteA_mode7 = slots[targetSlotId].sprite;
                    Sprite spriteB__mode7 = spriteA;
                    Sprite spriteA_ = spriteA_mode7;
                    Sprite spriteA__ = spriteB;
                    int scriptId__ = scriptId;
                    Graphics g = graphics;

                    for (int i = 0; i < scripts[scriptId__].length; i++) {
                        if (scripts[scriptId__] == null) {
                            break;
                        }

                        switch (scripts[scriptId__][i]) {
                            case 1:
                                if (spriteB__mode7 != null) {
                                    spriteB__mode7.setPosition(spriteA_.getX(), spriteA_.getY());
                                }
                                break;

                            case 2:
                                spriteA_.setVisible(scripts[scriptId__][i + 1] != 0);
                                i++;

                                spriteA_.paint(g);
                                break;

                            case 3:
                                spriteB__mode7.setFrame(scripts[scriptId__][i + 1]);
                                i++;
                                break;

                            case 4:
                                spriteB__mode7.paint(g);
                                break;

                            case 5:
                                drawFrameAt(g, spriteA__, scripts[scriptId__][i + 1], posX, posY);
                                i++;
                                break;

                            case 12:
                                posX = scripts[scriptId__][i + 1] + ScreenLayout.offsetX;
                                posY = scripts[scriptId__][i + 2] + ScreenLayout.offsetY;
                                i += 2;
                                break;

                            case 13:
                                spriteA__.setPosition(posX, posY);
                                break;
                        }
                    }

                    break;
                }
            }
        }
    }

    /**
     * Blends three points with weights (1-v)², v² and v(1-v), then writes the result to the
     * cursor. The start is (dXs, dYs) from targetSlotSprite, the end is effectSprite's position,
     * and dX/dY is the third point. v is expected in 0..1. nEffector divides only the Y arc term
     * and must not be zero.
     */
    private static void interpolatePosition(double v, Sprite targetSlotSprite, Sprite effectSprite,
            int nEffector) {
        // dXs => initial X coord of this effect
        int dXs = ((targetSlotSprite.getX() + ((targetSlotSprite.getWidth() << 1) / 3)));
        // dYs => initial Y coord of this effect
        int dYs = (targetSlotSprite.getY() + targetSlotSprite.getHeight())
                - effectSprite.getHeight();
        // The X of the third point is the sum of the start X and the effect sprite's X.
        int dX = dXs + effectSprite.getX();
        // The Y term is a tenth of the two sprites' summed Y, using integer division. It is later
        // scaled by nEffector and subtracted rather than added.
        int dY = (targetSlotSprite.getY() + effectSprite.getY()) / 10;

        // With targetSlotSprite at x 10 and width 30, dXs = 10 + 60/3 = 30. With the effect sprite
        // at x 100, dX = 130. At v = 0.5 this gives 7.5 + 25 + 32.5 = 65. At v = 0 posX is dXs,
        // and at v = 1 it is the effect sprite's X. The cast truncates toward zero.
        posX = (int) ((((1.0d - v) * (1.0d - v)) * dXs) + (v * v * effectSprite.getX()) +
                (v * (1.0d - v) * dX));
        // With targetSlotSprite at y 50, height 40, and an effect sprite of height 20, dYs = 70.
        // An effect y of 80 gives dY = 130/10 = 13. At v = 0.5 with nEffector 3, posY = 17.5 + 20
        // − 1.08 = 36.4, which truncates to 36.
        posY = (int) ((((1.0d - v) * (1.0d - v)) * dYs) + (v * v * effectSprite.getY()) -
                ((v * (1.0d - v) * dY) / nEffector));
    }

    /**
     * The slot's anchor picks a pair in targetSlot's value table: index 2·anchor for X and
     * 2·anchor+1 for Y. With anchor 2, position X 100, value[4] 12 and bound 0 of 20, posX = 100 +
     * 12 − 20 = 92.
     */
    private static void alignToSlot(BattleEffect slot, BattleEffect targetSlot) {
        posX = (targetSlot.getPositionX() + targetSlot.getValue(slot.getAnchor() << 1))
                - slot.getBound(0);
        posY = (targetSlot.getPositionY() +
                targetSlot.getValue((slot.getAnchor() << 1) + 1)) - slot.getBound(1);
    }

    /**
     * Applies the alignToSlot formula to every entry, using the one slot's anchor and bounds. Each
     * result goes to offsetsX[i]/offsetsY[i], and the cursor is left untouched.
     */
    private static void alignAllSlots(BattleEffect slot, BattleEffect[] slots) {
        int i = 0;
        while (i < slots.length) {
            offsetsX[i] = (slots[i].getPositionX() +
                    slots[i].getValue(slot.getAnchor() << 1))
                    - slot.getBound(0);
            offsetsY[i] = (slots[i].getPositionY() +
                    slots[i].getValue((slot.getAnchor() << 1) + 1))
                    - slot.getBound(1);
            i++;
        }
    }

    /**
     * Does nothing when the flag is false; the sprite is not moved either. Otherwise it moves
     * first, then draws the buffer at the new position so the image follows the sprite. A null
     * buffer means move only.
     */
    private static void drawMovedSprite(Graphics graphics, boolean bIsFlipped, int[] imageData,
            Sprite sprite, int offsetX, int offsetY) {
        if (bIsFlipped) {
            sprite.move(offsetX, offsetY);
            if (imageData != null) {
                graphics.drawRGB(imageData, 0, sprite.getWidth(), sprite.getX(), sprite.getY(),
                        sprite.getWidth(), sprite.getHeight(), true);
            }
        }
    }

    /**
     * The loop is split on a null buffer so imageData[i] is never read when there is none.
     * isFlipped must be at least as long as slots, and so must a non-null imageData. Hidden
     * sprites are neither moved nor drawn.
     */
    private void drawVisibleSlots(Graphics graphics, BattleEffect[] slots, boolean[] isFlipped,
            int[][] imageData, int offsetX, int offsetY) {
        int i = 0;
        if (imageData == null) {
            while (i < slots.length) {
                if (slots[i].sprite.isVisible()) {
                    drawMovedSprite(graphics, isFlipped[i], null, slots[i].sprite, offsetX,
                            offsetY);
                }
                i++;
            }
            return;
        }

        while (i < slots.length) {
            if (slots[i].sprite.isVisible()) {
                drawMovedSprite(graphics, isFlipped[i], imageData[i], slots[i].sprite, offsetX,
                        offsetY);
            }
            i++;
        }
    }

    private static void drawFrameAt(Graphics g, Sprite sprite, int frame, int x, int y) {
        // setFrame throws IndexOutOfBoundsException for a frame outside the sprite's current
        // sequence. The new frame and position stay on the sprite after painting.
        sprite.setFrame(frame);
        sprite.setPosition(x, y);

        sprite.paint(g);
    }

    /**
     * Repaints one shared sprite at each slot's precomputed offset. Slots on side 0 are drawn even
     * when their sprite is hidden. The sprite ends at the last drawn slot's offset.
     */
    private void drawSlotFrames(Graphics graphics, BattleEffect[] slots, Sprite sprite, int frame) {
        for (int i = 0; i < slots.length; i++) {
            if ((slots[i].getSide() == 0) || slots[i].sprite.isVisible()) {
                drawFrameAt(graphics, sprite, frame, offsetsX[i], offsetsY[i]);
            }
        }
    }

    /**
     * Created by the first getInstance call; the same object is returned afterwards.
     */
    static AnimationPlayer instance = null;

    public static AnimationPlayer getInstance() {
        if (instance == null) {
            instance = new AnimationPlayer();
        }

        return instance;
    }

    public final void paintEnemyAction(Graphics graphics, int scriptId, int targetSlotId,
            int pos, BattleEffect[] slots, BattleEffect[] targetSlots, Sprite[] sprites,
            Sprite sprite, int[][] imageData, boolean[] isFlipped) {
        // Uses the same opcode stream and cursor rules as paintAllyAction, with modes 16 to 23. A
        // null table, including after the special id, draws nothing. In every mode, opcodes 15 and
        // 16 move the target slot sprite picked by targetSlotId, and opcode 16 draws
        // imageData[targetSlotId].
        if ((scripts != null) && (scriptId > 0 && scripts[scriptId] != null)) {
            switch (mode) {
                case 16: {
                    // In mode 16, spriteA__ is the target slot sprite, spriteB__ and effect are
                    // the entry at pos in slots, spriteC_0 is sprites[0], and spriteC__ is the
                    // single sprite parameter used by the cursor commands.
                    Sprite spriteA_ = targetSlots[targetSlotId].sprite;
                    BattleEffect btlEffect__ = targetSlots[targetSlotId];
                    Sprite spriteB_ = slots[pos].sprite;
                    BattleEffect effect_ = slots[pos];
                    Sprite spriteC_ = sprites[0];
                    boolean bIsFlipped_ = isFlipped[0];
                    int[] imgData__ = imageData[targetSlotId];
                    boolean bIsFlipped__ = bIsFlipped_;
                    Sprite spriteC__ = sprite;
                    Sprite spriteC_0 = spriteC_;
                    BattleEffect effect = effect_;
                    Sprite spriteB__ = spriteB_;
                    BattleEffect btlEffect_ = btlEffect__;
                    Sprite spriteA__ = spriteA_;
                    int scriptId_ = scriptId;
                    Graphics g = graphics;
                    for (int i = 0; i < scripts[scriptId_].length; i++) {
                        if (scripts[scriptId_] == null) {
                            break;
                        }

                        switch (scripts[scriptId_][i]) {
                            case 1:
                                // Sets the cursor from the target slot's anchor applied to
                                // slots[pos].
                                alignToSlot(btlEffect_, effect);
                                break;

                            case 5:
                                drawFrameAt(g, spriteC__, scripts[scriptId_][i + 1], posX, posY);
                                i++;
                                break;

                            case 12:
                                posX = scripts[scriptId_][i + 1] + ScreenLayout.offsetX;
                                posY = scripts[scriptId_][i + 2] + ScreenLayout.offsetY;
                                i += 2;
                                break;

                            case 13:
                                spriteC__.setPosition(posX, posY);
                                break;

                            case 15:
                                // Opcode 15 moves the target slot sprite by the two operands
                                // without drawing, regardless of any flag.
                                spriteA__.move(scripts[scriptId_][i + 1],
                                        scripts[scriptId_][i + 2]);
                                i += 2;
                                break;

                            case 16:
                                // Passing true means the sprite always moves and its buffer is
                                // always drawn. The buffer is imageData[targetSlotId], so
                                // imageData is indexed by target slot here.
                                drawMovedSprite(g, true, imgData__, spriteA__,
                                        scripts[scriptId_][i + 1], scripts[scriptId_][i + 2]);
                                i += 2;
                                break;

                            case 17:
                                // Applied only when isFlipped[0] is set: the slots[pos] sprite is
                                // shown or hidden by the operand and painted when shown. A false
                                // flag leaves its visibility untouched.
                                paintIfEnabled(g, spriteB__, bIsFlipped__,
                                        scripts[scriptId_][i + 1] != 0);
                                i++;
                                break;

                            case 19:
                                // Snaps sprites[0] onto the slots[pos] sprite, so a following
                                // opcode 21 frames and paints it over that slot.
                                spriteC_0.setPosition(spriteB__.getX(), spriteB__.getY());
                                break;

                            case 21:
                                // Sets sprites[0] to the operand frame and paints it, only when
                                // isFlipped[0] is set.
                                drawFrameIfEnabled(g, spriteC_0, bIsFlipped__,
                                        scripts[scriptId_][i + 1]);
                                i++;
                                break;
                        }
                    }

                    break;
                }

                case 17: {
                    // In mode 17 the whole slots array drives alignment, visibility and the
                    // companion sprites. sprites[j] pairs with slots[j] and isFlipped[j], and the
                    // cursor commands use the single sprite parameter.
                    Sprite spriteA__2 = targetSlots[targetSlotId].sprite;
                    BattleEffect effect_2 = targetSlots[targetSlotId];
                    int[] imgData = imageData[targetSlotId];
                    boolean[] bIsFlipped_2 = isFlipped;
                    Sprite sprite_ = sprite;
                    Sprite[] sprites_ = sprites;
                    BattleEffect[] slots_ = slots;
                    BattleEffect effect__ = effect_2;
                    Sprite sprite__ = spriteA__2;
                    int scriptId__ = scriptId;
                    Graphics g = graphics;
                    for (int i = 0; i < scripts[scriptId__].length; i++) {
                        if (scripts[scriptId__] == null) {
                            break;
                        }

                        switch (scripts[scriptId__][i]) {
                            case 1:
                                // Writes per-slot offsets from the target slot's anchor on every
                                // entry of slots. Opcode 6 then paints the sprite parameter at
                                // each of them.
                                alignAllSlots(effect__, slots_);

                                break;

                            case 6:
                                drawSlotFrames(g, slots_, sprite_, scripts[scriptId__][i + 1]);
                                i++;

                                break;

                            case 12:
                                posX = scripts[scriptId__][i + 1] + ScreenLayout.offsetX;
                                posY = scripts[scriptId__][i + 2] + ScreenLayout.offsetY;
                                i += 2;
                                break;

                            case 13:
                                sprite_.setPosition(posX, posY);
                                break;

                            case 15:
                                sprite__.move(scripts[scriptId__][i + 1],
                                        scripts[scriptId__][i + 2]);
                                i += 2;
                                break;

                            case 16:
                                drawMovedSprite(g, true, imgData, sprite__, scripts[scriptId__][i + 1],
                                        scripts[scriptId__][i + 2]);
                                i += 2;
                                break;

                            case 18:
                                // For every slot not in state 2 whose own flag is set, shows or
                                // hides its sprite by the operand and paints it when shown.
                                paintSlotsVisibility(g, slots_, bIsFlipped_2,
                                        scripts[scriptId__][i + 1] != 0);
                                i++;
                                break;

                            case 20:
                                // Places each companion sprite on its slot's sprite. sprites must
                                // have at least as many entries as slots.
                                for (int j = 0; j < slots_.length; j++) {
                                    sprites_[j].setPosition(slots_[j].sprite.getX(),
                                            slots_[j].sprite.getY());
                                }

                                break;

                            case 22:
                                // Paints each companion sprite at the operand frame, skipping
                                // state-2 slots and slots whose flag is clear.
                                drawSlotsFrame(g, slots_, sprites_, bIsFlipped_2, scripts[scriptId__][i + 1]);
                                i++;
                                break;
                        }
                    }
                    break;
                }

                case 18: {
                    // In mode 18 the alignment partner is targetSlots[pos], so pos indexes
                    // targetSlots here, not slots. Both effects then come from the same array.
                    Sprite spriteA_m18 = targetSlots[targetSlotId].sprite;
                    BattleEffect btlEffect__m18 = targetSlots[targetSlotId];
                    BattleEffect effect_m18 = targetSlots[pos];
                    int[] imgData_m18 = imageData[targetSlotId];
                    Sprite spriteB_m18 = sprite;
                    BattleEffect effect__m18 = effect_m18;
                    BattleEffect btlEffect__m18_ = btlEffect__m18;
                    Sprite spriteA__m18 = spriteA_m18;
                    int scriptId__m18 = scriptId;
                    Graphics g = graphics;
                    for (int i = 0; i < scripts[scriptId__m18].length; i++) {
                        if (scripts[scriptId__m18] == null)
                            break;

                        switch (scripts[scriptId__m18][i]) {
                            case 1:
                                // The cursor comes from the target slot's anchor on
                                // targetSlots[pos]. Opcodes 5 and 13 use it with the sprite
                                // parameter.
                                alignToSlot(btlEffect__m18_, effect__m18);
                                break;

                            case 5:
                                drawFrameAt(g, spriteB_m18, scripts[scriptId__m18][i + 1], posX, posY);
                                i++;
                                break;

                            case 12:
                                posX = scripts[scriptId__m18][i + 1] + ScreenLayout.offsetX;
                                posY = scripts[scriptId__m18][i + 2] + ScreenLayout.offsetY;
                                i += 2;
                                break;

                            case 13:
                                spriteB_m18.setPosition(posX, posY);
                                break;

                            case 15:
                                spriteA__m18.move(scripts[scriptId__m18][i + 1],
                                        scripts[scriptId__m18][i + 2]);
                                i += 2;
                                break;

                            case 16:
                                drawMovedSprite(g, true, imgData_m18, spriteA__m18,
                                        scripts[scriptId__m18][i + 1], scripts[scriptId__m18][i + 2]);
                                i += 2;
                                break;
                        }
                    }

                    break;
                }

                case 19: {
                    Sprite spriteA_m19 = targetSlots[targetSlotId].sprite;
                    // In mode 19, offsets are computed over every entry of targetSlots, keyed on
                    // the target slot's anchor. Opcode 6 paints the sprite parameter at each of
                    // them.
                    BattleEffect btlEffect_m19 = targetSlots[targetSlotId];
                    int[] imageData_m19 = imageData[targetSlotId];
                    Sprite sprite_m19 = sprite;
                    BattleEffect[] btlEffects_m19 = targetSlots;
                    BattleEffect btlEffect__m19 = btlEffect_m19;
                    Sprite sprite__m19 = spriteA_m19;
                    int scriptId__m19 = scriptId;
                    Graphics g = graphics;
                    for (int i = 0; i < scripts[scriptId__m19].length; i++) {
                        if (scripts[scriptId__m19] == null)
                            break;

                        switch (scripts[scriptId__m19][i]) {
                            case 1:
                                alignAllSlots(btlEffect__m19, btlEffects_m19);

                                break;

                            case 6:
                                // Draws at offsets filled by opcode 1 in this step or an earlier
                                // one. Slots on side 0 are included even when hidden.
                                drawSlotFrames(g, btlEffects_m19, sprite_m19, scripts[scriptId__m19][i + 1]);
                                i++;

                                break;

                            case 12:
                                posX = scripts[scriptId__m19][i + 1] + ScreenLayout.offsetX;
                                posY = scripts[scriptId__m19][i + 2] + ScreenLayout.offsetY;
                                i += 2;
                                break;

                            case 13:
                                sprite_m19.setPosition(posX, posY);
                                break;

                            case 15:
                                sprite__m19.move(scripts[scriptId__m19][i + 1],
                                        scripts[scriptId__m19][i + 2]);
                                i += 2;
                                break;

                            case 16:
                                drawMovedSprite(g, true, imageData_m19, sprite__m19,
                                        scripts[scriptId__m19][i + 1], scripts[scriptId__m19][i + 2]);
                                i += 2;
                                break;
                        }
                    }

                    break;
                }

                case 20: {
                    // Mode 20 has mode 16's commands without opcode 1. The cursor therefore comes
                    // only from opcode 12 or from earlier calls.
                    Sprite spriteA__m20 = targetSlots[targetSlotId].sprite;
                    Sprite spriteB__m20 = slots[pos].sprite;
                    Sprite spriteC__m20 = sprites[0];
                    boolean bIsFlipped_20 = isFlipped[0];
                    int[] imgData__m20 = imageData[targetSlotId];
                    Sprite spriteC__m20_ = sprite;
                    Sprite spriteB__m20_ = spriteB__m20;
                    Sprite spriteA__m20_ = spriteA__m20;
                    int scriptId__m20 = scriptId;
                    Graphics g = graphics;

                    for (int i = 0; i < scripts[scriptId__m20].length; i++) {
                        if (scripts[scriptId__m20] == null) {
                            break;
                        }

                        switch (scripts[scriptId__m20][i]) {
                            case 5:
                                drawFrameAt(g, spriteC__m20_, scripts[scriptId__m20][i + 1], posX, posY);
                                i++;
                                break;

                            case 12:
                                posX = scripts[scriptId__m20][i + 1] + ScreenLayout.offsetX;
                                posY = scripts[scriptId__m20][i + 2] + ScreenLayout.offsetY;
                                i += 2;
                                break;

                            case 13:
                                spriteC__m20_.setPosition(posX, posY);
                                break;

                            case 15:
                                spriteA__m20_.move(scripts[scriptId__m20][i + 1],
                                        scripts[scriptId__m20][i + 2]);
                                i += 2;
                                break;

                            case 16:
                                drawMovedSprite(g, true, imgData__m20, spriteA__m20_,
                                        scripts[scriptId__m20][i + 1], scripts[scriptId__m20][i + 2]);
                                i += 2;
                                break;

                            case 17:
                                paintIfEnabled(g, spriteB__m20_, bIsFlipped_20,
                                        scripts[scriptId__m20][i + 1] != 0);
                                i++;
                                break;

                            case 19:
                                // Snaps sprites[0] onto the slots[pos] sprite, as in mode 16.
                                spriteC__m20.setPosition(spriteB__m20.getX(), spriteB__m20.getY());
                                break;

                            case 21:
                                drawFrameIfEnabled(g, spriteC__m20, bIsFlipped_20,
                                        scripts[scriptId__m20][i + 1]);
                                i++;
                                break;
                        }
                    }

                    break;
                }

                case 21: {
                    // Mode 21 has mode 17's commands without alignment and opcode 6. The slots
                    // array still drives opcodes 18, 20 and 22.
                    Sprite spriteA_m21 = targetSlots[targetSlotId].sprite;
                    int[] imageData_m21 = imageData[targetSlotId];
                    boolean[] bIsFlipped_m21 = isFlipped;
                    Sprite sprite_m21 = sprite;
                    Sprite[] sprites_m21 = sprites;
                    BattleEffect[] btlEffects_m21 = slots;
                    Sprite sprite__m21 = spriteA_m21;
                    int scriptId__m21 = scriptId;
                    Graphics g = graphics;
                    for (int i = 0; i < scripts[scriptId__m21].length; i++) {
                        if (scripts[scriptId__m21] == null)
                            break;

                        switch (scripts[scriptId__m21][i]) {
                            case 5:
                                drawFrameAt(g, sprite_m21, scripts[scriptId__m21][i + 1], posX, posY);
                                i++;
                                break;

                            case 12:
                                posX = scripts[scriptId__m21][i + 1] + ScreenLayout.offsetX;
                                posY = scripts[scriptId__m21][i + 2] + ScreenLayout.offsetY;
                                i += 2;
                                break;

                            case 13:
                                sprite_m21.setPosition(posX, posY);
                                break;

                            case 15:
                                sprite__m21.move(scripts[scriptId__m21][i + 1],
                                        scripts[scriptId__m21][i + 2]);
                                i += 2;
                                break;

                            case 16:
                                drawMovedSprite(g, true, imageData_m21, sprite__m21,
                                        scripts[scriptId__m21][i + 1], scripts[scriptId__m21][i + 2]);
                                i += 2;
                                break;

                            case 18:
                                paintSlotsVisibility(g, btlEffects_m21, bIsFlipped_m21,
                                        scripts[scriptId__m21][i + 1] != 0);
                                i++;
                                break;

                            case 20:
                                for (int j = 0; j < btlEffects_m21.length; j++) {
                                    // sprites must be at least as long as the slots array, since
                                    // each companion is placed on the slot with the same index.
                                    sprites_m21[j].setPosition(btlEffects_m21[j].sprite.getX(),
                                            btlEffects_m21[j].sprite.getY());
                                }

                                break;

                            case 22:
                                drawSlotsFrame(g, btlEffects_m21, sprites_m21, bIsFlipped_m21,
                                        scripts[scriptId__m21][i + 1]);
                                i++;
                                break;
                        }
                    }
                    break;
                }

                case 22: {
                    // Mode 22 offers only cursor drawing with the sprite parameter and moves of
                    // the target slot sprite, with no slot-wide commands.
                    Sprite spriteA__m22 = targetSlots[targetSlotId].sprite;
                    int[] imageData_m22 = imageData[targetSlotId];
                    Sprite sprite_m22 = sprite;
                    Sprite sprite__m22 = spriteA__m22;
                    int scriptId__m22 = scriptId;
                    Graphics g = graphics;

                    for (int i = 0; i < scripts[scriptId__m22].length; i++) {
                        if (scripts[scriptId__m22] == null) {
                            break;
                        }

                        switch (scripts[scriptId__m22][i]) {
                            case 5:
                                drawFrameAt(g, sprite_m22, scripts[scriptId__m22][i + 1], posX, posY);
                                i++;
                                break;

                            case 12:
                                posX = scripts[scriptId__m22][i + 1] + ScreenLayout.offsetX;
                                posY = scripts[scriptId__m22][i + 2] + ScreenLayout.offsetY;
                                i += 2;
                                break;

                            case 13:
                                sprite_m22.setPosition(posX, posY);
                                break;

                            case 15:
                                sprite__m22.move(scripts[scriptId__m22][i + 1],
                                        scripts[scriptId__m22][i + 2]);
                                i += 2;
                                break;

                            case 16:
                                drawMovedSprite(g, true, imageData_m22, sprite__m22,
                                        scripts[scriptId__m22][i + 1], scripts[scriptId__m22][i + 2]);
                                i += 2;
                                break;
                        }
                    }

                    break;
                }

                case 23: {
                    // Mode 23 uses the same command set and sprite roles as mode 22.
                    Sprite spriteA__m23 = targetSlots[targetSlotId].sprite;
                    int[] imageData_m23 = imageData[targetSlotId];
                    Sprite sprite_m23 = sprite;
                    Sprite sprite__m23 = spriteA__m23;
                    int scriptId__m23 = scriptId;
                    Graphics g = graphics;

                    for (int i = 0; i < scripts[scriptId__m23].length; i++) {
                        if (scripts[scriptId__m23] == null)
                            break;

                        switch (scripts[scriptId__m23][i]) {
                            case 5:
                                drawFrameAt(g, sprite_m23, scripts[scriptId__m23][i + 1], posX, posY);
                                i++;
                                break;

                            case 12:
                                posX = scripts[scriptId__m23][i + 1] + ScreenLayout.offsetX;
                                posY = scripts[scriptId__m23][i + 2] + ScreenLayout.offsetY;
                                i += 2;
                                break;

                            case 13:
                                sprite_m23.setPosition(posX, posY);
                                break;

                            case 15:
                                sprite__m23.move(scripts[scriptId__m23][i + 1],
                                        scripts[scriptId__m23][i + 2]);
                                i += 2;
                                break;

                            case 16:
                                drawMovedSprite(g, true, imageData_m23, sprite__m23,
                                        scripts[scriptId__m23][i + 1], scripts[scriptId__m23][i + 2]);
                                i += 2;
                                break;
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * A false flag changes nothing. Otherwise visibility is set from isVisible, and the sprite is
     * painted only when it was just shown, so hiding never draws.
     */
    private static void paintIfEnabled(Graphics graphics, Sprite sprite, boolean bIsFlipped,
            boolean isVisible) {
        if (bIsFlipped) {
            sprite.setVisible(isVisible);

            if (isVisible) {
                sprite.paint(graphics);
            }
        }
    }

    /**
     * Slots whose state is 2 are skipped and keep their current visibility. isFlipped must have an
     * entry for every slot.
     */
    private void paintSlotsVisibility(Graphics graphics, BattleEffect[] slots, boolean[] isFlipped,
            boolean isVisible) {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i].getState() != 2) {
                paintIfEnabled(graphics, slots[i].sprite, isFlipped[i], isVisible);
            }
        }
    }

    /**
     * A false flag leaves the frame unchanged and draws nothing. Otherwise the frame must be valid
     * for the sprite's current sequence.
     */
    private static void drawFrameIfEnabled(Graphics graphics, Sprite sprite, boolean bIsFlipped,
            int frame) {
        if (bIsFlipped) {
            sprite.setFrame(frame);
            sprite.paint(graphics);
        }
    }

    /**
     * sprites[i] and isFlipped[i] are paired with slots[i] by index. Slots in state 2 are skipped,
     * so their companion keeps its previous frame.
     */
    private void drawSlotsFrame(Graphics graphics, BattleEffect[] slots, Sprite[] sprites,
            boolean[] isFlipped, int frame) {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i].getState() != 2) {
                drawFrameIfEnabled(graphics, sprites[i], isFlipped[i], frame);
            }
        }
    }
}
