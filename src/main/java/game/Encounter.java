/*
 * Holds where the hero stands on a map and the music playing, and packs these into one byte array
 * for a save record: heroId, stageIndex, the five byte fields, then music, in that fixed order.
 */
package game;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Save record 8: where the hero stands on which map, and the music playing.
 */
final class Encounter
{
    String heroId;
    int stageIndex;
    byte col;
    byte row;
    byte frame;
    byte speed;
    byte idleTicks;
    String music;

    Encounter(String heroId, int stageIndex, byte col, byte row, byte frame, byte speed, byte idleTicks, String music)
    {
        this.heroId = heroId;
        this.stageIndex = stageIndex;
        this.col = col;
        this.row = row;
        this.frame = frame;
        this.speed = speed;
        this.idleTicks = idleTicks;
        this.music = music;
    }

    /**
     * Whatever reads this record must take the fields in the same order and with the same widths.
     */
    final byte[] toBytes()
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try
        {
            out.writeUTF(heroId);
            out.writeInt(stageIndex);
            out.writeByte(col);
            out.writeByte(row);
            out.writeByte(frame);
            out.writeByte(speed);
            out.writeByte(idleTicks);
            // A null music track is written as an empty string.
            out.writeUTF(music == null ? "" : music);
            out.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return bytes.toByteArray();
    }
}
