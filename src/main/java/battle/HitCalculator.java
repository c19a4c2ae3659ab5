/*
 * Resolves one plain attack (action 0), skill (1) or item use (2) between two battlers in two
 * stages, and also rolls level growth and escape. resolveFirstHit decides whether the action lands
 * and rolls a critical for plain attacks. On a hit, calculateImpact computes the amount and
 * subtracts it from the target's getLuckBonus value. resolveSecondHit may then strip the target's
 * existing buffs and rolls whether the action's attached effects are added through Buff.apply.
 * Outcomes stay in fields read through the getters, and the critical flag from the first stage
 * feeds the damage formula. Every roll draws from the shared ScreenLayout.random.
 */
package battle;

import current.Buff;
import current.CardLookup;
import current.Hero;
import current.HeroLoader;
import current.Item;
import current.SkillData;
import game.GameStrings;

import java.util.Vector;

public final class HitCalculator {
    private boolean critical = false;

    private boolean hitFirst = false;

    private boolean hitSecond = false;

    private int damageDealt;

    public final void resolveFirstHit(BattleEffect a, BattleEffect t) {
        // Reset every outcome so that a miss leaves no damage or flags from the previous call.
        this.hitFirst = false;
        this.critical = false;
        this.hitSecond = false;
        this.damageDealt = 0;

        int success = 0;
        int[] attackerMax, targetMax;
        // Buff.maxStats turns each side's buff list into a per-stat array. The slots used here (8,
        // 9, and elsewhere 2, 3, 4, 6, 7) scale base stats as percentages.
        attackerMax = Buff.maxStats(a.getEffectList());
        targetMax = Buff.maxStats(t.getEffectList());

        byte action = a.action;
        // The unsigned shift keeps the value non-negative, so the roll is 1 to 100 inclusive.
        int random = (ScreenLayout.random.nextInt() >>> 16) % 100 + 1;
        boolean sleep = false;
        // Any buff on the target with applied set turns on the sleep flag.
        Vector e = t.effectList;
        if (e != null && e.size() > 0) {
            for (int i = 0; i < e.size(); i++) {
                Buff b = (Buff) e.elementAt(i);
                if (b.applied) {
                    sleep = true; break;
                }
            }
        }
        boolean hit;
        switch (action) {
            case 0:
                // A plain attack against such a target always lands without a roll.
                if (sleep) {
                    hit = true; break;
                }
                // The attacker's hit scaled by its buffs, minus the target's dodge scaled by its
                // own. For example, 90*100/100 - 20*50/100 = 80, so rolls 1 to 80 hit, and a
                // success of 0 or less always misses.
                success = a.owner.getHit() * attackerMax[8] / 100 - t.owner.getDodge() * targetMax[9] / 100;
                // falls through to the chance check
            default:
                // Any other action code keeps success at 0, and since the roll is at least 1 it
                // always misses.
                hit = random <= success; break;
            case 1:
                // skills always reach the target
                hit = BattleScene.instance.selectedSkill.radius >= 0 && sleep ? true : true; break;
            case 2: {
                Item j = BattleScene.instance.selectedItem;
                // With targetMode 3 or 4 the item misses when the target's getLuckBonus is
                // non-zero. With 1 or 2 it misses when that value is zero. Any other mode always
                // hits.
                if (j.targetMode != 3 && j.targetMode != 4 ? (j.targetMode == 1 || j.targetMode == 2) && t.owner.getLuckBonus() == 0 : t.owner.getLuckBonus() != 0) {
                    hit = false; break;
                }
                hit = true; break;
            }
        }
        this.hitFirst = hit;
        try {
            if (hitFirst) {
                // Only plain attacks can crit. Skills and items use a chance of 0, which never
                // passes because the roll is at least 1.
                int critRandom = (ScreenLayout.random.nextInt() >>> 16) % 100 + 1;
                int critChance = 0;
                switch (a.action) {
                    case 0: critChance = a.owner.getCritical();
                            break;
                    case 1: critChance = 0;
                            break;
                    case 2: critChance = 0;
                            break;
                }
                // This must be set before calculateImpact, which reads it to double the amount.
                this.critical = critRandom <= critChance;
                // calculateImpact has already changed the target, so damageDealt only records the
                // amount for display.
                this.damageDealt = calculateImpact(a, t, a.action, a.actionId, attackerMax, targetMax);
            }
        } catch (Exception ex) {
            System.err.println("second hit check err!!");
            ex.printStackTrace();
        }
    }

    public final void resolveSecondHit(BattleEffect a, BattleEffect t) {
        int[] attackerMax, targetMax;
        attackerMax = Buff.maxStats(a.getEffectList());
        targetMax = Buff.maxStats(t.getEffectList());

        // Plain attacks, and skills with a positive radius, first give each existing target buff a
        // chance to be removed; items never do.
        switch (a.action) {
            case 0:
                removeFailedEffects(t);
                break;  // physical attack

            case 1: { // magic attack
                SkillData s = BattleScene.instance.selectedSkill;
                if (s.radius > 0) {
                    removeFailedEffects(t);
                }
                break;
            }
        }

        Hero c = a.owner;
        Hero m = t.owner;

        byte action = a.action;
        int random = (ScreenLayout.random.nextInt() >>> 16) % 100 + 1;
        int success = 0;

        // y becomes 8 times the target's scaled magic over the attacker's, with the divisor
        // floored at 1. For example, target 40 and attacker 80 give 8*40/80 = 4.
        int x = m.getMagic() * targetMax[4] / 100;
        int y = c.getMagic() * attackerMax[4] / 100 > 0 ? c.getMagic() * attackerMax[4] / 100 : 1;
        y = 8 * x / y;
        boolean hit;
        switch (action) {
            case 0: {
                Item j = c.getItem(0);
                if (j != null && (j.effectIds != null || j.effectValues != null)) {
                    // For a plain attack, the item in slot 0 must carry effects, and its accuracy
                    // is the chance.
                    success = j.accuracy;
                    hit = random <= success; break;
                }
                hit = false; break;
            }
            case 1: {
                System.out.println("second hit");
                SkillData s = BattleScene.instance.selectedSkill;
                if (s.requiredItemIds != null || s.effectIds != null) {
                    // Skills with a negative radius always succeed. Otherwise the chance falls by
                    // y times targetCount percent, so y 4 and targetCount 50 give 100 - 2 = 98.
                    if (s.radius < 0) {
                        success = 100;
                    } else {
                        success = 100 - y * s.targetCount / 100;
                    }
                    hit = random <= success; break;
                }
                hit = false; break;
            }
            case 2: {
                Item i = BattleScene.instance.selectedItem;
                // An item that carries effects always applies them.
                if (i.effectIds != null || i.effectValues != null) {
                    hit = true; break;
                }
                hit = false; break;
            }
            // Unknown actions keep success at 0 and always miss.
            default:
                hit = random <= success; break;
        }
        this.hitSecond = hit;

        if (hitSecond) {
            // On success, the action's effect ids and values are added to the target's own list.
            Vector v = t.effectList;
            switch (a.action) {
                case 0: {
                    Item j = a.owner.getItem(0);
                    if (j != null) {
                        Buff.apply(v, j.effectValues, j.effectIds);
                        return;
                    }
                    break;
                }
                case 1: {
                    SkillData s = BattleScene.instance.selectedSkill;
                    Buff.apply(v, s.requiredItemIds, s.effectIds);
                    return;
                }
                case 2: {
                    Item i = BattleScene.instance.selectedItem;
                    Buff.apply(v, i.effectValues, i.effectIds);
                    break;
                }
            }
        }
    }

    /**
     * Computes the impact for the action type, changes the target's getLuckBonus by minus the
     * result (so a negative result raises it), and returns the result.
     */
    private int calculateImpact(BattleEffect attacker, BattleEffect target, int type, int data, int[] attackerMax, int[] targetMax) {
        int x = 0;
        int result = 0;
        Hero c = attacker.owner;
        Hero m = target.owner;
        switch (type) {
            case 1: // skill attack
                // A new SkillData is built from the action id, not taken from the selectedSkill
                // used by the hit checks.
                SkillData s = new SkillData(data);
                int range = 0;
                // With a positive radius, the base is reduced by the target's getExtra as a
                // percentage. With a negative radius, x stays 0. With zero radius, range stays 0
                // and the result is 0.
                if (s.radius > 0) {
                    range = s.radius;
                    x = m.getExtra();
                } else {
                    if (s.radius < 0) {
                        range = s.radius;
                        x = 0;
                    }
                }
                int t = 0;
                if (s.rangeUnits != 0) {
                    // t is random in -rangeUnits..rangeUnits and then scaled as a percentage of
                    // range. For example, range 200 with t 5 gives 10, and the result is
                    // 210*(100-x)/100.
                    t = (ScreenLayout.random.nextInt() >>> 16) % ((s.rangeUnits << 1) + 1) - s.rangeUnits;
                }
                t = t * range / 100;
                result = (range + t) * (100 - x) / 100;

                // The target changes only when attackPower is 3 or 4 or its getLuckBonus is
                // non-zero; otherwise the result is only returned.
                if (s.attackPower == 3 || s.attackPower == 4 || m.getLuckBonus() != 0) {
                    m.setLuckBonus(m.getLuckBonus() - result);
                    break;
                }
                break;
            case 2: // item attack
                Item i = CardLookup.getCard(data);
                if (i.power > 0) {
                    // Positive power gives a negative x, which raises the target's value. Negative
                    // power gives a positive x, reduced by the target's defense times defenseStat
                    // over 20.
                    x = -1 * i.power;
                } else {
                    if (i.power < 0) {
                        x = -1 * i.power - m.getDefenseBase() * i.defenseStat / 20;
                    }
                }
                // A critical doubles the amount and a positive x is halved. For example, x 30
                // gives 15, or 30 with a critical; x -30 gives -30, or -60 with a critical.
                result = x * 20 / 20 * (this.critical ? 2 : 1) / (x > 0 ? 2 : 1);
                // advances the generator; the value is not used
                ScreenLayout.random.nextInt();
                result = result + result * 0 / 100;
                m.setLuckBonus(m.getLuckBonus() - result);
                if (i.mpValue != 0) {
                    m.setResistBonus(m.getResistBonus() + i.mpValue);
                }
                // With zero power, x and the result are 0, so the reported value becomes the
                // negated mpValue.
                if (i.power == 0) {
                    result = -1 * i.mpValue;
                }
                break;
            case 0: // physical attack
                // Attack combines attack base and speed, scaled by the attacker's buffs. x
                // combines defense base and counter, scaled by the target's buffs.
                result = c.getAttackBase() * attackerMax[6] / 100 + c.getSpeed() * attackerMax[2] / 100;
                x = m.getDefenseBase() * targetMax[7] / 100 + m.getCounter() * targetMax[3] / 100;
				// Worked example: result 100 and x 60 give diff 70, y 35 and z 480/2/7 = 34. Since
				// result is at least z, the damage is 35, plus (0..1)*(-1..1), plus -1..1.
				int diff = result - x / 2;
				int y = diff / 2;
				int z = (x << 3) / 2 / 7;
                if (diff >= 0) {
					// Weak attacks roll from 0 with the modulus floored at 1. For example, result
					// 30 gives 30/16-1 = 0, so the modulus is 1 and the damage is 0.
					if (result < z) {
						result = (ScreenLayout.random.nextInt() >>> 16) % (result / 16 - 1 > 0 ? result / 16 - 1 : 1);
                    } else {
						result = y + (ScreenLayout.random.nextInt() >>> 16) % (y > 16 ? y / 16 : 1) * ((ScreenLayout.random.nextInt() >>> 16) % 3 - 1) + (ScreenLayout.random.nextInt() >>> 16) % 3 - 1;
                    }
                } else {
                    if (diff < 0) {
                        result = 1;
                    }
                }
                if (this.critical) {
                    result <<= 1;
                }
                // The clamp at 0 keeps a negative jitter from raising the target's value.
                result = result >= 0 ? result : 0;
                m.setLuckBonus(m.getLuckBonus() - result);
                break;
            default:
        }
        return result;
    }

    /**
     * Each buff is removed when a 0..99 roll plus 1 is at most its delay, so delay 100 always
     * removes it and 0 never does. The i-- makes the loop revisit the element shifted into the
     * freed slot.
     */
    private static void removeFailedEffects(BattleEffect t) {
        Vector v = t.getEffectList();
        if (v != null && v.size() > 0) {
            for (int i = 0; i < v.size(); i++) {
                Buff b = (Buff) v.elementAt(i);
                if (b != null) {
                    int r = (ScreenLayout.random.nextInt() >>> 16) % 100;
                    if (r + 1 <= b.delay) {
                        v.removeElementAt(i);
                        i--;
                    }
                }
            }
        }
    }

    /**
     * Levels the hero while its exp covers the cost from loadLevelStats for the current level, and
     * appends to l one message per changed stat and per learned skill.
     */
    public static void applyGrowth(Hero c, Vector l) {
        if (c.getLevel() < c.getMaxLevel()) {
            String[] ps = GameStrings.statLabels();
            boolean up = false;
            try {
                do {
                    HeroLoader cl = new HeroLoader();
                    int[] cs = cl.loadLevelStats(c.getId(), c.getLevel());
                    // With no table for this level, the method ends without changes.
                    if (cs == null) {
                        return;
                    }
                    if (c.getExp() >= cs[0]) {
                        // Surplus exp carries over, so a single call can grant several levels.
                        c.setExp(c.getExp() - cs[0]);
                        c.setLevel(c.getLevel() + 1);
                        // only the first level gained in this call adds the level message
                        if (!up) {
                            if (BattleScene.instance.messageDelay == 0) {
                                // messageDelay records where this batch starts in l, and is set
                                // only while it is still 0.
                                BattleScene.instance.messageDelay = l.size();
                            }
                            l.addElement(new StringBuffer().append(c.getName()).append(GameStrings.levelLabel()).toString());
                        }

                        cl = new HeroLoader();
                        // Stats are reloaded for the new level: cs[0] is the exp needed for the
                        // next one, and cs[1] to cs[8] replace stats. Each non-zero delta is
                        // reported with statLabels entry 0 to 7 in that order.
                        cs = cl.loadLevelStats(c.getId(), c.getLevel());
                        c.setExpToNext(cs[0]);
                        int d, x;
                        x = c.getDodgeBonus();
                        c.setDodgeBonus(cs[1]);
                        // getLuckBonus is reset from getAttack(0) once the first stat is set, and
                        // resist from getDefense after the second.
                        c.setLuckBonus(c.getAttack(0));
                        d = c.getDodgeBonus() - x;
                        if (d != 0) {
                            l.addElement(new StringBuffer().append(ps[0]).append(d).toString());
                        }
                        x = c.getHitBonus();
                        c.setHitBonus(cs[2]);
                        c.setResistBonus(c.getDefense());	// set resist
                        d = c.getHitBonus() - x;
                        if (d != 0) {
                            l.addElement(new StringBuffer().append(ps[1]).append(d).toString());
                        }
                        x = c.getPoison();
                        c.setPoison(cs[3]);
                        d = c.getPoison() - x;
                        if (d != 0) {
                            l.addElement(new StringBuffer().append(ps[2]).append(d).toString());
                        }

                        x = c.getCounter();
                        c.setCounter(cs[4]);
                        d = c.getCounter() - x;
                        if (d != 0) {
                            l.addElement(new StringBuffer().append(ps[3]).append(d).toString());
                        }
                        x = c.getShield();
                        c.setShield(cs[5]);
                        d = c.getShield() - x;
                        if (d != 0) {
                            l.addElement(new StringBuffer().append(ps[4]).append(d).toString());
                        }
                        x = c.getMp();
                        c.setMp(cs[6]);
                        d = c.getMp() - x;
                        if (d != 0) {
                            l.addElement(new StringBuffer().append(ps[5]).append(d).toString());
                        }
                        x = c.getMagicBonus();
                        c.setMagicBonus(cs[7]);
                        d = c.getMagicBonus() - x;
                        if (d != 0) {
                            l.addElement(new StringBuffer().append(ps[6]).append(d).toString());
                        }

                        x = c.getDefenseBonus();
                        c.setDefenseBonus(cs[8]);
                        d = c.getDefenseBonus() - x;
                        if (d != 0) {
                            l.addElement(new StringBuffer().append(ps[7]).append(d).toString());
                        }

                        // merge skill
                        int[][] gs = c.getStatGrid();
                        // Every grid row whose first column equals the new level swaps skills. A
                        // non-zero column 2 names a skill to drop and column 1 the skill to add,
                        // and both are stored as status strings.
                        if (gs != null) {
                            for (int i = 0; i < gs.length; i++) {
                                if (gs[i][0] == c.getLevel()) {
                                    if (gs[i][2] != 0) {
                                        SkillData s = new SkillData(gs[i][2]);
                                        c.removeStatus(String.valueOf(s.skillId));
                                    }

                                    SkillData s = new SkillData(gs[i][1]);
                                    c.addStatus(String.valueOf(s.skillId));
                                    l.addElement(new StringBuffer().append(GameStrings.magicLabel()).append(s.name).toString());
                                }
                            }
                        }
                        // end merge skill

                        up = true;
                    } else {
                        up = false;
                    }
                } while (up && c.getLevel() < c.getMaxLevel());
            }
            catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
    }

    /**
     * The chance is 50 times the ally-to-enemy ratio of average getMagic, or 50 when either
     * average is 0. For example, 60 against 40 gives 75, so rolls 1 to 75 escape, and a ratio of 2
     * or more always succeeds.
     */
    public static boolean tryEscape(BattleEffect[] allies, BattleEffect[] enemies) {
        boolean success = false;
        int allyTotal = 0;
        int enemyTotal = 0;
        for (int i = 0; i < allies.length; i++) {
            allyTotal += allies[i].owner.getMagic();
        }

        for (int i = 0; i < enemies.length; i++) {
            enemyTotal += enemies[i].owner.getMagic();
        }
        int allyAvg = allyTotal / allies.length;
        int enemyAvg = enemyTotal / enemies.length;
        int r = (ScreenLayout.random.nextInt() >>> 16) % 100 + 1;
        int result = 0;
        if (allyAvg == 0 || enemyAvg == 0) {
            result = 50;
        } else {
            result = allyAvg * 50 / enemyAvg;
        }
        if (r <= result) {
            success = true;
        }
        return success;
    }

    public final int getDamageDealt() {
        return this.damageDealt;
    }

    public final boolean isCritical() {
        return this.critical;
    }

    public final boolean isHitFirst() {
        return this.hitFirst;
    }

    public final boolean isHitSecond() {
        return this.hitSecond;
    }
}
