import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EndingTest extends GameTestSupport {

    // A new game from the main menu, its intro skipped.
    private static GameScreen inGame() throws Exception {
        MainMenuScreen.getInstance(null).release(); // the menu of an earlier test holds its canvas
        toMainMenu();
        key(-5);
        frames(12);
        key(-5);
        frames(2);
        return (GameScreen) canvas.screen;
    }

    @Test
    public void gameWinScrollsTheStoryThenTheCreditsThenTheMenu() throws Exception {
        inGame().endStory(33);
        assertTrue(untilState(81, 3));
        assertTrue(canvas.screen instanceof MainMenuScreen);
        frames(15);
        assertNotNull(MainMenuScreen.displayLines);
        assertTrue(untilState(82, 1000));
        frames(15);
        assertNotNull(MainMenuScreen.displayLines);
        key(-6);
        assertTrue(untilState(21, 3));
        assertTrue(canvas.screen instanceof MainMenuScreen);
        frames(30);
        key(-5);
        assertTrue(untilState(77, 3));
    }

    @Test
    public void gameOverGoesBackToTheMenu() throws Exception {
        inGame().endStory(34);
        assertTrue(untilState(21, 3));
        assertTrue(canvas.screen instanceof MainMenuScreen);
    }
}
