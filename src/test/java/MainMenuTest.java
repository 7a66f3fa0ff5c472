/*
 * Drives the main menu with key codes: the music prompt, wrapping entry selection, Continue
 * without a save, and the sound, help and about screens. It also covers the exit advert, a new
 * game after a lost one, and pause and touch input. States are read from GameScreen.screenState,
 * where 21 is the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MainMenuTest extends GameTestSupport {

    @Test
    public void musicPromptSetsTheVolumeAndOpensTheMenu() throws Exception {
        startMidlet();
        untilState(0, 2000);
        // Key -6 answers the prompt with volume 20 and the 5 key (53) with volume 0; either answer
        // opens the menu.
        key(-6);
        assertEquals(20, GameScreen.musicVolume);
        assertEquals(21, GameScreen.screenState);
        startMidlet();
        untilState(0, 2000);
        key(53);
        assertEquals(0, GameScreen.musicVolume);
        assertEquals(21, GameScreen.screenState);
    }

    @Test
    public void arrowsCycleTheEntriesAndWrap() throws Exception {
        toMainMenu();
        // Up from the first entry wraps to the last one, the exit advert (93); down then the 8 key
        // (56) moves two entries to the sound menu (80).
        key(-1);
        key(-5);
        assertEquals(93, GameScreen.screenState);
        toMainMenu();
        key(-2);
        key(56);
        key(-5);
        assertEquals(80, GameScreen.screenState);
    }

    @Test
    public void continueWithoutASaveShowsTheMessageThenTheMenu() throws Exception {
        toMainMenu();
        // The record stores were deleted in startMidlet, so Continue shows state 7, which returns
        // to the menu on its own within 100 frames.
        key(-2);
        key(-5);
        assertEquals(7, GameScreen.screenState);
        assertTrue(untilState(21, 100));
    }

    @Test
    public void soundMenuChangesTheVolumeAndReturns() throws Exception {
        toMainMenu();
        // Right also steps the entries. In the sound menu two rights end at volume 40, one left
        // brings it back to 20, and -7 returns to the menu.
        key(-4);
        key(-4);
        key(-5);
        assertEquals(80, GameScreen.screenState);
        key(-4);
        key(-4);
        assertEquals(40, GameScreen.musicVolume);
        key(-3);
        assertEquals(20, GameScreen.musicVolume);
        key(-7);
        assertEquals(21, GameScreen.screenState);
    }

    @Test
    public void helpAndAboutOpenScrollAndClose() throws Exception {
        toMainMenu();
        for (int i = 0; i < 3; i++) {
            key(-2);
        }
        key(-5);
        assertEquals(78, GameScreen.screenState);
        // Help needs a few frames to fill displayLines; down scrolls one line and OK closes it.
        frames(6);
        assertNotNull(MainMenuScreen.displayLines);
        key(-2);
        assertEquals(1, MainMenuScreen.scrollIndex);
        key(-5);
        assertEquals(21, GameScreen.screenState);
        key(-2);
        key(-5);
        assertEquals(79, GameScreen.screenState);
        frames(6);
        // Two entries below help is about, whose caption is MainCanvas.message.
        assertEquals(MainCanvas.message, GameScreen.caption);
        key(-7);
        assertEquals(21, GameScreen.screenState);
    }

    @Test
    public void exitShowsAnAdvertAndScrollsIt() throws Exception {
        toMainMenu();
        // Left selects the exit entry just as up does, and -6 confirms it; the advert stays on
        // screen while frames pass.
        key(-3);
        key(-6);
        assertEquals(93, GameScreen.screenState);
        frames(5);
        assertEquals(93, GameScreen.screenState);
    }

    @Test
    public void aNewGameAfterAGameStartsFresh() throws Exception {
        GameScreen gs = newGame();
        // The game is changed before losing: an extra fighter, a pill, a sword, stones and fame.
        gs.activeUnits.addElement(gs.createFighter(0, 1, -1));
        gs.addItem(gs.createItem(0));
        gs.addItem(gs.createItem(100));
        GameScreen.spiritStones = 300;
        GameScreen.fame = 5;
        gs.endStory(34);
        assertTrue(untilState(21, 3));
        // The menu's animation is waited out, then New game is chosen and the intro skipped.
        frames(80);
        key(-5);
        frames(15);
        key(-5);
        assertTrue(untilState(2, 500));
        GameScreen again = (GameScreen) canvas.screen;
        // The new game rebuilds everything: one hero at 120/120 HP and 60/60 mana, empty item
        // lists, and stones and fame back at zero, so no static value carries over from the lost
        // game.
        assertEquals(1, again.activeUnits.size());
        assertEquals(1, again.partyUnits.size());
        Fighter hero = (Fighter) again.activeUnits.elementAt(0);
        assertEquals(120, hero.hp);
        assertEquals(120, hero.maxHp);
        assertEquals(60, hero.mana);
        assertEquals(60, hero.maxMana);
        assertEquals(0, GameScreen.globalItems.size());
        assertEquals(0, GameScreen.getItemList(1).size());
        assertEquals(0, GameScreen.spiritStones);
        assertEquals(0, GameScreen.fame);
    }

    @Test
    public void pauseSwallowsTheFirstKeyAndCornerTapsActAsSoftKeys() throws Exception {
        toMainMenu();
        canvas.hideNotify();
        // After hideNotify the first OK is swallowed and the menu stays; a tap near the
        // bottom-left corner then acts as a soft key and opens the intro (77).
        key(-5);
        assertEquals(21, GameScreen.screenState);
        canvas.pointerPressed(5, MainCanvas.screenHeight - 5);
        frame();
        assertEquals(77, GameScreen.screenState);
    }
}
