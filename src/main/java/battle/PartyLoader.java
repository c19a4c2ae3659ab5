/*
 * Reads encounter data from binary resources under /text/Party/. loadParty reads a count byte and
 * that many int triples into a flat array with the count at index 0, followed by two UTF strings.
 * loadPartyEvents reads the companion file, calls EventAction's static blockEscape, hideSprite and
 * makeUndying as the flags appear, and builds EventCondition objects, each with its actions in
 * file order. DataInputStream has no markers, so every read must match the file's field order
 * exactly. Both methods return null on any failure.
 */
package battle;

import java.io.DataInputStream;
import java.util.Vector;

public final class PartyLoader {
    public final Vector loadParty(int idx) {
        try {
            Vector vec = new Vector();
            DataInputStream s = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("/text/Party/").append(idx).toString()));
            byte aux = s.readByte();
            // Triple k sits at indexes 3k+1 to 3k+3, so a count of 2 gives a seven-slot array. A
            // negative count byte gives a negative size and a null result.
            int[] x = new int[aux * 3 + 1];
            x[0] = aux;
            for (int i = 0; i < aux; i++) {
                x[i * 3 + 1] = s.readInt();
                x[i * 3 + 2] = s.readInt();
                x[i * 3 + 3] = s.readInt();
            }

            // The returned vector holds the int array at 0 and the two strings at 1 and 2.
            vec.addElement(x);
            vec.addElement(s.readUTF());
            vec.addElement(s.readUTF());

            s.close();
            return vec;
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    public final Vector loadPartyEvents(int encountId) {
        Vector events = new Vector();
        try {
            // The event file name is the encounter id followed by the letter e.
            DataInputStream s = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("/text/Party/").append(encountId).append("e").toString()));
            boolean e = s.readBoolean();
            if (e) {
                EventAction.blockEscape();
            }
            int size = s.readInt();
            // There is one entry per slot. An id of 0 or less skips its two flags, so the file
            // must omit them there, and hideSprite and makeUndying receive the slot's position i.
            for (int i = 0; i < size; i++) {
                int id = s.readInt();
                if (id <= 0) {
                    continue;
                }
                if (s.readBoolean()) {
                    EventAction.hideSprite(i);
                }
                if (s.readBoolean()) {
                    EventAction.makeUndying(i);
                }
            }
            int size2 = s.readInt();
            for (int i = 0; i < size2; i++) {
                // Java evaluates arguments left to right, so the five ints map in file order to
                // round, heroId, heroMaxPercent, memberIndex and maxPercent.
                EventCondition c = new EventCondition(s.readInt(), s.readInt(), s.readInt(), s.readInt(), s.readInt());
                int effectSize = s.readInt();
                for (int j = 0; j < effectSize; j++) {
                    byte type = s.readByte();
                    // Each type reads only its own fields. A type not listed reads nothing more,
                    // so the next byte is taken as the following action's type.
                    EventAction e2 = new EventAction(type);
                    switch (type) {
                        case 1:
                            e2.messageText = s.readUTF();
                            break;

						case 2: {
							e2.keepMusicStopped = s.readBoolean();
							// The music file name is present only when music is not kept stopped.
							if (!e2.keepMusicStopped) {
								e2.musicFile = s.readUTF();
                            }
                            e2.fadeOutMusic = s.readBoolean();
                            e2.fadeInMusic = s.readBoolean();
                            break;
                        }
                        case 3:
							e2.backgroundImage = s.readUTF();
							break;
                        case 4:
                            e2.increase = s.readBoolean();
                            e2.statusKind = s.readByte();
                            e2.amount = s.readInt();
                            e2.heroId = s.readInt();
                            break;
                        case 5:
                            e2.increase = s.readBoolean();
                            e2.statusId = s.readInt();
                            e2.applyToAll = s.readBoolean();
                            // Here and in types 6, 7, 10, 11, 17 and 18, one target id follows
                            // only when applyToAll is false.
                            if (!e2.applyToAll) {
                                e2.heroId = s.readInt();
                            }
                            break;
                        case 6:
                            e2.increase = s.readBoolean();
                            e2.amount = s.readInt();
                            e2.applyToAll = s.readBoolean();
                            if (!e2.applyToAll) {
                                e2.heroId = s.readInt();
                            }
                            // allowZero comes after the optional id, so its offset moves by four
                            // bytes depending on applyToAll.
                            e2.allowZero = s.readBoolean();
                            break;
                        case 7:
                            e2.increase = s.readBoolean();
                            e2.amount = s.readInt();
                            e2.applyToAll = s.readBoolean();
                            if (!e2.applyToAll) {
                                e2.heroId = s.readInt();
                            }
                            break;
                        case 8:
							e2.targetIndex = s.readInt();
							e2.newMonsterId = s.readInt();
							break;
						// Types 8, 10, 11, 13, 15, 16 and 18 address a battler by targetIndex.
						// Types 4 to 7, 12, 17 and 19 use heroId.
						case 10: {
                            e2.increase = s.readBoolean();
                            e2.amount = s.readInt();
                            e2.applyToAll = s.readBoolean();
                            if (!e2.applyToAll) {
                                e2.targetIndex = s.readInt();
                            }
                            break;
                        }
                        case 11:
                            e2.increase = s.readBoolean();
                            e2.amount = s.readInt();
                            e2.applyToAll = s.readBoolean();
                            if (!e2.applyToAll) {
                                e2.targetIndex = s.readInt();
                            }
                            break;
                        case 12:
                            e2.increase = s.readBoolean();
                            // The skill id and hero id follow only when this inner flag is true.
                            if (s.readBoolean()) {
                                e2.heroSkillId = s.readUTF();
                                e2.heroId = s.readInt();
                            }
                            break;
                        case 13:
                            e2.increase = s.readBoolean();
                            e2.statusKind = s.readByte();
                            e2.amount = s.readInt();
                            e2.targetIndex = s.readInt();
                            break;
                        case 15:
							e2.targetIndex = s.readInt();
							break;
						case 16:
                            e2.increase = s.readBoolean();
                            e2.statusId = s.readInt();
                            e2.targetIndex = s.readInt();
                            break;
                        case 17:
                            e2.applyToAll = s.readBoolean();
                            if (!e2.applyToAll) {
                                e2.heroId = s.readInt();
                            }
                            break;
                        case 18:
                            e2.applyToAll = s.readBoolean();
                            if (!e2.applyToAll) {
                                e2.targetIndex = s.readInt();
                            }
                            break;
                        case 19:
                            e2.heroId = s.readInt();
                            e2.replacementId = s.readInt();
                            break;
                        case 20:
                            e2.animationLayer = s.readInt();
                            e2.animationScale = s.readInt();
                            e2.animationRepeat = s.readInt();
                            // Offsets are added so file coordinates in the 176x220 space land on
                            // the centred screen area.
                            e2.spriteX = s.readInt() + ScreenLayout.offsetX;
                            e2.spriteY = s.readInt() + ScreenLayout.offsetY;
                            // The frame count is a signed byte, so it allows at most 127 frames,
                            // and a negative count ends the load with null.
                            byte size3 = s.readByte();
                            e2.frameSequence = new int[size3];
                            for (int j2 = 0; j2 < size3; j2++) {
                                e2.frameSequence[j2] = s.readInt();
                            }
                            // frameDelay, like shakeDelay, is read as an eight-byte long.
                            e2.frameDelay = s.readLong();
                            e2.animationName = s.readUTF();
                            e2.loopAnimation = s.readBoolean();
                            break;
                        case 21:
                            e2.shakeDelay = s.readLong();
                            e2.shakeCount = s.readInt();
                            e2.shakeOffset = s.readInt();
                            break;
                        case 22:
                            // The first flag, when true, picks a targetIndex (kind 1). The second
                            // flag is read only when the first is false and picks a heroId (kind
                            // 0). With neither set, the kind is -1.
                            if (s.readBoolean()) {
                                e2.targetKind = 1;
	                            e2.targetIndex = s.readInt();
                            }
                            else if (s.readBoolean()) {
                                e2.targetKind = 0;
	                            e2.heroId = s.readInt();
                            } else {
                                e2.targetKind = -1;
                            }
                            e2.forcedAction = s.readByte();
                            // Only forced action 1 carries a skill id. targetFixedIndex and
                            // directRun follow for every value.
                            switch (e2.forcedAction) {
                                case 1:
                                    e2.skillId = s.readInt();
                                    break;

								default:
                                    break;
                            }
                            e2.targetFixedIndex = s.readInt();
                            e2.directRun = s.readBoolean();
                            break;
						default: {
							break;
                        }
                    }
                    // actions is created on first use, so a condition with zero actions keeps it
                    // null.
                    if (c.actions == null) {
                        c.actions = new Vector();
                    }
                    c.actions.addElement(e2);
                }
                events.addElement(c);
            }
            // The stream is closed only on success; on failure, the conditions built so far are
            // dropped.
            s.close();
            return events;
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
