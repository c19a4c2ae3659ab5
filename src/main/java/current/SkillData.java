/*
 * Reads one skill record, selected by id, from a bundled binary resource into public fields. The
 * constructor does all the work in a fixed order that must match the resource's byte layout. Any
 * exception, including a missing resource, is printed and swallowed: fields read so far keep their
 * values and the rest stay at their defaults of 0 or null.
 */
package current;

import java.io.DataInputStream;

public final class SkillData {

    public int skillId;
    public String name;
    public String description;
    public int iconIndex;
    public int attackPower;
    public int usage;
    public int duration;
    public int mpCost;
    public int radius;
    public int targetCount;
    public int castTime;
    public int rangeUnits;
    public int animationId;
    public int[] effectIds;
    public int[] requiredItemIds;

    /**
     * Loads one skill definition from text data.
     *
     * Flow:
     * <br>1. Open skill resource
     * <br>2. Read text and numeric fields
     * <br>3. Read nested id arrays
     *
     * @param skillId skill id
     */
    public SkillData(int skillId) {
        try {
            // The path is built from the id, so skill 12 reads "/text/Skill/12".
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/text/Skill/").append(skillId).toString()));
            // Load Data
            this.skillId = skillId;
            name = dis.readUTF();
            description = dis.readUTF();
            iconIndex = dis.readInt();
            attackPower = dis.readInt();
            usage = dis.readInt();
            duration = dis.readInt();
            mpCost = dis.readInt();
            radius = dis.readInt();
            // animationId is read before targetCount, so the stream order differs from the field
            // declaration order.
            animationId = dis.readInt();
            targetCount = dis.readInt();
            // Each discarded readInt still consumes four bytes, which keeps castTime and
            // rangeUnits aligned.
            dis.readInt();               // Skipped
            dis.readInt();               // Skipped
            dis.readInt();               // Skipped
            dis.readInt();               // Skipped
            castTime = dis.readInt();
            dis.readInt();               // Skipped
            dis.readInt();               // Skipped
            rangeUnits = dis.readInt();
            // A zero count yields an empty array rather than null. A negative byte count throws
            // here, and the exception is caught below.
            effectIds = new int[dis.readByte()];
            for (int i = 0; i < effectIds.length; i++) {
                effectIds[i] = dis.readInt();
            }
            requiredItemIds = new int[dis.readByte()];
            for (int i = 0; i < requiredItemIds.length; i++) {
                requiredItemIds[i] = dis.readInt();
            }
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
