import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The in-game screen: it holds the map, the scripts, the battles, the menus and the world map
// and hands the shared state on to the classes that draw and drive them.
public final class GameScreen implements Screen {

    // ---- shared state of the whole game ----
    static MainCanvas canvas;
    static GameScreen instance;
    static SoundPlayer audio;
    static Random random = new Random();
    static int screenState;
    static int lastMode;
    static Vector stateStack = new Vector();
    static int frameTick;
    static int animFrame;
    static int cursorStep = 1;
    static String caption;
    static int soundId;
    static byte soundId2;
    static Image arrowImage;
    static Image leftRightArrowImage;
    static Image fingerIcon;
    static String[] wrappedLines;
    static boolean confirmPending;
    static boolean isConfirm;
    static boolean keyLocked;
    static int rightButtonState;
    static int scrollX;
    static int scrollY;
    static int selectedIndex;
    static int skillScroll;
    static int menuTab;
    static int panelX;
    static int panelY;
    static int sheetCols = 4;
    static int teamSize;
    static boolean GO = true;
    static int gameState;
    static boolean firstRun;

    // ---- tables loaded by the splash screen ----
    static AnimRef[] tileDefs;
    static TextEntry[] itemDefs;
    static Vector[] itemBuckets;
    static String[] tipTexts;

    // ---- saved game values ----
    static int[] counters = new int[4];
    static boolean[] sceneUnlocked;
    static boolean[] unlockFlags = new boolean[8];
    static Vector globalItems = new Vector();
    static int killCount;
    static int combo;
    static int seasonIndex;
    static int damageScale;
    static int difficulty;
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

    Vector pendingEvents = new Vector();

    // ---- map ----
    TileMap map;
    EnemyAi player;
    Unit[] actors = new Unit[0];
    Unit[] units = new Unit[0];
    Vector hitBoxes = new Vector();
    Vector activeMissiles = new Vector();
    Vector enemyPool = new Vector();
    int listIndex;
    int colCount;
    int cursorX;
    String attackImagePath = "/attack/1.png";
    String levelText = "";
    boolean noAttack;
    boolean shadowScreen;
    boolean relive = true;
    int moveSpeed = 4;
    int cameraX;
    int cameraY;
    int lastSlot;
    boolean inputLocked;
    boolean isPaused;
    boolean active;
    int baseLevel;
    int phase;
    String status = "";
    Vector taskList = new Vector();
    Vector doneTaskList = new Vector();
    boolean[] selectionFlags = new boolean[52];
    int[] levelSlots = new int[8];
    String eventLog = "";
    String hintText = "";
    String pendingName = "";
    String footerText = "";
    Vector activeItems = new Vector();
    Vector extraList = new Vector();
    Vector equipList = new Vector();
    Vector bullets = new Vector();
    Object accessorySlot;
    int canLearn;
    boolean hasSave;
    TileMap2 yanwuAnimation;
    Image barImg;

    // ---- battle ----
    BattleScreen battle;
    Unit2[] blockers;
    Unit2[] enemies;
    Unit2[] heroes;
    Unit2 hero;
    Unit2 target;
    Unit2 currentTarget;
    Unit2 amuletSlot;
    Vector actionQueue = new Vector();
    Vector activeUnits = new Vector();
    Vector partyUnits = new Vector();
    Vector deadFighters = new Vector();
    Vector pendingList = new Vector();
    Vector eventQueue = new Vector();
    Vector messageLog = new Vector();
    int cursor;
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
    ValueBox dialog;
    boolean eventPending;
    int energy;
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
    int[] enemyDamage = new int[6];
    int[] enemyCooldowns = new int[6];
    int[] playerDamage = new int[6];
    int[] playerCooldowns = new int[6];
    int fadeOffset;
    int fadeLimit;
    int heroPosX;
    int hpDelta;
    int curCol;
    int mapY;
    int skillCount;
    int scrollOffset;
    int itemStart;
    int itemEnd;
    ItemChoice itemChoice = new ItemChoice();
    Object itemLabels;
    int[] itemPower;
    Object pendingItem;
    String[] subMenu;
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
    TileMap2 attackAnimA;
    TileMap2 attackAnimB;
    TileMap2 beAttackAnim;
    TileMap2 comboAnim;
    TileMap2 cacheImageE;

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
    int purchaseCount;
    ShopMenu shop = new ShopMenu();

    static final class ItemChoice {
        ItemCatalog item;
    }

    private GameScreen() {
    }

    static GameScreen getInstance(MainCanvas c) {
        canvas = c;
        if (instance == null) {
            instance = new GameScreen();
        }
        return instance;
    }

    // ======================= start-up =======================

    static void initDefaults() {
        random = new Random();
        stateStack = new Vector();
        screenState = 0;
        cursorStep = 1;
        frameTick = 0;
        soundId2 = 0;
    }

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
        newGame();
    }

    public void release() {
    }

    public void update() {
        frameTick++;
        if (frameTick > 1000) {
            frameTick = 0;
        }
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

    public void keyReleased(int key) {
        keyReleasedMap(key);
    }

    // ======================= area hooks (map: issue 4) =======================

    // A new game: the party, the start map and its scripts.
    private void newGame() {
    }

    // Loads map <id> (tiles and its three scripts) and places the hero at x, y (pixels) facing dir.
    void changeMap(int id, int x, int y, int dir) {
    }

    private void updateMap() {
    }

    private void paintMap(Graphics g) {
    }

    private void keyMap(int key) {
        if (keyFlight(key)) {
            return;
        }
    }

    private void keyReleasedMap(int key) {
    }

    // ======================= area hooks (script events: issue 5) =======================

    // Runs the event chain of a role, an area or an @auto behaviour; the map waits while it runs.
    void startEvents(Vector events, Unit owner) {
    }

    // Called by updateMap each frame: carries the pending events out in order.
    private void runEvents() {
    }

    // Drawn over the map: dialogs, choices, texts and screen effects of the running events.
    private void paintEvents(Graphics g) {
    }

    // Keys while an event waits for one; true when the key was taken.
    private boolean keyEvents(int key) {
        return false;
    }

    // ======================= area hooks (battle: issue 6) =======================

    // Called by the map each time the hero has walked a step: a random encounter may start.
    void checkEncounter() {
    }

    // Starts a battle against the given Unit2 monsters (from createNode); winId / loseId are event group ids or -1.
    void startFight(Vector monsters, int winId, int loseId, boolean fixed, boolean teach) {
    }

    private void updateBattle() {
    }

    private void paintBattle(Graphics g) {
    }

    private void keyBattle(int key) {
    }

    // ======================= area hooks (in-game menus: issue 7) =======================

    // The in-game menu, opened by a soft key on the map.
    void openGameMenu() {
    }

    // Opens shop kind 27 (equipment), 28 (items) or 29 (scrolls).
    void openShop(int kind) {
    }

    private void updateMenu() {
    }

    private void paintMenu(Graphics g) {
    }

    private void keyMenu(int key) {
    }

    // ======================= area hooks (world map: issue 9, ending: issue 11) =======================

    // The world map: mode 0 to look, mode 1 to travel.
    void openWorldMap(int mode) {
    }

    // The story ends (GAME_WIN 33, END 98) or is lost (GAME_OVER 34): back to the main menu.
    void endStory(int code) {
    }

    // ======================= drawing helpers =======================

    // A popup panel: dark blue body with a light double frame.
    static void drawPanelBorder(Graphics g, int x, int y, int w, int h) {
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
        openPopup(text, 7);
    }

    static void showMessage(String text, TileMap2 unused) {
        openPopup(text, 7);
    }

    // A yes/no question (state 8): OK sets confirmPending and hands the key back to the screen that asked.
    static void showMessage(String text) {
        openPopup(text, 8);
    }

    static void showConfirm(String text) {
        showMessage(text);
    }

    private static void openPopup(String text, int state) {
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
                confirmPending = true;
                isConfirm = true;
                canvas.screen.keyPressed(key);
                return;
            case -7:
                closePopup();
                confirmPending = false;
                isConfirm = false;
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
            popupLines = GameUtil.wrapText(popupText, w - 16, MainCanvas.defaultFont.stringWidth("一"));
            if (popupLines == null) {
                popupLines = new String[0];
            }
        }
        int h = popupLines.length * fh + 16;
        int x = 20;
        int y = MainCanvas.screenHeight - h >> 1;
        drawPanelBorder(g, x, y, w, h);
        for (int i = 0; i < popupLines.length; i++) {
            g.setColor(0xffffff);
            GameUtil.drawColoredText(g, popupLines[i], x + 8, y + 8 + i * fh, 0, MainCanvas.defaultFont);
        }
        drawArrows(g, true, screenState == 8);
    }
    // ======================= map =======================

    static int toPixelX(int col) {
        return col * TileMap.tileWidth + (TileMap.tileWidth >> 1);
    }

    static int toPixelY(int row) {
        return row * TileMap.tileHeight + (TileMap.tileHeight >> 1);
    }

    static int toStoredX(int x) {
        return x;
    }

    static int toStoredY(int y) {
        return y;
    }

    static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    static Unit[] appendUnit(Unit[] list, EnemyAi unit, boolean front) {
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

    static void clearCaches() {
        System.gc();
    }

    static void resetView() {
    }

    static void resumeState() {
    }

    static void closeDialog(ValueBox box) {
    }

    static void setRulesFromString(int id, String rules) {
    }

    void initParticles(int kind, Object unused) {
    }

    TileMap2 animOf(Unit unit) {
        return null;
    }

    TileMap2 getAnimation(int level) {
        return null;
    }

    int isBlocked(int x, int y, int w, int h, Unit self) {
        return 0;
    }

    boolean isInsideMap(int x, int y) {
        return map != null && x >= 0 && y >= 0 && x < map.cols * TileMap.tileWidth && y < map.rows * TileMap.tileHeight;
    }

    void scrollUp(int d) {
    }

    void scrollDown(int d) {
    }

    void scrollLeft(int d) {
    }

    void scrollRight(int d) {
    }

    void recordEvent(int a, int b, int c, int d) {
    }

    void updateWaves() {
    }

    void moveTo(int scene, int x, int y, int dir) {
    }

    void waitForFrame() {
    }

    void setSuspended(boolean b) {
        isPaused = b;
    }

    void buildObjectCache() {
    }

    void addProjectile(int id, int x, int y, int dir, int kind) {
    }

    boolean isMarked(int id) {
        return false;
    }

    boolean isSelected(int a, int b) {
        return false;
    }

    boolean isLocked(int id) {
        return false;
    }

    Vector findUnlocked(Vector v) {
        return v;
    }

    // ======================= script events =======================

    void handleEvent(ValueBox event) {
    }

    void queueText(String text) {
    }

    void msgQueue(String text) {
        queueText(text);
    }

    void addMessage(String text) {
        messageLog.addElement(text);
    }

    // ======================= items =======================

    ItemCatalog createItem(int id) {
        return new ItemCatalog(this, id, 0);
    }

    ItemCatalog newSkill(int id, int count) {
        return createItem(id);
    }

    Unit2 createNode(int id, int level, int kind) {
        return null;
    }

    static Vector getItemList(int kind) {
        return globalItems;
    }

    void consumeItem(ItemCatalog item) {
        globalItems.removeElement(item);
    }

    void addItem(ItemCatalog item) {
        globalItems.addElement(item);
    }

    // The mall's top-equipment entry asks for a set (item null): each ask offers the next of the
    // three sets; OK on the offer (confirmPending) chooses it and goes on to buy it.
    void selectItem(ItemCatalog item) {
        if (confirmPending) {
            confirmPending = false;
            ShopMenu.equipmentChosen = true;
            shop.buy(3, this);
            return;
        }
        setOffer = (setOffer + 1) % SET_OWNERS.length;
        ShopMenu.equipmentSet = setOffer;
        showMessage("选择" + SET_OWNERS[setOffer] + "极品装备一套？");
    }

    static void applyCardEffect(Unit2 unit, Object card, boolean b) {
    }

    static int countActive(int[][] slots) {
        int n = 0;
        for (int i = 0; slots != null && i < slots.length; i++) {
            if (slots[i] != null && slots[i][0] >= 0) {
                n++;
            }
        }
        return n;
    }

    // ======================= in-game menus =======================

    void endSelection() {
    }

    static void popState() {
        if (stateStack.size() == 0) {
            return;
        }
        String top = (String) stateStack.lastElement();
        stateStack.removeElementAt(stateStack.size() - 1);
        screenState = Integer.parseInt(top.substring(0, top.indexOf("@")));
    }

    void drawMenuList(Graphics g, String[] items, int x, int y, int w, int h, int selected) {
    }

    // Under the mall: the screen it was opened over (background holds its stack entry "state@0").
    void drawBackground(Graphics g) {
        String entry = (String) background;
        int state = Integer.parseInt(entry.substring(0, entry.indexOf("@")));
        if (state != 84) {
            paintUnder(state, g);
        }
    }

    // ======================= battle =======================

    BattleScreen getBattleScreen() {
        if (battle == null) {
            battle = new BattleScreen(this, canvas);
        }
        return battle;
    }

    static int levelValue(int level) {
        return 20 + level * level * 10;
    }

    static int scaleValue(int value, Unit2 unit) {
        return value;
    }

    static void queueAnimation(Unit2 unit, int a, int b, int c, int d) {
    }

    static void onBattleLost() {
    }

    static void clearState() {
    }

    static void drawBigNumber(Graphics g, long n, int x, int y, int anchor) {
        g.drawString(String.valueOf(n), x, y, anchor);
    }

    static void drawNumber(Graphics g, int n, int x, int y, boolean red) {
        g.setColor(red ? 0xff0000 : 0x00ff00);
        g.drawString(String.valueOf(n), x, y, 0);
    }

    static void drawClipped(Graphics g, Image img, int sx, int sy, int w, int h, int dx, int dy) {
        GameUtil.drawClippedImage(g, img, sx, sy, w, h, 0, dx, dy, 0);
    }

    static Unit2 findFreeItem(Vector pending, Unit2[] side, Vector out) {
        return null;
    }

    static boolean tryControl(ItemCatalog item, Unit2 unit) {
        return false;
    }

    String describeItem(Unit2 unit, boolean enemy) {
        return nameOf(unit, enemy);
    }

    String getShortBattleText(Unit2 unit, boolean enemy) {
        return nameOf(unit, enemy);
    }

    String nameOf(Unit2 unit, boolean enemy) {
        return "";
    }

    void drawBattleStatus(Graphics g, Unit2 unit) {
    }

    void drawHud(Graphics g) {
    }

    int findUnitSlot(Unit2 unit, boolean enemy) {
        return 0;
    }

    void gainExperience(Unit2 unit, int exp, boolean show) {
    }

    boolean hasLivingSide(boolean enemy) {
        return true;
    }

    boolean isSideDefeated(boolean enemy) {
        return false;
    }

    boolean isTargetable(Unit2 unit) {
        return unit != null;
    }

    void selectUnit(Unit2 unit) {
    }

    void finishBattle() {
    }

    void escapeBattle() {
    }

    void onBattleWon() {
    }

    void returnToMap() {
    }

    void restartGame() {
    }

    void startNewGame() {
    }

    void updateTextScroll() {
    }

    // ======================= saving =======================

    void loadGame() {
    }

    // ======================= billing =======================

    // Owners of the mall's three equipment sets (ShopMenu.buy case 3), in set order.
    private static final String[] SET_OWNERS = {"赵逍遥", "白语嫣", "林思雨"};
    private int setOffer = -1;

    // Highest level a fighter can reach by the mall's level-up (等级到达上限).
    static final int LEVEL_CAP = 99;

    // The SMS activation gate has answered (ShopMenu.activateOnce). SEND_SMS_EVENT (35) left its
    // @yes group in returnState and its @no group in returnIndex: the story goes on with the group
    // the answer picks, as a GOTO_EVENT (37) to it.
    void finishActivation(int state, int index, int mode, boolean passed) {
        handleEvent(new Task(37, passed ? state : index));
    }

    // True when no fighter can gain a level any more.
    boolean isLevelCapped() {
        for (int i = 0; i < activeUnits.size(); i++) {
            if (((Unit2) activeUnits.elementAt(i)).tickCount < LEVEL_CAP) {
                return false;
            }
        }
        return true;
    }

    // Every fighter below the cap gains one level (Unit2.tick: level, its gains and a skill point).
    void levelUpAll() {
        for (int i = 0; i < activeUnits.size(); i++) {
            Unit2 unit = (Unit2) activeUnits.elementAt(i);
            if (unit.tickCount < LEVEL_CAP) {
                Unit2.tick(unit);
            }
        }
    }

    // Gourd flight is known while the gourd (item 608) is in the bag.
    boolean knowsFlight() {
        for (int i = 0; i < globalItems.size(); i++) {
            if (((ItemCatalog) globalItems.elementAt(i)).id == 608) {
                return true;
            }
        }
        return false;
    }

    // Each fighter gets three skill points (Unit2.frameCount, one more at every level-up).
    void addSkillPoints() {
        for (int i = 0; i < activeUnits.size(); i++) {
            ((Unit2) activeUnits.elementAt(i)).frameCount += 3;
        }
    }

    // Key 9 on the map: world-map travel once gourd flight is bought or known.
    private boolean keyFlight(int key) {
        if (key == 57 && (flightUnlocked || knowsFlight())) {
            openWorldMap(1);
            return true;
        }
        return false;
    }
}
