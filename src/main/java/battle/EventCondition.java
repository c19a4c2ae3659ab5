/*
 * Holds a battle event trigger made of up to three optional tests, and passing -1 as the id
 * disables a test. The tests are: a given round, an ally with a given id whose getLuckBonus is at
 * or below a percentage of its max HP, and an enemy at a given slot with its own threshold.
 * isSatisfied reads the shared BattleScene.instance state and needs every enabled test to pass.
 * anyActive scans a list for any condition with at least one test enabled, and actions holds what
 * the party loader attaches.
 */
package battle;

import java.util.Vector;

public final class EventCondition {
    /**
     * Set when any test is enabled, so a condition built with all three ids at -1 never fires.
     */
    boolean active = false;

    Vector actions;

    private boolean hasRound = false;

    private boolean hasHeroId = false;

    private boolean hasMemberId = false;

    private int round;

    private int heroId;

    private int memberIndex;

    private int heroMaxPercent;

    private int maxPercent;

    public EventCondition(int round, int heroId, int heroMaxPercent, int memberIndex, int maxPercent) {
        if (round != -1) {
            this.hasRound = true;
            this.active = true;
            this.round = round;
        }
        if (heroId != -1) {
            this.hasHeroId = true;
            this.active = true;
            this.heroId = heroId;
            this.heroMaxPercent = heroMaxPercent;
        }
        if (memberIndex != -1) {
            this.hasMemberId = true;
            this.active = true;
            this.memberIndex = memberIndex;
            this.maxPercent = maxPercent;
        }
    }

    public final boolean isSatisfied() {
        if (!this.active) {
            return false;
        }
        boolean r1 = false;
        boolean r2 = false;
        boolean r3 = false;
        if (this.hasRound && BattleScene.instance.round == this.round) {
            r1 = true;
        }
        if (this.hasHeroId) {
            BattleEffect[] g = BattleScene.instance.allies;
            for (int i = 0; i < g.length; i++) {
                // Any matching ally passes. Integer division rounds down, so 30 * 100 / 120 = 25
                // meets a threshold of 25.
                if (g[i].owner.getId() == this.heroId && g[i].owner.getLuckBonus() * 100 / g[i].getMaxHp() <= this.heroMaxPercent) {
                    r2 = true;
                }
            }
        }
        if (this.hasMemberId) {
            BattleEffect[] g2 = BattleScene.instance.enemies;
            // memberIndex indexes enemies directly, so it must be below that array's length.
            if (g2[this.memberIndex].owner.getLuckBonus() * 100 / g2[this.memberIndex].getMaxHp() <= this.maxPercent) {
                r3 = true;
            }
        }
        // A disabled test counts as true, so the result is true only when every enabled test
        // passed; the plain & evaluates all three terms.
        return ((!this.hasRound ? true : r1) & (!this.hasHeroId ? true : r2) & (!this.hasMemberId ? true : r3));
    }

    public static boolean anyActive(Vector cs) {
        if (cs == null) {
            return false;
        }
        for (int i = 0; i < cs.size(); i++) {
            EventCondition c = (EventCondition) cs.elementAt(i);
            if (c.active) {
                return true;
            }
        }
        return false;
    }
}
