/*
 * Runs four smoke tests of startup and movement: the MIDlet reaches the title with its inventory
 * and layout values set, a new game places one active hero on map 1 at (4,5), a step down moves
 * exactly one tile, and a wall on the right lets the hero take one step and then blocks the next.
 * Each test starts through Phone, and the @After hook returns to the title.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import current.RPGMIDlet;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

public class StartTest {

    @After
    public void leave() {
        Phone.toTitle();
    }

    @Test
    public void theMidletStartReachesTheTitleMenu() {
        Util canvas = Phone.start();
        assertNotNull(RPGMIDlet.instance.settings);
        // The play area is drawn at a fixed offset of (32,50).
        assertEquals(32, Util.offsetX);
        assertEquals(50, Util.offsetY);
        // A speech box holds either 2 or 3 lines.
        assertTrue(Util.speechLines == 2 || Util.speechLines == 3);
        assertTrue(canvas.isShown());
    }

    @Test
    public void newGamePutsTheHeroOnMapOneAtHisStartTile() {
        GameScreen screen = Phone.newGame();
        assertEquals(1, screen.map.index);
        assertEquals(4, screen.hero.col);
        assertEquals(5, screen.hero.row);
        assertEquals(1, RPGMIDlet.instance.roster.activeHeroes.size());
    }

    @Test
    public void oneStepMovesTheHeroOneTile() {
        GameScreen screen = Phone.newGame();
        Phone.step(Canvas.DOWN, 2000);
        assertEquals(4, screen.hero.col);
        assertEquals(6, screen.hero.row);
    }

    @Test
    public void aWallStopsTheHero() {
        GameScreen screen = Phone.newGame();
        // The first step reaches column 5; a second, shorter press changes neither column nor row.
        Phone.step(Canvas.RIGHT, 2000);
        assertEquals(5, screen.hero.col);
        Phone.step(Canvas.RIGHT, 300);
        assertEquals(5, screen.hero.col);
        assertEquals(5, screen.hero.row);
    }
}
