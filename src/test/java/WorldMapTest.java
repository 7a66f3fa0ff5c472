/*
 * Exercises the world map opened from a new game. Travel to a locked point is refused until an
 * event unlocks it, and in view mode the arrows move the cursor while any other key closes the
 * map.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WorldMapTest extends GameTestSupport {

    @Test
    public void travelRefusesALockedPointAndGoesToItOnceOpened() throws Exception {
        GameScreen gs = newGame();
        assertTrue(GameScreen.sceneUnlocked[0]);
        assertFalse(GameScreen.sceneUnlocked[1]);
        gs.openWorldMap(1);
        assertEquals(72, GameScreen.screenState);
        // a held arrow walks one step a frame (and one on the press) until it is let go
        int steps = gs.actionCount;
        // The expected count is 2 × (99 held frames + 1 press); the five frames after release add
        // nothing.
        walk(-4, 99);
        walk(-1, 99);
        frames(5);
        assertEquals(steps + 200, gs.actionCount);
        // On the still-locked point, key -5 gives state 7, and pressing it again returns to the
        // map.
        key(-5);
        assertEquals(7, GameScreen.screenState);
        key(-5);
        assertEquals(72, GameScreen.screenState);
        // The event unlocks scene 1, so the same key now leads through state 8 to state 2, with
        // the player on map 2 at tile (3, 9) and facing 1.
        gs.handleEvent(new Task(92, 1));
        assertTrue(GameScreen.sceneUnlocked[1]);
        key(-5);
        assertEquals(8, GameScreen.screenState);
        key(-5);
        assertEquals(2, GameScreen.screenState);
        assertEquals(1, gs.lastSlot);
        assertEquals(2, gs.currentMapId);
        assertEquals(GameScreen.toPixelX(3), gs.player.posX);
        assertEquals(GameScreen.toPixelY(9), gs.player.posY);
        assertEquals(1, gs.player.facing);
    }

    @Test
    public void viewModeMovesTheCursorAndAnyOtherKeyCloses() throws Exception {
        GameScreen gs = newGame();
        gs.openWorldMap(0);
        assertEquals(72, GameScreen.screenState);
        key(-7);
        assertEquals(2, GameScreen.screenState);
        gs.openWorldMap(0);
        // Arrow keys keep the map open in view mode, while key 55 closes it.
        key(-4);
        key(-1);
        assertEquals(72, GameScreen.screenState);
        key(55);
        assertEquals(2, GameScreen.screenState);
    }
}
