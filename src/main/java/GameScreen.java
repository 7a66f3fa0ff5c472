/*
 * Runs the in-game screen as one shared instance: update, paint and keyPressed switch on the
 * static screenState to drive the map, battles, in-game menus, the world map or a message popup,
 * and popup states 7 and 8 draw the state saved in popupReturn beneath them. On the map, updateMap
 * first runs queued script events one at a time, then walks the hero, roles and followers.
 * startFight fills both sides and switches to state 16; updateBattle drives BattleScreen until
 * endFight returns to the map and runs the @win or @lose group. Menus push "state@0" on stateStack
 * and popState returns to that state.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// The in-game screen: it holds the map, the scripts, the battles, the menus and the world map
// and hands the shared state on to the classes that draw and drive them.
public final class GameScreen implements Screen {

    // ---- shared state of the whole game ----
    static MainCanvas canvas;
    /**
     * Set once by getInstance; the static helpers below (onBattleLost, tryControl, resetView,
     * applyCardEffect) reach the screen through it.
     */
    static GameScreen instance;
    static SoundPlayer audio;
    static Random random = new Random();
    /**
     * Chooses the branch of update, paint and keyPressed: 2 map, 7 and 8 popups, 16 to 19, 34, 88
     * and 103 battle, 33 and 35 to 37 menus, 72 world map, 78 to 80 help and sound, 84 mall; 15
     * paints the loading text and any unlisted value paints black.
     */
    static int screenState;
    static int lastMode;
    /**
     * Each entry is "state@index" and popState parses the number before '@'. Every push in this
     * file writes index 0, and startFight and returnToMap empty the stack.
     */
    static Vector stateStack = new Vector();
    /**
     * Counts frames and wraps after 1000; the quake shake reads its lowest bit to alternate the
     * camera shift.
     */
    static int frameTick;
    static int animFrame;
    /**
     * Opening-animation step, raised by one a frame up to 5 in menus and popups; the game menu is
     * drawn at cursorStep/5 of its size, so a 100 px wide box at step 3 is drawn 60 px wide.
     */
    static int cursorStep = 1;
    static String caption;
    static int soundId;
    static byte musicVolume;
    static Image arrowImage;
    static Image leftRightArrowImage;
    static Image fingerIcon;
    /**
     * The battle log as lines for drawHud: showLog rebuilds it every battle frame and sets it to
     * null while the log is empty.
     */
    static String[] wrappedLines;
    /**
     * Set true when a yes/no popup is answered with OK, just before keyConfirm passes the key
     * again to the screen that asked; buyItem uses it to tell the first press from the answer.
     */
    static boolean confirmPending;
    static boolean keyLocked;
    static int rightButtonState;
    static int scrollX;
    static int scrollY;
    static int selectedIndex;
    static int skillScroll;
    static int menuTab;
    static int panelX;
    static int panelY;
    /**
     * Icons per row of the panel icon sheet: openPanel sets it to the sheet width divided by 16.
     */
    static int sheetCols = 4;
    /**
     * Fighters put into the field at the start of a fight: the party size, but at most 3.
     */
    static int teamSize;
    static boolean GO = true;
    static int gameState;
    static boolean firstRun;

    // ---- tables loaded by the splash screen ----
    static AnimRef[] tileDefs;
    static ManDef[] manDefs;
    static Vector[] itemBuckets;
    static String[] tipTexts;

    // ---- saved game values ----
    static int[] counters = new int[4];
    /**
     * One flag per world-map area (MiniMap.areas); a new game opens only area 0 and event 92 opens
     * others.
     */
    static boolean[] sceneUnlocked;
    static boolean[] unlockFlags = new boolean[8];
    /**
     * Stackable items of every item type that is not enabled; equipment lives in itemBuckets, one
     * Vector per type, as getItemList picks.
     */
    static Vector globalItems = new Vector();
    static int killCount;
    static int combo;
    static int seasonIndex;
    static int damageScale;
    static int difficulty;
    /**
     * Money; event 48 keeps it at zero or above, and buyItem only pays when enough is held.
     */
    static long spiritStones;
    static int currentLevel;
    static int fame;
    static boolean debugMode;
    static int fadeMode;
    static boolean extraFlag;

    // ---- billing state (ShopMenu) ----
    static int returnMode;
    static boolean dataChanged;
    static int rewardMultiplier = 1;
    static boolean levelUpOffered;
    static int flightCount;

    // ---- message popups (states 7 and 8) ----
    private static String popupText;
    private static String[] popupLines;
    private static int popupTimer;
    private static int popupReturn;

    /**
     * Events still to run, oldest first; runEvents takes them off the front one at a time and
     * runEventGroup can put a group ahead of them.
     */
    Vector pendingEvents = new Vector();

    // ---- map ----
    TileMap map;
    Role player;
    /**
     * Script roles of the current map; changeMap empties them before the map's scripts fill them
     * again.
     */
    Unit[] actors = new Unit[0];
    Unit[] units = new Unit[0];
    /**
     * TriggerArea objects of the current map; areaAt tests the hero's footprint against them in
     * list order.
     */
    Vector hitBoxes = new Vector();
    /**
     * Chest objects of the current map; paintEvents draws each and keyEvents opens a closed one
     * the hero faces.
     */
    Vector chests = new Vector();
    Vector enemyPool = new Vector();
    /**
     * Upper bound on monsters in a random fight; 0 or less is treated as 1.
     */
    int maxEnemyCount;
    /**
     * Random monster level range; while maxEnemyLevel is 0 each spawn keeps its own level.
     */
    int minEnemyLevel;
    int maxEnemyLevel;
    String attackImagePath = "/attack/1.png";
    String levelText = "";
    boolean noAttack;
    boolean shadowScreen;
    /**
     * Copied into reviveAllowed at each startFight; changeMap sets it back to true for every map.
     */
    boolean relive = true;
    /**
     * Pixels the hero moves per step; event 96 changes it, and script moves go at least 2 px a
     * frame whatever it holds.
     */
    int moveSpeed = 4;
    /**
     * The point the view centres on (viewX and viewY clamp it to the map); it follows the hero
     * unless an event pans it.
     */
    int cameraX;
    int cameraY;
    int lastSlot;
    boolean inputLocked;
    boolean isPaused;
    boolean active;
    int currentMapId;
    int phase;
    String status = "";
    Vector taskList = new Vector();
    Vector doneTaskList = new Vector();
    boolean[] selectionFlags = new boolean[52];
    /**
     * Eight value slots: event 84 writes a value into the first slot holding 0, and event 85
     * zeroes the first slot holding that value.
     */
    int[] levelSlots = new int[8];
    /**
     * End positions of roles moved by scripts, as "#obj&map&x&y;" entries; recordEvent writes them
     * and changeMap reads them back.
     */
    String eventLog = "";
    String hintText = "";
    String pendingName = "";
    String footerText = "";
    Vector activeItems = new Vector();
    Vector extraList = new Vector();
    Vector followers = new Vector();
    Vector bullets = new Vector();
    Object accessorySlot;
    int canLearn;
    boolean hasSave;
    Animation yanwuAnimation;
    Image barImg;

    // ---- battle ----
    BattleScreen battle;
    Fighter[] allies;
    Fighter[] enemies;
    Fighter[] actionTargets;
    Fighter hero;
    Fighter target;
    Fighter currentTarget;
    Fighter amuletSlot;
    Vector actionQueue = new Vector();
    Vector activeUnits = new Vector();
    Vector partyUnits = new Vector();
    Vector damageRecords = new Vector();
    Vector enemyReserve = new Vector();
    Vector tutorialSteps = new Vector();
    Vector messageLog = new Vector();
    /**
     * Phase of the fight as read here: in 1 the swap list may open and an empty enemy side is
     * checked, in 2 fallen enemies are replaced and both sides judged, and finishBattle sets 10.
     */
    int battlePhase;
    int actionMode = 2;
    int activeSlot;
    int actionCount;
    int pageIndex;
    int currentIndex;
    int menuIndex;
    String[] menuLabels = {"攻击", "技能", "物品", "逃跑", "必杀", "商店"};
    Image[] menuIcons;
    int[][] menuIconPos;
    boolean needsRedraw;
    boolean needsRedraw2;
    ScriptEvent tutorialStep;
    boolean tutorialActive;
    int stepKey;
    String pendingText;
    String currentName;
    boolean targetEnemies;
    int targetAction;
    int nextScreenId;
    boolean isBusy;
    boolean confirmLatched;
    boolean canCancel;
    boolean autoBattle;
    int bubbleTimer;
    boolean cursorHidden;
    int cursorX2;
    int cursorY;
    int damageBonus;
    /**
     * Per-slot values for up to six enemies and allies; startFight sets every slide to 120 and
     * every cooldown to 0, and a swapped-in ally starts at 100.
     */
    int[] enemySlideX = new int[6];
    int[] enemyCooldowns = new int[6];
    int[] allySlideX = new int[6];
    int[] playerCooldowns = new int[6];
    int fadeOffset;
    int fadeLimit;
    int hpDelta;
    int curCol;
    int mapY;
    int skillCount;
    int scrollOffset;
    int itemStart;
    int itemEnd;
    /**
     * The bag item chosen for use in a fight, kept until the target is picked; tryControl uses it
     * up when a capture is tried.
     */
    ItemChoice itemChoice = new ItemChoice();
    Object itemLabels;
    int[] itemPower;
    Object pendingItem;
    String[] subMenu;
    /**
     * 0 while the fight goes on, 1 once finishBattle has run, -1 once the party has fallen.
     */
    int winner;
    boolean reviveAllowed = true;
    boolean attackLock;
    int frame;
    Image attackImage;
    Image groundImage;
    Image ballImage;
    Image hintImage;
    Image shadowImg;
    Image enemyImage;
    Image effectImage;
    int[][] effectFrames;
    Animation attackAnimA;
    Animation attackAnimB;
    Animation beAttackAnim;
    Animation comboAnim;
    Animation cacheImageE;

    // ---- in-game menus ----
    Image panelImg;
    Image battleBackground;
    Image bgImg;
    int[][] slotPositions;
    int cursorIndex;
    int pressCount;

    // ---- billing (ShopMenu) ----
    int returnState;
    int returnIndex;
    boolean flightUnlocked;
    Object background;
    int deadCount;
    ShopMenu shop = new ShopMenu();

    /**
     * Lets the bag pass the item chosen in a fight on to the target selection.
     */
    static final class ItemChoice {
        Item item;
    }

    /**
     * Private, so the one instance comes from getInstance.
     */
    private GameScreen() {
    }

    /**
     * Stores the canvas on every call but creates the screen only on the first.
     */
    static GameScreen getInstance(MainCanvas c) {
        canvas = c;
        if (instance == null) {
            instance = new GameScreen();
        }
        return instance;
    }

    // ======================= start-up =======================

    static void initDefaults() {
        // A fresh generator and stack; screen state 0 paints black until another state is set.
        random = new Random();
        stateStack = new Vector();
        screenState = 0;
        cursorStep = 1;
        frameTick = 0;
        musicVolume = 0;
    }

    /**
     * loadImageIfNull keeps an image already loaded, so calling this again loads nothing new.
     */
    static void loadImages2() {
        fingerIcon = GameUtil.loadImageIfNull(fingerIcon, "/ui/finger.png");
        arrowImage = GameUtil.loadImageIfNull(arrowImage, "/ui/arrow.png");
        leftRightArrowImage = GameUtil.loadImageIfNull(leftRightArrowImage, "/ui/lrarrow.png");
    }

    // Back to the title menu: the scene's texts are dropped and the menu state is set.
    static void resetSceneText() {
        caption = null;
        wrappedLines = null;
        popupText = null;
        stateStack.removeAllElements();
        screenState = 21;
    }

    // ======================= Screen =======================

    public void load() {
        // Entering this screen always starts a new game; loadGame is the separate path that
        // restores a save.
        newGame();
    }

    /**
     * Frees the map, the weather and the walking-sprite cache; the static tables survive for the
     * next load.
     */
    public void release() {
        if (map != null) {
            map.unload();
        }
        map = null;
        particles = null;
        yanwuAnimation = null;
        clearCaches();
    }

    public void update() {
        frameTick++;
        // Wraps after 1000 so the counter stays small.
        if (frameTick > 1000) {
            frameTick = 0;
        }
        // States not listed have no per-frame work here; they change only on keys.
        switch (screenState) {
            case 7:
                advanceDialog();
                return;
            case 8:
                advanceFade();
                return;
            case 2:
                updateMap();
                return;
            case 16:
            case 17:
            case 18:
            case 19:
            case 34:
            case 88:
            case 103:
                updateBattle();
                return;
            case 72:
                if (MiniMap.instance != null) {
                    // While travelling, the key held down is sent again every frame, so the
                    // world-map cursor keeps moving until the key is released.
                    if (travelling && heldKey != 0) {
                        MiniMap.instance.handleKey(heldKey);
                    }
                    MiniMap.instance.update();
                }
                return;
            case 33:
            case 35:
            case 36:
            case 37:
                updateMenu();
                return;
            default:
                return;
        }
    }

    public void paint(Graphics g) {
        // A popup keeps the screen it covers visible: the saved state is painted first and the
        // panel on top of it.
        switch (screenState) {
            case 7:
            case 8:
                paintUnder(popupReturn, g);
                drawHelpOverlay(g);
                return;
            default:
                paintUnder(screenState, g);
                return;
        }
    }

    /**
     * Paints one state's screen; drawBackground also calls it to show the screen behind the mall.
     */
    private void paintUnder(int state, Graphics g) {
        switch (state) {
            case 2:
                paintMap(g);
                return;
            case 15:
                drawLoading(g);
                return;
            case 16:
            case 17:
            case 18:
            case 19:
            case 34:
            case 88:
            case 103:
                paintBattle(g);
                return;
            case 33:
            case 35:
            case 36:
            case 37:
                paintMenu(g);
                return;
            case 72:
                if (MiniMap.instance != null) {
                    MiniMap.instance.paint(g);
                }
                return;
            case 78:
            case 79:
                paintMap(g);
                MainMenuScreen.paintHelp(g);
                return;
            case 80:
                paintMap(g);
                MainMenuScreen.paintSoundMenu(g);
                return;
            case 84:
                ShopMenu.paint(g, this);
                return;
            default:
                g.setColor(0);
                g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                return;
        }
    }

    public void keyPressed(int key) {
        switch (screenState) {
            // In state 7 any key closes the message; in state 8 only the keys keyConfirm knows do
            // anything.
            case 7:
                closePopup();
                return;
            case 8:
                keyConfirm(key);
                return;
            case 2:
                keyMap(key);
                return;
            case 16:
            case 17:
            case 18:
            case 19:
            case 34:
            case 88:
            case 103:
                keyBattle(key);
                return;
            case 33:
            case 35:
            case 36:
            case 37:
                keyMenu(key);
                return;
            case 72:
                if (MiniMap.instance != null) {
                    // Remembered until keyReleased, so update can repeat it while travelling.
                    heldKey = key;
                    MiniMap.instance.handleKey(key);
                }
                return;
            case 78:
            case 79:
                MainMenuScreen.scrollText(key);
                return;
            case 80:
                MainMenuScreen.handleSoundKey(key);
                return;
            case 84:
                shop.keyPressed(key, this);
                return;
            default:
                return;
        }
    }

    /**
     * Any key release stops both the world-map repeat and the hero's walk.
     */
    public void keyReleased(int key) {
        heldKey = 0;
        keyReleasedMap(key);
    }

    // ======================= map =======================

    // A new game: the party, the start map and its scripts; the bag, money and fame of an earlier game are gone.
    private void newGame() {
        // Clears the bag (globalItems and every equipment bucket), money, fame, kills, story
        // flags, eventLog, quests and followers; the first hero then joins both party lists before
        // the first map is loaded.
        difficulty = 1;
        globalItems = new Vector();
        for (int i = 0; i < itemBuckets.length; i++) {
            itemBuckets[i].removeAllElements();
        }
        spiritStones = 0;
        fame = killCount = 0;
        status = "";
        eventLog = "";
        taskList.removeAllElements();
        doneTaskList.removeAllElements();
        followers.removeAllElements();
        // Sized from the world map's areas, with only the start area open.
        sceneUnlocked = new boolean[MiniMap.areas.length];
        sceneUnlocked[0] = true;
        lastSlot = 0;
        // Monster entry 0 at level 1 with no extra skill; a null result leaves the party empty,
        // and startFight would then call initParty.
        Fighter first = createFighter(0, 1, -1);
        if (first != null) {
            activeUnits.addElement(first);
            partyUnits.addElement(first);
        }
        // the game starts at the first point of the world map
        MapPoint start = MiniMap.areas[0];
        // The entry tile becomes the pixel centre of that tile: with 16 px tiles, column 3 becomes
        // 3*16+8 = 56.
        changeMap(start.sceneId, toPixelX(start.entryX), toPixelY(start.entryY), start.facing);
    }

    // Loads map <id> (tiles and its three scripts) and places the hero at x, y (pixels) facing dir.
    void changeMap(int id, int x, int y, int dir) {
        // The order matters: the old map and every per-map list are cleared, the tiles loaded, the
        // hero placed, then the role, scene and event scripts run, and only after them are saved
        // role positions applied to the actors they created.
        if (map != null) {
            map.unload();
        }
        actors = new Unit[0];
        units = new Unit[0];
        hitBoxes.removeAllElements();
        chests.removeAllElements();
        enemyPool.removeAllElements();
        maxEnemyCount = 0;
        levelText = "";
        noAttack = false;
        shadowScreen = false;
        relive = true;
        yanwuAnimation = null;
        // Kind 0 switches the weather off; the new map's scripts can turn it on again.
        initParticles(0, null);
        // Auto behaviours may run again on each new visit.
        autoStarted.removeAllElements();
        walkDir = NO_WALK;
        currentMapId = id;
        map = new TileMap();
        map.load("/maps/" + id + ".map");
        // The hero object is made once and reused on every map, keeping its state across maps.
        if (player == null) {
            player = new Role(this, x, y, 0, moveSpeed, 1, 1, 1);
        }
        player.posX = x;
        player.posY = y;
        player.facing = dir;
        player.motion = 0;
        // Behaviours and queued commands of the previous map must not follow the hero.
        player.groups = null;
        player.cmdQueue = null;
        player.cameraFollows = true;
        Role.animateFacing(player);
        // Followers appear on the hero's spot and trail out behind him as he walks.
        for (int i = 0; i < followers.size(); i++) {
            Role f = (Role) followers.elementAt(i);
            f.posX = x;
            f.posY = y;
        }
        cameraX = x;
        cameraY = y;
        MapScriptLoader loader = new MapScriptLoader(this);
        loader.loadRoleScript(id);
        loader.loadSceneScript(id);
        loader.loadEventScript(id);
        // roles that finished a scripted walk on this map stand where they stopped
        for (int i = 0; i < actors.length; i++) {
            // Worked example: eventLog "#7&3&120&96;" for objId 7 on map 3. The first two '&'
            // after the match skip "7" and "3", b finds the '&' after "120", so posX is 120 and
            // posY is the text up to ';', 96.
            int at = eventLog.indexOf("#" + actors[i].objId + "&" + id + "&");
            if (at != -1) {
                int a = eventLog.indexOf("&", at) + 1;
                a = eventLog.indexOf("&", a) + 1;
                int b = eventLog.indexOf("&", a);
                actors[i].posX = Integer.parseInt(eventLog.substring(a, b));
                actors[i].posY = Integer.parseInt(eventLog.substring(b + 1, eventLog.indexOf(";", b)));
            }
        }
        // Taking the area under the arrival point now means that area does not fire until the hero
        // leaves it and enters again.
        currentArea = areaAt(x, y);
        // The level name shows for 40 frames.
        nameTimer = 40;
        screenState = 2;
    }

    /**
     * walkDir value meaning no walk; the real directions are -1, 0, 1 and 2.
     */
    private static final int NO_WALK = 9;
    private int walkDir = NO_WALK;
    private int nameTimer;
    private Unit currentArea;
    /**
     * Auto chains already started on this visit; changeMap empties it.
     */
    private Vector autoStarted = new Vector();
    private int weather;
    /**
     * Thirty entries of {x, y, fall speed} in screen pixels, or null when there is no weather.
     */
    private int[][] particles;

    private void updateMap() {
        // Events run first: they may load another map or leave for a fight, after which the rest
        // of this frame's map code must not run.
        runEvents();
        if (map == null || screenState != 2) {
            return;
        }
        // while a chain of events runs (pendingEvents) the hero waits and nothing else starts
        boolean idle = pendingEvents.isEmpty();
        // idle is taken after runEvents, so a chain that ended this frame frees the hero at once.
        // A held direction key walks one step a frame until keyReleasedMap stops it.
        if (walkDir != NO_WALK && !inputLocked && idle) {
            stepHero();
            // A step can start a fight or an area event that leaves state 2.
            if (screenState != 2) {
                return;
            }
        }
        Role.update(player);
        for (int i = 0; i < actors.length; i++) {
            Role.update((Role) actors[i]);
        }
        for (int i = 0; i < units.length; i++) {
            Role.update((Role) units[i]);
        }
        // followers keep one tile behind the one before them
        Unit ahead = player;
        for (int i = 0; i < followers.size(); i++) {
            Role f = (Role) followers.elementAt(i);
            int dx = ahead.posX - f.posX;
            int dy = ahead.posY - f.posY;
            // Worked example with 16 px tiles and moveSpeed 4: 40 px behind on x and 3 on y is
            // more than a tile, so the follower faces right (1) and moves 4 on x and 3 on y this
            // frame; within 16 px it only stands.
            if (Math.abs(dx) + Math.abs(dy) > TileMap.tileWidth) {
                f.facing = Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? 1 : -1) : (dy > 0 ? 2 : 0);
                f.posX += dx > 0 ? Math.min(dx, moveSpeed) : Math.max(dx, -moveSpeed);
                f.posY += dy > 0 ? Math.min(dy, moveSpeed) : Math.max(dy, -moveSpeed);
                Role.animateWalk(f);
            } else {
                Role.animateFacing(f);
            }
            Role.advanceFrame(f);
            // Each follower becomes the one the next follows, so they trail in a line.
            ahead = f;
        }
        if (nameTimer > 0) {
            nameTimer--;
        }
        updateParticles();
        // Auto behaviours wait until no chain is pending.
        if (idle) {
            startAutoEvents();
        }
    }

    // One step of the hero in walkDir: walls, roles and the map edge stop him.
    private void stepHero() {
        // The hero turns and plays his walk even when the way is closed, so pressing against a
        // wall still turns him.
        player.facing = walkDir;
        Role.animateWalk(player);
        // Directions: 1 right, -1 left, 2 down, 0 up; the step is moveSpeed pixels.
        int dx = walkDir == 1 ? moveSpeed : walkDir == -1 ? -moveSpeed : 0;
        int dy = walkDir == 2 ? moveSpeed : walkDir == 0 ? -moveSpeed : 0;
        // isBlocked gets the role form (facing, step, posX, posY, self), which it recognises
        // because the last two equal the hero's position; the point after the step must also lie
        // inside the map.
        if (isBlocked(walkDir, moveSpeed, player.posX, player.posY, player) != 0 || !isInsideMap(player.posX + dx, player.posY + dy)) {
            return;
        }
        player.posX += dx;
        player.posY += dy;
        // The camera moves by the same step, keeping the hero the centre of the view.
        if (dx > 0) {
            scrollRight(dx);
        } else if (dx < 0) {
            scrollLeft(-dx);
        } else if (dy > 0) {
            scrollDown(dy);
        } else {
            scrollUp(-dy);
        }
        // Steps on maps marked noAttack never count toward an encounter.
        if (!noAttack) {
            checkEncounter();
        }
        Unit area = areaAt(player.posX, player.posY);
        if (area != currentArea) {
            currentArea = area;
            // Entering an area starts its behaviour only when it is @auto (element 1 is "1");
            // other areas wait for OK in interact.
            Vector chain = area == null ? null : findUnlocked(area.groups);
            if (chain != null && "1".equals(chain.elementAt(1))) {
                walkDir = NO_WALK;
                Role.animateFacing(player);
                startEvents(chain, area);
            }
        }
    }

    // The trigger area (TriggerArea) that the hero's footprint at x, y overlaps, or null.
    private Unit areaAt(int x, int y) {
        // The footprint comes from the hero's current frame; its offsets place it relative to his
        // anchor.
        Bounds fb = Animation.getSpriteRect(animOf(player), player.action, player.actionFrame);
        for (int i = 0; i < hitBoxes.size(); i++) {
            TriggerArea b = (TriggerArea) hitBoxes.elementAt(i);
            // An area is a rectangle of startX by startY pixels whose top-left lies half a tile up
            // and left of posX, posY: with 16 px tiles an area at (40, 40) starts at (32, 32). The
            // first overlapping area in list order wins.
            if (rectsOverlap(x + fb.offsetX, y + fb.offsetY, fb.width, fb.height, b.posX - (TileMap.tileWidth >> 1), b.posY - (TileMap.tileHeight >> 1), b.startX, b.startY)) {
                return b;
            }
        }
        return null;
    }

    // Roles (and the hero) whose present behaviour is @auto start it on their own, once per visit.
    private void startAutoEvents() {
        // Index -1 stands for the hero, so his own @auto behaviour is tried before the roles'.
        for (int i = -1; i < actors.length; i++) {
            Unit u = i < 0 ? player : actors[i];
            Vector chain = findUnlocked(u.groups);
            // A chain already in autoStarted is passed over, and at most one chain starts per
            // frame; the others wait for later frames.
            if (chain != null && "1".equals(chain.elementAt(1)) && !autoStarted.contains(chain)) {
                autoStarted.addElement(chain);
                walkDir = NO_WALK;
                Role.animateFacing(player);
                startEvents(chain, u);
                return;
            }
        }
    }

    // OK on the map: the role the hero faces, else the area he stands in, runs its behaviour.
    private void interact() {
        // A role is met when it is shown and less than a tile from the point ahead on both axes:
        // with 16 px tiles, a hero at (100, 100) facing right looks at (116, 100) and meets a role
        // at (125, 105).
        int fx = aheadX();
        int fy = aheadY();
        for (int i = 0; i < actors.length; i++) {
            Role a = (Role) actors[i];
            if (shown(a) && Math.abs(a.posX - fx) < TileMap.tileWidth && Math.abs(a.posY - fy) < TileMap.tileHeight) {
                Vector chain = findUnlocked(a.groups);
                if (chain != null) {
                    startEvents(chain, a);
                }
                // The first role met ends the search even if it has no behaviour, so the area
                // under the hero is not tried then.
                return;
            }
        }
        Unit area = areaAt(player.posX, player.posY);
        Vector chain = area == null ? null : findUnlocked(area.groups);
        if (chain != null) {
            startEvents(chain, area);
        }
    }

    // The point one tile ahead of the hero, in the way he faces.
    private int aheadX() {
        return player.posX + (player.facing == 1 ? TileMap.tileWidth : player.facing == -1 ? -TileMap.tileWidth : 0);
    }

    private int aheadY() {
        return player.posY + (player.facing == 2 ? TileMap.tileHeight : player.facing == 0 ? -TileMap.tileHeight : 0);
    }

    // Roles taken off the map (DEL_MAP_ROLE) or made unseen by the scripts are neither drawn nor met.
    private static boolean shown(Role a) {
        return !a.removed && !a.removedOnMap;
    }

    private void paintMap(Graphics g) {
        int sw = MainCanvas.screenWidth;
        int sh = MainCanvas.screenHeight;
        g.setColor(0);
        g.fillRect(0, 0, sw, sh);
        if (map == null || map.tiles == null) {
            paintEvents(g);
            return;
        }
        // Only the tiles on screen are painted: with the view at x 40, a 240 px screen and 16 px
        // tiles, columns 2 to 17, clamped to the map.
        int vx = viewX();
        int vy = viewY();
        int tw = TileMap.tileWidth;
        int th = TileMap.tileHeight;
        int c0 = Math.max(0, vx / tw);
        int r0 = Math.max(0, vy / th);
        int c1 = Math.min(map.cols - 1, (vx + sw) / tw);
        int r1 = Math.min(map.rows - 1, (vy + sh) / th);
        for (int c = c0; c <= c1; c++) {
            for (int r = r0; r <= r1; r++) {
                map.paintLayers(g, c * tw - vx, r * th - vy, c, r);
            }
        }
        // sprites from back to front, each over its shadow
        Vector list = new Vector();
        list.addElement(player);
        for (int i = 0; i < actors.length; i++) {
            if (shown((Role) actors[i])) {
                list.addElement(actors[i]);
            }
        }
        for (int i = 0; i < units.length; i++) {
            list.addElement(units[i]);
        }
        for (int i = 0; i < followers.size(); i++) {
            list.addElement(followers.elementAt(i));
        }
        // Insertion sort by posY: a lower role is drawn later, in front, and roles on the same row
        // keep list order with the hero first.
        for (int i = 1; i < list.size(); i++) {
            Unit u = (Unit) list.elementAt(i);
            int j = i;
            while (j > 0 && ((Unit) list.elementAt(j - 1)).posY > u.posY) {
                j--;
            }
            list.removeElementAt(i);
            list.insertElementAt(u, j);
        }
        shadowImg = GameUtil.loadImageIfNull(shadowImg, "/ui/shadow.png");
        for (int i = 0; i < list.size(); i++) {
            Role u = (Role) list.elementAt(i);
            int x = u.posX - vx;
            int y = u.posY - vy;
            if (shadowImg != null) {
                g.drawImage(shadowImg, x, y, Graphics.HCENTER | Graphics.VCENTER);
            }
            // Motions 10 and 12 play the shared animation from getAnimation with u.delay as its
            // frame; other motions use the role's walking sprite.
            if ((u.motion == 10 || u.motion == 12) && getAnimation(u.motion) != null) {
                Animation.draw(getAnimation(u.motion), g, x, y, 0, u.delay, false);
            } else {
                Animation.draw(animOf(u), g, x, y, u.action, u.actionFrame, false);
            }
        }
        // The overlay layer is painted after the sprites, so it covers them.
        for (int c = c0; c <= c1; c++) {
            for (int r = r0; r <= r1; r++) {
                map.paintOverlay(g, c * tw - vx, r * th - vy, c, r);
            }
        }
        paintParticles(g);
        if (shadowScreen) {
            // darkness with a light round the hero
            int[] dark = new int[sw];
            // Each screen row is darkened with this row of 0xb0-alpha black except a circle of
            // radius 48 centred half a tile above the hero: on the row through the centre the
            // clear span is 96 px, and 48 rows away the whole row is dark.
            for (int i = 0; i < sw; i++) {
                dark[i] = 0xb0000000;
            }
            int hx = player.posX - vx;
            int hy = player.posY - vy - (th >> 1);
            for (int y = 0; y < sh; y++) {
                int dy = y - hy;
                int half = dy * dy < 48 * 48 ? (int) Math.sqrt(48 * 48 - dy * dy) : -1;
                if (half < 0) {
                    g.drawRGB(dark, 0, sw, 0, y, sw, 1, true);
                } else {
                    int l = Math.max(0, Math.min(sw, hx - half));
                    int r = Math.max(0, Math.min(sw, hx + half));
                    if (l > 0) {
                        g.drawRGB(dark, 0, sw, 0, y, l, 1, true);
                    }
                    if (r < sw) {
                        g.drawRGB(dark, 0, sw, r, y, sw - r, 1, true);
                    }
                }
            }
        }
        // The level name box shows only while nameTimer counts down after changeMap, and only when
        // the map set a name.
        if (nameTimer > 0 && levelText.length() > 0) {
            int fh = MainCanvas.defaultFont.getHeight();
            int w = MainCanvas.defaultFont.stringWidth(levelText) + 24;
            drawPanelBorder(g, sw - w >> 1, 20, w, fh + 10);
            g.setColor(0xffffff);
            g.drawString(levelText, sw >> 1, 25, Graphics.HCENTER | Graphics.TOP);
        }
        paintEvents(g);
    }

    // The top-left corner of the view: centred on the camera point, kept inside the map.
    private int viewX() {
        // A map narrower than the screen gives a negative offset that centres it: a 160 px map on
        // a 240 px screen draws from -40 (the shift binds after the subtraction). A wider map
        // clamps the camera into [0, mw - sw]: camera x 100 on a 640 px map gives 100 - 120,
        // clamped to 0.
        int mw = map.cols * TileMap.tileWidth;
        int sw = MainCanvas.screenWidth;
        if (mw <= sw) {
            return mw - sw >> 1;
        }
        return Math.max(0, Math.min(mw - sw, cameraX - (sw >> 1)));
    }

    private int viewY() {
        int mh = map.rows * TileMap.tileHeight;
        int sh = MainCanvas.screenHeight;
        if (mh <= sh) {
            return mh - sh >> 1;
        }
        return Math.max(0, Math.min(mh - sh, cameraY - (sh >> 1)));
    }

    private void keyMap(int key) {
        // A waiting event or a closed chest takes the key first, then key 9 for flight, and only
        // then may the hero move.
        if (keyEvents(key)) {
            return;
        }
        if (keyFlight(key)) {
            return;
        }
        // A running chain, a lock or a missing map blocks walking and talking.
        if (inputLocked || map == null || !pendingEvents.isEmpty()) {
            return;
        }
        switch (key) {
            // The arrow codes and the digit keys 2, 8, 4, 6 and 5 (ASCII 50, 56, 52, 54, 53) act
            // alike; each press steps at once and sets walkDir, so updateMap keeps walking while
            // it is held.
            case -1:
            case 50:
                walkDir = 0;
                stepHero();
                return;
            case -2:
            case 56:
                walkDir = 2;
                stepHero();
                return;
            case -3:
            case 52:
                walkDir = -1;
                stepHero();
                return;
            case -4:
            case 54:
                walkDir = 1;
                stepHero();
                return;
            case -5:
            case 53:
                walkDir = NO_WALK;
                interact();
                return;
            // Key -6 stops the hero and opens the in-game menu.
            case -6:
                walkDir = NO_WALK;
                Role.animateFacing(player);
                openGameMenu();
                return;
            default:
                return;
        }
    }

    private void keyReleasedMap(int key) {
        // Any release stops the walk, not only that of the released direction.
        if (walkDir != NO_WALK && player != null) {
            walkDir = NO_WALK;
            Role.animateFacing(player);
        }
    }

    // Weather of the map (@weather, WEATHER_START): 1 rain, 2 snow, other leaves; 0 stops it.
    private void updateParticles() {
        // Rain (1) drifts one pixel left per frame; other kinds take a random sideways step of
        // nextRandom(random, 3) - 1. A particle that falls below the screen or leaves its sides
        // starts again at the top at a random x.
        if (particles == null) {
            return;
        }
        int sw = MainCanvas.screenWidth;
        int sh = MainCanvas.screenHeight;
        for (int i = 0; i < particles.length; i++) {
            int[] p = particles[i];
            p[1] += p[2];
            p[0] += weather == 1 ? -1 : GameUtil.nextRandom(random, 3) - 1;
            if (p[1] > sh || p[0] < 0 || p[0] > sw) {
                p[0] = GameUtil.nextRandom(random, sw);
                p[1] = 0;
            }
        }
    }

    private void paintParticles(Graphics g) {
        if (particles == null) {
            return;
        }
        for (int i = 0; i < particles.length; i++) {
            int[] p = particles[i];
            // Rain is a short slanted line, snow a 2x2 dot, any other kind a 3x2 block.
            if (weather == 1) {
                g.setColor(0x9ab8ff);
                g.drawLine(p[0], p[1], p[0] - 1, p[1] + 6);
            } else if (weather == 2) {
                g.setColor(0xffffff);
                g.fillRect(p[0], p[1], 2, 2);
            } else {
                g.setColor(0xff9ec8);
                g.fillRect(p[0], p[1], 3, 2);
            }
        }
    }

    // ======================= script events =======================

    // pendingEvents holds the events still to run, in order (ScriptEvent and its subclasses; a touch after a pause drops them);
    // current is the one running, chainOwner the role or area whose chain it is.
    private ScriptEvent current;
    private Unit chainOwner;
    /**
     * Frames since the current event started; timed effects end at 16 and the wait event at its
     * count.
     */
    private int evTimer;
    /**
     * Per-event index: the dialog page, the chosen option, or the number of characters typed so
     * far.
     */
    private int evIndex;
    /**
     * Wrapped text of the current event, computed once by linesOf; runEvents clears it for each
     * new event.
     */
    private String[] evLines;
    private boolean movieOn;
    private boolean quakeOn;
    // true once an event moved the camera (cameraX/Y, the centre of the view): it goes back to the hero when the chain ends
    private boolean eventCamera;
    /**
     * One table for two kinds of key: an image path maps to its loaded Image (image), and a Unit
     * maps to the head path event 67 gave it (headOf).
     */
    private java.util.Hashtable heads = new java.util.Hashtable();

    // Runs the event chain of a role, an area or an @auto behaviour; the map waits while it runs.
    // events is one behaviour as MapScriptLoader builds it (Unit.cmdQueue, an element of Unit.groups):
    // {beid, "1" if @auto, "1" if @atattack, imgHint, then one Vector of ScriptEvent per @eid line}.
    void startEvents(Vector events, Unit owner) {
        // Elements 0 to 3 are the header; the line groups after them are flattened into the queue
        // in order.
        if (events == null) {
            return;
        }
        // The owner is taken only when nothing runs, so a chain added behind a running one keeps
        // the first owner.
        if (!eventsRunning()) {
            chainOwner = owner;
        }
        for (int i = 4; i < events.size(); i++) {
            Vector group = (Vector) events.elementAt(i);
            for (int j = 0; j < group.size(); j++) {
                pendingEvents.addElement(group.elementAt(j));
            }
        }
    }

    // True while a chain runs: the hero does not walk and OK does not talk.
    private boolean eventsRunning() {
        return current != null || pendingEvents.size() > 0;
    }

    // Runs the behaviour with @beid=id (of the chain's owner first, else of any role or area) before the rest of the chain;
    // used by SEL_EVENT, GOTO_EVENT, the IS_HAVE_* branches, and for the @win/@lose and @yes/@no groups of fights and SMS.
    private void runEventGroup(int id) {
        // Search order: the current owner, then the hero (i = -1), then the roles, then the areas;
        // the first that has the group wins.
        Vector group = chainOwner == null ? null : chainOwner.findGroup(id);
        Unit owner = chainOwner;
        for (int i = -1; group == null && i < actors.length + hitBoxes.size(); i++) {
            owner = i < 0 ? (Unit) player : i < actors.length ? actors[i] : (Unit) hitBoxes.elementAt(i - actors.length);
            group = owner == null ? null : owner.findGroup(id);
        }
        if (group == null) {
            return;
        }
        // The group goes in front of what was still pending: with [A, B] pending and group [X, Y],
        // the queue becomes [X, Y, A, B]. chainOwner is set by hand because startEvents leaves it
        // alone while an event runs.
        Vector rest = pendingEvents;
        pendingEvents = new Vector();
        startEvents(group, owner);
        chainOwner = owner;
        for (int i = 0; i < rest.size(); i++) {
            pendingEvents.addElement(rest.elementAt(i));
        }
    }

    // Called by updateMap each frame: carries the pending events out in order.
    private void runEvents() {
        tickTexts();
        // The camera alternates 4 px right and left each frame, so over two frames it stays put.
        if (quakeOn) {
            cameraX += (frameTick & 1) == 0 ? 4 : -4;
        }
        // Instant events finish inside handleEvent, so one frame runs a whole row of them and
        // stops at the first that is still unfinished after its first tick.
        while (true) {
            if (current != null) {
                tickEvent(current);
                if (!current.finished) {
                    return;
                }
                current = null;
            }
            // Leaving the map for a fight or a menu pauses the queue; it goes on when state 2
            // returns.
            if (pendingEvents.size() == 0 || screenState != 2) {
                if (pendingEvents.size() == 0) {
                    // gameState holds the running event's code, -1 when idle.
                    gameState = -1;
                    if (eventCamera) {
                        cameraX = player.posX;
                        cameraY = player.posY;
                    }
                    eventCamera = false;
                }
                return;
            }
            current = (ScriptEvent) pendingEvents.elementAt(0);
            pendingEvents.removeElementAt(0);
            current.finished = false;
            evTimer = 0;
            evIndex = 0;
            evLines = null;
            gameState = current.value;
            handleEvent(current);
        }
    }

    // One frame of a running event that waits: moves, pans, timers.
    private void tickEvent(ScriptEvent e) {
        evTimer++;
        switch (e.value) {
            case 3: {
                MoveEvent m = (MoveEvent) e;
                Unit u = m.owner;
                // Script moves go at least 2 px a frame and never overshoot: from x 100 to 110 at
                // 4 px, x reads 104, 108, then 110.
                int sp = Math.max(2, moveSpeed);
                if (u == null || u.posX == m.x && u.posY == m.y) {
                    e.finished = true;
                    // A role other than the hero has its end point recorded, so it stands there
                    // when the map is loaded again.
                    if (u != null && u != player) {
                        recordEvent(u.objId, u.posX, u.posY, currentMapId);
                    }
                    if (u instanceof Role) {
                        face(u, ((Role) u).facing);
                    }
                    return;
                }
                // The x axis is walked first, then y, giving L-shaped paths.
                if (u.posX != m.x) {
                    face(u, m.x > u.posX ? 1 : -1);
                    u.posX += Math.max(-sp, Math.min(sp, m.x - u.posX));
                } else {
                    face(u, m.y > u.posY ? 2 : 0);
                    u.posY += Math.max(-sp, Math.min(sp, m.y - u.posY));
                }
                if (u == player) {
                    cameraX = u.posX;
                    cameraY = u.posY;
                }
                return;
            }
            case 6: {
                FocusEvent f = (FocusEvent) e;
                int tx = f.x;
                int ty = f.y;
                // Each axis is clamped to the speed (at least 1); the pan ends when both match the
                // target.
                int sp = Math.max(1, f.speed);
                cameraX += Math.max(-sp, Math.min(sp, tx - cameraX));
                cameraY += Math.max(-sp, Math.min(sp, ty - cameraY));
                e.finished = cameraX == tx && cameraY == ty;
                return;
            }
            case 8:
            case 10:
            case 18:
            case 59:
            case 61:
            case 62:
            case 65:
            case 94:
            case 95:
            case 99:
            case 107:
                // Timed effects last 16 frames; 95 shakes its target 3 px back and forth, and 94
                // toggles the target's removed flag when it ends.
                if (e.value == 95 && ((Task) e).target != null) {
                    ((Task) e).target.posX += (evTimer & 1) == 0 ? 3 : -3;
                }
                if (evTimer >= 16) {
                    if (e.value == 94 && ((Task) e).target instanceof Role) {
                        ((Role) ((Task) e).target).removed = !((Role) ((Task) e).target).removed;
                    }
                    e.finished = true;
                }
                return;
            case 15:
                // Event 15 waits count frames.
                e.finished = evTimer >= ((Task) e).count;
                return;
            case 69:
                // One character appears every value2 frames (at least 1): at frame 10 with value2
                // 3, three characters show.
                evIndex = Math.min(((Command) e).text.length(), evTimer / Math.max(1, ((Command) e).value2));
                return;
            default:
                return;
        }
    }

    // A role turns to dir (-1 left, 0 up, 1 right, 2 down): standing, or in its walk while an event moves it.
    private void face(Unit u, int dir) {
        if (u instanceof Role) {
            ((Role) u).facing = dir;
            // During a running move (event 3) the role keeps its walk animation; otherwise it
            // stands facing the way.
            if (current != null && current.value == 3 && !current.finished) {
                Role.animateWalk((Role) u);
            } else {
                Role.animateFacing((Role) u);
            }
        }
    }

    // Drawn over the map: dialogs, choices, texts and screen effects of the running events.
    private void paintEvents(Graphics g) {
        int w = MainCanvas.screenWidth;
        int h = MainCanvas.screenHeight;
        int fh = MainCanvas.defaultFont.getHeight();
        // Bars of an eighth of the screen height top and bottom while movieOn is set.
        if (movieOn) {
            g.setColor(0);
            g.fillRect(0, 0, w, h / 8);
            g.fillRect(0, h - h / 8, w, h / 8);
        }
        for (int i = 0; map != null && i < chests.size(); i++) {
            Chest box = (Chest) chests.elementAt(i);
            int x = box.x - viewX() - 8;
            int y = box.y - viewY() - 6;
            g.setColor(0x7a4a1c);
            g.fillRect(x, y, 16, 12);
            // A closed chest (items still set) shows a thin light band; an opened one shows a dark
            // block.
            g.setColor(box.items == null ? 0x2a1a08 : 0xd7c38a);
            g.fillRect(x + 2, y + (box.items == null ? 2 : 4), 12, box.items == null ? 4 : 2);
            g.setColor(0xd7c38a);
            g.drawRect(x, y, 15, 11);
        }
        ScriptEvent e = current;
        if (e != null) {
            switch (e.value) {
                case 0: {
                    Command c = (Command) e;
                    if (c.blackScreen) {
                        g.setColor(0);
                        g.fillRect(0, 0, w, h);
                    }
                    // The dialog box holds three lines; the head picture stands on its top edge
                    // and the name sits above it.
                    int bh = 3 * fh + 16;
                    int by = h - bh;
                    drawPanelBorder(g, 0, by, w, bh);
                    Image head = headOf(c.target);
                    if (head != null) {
                        g.drawImage(head, 4, by, Graphics.LEFT | Graphics.BOTTOM);
                    }
                    String name = nameOfSpeaker(c.target);
                    if (name != null) {
                        BitmapFont.drawOutlinedText(g, name, head != null ? head.getWidth() + 8 : 8, by - fh - 2, 0xffff00, 0);
                    }
                    paintLines(g, c.text, 8, by + 8, w - 16, 3);
                    break;
                }
                case 12: {
                    SelectEvent s = (SelectEvent) e;
                    // One row for the hint plus one per option.
                    int bh = (s.options.length + 1) * fh + 16;
                    drawPanelBorder(g, 0, h - bh, w, bh);
                    GameUtil.drawColoredText(g, s.hint, 8, h - bh + 8, 0, MainCanvas.defaultFont);
                    for (int i = 0; i < s.options.length; i++) {
                        int y = h - bh + 8 + (i + 1) * fh;
                        if (i == evIndex) {
                            g.setColor(0x3f5f9f);
                            g.fillRect(20, y, w - 28, fh);
                        }
                        GameUtil.drawColoredText(g, s.options[i], 24, y, 0, MainCanvas.defaultFont);
                    }
                    break;
                }
                case 10:
                case 18:
                case 99:
                    // White on frames where bit 1 of evTimer is clear: two frames on, two off.
                    if ((evTimer & 2) == 0) {
                        g.setColor(0xffffff);
                        g.fillRect(0, 0, w, h);
                    }
                    break;
                case 56:
                    g.setColor(0);
                    g.fillRect(0, 0, w, h);
                    paintLines(g, ((Command) e).text, 16, h / 3, w - 32, 8);
                    break;
                case 59:
                case 94:
                    if (((Task) e).target != null && (evTimer & 2) == 0) {
                        g.setColor(0xffffff);
                        g.drawArc(((Task) e).target.posX - viewX() - 16, ((Task) e).target.posY - viewY() - 24, 32, 32, 0, 360);
                    }
                    break;
                case 61:
                case 107:
                    g.setColor(0xffffff);
                    // A slash grows from the top-right corner: at frame t its far end is (w -
                    // t*w/16, t*h/16), the bottom-left corner at t = 16.
                    g.drawLine(w - evTimer * w / 16, evTimer * h / 16, w, 0);
                    g.drawLine(w - evTimer * w / 16 + 1, evTimer * h / 16, w + 1, 0);
                    break;
                case 62: {
                    // Curtains close by h/32 (even count: top and bottom) or w/32 (odd: left and
                    // right) per frame, each covering half the screen after 16 frames.
                    int d = evTimer * (((Task) e).count % 2 == 0 ? h : w) / 32;
                    g.setColor(0);
                    if (((Task) e).count % 2 == 0) {
                        g.fillRect(0, 0, w, d);
                        g.fillRect(0, h - d, w, d);
                    } else {
                        g.fillRect(0, 0, d, h);
                        g.fillRect(w - d, 0, d, h);
                    }
                    break;
                }
                case 65: {
                    Image img = image(((Command) e).text);
                    if (img != null) {
                        g.drawImage(img, w >> 1, h >> 1, Graphics.HCENTER | Graphics.VCENTER);
                    }
                    break;
                }
                case 69: {
                    Command c = (Command) e;
                    g.setColor(0);
                    g.fillRect(0, 0, w, h);
                    Image img = image(c.label);
                    if (img != null) {
                        g.drawImage(img, w >> 1, h >> 1, Graphics.HCENTER | Graphics.VCENTER);
                    }
                    paintLines(g, c.text.substring(0, evIndex), 16, h / 4, w - 32, 8);
                    break;
                }
                case 108: {
                    int bh = 2 * fh + 16;
                    drawPanelBorder(g, 0, h - bh, w, bh);
                    paintLines(g, ((Command) e).text, 8, h - bh + 8, w - 16, 2);
                    break;
                }
                default:
                    break;
            }
        }
        paintTexts(g);
    }

    // The running event's text, wrapped once ("&" breaks a line, "#.../" colours).
    private String[] linesOf(String text, int width) {
        if (evLines == null) {
            // The width of one CJK character is passed as the wrap unit; a null result becomes an
            // empty array so callers can always read its length.
            evLines = GameUtil.wrapText(text, width, MainCanvas.defaultFont.stringWidth("一"));
            if (evLines == null) {
                evLines = new String[0];
            }
        }
        return evLines;
    }

    private void paintLines(Graphics g, String text, int x, int y, int width, int max) {
        linesOf(text, width);
        int fh = MainCanvas.defaultFont.getHeight();
        int first = current != null && current.value == 0 ? evIndex * max : 0;
        for (int i = first; i < evLines.length && i < first + max; i++) {
            GameUtil.drawColoredText(g, evLines[i], x, y + (i - first) * fh, 0, MainCanvas.defaultFont);
        }
    }

    private Image image(String path) {
        // Empty paths give null; an image that fails to load is not cached and is tried again on
        // the next call.
        if (path == null || path.equals("")) {
            return null;
        }
        Image img = (Image) heads.get(path);
        if (img == null) {
            img = GameUtil.loadImageIfNull(null, path);
            if (img != null) {
                heads.put(path, img);
            }
        }
        return img;
    }

    // The man.txt row of a role: the one whose mapManID is the role's @objID (Unit.speed); a CHANGEHEAD path wins.
    private ManDef manOf(Unit u) {
        // The search starts at index 1; the first row whose mapManId equals the role's objId is
        // taken.
        for (int i = 1; u != null && manDefs != null && i < manDefs.length; i++) {
            if (manDefs[i] != null && manDefs[i].mapManId == u.objId) {
                return manDefs[i];
            }
        }
        return null;
    }

    private Image headOf(Unit u) {
        // A head path set by event 67 for this unit wins over its man.txt head.
        String path = u == null ? null : (String) heads.get(u);
        if (path == null && manOf(u) != null) {
            path = manOf(u).headPath;
        }
        return image(path);
    }

    private String nameOfSpeaker(Unit u) {
        return manOf(u) == null ? null : manOf(u).name;
    }

    // Keys while an event waits for one; true when the key was taken.
    private boolean keyEvents(int key) {
        ScriptEvent e = current;
        // -5, -6 and 53 all count as OK here.
        boolean ok = key == -5 || key == -6 || key == 53;
        // With no chain running, OK on a closed chest less than a tile from the point ahead opens
        // it and uses up the key.
        if (e == null && !eventsRunning() && (key == -5 || key == 53) && player != null) {
            // OK facing a closed chest opens it
            int fx = aheadX();
            int fy = aheadY();
            for (int i = 0; i < chests.size(); i++) {
                Chest box = (Chest) chests.elementAt(i);
                if (box.items != null && Math.abs(box.x - fx) < TileMap.tileWidth && Math.abs(box.y - fy) < TileMap.tileHeight) {
                    openChest(box);
                    return true;
                }
            }
        }
        if (e == null) {
            // Between the events of a chain every key is swallowed.
            return eventsRunning();
        }
        switch (e.value) {
            case 0:
                if (ok) {
                    evIndex++;
                    // Each OK turns a page of three lines; the wrap width matches the dialog's
                    // paintLines width, so the cached lines agree. With 7 lines the third OK makes
                    // evIndex 3, and 9 >= 7 ends the dialog.
                    e.finished = evIndex * 3 >= linesOf(((Command) e).text, MainCanvas.screenWidth - 16).length;
                } else if (key == -7 && ((Command) e).skippable) {
                    while (pendingEvents.size() > 0 && ((ScriptEvent) pendingEvents.elementAt(0)).value == 0) {
                        pendingEvents.removeElementAt(0);
                    }
                    e.finished = true;
                }
                return true;
            case 12: {
                SelectEvent s = (SelectEvent) e;
                if (key == -1 || key == 50) {
                    // Up and down wrap around the options: up from option 0 goes to the last.
                    evIndex = (evIndex + s.options.length - 1) % s.options.length;
                } else if (key == -2 || key == 56) {
                    evIndex = (evIndex + 1) % s.options.length;
                } else if (ok) {
                    e.finished = true;
                    // An option without an answer just closes the choice; with one, the choice's
                    // target becomes the owner so its groups are searched first.
                    if (evIndex < s.answers.length) {
                        if (s.target != null) {
                            chainOwner = s.target;
                        }
                        runEventGroup(s.answers[evIndex]);
                    }
                }
                return true;
            }
            case 56:
                e.finished = ok;
                return true;
            case 69:
                // The typed text ends only on OK after every character is shown.
                e.finished = ok && evIndex >= ((Command) e).text.length();
                return true;
            case 108:
                // Event 108 waits for the exact key code stored in index.
                e.finished = key == ((Command) e).index;
                return true;
            default:
                return true;
        }
    }

    // A chest (@boxStart) the hero opens: its items and money once; it is remembered as "*id&" in status and stays open (slots null).
    void openChest(Chest box) {
        // Both guards stop a second opening: the null items of an opened box, and the status mark,
        // which outlives the map being loaded again.
        if (box.items == null || status.indexOf("*" + box.chestId + "&") != -1) {
            return;
        }
        StringBuffer text = new StringBuffer("获得");
        for (int i = 0; i < box.items.length; i++) {
            if (box.items[i] != null) {
                for (int n = 0; n < box.counts[i]; n++) {
                    // The box's own Item object is given first and fresh ones of the same id for
                    // the rest: a count of 3 gives the box item plus two new ones.
                    addItem(n == 0 ? box.items[i] : createItem(box.items[i].id));
                }
                text.append(" ").append(Item.getName(null, box.items[i].id, this)).append("×").append(box.counts[i]);
            }
        }
        if (box.money > 0) {
            spiritStones += box.money;
            text.append(" 灵石×").append(box.money);
        }
        // Marked in the story flags, and items set to null so the box is drawn open and keyEvents
        // passes it over.
        status += "*" + box.chestId + "&";
        box.items = null;
        queueText(text.toString());
    }

    // ======================= battle =======================

    // @win / @lose event groups of the running fight (-1: none), the end of the fight (1 won, -1 lost) once its message is shown,
    // every monster of the fight (for experience and drops), the tutorial step set up last and the steps to the next encounter.
    private int fightWin = -1;
    private int fightLose = -1;
    private int fightEnd;
    private Vector foes = new Vector();
    private Vector battleLog = new Vector();
    private int logTimer;
    private ScriptEvent shownStep;
    private boolean holdStep;
    /**
     * Steps left before the next random encounter; the first comes after 30.
     */
    private int encounterSteps = 30;

    // Called by the map each time the hero has walked a step: a random encounter may start.
    void checkEncounter() {
        if (noAttack || enemyPool.size() == 0 || screenState != 2) {
            return;
        }
        // Each hero step counts down; at 0 the count restarts at 20 plus nextRandom(random, 20).
        if (--encounterSteps > 0) {
            return;
        }
        encounterSteps = 20 + GameUtil.nextRandom(random, 20);
        startFight(null, -1, -1, false, false);
    }

    // The party of a new game: the first hero.
    void initParty() {
        activeUnits.removeAllElements();
        activeUnits.addElement(createFighter(0, 1, -1));
    }

    // A normal fight: 1..@maxCount monsters of the map's @appearEnemy pool, of a level within @level.
    private Vector randomMonsters() {
        Vector monsters = new Vector();
        // The fight draws 1 plus nextRandom of maxEnemyCount monsters; a spawn whose per-kind
        // count is reached is skipped, so fewer may come.
        int n = 1 + GameUtil.nextRandom(random, maxEnemyCount > 0 ? maxEnemyCount : 1);
        for (int i = 0; i < n; i++) {
            EnemySpawn spawn = (EnemySpawn) enemyPool.elementAt(GameUtil.nextRandom(random, enemyPool.size()));
            int same = 0;
            for (int j = 0; j < monsters.size(); j++) {
                if (((Fighter) monsters.elementAt(j)).kind == spawn.kind) {
                    same++;
                }
            }
            if (spawn.count > 0 && same >= spawn.count) {
                continue;
            }
            int level = spawn.level;
            if (maxEnemyLevel > 0) {
                // With a level range set, the level is drawn from it: min 3, max 5 gives 3 plus
                // nextRandom(random, 3); a max below the min gives the min.
                level = minEnemyLevel + GameUtil.nextRandom(random, maxEnemyLevel >= minEnemyLevel ? maxEnemyLevel - minEnemyLevel + 1 : 1);
            }
            monsters.addElement(createFighter(spawn.kind, level, -1));
        }
        return monsters;
    }

    // Starts a battle against the given Fighter monsters (from createFighter); winId / loseId are event group ids or -1.
    // monsters == null (GOTO_NORMALFIGHT_EVENT): a normal fight from the map's pool.
    void startFight(Vector monsters, int winId, int loseId, boolean fixed, boolean teach) {
        if (monsters == null) {
            monsters = randomMonsters();
        }
        // An empty monster list, for example every pick over its cap, starts no fight.
        if (monsters.size() == 0) {
            return;
        }
        // A party emptied by scripts gets its first hero back.
        if (activeUnits.size() == 0) {
            initParty();
        }
        getBattleScreen();
        loadBattleImages();
        attackImage = GameUtil.loadImageIfNull(null, attackImagePath);
        fightWin = winId;
        fightLose = loseId;
        fightEnd = 0;
        isBusy = fixed;
        reviveAllowed = relive;
        partyUnits.removeAllElements();
        for (int i = 0; i < activeUnits.size(); i++) {
            partyUnits.addElement(activeUnits.elementAt(i));
        }
        // At most three fighters go in; the rest of partyUnits stay listed for swapping.
        teamSize = partyUnits.size() < 3 ? partyUnits.size() : 3;
        allies = new Fighter[teamSize];
        for (int i = 0; i < teamSize; i++) {
            allies[i] = (Fighter) partyUnits.elementAt(i);
        }
        foes.removeAllElements();
        enemyReserve.removeAllElements();
        // At most four enemies stand at once; the others wait in enemyReserve in list order and
        // replace fallen ones.
        enemies = new Fighter[monsters.size() < 4 ? monsters.size() : 4];
        for (int i = 0; i < monsters.size(); i++) {
            Fighter foe = (Fighter) monsters.elementAt(i);
            // a script fight hands in the same monsters each time it runs: each fight starts them alive and whole
            foe.alive = true;
            foe.hp = foe.maxHp;
            foe.mana = foe.maxMana;
            foes.addElement(foe);
            if (i < enemies.length) {
                enemies[i] = foe;
            } else {
                enemyReserve.addElement(foe);
            }
        }
        for (int i = 0; i < partyUnits.size(); i++) {
            readyUnit((Fighter) partyUnits.elementAt(i));
        }
        for (int i = 0; i < foes.size(); i++) {
            readyUnit((Fighter) foes.elementAt(i));
        }
        for (int i = 0; i < 6; i++) {
            allySlideX[i] = 120;
            enemySlideX[i] = 120;
            playerCooldowns[i] = 0;
            enemyCooldowns[i] = 0;
        }
        // damageBonus is a quarter of the screen width; fadeLimit, the height of the status panel
        // at the bottom, is the screen height minus 260 on screens taller than 300 (320 gives 60),
        // else 40.
        damageBonus = MainCanvas.screenWidth / 4;
        fadeLimit = MainCanvas.screenHeight > 300 ? MainCanvas.screenHeight - 260 : 40;
        fadeOffset = 0;
        battlePhase = 0;
        winner = 0;
        firstRun = true;
        scrollOffset = 0;
        actionCount = 0;
        actionMode = 2;
        activeSlot = 0;
        menuIndex = 0;
        pageIndex = 0;
        hero = null;
        target = null;
        actionTargets = null;
        currentTarget = null;
        actionQueue.removeAllElements();
        damageRecords.removeAllElements();
        battleLog.removeAllElements();
        wrappedLines = null;
        tutorialStep = null;
        shownStep = null;
        holdStep = false;
        needsRedraw = false;
        tutorialSteps.removeAllElements();
        tutorialActive = teach;
        // A tutorial fight queues seven scripted steps; the battle makes each current in turn and
        // setupStep prepares it.
        if (teach) {
            addStep(1, "战斗开始，按右键", -4);
            addStep(4, null, 0);
            addStep(2, "攻击", 0);
            addStep(5, null, 1);
            addStep(1, "必杀免费，按右键", -4);
            addStep(2, "必杀", 0);
            addStep(5, null, 1);
        }
        // The stack is emptied so menus opened in the fight return to battle states only.
        stateStack.removeAllElements();
        screenState = 16;
    }

    private static void readyUnit(Fighter u) {
        // Puts a fighter back to a clean start: no effects, floating numbers, hit flags or
        // counters left from the last fight.
        Fighter.reset(u);
        u.acted = false;
        u.canMove = false;
        u.statusEffects.removeAllElements();
        u.floatingNumbers.removeAllElements();
        u.hitFlags[0] = false;
        u.hitFlags[1] = false;
        u.animCounter = 0;
        u.cycleCounter = 0;
        u.itemIndex = 0;
    }

    // A step of the battle tutorial (tutorialStep): 1 text waiting for key, 2 menu entry to choose, 4 red frame, 5 rounds to wait.
    private void addStep(int kind, String text, int key) {
        // count holds the key the step waits for (kind 1) or the rounds to wait (kind 5).
        Task step = new Task(kind, text);
        step.count = key;
        tutorialSteps.addElement(step);
    }

    // Sets up the tutorial step BattleScreen has just made current.
    private void setupStep() {
        // Runs once per step: shownStep remembers the step already prepared.
        if (tutorialStep == null || tutorialStep == shownStep) {
            return;
        }
        shownStep = tutorialStep;
        Task step = (Task) tutorialStep;
        switch (tutorialStep.value) {
            case 1:
                pendingText = step.key;
                stepKey = step.count;
                holdStep = true;
                break;
            case 2:
                currentName = step.key;
                break;
            case 4:
                for (int i = 0; i < enemies.length; i++) {
                    Fighter e = enemies[i];
                    if (e != null && e.alive) {
                        // The frame surrounds the first living enemy with 6 px to spare, offsetX
                        // serving as the sprite's width.
                        battle.rect = new int[] {e.drawX - e.offsetX / 2 - 6, e.drawY - e.height - 6, e.offsetX + 12, e.height + 12};
                        break;
                    }
                }
                holdStep = true;
                break;
            case 5:
                // The battle waits step.count ticks before going on.
                battle.waitTicks = step.count;
                break;
        }
    }

    private void loadBattleImages() {
        groundImage = GameUtil.loadImageIfNull(groundImage, "/ui/ground.png");
        ballImage = GameUtil.loadImageIfNull(ballImage, "/ui/ball.png");
        hintImage = GameUtil.loadImageIfNull(hintImage, "/ui/hint.png");
        shadowImg = GameUtil.loadImageIfNull(shadowImg, "/ui/shadow.png");
        enemyImage = GameUtil.loadImageIfNull(enemyImage, "/ui/enemy.png");
        effectImage = GameUtil.loadImageIfNull(effectImage, "/ui/cast.png");
        // The command ring is built once: six icon places around a point near the screen centre.
        // On 240 x 320 that point is (125, 141), and slot 0, 30 px above, lands at (114, 100)
        // after the 11 px shift up and left.
        if (menuIcons == null) {
            String[] names = {"/ui/cmd.png", "/ui/cmdname.png", "/ui/ring.png", "/ui/ringsel.png", "/ui/ringsel2.png"};
            menuIcons = new Image[names.length];
            for (int i = 0; i < names.length; i++) {
                menuIcons[i] = GameUtil.loadImageIfNull(null, names[i]);
            }
            int cx = MainCanvas.screenWidth / 2 + 5;
            int cy = MainCanvas.screenHeight / 2 - 19;
            int[][] around = {{0, -30}, {26, -15}, {26, 15}, {0, 30}, {-26, 15}, {-26, -15}};
            menuIconPos = new int[6][2];
            for (int i = 0; i < 6; i++) {
                menuIconPos[i][0] = cx + around[i][0] - 11;
                menuIconPos[i][1] = cy + around[i][1] - 11;
            }
            effectFrames = new int[6][];
            // Six 16 px frames side by side in the effect sheet.
            for (int i = 0; i < 6; i++) {
                effectFrames[i] = new int[] {i * 16, 0, 16, 16};
            }
        }
        if (attackAnimA == null) {
            attackAnimA = new Animation("/ani/attackA.ani");
            attackAnimB = new Animation("/ani/attackB.ani");
            beAttackAnim = new Animation("/ani/beattack.ani");
            comboAnim = new Animation("/ani/combo.ani");
            cacheImageE = new Animation("/ani/useitem.ani");
        }
    }

    private void updateBattle() {
        // Guards every battle path until startFight has run.
        if (allies == null) {
            // no fight has been set up yet
            return;
        }
        // State 103 only plays the revive effect.
        if (screenState == 103) {
            battle.finishAndRevive();
            return;
        }
        // the texts queued meanwhile (queueText / addMessage) go to the battle log
        while (texts.size() > 0) {
            battleLog.addElement(texts.elementAt(0));
            texts.removeElementAt(0);
            logTimer = 0;
            // The shared text queue feeds the battle log, which keeps the three newest texts.
            if (battleLog.size() > 3) {
                battleLog.removeElementAt(0);
            }
        }
        showLog();
        // After the win or loss message the fight waits for its popup to close (state back to 16
        // or 34) before leaving.
        if (fightEnd != 0) {
            if (screenState == 16 || screenState == 34) {
                endFight(fightEnd);
            }
            return;
        }
        if (tutorialActive && tutorialStep == null && tutorialSteps.size() > 0 && battlePhase == 1) {
            battle.advanceMessage();
        }
        setupStep();
        if (holdStep && battlePhase == 1) {
            needsRedraw = true;
            holdStep = false;
        }
        // Sides are judged only when no action is queued and neither acting fighter is busy (state
        // 0).
        boolean idle = actionQueue.size() == 0 && (hero == null || hero.state == 0) && (target == null || target.state == 0);
        // a capture takes its monster out between two rounds (battle phase 1): an empty enemy side is checked there too
        if ((battlePhase == 2 || battlePhase == 1 && !hasLivingSide(false)) && idle && winner == 0) {
            // a fallen enemy's place is taken by the next one in reserve
            for (int i = 0; i < enemies.length; i++) {
                // A free enemy place is refilled first, one per frame, before any side is judged.
                if ((enemies[i] == null || !enemies[i].alive) && hasReserve()) {
                    currentIndex = i;
                    scrollOffset = 0;
                    battle.spawnNextEnemy();
                    return;
                }
            }
            // The party is checked before the enemies, so when both are down the fight counts as
            // lost.
            if (!isSideStanding(true)) {
                winner = -1;
                onBattleLost();
                return;
            }
            if (!isSideStanding(false)) {
                finishBattle();
                return;
            }
        }
        battle.update();
        setupStep();
        // 更换出战: once its action has played, the chosen fighter takes the place of the one that leaves
        if (battlePhase == 2 && currentTarget != null && hero != null && !swapQueued()) {
            // The swap takes effect once no swap action (kind 7) is queued: the chosen fighter
            // takes the leaving one's place, slides in from 100 and counts as having acted.
            int slot = findUnitSlot(hero, true);
            if (slot >= 0) {
                Fighter.reset(hero);
                allies[slot] = currentTarget;
                readyUnit(currentTarget);
                currentTarget.acted = true;
                allySlideX[slot] = 100;
                Fighter.setWalk(currentTarget, -1);
                hero = currentTarget;
            }
            currentTarget = null;
        }
    }

    private boolean swapQueued() {
        for (int i = 0; i < actionQueue.size(); i++) {
            if (((BattleAction) actionQueue.elementAt(i)).kind == 7) {
                return true;
            }
        }
        return false;
    }

    private boolean hasReserve() {
        // Dead units left in the reserve do not count.
        for (int i = 0; i < enemyReserve.size(); i++) {
            if (((Fighter) enemyReserve.elementAt(i)).alive) {
                return true;
            }
        }
        return false;
    }

    private void paintBattle(Graphics g) {
        if (allies == null) {
            // no fight has been set up yet
            return;
        }
        // Under a popup, the battle state it covers decides what is drawn.
        int state = screenState == 7 || screenState == 8 ? popupReturn : screenState;
        switch (state) {
            case 88:
                battle.paintSelectTarget(g);
                return;
            case 103:
                battle.paintEffect(g);
                return;
            case 17:
                battle.paintBattle(g);
                battle.paintItemMenu(g);
                return;
            case 18:
                battle.paintBattle(g);
                battle.paintItemMenu(g);
                battle.paintSwapMenu(g);
                return;
            case 19:
                battle.paintBattle(g);
                paintSkillList(g);
                return;
            default:
                battle.paintBattle(g);
                // Between rounds, with no tutorial text up, the label for the swap list shows in
                // the bottom-right corner.
                if (battlePhase == 1 && tutorialStep == null && (screenState == 16 || screenState == 34)) {
                    int h = MainCanvas.defaultFont.getHeight();
                    BitmapFont.drawOutlinedText(g, "出战", MainCanvas.screenWidth - MainCanvas.defaultFont.stringWidth("出战") - 2, MainCanvas.screenHeight - h, 0xffffff, 0);
                }
                return;
        }
    }

    private void keyBattle(int key) {
        if (allies == null) {
            // no fight has been set up yet
            return;
        }
        switch (screenState) {
            case 17:
                battle.handleItemMenu(key);
                break;
            case 18: {
                // A swap chosen in state 18 shows as a newly queued action; it uses up this
                // fighter's turn and the round starts.
                int queued = actionQueue.size();
                battle.handleConfirmMenu(key);
                if (actionQueue.size() > queued) {
                    // the swap is this fighter's action of the round
                    hero.acted = true;
                    battle.beginRound();
                }
                break;
            }
            case 19:
                battle.handleSkillMenu(key);
                break;
            case 88:
                battle.handleTargetKey(key);
                break;
            case 103:
                break;
            default:
                if (fightEnd != 0) {
                    break;
                }
                // Key -7 between rounds, outside the tutorial, opens the fighter list over the
                // current state.
                if (key == -7 && battlePhase == 1 && tutorialStep == null) {
                    // the fighter list (更换出战)
                    stateStack.addElement(screenState + "@0");
                    screenState = 17;
                    selectedIndex = 0;
                } else {
                    battle.handleCommandKey(key);
                }
                break;
        }
        // Called after every key, since a key can make a new tutorial step current.
        setupStep();
    }

    // The battle log: the last texts, shown at the top while they are new.
    private void showLog() {
        if (battleLog.size() == 0) {
            wrappedLines = null;
            return;
        }
        // A fresh array each frame; the log itself ages in updateTextScroll.
        wrappedLines = new String[battleLog.size()];
        for (int i = 0; i < wrappedLines.length; i++) {
            wrappedLines[i] = (String) battleLog.elementAt(i);
        }
    }

    // State 19: the hero's skills with their MP cost, and the description of the chosen one.
    private void paintSkillList(Graphics g) {
        javax.microedition.lcdui.Font font = MainCanvas.defaultFont;
        int fh = font.getHeight();
        int w = MainCanvas.screenWidth - 20;
        int x = 10;
        int y = 30;
        int h = fh * 7 + 16;
        drawPanelBorder(g, x, y, w, h);
        g.setColor(0xffffff);
        g.drawString("灵力 " + hero.mana + "/" + hero.maxMana, x + 8, y + 6, 0);
        // Four rows from skillScroll; a skill costing more than the current mana is greyed.
        for (int row = 0; row < 4; row++) {
            int slot = skillScroll + row;
            if (slot >= skillCount) {
                break;
            }
            int id = hero.skillSlots[slot][0];
            int ty = y + 6 + (row + 1) * fh;
            if (slot == selectedIndex) {
                g.drawImage(fingerIcon, x + 4, ty + (fh - fingerIcon.getHeight()) / 2, 0);
            }
            int cost = SkillAnim.getManaCost(id, this, hero.skillSlots[slot][1]);
            g.setColor(cost <= hero.mana ? 0xffffff : 0x909090);
            g.drawString(SkillAnim.getName(id, this), x + 20, ty, 0);
            String c = "消耗 " + cost;
            g.drawString(c, x + w - 8 - font.stringWidth(c), ty, 0);
        }
        if (selectedIndex < skillCount) {
            int id = hero.skillSlots[selectedIndex][0];
            // The description is wrapped only while displayLines is null, so it stays until
            // something else clears it.
            if (MainMenuScreen.displayLines == null) {
                MainMenuScreen.displayLines = GameUtil.wrapText(SkillAnim.getDesc(id, this, hero.skillSlots[selectedIndex][1]), w - 16, font.stringWidth("一"));
                MainMenuScreen.scrollIndex = 0;
            }
            if (MainMenuScreen.displayLines != null && MainMenuScreen.displayLines.length > 0) {
                g.setColor(0xffffff);
                GameUtil.drawColoredText(g, MainMenuScreen.displayLines[MainMenuScreen.scrollIndex], x + 8, y + 6 + 5 * fh + 4, 0, font);
            }
        }
        drawArrows(g, true, true);
    }

    // Ends the fight once its message is shown: back to the map, then the @win / @lose group, or the game over.
    private void endFight(int result) {
        int group = result == 1 ? fightWin : fightLose;
        // After a win, or a loss with its own @lose group, fallen party members stand up with 1
        // HP; a loss without one ends in game over once back on the map.
        if (result == 1 || group >= 0) {
            for (int i = 0; i < partyUnits.size(); i++) {
                Fighter u = (Fighter) partyUnits.elementAt(i);
                if (!u.alive) {
                    u.alive = true;
                    u.hp = 1;
                }
            }
        }
        // Back on the map first, so the chosen group runs there.
        returnToMap();
        if (group >= 0) {
            runEventGroup(group);
        } else if (result == -1) {
            endStory(34);
        }
    }

    // ======================= in-game menus =======================

    // The entries of the in-game menu (state 35).
    private static final String[] GAME_MENU = {"状态", "物品", "地图", "存档", "声音", "帮助", "主菜单"};
    // The three equipment sets of the SMS mall (ShopMenu.buy case 3).
    private static final String[] SET_NAMES = {"赵逍遥", "白语嫣", "林思雨"};
    /**
     * The bag is a 5 x 4 grid of 24 px cells; EquipmentMenu.rowOffset scrolls it a row at a time.
     */
    private static final int BAG_COLS = 5;
    private static final int BAG_ROWS = 4;
    private int menuSelection;
    private StatusPanel panel;
    /**
     * Items that fit the chosen equipment slot, listed in panel tab 7.
     */
    private Vector equipChoices = new Vector();
    private Vector bagList = new Vector();
    /**
     * True when the bag was opened from the fight, where OK leads to target selection instead of
     * the member list.
     */
    private boolean bagInBattle;
    private Item bagItem;
    private int memberIndex;
    private Vector shopList = new Vector();
    private int shopKind;
    private int shopSelection;

    // The in-game menu, opened by a soft key on the map.
    void openGameMenu() {
        // The map state is pushed so back (-7) returns to it.
        stateStack.addElement(screenState + "@0");
        screenState = 35;
        menuSelection = 0;
        cursorStep = 1;
    }

    // Opens shop kind 27 (equipment), 28 (items) or 29 (scrolls): the items of the shown types of that kind.
    void openShop(int kind) {
        shopList.removeAllElements();
        // Kind 27 takes enabled (equipment) types, 28 usable ones, 29 the rest; only shopVisible
        // types are listed. Kind 0 leaves the list empty, and paintMenu shows the set choice
        // instead.
        for (int t = 0; kind != 0 && t < Item.itemTypes.length; t++) {
            ItemType type = Item.itemTypes[t];
            boolean ofKind = kind == 27 ? type.enabled : kind == 28 ? type.usable : !type.enabled && !type.usable;
            for (int i = 0; ofKind && type.shopVisible && i < type.details.length; i++) {
                shopList.addElement(type.details[i]);
            }
        }
        shopKind = kind;
        shopSelection = 0;
        stateStack.addElement(screenState + "@0");
        screenState = 37;
        cursorStep = 1;
    }

    // The bag (state 33), from the in-game menu or from the battle command 物品.
    // The power of each medicine (type 0, Item.applyEffects) is its @r value.
    void openBag() {
        // Opened from anywhere but the game menu (35) counts as from the fight.
        bagInBattle = screenState != 35;
        stateStack.addElement(screenState + "@0");
        screenState = 33;
        bagItem = null;
        cursorX2 = 0;
        cursorY = 0;
        EquipmentMenu.rowOffset = 0;
        fillBag();
        // Indexed by item id: type 0 ids lie below idsPerType, so each medicine's id is its own
        // index.
        itemPower = new int[Item.idsPerType];
        for (int i = 0; i < Item.itemTypes[0].details.length; i++) {
            int id = Item.itemTypes[0].details[i].id;
            itemPower[id] = Item.getMult(id, this)[0];
        }
    }

    // What the party holds: one entry per item id of globalItems, every piece of equipment on its own.
    private void fillBag() {
        bagList.removeAllElements();
        for (int i = 0; i < globalItems.size(); i++) {
            Item item = (Item) globalItems.elementAt(i);
            // A stackable id appears once, at its first instance; equipment buckets list every
            // piece.
            if (findItem(item.id) == item) {
                bagList.addElement(item);
            }
        }
        for (int t = 0; itemBuckets != null && t < itemBuckets.length; t++) {
            if (getItemList(t) != globalItems) {
                for (int i = 0; i < itemBuckets[t].size(); i++) {
                    bagList.addElement(itemBuckets[t].elementAt(i));
                }
            }
        }
    }

    private Item findItem(int id) {
        for (int i = 0; i < globalItems.size(); i++) {
            Item item = (Item) globalItems.elementAt(i);
            if (item.id == id) {
                return item;
            }
        }
        return null;
    }

    private void openPanel(Fighter unit) {
        if (panel == null) {
            panel = new StatusPanel(this);
        }
        panelImg = GameUtil.loadImageIfNull(panelImg, "/ui/icons.png");
        battleBackground = panelImg;
        // Icons per sheet row: the sheet width in 16 px cells.
        sheetCols = panelImg.getWidth() >> 4;
        panelX = MainCanvas.screenWidth - 180 >> 1;
        panelY = MainCanvas.screenHeight - 200 >> 1;
        // Ten slot places in two rows of five, 32 px apart across and 26 down: on a 240 px screen
        // panelX is 30, so slot 6 sits at x 74, one row lower than slot 1.
        slotPositions = new int[10][2];
        for (int i = 0; i < slotPositions.length; i++) {
            slotPositions[i][0] = panelX + 12 + i % 5 * 32;
            slotPositions[i][1] = panelY + 60 + i / 5 * 26;
        }
        panel.hero = unit;
        panel.info = new Animation(DataTable.find(Fighter.unitTypes[unit.kind].imageId).path);
        panel.tab = 0;
        panel.cursor = 0;
        cursorIndex = 0;
        pressCount = 0;
        // Opening another member's panel from tab 3 replaces the shown unit without pushing a
        // second entry.
        if (screenState != 36) {
            stateStack.addElement(screenState + "@0");
        }
        screenState = 36;
    }

    // Puts the item on the unit (a weapon in the weapon slot, the rest in the slot of its type); what it wore goes back to the bag.
    void equipItem(Fighter unit, Item item) {
        // The new item leaves the bag before the old one goes back, so swapping two pieces of the
        // same type keeps both.
        int kind = Item.getGroup(item.id, this);
        Item old;
        if (Item.isWeapon(item.id, this)) {
            old = unit.weapon;
            unit.weapon = item;
        } else {
            int idx = Fighter.indexOfKind(unit, kind);
            old = unit.gear[idx];
            unit.gear[idx] = item;
        }
        consumeItem(item);
        if (old != null) {
            addItem(old);
        }
        // Cards (type 7) rebuild the lent skills; then applyEffects works out the unit's stats
        // with its gear.
        if (kind == 7) {
            applyCardEffect(unit, item, true);
        }
        Fighter.applyEffects(unit);
    }

    // The item worn in equipment slot i of the unit (the slots are the equipment types, Item.getList).
    private static Item wornItem(Fighter unit, int i) {
        // gearTypes[i] * idsPerType is the first id of that type, which is enough to ask whether
        // the type is the weapon.
        return Item.isWeapon(unit.gearTypes[i] * Item.idsPerType, instance) ? unit.weapon : unit.gear[i];
    }

    // Keys of the panel tabs 2 (equipment slots), 3 (party) and 7 (an item to wear), from StatusPanel.onKey.
    void keyPanel(int key) {
        Fighter hero = panel.hero;
        // The cursor range depends on the tab: the gear slots, the party members, or the items
        // that fit.
        int count = panel.tab == 2 ? hero.gearTypes.length : panel.tab == 3 ? activeUnits.size() : equipChoices.size();
        switch (key) {
            case -1:
            case 50:
                panel.cursor = count == 0 ? 0 : (panel.cursor + count - 1) % count;
                return;
            case -2:
            case 56:
                panel.cursor = count == 0 ? 0 : (panel.cursor + 1) % count;
                return;
            case -3:
            case 52:
            case -4:
            case 54:
                if (panel.tab != 7) {
                    // Left adds 3 modulo 4, one tab back: from tab 0, left goes to tab 3. The item
                    // list (tab 7) does not switch tabs.
                    panel.tab = (panel.tab + (key == -3 || key == 52 ? 3 : 1)) % 4;
                    panel.cursor = 0;
                }
                return;
            case -7:
                // Back from the item list puts the cursor on the slot saved in itemIndex.
                if (panel.tab == 7) {
                    panel.tab = 2;
                    panel.cursor = panel.itemIndex;
                    return;
                }
                endSelection();
                return;
            case -6:
            case -5:
            case 53:
                if (panel.tab == 3) {
                    openPanel((Fighter) activeUnits.elementAt(panel.cursor));
                } else if (panel.tab == 7) {
                    if (count > 0) {
                        equipItem(hero, (Item) equipChoices.elementAt(panel.cursor));
                    }
                    panel.tab = 2;
                    panel.cursor = panel.itemIndex;
                } else if (wornItem(hero, panel.cursor) != null) {
                    panel.bag = wornItem(hero, panel.cursor);
                    panel.labels = new String[] {"卸下装备", "丢弃装备", "返回"};
                    panel.itemIndex = 0;
                    StatusPanel.lines = GameUtil.wrapText(Item.getDescText(panel.bag, panel.bag.id, this), 150, 1);
                    panel.tab = 9;
                } else {
                    equipChoices = getItemList(hero.gearTypes[panel.cursor]);
                    panel.itemIndex = panel.cursor;
                    panel.cursor = 0;
                    panel.tab = 7;
                }
                return;
        }
    }

    private void updateMenu() {
        // Menus grow to full size in four frames.
        if (cursorStep < 5) {
            cursorStep++;
        }
        if (screenState == 36 && panel != null && panel.hero != null) {
            panel.update();
            if (panel.tab == 1) {
                // In the skills tab the panel's cursor drives the highlighted slot.
                cursorIndex = panel.cursor;
            }
        }
    }

    private void paintMenu(Graphics g) {
        int fh = MainCanvas.defaultFont.getHeight();
        int w = MainCanvas.screenWidth;
        int h = MainCanvas.screenHeight;
        switch (screenState) {
            case 35: {
                paintMap(g);
                int mw = MainCanvas.defaultFont.stringWidth("主菜单") + 60;
                int mh = GAME_MENU.length * fh + 10;
                // The game menu grows from the centre as cursorStep goes from 1 to 5.
                drawMenuList(g, GAME_MENU, (w - mw * cursorStep / 5) / 2, (h - mh * cursorStep / 5) / 2, mw * cursorStep / 5, mh * cursorStep / 5, menuSelection);
                drawArrows(g, true, true);
                return;
            }
            case 36:
                drawBackground(g);
                if (panel != null && panel.hero != null) {
                    paintPanel(g, fh);
                }
                drawArrows(g, true, true);
                return;
            case 33:
                drawBackground(g);
                paintBag(g, fh);
                drawArrows(g, true, true);
                return;
            case 37: {
                drawBackground(g);
                // Shop kind 0 is the mall's set choice; the others list names with prices and the
                // description of the chosen one.
                if (shopKind == 0) {
                    int mw = MainCanvas.defaultFont.stringWidth("赵逍遥") + 60;
                    drawMenuList(g, SET_NAMES, w - mw >> 1, h - 3 * fh - 10 >> 1, mw, 3 * fh + 10, shopSelection);
                    drawArrows(g, true, true);
                    return;
                }
                String[] names = new String[shopList.size()];
                for (int i = 0; i < names.length; i++) {
                    ItemRecord rec = (ItemRecord) shopList.elementAt(i);
                    names[i] = rec.name + "  " + Item.getPrice(rec.id, this);
                }
                drawPanelBorder(g, 10, 10, w - 20, fh + 10);
                BitmapFont.drawOutlinedText(g, "灵石 " + spiritStones, 18, 15, 0xffff00, 0);
                drawMenuList(g, names, 10, fh + 24, w - 20, h / 2 - fh - 24, shopSelection);
                if (names.length > 0) {
                    ItemRecord rec = (ItemRecord) shopList.elementAt(shopSelection);
                    paintLines(g, GameUtil.wrapText(Item.getDescText(null, rec.id, this), w - 40, 1), 10, h / 2 + 4, w - 20, h / 2 - fh - 12, 0);
                }
                drawArrows(g, true, true);
                return;
            }
        }
    }

    // A bordered box of wrapped lines, from line <first> on.
    private void paintLines(Graphics g, String[] lines, int x, int y, int w, int h, int first) {
        drawPanelBorder(g, x, y, w, h);
        int fh = MainCanvas.defaultFont.getHeight();
        // Lines are drawn while the next still fits inside the box minus its 8 px border.
        for (int i = first; lines != null && i < lines.length && (i - first + 1) * fh < h - 8; i++) {
            GameUtil.drawColoredText(g, lines[i], x + 8, y + 6 + (i - first) * fh, 0, MainCanvas.defaultFont);
        }
    }

    private void paintPanel(Graphics g, int fh) {
        Fighter hero = panel.hero;
        String[] tabs = {"属性", "技能", "装备", "队伍"};
        // Sub-tabs light their parent tab: 8 (skill description) lights skills, 7 and 9 light
        // equipment.
        int tab = panel.tab == 8 ? 1 : panel.tab == 7 || panel.tab == 9 ? 2 : panel.tab;
        drawPanelBorder(g, panelX - 4, panelY - 4, 188, 208);
        for (int i = 0; i < tabs.length; i++) {
            BitmapFont.drawOutlinedText(g, tabs[i], panelX + 8 + i * 42, panelY + 4, i == tab ? 0xffff00 : 0x8c8c8c, 0);
        }
        BitmapFont.drawOutlinedText(g, Fighter.nameOf(hero.kind) + "  LV:" + hero.level, panelX + 8, panelY + 8 + fh, 0xffffff, 0);
        int y = panelY + 14 + fh * 2;
        switch (panel.tab) {
            case 0: {
                Animation.draw(panel.info, g, panelX + 150, panelY + 70, 0, hero.actionFrame, false);
                String[] stats = {"气血 " + hero.hp + "/" + hero.maxHp, "灵气 " + hero.mana + "/" + hero.maxMana, "攻击 " + hero.attack,
                        "防御 " + hero.defense, "速度 " + hero.speed, "躲避 " + hero.dodge, "暴击 " + hero.crit};
                for (int i = 0; i < stats.length; i++) {
                    BitmapFont.drawOutlinedText(g, stats[i], panelX + 8, y + i * fh, 0xffffff, 0);
                }
                return;
            }
            case 1:
                panel.paint(g);
                // The yellow frame marks the chosen skill slot only when the hero has any skill.
                if (countActive(hero.skillSlots) > 0) {
                    g.setColor(0xffff00);
                    g.drawRect(slotPositions[cursorIndex][0] - 1, slotPositions[cursorIndex][1], 19, 19);
                }
                return;
            case 8:
                if (StatusPanel.lines == null) {
                    StatusPanel.lines = GameUtil.wrapText(SkillAnim.getDesc(hero.skillSlots[cursorIndex][0], this, hero.skillSlots[cursorIndex][1]), 150, 1);
                }
                paintLines(g, StatusPanel.lines, panelX, y, 180, 196 - y + panelY, StatusPanel.scroll);
                return;
            case 3:
                for (int i = 0; i < activeUnits.size(); i++) {
                    Fighter u = (Fighter) activeUnits.elementAt(i);
                    BitmapFont.drawOutlinedText(g, Fighter.nameOf(u.kind) + "  LV:" + u.level, panelX + 8, y + i * fh, i == panel.cursor ? 0xffff00 : 0xffffff, 0);
                }
                return;
            case 7: {
                String[] names = new String[equipChoices.size()];
                for (int i = 0; i < names.length; i++) {
                    Item item = (Item) equipChoices.elementAt(i);
                    names[i] = Item.getName(item, item.id, this);
                }
                drawMenuList(g, names.length == 0 ? new String[] {"无"} : names, panelX, y, 180, 196 - y + panelY, panel.cursor);
                return;
            }
            default:
                for (int i = 0; i < hero.gearTypes.length; i++) {
                    Item item = wornItem(hero, i);
                    String text = Item.getTypeName(hero.gearTypes[i]) + ": " + (item == null ? "无" : Item.getName(item, item.id, this));
                    BitmapFont.drawOutlinedText(g, text, panelX + 8, y + i * fh, i == panel.cursor && panel.tab == 2 ? 0xffff00 : 0xffffff, 0);
                }
                if (panel.tab == 9) {
                    paintLines(g, StatusPanel.lines, panelX, y + hero.gearTypes.length * fh + 4, 180, 196 - y + panelY - hero.gearTypes.length * fh - 4, StatusPanel.scroll);
                    drawMenuList(g, panel.labels, panelX + 90, y, 90, 3 * fh + 10, panel.itemIndex);
                }
                return;
        }
    }

    private void paintBag(Graphics g, int fh) {
        int w = MainCanvas.screenWidth;
        int x = w - BAG_COLS * 24 >> 1;
        drawPanelBorder(g, x - 8, 8, BAG_COLS * 24 + 16, BAG_ROWS * 24 + 16);
        for (int i = 0; i < BAG_COLS * BAG_ROWS; i++) {
            // n is the list index of the cell: rowOffset whole rows are skipped.
            int n = EquipmentMenu.rowOffset * BAG_COLS + i;
            int cx = x + i % BAG_COLS * 24;
            int cy = 16 + i / BAG_COLS * 24;
            g.setColor(0x2c4a8a);
            g.drawRect(cx, cy, 22, 22);
            if (n < bagList.size()) {
                Item item = (Item) bagList.elementAt(n);
                Image img = Item.getImage(item.id, this);
                int icon = Item.getIconIndex(item.id, this);
                // The icon sheet is read in 16 px cells: with 8 icons a row, icon 19 is cut from
                // (48, 32).
                int cols = img.getWidth() >> 4;
                GameUtil.drawClippedImage(g, img, icon % cols << 4, icon / cols << 4, 16, 16, 0, cx + 3, cy + 3, 0);
                // Only stackable items show their count.
                if (getItemList(item.id / Item.idsPerType) == globalItems) {
                    BitmapFont.drawOutlinedText(g, String.valueOf(countItem(item.id)), cx + 14, cy + 12, 0xffffff, 0);
                }
            }
            if (i == cursorY * BAG_COLS + cursorX2) {
                g.setColor(0xffff00);
                g.drawRect(cx - 1, cy - 1, 24, 24);
            }
        }
        int y = BAG_ROWS * 24 + 30;
        Item item = selectedBagItem();
        if (item != null) {
            paintLines(g, GameUtil.wrapText(Item.getName(item, item.id, this) + "&" + Item.getDescText(item, item.id, this), w - 40, 1), 10, y, w - 20, MainCanvas.screenHeight - y - fh - 6, 0);
        }
        // While an item waits for a member, the party list with HP covers the grid.
        if (bagItem != null) {
            String[] names = new String[activeUnits.size()];
            for (int i = 0; i < names.length; i++) {
                Fighter u = (Fighter) activeUnits.elementAt(i);
                names[i] = Fighter.nameOf(u.kind) + " " + u.hp + "/" + u.maxHp;
            }
            int mw = w * 2 / 3;
            drawMenuList(g, names, w - mw >> 1, 40, mw, names.length * fh + 10, memberIndex);
        }
    }

    private Item selectedBagItem() {
        // The cursor counts screen rows, so the scroll offset is added back.
        int n = (EquipmentMenu.rowOffset + cursorY) * BAG_COLS + cursorX2;
        return n < bagList.size() ? (Item) bagList.elementAt(n) : null;
    }

    private void keyMenu(int key) {
        // OK here is -6, -5 or 53; up and down also take the digit keys 2 and 8.
        boolean ok = key == -6 || key == -5 || key == 53;
        boolean up = key == -1 || key == 50;
        boolean down = key == -2 || key == 56;
        switch (screenState) {
            case 35:
                if (up || down) {
                    // The selection wraps: up from the first entry goes to the last.
                    menuSelection = (menuSelection + (up ? GAME_MENU.length - 1 : 1)) % GAME_MENU.length;
                } else if (key == -7) {
                    popState();
                } else if (ok) {
                    selectGameMenu();
                }
                return;
            case 36:
                panel.onKey(key);
                return;
            case 33:
                keyBag(key, ok, up, down);
                return;
            case 37:
                int count = shopKind == 0 ? SET_NAMES.length : shopList.size();
                if ((up || down) && count > 0) {
                    shopSelection = (shopSelection + (up ? count - 1 : 1)) % count;
                } else if (key == -7) {
                    popState();
                } else if (ok && shopKind == 0) {
                    // The chosen set goes to ShopMenu before the shop state is left, and the
                    // purchase runs after popState so it starts from the state beneath.
                    ShopMenu.equipmentSet = shopSelection;
                    ShopMenu.equipmentChosen = true;
                    popState();
                    shop.buy(3, this);
                } else if (ok && count > 0) {
                    buyItem((ItemRecord) shopList.elementAt(shopSelection));
                }
                return;
        }
    }

    private void selectGameMenu() {
        switch (menuSelection) {
            case 0:
                openPanel((Fighter) activeUnits.elementAt(0));
                return;
            case 1:
                openBag();
                return;
            case 2:
                openWorldMap(0);
                return;
            case 3:
                // Saves at once and confirms in a popup.
                new GameSaver(this, canvas).saveGame(true);
                queueDialog("保存完毕", null);
                return;
            case 4:
                MainMenuScreen.showSoundMenu(screenState);
                return;
            case 5:
                MainMenuScreen.showHelp(canvas);
                return;
            default:
                // The same canvas ids that endStory uses for a lost game.
                canvas.currentId = 0x15;
                canvas.nextState = 5;
                return;
        }
    }

    private void keyBag(int key, boolean ok, boolean up, boolean down) {
        if (bagItem != null) {
            int count = activeUnits.size();
            if (up || down) {
                // The member choice wraps like the other lists.
                memberIndex = (memberIndex + (up ? count - 1 : 1)) % count;
            } else if (key == -7) {
                bagItem = null;
            } else if (ok) {
                Fighter unit = (Fighter) activeUnits.elementAt(memberIndex);
                // Usable items act on the member and are used up; anything else is worn.
                if (Item.getUsable(bagItem.id, this)) {
                    Item.applyEffects(bagItem, this, new Fighter[] {unit});
                    consumeItem(bagItem);
                } else {
                    equipItem(unit, bagItem);
                }
                bagItem = null;
                // The bag is rebuilt so used or worn items leave the grid.
                fillBag();
            }
            return;
        }
        switch (key) {
            case -7:
                popState();
                return;
            case -3:
            case 52:
                cursorX2 = (cursorX2 + BAG_COLS - 1) % BAG_COLS;
                return;
            case -4:
            case 54:
                cursorX2 = (cursorX2 + 1) % BAG_COLS;
                return;
        }
        if (up) {
            // Up on the top row and down on the bottom row scroll the grid instead, down only
            // while rows remain below.
            if (cursorY > 0) {
                cursorY--;
            } else if (EquipmentMenu.rowOffset > 0) {
                EquipmentMenu.rowOffset--;
            }
        } else if (down) {
            if (cursorY < BAG_ROWS - 1) {
                cursorY++;
            } else if ((EquipmentMenu.rowOffset + BAG_ROWS) * BAG_COLS < bagList.size()) {
                EquipmentMenu.rowOffset++;
            }
        } else if (ok) {
            Item item = selectedBagItem();
            if (item == null) {
                return;
            }
            if (bagInBattle) {
                if (Item.getUsable(item.id, this)) {
                    itemChoice.item = item;
                    // Items 14 to 22 open target choice mode 2 with the flag set; other usable
                    // items open mode 3.
                    getBattleScreen().enterTargetSelect(item.id >= 14 && item.id <= 22 ? 2 : 3, item.id >= 14 && item.id <= 22);
                }
            } else if (Item.getUsable(item.id, this) || Item.isEquipment(item.id, this)) {
                // On the map only usable or wearable items go on to the member choice.
                bagItem = item;
                memberIndex = 0;
            }
        }
    }

    // Buys one item: its price in spirit stones; too few stones offers the paid top-up.
    private void buyItem(ItemRecord rec) {
        int price = Item.getPrice(rec.id, this);
        // Two passes: without enough stones the first press asks; if the answer is OK, keyConfirm
        // sets confirmPending and passes the key back, the shop (state 37 again) calls this once
        // more and the top-up opens.
        if (spiritStones < price) {
            if (!confirmPending) {
                showConfirm("灵石不够，是否兑换灵石？");
                return;
            }
            confirmPending = false;
            ShopMenu.buySpiritStones(this);
            return;
        }
        // Stones are paid before the new item is added.
        spiritStones -= price;
        addItem(createItem(rec.id));
        showMessage("购买了" + rec.name, null);
    }

    // ======================= world map and ending =======================

    // Travelling over the world map, a held key goes on acting each frame until it is let go (MiniMap lets go of OK, back and 0).
    private boolean travelling;
    /**
     * The key held on the world map, 0 when none; keyReleased clears it.
     */
    private int heldKey;

    // The world map: mode 0 to look, mode 1 to travel.
    void openWorldMap(int mode) {
        // The bar image is loaded before the world map is entered.
        barImg = GameUtil.loadImageIfNull(barImg, "/ui/bar.png");
        travelling = mode == 1;
        MiniMap.enter(this, lastSlot, 0, mode, -1, 2);
    }

    // The story ends (GAME_WIN 33, END 98) or is lost (GAME_OVER 34): back to the main menu.
    void endStory(int code) {
        // A lost game goes to one canvas id and next state, a won or finished story to the other
        // pair.
        canvas.currentId = code == 34 ? 0x15 : 0x51;
        canvas.nextState = (byte) (code == 34 ? 5 : 1);
    }

    // ======================= drawing helpers =======================

    // A popup panel: dark blue body with a light double frame.
    static void drawPanelBorder(Graphics g, int x, int y, int w, int h) {
        // The inner frame sits 2 px inside the outer one.
        g.setColor(0x1c2f5c);
        g.fillRect(x, y, w, h);
        g.setColor(0xd7c38a);
        g.drawRect(x, y, w - 1, h - 1);
        g.setColor(0x7a6a3d);
        g.drawRect(x + 2, y + 2, w - 5, h - 5);
    }

    static void drawPanelFrame(Graphics g, int x, int y, int w, int h) {
        g.setColor(0xd7c38a);
        g.drawRect(x, y, w - 1, h - 1);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
    }

    // The soft-key labels in the bottom corners: OK on the left, back on the right.
    static void drawArrows(Graphics g, boolean left, boolean right) {
        int h = MainCanvas.defaultFont.getHeight();
        int y = MainCanvas.screenHeight - h;
        if (left) {
            BitmapFont.drawOutlinedText(g, "确定", 2, y, 0xffffff, 0);
        }
        if (right) {
            BitmapFont.drawOutlinedText(g, "返回", MainCanvas.screenWidth - MainCanvas.defaultFont.stringWidth("返回") - 2, y, 0xffffff, 0);
        }
    }

    static void drawLoading(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        g.setColor(0xffffff);
        String text = "Loading...";
        g.drawString(text, MainCanvas.screenWidth - MainCanvas.defaultFont.stringWidth(text) >> 1, MainCanvas.screenHeight >> 1, 0);
    }

    // ======================= message popups =======================

    // A message in a popup (state 7); it closes by a key or after a while.
    static void queueDialog(String text, Object unused) {
        // Both kinds of message open the same timed popup.
        openPopup(text, 7);
    }

    static void showMessage(String text, Animation unused) {
        openPopup(text, 7);
    }

    // A yes/no question (state 8): OK sets confirmPending and hands the key back to the screen that asked.
    static void showQuestion(String text) {
        openPopup(text, 8);
    }

    static void showConfirm(String text) {
        showQuestion(text);
    }

    private static void openPopup(String text, int state) {
        // popupReturn is saved only when no popup is up, so a popup replacing another still
        // returns to the screen under both.
        if (screenState != 7 && screenState != 8) {
            popupReturn = screenState;
        }
        popupText = text;
        popupLines = null;
        popupTimer = 0;
        cursorStep = 1;
        screenState = state;
    }

    private static void closePopup() {
        popupText = null;
        popupLines = null;
        screenState = popupReturn;
    }

    static void advanceDialog() {
        // A message closes by itself after 50 frames.
        if (++popupTimer > 50) {
            closePopup();
        }
    }

    static void advanceFade() {
        if (cursorStep < 5) {
            cursorStep++;
        }
    }

    private void keyConfirm(int key) {
        switch (key) {
            case -6:
            case -5:
            case 53:
                closePopup();
                // confirmPending is set after closing, so the key passed on reaches the asking
                // screen with the answer known.
                confirmPending = true;
                canvas.screen.keyPressed(key);
                return;
            case -7:
                closePopup();
                confirmPending = false;
                // Cancel in a fight also takes back the command count.
                if (screenState == 16 || screenState == 34) {
                    actionCount--; // the fight's question (逃跑) was counted as a command
                }
                return;
        }
    }

    static void drawHelpOverlay(Graphics g) {
        if (popupText == null) {
            return;
        }
        int w = MainCanvas.screenWidth - 40;
        int fh = MainCanvas.defaultFont.getHeight();
        if (popupLines == null) {
            // Wrapped once per popup; openPopup clears popupLines for the next text.
            popupLines = GameUtil.wrapText(popupText, w - 16, MainCanvas.defaultFont.stringWidth("一"));
            if (popupLines == null) {
                popupLines = new String[0];
            }
        }
        int h = popupLines.length * fh + 16;
        int x = 20;
        // Centred vertically by its line count.
        int y = MainCanvas.screenHeight - h >> 1;
        drawPanelBorder(g, x, y, w, h);
        for (int i = 0; i < popupLines.length; i++) {
            g.setColor(0xffffff);
            GameUtil.drawColoredText(g, popupLines[i], x + 8, y + 8 + i * fh, 0, MainCanvas.defaultFont);
        }
        // The back label shows only for a question.
        drawArrows(g, true, screenState == 8);
    }
    // ======================= map =======================

    static int toPixelX(int col) {
        // The centre pixel of a tile: with 16 px tiles, column 3 is at 56.
        return col * TileMap.tileWidth + (TileMap.tileWidth >> 1);
    }

    static int toPixelY(int row) {
        return row * TileMap.tileHeight + (TileMap.tileHeight >> 1);
    }

    // The save keeps the camera point (the hero) as it is: GameSaver reads it straight back into cameraX/Y.
    static int toStoredX(int x) {
        return x;
    }

    static int toStoredY(int y) {
        return y;
    }

    static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Edges that only touch do not overlap: (0, 0, 16, 16) and (16, 0, 16, 16) give 16 < 16,
        // false.
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    static Unit[] appendUnit(Unit[] list, Role unit, boolean front) {
        // A null list gives a one-element array; front puts the unit first and shifts the rest
        // right.
        Unit[] out = new Unit[list == null ? 1 : list.length + 1];
        int n = out.length - 1;
        for (int i = 0; i < n; i++) {
            out[front ? i + 1 : i] = list[i];
        }
        out[front ? 0 : n] = unit;
        return out;
    }

    static void repaintDisplay() {
        canvas.repaint();
        canvas.serviceRepaints();
    }

    // Frees the map's tile images and the loaded walking sprites (the world map needs the room).
    static void clearCaches() {
        // Each tile definition's animation is cleared and dropped; animOf loads it again when next
        // asked.
        if (instance != null && instance.map != null) {
            instance.map.unloadImages();
        }
        for (int i = 0; tileDefs != null && i < tileDefs.length; i++) {
            Animation.clear(tileDefs[i].animation);
            tileDefs[i].animation = null;
        }
        System.gc();
    }

    // The camera back on the hero.
    static void resetView() {
        if (instance != null && instance.player != null) {
            instance.cameraX = instance.player.posX;
            instance.cameraY = instance.player.posY;
        }
    }

    // After a trip over the world map: the hero stands and takes keys again, the camera on him.
    static void resumeState() {
        instance.walkDir = NO_WALK;
        instance.inputLocked = false;
        Role.animateFacing(instance.player);
        resetView();
    }

    // The event that a role was acting out is done.
    static void finishEvent(ScriptEvent box) {
        // A null event is ignored.
        if (box != null) {
            box.finished = true;
        }
    }

    // SET_MONSTER_ITEM_ARRAY (and its saved copy): monster id drops "item&chance,item&chance..." from now on.
    static void setRulesFromString(int id, String rules) {
        Vector drops = new Vector();
        // Worked example: "12&30,15&5" becomes {12, 30} and {15, 5}; a piece without '&' is
        // skipped. The parsed table replaces the monster type's drops.
        for (int from = 0; from < rules.length(); ) {
            int end = rules.indexOf(",", from);
            if (end == -1) {
                end = rules.length();
            }
            int amp = rules.indexOf("&", from);
            if (amp != -1 && amp < end) {
                drops.addElement(new int[] {Integer.parseInt(rules.substring(from, amp)), Integer.parseInt(rules.substring(amp + 1, end))});
            }
            from = end + 1;
        }
        int[][] grid = new int[drops.size()][];
        drops.copyInto(grid);
        Fighter.unitTypes[id].drops = grid;
    }

    void initParticles(int kind, Object unused) {
        // Kind 0 removes the weather; any other kind makes 30 particles at random places, rain
        // falling from 6 px a frame up and other kinds from 1 px up.
        weather = kind;
        if (kind == 0) {
            particles = null;
            return;
        }
        particles = new int[30][3];
        for (int i = 0; i < particles.length; i++) {
            particles[i][0] = GameUtil.nextRandom(random, MainCanvas.screenWidth);
            particles[i][1] = GameUtil.nextRandom(random, MainCanvas.screenHeight);
            particles[i][2] = kind == 1 ? 6 + GameUtil.nextRandom(random, 3) : 1 + GameUtil.nextRandom(random, 2);
        }
    }

    // The walking sprite of a role: its man.txt entry (@objID) names the mapman.txt .ani.
    Animation animOf(Unit unit) {
        // Two lookups: the man.txt row at objId gives mapManId, the index of the tile definition
        // naming the .ani; it is loaded on first use and kept there.
        AnimRef ref = tileDefs[manDefs[unit.objId].mapManId];
        if (ref.animation == null) {
            ref.animation = new Animation(ref.name);
        }
        return ref.animation;
    }

    // The animation a role plays in behaviour 10 / 12 (MOTION, SET_ANI_PLAY).
    Animation getAnimation(int level) {
        return yanwuAnimation;
    }

    // Non-zero when the ground is closed. Two callers ask it two ways:
    // Role with (facing, step, posX, posY) of the role itself: its footprint one step further;
    // PathFinder with (x, y, w, h): that pixel rectangle.
    // A tile is closed when its mapValue.txt walk value is not 0 (1); a shown role closes its footprint (2).
    int isBlocked(int x, int y, int w, int h, Unit self) {
        // Role form: x is the facing and y the step, recognised by w and h equal to the unit's
        // position. The footprint one step on becomes the rectangle: facing 1 with step 4 tests
        // the box 4 px right of where the role stands.
        if (self != null && w == self.posX && h == self.posY) {
            Bounds fb = Animation.getSpriteRect(animOf(self), self.action, self.actionFrame);
            int px = self.posX + (x == 1 ? y : x == -1 ? -y : 0);
            int py = self.posY + (x == 2 ? y : x == 0 ? -y : 0);
            x = px + fb.offsetX;
            y = py + fb.offsetY;
            w = fb.width;
            h = fb.height;
        }
        int tw = TileMap.tileWidth;
        int th = TileMap.tileHeight;
        // Every tile the rectangle touches is tested on every layer: with 16 px tiles, x 30 and
        // width 10 cover columns 1 and 2; indices are clamped to the map.
        for (int c = Math.max(0, x / tw); c <= (x + w - 1) / tw && c < map.cols; c++) {
            for (int r = Math.max(0, y / th); r <= (y + h - 1) / th && r < map.rows; r++) {
                for (int l = 0; l < map.tiles.length; l++) {
                    // Tiles are reported before roles, so a wall gives 1 even where a role also
                    // stands.
                    if (map.getTile(map.tiles[l][c][r]) != 0) {
                        return 1;
                    }
                }
            }
        }
        for (int i = -1; i < actors.length; i++) {
            Role u = i < 0 ? player : (Role) actors[i];
            // The hero and the roles in actors are tested, except the asking unit itself and
            // hidden roles; units and followers are not.
            if (u != self && u != null && shown(u)) {
                Bounds ub = Animation.getSpriteRect(animOf(u), u.action, u.actionFrame);
                if (rectsOverlap(x, y, w, h, u.posX + ub.offsetX, u.posY + ub.offsetY, ub.width, ub.height)) {
                    return 2;
                }
            }
        }
        return 0;
    }

    boolean isInsideMap(int x, int y) {
        // Pixel bounds of the map; false while no map is loaded.
        return map != null && x >= 0 && y >= 0 && x < map.cols * TileMap.tileWidth && y < map.rows * TileMap.tileHeight;
    }

    // The camera point moves with the one it follows; the view keeps it centred inside the map.
    void scrollUp(int d) {
        cameraY -= d;
    }

    void scrollDown(int d) {
        cameraY += d;
    }

    void scrollLeft(int d) {
        cameraX -= d;
    }

    void scrollRight(int d) {
        cameraX += d;
    }

    // A role (by @objID) ended a scripted walk at x, y on map id: kept in eventLog ("#obj&map&x&y;", saved)
    // so that it stands there when the map is loaded again.
    void recordEvent(int obj, int x, int y, int id) {
        // An earlier entry for the same role and map is cut out first, so each keeps one entry, at
        // the end of the log.
        String key = "#" + obj + "&" + id + "&";
        int at = eventLog.indexOf(key);
        if (at != -1) {
            eventLog = eventLog.substring(0, at) + eventLog.substring(eventLog.indexOf(";", at) + 1);
        }
        eventLog = eventLog + key + x + "&" + y + ";";
    }

    // A role has finished what an event made it do: the event that waited on it may go on.
    void endRoleWait() {
        // gameState 0 tells the waiting event the role is done.
        gameState = 0;
    }

    // Travel from the world map: scene id, hero at x, y (pixels) facing dir.
    void moveTo(int scene, int x, int y, int dir) {
        changeMap(scene, x, y, dir);
    }

    // Lets one frame be drawn.
    void waitForFrame() {
        repaintDisplay();
    }

    void setSuspended(boolean b) {
        isPaused = b;
    }

    // Loads again the walking sprites of everyone on the map after clearCaches.
    void buildObjectCache() {
        // Loads the sprites of the hero, roles, units and followers again, since clearCaches
        // dropped them.
        animOf(player);
        for (int i = 0; i < actors.length; i++) {
            animOf(actors[i]);
        }
        for (int i = 0; i < units.length; i++) {
            animOf(units[i]);
        }
        for (int i = 0; i < followers.size(); i++) {
            animOf((Unit) followers.elementAt(i));
        }
    }

    // A role (man id) that follows the hero (ADD_FOLLOW_NPC, restored by GameSaver), placed at x, y facing dir.
    void addFollower(int id, int x, int y, int dir, int kind) {
        // The man id serves as both Role ids; the follower faces dir at once.
        Role f = new Role(this, x, y, 0, moveSpeed, id, id, 1);
        f.facing = dir;
        Role.animateFacing(f);
        followers.addElement(f);
    }

    // Story flags kept in status (saved): "*id&" chest opened, "#id&" behaviour deleted (DEL_EVENT),
    // "$id&" role removed (DEL_ROLL), "%id_map&" role removed on map map (DEL_MAP_ROLE).
    boolean isRoleRemoved(int id) {
        // Marks are searched as whole tokens ending in '&', so id 1 does not match "$12&".
        return status.indexOf("$" + id + "&") != -1;
    }

    boolean isRoleRemovedOnMap(int id, int mapId) {
        return status.indexOf("%" + id + "_" + mapId + "&") != -1;
    }

    boolean isBehaviourDeleted(int id) {
        return status.indexOf("#" + id + "&") != -1;
    }

    // The behaviour a role or area runs now: the first of its groups not deleted, or null.
    Vector findUnlocked(Vector groups) {
        // Groups are tried in order; element 0 of each is its id as text.
        for (int i = 0; groups != null && i < groups.size(); i++) {
            Vector group = (Vector) groups.elementAt(i);
            if (!isBehaviourDeleted(Integer.parseInt((String) group.elementAt(0)))) {
                return group;
            }
        }
        return null;
    }

    // ======================= script events =======================

    // Carries out one event (codes: MapScriptLoader.createEvent). Instant ones end here (used = true);
    // the ones that wait end in tickEvent (timers, moves) or keyEvents (OK, choice, key).
    void handleEvent(ScriptEvent event) {
        // While a tutorial fight runs, no map event is carried out.
        if (tutorialActive) {
            // the battle tutorial's boxes (tutorialStep) are driven by the battle itself
            return;
        }
        Task t = event instanceof Task ? (Task) event : null;
        Command c = event instanceof Command ? (Command) event : null;
        // Instant by default; events that wait set finished back to false.
        event.finished = true;
        switch (event.value) {
            case 0:
                // A dialog with no speaker is spoken by the chain's owner.
                if (c.target == null) {
                    c.target = chainOwner;
                }
                // The speaker turns to the hero along the axis where they are farther apart.
                if (c.turnToSpeaker && c.target != null && c.target != player && player != null) {
                    int dx = player.posX - c.target.posX;
                    int dy = player.posY - c.target.posY;
                    face(c.target, Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? 1 : -1) : (dy > 0 ? 2 : 0));
                }
                event.finished = false;
                return;
            case 1:
            case 2:
                movieOn = event.value == 1;
                return;
            case 3:
            case 6:
            case 15:
            case 59:
            case 61:
            case 62:
            case 65:
            case 94:
            case 95:
            case 99:
            case 107:
                // Only a camera pan (6) marks the camera for return to the hero when the chain
                // ends.
                eventCamera |= event.value == 6;
                event.finished = false;
                return;
            case 4: {
                StageChangeEvent b = (StageChangeEvent) event;
                changeMap(b.stage, b.x, b.y, b.dir);
                return;
            }
            case 5:
            case 16:
                queueDialog(c.text, null);
                return;
            case 8:
            case 9:
                // 8 starts the shake and lasts 16 frames in tickEvent; the shake itself keeps
                // going until event 9 turns it off.
                quakeOn = event.value == 8;
                event.finished = event.value == 9;
                return;
            case 10:
            case 12:
            case 18:
            case 56:
            case 69:
            case 108:
                event.finished = false;
                return;
            case 11:
                // The behaviour is marked deleted, and every owner's current behaviour is looked
                // up again so the next one takes over.
                status += "#" + t.count + "&";
                for (int i = -1; i < actors.length + hitBoxes.size(); i++) {
                    Unit u = i < 0 ? (Unit) player : i < actors.length ? actors[i] : (Unit) hitBoxes.elementAt(i - actors.length);
                    if (u != null) {
                        u.cmdQueue = findUnlocked(u.groups);
                    }
                }
                return;
            case 13:
                if (t.target instanceof Role) {
                    // The old motion is kept in savedMotion and the animation restarts at delay 0.
                    t.target.savedMotion = t.target.motion;
                    t.target.motion = t.count;
                    t.target.delay = 0;
                }
                return;
            case 14:
                face(t.target, t.count);
                return;
            case 19:
                openWorldMap(0);
                return;
            case 20:
                addItem(createItem(t.count));
                queueText("获得 " + Item.getName(null, t.count, this));
                return;
            case 21:
                // A quest already held, open or done, is not added twice; the text shows only when
                // locked is set.
                if (findTask(t.count) == null) {
                    taskList.addElement(new Quest(this, t.count));
                    if (t.locked) {
                        queueText("接受任务：" + Quest.getNameById(t.count, this));
                    }
                }
                return;
            case 22:
                if (t.target != null) {
                    t.target.posX = t.width;
                    t.target.posY = t.height;
                    face(t.target, t.count);
                    if (t.target == player) {
                        // When the hero is placed, the camera jumps with him.
                        cameraX = t.width;
                        cameraY = t.height;
                    }
                }
                return;
            case 24:
                openWorldMap(1);
                return;
            case 25:
            case 30:
            case 55:
                removeItem(t.count);
                // 25 and 55 remove one item of the id, 30 every one of them.
                while (event.value == 30 && countItem(t.count) > 0) {
                    removeItem(t.count);
                }
                return;
            case 26:
            case 44: {
                Quest task = findTask(t.count);
                if (task != null) {
                    // Fame and the message come only the first time; 26 also closes the quest for
                    // good, moving it to the end of the done list.
                    if (!task.finished) {
                        fame += Quest.getFameById(t.count, this);
                        queueText("完成任务：" + Quest.getNameById(t.count, this));
                    }
                    task.finished = true;
                    if (event.value == 26) {
                        task.allFinished = true;
                        taskList.removeElement(task);
                        doneTaskList.removeElement(task);
                        doneTaskList.addElement(task);
                    }
                }
                return;
            }
            case 27:
            case 28:
            case 29:
                openShop(event.value);
                return;
            case 31:
            case 48:
                // This event never takes money below zero.
                spiritStones = Math.max(0, spiritStones + (event.value == 31 ? t.count : -t.count));
                queueText((event.value == 31 ? "获得灵石 " : "失去灵石 ") + t.count);
                return;
            case 32:
            case 40:
                // Every party member returns to full HP and MP, fallen ones too.
                for (int i = 0; i < activeUnits.size(); i++) {
                    Fighter u = (Fighter) activeUnits.elementAt(i);
                    u.alive = true;
                    u.hp = u.maxHp;
                    u.mana = u.maxMana;
                }
                return;
            case 33:
            case 34:
                endStory(event.value);
                return;
            case 35:
                // The @yes and @no groups wait in returnState and returnIndex until
                // finishActivation picks one.
                returnState = t.width;
                returnIndex = t.height;
                returnMode = 35;
                ShopMenu.activateOnce(this, 0);
                return;
            case 36: {
                Fighter u = t.fighter;
                if (u != null) {
                    // Gear ids in order weapon, then three gear slots; an id of 0 or less leaves
                    // that slot as it is.
                    int[] gear = {t.weaponId, t.armorId, t.armor1Id, t.armor2Id};
                    for (int i = 0; i < gear.length; i++) {
                        if (gear[i] > 0 && i == 0) {
                            u.weapon = createItem(gear[i]);
                        } else if (gear[i] > 0 && u.gear != null && i - 1 < u.gear.length) {
                            u.gear[i - 1] = createItem(gear[i]);
                        }
                    }
                    activeUnits.addElement(u);
                    queueText("获得 " + nameOf(u, false));
                }
                return;
            }
            case 37:
                // GOTO drops what was left of the chain before running the target group.
                pendingEvents.removeAllElements();
                runEventGroup(t.count);
                return;
            case 38:
                // visible makes the fight fixed; a fight is a tutorial when locked is clear.
                startFight(t.items, t.width, t.height, t.visible, !t.locked);
                return;
            case 105:
                startFight(null, -1, -1, false, false);
                return;
            case 39:
                screenState = t.count;
                return;
            case 41:
                changeMap(t.count, player.posX, player.posY, player.facing);
                return;
            case 42:
            case 46:
            case 57:
            case 75: {
                int n = 0;
                boolean all = true;
                for (int i = 0; i < activeUnits.size(); i++) {
                    Fighter u = (Fighter) activeUnits.elementAt(i);
                    // 42: some member of kind count; 46: some member of level count or more; 57:
                    // at least count members; 75: every member of level count or more, true for an
                    // empty party. The yes group (width) or the no group (height) then runs.
                    n += event.value == 42 ? (u.kind == t.count ? 1 : 0) : event.value == 46 ? (u.level >= t.count ? 1 : 0) : 1;
                    all &= u.level >= t.count;
                }
                boolean yes = event.value == 57 ? n >= t.count : event.value == 75 ? all : n > 0;
                runEventGroup(yes ? t.width : t.height);
                return;
            }
            case 43:
            case 73:
                // Walked backwards so removing one does not skip the next; 73 keeps the fighter
                // for event 74.
                for (int i = activeUnits.size() - 1; i >= 0; i--) {
                    Fighter u = (Fighter) activeUnits.elementAt(i);
                    if (u.kind == t.count) {
                        activeUnits.removeElementAt(i);
                        if (event.value == 73) {
                            removedMonsters.addElement(u);
                        }
                    }
                }
                return;
            case 74:
                for (int i = removedMonsters.size() - 1; i >= 0; i--) {
                    Fighter u = (Fighter) removedMonsters.elementAt(i);
                    if (u.kind == t.count) {
                        removedMonsters.removeElementAt(i);
                        activeUnits.addElement(u);
                    }
                }
                return;
            case 45:
                taskList.removeElement(findTask(t.count));
                doneTaskList.removeElement(findTask(t.count));
                return;
            case 47:
                runEventGroup(spiritStones >= t.count ? t.width : t.height);
                return;
            case 49:
                // Everyone but the first member leaves.
                while (activeUnits.size() > 1) {
                    activeUnits.removeElementAt(1);
                }
                return;
            case 53:
                runEventGroup(fame >= t.count ? t.width : t.height);
                return;
            case 54:
                runEventGroup(countItem(t.count) > 0 ? t.width : t.height);
                return;
            case 76:
                // Branches on holding at least height pieces of item width; offsetX and offsetY
                // are the yes and no groups.
                runEventGroup(countItem(t.width) >= t.height ? t.offsetX : t.offsetY);
                return;
            case 79:
            case 80: {
                boolean all = true;
                // 79 only checks that every listed item is held in its amount; 80 takes those
                // amounts away without branching.
                for (int i = 0; i < t.values.length; i++) {
                    all &= countItem(t.values[i]) >= t.extraValues[i];
                    for (int n = 0; event.value == 80 && n < t.extraValues[i]; n++) {
                        removeItem(t.values[i]);
                    }
                }
                if (event.value == 79) {
                    runEventGroup(all ? t.width : t.height);
                }
                return;
            }
            case 58:
                // Quests, stackable items, story flags, money and fame are cleared; equipment
                // buckets and the party stay.
                taskList.removeAllElements();
                doneTaskList.removeAllElements();
                globalItems.removeAllElements();
                status = "";
                spiritStones = 0;
                fame = 0;
                return;
            case 60:
                // A count of 1 shows the role, anything else hides it.
                if (t.target instanceof Role) {
                    ((Role) t.target).removed = t.count != 1;
                }
                return;
            case 63:
            case 64:
                initParticles(event.value == 63 ? t.count : 0, null);
                return;
            case 66:
                if (t.target != null) {
                    t.target.objId = t.count;
                }
                return;
            case 67:
                if (c.target != null) {
                    heads.put(c.target, c.text);
                }
                return;
            case 68:
                extraList.addElement(c.value2 + "*" + c.text);
                setRulesFromString(c.value2, c.text);
                return;
            case 70:
            case 71:
            case 77:
            case 78: {
                // 70 and 71 use "$id&" marks, 77 and 78 "%id_map&" marks; 70 and 77 add one if
                // absent, 71 and 78 remove it. Every role's visibility is then read back from the
                // flags.
                String mark = event.value < 72 ? "$" + t.count + "&" : "%" + t.width + "_" + t.height + "&";
                int at = status.indexOf(mark);
                if (event.value == 70 || event.value == 77) {
                    status += at == -1 ? mark : "";
                } else if (at != -1) {
                    status = status.substring(0, at) + status.substring(at + mark.length());
                }
                for (int i = 0; i < actors.length; i++) {
                    if (actors[i] instanceof Role) {
                        ((Role) actors[i]).removed = isRoleRemoved(actors[i].roleId);
                        ((Role) actors[i]).removedOnMap = isRoleRemovedOnMap(actors[i].roleId, currentMapId);
                    }
                }
                return;
            }
            case 72:
                // Any non-zero count allows gourd flight; 2 also opens world-map travel at once.
                flightUnlocked = t.count != 0;
                if (t.count == 2) {
                    openWorldMap(1);
                }
                return;
            case 82:
                fame += t.count;
                queueText("声望 +" + t.count);
                return;
            case 84:
            case 85:
                for (int i = 0; i < levelSlots.length; i++) {
                    // 84 writes count into the first empty (0) slot, 85 clears the first slot
                    // holding count; a full or unmatched table is left as it is.
                    if (levelSlots[i] == (event.value == 84 ? 0 : t.count)) {
                        levelSlots[i] = event.value == 84 ? t.count : 0;
                        break;
                    }
                }
                return;
            case 86:
                for (int i = 0; i < activeUnits.size(); i++) {
                    gainExperience((Fighter) activeUnits.elementAt(i), t.count, true);
                }
                return;
            case 87:
                addFollower(t.count, player.posX, player.posY, player.facing, 0);
                return;
            case 88:
                for (int i = followers.size() - 1; i >= 0; i--) {
                    if (((Unit) followers.elementAt(i)).roleId == t.count) {
                        followers.removeElementAt(i);
                    }
                }
                return;
            case 90:
            case 97:
                // 90 and 97 read count in opposite senses: 90 darkens on 0, 97 on anything else.
                shadowScreen = event.value == 90 ? t.count == 0 : t.count != 0;
                return;
            case 91:
                new GameSaver(this, canvas).saveGame(true);
                queueText("存档成功");
                return;
            case 92:
                // Ids past the area table are ignored.
                if (sceneUnlocked != null && t.count < sceneUnlocked.length) {
                    sceneUnlocked[t.count] = true;
                }
                return;
            case 96:
                moveSpeed = t.count;
                return;
            case 98:
                endStory(98);
                return;
            case 101:
                canLearn += t.count;
                queueText("修为 +" + t.count);
                return;
            case 106:
                hintText = t.key;
                queueText(t.key);
                return;
            default:
                // 51 GAME_START, 89 SET_ANI_PLAY, 93 SHOW_MONSTER, 100 ADDFRIEND, 102 NIAOCG, 103 PLAY_BOMB_CG_END: nothing to show here
                return;
        }
    }

    // REMOVE_MONSTER keeps the fighter here until RECOVER_MONSTER
    private Vector removedMonsters = new Vector();

    private Quest findTask(int id) {
        // Open quests are searched before done ones.
        for (int i = 0; i < taskList.size() + doneTaskList.size(); i++) {
            Quest task = (Quest) (i < taskList.size() ? taskList.elementAt(i) : doneTaskList.elementAt(i - taskList.size()));
            if (task.id == id) {
                return task;
            }
        }
        return null;
    }

    private int countItem(int id) {
        // The item type is id / idsPerType: if idsPerType were 100, id 608 would be type 6.
        Vector list = getItemList(id / Item.idsPerType);
        int n = 0;
        for (int i = 0; i < list.size(); i++) {
            n += ((Item) list.elementAt(i)).id == id ? 1 : 0;
        }
        return n;
    }

    private void removeItem(int id) {
        // Only the first piece of that id is used up; nothing happens if none is held.
        Vector list = getItemList(id / Item.idsPerType);
        for (int i = 0; i < list.size(); i++) {
            if (((Item) list.elementAt(i)).id == id) {
                consumeItem((Item) list.elementAt(i));
                return;
            }
        }
    }

    // Short texts at the top of the map, one after the other.
    private Vector texts = new Vector();

    void queueText(String text) {
        texts.addElement(text);
    }

    void msgQueue(String text) {
        queueText(text);
    }

    // The battle log (Fighter: "... 已经阵亡") shows the same way.
    void addMessage(String text) {
        queueText(text);
    }

    private int textTimer;

    private void tickTexts() {
        // The front text is dropped after 30 frames and the next starts its own 30.
        if (texts.size() > 0 && ++textTimer > 30) {
            texts.removeElementAt(0);
            textTimer = 0;
        }
    }

    private void paintTexts(Graphics g) {
        if (texts.size() == 0) {
            return;
        }
        String text = (String) texts.elementAt(0);
        int fh = MainCanvas.defaultFont.getHeight();
        // The box fits the text plus 16 px, no wider than the screen.
        int tw = Math.min(MainCanvas.screenWidth, MainCanvas.defaultFont.stringWidth(text) + 16);
        drawPanelBorder(g, MainCanvas.screenWidth - tw >> 1, 20, tw, fh + 8);
        GameUtil.drawColoredText(g, text, (MainCanvas.screenWidth - tw >> 1) + 8, 24, 0, MainCanvas.defaultFont);
    }

    // ======================= items =======================

    Item createItem(int id) {
        return new Item(this, id, 0);
    }

    Item newSkill(int id, int count) {
        return createItem(id);
    }

    // A fighter of monster.txt entry id at the given level; kind >= 0 is a skill it knows (@attackID).
    Fighter createFighter(int id, int level, int kind) {
        Fighter unit = new Fighter(this, id);
        Fighter.loadStats(unit, level);
        // applyBase keeps a hero's HP and MP short by what they lacked before (a new hero lacks nothing)
        unit.hp = unit.maxHp;
        unit.mana = unit.maxMana;
        // Ids 0, 1, 2 and 49 learn the five skills of their range at skill level 1: id 1 takes 10
        // to 14, id 2 takes 5 to 9, the others 0 to 4.
        if (id <= 2 || id == 49) {
            // a hero knows the skills of its range that its level allows, as Fighter.levelUp learns them
            int from = id == 1 ? 10 : id == 2 ? 5 : 0;
            learnSkills(unit, from, from + 4, 1, 0);
        }
        // A kind of 0 or more adds that skill at level 1 to the first list.
        if (kind >= 0) {
            Fighter.tryAddSlot(unit, kind, 1, 0);
        }
        return unit;
    }

    // The items of type <kind> the party holds: equipment in the bucket of its type, everything else in globalItems.
    static Vector getItemList(int kind) {
        // Enabled types have their own bucket; every other type shares globalItems.
        return Item.itemTypes[kind].enabled ? itemBuckets[kind] : globalItems;
    }

    void consumeItem(Item item) {
        // The item goes to or comes from the list of its group's type, as getItemList picks.
        getItemList(Item.getGroup(item.id, this)).removeElement(item);
    }

    void addItem(Item item) {
        getItemList(Item.getGroup(item.id, this)).addElement(item);
    }

    // The mall's equipment-set choice: the list of sets in the shop state; OK buys the chosen set.
    void selectItem(Item item) {
        openShop(0);
    }

    // Cards (type 7) lend a skill while worn (@r skill, @g level): the lent skills are rebuilt from the cards the unit wears.
    static void applyCardEffect(Fighter unit, Object card, boolean b) {
        // The second list is rebuilt from scratch: all slots are emptied, then each worn card
        // (gear type 7) adds its skill mult[0] at level mult[1].
        for (int i = 0; i < unit.skillSlotsAlt.length; i++) {
            unit.skillSlotsAlt[i][0] = -1;
        }
        unit.altSlotsUsed = 0;
        for (int i = 0; i < unit.gear.length; i++) {
            if (unit.gear[i] != null && unit.gearTypes[i] == 7) {
                int[] mult = Item.getMult(unit.gear[i].id, instance);
                Fighter.tryAddSlot(unit, mult[0], mult[1], 1);
            }
        }
    }

    static int countActive(int[][] slots) {
        // A slot counts when it exists and its skill id is 0 or more; -1 marks an empty one.
        int n = 0;
        for (int i = 0; slots != null && i < slots.length; i++) {
            if (slots[i] != null && slots[i][0] >= 0) {
                n++;
            }
        }
        return n;
    }

    // ======================= in-game menus =======================

    // Closes the status panel.
    void endSelection() {
        panel.release();
        StatusPanel.lines = null;
        popState();
    }

    static void popState() {
        // An empty stack leaves the state unchanged; "35@0" gives 35.
        if (stateStack.size() == 0) {
            return;
        }
        String top = (String) stateStack.lastElement();
        stateStack.removeElementAt(stateStack.size() - 1);
        screenState = Integer.parseInt(top.substring(0, top.indexOf("@")));
    }

    // A list in a panel, the selected line highlighted; it scrolls so that the selected line shows.
    void drawMenuList(Graphics g, String[] items, int x, int y, int w, int h, int selected) {
        drawPanelBorder(g, x, y, w, h);
        int fh = MainCanvas.defaultFont.getHeight();
        // Rows that fit inside 5 px margins; the list scrolls so the selected line is the last
        // shown: h 70 and 15 px lines give 4 rows, and selected 6 shows 3 to 6.
        int rows = (h - 10) / fh;
        int first = selected >= rows ? selected - rows + 1 : 0;
        for (int i = first; i < items.length && i < first + rows; i++) {
            int ty = y + 5 + (i - first) * fh;
            if (i == selected) {
                g.setColor(0x3d5a99);
                g.fillRect(x + 4, ty, w - 8, fh);
            }
            BitmapFont.drawOutlinedText(g, items[i], x + (w - MainCanvas.defaultFont.stringWidth(items[i]) >> 1), ty, i == selected ? 0xffff00 : 0xffffff, 0);
        }
    }

    // Behind a full-screen menu: a dark fill; under the mall, the screen it was opened over
    // (background holds its stack entry "state@0").
    void drawBackground(Graphics g) {
        g.setColor(0x0b1730);
        g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        // Under a popup, the state it covers decides; the mall's background entry names the state
        // to show behind it.
        if ((screenState == 7 || screenState == 8 ? popupReturn : screenState) == 84) {
            String entry = (String) background;
            paintUnder(Integer.parseInt(entry.substring(0, entry.indexOf("@"))), g);
        }
    }

    // ======================= battle =======================

    BattleScreen getBattleScreen() {
        // Created once and reused for every fight.
        if (battle == null) {
            battle = new BattleScreen(this, canvas);
        }
        return battle;
    }

    // Experience needed for the next level.
    static int levelValue(int level) {
        // Level 3 needs 20 + 9 * 10 = 110.
        return 20 + level * level * 10;
    }

    // The share of an action in the fight's experience: the HP it took or gave, at most the unit's.
    static int scaleValue(int value, Fighter unit) {
        // The sign is dropped and the result capped at baseHp: -150 against baseHp 100 gives 100.
        if (value < 0) {
            value = -value;
        }
        return value > unit.baseHp ? unit.baseHp : value;
    }

    // Learns the skills from..to (those magic.txt has) at the given skill level, in the skill (0) or the second (1) list.
    static void learnSkills(Fighter unit, int from, int to, int skillLevel, int list) {
        for (int id = from; id <= to; id++) {
            // Ids with no skill entry are passed over.
            if (SkillAnim.findSkill(id) != null) {
                Fighter.tryAddSlot(unit, id, skillLevel, list);
            }
        }
    }

    // The last fighter has fallen: the fight ends lost once its message is shown.
    static void onBattleLost() {
        // fightEnd makes updateBattle leave once the message closes.
        instance.fightEnd = -1;
        showMessage("战斗失败", null);
    }

    // Drawn before a tutorial text: a half-made flee or ultimate confirmation is dropped.
    static void clearState() {
        confirmPending = false;
    }

    // A damage (red) or healing (green) number over a unit.
    static void drawBigNumber(Graphics g, long n, int x, int y, int anchor) {
        // Positive numbers get a '+' and are green, negatives red; zero prints "0" in green.
        String s = n > 0 ? "+" + n : String.valueOf(n);
        BitmapFont.drawOutlinedText(g, s, x, y, n < 0 ? 0xff3030 : 0x30ff30, 0);
    }

    static void drawNumber(Graphics g, int n, int x, int y, boolean red) {
        g.setColor(red ? 0xff0000 : 0x00ff00);
        g.drawString(String.valueOf(n), x, y, 0);
    }

    // Fighter passes the place first, then the source rectangle.
    static void drawClipped(Graphics g, Image img, int dx, int dy, int sx, int sy, int w, int h) {
        if (img != null) {
            GameUtil.drawClippedImage(g, img, sx, sy, w, h, 0, dx, dy, 0);
        }
    }

    // The next living enemy in reserve, taken out of the reserve.
    static Fighter takeReserveEnemy(Vector pending, Fighter[] side, Vector out) {
        // Dead units stay in the reserve and are passed over.
        for (int i = 0; i < pending.size(); i++) {
            Fighter u = (Fighter) pending.elementAt(i);
            if (u.alive) {
                pending.removeElementAt(i);
                return u;
            }
        }
        return null;
    }

    // Tries to take control of a wild monster: the weaker it is, the likelier. It then joins the party.
    static boolean tryControl(Item item, Fighter unit) {
        // The first popState below leaves the target choice.
        GameScreen gs = instance;
        // out of the target choice and the bag it came from
        popState();
        // When a bag item was chosen, a second pop leaves the bag too and the item is used up,
        // whatever the roll.
        if (gs.itemChoice.item != null) {
            popState();
            gs.consumeItem(gs.itemChoice.item);
            gs.itemChoice.item = null;
        }
        // The chance in percent is the share of HP lost: 30 of 120 HP left gives 100 - 25 = 75,
        // and a roll below 75 succeeds.
        int chance = 100 - unit.hp * 100 / unit.baseHp;
        if (GameUtil.nextRandom(random, 100) >= chance) {
            gs.queueText("控制失败");
            return false;
        }
        int slot = gs.findUnitSlot(unit, false);
        // The monster leaves the enemy line and the foe list, so it gives no experience or drops,
        // and joins both party lists.
        gs.enemies[slot] = null;
        gs.foes.removeElement(unit);
        readyUnit(unit);
        gs.activeUnits.addElement(unit);
        gs.partyUnits.addElement(unit);
        gs.queueText(gs.nameOf(unit, true) + " 被控制了");
        return true;
    }

    String describeItem(Fighter unit, boolean enemy) {
        return nameOf(unit, enemy);
    }

    String getShortBattleText(Fighter unit, boolean enemy) {
        return nameOf(unit, enemy);
    }

    String nameOf(Fighter unit, boolean enemy) {
        return Fighter.nameOf(unit.kind);
    }

    // The panel at the bottom: name, level, HP and MP of the unit the finger points at.
    void drawBattleStatus(Graphics g, Fighter unit) {
        int h = fadeLimit;
        int y = MainCanvas.screenHeight - h;
        int w = MainCanvas.screenWidth;
        int fh = MainCanvas.defaultFont.getHeight();
        drawPanelBorder(g, 0, y, w, h);
        g.setColor(0xffffff);
        g.drawString(nameOf(unit, true) + " LV:" + unit.level, 8, y + 5, 0);
        int bw = w / 2 - 16;
        // A max of 0 is treated as 1 to avoid dividing by zero. Bars scale with the value: a 104
        // px bar at 30 of 120 HP fills 26 px.
        int hpMax = unit.maxHp > 0 ? unit.maxHp : 1;
        int mpMax = unit.maxMana > 0 ? unit.maxMana : 1;
        g.setColor(0x400000);
        g.fillRect(8, y + 8 + fh, bw, 6);
        g.setColor(0xe03030);
        g.fillRect(8, y + 8 + fh, bw * unit.hp / hpMax, 6);
        g.setColor(0x000040);
        g.fillRect(w / 2 + 8, y + 8 + fh, bw, 6);
        g.setColor(0x3060e0);
        g.fillRect(w / 2 + 8, y + 8 + fh, bw * unit.mana / mpMax, 6);
        g.setColor(0xffffff);
        g.drawString("气血 " + unit.hp + "/" + unit.maxHp, 8, y + 16 + fh, 0);
        g.drawString("灵力 " + unit.mana + "/" + unit.maxMana, w / 2 + 8, y + 16 + fh, 0);
    }

    // The battle log (wrappedLines) at the top of the screen.
    void drawHud(Graphics g) {
        int fh = MainCanvas.defaultFont.getHeight();
        // Expects wrappedLines to be non-null.
        int h = wrappedLines.length * fh + 6;
        drawPanelBorder(g, 0, 20, MainCanvas.screenWidth, h);
        for (int i = 0; i < wrappedLines.length; i++) {
            GameUtil.drawColoredText(g, wrappedLines[i], 6, 23 + i * fh, 0, MainCanvas.defaultFont);
        }
    }

    // The slot of a unit in the party's (player) or the enemies' line, -1 if it is not there.
    int findUnitSlot(Fighter unit, boolean player) {
        Fighter[] side = player ? allies : enemies;
        // Compares by identity; a unit in the reserve is not found.
        for (int i = 0; i < side.length; i++) {
            if (side[i] == unit) {
                return i;
            }
        }
        return -1;
    }

    // Adds experience; each time it reaches the next level the unit levels up (Fighter.levelUp).
    void gainExperience(Fighter unit, int exp, boolean show) {
        // The loop allows several levels at once, relying on levelUp to raise expToNext.
        unit.experience += exp;
        if (show) {
            queueText(nameOf(unit, false) + " 获得经验 " + exp);
        }
        while (unit.experience >= unit.expToNext) {
            Fighter.levelUp(unit);
            if (show) {
                queueText(nameOf(unit, false) + " 升到 " + unit.level + " 级");
            }
        }
    }

    // Whether the party (true) or the enemies (false) still have a living unit in the fight.
    boolean hasLivingSide(boolean player) {
        Fighter[] side = player ? allies : enemies;
        for (int i = 0; i < side.length; i++) {
            if (side[i] != null && side[i].alive) {
                return true;
            }
        }
        return false;
    }

    // Whether the side still stands: a living unit in the fight or, for the enemies, in reserve.
    boolean isSideStanding(boolean player) {
        // The reserve counts only for the enemy side.
        return hasLivingSide(player) || !player && hasReserve();
    }

    // A fighter that can be sent into the fight: alive and not in it.
    boolean isTargetable(Fighter unit) {
        // Used for the swap list: only living fighters not already in the line.
        return unit.alive && findUnitSlot(unit, true) < 0;
    }

    // The status of a fighter of the list.
    void selectUnit(Fighter unit) {
        queueDialog(nameOf(unit, false) + " LV:" + unit.level + "&气血 " + unit.hp + "/" + unit.maxHp
                + "&灵力 " + unit.mana + "/" + unit.maxMana + "&攻击 " + unit.attack + " 防御 " + unit.defense, null);
    }

    // The fight is won at once (the ultimate; no enemy left): every enemy falls and the party takes its victory pose.
    void finishBattle() {
        for (int i = 0; i < enemies.length; i++) {
            // Every enemy falls and the reserve is emptied, so no standing enemy remains for the
            // side checks.
            if (enemies[i] != null) {
                enemies[i].alive = false;
                enemies[i].hp = 0;
            }
        }
        enemyReserve.removeAllElements();
        winner = 1;
        firstRun = true;
        for (int i = 0; i < allies.length; i++) {
            if (allies[i] != null) {
                allies[i].state = 12;
                allies[i].action = 0;
                allies[i].actionFrame = 0;
            }
        }
        // battlePhase 10 and winner 1 mark the won fight.
        battlePhase = 10;
    }

    // Fled: straight back to the map.
    void escapeBattle() {
        returnToMap();
    }

    // After the victory pose: experience shared out by the damage each fighter did, level-ups, drops and spirit stones.
    void onBattleWon() {
        int exp = 0;
        long stones = 0;
        StringBuffer text = new StringBuffer("战斗胜利！");
        for (int i = 0; i < foes.size(); i++) {
            Fighter foe = (Fighter) foes.elementAt(i);
            // Per foe: level * 10 + 5 experience and level * 5 + nextRandom(random, 10) stones;
            // two level-3 foes give 70 experience before rewardMultiplier.
            exp += foe.level * 10 + 5;
            stones += foe.level * 5 + GameUtil.nextRandom(random, 10);
            int[][] drops = Fighter.statsOf(foe.kind);
            for (int j = 0; drops != null && j < drops.length; j++) {
                // Each drop row {item, chance} rolls on its own percent chance.
                if (GameUtil.nextRandom(random, 100) < drops[j][1]) {
                    addItem(createItem(drops[j][0]));
                    text.append("&获得 ").append(Item.getName(null, drops[j][0], this));
                }
            }
            killCount++;
        }
        exp *= rewardMultiplier;
        stones *= rewardMultiplier;
        spiritStones += stones;
        text.append("&经验 ").append(exp).append("  灵石 ").append(stones);
        int total = 0;
        for (int i = 0; i < damageRecords.size(); i++) {
            int[] record = (int[]) damageRecords.elementAt(i);
            // Total damage counts records whose unit index is 0 or more.
            if (record[0] >= 0) {
                total += record[1];
            }
        }
        for (int i = 0; i < activeUnits.size(); i++) {
            Fighter u = (Fighter) activeUnits.elementAt(i);
            int share = 0;
            for (int j = 0; j < damageRecords.size(); j++) {
                int[] record = (int[]) damageRecords.elementAt(j);
                // A member's share comes from a record with its index: 70 experience with 40 of
                // 100 total gives 28. With no damage recorded, each fielded fighter gets exp /
                // allies.length.
                if (record[0] == i && total > 0) {
                    share = exp * record[1] / total;
                }
            }
            if (total == 0 && findUnitSlot(u, true) >= 0) {
                share = exp / allies.length;
            }
            // Fallen members get nothing.
            if (share > 0 && u.alive) {
                int level = u.level;
                gainExperience(u, share, false);
                if (u.level > level) {
                    text.append("&").append(nameOf(u, false)).append(" 升到 ").append(u.level).append(" 级");
                }
            }
        }
        // fightEnd 1 makes updateBattle leave once the message closes.
        fightEnd = 1;
        showMessage(text.toString(), null);
    }

    // Leaves the battle for the map (screen state 2).
    void returnToMap() {
        // Every party fighter is reset and its gear effects worked out again; the state stack is
        // emptied and the map (2) goes on.
        for (int i = 0; i < partyUnits.size(); i++) {
            Fighter u = (Fighter) partyUnits.elementAt(i);
            readyUnit(u);
            Fighter.applyEffects(u);
        }
        enemyReserve.removeAllElements();
        actionQueue.removeAllElements();
        tutorialSteps.removeAllElements();
        stateStack.removeAllElements();
        tutorialStep = null;
        tutorialActive = false;
        needsRedraw = false;
        wrappedLines = null;
        hero = null;
        target = null;
        actionTargets = null;
        fightEnd = 0;
        screenState = 2;
    }

    // 物品: opens the in-battle bag with the usable items.
    void openBattleBag() {
        openBag();
    }

    // 商店: the mall (ShopMenu, state 84).
    void openMall() {
        ShopMenu.show();
    }

    // While the player chooses, the battle log ages out, the oldest text first.
    void updateTextScroll() {
        // A log text drops after 40 frames.
        if (battleLog.size() > 0 && ++logTimer > 40) {
            battleLog.removeElementAt(0);
            logTimer = 0;
        }
    }

    // ======================= saving =======================

    // Continue: the save record is read back in the order GameSaver.saveGame wrote it, then the saved map is built.
    void loadGame() {
        try {
            // Record 1 of the store named configSuffix + "Game" holds the whole save; a missing
            // store throws, and only the stack trace is printed.
            RecordStore store = RecordStore.openRecordStore(MainCanvas.configSuffix + "Game", false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            GameSaver saver = new GameSaver(this, canvas);
            saver.input = new ByteArrayInputStream(data);
            saver.reader = new DataInputStream(saver.input);
            // The hero object must exist before GameSaver fills its fields.
            if (player == null) {
                player = new Role(this, 0, 0, 0, moveSpeed, 1, 1, 1);
            }
            // Per-game lists are emptied before reading.
            taskList.removeAllElements();
            doneTaskList.removeAllElements();
            activeItems.removeAllElements();
            extraList.removeAllElements();
            followers.removeAllElements();
            // The read order follows GameSaver.saveGame: main values, quests twice (true, then
            // false), one bucket per item type, the party, then a second character list into
            // bullets.
            saver.loadGame();
            saver.loadQuests(true);
            saver.loadQuests(false);
            for (int i = 0; i < saver.itemTypeCount; i++) {
                itemBuckets[i] = saver.loadItems();
            }
            activeUnits = saver.loadCharacters();
            bullets = saver.loadCharacters();
            partyUnits.removeAllElements();
            for (int i = 0; i < activeUnits.size(); i++) {
                partyUnits.addElement(activeUnits.elementAt(i));
            }
            // The map is rebuilt around the saved camera point, which is the hero's position
            // (toStoredX keeps it unchanged).
            changeMap(currentMapId, cameraX, cameraY, player.facing);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ======================= billing =======================

    // Owners of the mall's three equipment sets (ShopMenu.buy case 3), in set order.

    // Highest level a fighter can reach by the mall's level-up (等级到达上限).
    static final int LEVEL_CAP = 99;

    // The SMS activation gate has answered (ShopMenu.activateOnce). SEND_SMS_EVENT (35) left its
    // @yes group in returnState and its @no group in returnIndex: the story goes on with the group
    // the answer picks, as a GOTO_EVENT (37) to it.
    void finishActivation(int state, int index, int mode, boolean passed) {
        // passed picks the @yes group in state, else the @no group in index, and runs it as event
        // 37.
        handleEvent(new Task(37, passed ? state : index));
    }

    // True when no fighter can gain a level any more.
    boolean isLevelCapped() {
        // An empty party counts as capped.
        for (int i = 0; i < activeUnits.size(); i++) {
            if (((Fighter) activeUnits.elementAt(i)).level < LEVEL_CAP) {
                return false;
            }
        }
        return true;
    }

    // Every fighter below the cap gains one level (Fighter.levelUp: level, its gains and a skill point).
    void levelUpAll() {
        for (int i = 0; i < activeUnits.size(); i++) {
            Fighter unit = (Fighter) activeUnits.elementAt(i);
            // Members at the cap are skipped.
            if (unit.level < LEVEL_CAP) {
                Fighter.levelUp(unit);
            }
        }
    }

    // Gourd flight is known while the gourd (item 608) is in the bag.
    boolean knowsFlight() {
        for (int i = 0; i < globalItems.size(); i++) {
            // Item 608 is searched among stackable items only.
            if (((Item) globalItems.elementAt(i)).id == 608) {
                return true;
            }
        }
        return false;
    }

    // Each fighter gets three skill points (Fighter.skillPoints, one more at every level-up).
    void addSkillPoints() {
        // Three points per member on each call.
        for (int i = 0; i < activeUnits.size(); i++) {
            ((Fighter) activeUnits.elementAt(i)).skillPoints += 3;
        }
    }

    // Key 9 on the map: world-map travel once gourd flight is bought or known.
    private boolean keyFlight(int key) {
        // Key 57 (the digit 9) opens travel once flight is bought or known, and the key is used
        // up.
        if (key == 57 && (flightUnlocked || knowsFlight())) {
            openWorldMap(1);
            return true;
        }
        return false;
    }
}
