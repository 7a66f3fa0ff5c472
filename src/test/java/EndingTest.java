/*
 * Drives the two story endings. Ending 33 runs the story scroll (81), then the credits (82), then
 * the menu; from there the left soft key returns to the menu (21) and OK starts a new intro (77).
 * Ending 34 goes straight back to the menu.
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EndingTest extends GameTestSupport {

    @Test
    public void gameWinScrollsTheStoryThenTheCreditsThenTheMenu() throws Exception {
        newGame().endStory(33);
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
        newGame().endStory(34);
        assertTrue(untilState(21, 3));
        assertTrue(canvas.screen instanceof MainMenuScreen);
    }
}
