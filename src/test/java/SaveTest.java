/*
 * Checks saving and continuing through GameSaver and the record store. A game changed in every
 * saved field is saved, lost, wiped as after a restart and continued from the main menu, and each
 * field is compared. It also saves by talking to the innkeeper and reloads with loadGame. Finally
 * it shows that no record is written while enemyReserve holds a fighter.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class SaveTest extends GameTestSupport {

    @Test
    public void saveThenContinueResumesWhereItWasSaved() throws Exception {
        GameScreen gs = newGame();
        // Each value set below differs from a new game's, so any field left unrestored fails its
        // assertion.
        gs.changeMap(2, GameScreen.toPixelX(3), GameScreen.toPixelY(9), 1);
        GameScreen.spiritStones = 345;
        GameScreen.fame = 12;
        GameScreen.sceneUnlocked[1] = true;
        gs.addItem(gs.createItem(7));
        gs.taskList.addElement(new Quest(gs, 1));
        gs.doneTaskList.addElement(new Quest(gs, 2));
        gs.status = "1@2,";
        Fighter hero = new Fighter(gs, 0);
        Fighter.loadStats(hero, 3);
        hero.hp = 17;
        hero.weapon = gs.createItem(100);
        hero.skillSlots[0][0] = 2;
        gs.activeUnits.removeAllElements();
        gs.activeUnits.addElement(hero);
        gs.bullets.addElement(new Fighter(gs, 0));
        // saveGame(true) writes the record; losing (34) then returns to the menu (21), and 80
        // frames let its animation finish before keys are pressed.
        new GameSaver(gs, canvas).saveGame(true);
        gs.endStory(34);
        assertTrue(untilState(21, 3));
        frames(80);
        // as after a restart: a new screen and the loaded values gone
        GameScreen.instance = null;
        GameScreen.spiritStones = 0;
        GameScreen.fame = 0;
        GameScreen.sceneUnlocked = null;
        GameScreen.globalItems = new Vector();
        // Down then OK chooses Continue, which must build a new GameScreen from the record.
        key(-2);
        key(-5);
        GameScreen back = (GameScreen) canvas.screen;
        assertTrue(back != gs);
        assertEquals(2, GameScreen.screenState);
        assertEquals(2, back.currentMapId);
        assertEquals(GameScreen.toPixelX(3), back.player.posX);
        assertEquals(GameScreen.toPixelY(9), back.player.posY);
        assertEquals(1, back.player.facing);
        assertEquals(345, GameScreen.spiritStones);
        assertEquals(12, GameScreen.fame);
        assertTrue(GameScreen.sceneUnlocked[1]);
        assertEquals(7, ((Item) GameScreen.globalItems.elementAt(0)).id);
        assertEquals(1, ((Quest) back.taskList.elementAt(0)).id);
        assertEquals(2, ((Quest) back.doneTaskList.elementAt(0)).id);
        assertEquals("1@2,", back.status);
        Fighter loaded = (Fighter) back.activeUnits.elementAt(0);
        assertEquals(hero.label, loaded.label);
        assertEquals(17, loaded.hp);
        assertEquals(hero.attack, loaded.attack);
        assertEquals(hero.level, loaded.level);
        assertEquals(100, loaded.weapon.id);
        assertEquals(2, loaded.skillSlots[0][0]);
        // The single bullets entry is restored too, and the hero comes back as the one party unit.
        assertEquals(1, back.bullets.size());
        assertEquals(1, back.partyUnits.size());
    }

    @Test
    public void savingAtTheInnkeeperContinuesWhereTheHeroStood() throws Exception {
        GameScreen gs = newGame();
        // OK is pressed until the intro leaves the hero on row 16 with the chain idle.
        for (int i = 0; i < 40 && (gs.player.posY != GameScreen.toPixelY(16) || GameScreen.gameState != -1); i++) {
            key(-5);
        }
        // up the road to row 10, left to column 5, down until the innkeeper (role 5 at tile 5,12) stops the hero
        walk(-1, GameScreen.toPixelY(16) - GameScreen.toPixelY(10) >> 2);
        walk(-3, GameScreen.toPixelX(9) - GameScreen.toPixelX(5) >> 2);
        walk(-2, 10);
        int x = gs.player.posX;
        int y = gs.player.posY;
        // The innkeeper stops the hero 8 pixels above tile row 12.
        assertEquals(GameScreen.toPixelY(12) - 8, y);
        // Up to six OKs run the innkeeper's talk until a saved record exists.
        for (int i = 0; i < 6 && !MainMenuScreen.hasSavedRecord(); i++) {
            key(-5);
        }
        assertTrue(MainMenuScreen.hasSavedRecord());
        GameScreen.instance = null;
        // A fresh screen loaded from the record puts the hero back where he stood, and he can
        // still walk up from there.
        GameScreen back = GameScreen.getInstance(canvas);
        canvas.screen = back;
        back.loadGame();
        assertEquals(x, back.player.posX);
        assertEquals(y, back.player.posY);
        walk(-1, 3);
        assertTrue(back.player.posY < y);
    }

    @Test
    public void noSaveWhileABattleReserveIsPending() throws Exception {
        GameScreen gs = newGame();
        // While a fighter waits in enemyReserve, saveGame(true) writes nothing, so the store,
        // emptied in startMidlet, still has no record.
        gs.enemyReserve.addElement(new Fighter(gs, 5));
        new GameSaver(gs, canvas).saveGame(true);
        assertFalse(MainMenuScreen.hasSavedRecord());
    }
}
