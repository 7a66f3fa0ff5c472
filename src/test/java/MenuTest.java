/*
 * Tests the in-game menu on a game set up by hand. The hero is replaced by one freshly loaded
 * Fighter and every bag is emptied, so each test controls exactly what is held. Keys then drive
 * the bag (potions, pills, equipping), the status panel's equipment slots, the shops, the yes/no
 * question, the bitmap font, and the links to the sound menu and main menu. held counts the copies
 * of an id in its bag, and menuEntry opens the menu with -6 (state 35) and picks entry n.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class MenuTest extends GameTestSupport {

    private GameScreen game;
    private Fighter hero;

    // A new game on its first map, with one party member (Fighter kind 0 of monster.txt) and an empty bag.
    @Before
    public void setUp() throws Exception {
        // Instead of newGame, the GameScreen is built and loaded straight after the music prompt,
        // which skips the intro screen.
        startMidlet();
        untilState(0, 2000);
        game = GameScreen.getInstance(canvas);
        canvas.screen = game;
        game.load();
        // the start map's intro chain runs first
        frames(2);
        // OK is pressed through the start map's intro until the chain is idle, at most 40 times.
        for (int i = 0; i < 40 && GameScreen.gameState != -1; i++) {
            key(-5);
        }
        hero = new Fighter(game, 0);
        Fighter.loadStats(hero, 1);
        game.activeUnits.removeAllElements();
        game.activeUnits.addElement(hero);
        // Both the global list and every per-kind bucket are cleared, so held starts at zero for
        // every id.
        GameScreen.globalItems.removeAllElements();
        for (int i = 0; i < GameScreen.itemBuckets.length; i++) {
            GameScreen.itemBuckets[i].removeAllElements();
        }
        assertEquals(2, GameScreen.screenState);
    }

    private int held(int id) {
        int n = 0;
        // Here the bucket is taken as id / 100.
        java.util.Vector list = GameScreen.getItemList(id / 100);
        for (int i = 0; i < list.size(); i++) {
            n += ((Item) list.elementAt(i)).id == id ? 1 : 0;
        }
        return n;
    }

    // In-game menu entry <n> (0 status, 1 bag, ...) chosen with keys.
    private void menuEntry(int n) {
        key(-6);
        assertEquals(35, GameScreen.screenState);
        for (int i = 0; i < n; i++) {
            key(-2);
        }
        key(-5);
    }

    @Test
    public void potionFromTheBagRestoresHpByItsValueUpToTheMaximumAndIsUsedUp() {
        game.addItem(game.createItem(0));
        game.addItem(game.createItem(0));
        // getMult(0, game)[0] is the potion's power. HP starts power + 5 below the maximum, so the
        // first potion leaves HP 5 short and the second is capped at maxHp; for example, maxHp 120
        // and power 50 give 65, then 115, then 120.
        int power = Item.getMult(0, game)[0];
        assertTrue(power > 0);
        hero.hp = hero.maxHp - power - 5;
        menuEntry(1);
        assertEquals(33, GameScreen.screenState);
        // The first OK picks the first bag entry and the second uses it on the hero.
        key(-5);
        key(-5);
        assertEquals(hero.maxHp - 5, hero.hp);
        assertEquals(1, held(0));
        key(-5);
        key(-5);
        assertEquals(hero.maxHp, hero.hp);
        assertEquals(0, held(0));
        key(-7);
        assertEquals(35, GameScreen.screenState);
    }

    @Test
    public void maximumPillRaisesMaxHp() {
        game.addItem(game.createItem(39));
        int max = hero.maxHp;
        menuEntry(1);
        key(-5);
        key(-5);
        // Pill 39 raises maxHp by its getMult value and is used up.
        assertEquals(max + Item.getMult(39, game)[0], hero.maxHp);
        assertEquals(0, held(39));
    }

    @Test
    public void equippingChangesStatsAsItemStatsSaysAndUnequipReturnsItToTheBag() {
        Item sword = game.createItem(100);
        game.addItem(sword);
        int attack = hero.attack;
        menuEntry(1);
        key(-5);
        key(-5);
        assertSame(sword, hero.weapon);
        // The sword's attack bonus is field 2 of ItemStats.parseProp(null, 100).
        assertEquals(attack + new ItemStats(game).parseProp(null, 100)[2], hero.attack);
        assertEquals(0, held(100));
        key(-7);
        // status panel: tab 2 shows the slots; OK on the weapon, "卸下装备", confirm
        key(-1);
        key(-5);
        assertEquals(36, GameScreen.screenState);
        frames(3);
        key(-4);
        key(-4);
        key(-5);
        key(-5);
        assertEquals(8, GameScreen.screenState);
        key(-5);
        assertNull(hero.weapon);
        assertEquals(attack, hero.attack);
        assertEquals(1, held(100));
        // After the confirm (state 8), a message (state 7) shows for up to 60 frames before the
        // status panel (36) comes back.
        assertEquals(7, GameScreen.screenState);
        frames(60);
        assertEquals(36, GameScreen.screenState);
        // an empty slot: OK lists the bag's items of its kind, OK wears one
        key(-5);
        key(-5);
        assertSame(sword, hero.weapon);
        // discard: "丢弃装备", confirm; the item is gone
        key(-5);
        key(-2);
        key(-5);
        key(-5);
        assertNull(hero.weapon);
        assertEquals(0, held(100));
        frames(60);
        key(-7);
        assertEquals(35, GameScreen.screenState);
    }

    @Test
    public void shopSellsItsKindForStonesAndRefusesWithoutEnough() {
        // Shop 27 sells the sword for 120 stones and shop 29 sells a kind-7 item; each purchase
        // message is waited out with 60 frames before -7 closes the shop.
        GameScreen.spiritStones = 1000;
        game.openShop(27);
        key(-5);
        assertEquals(1, held(100));
        assertEquals(1000 - 120, GameScreen.spiritStones);
        frames(60);
        key(-7);
        game.openShop(29);
        key(-5);
        assertEquals(1, held(700));
        frames(60);
        key(-7);
        assertEquals(2, GameScreen.screenState);
        // With 100 stones, shop 28 still sells a pill at its price. Its third entry, item 37,
        // leads through the question (8) to a message (7) with SmsSender.paid still false, no
        // stones spent and no item added.
        GameScreen.spiritStones = 100;
        game.openShop(28);
        assertEquals(37, GameScreen.screenState);
        key(-5);
        assertEquals(100 - Item.getPrice(0, game), GameScreen.spiritStones);
        assertEquals(1, held(0));
        frames(60);
        key(-2);
        key(-2);
        key(-5);
        assertEquals(8, GameScreen.screenState);
        key(-5);
        assertFalse(SmsSender.paid);
        assertEquals(100 - Item.getPrice(0, game), GameScreen.spiritStones);
        assertEquals(0, held(37));
        assertEquals(7, GameScreen.screenState);
    }

    @Test
    public void aYesAnswersOnlyItsOwnQuestion() {
        // The world map's question is answered and closed. A later shop question with no stones
        // must open at state 8 again rather than reuse the earlier yes.
        game.openWorldMap(1);
        key(-5);
        assertEquals(8, GameScreen.screenState);
        key(-5);
        assertEquals(2, GameScreen.screenState);
        GameScreen.spiritStones = 0;
        game.openShop(28);
        key(-5);
        assertEquals(8, GameScreen.screenState);
    }

    @Test
    public void theStatusPanelsBitmapFontDrawsATextWithAMarkupCharacterInIt() {
        MainCanvas.useBitmapFont = true; // as StatusPanel.paint sets it
        try {
            // The text ends with the markup character _, and both drawing calls must complete
            // without throwing.
            BitmapFont.drawOutlinedText(screen.getGraphics(), "AB_", 0, 0, 0xffffff, 0);
            BitmapFont.drawColoredText(screen.getGraphics(), "AB_", 0, 0, 0xffffff);
        } finally {
            MainCanvas.useBitmapFont = false;
        }
    }

    @Test
    public void menuReachesSoundAndMainMenu() {
        // Entry 4 is the sound menu (80), and -7 goes back to the in-game menu (35); entry 6
        // switches to the main menu after one more frame.
        menuEntry(4);
        assertEquals(80, GameScreen.screenState);
        key(-7);
        assertEquals(35, GameScreen.screenState);
        key(-7);
        menuEntry(6);
        frame();
        assertTrue(canvas.screen instanceof MainMenuScreen);
    }
}
