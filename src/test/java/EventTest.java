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

    @Before
    public void newGame() throws Exception {
        startMidlet();
        untilState(0, 2000);
        canvas.nextState = 0;
        frame();
        game = GameScreen.instance;
        game.changeMap(1, GameScreen.toPixelX(5), GameScreen.toPixelY(8), 0);
        frames(2);
        okUntilIdle();
    }

    private void okUntilIdle() {
        for (int i = 0; i < 60 && GameScreen.gameState != -1; i++) {
            key(-5);
            frames(3);
        }
        assertEquals(-1, GameScreen.gameState);
    }

    private EnemyAi role(int id) {
        for (int i = 0; i < game.actors.length; i++) {
            if (game.actors[i].range == id) {
                return (EnemyAi) game.actors[i];
            }
        }
        return null;
    }

    private void talk(int id) {
        game.startEvents(role(id).cmdQueue, role(id));
        frame();
    }

    private int count(int itemId) {
        int n = 0;
        Vector list = GameScreen.getItemList(itemId / ItemCatalog.fw);
        for (int i = 0; i < list.size(); i++) {
            n += ((ItemCatalog) list.elementAt(i)).id == itemId ? 1 : 0;
        }
        return n;
    }

    @Test
    public void introChainAdvancesWithOkEndsAndIsNotRepeated() throws Exception {
        assertTrue(game.isLocked(100));
        assertNull(game.player.cmdQueue);
        talk(3);
        assertEquals(0, GameScreen.gameState);
        frames(5);
        assertEquals(0, GameScreen.gameState);
        key(-5);
        assertEquals(-1, GameScreen.gameState);
    }

    @Test
    public void choiceBranchesTaskAndMoneySwitchPhases() throws Exception {
        long stones = GameScreen.spiritStones;
        int pills = count(0);
        talk(2);
        key(-5);
        assertEquals(12, GameScreen.gameState);
        key(-2);
        key(-5);
        assertEquals(0, GameScreen.gameState);
        okUntilIdle();
        assertEquals(0, game.taskList.size());
        assertEquals("101", role(2).cmdQueue.elementAt(0));

        talk(2);
        key(-5);
        key(-5);
        okUntilIdle();
        assertEquals(1, game.taskList.size());
        assertEquals(stones + 100, GameScreen.spiritStones);
        assertEquals(pills + 1, count(0));
        assertEquals("104", role(2).cmdQueue.elementAt(0));

        talk(2);
        okUntilIdle();
        assertEquals("104", role(2).cmdQueue.elementAt(0));
        assertFalse(((RecordTable) game.taskList.elementAt(0)).visible);

        game.addItem(game.createItem(601));
        talk(2);
        okUntilIdle();
        assertEquals(0, count(601));
        assertTrue(((RecordTable) game.taskList.elementAt(0)).visible);
        assertEquals(stones + 300, GameScreen.spiritStones);
        assertEquals("107", role(2).cmdQueue.elementAt(0));
        game.changeMap(2, GameScreen.toPixelX(2), GameScreen.toPixelY(9), 1);
        assertNotNull(role(6));
    }

    @Test
    public void chestGivesItsItemsOnceAndStaysOpen() throws Exception {
        long stones = GameScreen.spiritStones;
        int pills = count(0);
        int swords = count(100);
        Wave box = (Wave) game.activeMissiles.elementAt(0);
        game.openChest(box);
        game.openChest(box);
        assertEquals(pills + 2, count(0));
        assertEquals(swords + 1, count(100));
        assertEquals(stones + 50, GameScreen.spiritStones);
        assertTrue(game.status.indexOf("*1&") != -1);
        game.changeMap(1, GameScreen.toPixelX(5), GameScreen.toPixelY(8), 0);
        assertEquals(0, game.activeMissiles.size());
    }

    @Test
    public void deletedBehavioursLeaveNothingToRunAndMissingBranchesEndTheChain() throws Exception {
        Vector groups = role(2).groups;
        for (int i = 0; i < groups.size(); i++) {
            game.status += "#" + ((Vector) groups.elementAt(i)).elementAt(0) + "&";
        }
        assertNull(game.findUnlocked(groups));
        game.startEvents(null, role(2));
        frame();
        assertEquals(-1, GameScreen.gameState);
    }
}
