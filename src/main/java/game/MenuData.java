/*
 * Holds the team ids and three action lists for victory, defeat and escape, and tags itself as
 * kind 2.
 */
package game;

import java.util.Vector;

public final class MenuData extends Transition {

   int[] teamIds;
   Vector onVictory;
   Vector onDefeat;
   Vector onEscape;

   MenuData(int[] teamIds, Vector onVictory, Vector onDefeat, Vector onEscape) {
      this.teamIds = teamIds;
      this.onVictory = onVictory;
      this.onDefeat = onDefeat;
      this.onEscape = onEscape;
      this.kind = 2;
   }
}
