/*
 * Exercises the map event engine on the start map: the @auto intro chain, the village head's
 * choice and task phases, a chest, and hand-built chains run through startEvents. It also covers a
 * move and a shine event, random item choice and a drop-table command. Each test starts from a new
 * game whose intro is still running. okAt places the hero by tile and presses OK, and role and
 * count read back the actors and the bag. Progress is read from gameState, which is -1 once a
 * chain has run out, and from the first entry of a role's cmdQueue, which changes from 101 to 104
 * to 107 as the phases switch.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

// Map 1 (青云村): the village head (role 2) gives task 1 (SEL_EVENT, GET_TASK, items, money) and finishes it
// for a 山魈角 (item 601); chest 1 holds 回春散×2, 青锋剑 and 50 灵石; the role 1 intro runs on its own.
public class EventTest extends GameTestSupport {

    private GameScreen game;

    // Main menu -> New game -> the start map, its @auto intro (BLACKSCREEN, SET_MAN_POS, SPEAK, DEL_EVENT) running.
    @Before
    public void startMap() throws Exception {
        // Only two frames are stepped, so the intro chain is still waiting at gameState 56 when
        // the intro test checks it.
        game = newGame();
        frames(2);
    }

    // The hero stands on tile x, y facing dir and presses OK.
    private void okAt(int x, int y, int dir) {
        // toPixelX and toPixelY turn the tile into the hero's pixel position; facing 0 is up, so
        // talk stands on (5,8) to face the head on (5,7).
        game.player.posX = GameScreen.toPixelX(x);
        game.player.posY = GameScreen.toPixelY(y);
        game.player.facing = dir;
        key(-5);
    }

    /**
     * A linear search of the map's actors by roleId, returning null when the map has no such role;
     * the cast assumes the match is a Role.
     */
    private Role role(int id) {
        for (int i = 0; i < game.actors.length; i++) {
            if (game.actors[i].roleId == id) {
                return (Role) game.actors[i];
            }
        }
        return null;
    }

    // Role 2 (the village head) stands on tile (5,7).
    private void talk() {
        okAt(5, 8, 0);
    }

    private int count(int itemId) {
        int n = 0;
        // Items are kept in buckets by kind (itemId / Item.idsPerType), so only that bucket is
        // scanned, and each copy of the id adds one.
        Vector list = GameScreen.getItemList(itemId / Item.idsPerType);
        for (int i = 0; i < list.size(); i++) {
            n += ((Item) list.elementAt(i)).id == itemId ? 1 : 0;
        }
        return n;
    }

    @Test
    public void introChainAdvancesWithOkEndsAndIsNotRepeated() throws Exception {
        assertEquals(56, GameScreen.gameState);
        // Twenty idle frames leave the chain waiting; only OK moves it on.
        frames(20);
        assertEquals(56, GameScreen.gameState);
        // OK ends the speech; gameState becomes 0 and the hero already stands on row 16 from
        // SET_MAN_POS.
        key(-5);
        assertEquals(0, GameScreen.gameState);
        assertEquals(GameScreen.toPixelY(16), game.player.posY);
        frames(20);
        // A down arrow while the chain is still busy neither ends it nor moves the hero.
        key(-2);
        assertEquals(0, GameScreen.gameState);
        assertEquals(GameScreen.toPixelY(16), game.player.posY);
        // The last OK runs DEL_EVENT: the chain is idle and behaviour 100 is marked deleted.
        key(-5);
        assertEquals(-1, GameScreen.gameState);
        assertTrue(game.isBehaviourDeleted(100));
        // Reloading map 1 does not start the deleted intro again, so the state stays idle.
        game.changeMap(1, GameScreen.toPixelX(9), GameScreen.toPixelY(16), 0);
        frames(3);
        assertEquals(-1, GameScreen.gameState);
    }

    @Test
    public void choiceBranchesTaskAndMoneySwitchPhases() throws Exception {
        // The intro is cleared first so that each talk below starts from an idle chain.
        okUntilIdle();
        long stones = GameScreen.spiritStones;
        int pills = count(0);
        talk();
        // The first OK opens the choice (gameState 12); down then OK takes the second branch,
        // which gives no task and leaves role 2 in phase 101.
        key(-5);
        assertEquals(12, GameScreen.gameState);
        key(-2);
        key(-5);
        assertEquals(0, GameScreen.gameState);
        okUntilIdle();
        assertEquals(0, game.taskList.size());
        assertEquals("101", role(2).cmdQueue.elementAt(0));

        talk();
        // This time OK takes the first branch: task 1 is given with 100 stones and one pill (item
        // 0), and the role moves to phase 104.
        key(-5);
        key(-5);
        okUntilIdle();
        assertEquals(1, game.taskList.size());
        assertEquals(stones + 100, GameScreen.spiritStones);
        assertEquals(pills + 1, count(0));
        assertEquals("104", role(2).cmdQueue.elementAt(0));

        // Talking again without item 601 keeps phase 104 and leaves the task open.
        talk();
        okUntilIdle();
        assertEquals("104", role(2).cmdQueue.elementAt(0));
        assertFalse(((Quest) game.taskList.elementAt(0)).finished);

        // With item 601 in the bag the task finishes: the item is taken, another 200 stones are
        // paid (300 over the starting amount) and the role goes to phase 107.
        game.addItem(game.createItem(601));
        talk();
        okUntilIdle();
        assertEquals(0, count(601));
        assertTrue(((Quest) game.taskList.elementAt(0)).finished);
        assertEquals(stones + 300, GameScreen.spiritStones);
        assertEquals("107", role(2).cmdQueue.elementAt(0));
        game.changeMap(2, GameScreen.toPixelX(2), GameScreen.toPixelY(9), 1);
        assertNotNull(role(6));
    }

    @Test
    public void chestGivesItsItemsOnceAndStaysOpen() throws Exception {
        okUntilIdle();
        long stones = GameScreen.spiritStones;
        int pills = count(0);
        int swords = count(100);
        // The chest on tile (2,2) is faced from (2,3); the first OK leaves the chain idle, and the
        // items are counted after the second.
        okAt(2, 3, 0);
        assertEquals(-1, GameScreen.gameState);
        okAt(2, 3, 0);
        assertEquals(pills + 2, count(0));
        assertEquals(swords + 1, count(100));
        assertEquals(stones + 50, GameScreen.spiritStones);
        // The status string records the opened chest as *1&, and the chest's items are nulled, so
        // reloading map 1 creates no chest.
        assertTrue(game.status.indexOf("*1&") != -1);
        assertNull(((Chest) game.chests.elementAt(0)).items);
        game.changeMap(1, GameScreen.toPixelX(2), GameScreen.toPixelY(3), 0);
        assertEquals(0, game.chests.size());
    }

    @Test
    public void missingBranchGroupEndsTheChainAndDeletedBehavioursLeaveNothingToRun() throws Exception {
        okUntilIdle();
        // A chain is four header entries followed by groups; task 47 names branch groups 999 and
        // 998, which end the chain, yet task 31 in the same group still pays 5 stones.
        Vector chain = new Vector();
        for (int i = 0; i < 4; i++) {
            chain.addElement("0");
        }
        Vector group = new Vector();
        group.addElement(new Task(47, 1, 999, 998));
        group.addElement(new Task(31, 5));
        chain.addElement(group);
        long stones = GameScreen.spiritStones;
        game.startEvents(chain, game.player);
        frame();
        assertEquals(-1, GameScreen.gameState);
        assertEquals(stones + 5, GameScreen.spiritStones);

        // Each of role 2's group ids is handed to task 11, which deletes that behaviour;
        // afterwards the role has no cmdQueue and talking to it starts nothing.
        Vector groups = role(2).groups;
        for (int i = 0; i < groups.size(); i++) {
            game.handleEvent(new Task(11, Integer.parseInt((String) ((Vector) groups.elementAt(i)).elementAt(0))));
        }
        assertNull(role(2).cmdQueue);
        talk();
        assertEquals(-1, GameScreen.gameState);
    }

    // Runs one event as a script chain does (four header entries, then the group).
    private void runEvent(ScriptEvent event, int n) {
        // The chain is built the same way as above; n is the number of frames stepped after
        // startEvents so the event can play out.
        Vector chain = new Vector();
        for (int i = 0; i < 4; i++) {
            chain.addElement("0");
        }
        Vector group = new Vector();
        group.addElement(event);
        chain.addElement(group);
        game.startEvents(chain, game.player);
        frames(n);
    }

    @Test
    public void aRoleMovedRightFacesRightAndItsShineRingIsDrawnOnIt() throws Exception {
        okUntilIdle();
        Role head = role(2);
        // Moving role 2 one 16-pixel tile to the right turns it to facing 1 within ten frames.
        runEvent(new MoveEvent(3, head.posX + 16, head.posY, head, false, false, 0, false), 10);
        assertEquals(-1, GameScreen.gameState);
        assertEquals(1, head.facing);
        // SHINE_EVENT: a white ring around the role, 16 frames long, drawn where the role is in the view
        int mw = game.map.cols * TileMap.tileWidth;
        // vx is the view's left edge: cameraX minus half the screen width, clamped to 0 and to map
        // width minus screen width. For example, a 320-pixel map, a 240-pixel screen and cameraX
        // 150 give min(80, 30) = 30.
        int vx = Math.max(0, Math.min(mw - MainCanvas.screenWidth, game.cameraX - MainCanvas.screenWidth / 2));
        int[] top = new int[1];
        boolean drawn = false;
        // Task 59 on the role starts the shine. The next four frames each sample the pixel 24
        // above the role's feet, and any pure white pixel counts as the ring.
        runEvent(new Task(59, 0, head), 1);
        for (int i = 0; i < 4; i++) {
            frame();
            screen.getRGB(top, 0, 1, head.posX - vx, head.posY - 24, 1, 1);
            drawn |= (top[0] & 0xffffff) == 0xffffff;
        }
        assertTrue(drawn);
    }

    @Test
    public void anItemByKindAndLevelIsOfTheKindAlsoWhereTheLevelsValueRangeHoldsNone() throws Exception {
        for (int level = 0; level < 5; level++) { // 衣服 are worth 80 or 3000: the levels between hold none
            // Every level from 0 to 4 must still give an id whose kind (id / idsPerType) is 2.
            assertEquals(2, Item.randomItemId(2, level, GameScreen.random, game) / Item.idsPerType);
        }
    }

    @Test
    public void monsterItemArraySetsTheDropTable() throws Exception {
        // Command 68 for monster 3 splits the string at commas into id&value pairs; 601&100 and
        // 14&5 become the two rows of statsOf(3).
        game.handleEvent(new Command(68, 3, "601&100,14&5"));
        int[][] drops = Fighter.statsOf(3);
        assertEquals(2, drops.length);
        assertEquals(601, drops[0][0]);
        assertEquals(100, drops[0][1]);
        assertEquals(5, drops[1][1]);
    }
}
