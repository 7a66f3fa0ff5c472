/*
 * Hosts the game on a full-screen canvas and drives it from its own thread. The constructor loads
 * options and stored best results, sets up the splash screen, fonts, bitmap font and sound, then
 * starts run, which repaints and updates about every 40 ms. Screen changes are requested through
 * nextState and take effect at the next update, which swaps the active Screen. When the canvas is
 * hidden, a mask flag stops updates, pauses sound and shows a resume prompt until the next key
 * press or tap.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class MainCanvas extends Canvas implements Runnable {

    static String configSuffix = "";
    static String extraText = "";
    static boolean extraFlag = false;
    static boolean useBitmapFont = false;
    private int frameDelay = 40;
    GameMidlet midlet;
    private boolean running = true;
    Screen screen;
    public static Font defaultFont;
    public static Font boldFont;
    public byte screenType;
    private Thread gameThread;
    /**
     * One-shot request: update acts on it once and resets it to -1.
     */
    public byte nextState = -1;
    /**
     * Picks the view showMainMenu opens on the main menu.
     */
    int currentId = -1;
    public static String label = " ";
    public static int counter = 0;
    int bestScore = 0;
    int bestTime = 0;
    int bestLevel = 0;
    int bestReductions = 0;
    String[] logos;
    static String message = "";
    static boolean messageShown = false;
    /**
     * Grows by 3 each update and wraps to 0 once it passes 1000.
     */
    int animTick = 0;
    static int screenWidth;
    static int screenHeight;
    /**
     * Set while the canvas is hidden; stops updates, replaces painting with a prompt, and turns
     * the next key or tap into a resume.
     */
    private static boolean mask = false;

    /**
     * Reads the whole resource in 1024-byte chunks and decodes it as UTF-8; a missing resource or
     * any exception yields the empty string.
     */
    public final String readText(String path) {
        String result = "";
        int limit = 0;
        byte[] output = null;
        ByteArrayOutputStream baos_ = new ByteArrayOutputStream();
        DataOutputStream dos_ = new DataOutputStream(baos_);
        byte[] tempBuf_ = new byte[1024];
        try {
            InputStream is_ = null;
            is_ = this.getClass().getResourceAsStream(path);
            if (is_ != null) {
                while ((limit = is_.read(tempBuf_)) > 0) {
                    dos_.write(tempBuf_, 0, limit);
                }
                output = baos_.toByteArray();
                result = new String(output, "UTF-8");
                is_.close();
            }
            dos_.close();
            baos_.close();
        } catch (Exception e) {
        }
        System.gc();
        return result;
    }

    public MainCanvas(GameMidlet midlet) {
        OptionLoader oCfg_ = new OptionLoader(this);
        oCfg_.loadConfig();
        GameSaver saver = new GameSaver(null, this);
        try {
            RecordStore record_ = null;
            // Opens or creates the score store, whose name carries configSuffix. Record 1 holds
            // four values read with read(), each one unsigned byte from 0 to 255, in the order
            // score, level, time, reductions. An empty store leaves them all 0.
            record_ = RecordStore.openRecordStore("score" + MainCanvas.configSuffix, true);
            if (record_.getNumRecords() > 0) {
                byte[] buf_ = record_.getRecord(1);
                ByteArrayInputStream bais_ = new ByteArrayInputStream(buf_);
                DataInputStream dis_ = new DataInputStream(bais_);
                saver.canvas.bestScore = dis_.read();
                saver.canvas.bestLevel = dis_.read();
                saver.canvas.bestTime = dis_.read();
                saver.canvas.bestReductions = dis_.read();
                bais_.close();
                dis_.close();
            }
            record_.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        GameScreen.canvas = this;
        this.setFullScreenMode(true);
        this.midlet = midlet;
        // Read after full-screen mode is switched on, so these are the full-screen dimensions.
        MainCanvas.screenHeight = this.getHeight();
        MainCanvas.screenWidth = this.getWidth();
        this.screen = SplashScreen.getInstance(this);
        this.screen.load();
        MainCanvas.boldFont = Font.getFont(0, 1, 8);
        MainCanvas.defaultFont = Font.getFont(0, 0, 8);
        // The second assignment wins: a proportional, plain, small face, while the bold font uses
        // the system face at the same small size.
        MainCanvas.defaultFont = Font.getFont(64, 0, 8);
        BitmapFont.load();
        // The thread starts last, so the loop begins with the fonts, bitmap font and audio already
        // in place.
        this.gameThread = new Thread(this);
        GameScreen.audio = new SoundPlayer(this);
        this.gameThread.start();
    }

    protected final void paint(Graphics graphics) {
        graphics.setFont(MainCanvas.defaultFont);
        // While masked the screen is not painted; a centred white prompt on black is shown
        // instead.
        if (MainCanvas.mask) {
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            String text_ = "任意键返回游戏";
            int sw_ = MainCanvas.defaultFont.stringWidth(text_);
            int sh_ = MainCanvas.defaultFont.getHeight();
            graphics.setColor(0xffffff);
            graphics.drawString(text_,
                    (this.getWidth() - sw_) / 2,
                    (this.getHeight() - sh_) / 2, 0);
        } else {
            this.screen.paint(graphics);
        }
    }

    /**
     * Each frame repaints and waits for the paint to finish, then updates and sleeps for what
     * remains of the frame. A frame taking 15 ms of the 40 ms budget sleeps 25 ms; one taking 50
     * ms does not sleep. While masked only the repaint runs. The delay is copied once, so later
     * changes to frameDelay do not reach this loop. Once stop clears running, the midlet is
     * destroyed.
     */
    public final void run() {
        long ms_ = 0;
        long delay_ = 0;
        long totalSleep_ = 0;
        int speed_ = this.frameDelay;
        while (this.running) {
            ms_ = System.currentTimeMillis();
            this.repaint();
            this.serviceRepaints();
            if (!MainCanvas.mask) {
                this.update();
                delay_ = System.currentTimeMillis();
                totalSleep_ = delay_ - ms_;
                if (totalSleep_ < speed_) {
                    try {
                        Thread.sleep(speed_ - totalSleep_);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
        this.exitGame();
    }

    /**
     * Acts on a pending nextState: 0 and 10 replace the screen with a fresh GameScreen, and only 0
     * also loads it; 1 and 5 open the main menu; other values are dropped. The active screen is
     * then updated, so a new screen gets its first update in the same frame.
     */
    final void update() {
        if (MainCanvas.mask) {
            return;
        }
        if (this.animTick < 1000) {
            this.animTick += 3;
        } else {
            this.animTick = 0;
        }
        this.frameDelay = 40;
        if (this.nextState != -1) {
            switch (this.nextState) {
                case 0:
                case 0x0a:
                    if (this.screen != null) {
                        this.screen.release();
                    }
                    this.screenType = 0;
                    GameScreen.instance = null; // each game on a screen of its own
                    this.screen =
                            GameScreen.getInstance(this);
                    switch (this.nextState) {
                        case 0:
                            this.screen.load();
                            break;
                        default:
                            break;
                    }
                    break;
                case 0x05:
                case 0x01:
                    this.showMainMenu();
                    break;
                default:
                    break;
            }
            this.nextState = -1;
        }
        this.screen.update();
    }

    /**
     * Releases the current screen, then opens the menu on the view chosen by currentId: 0 music
     * prompt, 0x15 restart, 0x51 story, 0x52 credits, any other id none. load runs after the view
     * is chosen. The casts rely on getInstance returning a MainMenuScreen.
     */
    private void showMainMenu() {
        if (this.screen != null) {
            this.screen.release();
        }
        this.screenType = 1;
        this.screen =
                MainMenuScreen.getInstance(this);
        switch (this.currentId) {
            case 0x00:
                MainMenuScreen.showMusicPrompt();
                break;
            case 0x15:
                ((MainMenuScreen) this.screen).restart();
                break;
            case 0x51:
                ((MainMenuScreen) this.screen).showStory();
                break;
            case 0x52:
                ((MainMenuScreen) this.screen).showCredits();
                break;
            default:
                break;
        }
        this.screen.load();
    }

    /**
     * While masked a key only lifts the mask and resumes music when the volume is above zero; the
     * key is not passed to the screen.
     */
    protected final void keyPressed(int keyCode) {
        if (MainCanvas.mask) {
            MainCanvas.mask = false;
            if (GameScreen.musicVolume > 0) {
                GameScreen.audio.resumeSound(-1);
            }
        } else {
            this.screen.keyPressed(keyCode);
        }
    }

    protected final void keyReleased(int keyCode) {
        this.screen.keyReleased(keyCode);
    }

    public final void stop() {
        this.running = false;
    }

    public final void exitGame() {
        try {
            this.midlet.notifyDestroyed();
        } catch (Exception e) {
        }
    }

    public final void showNotify() {
    }

    /**
     * Called when the canvas leaves the display: sets the mask so the loop stops updating, and
     * pauses sound if music is on.
     */
    public final void hideNotify() {
        MainCanvas.mask = true;
        if (GameScreen.musicVolume > 0) {
            GameScreen.audio.pauseSound();
        }
    }

    /**
     * A tap while masked lifts the mask, resumes music, clears queued game events and sends a
     * release of key -2 to the screen, and goes no further. Otherwise, taps within 40 by 30 pixels
     * of the bottom corners press soft keys -6 (left) and -7 (right); taps elsewhere do nothing.
     */
    protected final void pointerPressed(int x, int y) {
        if (MainCanvas.mask) {
            MainCanvas.mask = false;
            if (GameScreen.musicVolume > 0) {
                GameScreen.audio.resumeSound(-1);
            }
            if (GameScreen.instance != null && GameScreen.instance.pendingEvents != null) {
                GameScreen.instance.pendingEvents.removeAllElements();
            }
            this.screen.keyReleased(-2);
            return;
        }
        // bottom-left corner acts as the left soft key
        if ((x > 0)
                && (x < 40)
                && (y < this.getHeight())
                && (y > (this.getHeight() - 30))) {
            this.screen.keyPressed(-6);
        }
        // bottom-right corner acts as the right soft key
        if ((x > (this.getWidth() - 40))
                && (x < this.getWidth())
                && (y < this.getHeight())
                && (y > (this.getHeight() - 30))) {
            this.screen.keyPressed(-7);
        }
    }

    /**
     * Every release, wherever it lands, is sent as a release of key 0.
     */
    protected final void pointerReleased(int x, int y) {
        this.screen.keyReleased(0);
    }
}
