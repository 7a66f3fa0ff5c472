/*
 * Exercises the SMS-gated purchases, with SmsSender.paid deciding whether a send succeeds. setUp
 * starts the MIDlet, waits for state 0 and any report fetch, then resets each shared static the
 * purchases touch: currency, multiplier, mall flags, items, unlocked scenes and a one-fighter
 * party on a fresh Role. waitForReport follows each purchase because a send schedules a report
 * fetch that clears SmsSender.pending when done; tearDown waits too, so one test's fetch cannot
 * spill into the next. popup reads the private popupText by reflection, and saved reports whether
 * the game record store holds any record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Vector;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// SMS billing: the mall (state 84), the paid battle features, the activation gate and the report fetch.
public class BillingTest extends GameTestSupport {

    private static final String FAILED = "信息发送失败，请重新发送。";
    private GameScreen game;
    private Fighter fighter;

    @Before
    public void setUp() throws Exception {
        startMidlet();
        untilState(0, 2000);
        waitForReport();
        // A failed fetch leaves a nonzero code, so it is cleared before each test.
        SmsSender.errorCode = 0;
        game = GameScreen.getInstance(canvas);
        canvas.screen = game;
        GameScreen.screenState = 2;
        GameScreen.stateStack.removeAllElements();
        GameScreen.spiritStones = 100;
        GameScreen.rewardMultiplier = 1;
        ShopMenu.equipmentChosen = false;
        ShopMenu.annihilateUsed = false;
        GameScreen.globalItems.removeAllElements();
        // A fresh array sized to MiniMap.areas locks every scene again.
        GameScreen.sceneUnlocked = new boolean[MiniMap.areas.length];
        game.player = new Role(game, 0, 0, 0, 0, 0, 0, 2);
        game.activeUnits.removeAllElements();
        fighter = new Fighter(game, 0);
        game.activeUnits.addElement(fighter);
        // partyUnits is the same Vector as activeUnits, so a change to one shows in both.
        game.partyUnits = game.activeUnits;
    }

    @After
    public void tearDown() throws Exception {
        // Tests set paid partway through; it is cleared for the next one.
        SmsSender.paid = false;
        waitForReport();
    }

    // The report fetch a send schedules runs on the SDK's timer: let it end before the next step.
    private static void waitForReport() throws Exception {
        // Polls every 20 ms for about 2 seconds at most; it returns even if the fetch is still
        // pending.
        for (int i = 0; i < 100 && SmsSender.pending; i++) {
            Thread.sleep(20);
        }
    }

    private static String popup() throws Exception {
        Field f = GameScreen.class.getDeclaredField("popupText");
        f.setAccessible(true);
        return (String) f.get(null);
    }

    private static boolean saved() throws Exception {
        // Opens the store named configSuffix + Game, creating it if absent; any record means the
        // game was saved.
        RecordStore store = RecordStore.openRecordStore(MainCanvas.configSuffix + "Game", true);
        int n = store.getNumRecords();
        store.closeRecordStore();
        return n > 0;
    }

    // Opens the mall over the map and buys entry n with OK; returns the message shown.
    private String buy(int n) throws Exception {
        // Map state 2 and an empty stack make every purchase start from the same place.
        GameScreen.screenState = 2;
        GameScreen.stateStack.removeAllElements();
        ShopMenu.show();
        assertEquals(84, GameScreen.screenState);
        // Each -2 moves one entry down, so n is a zero-based entry index.
        for (int i = 0; i < n; i++) {
            key(-2);
        }
        key(-5);
        // The popup is read only after the fetch ends, so it holds the send's final message.
        waitForReport();
        return popup();
    }

    private int count(int itemId) {
        int n = 0;
        // Items of the same id are separate entries, so copies are counted one by one in their
        // group's list.
        Vector items = GameScreen.getItemList(Item.getGroup(itemId, game));
        for (int i = 0; i < items.size(); i++) {
            if (((Item) items.elementAt(i)).id == itemId) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void mallUnpaidShowsTheFailureAndChangesNothing() throws Exception {
        // Entries 0 to 6; entry 3 is tried with equipmentChosen set, so it reaches the send
        // instead of the set list (state 37) seen in the paid test.
        for (int n = 0; n < 7; n++) {
            ShopMenu.equipmentChosen = n == 3;
            assertEquals("entry " + n, FAILED, buy(n));
            // OK dismisses the failure back to the mall; -7 leaves it for the map.
            key(-5);
            assertEquals(84, GameScreen.screenState);
            key(-7);
            assertEquals(2, GameScreen.screenState);
        }
        // Stones, multiplier, level, skill points, items, flight and save all keep setUp's values.
        assertEquals(100, GameScreen.spiritStones);
        assertEquals(1, GameScreen.rewardMultiplier);
        assertEquals(1, fighter.level);
        assertEquals(1, fighter.skillPoints);
        assertEquals(0, GameScreen.globalItems.size());
        assertFalse(game.flightUnlocked);
        assertFalse(saved());
    }

    @Test
    public void mallPaidGivesEachEntryAndSaves() throws Exception {
        SmsSender.paid = true;
        // 4000 on top of setUp's 100 gives 4100, followed by an autosave.
        assertEquals("增加4000灵石！自动保存完毕", buy(0));
        assertEquals(4100, GameScreen.spiritStones);
        assertTrue(saved());
        buy(1);
        assertEquals(2, GameScreen.rewardMultiplier);
        // A second multiplier purchase is refused with a message.
        assertEquals("奖励翻倍已经开通，无需开通！", buy(1));
        buy(2);
        // Entry 2 lifts the fighter from level 1 to 4.
        assertEquals(4, fighter.level);
        fighter.level = GameScreen.LEVEL_CAP;
        // At LEVEL_CAP the purchase is refused and the level stays.
        assertEquals("等级到达上限！", buy(2));
        assertEquals(GameScreen.LEVEL_CAP, fighter.level);
        // top equipment: the three sets are listed and the second is chosen
        buy(3);
        // With no set chosen yet, entry 3 opens the set list in state 37; -2 then OK picks the
        // second set.
        assertEquals(37, GameScreen.screenState);
        key(-2);
        key(-5);
        waitForReport();
        // Four pieces of the chosen set, counted across ids 120, 207, 307 and 407.
        assertEquals(4, count(120) + count(207) + count(307) + count(407));
        // The flag is cleared once the set is given.
        assertFalse(ShopMenu.equipmentChosen);
        buy(4);
        assertTrue(game.flightUnlocked);
        assertEquals(1, count(608));
        // A second flight purchase is refused with a message.
        assertTrue(buy(4).startsWith("已经学会御葫飞行"));
        buy(5);
        // Entry 5 gives three of item 503.
        assertEquals(3, count(503));
        buy(6);
        // 4 counts the points held before entry 6, which adds 3.
        assertEquals(4 + 3, fighter.skillPoints);
    }

    @Test
    public void paidBattleFeatures() throws Exception {
        GameScreen.screenState = 16;
        // Bought from battle state 16 with paid still false.
        ShopMenu.buyAnnihilate(game);
        waitForReport();
        assertEquals(FAILED, popup());
        // The failure shows in message state 7; OK returns to battle state 16.
        assertEquals(7, GameScreen.screenState);
        key(-5);
        assertEquals(16, GameScreen.screenState);
        assertFalse(ShopMenu.annihilateUsed);
        fighter.hp = 0;
        fighter.alive = false;
        ShopMenu.reviveParty(game, fighter);
        waitForReport();
        // An unpaid revive leaves the fighter down, in state 3.
        assertEquals(3, fighter.state);
        assertFalse(fighter.alive);
        ShopMenu.buySpiritStones(game);
        waitForReport();
        // An unpaid stone purchase leaves setUp's 100.
        assertEquals(100, GameScreen.spiritStones);

        SmsSender.paid = true;
        ShopMenu.reviveParty(game, fighter);
        // A paid revive restores baseHp and resets deadCount.
        assertTrue(fighter.alive);
        assertEquals(fighter.baseHp, fighter.hp);
        assertEquals(0, game.deadCount);
        GameScreen.screenState = 16;
        ShopMenu.buyAnnihilate(game);
        assertTrue(ShopMenu.annihilateUsed);
        // Annihilate also grants 1500 stones, taking 100 to 1600, and moves to state 103.
        assertEquals(1600, GameScreen.spiritStones);
        assertEquals(103, GameScreen.screenState);
        ShopMenu.buySpiritStones(game);
        // Another 4000 stones, then a save.
        assertEquals(5600, GameScreen.spiritStones);
        assertTrue(saved());
    }

    @Test
    public void activationGate() throws Exception {
        // The flag's record-store name depends on activationIndex, read by reflection.
        Field index = ShopMenu.class.getDeclaredField("activationIndex");
        index.setAccessible(true);
        String key = MainCanvas.configSuffix + "jqid" + index.get(null);
        game.returnState = 203;
        game.returnIndex = 204;
        ShopMenu.activateOnce(game, 0);
        waitForReport();
        // Unpaid: no flag is stored and no save happens.
        assertNull(GameUtil.readSavedString(key));
        assertFalse(saved());

        // a stored flag passes without a send
        RecordStore store = RecordStore.openRecordStore(key, true);
        // Stored as a UTF string: a two-byte length of 4, then the four characters, the form
        // readSavedString reads back.
        byte[] flag = {0, 4, 't', 'r', 'u', 'e'};
        store.addRecord(flag, 0, flag.length);
        store.closeRecordStore();
        ShopMenu.activateOnce(game, 0);
        // pending stays false, so no send was started.
        assertFalse(SmsSender.pending);
        // Removing the flag makes the paid run below send again.
        RecordStore.deleteRecordStore(key);

        SmsSender.paid = true;
        ShopMenu.activateOnce(game, 0);
        waitForReport();
        // A paid activation stores the flag and saves the game.
        assertEquals("true", GameUtil.readSavedString(key));
        assertTrue(saved());
    }

    @Test
    public void reportFetchGetsTheAdPathAndFailsOnAClosedPort() throws Exception {
        // /ad holds a URL; its port lies between the last colon and the first slash found from
        // index 8, which is past the scheme's two slashes.
        String ad = Http.readResource("/ad").trim();
        int port = Integer.parseInt(ad.substring(ad.lastIndexOf(':') + 1, ad.indexOf('/', 8)));
        // Bound to the loopback address with a backlog of 1 for the one expected connection.
        final ServerSocket server = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"));
        final String[] request = new String[1];
        Thread listener = new Thread() {
            public void run() {
                try {
                    Socket s = server.accept();
                    InputStream in = s.getInputStream();
                    StringBuffer line = new StringBuffer();
                    int c;
                    // Reads the request line up to the first carriage return.
                    while ((c = in.read()) != -1 && c != '\r') {
                        line.append((char) c);
                    }
                    request[0] = line.toString();
                    OutputStream out = s.getOutputStream();
                    // Replies with a two-byte body ok so the stored response can be checked.
                    out.write("HTTP/1.0 200 OK\r\nContent-Length: 2\r\n\r\nok".getBytes("UTF-8"));
                    out.flush();
                    s.close();
                } catch (Exception e) {
                }
            }
        };
        listener.start();
        SmsSender.finished = false;
        // Set by hand so RefreshTask runs as it would after a send.
        SmsSender.pending = true;
        // run is called directly on this thread, not on a timer.
        new RefreshTask().run();
        // Waits up to 5 seconds for the listener to finish.
        listener.join(5000);
        server.close();
        // The request must be a GET of the URL's path.
        assertTrue(request[0], request[0].startsWith("GET " + ad.substring(ad.indexOf('/', 8)) + " HTTP/1."));
        assertEquals("ok", SmsSender.response);
        assertEquals(0, SmsSender.errorCode);
        // A completed fetch clears pending.
        assertFalse(SmsSender.pending);

        SmsSender.pending = true;
        // The server socket is now closed, so the connection fails and errorCode becomes 2.
        new RefreshTask().run();
        assertEquals(2, SmsSender.errorCode);
    }
}
