import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;

// Runs the MIDlet on MicroEmulator's MIDP implementation in this JVM, with an in-memory record store.
// The game thread is stopped after start-up so that a test steps the frames itself.
public abstract class GameTestSupport {

    private static boolean booted;
    protected static GameMidlet midlet;
    protected static MainCanvas canvas;
    protected static Image screen;

    protected static void startMidlet() throws Exception {
        // The emulator is booted once per JVM. Later tests only wipe the record store and reset
        // the game's statics.
        if (!booted) {
            org.microemu.app.Headless.main(new String[] {"--device", "org/microemu/device/large/device.xml"});
            booted = true;
        }
        MIDletBridge.getRecordStoreManager().deleteStores();
        // Cleared so the next game builds a new GameScreen instead of reusing the one from an
        // earlier test.
        GameScreen.instance = null;
        MainMenuScreen.getInstance(null).release(); // the menu of an earlier test holds its canvas
        midlet = new GameMidlet();
        MIDletBridge.setCurrentMIDlet(midlet);
        canvas = GameScreen.canvas;
        canvas.stop();
        // Gives the stopped game thread time to end, so that from here on only the test steps
        // frames.
        Thread.sleep(150);
        // Off-screen target the size of the canvas. Frames paint into it and never reach a
        // display.
        screen = Image.createImage(MainCanvas.screenWidth, MainCanvas.screenHeight);
    }

    // One frame as the game loop runs it: paint, then update.
    protected static void frame() {
        Graphics g = screen.getGraphics();
        canvas.paint(g);
        canvas.update();
    }

    protected static void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    // Steps frames until the game reaches the state, at most n frames.
    protected static boolean untilState(int state, int n) {
        for (int i = 0; i < n && GameScreen.screenState != state; i++) {
            frame();
        }
        return GameScreen.screenState == state;
    }

    protected static void key(int code) {
        canvas.keyPressed(code);
        canvas.keyReleased(code);
        frame();
    }

    // An arrow held for n frames, then let go.
    protected static void walk(int key, int n) {
        canvas.keyPressed(key);
        frames(n);
        canvas.keyReleased(key);
        frame();
    }

    // OK pressed until the map's event chain has run out.
    protected static void okUntilIdle() {
        // Capped at 60 taps, so a chain that never ends fails the assert below instead of hanging.
        // The value -1 means no event is running.
        for (int i = 0; i < 60 && GameScreen.gameState != -1; i++) {
            key(-5);
            frames(3);
        }
        assertEquals(-1, GameScreen.gameState);
    }

    // Main menu -> New game -> the intro (state 77) skipped -> the start map.
    protected static GameScreen newGame() throws Exception {
        toMainMenu();
        key(-5);
        assertEquals(77, GameScreen.screenState);
        // State 77 is the intro. OK is pressed again only after 15 frames.
        frames(15);
        key(-5);
        assertTrue(untilState(2, 500));
        return (GameScreen) canvas.screen;
    }

    // The music prompt reached and answered "no": the animated main menu.
    protected static void toMainMenu() throws Exception {
        startMidlet();
        // State 0 is the music prompt. Key -7 answers "no", and the 80 frames let the menu
        // animation finish.
        untilState(0, 2000);
        key(-7);
        frames(80);
    }
}
