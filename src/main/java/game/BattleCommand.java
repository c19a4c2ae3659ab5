package game;

import java.util.Vector;

public final class BattleCommand extends Transition {

   int[] teamIds;
   Vector onVictory;
   Vector onDefeat;
   Vector onEscape;

   BattleCommand(int[] teamIds, Vector onVictory, Vector onDefeat, Vector onEscape) {
      this.teamIds = teamIds;
      this.onVictory = onVictory;
      this.onDefeat = onDefeat;
      this.onEscape = onEscape;
      this.kind = 2;
   }
}
