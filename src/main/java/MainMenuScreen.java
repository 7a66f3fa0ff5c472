/*
 * Runs the game's title flow: a music on/off prompt, an animated main menu, scrolling intro, story
 * and credits texts, a paged help and about viewer, a volume panel and an exit screen. The shared
 * GameScreen.screenState picks the mode, and keyPressed, update and paint each switch on it, so a
 * state set by a key handler chooses what the next frame updates and draws. The text viewers share
 * the static displayLines and scrollIndex, and null displayLines means "wrap the text again on the
 * next paint". The help viewer returns to savedState and the sound panel returns to
 * GameScreen.soundId. Menu images load in reset; release drops the singleton so the next
 * getInstance builds a fresh screen.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class MainMenuScreen implements Screen
{
    private MainCanvas canvas;
    /**
     * Raw text for the scrolling viewers (states 77, 81 and 82). It is stored unwrapped and only
     * split into displayLines on the first paint after the curtain.
     */
    private String pendingText = null;
    /**
     * The three exit arrays are read in parallel with one random index, so they must have equal
     * lengths. When the image array is null or empty, the exit item stops the canvas at once.
     */
    static String[] exitImages = null;
    static String[] exitUrls = null;
    static String[] exitIntros = null;
    private Image headerImage = null;
    /**
     * URL opened when the exit screen (state 93) is confirmed with anything other than the right
     * soft key code.
     */
    private String platformUrl = "";
    /**
     * Y of the first exit text line. It starts at the screen height, drops 1 px per update and
     * wraps back to the bottom.
     */
    private int textY = 0;
    private String[] wrappedLines = null;
    private static MainMenuScreen instance = null;
    private Image mainImage = null;
    private Image menuTextImage = null;
    /**
     * Static frame counter wrapping after 1000. frameCounter / 6 % 2 alternates between 0 and 1
     * every six frames to bob the scroll arrows by one pixel.
     */
    private static int frameCounter = 0;
    /**
     * Menu animation phase, 0 to 4. Phase 0 is the background slide-in, and menu keys are ignored
     * until it ends.
     */
    private int phase = 0;
    /**
     * Selected menu item. It also picks the 25 px row of the menutext strip that paint shows.
     */
    private int selectedIndex = 0;
    /**
     * Wrapped lines shared by the help/about viewer and the scrolling texts. Setting it to null
     * forces a rewrap on the next paint.
     */
    static String[] displayLines = null;
    /**
     * Index of the first line shown by the help/about viewer. The scrolling texts reset it to 0
     * and draw from it.
     */
    static int scrollIndex;
    /**
     * Countdown for the opening curtain of the scrolling texts. Set to 10, it gives 11 curtain
     * frames (10 down to 0) before any text is drawn.
     */
    private int introFrames;
    /**
     * Y of the first line in the scrolling texts. -9999 is the skip marker, because paint draws
     * nothing at or below -900.
     */
    private int scrollY;
    /**
     * Row chosen in the sound panel: 0 is the music row, 1 is the back row.
     */
    private static int soundSelection;
    /**
     * Menu animation counter, wrapped after 1000. It drives the particle animation frames.
     */
    private int tick = 0;
    /**
     * Number of menu items; the constructor raises it to 7 to expose item 6.
     */
    private int menuCount = 6;
    private int menuStartY = 20;
    /**
     * Screen state restored when the help or about viewer is closed by scrollText.
     */
    private static int savedState;
    /**
     * Horizontal offset of the sliding background in phase 0. paint subtracts the image width from
     * it, so the image starts fully off the left edge.
     */
    private int slideX;
    private Image backgroundImage;
    private Image titleImage;
    /**
     * Six drifting points drawn with the animation from phase 1 on. They are created only when
     * phase 0 ends.
     */
    private Point[] particles;
    private Animation animation;
    /**
     * Upper bound for musicVolume in the sound panel. At 20 per step this gives five levels.
     */
    private static int maxVolume = 100;

    public MainMenuScreen(MainCanvas canvas)
    {
        this.canvas = canvas;
        // With extraFlag set, a seventh item (index 6) is reachable, which opens
        // MainCanvas.extraText through platformRequest.
        if (MainCanvas.extraFlag)
        {
            this.menuCount = 7;
        }
    }

    /**
     * Lazy singleton. The canvas argument is used only when no instance exists, so later calls
     * return the existing screen even with a different canvas.
     */
    public static MainMenuScreen getInstance(MainCanvas canvas)
    {
        if (instance == null)
        {
            instance = new MainMenuScreen(canvas);
        }
        return instance;
    }

    public final void load() {}

    /**
     * Key handler for the help (78) and about (79) viewers. Down and '8' advance one line and up
     * and '2' go back, both wrapping: with 4 lines, index 3 plus down gives 0, and index 0 plus up
     * gives 3. Nothing scrolls while displayLines is still null, because paintHelp has not wrapped
     * the text yet. The confirm, '5' and the soft-key codes clear the caption and lines and
     * restore savedState.
     */
    static void scrollText(int keyCode)
    {
        switch (keyCode)
        {
            case -2:
            case 56:
                if (displayLines != null)
                {
                    scrollIndex++;
                    if (scrollIndex > displayLines.length - 1) { scrollIndex = 0; return; }
                }
                break;
            case -1:
            case 50:
                if (displayLines != null)
                {
                    scrollIndex--;
                    if (scrollIndex < 0) { scrollIndex = displayLines.length - 1; return; }
                }
                break;
            case -7:
            case -6:
            case -5:
            case 53:
                GameScreen.caption = null;
                displayLines = null;
                GameScreen.screenState = savedState;
                break;
        }
    }

    public final void keyPressed(int keyCode)
    {
        switch (GameScreen.screenState)
        {
            // Music prompt: the -6 code answers yes with volume 20, one bar of five; -7, -5 and
            // '5' answer no with 0. Both answers go through reset, which loads the menu images and
            // starts or stops the music to match.
            case 0:
                switch (keyCode)
                {
                    case -6:
                        GameScreen.musicVolume = (byte) 20;
                        reset();
                        return;
                    case -7:
                    case -5:
                    case 53:
                        GameScreen.musicVolume = (byte) 0;
                        reset();
                        return;
                    default:
                        return;
                }
            case 21:
                // Keys are ignored during the slide-in. update moves phase off 0 only once the
                // background has reached its place.
                if (this.phase <= 0) return;
                switch (keyCode)
                {
                    case -4:
                    case -2:
                    case 54:
                    case 56:
                        this.selectedIndex++;
                        // Wraps forward: with menuCount 6, index 5 plus one gives 0.
                        if (this.selectedIndex >= this.menuCount) { this.selectedIndex = 0; return; }
                        break;
                    case -3:
                    case -1:
                    case 50:
                    case 52:
                        this.selectedIndex--;
                        if (this.selectedIndex < 0) { this.selectedIndex = this.menuCount - 1; return; }
                        break;
                    case -6:
                    case -5:
                    case 53:
                        switch (this.selectedIndex)
                        {
                            // New game: the /intro text minus its first character goes into the
                            // state 77 viewer with a fresh curtain. displayLines is cleared so
                            // paint wraps the new text.
                            case 0:
                                hasSavedRecord();
                                GameScreen.seasonIndex = 0;
                                this.pendingText = this.canvas.readText("/intro");
                                this.pendingText = this.pendingText.substring(1, this.pendingText.length());
                                GameScreen.screenState = 77;
                                displayLines = null;
                                this.scrollY = 0;
                                this.introFrames = 10;
                                return;
                            case 1:
                                // Continue is offered only when the save record store holds at
                                // least one record. Otherwise a dialog is queued and the menu
                                // stays.
                                boolean flag = hasSavedRecord();
                                if (flag)
                                {
                                    startGame();
                                    return;
                                }
                                GameScreen.queueDialog("Không có lưu trữ！", null);
                                return;
                            case 2:
                                // Passing the current state (21) makes the sound panel return to
                                // the menu when it closes.
                                showSoundMenu(GameScreen.screenState);
                                return;
                            case 3:
                                showHelp(this.canvas);
                                return;
                            case 4:
                                MainCanvas mc = this.canvas;
                                savedState = GameScreen.screenState;
                                // The about viewer reuses the help viewer (paintHelp and
                                // scrollText) with MainCanvas.message as its caption. savedState
                                // brings it back to the menu.
                                GameScreen.caption = MainCanvas.message;
                                GameScreen.screenState = 79;
                                displayLines = null;
                                return;
                            case 5:
                                if (exitImages != null && exitImages.length > 0)
                                {
                                    // Picks one exit entry at random. textY starts at the screen
                                    // height so its text scrolls up from the bottom. wrapText gets
                                    // the width of one full-width glyph along with the usable
                                    // width.
                                    int idx = GameUtil.nextRandom(GameScreen.random, exitImages.length);
                                    this.textY = MainCanvas.screenHeight;
                                    this.headerImage = GameUtil.loadImageIfNull(this.headerImage, exitImages[idx]);
                                    this.platformUrl = exitUrls[idx];
                                    this.wrappedLines = GameUtil.wrapText(exitIntros[idx], MainCanvas.screenWidth - 10, MainCanvas.defaultFont.stringWidth("一"));
                                    GameScreen.screenState = 93;
                                    return;
                                }
                                this.canvas.stop();
                                return;
                            case 6:
                                try
                                {
                                    ((MIDlet) this.canvas.midlet).platformRequest(MainCanvas.extraText);
                                    return;
                                }
                                catch (ConnectionNotFoundException e) { return; }
                        }
                }
                return;
            case 77:
            case 81:
            case 82:
                switch (keyCode)
                {
                    case -7:
                    case -6:
                    case -5:
                    case 53:
                        // Any confirm or soft key skips the text. At -9999 paint draws nothing,
                        // and after its 2 px step the value is below the end threshold, so the
                        // viewer closes on that paint.
                        this.scrollY = -9999;
                        return;
                    default:
                        return;
                }
            case 78:
            case 79:
                scrollText(keyCode);
                return;
            case 80:
                handleSoundKey(keyCode);
                return;
            case 93:
                switch (keyCode)
                {
                    case -7:
                        // Each exception from stop is swallowed, so the exit still happens
                        // quietly, and on the confirm path platformRequest is still tried.
                        try { this.canvas.stop(); } catch (Exception e) {}
                        return;
                    case -6:
                    case -5:
                    case 53:
                        try { this.canvas.stop(); } catch (Exception e) {}
                        try { ((MIDlet) this.canvas.midlet).platformRequest(this.platformUrl); } catch (ConnectionNotFoundException e) {}
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    /**
     * Switches the canvas to state 10 and then asks its new screen to load the saved game. The
     * cast assumes that canvas.update(), run with nextState 10, has left a GameScreen in
     * canvas.screen, so the two steps must stay in this order.
     */
    final void startGame()
    {
        this.canvas.nextState = (byte) 10;
        this.canvas.update();
        GameScreen gs = (GameScreen) this.canvas.screen;
        gs.loadGame();
    }

    /**
     * Reports whether the store named configSuffix + "Game" holds any records. Opening with create
     * set to true makes a missing store read as empty instead of failing, and any exception also
     * yields false. The store is closed on both normal paths.
     */
    static boolean hasSavedRecord()
    {
        try
        {
            String recName = MainCanvas.configSuffix + "Game";
            RecordStore rs = RecordStore.openRecordStore(recName, true);
            int numRecords = rs.getNumRecords();
            if (numRecords > 0)
            {
                rs.closeRecordStore();
                return true;
            }
            rs.closeRecordStore();
            return false;
        }
        catch (Exception e) { return false; }
    }

    public final void keyReleased(int keyCode) {}

    /**
     * Opens the help viewer over the current state, which is kept in savedState for scrollText to
     * restore. The first character of the loaded text is dropped. cursorStep 1 starts the pop-up
     * growth that paintHelp advances.
     */
    static void showHelp(MainCanvas canvas)
    {
        savedState = GameScreen.screenState;
        String helpText = canvas.readText("help");
        helpText = helpText.substring(1, helpText.length());
        GameScreen.caption = helpText;
        GameScreen.screenState = 78;
        displayLines = null;
        GameScreen.cursorStep = 1;
    }

    /**
     * Draws the help/about pop-up. It grows by fifths of the area on each paint while cursorStep
     * rises to 5, and the text appears only at full size. Example with a 240x320 screen: the area
     * is 230x310, and at step 2 the panel is 92x124 at (74, 98). The text is wrapped lazily, 30 px
     * narrower than the area. Up and down arrows appear only when lines exist above or below
     * scrollIndex.
     */
    static void paintHelp(Graphics g)
    {
        int availHeight = MainCanvas.screenHeight - 10;
        int availWidth = MainCanvas.screenWidth - 10;
        int fontHeight = MainCanvas.defaultFont.getHeight();
        int oldState = GameScreen.screenState;
        int popupW = availWidth * GameScreen.cursorStep / 5;
        int popupH = availHeight * GameScreen.cursorStep / 5;
        int popupX = 5 + (availWidth - popupW) / 2;
        int popupY = 5 + (availHeight - popupH) / 2;
        GameScreen.drawPanelBorder(g, popupX, popupY, popupW, popupH);
        if (GameScreen.cursorStep < 5) GameScreen.cursorStep++;
        if (displayLines == null)
        {
            displayLines = GameUtil.wrapText(GameScreen.caption, availWidth - 30, MainCanvas.defaultFont.stringWidth("一"));
            scrollIndex = 0;
        }
        if (scrollIndex > 0)
        {
            GameUtil.drawTiledFrame(g, GameScreen.arrowImage, 5 + (availWidth - 14 >> 1), 5 + frameCounter / 6 % 2, 14, 8, 0);
        }
        if (scrollIndex < displayLines.length - 1)
        {
            GameUtil.drawTiledFrame(g, GameScreen.arrowImage, 5 + (availWidth - 14 >> 1), 5 + availHeight - 8 - frameCounter / 6 % 2, 14, 8, 1);
        }
        // Lines that fit after 43 px of frame space. With a 310 px area and a 16 px font: 267 / 16
        // = 16 lines, padding 310 - 37 - 256 = 17, and half of it (8) pushes the text down to
        // centre it.
        int visibleLines = (availHeight - 43) / fontHeight;
        int padding = availHeight - 37 - visibleLines * fontHeight;
        g.setColor(0);
        if (GameScreen.cursorStep >= 5)
        {
            for (int i = 0; i < visibleLines; i++)
            {
                if (scrollIndex + i < displayLines.length)
                {
                    GameUtil.drawColoredText(g, displayLines[scrollIndex + i], 23, 20 + i * fontHeight + padding / 2, 0, MainCanvas.defaultFont);
                }
            }
        }
        GameScreen.drawArrows(g, true, true);
    }

    public final void paint(Graphics g)
    {
        switch (GameScreen.screenState)
        {
            // Music prompt screen. The question is centred, and two answer labels sit in the
            // bottom corners. "W - w >> 1" parses as (W - w) >> 1 because shift binds looser than
            // minus, so it halves the free space to centre the string.
            case 0:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                g.setColor(255, 255, 255);
                int textH = MainCanvas.defaultFont.getHeight();
                String prompt = "Có bật âm nhạc không？";
                g.drawString(prompt, MainCanvas.screenWidth - MainCanvas.defaultFont.stringWidth(prompt) >> 1, MainCanvas.screenHeight - textH >> 1, 0);
                g.drawString("Có", 0, MainCanvas.screenHeight - textH, 0);
                String noText = "Ko";
                g.drawString(noText, MainCanvas.screenWidth - MainCanvas.defaultFont.stringWidth(noText), ((Displayable) this.canvas).getHeight() - textH, 0);
                String creditText = "hoangvu";
                g.drawString(creditText, MainCanvas.screenWidth - MainCanvas.defaultFont.stringWidth(creditText) >> 1, MainCanvas.screenHeight - textH, 0);
                return;
            case 7:
                GameScreen.drawHelpOverlay(g);
                return;
            case 8:
                GameScreen.drawHelpOverlay(g);
                return;
            case 15:
                GameScreen.drawLoading(g);
                return;
            // Main menu. The background x is slideX minus its width, clamped at the centred
            // position. With a 240 px screen and a 200 px image, the centred x is 20, and the
            // clamp applies once slideX passes 220. The title and the one 90x25 row of menutext
            // for the selected item share the same y, two thirds down the screen.
            case 21:
                int savedColor = g.getColor();
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                int bgW = this.backgroundImage.getWidth();
                int titleW = this.titleImage.getWidth();
                int menuTextW = this.menuTextImage.getWidth();
                int bgX = 0;
                // the background slides in from the left until it is centred
                int posX = bgX + this.slideX - bgW;
                if (posX > bgX + MainCanvas.screenWidth / 2 - bgW / 2) posX = bgX + MainCanvas.screenWidth / 2 - bgW / 2;
                int particleFrame = this.tick % 6;
                int mainImgX = (MainCanvas.screenWidth - this.mainImage.getWidth()) / 2;
                switch (this.phase)
                {
                    // The slide-in phase draws no particles; they do not exist until update leaves
                    // phase 0.
                    case 0:
                        g.drawImage(this.mainImage, mainImgX, 0, 0);
                        g.drawImage(this.backgroundImage, posX, 0 + MainCanvas.screenHeight / 6, 0);
                        g.drawImage(this.titleImage, 0 + MainCanvas.screenWidth / 2 - titleW / 2, 0 + (MainCanvas.screenHeight / 3 << 1), 0);
                        GameUtil.drawClippedImage(g, this.menuTextImage, 0, 25 * this.selectedIndex, 90, 25, 0, 0 + MainCanvas.screenWidth / 2 - menuTextW / 2, 0 + (MainCanvas.screenHeight / 3 << 1), 0);
                        break;
                    case 1:
                        g.drawImage(this.mainImage, mainImgX, 0, 0);
                        // Phases 1 to 3 step the particle animation by tick % 6. Phase 4 instead
                        // uses one frame per three ticks, wrapped by the frame count of animation
                        // 0.
                        for (byte b = 0; b < 6; b++)
                        {
                            Animation.draw(this.animation, g, this.particles[b].posX, this.particles[b].posY, 0, particleFrame, false);
                        }
                        g.drawImage(this.backgroundImage, 0 + MainCanvas.screenWidth / 2 - bgW / 2, 0 + MainCanvas.screenHeight / 6, 0);
                        g.drawImage(this.titleImage, 0 + MainCanvas.screenWidth / 2 - titleW / 2, 0 + (MainCanvas.screenHeight / 3 << 1), 0);
                        GameUtil.drawClippedImage(g, this.menuTextImage, 0, 25 * this.selectedIndex, 90, 25, 0, 0 + MainCanvas.screenWidth / 2 - menuTextW / 2, 0 + (MainCanvas.screenHeight / 3 << 1), 0);
                        break;
                    case 2:
                        g.drawImage(this.mainImage, mainImgX, 0, 0);
                        for (byte b = 0; b < 6; b++)
                        {
                            Animation.draw(this.animation, g, this.particles[b].posX, this.particles[b].posY, 0, particleFrame, false);
                        }
                        g.drawImage(this.backgroundImage, 0 + MainCanvas.screenWidth / 2 - bgW / 2, 0 + MainCanvas.screenHeight / 6, 0);
                        g.drawImage(this.titleImage, 0 + MainCanvas.screenWidth / 2 - titleW / 2, 0 + (MainCanvas.screenHeight / 3 << 1), 0);
                        GameUtil.drawClippedImage(g, this.menuTextImage, 0, 25 * this.selectedIndex, 90, 25, 0, 0 + MainCanvas.screenWidth / 2 - menuTextW / 2, 0 + (MainCanvas.screenHeight / 3 << 1), 0);
                        break;
                    case 3:
                        g.drawImage(this.mainImage, mainImgX, 0, 0);
                        for (byte b = 0; b < 6; b++)
                        {
                            Animation.draw(this.animation, g, this.particles[b].posX, this.particles[b].posY, 0, particleFrame, false);
                        }
                        g.drawImage(this.backgroundImage, 0 + MainCanvas.screenWidth / 2 - bgW / 2, 0 + MainCanvas.screenHeight / 6, 0);
                        g.drawImage(this.titleImage, 0 + MainCanvas.screenWidth / 2 - titleW / 2, 0 + (MainCanvas.screenHeight / 3 << 1), 0);
                        GameUtil.drawClippedImage(g, this.menuTextImage, 0, 25 * this.selectedIndex, 90, 25, 0, 0 + MainCanvas.screenWidth / 2 - menuTextW / 2, 0 + (MainCanvas.screenHeight / 3 << 1), 0);
                        if (this.slideX >= 380) this.slideX = 380;
                        break;
                    case 4:
                        g.drawImage(this.mainImage, mainImgX, 0, 0);
                        for (byte b = 0; b < 6; b++)
                        {
                            Animation.draw(this.animation, g, this.particles[b].posX, this.particles[b].posY, 0, this.tick / 3 % Animation.getFrameCount(this.animation, 0), false);
                        }
                        g.drawImage(this.backgroundImage, 0 + MainCanvas.screenWidth / 2 - bgW / 2, 0 + MainCanvas.screenHeight / 6, 0);
                        g.drawImage(this.titleImage, 0 + MainCanvas.screenWidth / 2 - titleW / 2, 0 + (MainCanvas.screenHeight / 3 << 1), 0);
                        GameUtil.drawClippedImage(g, this.menuTextImage, 0, 25 * this.selectedIndex, 90, 25, 0, 0 + MainCanvas.screenWidth / 2 - menuTextW / 2, 0 + (MainCanvas.screenHeight / 3 << 1), 0);
                        break;
                }
                g.setColor(savedColor);
                return;
            // Scrolling text for the new-game intro; it ends by setting nextState to 0 on the
            // canvas.
            case 77:
                Graphics g77 = g;
                int oldColor = g77.getColor();
                g77.setColor(0, 0, 0);
                g77.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                int lineH = MainCanvas.defaultFont.getHeight();
                int textWidth = MainCanvas.screenWidth - 10;
                // Number of 10 px curtain columns, rounded up: a 176 px screen gives 17 plus 1 for
                // the last partial column.
                int yPos = MainCanvas.screenWidth / 10;
                if (MainCanvas.screenWidth % 10 != 0) yPos++;
                // opening curtain: columns of 10 px shrink frame by frame before the text scrolls
                if (this.introFrames >= 0)
                {
                    for (int i = 0; i < yPos; i++)
                    {
                        g77.fillRect(i * 10, 0, this.introFrames, 5);
                    }
                    this.introFrames--;
                    return;
                }
                int availH = MainCanvas.screenHeight - 5;
                if (displayLines == null)
                {
                    String text = this.pendingText;
                    if (text != null)
                    {
                        displayLines = GameUtil.wrapText(text, textWidth, MainCanvas.defaultFont.stringWidth("一"));
                        scrollIndex = 0;
                    }
                    // The text starts just below the screen and rises 2 px per paint, so its speed
                    // follows the paint rate, not update.
                    this.scrollY = MainCanvas.screenHeight;
                }
                int xOff = MainCanvas.screenWidth - textWidth >> 1;
                if (this.scrollY > -900)
                {
                    g77.setClip(0, 5, MainCanvas.screenWidth, availH);
                    g77.setColor(255, 255, 255);
                    if (displayLines != null)
                    {
                        for (int i = 0; i < displayLines.length; i++)
                        {
                            // Only lines inside the screen band, with one line of margin each
                            // side, are drawn. The clip keeps them out of the top 5 px.
                            if (this.scrollY + i * lineH > 5 - lineH && this.scrollY + i * lineH < MainCanvas.screenHeight + lineH)
                            {
                                g77.drawString(displayLines[scrollIndex + i], xOff, this.scrollY + i * lineH, 0);
                            }
                        }
                    }
                    g77.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                }
                this.scrollY -= 2;
                // The text ends when its last line has passed y 5: with 20 lines of 16 px, scrollY
                // must fall below -315.
                if (this.scrollY < 5 - lineH * displayLines.length)
                {
                    displayLines = null;
                    this.pendingText = null;
                    this.canvas.nextState = (byte) 0;
                }
                if (displayLines != null)
                {
                    // The clamp holds the last line at the top edge (-299 in the 20-line example),
                    // so scrollY stays above the end threshold. The intro then ends through the
                    // -9999 skip set in keyPressed.
                    if (this.scrollY < 5 - lineH * (displayLines.length - 1))
                    {
                        this.scrollY = 5 - lineH * (displayLines.length - 1);
                    }
                    GameScreen.drawArrows(g77, true, true);
                    g77.setColor(oldColor);
                }
                return;
            case 78:
            case 79:
                paintHelp(g);
                return;
            case 80:
                paintSoundMenu(g);
                return;
            // Story (81) and credits (82) use the same scroll without the clamp, so they end on
            // their own once the last line passes the top. The story then sets currentId to 0x52
            // (82) and the credits to 21, both with nextState 1.
            case 81:
            case 82:
                Graphics g82 = g;
                int oldColor82 = g82.getColor();
                g82.setColor(0, 0, 0);
                g82.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                int lineH82 = MainCanvas.defaultFont.getHeight();
                int textWidth82 = MainCanvas.screenWidth - 10;
                int yPos82 = MainCanvas.screenWidth / 10;
                if (MainCanvas.screenWidth % 10 != 0) yPos82++;
                if (this.introFrames >= 0)
                {
                    for (int i = 0; i < yPos82; i++)
                    {
                        g82.fillRect(i * 10, 0, this.introFrames, 5);
                    }
                    this.introFrames--;
                    return;
                }
                int availH82 = MainCanvas.screenHeight - 5;
                if (displayLines == null)
                {
                    // Unlike state 77, this path wraps pendingText without a null check, so
                    // showStory or showCredits must have set it first.
                    displayLines = GameUtil.wrapText(this.pendingText, textWidth82, MainCanvas.defaultFont.stringWidth("一"));
                    scrollIndex = 0;
                    this.scrollY = MainCanvas.screenHeight;
                }
                int xOff82 = MainCanvas.screenWidth - textWidth82 >> 1;
                if (this.scrollY > -900)
                {
                    g82.setClip(0, 5, MainCanvas.screenWidth, availH82);
                    g82.setColor(255, 255, 255);
                    for (int i = 0; i < displayLines.length; i++)
                    {
                        if (this.scrollY + i * lineH82 > 5 - lineH82 && this.scrollY + i * lineH82 < MainCanvas.screenHeight + lineH82)
                        {
                            g82.drawString(displayLines[scrollIndex + i], xOff82, this.scrollY + i * lineH82, 0);
                        }
                    }
                    g82.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                }
                this.scrollY -= 2;
                if (this.scrollY < 5 - displayLines.length * lineH82)
                {
                    displayLines = null;
                    this.canvas.nextState = (byte) 1;
                    this.canvas.currentId = GameScreen.screenState == 81 ? 0x52 : 21;
                }
                GameScreen.drawArrows(g82, true, true);
                g82.setColor(oldColor82);
                return;
            case 83:
                return;
            // Exit screen. The scrolling text is drawn first so the black top 60 px band with the
            // header image and the black bottom bar with the two labels cover any lines under
            // them. The band height matches the 60 used by update to restart the scroll.
            case 93:
                Graphics g93 = g;
                int oldColor93 = g93.getColor();
                g93.setColor(0, 0, 0);
                g93.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                g93.setColor(255, 255, 255);
                int lineH93 = MainCanvas.defaultFont.getHeight();
                for (int i = 0; i < this.wrappedLines.length; i++)
                {
                    g93.drawString(this.wrappedLines[i], 5, this.textY + i * lineH93, 0);
                }
                g93.setColor(0, 0, 0);
                g93.fillRect(0, 0, MainCanvas.screenWidth, 60);
                if (this.headerImage != null)
                {
                    int imgX = (MainCanvas.screenWidth - this.headerImage.getWidth()) / 2;
                    g93.drawImage(this.headerImage, imgX, 0, 0);
                }
                g93.fillRect(0, MainCanvas.screenHeight - lineH93, MainCanvas.screenWidth, lineH93);
                g93.setColor(255, 255, 255);
                g93.drawString("Đi xem xem", 0, MainCanvas.screenHeight - lineH93, 0);
                int exitX = MainCanvas.screenWidth - MainCanvas.defaultFont.stringWidth("Thoát");
                g93.drawString("Thoát", exitX, MainCanvas.screenHeight - lineH93, 0);
                g93.setColor(oldColor93);
                return;
            default:
                return;
        }
    }

    /**
     * Drops the animation, two menu images and the shared lines. Clearing instance makes the next
     * getInstance construct a new screen.
     */
    public final void release()
    {
        this.animation = null;
        System.gc();
        this.menuTextImage = null;
        this.mainImage = null;
        displayLines = null;
        instance = null;
        System.gc();
    }

    /**
     * Moves each particle a few pixels right with a small vertical jitter. Once one passes 33 px
     * beyond the right edge or below the bottom, it is moved back to a random point near the left
     * edge, within the screen height minus 60.
     */
    private void updateParticles()
    {
        for (int i = 0; i < 6; i++)
        {
            Point p = this.particles[i];
            int xBound = MainCanvas.screenWidth;
            int yBound = MainCanvas.screenHeight;
            p.posY += GameUtil.nextRandom(GameScreen.random, 3) - 1;
            p.posX += GameUtil.nextRandom(GameScreen.random, 3) + 3;
            // respawn at the left once the particle leaves the screen
            if (p.posX > xBound + 33 || p.posY > yBound)
            {
                p.posX = GameUtil.nextRandom(GameScreen.random, 120) - 80;
                p.posY = GameUtil.nextRandom(GameScreen.random, yBound - 60);
            }
        }
    }

    /**
     * Advances the shared frame counter, then runs per-state logic. States 7 and 8 forward to
     * GameScreen, 21 animates the menu, 80 ticks the arrow bob of the sound panel, and 93 scrolls
     * the exit text.
     */
    public final void update()
    {
        frameCounter++;
        if (frameCounter > 1000) frameCounter = 0;
        switch (GameScreen.screenState)
        {
            case 7:
                GameScreen.advanceDialog();
                return;
            case 8:
                GameScreen.advanceFade();
                return;
            case 21:
                this.tick++;
                if (this.tick > 1000) this.tick = 0;
                switch (this.phase)
                {
                    case 0:
                        // Slide-in: slideX grows 15 per update until it reaches the screen width
                        // minus 16, then by 1. With a 240 px screen and a 200 px image, targetX is
                        // 227, and slideX runs 0, 15, ... 225, 226, 227, 228. At 228 the phase
                        // moves to 2, and the particles and animation are created.
                        int targetX = MainCanvas.screenWidth / 2 + this.backgroundImage.getWidth() / 2 + 7;
                        if (this.slideX < MainCanvas.screenWidth - 16)
                        {
                            this.slideX += 15;
                        }
                        else
                        {
                            this.slideX++;
                        }
                        if (this.slideX > targetX)
                        {
                            this.phase = 2;
                            this.slideX = 0;
                            this.particles = new Point[6];
                            for (byte b = 0; b < 6; b++)
                            {
                                int px = GameUtil.nextRandom(GameScreen.random, 120) - 80;
                                int py = GameUtil.nextRandom(GameScreen.random, MainCanvas.screenHeight - 60);
                                this.particles[b] = new Point(px, py);
                            }
                            if (this.animation == null)
                            {
                                this.animation = new Animation("/mainmenu/xianhe.ani");
                            }
                        }
                        return;
                    case 1:
                        updateParticles();
                        this.slideX += 15;
                        if (this.slideX >= MainCanvas.screenWidth / 2)
                        {
                            this.slideX = 0;
                            this.phase = 2;
                            return;
                        }
                        return;
                    // Phases 2 and 3 each last one update before settling in phase 4, which only
                    // moves particles.
                    case 2:
                        updateParticles();
                        this.phase = 3;
                        this.slideX = 0;
                        return;
                    case 3:
                        updateParticles();
                        this.slideX = 0;
                        this.phase = 4;
                        return;
                    case 4:
                        updateParticles();
                        return;
                    default:
                        return;
                }
            case 80:
                GameScreen.frameTick++;
                if (GameScreen.frameTick > 1000) GameScreen.frameTick = 0;
                return;
            case 93:
                // Exit text rises 1 px per update. Once the whole block is above the 60 px band,
                // textY < 60 - lines * fontH, it restarts from the bottom.
                this.textY--;
                int fontH = MainCanvas.defaultFont.getHeight();
                if (this.textY < 60 - this.wrappedLines.length * fontH)
                {
                    this.textY = MainCanvas.screenHeight;
                }
                return;
        }
    }

    /**
     * Returns the menu to its first item and the slide-in phase, and loads the four menu images if
     * missing. The music then starts at musicVolume with loop count 0, or stops when the volume is
     * 0. The music prompt calls it after setting the volume, so the chosen level takes effect
     * here.
     */
    private void reset()
    {
        this.selectedIndex = 0;
        this.phase = 0;
        GameScreen.resetSceneText();
        GameScreen.lastMode = 5;
        this.backgroundImage = GameUtil.loadImageIfNull(this.backgroundImage, "/mainmenu/main2.png");
        this.titleImage = GameUtil.loadImageIfNull(this.titleImage, "/mainmenu/main3.png");
        this.menuTextImage = GameUtil.loadImageIfNull(this.menuTextImage, "/mainmenu/menutext.png");
        this.mainImage = GameUtil.loadImageIfNull(this.mainImage, "/mainmenu/main.png");
        if (GameScreen.musicVolume > 0)
        {
            GameScreen.audio.setLoopCount(0);
            GameScreen.audio.play(GameScreen.musicVolume);
        }
        else
        {
            GameScreen.audio.stop();
        }
    }

    final void restart()
    {
        reset();
        this.phase = 0;
    }

    /**
     * State 0 is the music prompt, answered in keyPressed.
     */
    static void showMusicPrompt()
    {
        GameScreen.screenState = 0;
    }

    /**
     * Draws the sound panel, which grows to full size over five paints the same way as the help
     * pop-up. The rows, arrows and volume bars appear only at full size. Left and right arrows
     * around the bars are shown only while the music row is selected.
     */
    static void paintSoundMenu(Graphics g)
    {
        int savedColor = g.getColor();
        int lineH = MainCanvas.defaultFont.getHeight();
        int menuH = lineH * 2 + 30;
        int menuW = 140;
        int menuX = MainCanvas.screenWidth - menuW >> 1;
        int menuY = MainCanvas.screenHeight - menuH >> 1;
        int w = menuW * GameScreen.cursorStep / 5;
        int h = menuH * GameScreen.cursorStep / 5;
        int x = menuX + (menuW - w) / 2;
        int y = menuY + (menuH - h) / 2;
        GameScreen.drawPanelBorder(g, x, y, w, h);
        if (GameScreen.cursorStep < 5) GameScreen.cursorStep++;
        if (GameScreen.cursorStep >= 5)
        {
            int lx = menuX + 30;
            g.setColor(0);
            BitmapFont.drawOutlinedText(g, "Âm nhạc", lx, menuY + 15, 11074045, 547173);
            lx += 45;
            if (soundSelection == 0)
            {
                GameUtil.drawTiledFrame(g, GameScreen.leftRightArrowImage, lx + GameScreen.frameTick / 5 % 2, menuY + 15 + (20 - GameScreen.leftRightArrowImage.getHeight() >> 1), 8, 14, 0);
            }
            lx += 10;
            int barY = menuY + 25;
            int barX = lx;
            int barW = 3;
            // Volume maps to 0 to 5 filled bars. Bar i sits 6*i px right, and is i*4 tall starting
            // (5-i)*4 down, so all bottoms align 20 px below barY. At volume 60, bars 1 to 3 are
            // filled black and bars 4 and 5 are outlined in red.
            int level = GameScreen.musicVolume / 20;
            int oldColor = g.getColor();
            // five rising volume bars, filled up to the current level
            for (byte i = 1; i < 6; i++)
            {
                if (i <= level)
                {
                    g.setColor(0);
                    g.fillRect(barX + (i * barW << 1), barY + (5 - i << 2), 4, i << 2);
                }
                else
                {
                    g.setColor(16711680);
                    g.drawRect(barX + (i * barW << 1), barY + (5 - i << 2), 4, i << 2);
                }
            }
            g.setColor(oldColor);
            lx += 42;
            if (soundSelection == 0)
            {
                GameUtil.drawTiledFrame(g, GameScreen.leftRightArrowImage, lx - GameScreen.frameTick / 5 % 2, menuY + 15 + (20 - GameScreen.leftRightArrowImage.getHeight() >> 1), 8, 14, 1);
            }
            BitmapFont.drawOutlinedText(g, "Trở lại", menuX + 30, menuY + 15 + lineH, 11074045, 547173);
            // The finger icon moves down one line height per selected row.
            g.drawImage(GameScreen.fingerIcon, menuX + 8, menuY + 16 + soundSelection * lineH, 0);
        }
        GameScreen.drawArrows(g, true, true);
        g.setColor(savedColor);
    }

    /**
     * Opens the sound panel and records the state to return to in GameScreen.soundId. cursorStep 1
     * restarts the panel growth.
     */
    static void showSoundMenu(int savedScreenState)
    {
        GameScreen.soundId = savedScreenState;
        soundSelection = 0;
        GameScreen.screenState = 80;
        GameScreen.cursorStep = 1;
    }

    /**
     * Right and '6' raise the volume by 20, capped at maxVolume, and left and '4' lower it by 20,
     * floored at 0; both act only on the music row. Each change restarts playback with loop count
     * -1, or stops it at 0. Up and down toggle between the two rows. Confirm and the soft-key
     * codes close the panel from either row.
     */
    static void handleSoundKey(int keyCode)
    {
        switch (keyCode)
        {
            case -5:
            case -6:
            case -7:
            case 53:
                GameScreen.screenState = GameScreen.soundId;
                break;
            case -4:
            case 54:
                if (soundSelection == 0)
                {
                    GameScreen.musicVolume = (byte) (GameScreen.musicVolume + 20);
                    if (GameScreen.musicVolume >= maxVolume) GameScreen.musicVolume = (byte) maxVolume;
                    if (GameScreen.musicVolume > 0)
                    {
                        GameScreen.audio.setLoopCount(-1);
                        GameScreen.audio.play(GameScreen.musicVolume);
                    }
                    else
                    {
                        GameScreen.audio.stop();
                    }
                }
                break;
            case -3:
            case 52:
                if (soundSelection == 0)
                {
                    GameScreen.musicVolume = (byte) (GameScreen.musicVolume - 20);
                    if (GameScreen.musicVolume < 0) GameScreen.musicVolume = (byte) 0;
                    if (GameScreen.musicVolume > 0)
                    {
                        GameScreen.audio.setLoopCount(-1);
                        GameScreen.audio.play(GameScreen.musicVolume);
                    }
                    else
                    {
                        GameScreen.audio.stop();
                    }
                }
                break;
            case -2:
            case 56:
                soundSelection++;
                if (soundSelection > 1) soundSelection = 0;
                break;
            case -1:
            case 50:
                soundSelection--;
                if (soundSelection < 0) soundSelection = 1;
                break;
        }
    }

    /**
     * Starts the credits scroll. scrollY 0 is replaced by the screen height when paint wraps the
     * text after the 11-frame curtain.
     */
    final void showCredits()
    {
        GameScreen.screenState = 82;
        this.pendingText = this.canvas.readText("/credits").substring(1);
        displayLines = null;
        this.scrollY = 0;
        this.introFrames = 10;
    }

    /**
     * Starts the story scroll. When it ends, paint stores 0x52 in currentId, as opposed to 21 for
     * the credits.
     */
    final void showStory()
    {
        GameScreen.screenState = 81;
        this.pendingText = this.canvas.readText("/story").substring(1);
        displayLines = null;
        this.scrollY = 0;
        this.introFrames = 10;
    }
}
