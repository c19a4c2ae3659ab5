package game;

import java.io.IOException;
import java.util.Vector;

/**
 * An event on the map (opcode 100): its sprite and its pages.
 * Header in the map file: int id, byte col, byte row.
 */
final class MapEvent
{
    Actor actor;
    int id;
    int index;
    Vector pages = new Vector();
    int currentPage = -1;

    MapEvent(StageData level)
    {
        index = level.events.size();
        actor = new Actor(level);
        try
        {
            id = GameScreen.instance.textStream.readInt();
            byte col = GameScreen.instance.textStream.readByte();
            byte row = GameScreen.instance.textStream.readByte();
            actor.setTile(col, row);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    final void update(boolean runTriggers)
    {
        for (int i = pages.size() - 1; i >= 0; i--)
        {
            if (((EventPage)pages.elementAt(i)).checkAndRun(runTriggers))
            {
                actor.setVisible(true);
                return;
            }
        }
        if (currentPage != -1)
        {
            // no page holds: the event leaves the map until one does
            currentPage = -1;
            actor.name = null;
            actor.setVisible(false);
            actor.level.cellFlags[actor.row][actor.col] = 0;
        }
    }
}
