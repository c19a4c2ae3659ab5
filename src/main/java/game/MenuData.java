package game;

import java.util.Vector;

public final class MenuData extends Transition {

   int[] ids;
   Vector names;
   Vector items;
   Vector hints;

   MenuData(int[] ids, Vector names, Vector items, Vector hints) {
      this.ids = ids;
      this.names = names;
      this.items = items;
      this.hints = hints;
      this.kind = 2;
   }
}
