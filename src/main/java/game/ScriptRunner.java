/*
 * Runs a movement script on one actor. runEvents picks the map event whose id matches stepId, or
 * the hero when stepId is -1. executeSteps then plays each ScriptOp in order, blocking until every
 * move finishes and redrawing between ops. A move goes through the actor's moveX check and then a
 * walkX loop of stepX calls. The wait flag read from the stream is passed as the forced argument
 * throughout.
 */
package game;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class ScriptRunner extends Transition {

   private int stepId;
   private boolean wait;
   private Vector steps;

   ScriptRunner(Vector steps, DataInputStream stream) {
      this.kind = 9;
      this.steps = steps;

      try {
         this.stepId = stream.readInt();
         // The middle boolean is read and dropped so that wait comes from the right byte.
         stream.readBoolean();
         this.wait = stream.readBoolean();
      } catch (IOException e) {
         e.printStackTrace();
      }
   }

   final void runEvents() {
      int targetId = this.stepId;
      Vector ops = this.steps;
      int i = 0;

      // The -1 check sits inside the loop, so the hero runs only when the map has at least one
      // event. A matching event whose actor has no name ends the search with nothing run.
      while(i < GameScreen.instance.map.events.size()) {
         MapEvent page = (MapEvent)GameScreen.instance.map.events.elementAt(i);
         if(targetId == -1) {
            this.executeSteps(GameScreen.instance.hero, ops);
            return;
         }

         if(page.id != targetId) {
            ++i;
            continue;
         }

         if(page.actor.name != null) {
            this.executeSteps(page.actor, ops);
            return;
         }

         break;
      }

   }

   private void executeSteps(Actor actor, Vector ops) {
      boolean forced = this.wait;
      // Clears the actor's own cell first so it does not block its moves; the closing markTile
      // flags whichever cell the script ends on.
      actor.level.cellFlags[actor.row][actor.col] = 0;

      for(int i = 0; i < ops.size(); ++i) {
         ScriptOp op = (ScriptOp)ops.elementAt(i);
         switch(op.opcode) {
         case 0:
            if(actor.moveUp(forced)) {
               walkUp(actor);
            }
            break;
         case 1:
            if(actor.moveDown(forced)) {
               walkDown(actor);
            }
            break;
         case 2:
            if(actor.moveLeft(forced)) {
               walkLeft(actor);
            }
            break;
         case 3:
            if(actor.moveRight(forced)) {
               walkRight(actor);
            }
            break;
         case 4:
            // The remainder spans -9 to 9, and walkDirection acts only on 0, 3, 6 and 9, so most
            // draws, including every negative one, leave the actor still.
            this.walkDirection(actor, Actor.random.nextInt() % 10);
            break;
         // Steps one tile toward the hero, closing the row gap before the column gap; a GridWalker
         // actor skips this op.
         case 5:
            if(!(actor instanceof GridWalker)) {
               if(GameScreen.instance.hero.row < actor.row) {
                  if(actor.moveUp(forced)) {
                     walkUp(actor);
                  }
                  break;
               }

               if(GameScreen.instance.hero.row > actor.row) {
                  if(actor.moveDown(forced)) {
                     walkDown(actor);
                  }
                  break;
               }

               if(GameScreen.instance.hero.col < actor.col) {
                  if(actor.moveLeft(forced)) {
                     walkLeft(actor);
                  }
                  break;
               }

               if(GameScreen.instance.hero.col > actor.col && actor.moveRight(forced)) {
                  walkRight(actor);
               }
            }
            break;
         case 6:
            // Does the reverse of the op above, stepping away from the hero with rows checked
            // first.
            if(!(actor instanceof GridWalker)) {
               if(GameScreen.instance.hero.row > actor.row) {
                  if(actor.moveUp(forced)) {
                     walkUp(actor);
                  }
                  break;
               }

               if(GameScreen.instance.hero.row < actor.row) {
                  if(actor.moveDown(forced)) {
                     walkDown(actor);
                  }
                  break;
               }

               if(GameScreen.instance.hero.col > actor.col) {
                  if(actor.moveLeft(forced)) {
                     walkLeft(actor);
                  }
                  break;
               }

               if(GameScreen.instance.hero.col < actor.col && actor.moveRight(forced)) {
                  walkRight(actor);
               }
            }
            break;
         case 7:
            this.walkDirection(actor, actor.direction);
            break;
         case 8:
            // same directions as walkDirection, but each moves the opposite way
            byte direction = actor.direction;
            actor.frozen = true;
            switch(direction) {
            case 0:
               if(actor.moveUp(forced)) {
                  walkUp(actor);
               }
               break;
            case 3:
               if(actor.moveDown(forced)) {
                  walkDown(actor);
               }
               break;
            case 6:
               if(actor.moveRight(forced)) {
                  walkRight(actor);
               }
               break;
            case 9:
               if(actor.moveLeft(forced)) {
                  walkLeft(actor);
               }
               break;
            default:
               break;
            }
            actor.frozen = false;
            break;
         case 9:
            actor.walkTo(op.arg1, op.arg2);
            break;
         case 10:
            try {
               // arg1 is the pause in milliseconds.
               Thread.sleep(op.arg1);
            } catch (Exception e) {
               // an interrupted pause just ends early
            }
            break;
         case 11:
            actor.faceUp();
            break;
         case 12:
            actor.faceDown();
            break;
         case 13:
            actor.faceLeft();
            break;
         case 14:
            actor.faceRight();
            break;
         case 15:
            actor.setBaseSpeed(op.arg1);
            break;
         case 16:
            actor.setThinkInterval(op.arg1);
            break;
         default:
            break;
         }

         // Every op, even a refused move, is followed by a redraw and a wait of the actor's
         // idleTicks.
         GameScreen.instance.drawFrame();
         Util.sleep(actor.idleTicks);
      }

      actor.markTile(actor.col, actor.row);
   }

   private static void walkUp(Actor actor) {
      // Loops until the step that moveUp started completes. Each stepUp advances by moveSpeed, so
      // a 16-unit step at speed 4 takes four frames.
      while(actor.movingUp) {
         actor.stepUp();
         GameScreen.instance.drawFrame();
      }

   }

   private static void walkDown(Actor actor) {
      while(actor.movingDown) {
         actor.stepDown();
         GameScreen.instance.drawFrame();
      }

   }

   private static void walkLeft(Actor actor) {
      while(actor.movingLeft) {
         actor.stepLeft();
         GameScreen.instance.drawFrame();
      }

   }

   private static void walkRight(Actor actor) {
      while(actor.movingRight) {
         actor.stepRight();
         GameScreen.instance.drawFrame();
      }

   }

   /**
    * Here 0 means down, 3 up, 6 left and 9 right; every other value does nothing. The actor stays
    * frozen for the duration of the move and is unfrozen afterwards.
    */
   private void walkDirection(Actor actor, int direction) {
      boolean forced = this.wait;
      actor.frozen = true;
      switch(direction) {
      case 0:
         if(actor.moveDown(forced)) {
            walkDown(actor);
         }
         break;
      case 1:
      case 2:
      case 4:
      case 5:
      case 7:
      case 8:
      default:
         break;
      case 3:
         if(actor.moveUp(forced)) {
            walkUp(actor);
         }
         break;
      case 6:
         if(actor.moveLeft(forced)) {
            walkLeft(actor);
         }
         break;
      case 9:
         if(actor.moveRight(forced)) {
            walkRight(actor);
         }
      }

      actor.frozen = false;
   }
}
