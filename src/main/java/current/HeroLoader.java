package current;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class HeroLoader {

    /**
     * Loads a character definition from text resources.
     *
     * Flow:
     * <br>1. Read identity and skill metadata
     * <br>2. Load level-scaled stats
     * <br>3. Read combat and progression values
     * <br>4. Build level table
     * <br>5. Load base attributes
     *
     * @param heroId character id
     * @return loaded hero instance, or null on failure
     */
    public final Hero loadHero(int heroId) {
        // Any failure returns null, including a missing resource, whose null stream fails on the
        // first read. Callers must check for null.
        try {
            Vector statuses = new Vector();
            Hero hero = new Hero();
            DataInputStream hero_pack = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/text/Hero/").append(heroId).toString()));

            /* 
             * Meta Data Section
             * Order: setTitle -> skillB -> face -> title -> intro -> weapon -> armor -> accessory -> skillA -> notes
             */
            hero.setTitle(hero_pack.readUTF());
            // Each read must follow the resource's byte order; moving one shifts every later
            // field.
            hero.skillB = hero_pack.readUTF();
            hero.face = hero_pack.readUTF();
            hero.title = hero_pack.readUTF();
            hero.intro = hero_pack.readUTF();
            hero.weapon = hero_pack.readUTF();
            hero.armor = hero_pack.readUTF();
            hero.accessory = hero_pack.readUTF();
            hero.skillA = hero_pack.readUTF();
            hero.notes = hero_pack.readUTF();

            /* 
             * Basic Stats and Rank
             * Order: name -> maxLevel -> level -> levelStats -> hpBonus -> attackBonus -> extra -> levelBonus -> exp -> rank
             */
            hero.setId(heroId);
            hero.setName(hero_pack.readUTF());
            hero.setMaxLevel(hero_pack.readInt());
            // Level must be read before loadLevelStats, which uses it to pick the record in the
            // separate level file.
            hero.setLevel(hero_pack.readInt());

            // Level Stats (9 values)
            int[] levelStats = loadLevelStats(heroId, hero.getLevel());
            // loadLevelStats returns null on IOException. The NullPointerException that follows
            // here is caught below, so the whole load returns null. Index 1 feeds both dodge and
            // luck, and index 2 feeds both hit and resist.
            hero.setExpToNext(levelStats[0]);
            hero.setDodgeBonus(levelStats[1]);
            hero.setLuckBonus(levelStats[1]);
            hero.setHitBonus(levelStats[2]);
            hero.setResistBonus(levelStats[2]);
            hero.setPoison(levelStats[3]);
            hero.setCounter(levelStats[4]);
            hero.setShield(levelStats[5]);
            hero.setMp(levelStats[6]);
            hero.setMagicBonus(levelStats[7]);
            hero.setDefenseBonus(levelStats[8]);

            hero.setHpBonus(hero_pack.readInt());                  // hpBonus
            hero.setAttackBonus(hero_pack.readInt());              // attackBonus
            hero.setExtra(hero_pack.readInt());
            hero.setLevelBonus(hero_pack.readInt());               // levelBonus
            hero.setExp(hero_pack.readInt());                      // exp
            hero.setRank(hero_pack.readInt());                     // rank

            /* 
             * Equipment Domain Extension Block
             * Order: itemSlots[] -> statusList[] -> statGrid -> statRow[]
             * The first three are prefixed with a count.
             */

            // Equipment Slots: [count:byte][itemId:int × count]
            byte slotCount = hero_pack.readByte();
            // Counts are signed bytes, so 0 to 127 entries; a negative count reads nothing.
            for (int s = 0; s < slotCount; s++) {
                int itemId = hero_pack.readInt();
                // Non-positive ids are still read but leave slot s unset, so slot indices stay
                // tied to their file positions.
                if (itemId > 0) {
                    hero.setItemSlot(s, itemId);
                }
            }

            // Status Tags: [count:byte][tag:UTF × count]
            byte statusCount = hero_pack.readByte();
            for (int i = 0; i < statusCount; i++) {
                statuses.addElement(hero_pack.readUTF());
            }
            hero.setStatusList(statuses);

            // Level Table: [count:byte][3 × int] × count
            byte levelCount = hero_pack.readByte();
            // A negative level count throws NegativeArraySizeException, which the catch turns into
            // null.
            hero.statGrid = new int[levelCount][3];
            for (int l = 0; l < levelCount; l++) {
                hero.statGrid[l][0] = hero_pack.readInt();
                hero.statGrid[l][1] = hero_pack.readInt();
                hero.statGrid[l][2] = hero_pack.readInt();
            }

            // Base Attributes: [6 × int]
            hero.statRow = new int[6];
            // Fixed six ints with no count prefix follow the level table.
            for (int b = 0; b < hero.statRow.length; b++) {
                hero.statRow[b] = hero_pack.readInt();
            }

            hero_pack.close();
            return hero;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Loads stats for one character level.
     *
     * Flow:
     * <br>1. Open level file
     * <br>2. Skip earlier levels
     * <br>3. Read 9 stat values
     *
     * @param heroId character id
     * @param level selected level
     * @return stat array, or null on failure
     */
    public final int[] loadLevelStats(int heroId, int level) {
        // Only IOException is caught. A level past the end of the file gives EOFException and
        // null, but a missing resource throws NullPointerException to the caller.
        try {
            DataInputStream dis;
            // Open a level file.
            dis = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/text/Lv/").append(heroId).toString()));
            /* Each level has 9 stats * 4 bytes = 36 bytes. 
            Skip all previous levels' data. */
            dis.skipBytes((level - 1) * 9 * 4);
            // Records are 36 bytes and numbered from 1: level 3 skips (3 - 1) * 36 = 72 bytes, and
            // level 1 skips none.
            int stats[] = new int[9];
            for (int i = 0; i < stats.length; i++) {
                stats[i] = dis.readInt();
            }
            dis.close();
            return stats;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }


    }
}
