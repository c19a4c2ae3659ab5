package battle;

import java.util.Vector;

public final class EventCondition {
    boolean active = false;

    Vector actions;

    private boolean hasSceneId = false;

    private boolean hasGroupId = false;

    private boolean hasMemberId = false;

    private int sceneId;

    private int groupId;

    private int memberIndex;

    private int groupMaxPercent;

    private int maxPercent;

    public EventCondition(int sceneId, int groupId, int groupMaxPercent, int memberIndex, int maxPercent) {
        if (sceneId != -1) {
            this.hasSceneId = true;
            this.active = true;
            this.sceneId = sceneId;
        }
        if (groupId != -1) {
            this.hasGroupId = true;
            this.active = true;
            this.groupId = groupId;
            this.groupMaxPercent = groupMaxPercent;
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
        if (this.hasSceneId && BattleScene.instance.round == this.sceneId) {
            r1 = true;
        }
        if (this.hasGroupId) {
            BattleEffect[] g = BattleScene.instance.allies;
            for (int i = 0; i < g.length; i++) {
                if (g[i].owner.getId() == this.groupId && g[i].owner.getLuckBonus() * 100 / g[i].getMaxHp() <= this.groupMaxPercent) {
                    r2 = true;
                }
            }
        }
        if (this.hasMemberId) {
            BattleEffect[] g2 = BattleScene.instance.enemies;
            if (g2[this.memberIndex].owner.getLuckBonus() * 100 / g2[this.memberIndex].getMaxHp() <= this.maxPercent) {
                r3 = true;
            }
        }
        return ((!this.hasSceneId ? true : r1) & (!this.hasGroupId ? true : r2) & (!this.hasMemberId ? true : r3));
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
