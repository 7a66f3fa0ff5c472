import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MapTest extends GameTestSupport {

    private static GameScreen gs;

    // Main menu -> New game -> intro skipped -> the start map, its @auto behaviour played out.
    private static void startMap() throws Exception {
        gs = newGame();
        // Presses OK until the start map's chain is done and the hero stands on row 16, with at
        // most 40 presses.
        for (int i = 0; i < 40 && (gs.player.posY != GameScreen.toPixelY(16) || GameScreen.gameState != -1); i++) {
            key(-5);
        }
    }

    @Test
    public void newGameLoadsStartMapAndPlacesHeroAsScriptSays() throws Exception {
        startMap();
        assertEquals(1, gs.currentMapId);
        assertEquals(20, gs.map.cols);
        assertEquals(MiniMap.areas[0].label, gs.levelText);
        assertTrue(gs.noAttack);
        // Five actors, one hit box and one chest come from the start map's own data.
        assertEquals(5, gs.actors.length);
        assertEquals(1, gs.hitBoxes.size());
        assertEquals(1, gs.chests.size());
        // 1es: SET_MAN_POS_EVENT|@mID=1|@x=9|@y=16|@dir=up
        assertEquals(GameScreen.toPixelX(9), gs.player.posX);
        assertEquals(GameScreen.toPixelY(16), gs.player.posY);
        assertEquals(0, gs.player.facing);
        assertEquals(4, gs.player.action); // standing, facing up
    }

    @Test
    public void walkMovesHeroWallStopsHimCameraFollows() throws Exception {
        startMap();
        int y = gs.player.posY;
        walk(-2, 3);
        assertTrue(gs.player.posY > y);
        walk(56, 30);
        // row 19 is wall: the footprint (12x6 above the feet) stays in row 18
        assertEquals(19 * 16, gs.player.posY);
        assertEquals(5, gs.player.action); // stands facing down
        assertEquals(gs.player.posX, gs.cameraX);
        assertEquals(gs.player.posY, gs.cameraY);
        // the map edge: isInsideMap refuses outside points
        assertFalse(gs.isInsideMap(-1, 10));
        assertFalse(gs.isInsideMap(10, 320));
        // PathFinder asks isBlocked with a pixel rectangle: a wall tile is closed, road is open
        assertTrue(gs.isBlocked(0, 0, 12, 6, gs.player) != 0);
        assertEquals(0, gs.isBlocked(9 * 16, 17 * 16, 12, 6, gs.player));
        // Going from row 17 to row 11 is six steps up, one path entry per step.
        int[][] path = new PathFinder(gs, gs.player).findPath(9, 17, 9, 11);
        assertNotNull(path);
        assertEquals(6, path.length);
        // a way of more than eight tiles is still the shortest one
        assertEquals(22, new PathFinder(gs, gs.player).findPath(9, 17, 2, 2).length);
    }

    @Test
    public void rolesBlockTheHeroAndActOutTheirBehaviour() throws Exception {
        startMap();
        Role npc = (Role) gs.actors[0]; // role 7 at tile (17,7)
        // behaviour 2: walk a path of tiles
        npc.motion = 2;
        // The target is set to where the role already stands before it is given a one-tile path
        // down.
        Role.setTarget(npc, npc.posX, npc.posY);
        Role.setPath(npc, new int[][] {{17, 8}}, true);
        frames(10);
        assertEquals(17 * 16, npc.posX);
        assertEquals(8 * 16, npc.posY);
        // The role drops back to motion 0 once its path has been walked.
        assertEquals(0, npc.motion);
        // behaviour 11: spin on the spot
        npc.motion = 11;
        int f = npc.facing;
        frames(5);
        assertTrue(npc.facing != f);
        // behaviour 1: walk to and fro, turning each step period
        npc.motion = 1;
        int x = npc.posX;
        int y = npc.posY;
        frames(20);
        assertTrue(npc.posX != x || npc.posY != y);
        // Put back on its tile so the blocking check below starts from a known place.
        npc.motion = 0;
        npc.posX = x;
        npc.posY = y;
        // the hero cannot walk through a role
        gs.player.posX = npc.posX;
        // The hero starts 24 px below the role and stops 8 px below it, so the role's box stops
        // him after 16 px.
        gs.player.posY = npc.posY + 24;
        walk(-1, 10);
        assertEquals(npc.posY + 8, gs.player.posY);
    }

    @Test
    public void walkingIntoTheExitLoadsTheOtherMapAndBack() throws Exception {
        startMap();
        // This reaches row 10, 96 px above row 16, where the left exit lies.
        walk(-1, 23);
        assertEquals(GameScreen.toPixelY(10), gs.player.posY);
        walk(-4, 60);
        // The exit loads map 2 with the hero at tile (2,9) facing 1.
        assertEquals(2, gs.currentMapId);
        assertEquals(MiniMap.areas[1].label, gs.levelText);
        assertFalse(gs.noAttack);
        assertEquals(1, gs.player.facing);
        assertEquals(GameScreen.toPixelY(9), gs.player.posY);
        assertEquals(GameScreen.toPixelX(2), gs.player.posX);
        walk(-3, 30);
        assertEquals(1, gs.currentMapId);
        // world-map travel goes through moveTo
        gs.moveTo(2, GameScreen.toPixelX(3), GameScreen.toPixelY(9), 1);
        assertEquals(2, gs.currentMapId);
        // moveTo also sets the camera on the target point.
        assertEquals(GameScreen.toPixelX(3), gs.cameraX);
    }
}
