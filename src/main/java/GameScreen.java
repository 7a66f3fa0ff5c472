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

    // @win / @lose event groups of the running fight (-1: none), the end of the fight (1 won, -1 lost) once its message is shown,
    // every monster of the fight (for experience and drops), the tutorial step set up last and the steps to the next encounter.
    private int fightWin = -1;
    private int fightLose = -1;
    private int fightEnd;
    private Vector foes = new Vector();
    private Vector battleLog = new Vector();
    private int logTimer;
    private ValueBox shownStep;
    private boolean holdStep;
    private int encounterSteps = 30;

    // Amount restored or added by the usable items (ItemCatalog.applyEffects), by item id.
    private static final int[] ITEM_POWER = {
        50, 100, 200, 400, 800, 1500, 3000, 30, 60, 120, 240, 480, 900, 1800,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 50, 100, 200, 400, 800, 1500, 3000,
        30, 60, 120, 240, 480, 900, 1800, 10, 100, 20, 10, 100, 20, 10,
        20, 100, 10, 20, 100, 10, 100, 20, 100, 20, 20, 10, 10, 100
    };

    // Called by the map each time the hero has walked a step: a random encounter may start.
    void checkEncounter() {
        if (noAttack || enemyPool.size() == 0 || screenState != 2) {
            return;
        }
        if (--encounterSteps > 0) {
            return;
        }
        encounterSteps = 20 + GameUtil.nextRandom(random, 20);
        startFight(null, -1, -1, false, false);
    }

    // The party of a new game: the first hero with the skills of level 1.
    void initParty() {
        activeUnits.removeAllElements();
        Unit2 first = createNode(0, 1, -1);
        queueAnimation(first, 0, 4, 1, 0);
        activeUnits.addElement(first);
    }

    // A normal fight: 1..@maxCount monsters of the map's @appearEnemy pool, of a level within @level.
    private Vector randomMonsters() {
        Vector monsters = new Vector();
        int n = 1 + GameUtil.nextRandom(random, listIndex > 0 ? listIndex : 1);
        for (int i = 0; i < n; i++) {
            AnimFrame spawn = (AnimFrame) enemyPool.elementAt(GameUtil.nextRandom(random, enemyPool.size()));
            int same = 0;
            for (int j = 0; j < monsters.size(); j++) {
                if (((Unit2) monsters.elementAt(j)).kind == spawn.kind) {
                    same++;
                }
            }
            if (spawn.count > 0 && same >= spawn.count) {
                continue;
            }
            int level = spawn.level;
            if (cursorX > 0) {
                level = colCount + GameUtil.nextRandom(random, cursorX >= colCount ? cursorX - colCount + 1 : 1);
            }
            monsters.addElement(createNode(spawn.kind, level, -1));
        }
        return monsters;
    }

    // Starts a battle against the given Unit2 monsters (from createNode); winId / loseId are event group ids or -1.
    // monsters == null (GOTO_NORMALFIGHT_EVENT): a normal fight from the map's pool.
    void startFight(Vector monsters, int winId, int loseId, boolean fixed, boolean teach) {
        if (monsters == null) {
            monsters = randomMonsters();
        }
        if (monsters.size() == 0) {
            return;
        }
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
        teamSize = partyUnits.size() < 3 ? partyUnits.size() : 3;
        blockers = new Unit2[teamSize];
        for (int i = 0; i < teamSize; i++) {
            blockers[i] = (Unit2) partyUnits.elementAt(i);
        }
        foes.removeAllElements();
        pendingList.removeAllElements();
        enemies = new Unit2[monsters.size() < 4 ? monsters.size() : 4];
        for (int i = 0; i < monsters.size(); i++) {
            Unit2 foe = (Unit2) monsters.elementAt(i);
            foes.addElement(foe);
            if (i < enemies.length) {
                enemies[i] = foe;
            } else {
                pendingList.addElement(foe);
            }
        }
        for (int i = 0; i < partyUnits.size(); i++) {
            readyUnit((Unit2) partyUnits.elementAt(i));
        }
        for (int i = 0; i < foes.size(); i++) {
            readyUnit((Unit2) foes.elementAt(i));
        }
        for (int i = 0; i < 6; i++) {
            playerDamage[i] = 120;
            enemyDamage[i] = 120;
            playerCooldowns[i] = 0;
            enemyCooldowns[i] = 0;
        }
        damageBonus = MainCanvas.screenWidth / 4;
        fadeLimit = MainCanvas.screenHeight > 300 ? MainCanvas.screenHeight - 260 : 40;
        fadeOffset = 0;
        cursor = 0;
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
        heroes = null;
        currentTarget = null;
        itemLabels = null;
        pendingItem = null;
        actionQueue.removeAllElements();
        deadFighters.removeAllElements();
        battleLog.removeAllElements();
        wrappedLines = null;
        dialog = null;
        shownStep = null;
        holdStep = false;
        needsRedraw = false;
        eventQueue.removeAllElements();
        eventPending = teach;
        if (teach) {
            addStep(1, "战斗开始，按右键", -4);
            addStep(4, null, 0);
            addStep(2, "攻击", 0);
            addStep(5, null, 1);
            addStep(1, "必杀免费，按右键", -4);
            addStep(2, "必杀", 0);
            addStep(5, null, 1);
        }
        stateStack.removeAllElements();
        screenState = 16;
    }

    private static void readyUnit(Unit2 u) {
        Unit2.reset(u);
        u.showIcon = false;
        u.canMove = false;
        u.queuedItems.removeAllElements();
        u.commands.removeAllElements();
        u.hitFlags[0] = false;
        u.hitFlags[1] = false;
        u.animCounter = 0;
        u.cycleCounter = 0;
        u.itemIndex = 0;
    }

    // A step of the battle tutorial (BattleScreen.dialog): 1 text waiting for key, 2 menu entry to choose, 4 red frame, 5 rounds to wait.
    private void addStep(int kind, String text, int key) {
        Task step = new Task(kind, text);
        step.count = key;
        eventQueue.addElement(step);
    }

    // Sets up the tutorial step BattleScreen has just made current.
    private void setupStep() {
        if (dialog == null || dialog == shownStep) {
            return;
        }
        shownStep = dialog;
        Task step = (Task) dialog;
        switch (dialog.value) {
            case 1:
                pendingText = step.key;
                energy = step.count;
                holdStep = true;
                break;
            case 2:
                currentName = step.key;
                break;
            case 4:
                for (int i = 0; i < enemies.length; i++) {
                    Unit2 e = enemies[i];
                    if (e != null && e.alive) {
                        battle.rect = new int[] {e.drawX - e.offsetX / 2 - 6, e.drawY - e.height - 6, e.offsetX + 12, e.height + 12};
                        break;
                    }
                }
                holdStep = true;
                break;
            case 5:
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
            for (int i = 0; i < 6; i++) {
                effectFrames[i] = new int[] {i * 16, 0, 16, 16};
            }
        }
        if (attackAnimA == null) {
            attackAnimA = new TileMap2("/ani/attackA.ani");
            attackAnimB = new TileMap2("/ani/attackB.ani");
            beAttackAnim = new TileMap2("/ani/beattack.ani");
            comboAnim = new TileMap2("/ani/combo.ani");
            cacheImageE = new TileMap2("/ani/useitem.ani");
        }
    }

    private void updateBattle() {
        if (screenState == 103) {
            battle.finishAndRevive();
            return;
        }
        // the texts queued meanwhile (queueText / addMessage) go to the battle log
        while (pendingEvents.size() > 0) {
            battleLog.addElement(pendingEvents.elementAt(0));
            pendingEvents.removeElementAt(0);
            logTimer = 0;
            if (battleLog.size() > 3) {
                battleLog.removeElementAt(0);
            }
        }
        showLog();
        if (fightEnd != 0) {
            if (screenState == 16 || screenState == 34) {
                endFight(fightEnd);
            }
            return;
        }
        if (eventPending && dialog == null && eventQueue.size() > 0 && cursor == 1) {
            battle.advanceMessage();
        }
        setupStep();
        if (holdStep && cursor == 1) {
            needsRedraw = true;
            holdStep = false;
        }
        boolean idle = actionQueue.size() == 0 && (hero == null || hero.state == 0) && (target == null || target.state == 0);
        if (cursor == 2 && idle && winner == 0) {
            // a fallen enemy's place is taken by the next one in reserve
            for (int i = 0; i < enemies.length; i++) {
                if ((enemies[i] == null || !enemies[i].alive) && hasReserve()) {
                    currentIndex = i;
                    scrollOffset = 0;
                    battle.spawnNextEnemy();
                    return;
                }
            }
            if (!isSideDefeated(false)) {
                finishBattle();
                return;
            }
        }
        battle.update();
        setupStep();
        // 更换出战: the chosen fighter takes the place of the one that leaves
        if (cursor == 2 && currentTarget != null && hero != null && hero.state == 4) {
            int slot = findUnitSlot(hero, true);
            if (slot >= 0) {
                Unit2.reset(hero);
                blockers[slot] = currentTarget;
                readyUnit(currentTarget);
                currentTarget.showIcon = true;
                playerDamage[slot] = 100;
                Unit2.setWalk(currentTarget, -1);
                hero = currentTarget;
            }
            currentTarget = null;
        }
    }

    private boolean hasReserve() {
        for (int i = 0; i < pendingList.size(); i++) {
            if (((Unit2) pendingList.elementAt(i)).alive) {
                return true;
            }
        }
        return false;
    }

    private void paintBattle(Graphics g) {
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
                if (itemLabels != null) {
                    paintBag(g);
                } else if (cursor == 1 && dialog == null) {
                    int h = MainCanvas.defaultFont.getHeight();
                    BitmapFont.drawOutlinedText(g, "出战", MainCanvas.screenWidth - MainCanvas.defaultFont.stringWidth("出战") - 2, MainCanvas.screenHeight - h, 0xffffff, 0);
                }
                return;
        }
    }

    private void keyBattle(int key) {
        switch (screenState) {
            case 17:
                battle.handleItemMenu(key);
                break;
            case 18: {
                int queued = actionQueue.size();
                battle.handleConfirmMenu(key);
                if (actionQueue.size() > queued) {
                    // the swap is this fighter's action of the round
                    hero.showIcon = true;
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
                if (itemLabels != null) {
                    keyBag(key);
                } else if (key == -7 && cursor == 1 && dialog == null) {
                    // the fighter list (更换出战)
                    stateStack.addElement(screenState + "@0");
                    screenState = 17;
                    selectedIndex = 0;
                } else {
                    battle.handleCommandKey(key);
                }
                break;
        }
        setupStep();
    }

    // The battle log: the last texts, shown at the top while they are new.
    private void showLog() {
        if (battleLog.size() == 0) {
            wrappedLines = null;
            return;
        }
        wrappedLines = new String[battleLog.size()];
        for (int i = 0; i < wrappedLines.length; i++) {
            wrappedLines[i] = (String) battleLog.elementAt(i);
        }
    }

    // The in-battle bag: the usable items (itemLabels: their ids), cursor cursorY.
    private void keyBag(int key) {
        Vector ids = (Vector) itemLabels;
        switch (key) {
            case -7:
                itemLabels = null;
                actionCount--;
                return;
            case -2:
            case 56:
                if (++cursorY >= ids.size()) {
                    cursorY = 0;
                }
                return;
            case -1:
            case 50:
                if (--cursorY < 0) {
                    cursorY = ids.size() > 0 ? ids.size() - 1 : 0;
                }
                return;
            case -6:
            case -5:
            case 53: {
                if (ids.size() == 0) {
                    return;
                }
                int id = ((Integer) ids.elementAt(cursorY)).intValue();
                for (int i = 0; i < globalItems.size(); i++) {
                    ItemCatalog item = (ItemCatalog) globalItems.elementAt(i);
                    if (item.id == id) {
                        itemChoice.item = item;
                        pendingItem = item;
                        break;
                    }
                }
                if (id >= 14 && id <= 22) {
                    battle.enterTargetSelect(2, true);
                } else {
                    battle.enterTargetSelect(3, false);
                }
                return;
            }
            default:
                return;
        }
    }

    private int countItems(int id) {
        int n = 0;
        for (int i = 0; i < globalItems.size(); i++) {
            if (((ItemCatalog) globalItems.elementAt(i)).id == id) {
                n++;
            }
        }
        return n;
    }

    private void paintBag(Graphics g) {
        Vector ids = (Vector) itemLabels;
        int fh = MainCanvas.defaultFont.getHeight();
        int w = MainCanvas.screenWidth - 40;
        int rows = ids.size() > 0 ? ids.size() : 1;
        int h = rows * fh + 16;
        int x = 20;
        int y = MainCanvas.screenHeight - h >> 1;
        drawPanelBorder(g, x, y, w, h);
        if (ids.size() == 0) {
            GameUtil.drawColoredText(g, "无", x + 18, y + 8, 0, MainCanvas.defaultFont);
        }
        for (int i = 0; i < ids.size(); i++) {
            int id = ((Integer) ids.elementAt(i)).intValue();
            if (i == cursorY) {
                g.drawImage(fingerIcon, x + 4, y + 8 + i * fh + (fh - fingerIcon.getHeight()) / 2, 0);
            }
            GameUtil.drawColoredText(g, ItemCatalog.getName(null, id, this) + " x" + countItems(id), x + 18, y + 8 + i * fh, 0, MainCanvas.defaultFont);
        }
        drawArrows(g, true, true);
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
        g.drawString("灵力 " + hero.mana + "/" + hero.prevMana, x + 8, y + 6, 0);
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
            int cost = ItemSlotPanel.getValue(id, this, hero.skillSlots[slot][1]);
            g.setColor(cost <= hero.mana ? 0xffffff : 0x909090);
            g.drawString(ItemSlotPanel.getElement(id, this), x + 20, ty, 0);
            String c = "消耗 " + cost;
            g.drawString(c, x + w - 8 - font.stringWidth(c), ty, 0);
        }
        if (selectedIndex < skillCount) {
            int id = hero.skillSlots[selectedIndex][0];
            if (MainMenuScreen.displayLines == null) {
                MainMenuScreen.displayLines = GameUtil.wrapText(ItemSlotPanel.getDesc(id, this, hero.skillSlots[selectedIndex][1]), w - 16, font.stringWidth("一"));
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
        if (result == 1 || group >= 0) {
            for (int i = 0; i < partyUnits.size(); i++) {
                Unit2 u = (Unit2) partyUnits.elementAt(i);
                if (!u.alive) {
                    u.alive = true;
                    u.hp = 1;
                }
            }
        }
        returnToMap();
        if (group >= 0) {
            runGroup(group);
        } else if (result == -1) {
            endStory(34);
        }
    }

    // Runs the event group with @beid=id of a role, an area or the hero.
    private void runGroup(int id) {
        Vector group = null;
        Unit owner = null;
        for (int i = -1; group == null && i < actors.length + hitBoxes.size(); i++) {
            owner = i < 0 ? (Unit) player : i < actors.length ? actors[i] : (Unit) hitBoxes.elementAt(i - actors.length);
            group = owner == null ? null : owner.findGroup(id);
        }
        if (group != null) {
            startEvents(group, owner);
        }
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
        pendingEvents.addElement(text);
    }

    void msgQueue(String text) {
        queueText(text);
    }

    // The battle log (Unit2: "... 已经阵亡") shows the same way.
    void addMessage(String text) {
        queueText(text);
    }

    // ======================= items =======================

    ItemCatalog createItem(int id) {
        return new ItemCatalog(this, id, 0);
    }

    ItemCatalog newSkill(int id, int count) {
        return createItem(id);
    }

    // A fighter of monster.txt entry id at the given level; kind >= 0 is a skill it knows (@attackID).
    Unit2 createNode(int id, int level, int kind) {
        Unit2 unit = new Unit2(this, id);
        Unit2.loadStats(unit, level);
        if (kind >= 0) {
            Unit2.tryAddSlot(unit, kind, 1, 0);
        }
        return unit;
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

    void selectItem(ItemCatalog item) {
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

    void drawBackground(Graphics g) {
    }

    // ======================= battle =======================

    BattleScreen getBattleScreen() {
        if (battle == null) {
            battle = new BattleScreen(this, canvas);
        }
        return battle;
    }

    // Experience needed for the next level.
    static int levelValue(int level) {
        return 20 + level * level * 10;
    }

    // The share of an action in the fight's experience: the HP it took or gave, at most the unit's.
    static int scaleValue(int value, Unit2 unit) {
        if (value < 0) {
            value = -value;
        }
        return value > unit.maxHp ? unit.maxHp : value;
    }

    // Learns the skills from..to (those magic.txt has) at the given skill level, in the skill (0) or the second (1) list.
    static void queueAnimation(Unit2 unit, int from, int to, int value, int priority) {
        for (int id = from; id <= to; id++) {
            if (ItemSlotPanel.findIndex(id) != null) {
                Unit2.tryAddSlot(unit, id, value, priority);
            }
        }
    }

    // The last fighter has fallen: the fight ends lost once its message is shown.
    static void onBattleLost() {
        instance.fightEnd = -1;
        showMessage("战斗失败", null);
    }

    // Drawn before a tutorial text: a half-made flee or ultimate confirmation is dropped.
    static void clearState() {
        confirmPending = false;
        if (instance != null) {
            instance.confirmLatched = false;
        }
    }

    // A damage (red) or healing (green) number over a unit.
    static void drawBigNumber(Graphics g, long n, int x, int y, int anchor) {
        String s = n > 0 ? "+" + n : String.valueOf(n);
        BitmapFont.drawOutlinedText(g, s, x, y, n < 0 ? 0xff3030 : 0x30ff30, 0);
    }

    static void drawNumber(Graphics g, int n, int x, int y, boolean red) {
        g.setColor(red ? 0xff0000 : 0x00ff00);
        g.drawString(String.valueOf(n), x, y, 0);
    }

    // Unit2 passes the place first, then the source rectangle.
    static void drawClipped(Graphics g, Image img, int dx, int dy, int sx, int sy, int w, int h) {
        if (img != null) {
            GameUtil.drawClippedImage(g, img, sx, sy, w, h, 0, dx, dy, 0);
        }
    }

    // The next living enemy in reserve, taken out of the reserve.
    static Unit2 findFreeItem(Vector pending, Unit2[] side, Vector out) {
        for (int i = 0; i < pending.size(); i++) {
            Unit2 u = (Unit2) pending.elementAt(i);
            if (u.alive) {
                pending.removeElementAt(i);
                return u;
            }
        }
        return null;
    }

    // Tries to take control of a wild monster: the weaker it is, the likelier. It then joins the party.
    static boolean tryControl(ItemCatalog item, Unit2 unit) {
        GameScreen gs = instance;
        popState();
        if (gs.pendingItem != null) {
            gs.consumeItem((ItemCatalog) gs.pendingItem);
            gs.pendingItem = null;
            gs.itemLabels = null;
        }
        int chance = 100 - unit.hp * 100 / unit.maxHp;
        if (GameUtil.nextRandom(random, 100) >= chance) {
            gs.queueText("控制失败");
            return false;
        }
        int slot = gs.findUnitSlot(unit, false);
        gs.enemies[slot] = null;
        gs.foes.removeElement(unit);
        readyUnit(unit);
        gs.activeUnits.addElement(unit);
        gs.partyUnits.addElement(unit);
        gs.queueText(gs.nameOf(unit, true) + " 被控制了");
        return true;
    }

    String describeItem(Unit2 unit, boolean enemy) {
        return nameOf(unit, enemy);
    }

    String getShortBattleText(Unit2 unit, boolean enemy) {
        return nameOf(unit, enemy);
    }

    String nameOf(Unit2 unit, boolean enemy) {
        return Unit2.nameOf(unit.kind);
    }

    // The panel at the bottom: name, level, HP and MP of the unit the finger points at.
    void drawBattleStatus(Graphics g, Unit2 unit) {
        int h = fadeLimit;
        int y = MainCanvas.screenHeight - h;
        int w = MainCanvas.screenWidth;
        int fh = MainCanvas.defaultFont.getHeight();
        drawPanelBorder(g, 0, y, w, h);
        g.setColor(0xffffff);
        g.drawString(nameOf(unit, true) + " LV:" + unit.tickCount, 8, y + 5, 0);
        int bw = w / 2 - 16;
        int hpMax = unit.prevMaxHp > 0 ? unit.prevMaxHp : 1;
        int mpMax = unit.prevMana > 0 ? unit.prevMana : 1;
        g.setColor(0x400000);
        g.fillRect(8, y + 8 + fh, bw, 6);
        g.setColor(0xe03030);
        g.fillRect(8, y + 8 + fh, bw * unit.hp / hpMax, 6);
        g.setColor(0x000040);
        g.fillRect(w / 2 + 8, y + 8 + fh, bw, 6);
        g.setColor(0x3060e0);
        g.fillRect(w / 2 + 8, y + 8 + fh, bw * unit.mana / mpMax, 6);
        g.setColor(0xffffff);
        g.drawString("气血 " + unit.hp + "/" + unit.prevMaxHp, 8, y + 16 + fh, 0);
        g.drawString("灵力 " + unit.mana + "/" + unit.prevMana, w / 2 + 8, y + 16 + fh, 0);
    }

    // The battle log (wrappedLines) at the top of the screen.
    void drawHud(Graphics g) {
        int fh = MainCanvas.defaultFont.getHeight();
        int h = wrappedLines.length * fh + 6;
        drawPanelBorder(g, 0, 20, MainCanvas.screenWidth, h);
        for (int i = 0; i < wrappedLines.length; i++) {
            GameUtil.drawColoredText(g, wrappedLines[i], 6, 23 + i * fh, 0, MainCanvas.defaultFont);
        }
    }

    // The slot of a unit in the party's (player) or the enemies' line, -1 if it is not there.
    int findUnitSlot(Unit2 unit, boolean player) {
        Unit2[] side = player ? blockers : enemies;
        for (int i = 0; i < side.length; i++) {
            if (side[i] == unit) {
                return i;
            }
        }
        return -1;
    }

    // Adds experience; each time it reaches the next level the unit levels up (Unit2.tick).
    void gainExperience(Unit2 unit, int exp, boolean show) {
        unit.tickDebt += exp;
        if (show) {
            queueText(nameOf(unit, false) + " 获得经验 " + exp);
        }
        while (unit.tickDebt >= unit.tickCost) {
            Unit2.tick(unit);
            if (show) {
                queueText(nameOf(unit, false) + " 升到 " + unit.tickCount + " 级");
            }
        }
    }

    // Whether the party (true) or the enemies (false) still have a living unit in the fight.
    boolean hasLivingSide(boolean player) {
        Unit2[] side = player ? blockers : enemies;
        for (int i = 0; i < side.length; i++) {
            if (side[i] != null && side[i].alive) {
                return true;
            }
        }
        return false;
    }

    // Whether the side still stands: a living unit in the fight or, for the enemies, in reserve.
    boolean isSideDefeated(boolean player) {
        return hasLivingSide(player) || !player && hasReserve();
    }

    // A fighter that can be sent into the fight: alive and not in it.
    boolean isTargetable(Unit2 unit) {
        return unit.alive && findUnitSlot(unit, true) < 0;
    }

    // The status of a fighter of the list.
    void selectUnit(Unit2 unit) {
        queueDialog(nameOf(unit, false) + " LV:" + unit.tickCount + "&气血 " + unit.hp + "/" + unit.prevMaxHp
                + "&灵力 " + unit.mana + "/" + unit.prevMana + "&攻击 " + unit.attack + " 防御 " + unit.defense, null);
    }

    // The fight is won at once (the ultimate; no enemy left): every enemy falls and the party takes its victory pose.
    void finishBattle() {
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i] != null) {
                enemies[i].alive = false;
                enemies[i].hp = 0;
            }
        }
        pendingList.removeAllElements();
        winner = 1;
        firstRun = true;
        for (int i = 0; i < blockers.length; i++) {
            if (blockers[i] != null) {
                blockers[i].state = 12;
                blockers[i].spriteA = 0;
                blockers[i].spriteB = 0;
            }
        }
        cursor = 10;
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
            Unit2 foe = (Unit2) foes.elementAt(i);
            exp += foe.tickCount * 10 + 5;
            stones += foe.tickCount * 5 + GameUtil.nextRandom(random, 10);
            int[][] drops = Unit2.statsOf(foe.kind);
            for (int j = 0; drops != null && j < drops.length; j++) {
                if (GameUtil.nextRandom(random, 100) < drops[j][1]) {
                    addItem(createItem(drops[j][0]));
                    text.append("&获得 ").append(ItemCatalog.getName(null, drops[j][0], this));
                }
            }
            killCount++;
        }
        exp *= rewardMultiplier;
        stones *= rewardMultiplier;
        spiritStones += stones;
        text.append("&经验 ").append(exp).append("  灵石 ").append(stones);
        int total = 0;
        for (int i = 0; i < deadFighters.size(); i++) {
            int[] record = (int[]) deadFighters.elementAt(i);
            if (record[0] >= 0) {
                total += record[1];
            }
        }
        for (int i = 0; i < activeUnits.size(); i++) {
            Unit2 u = (Unit2) activeUnits.elementAt(i);
            int share = 0;
            for (int j = 0; j < deadFighters.size(); j++) {
                int[] record = (int[]) deadFighters.elementAt(j);
                if (record[0] == i && total > 0) {
                    share = exp * record[1] / total;
                }
            }
            if (total == 0 && findUnitSlot(u, true) >= 0) {
                share = exp / blockers.length;
            }
            if (share > 0 && u.alive) {
                int level = u.tickCount;
                gainExperience(u, share, false);
                if (u.tickCount > level) {
                    text.append("&").append(nameOf(u, false)).append(" 升到 ").append(u.tickCount).append(" 级");
                }
            }
        }
        fightEnd = 1;
        showMessage(text.toString(), null);
    }

    // Leaves the battle for the map (screen state 2).
    void returnToMap() {
        for (int i = 0; i < partyUnits.size(); i++) {
            Unit2 u = (Unit2) partyUnits.elementAt(i);
            readyUnit(u);
            Unit2.applyEffects(u);
        }
        pendingList.removeAllElements();
        actionQueue.removeAllElements();
        eventQueue.removeAllElements();
        stateStack.removeAllElements();
        dialog = null;
        eventPending = false;
        needsRedraw = false;
        itemLabels = null;
        pendingItem = null;
        wrappedLines = null;
        hero = null;
        target = null;
        heroes = null;
        fightEnd = 0;
        screenState = 2;
    }

    // 物品: opens the in-battle bag with the usable items.
    void restartGame() {
        if (itemPower == null) {
            itemPower = ITEM_POWER;
        }
        Vector ids = new Vector();
        for (int i = 0; i < globalItems.size(); i++) {
            int id = ((ItemCatalog) globalItems.elementAt(i)).id;
            if (id < itemPower.length && ItemCatalog.getUsable(id, this) && countIds(ids, id) == 0) {
                ids.addElement(new Integer(id));
            }
        }
        itemLabels = ids;
    }

    private static int countIds(Vector ids, int id) {
        for (int i = 0; i < ids.size(); i++) {
            if (((Integer) ids.elementAt(i)).intValue() == id) {
                return 1;
            }
        }
        return 0;
    }

    // 商店: the mall (ShopMenu, state 84).
    void startNewGame() {
        ShopMenu.show();
    }

    // While the player chooses, the battle log ages out, the oldest text first.
    void updateTextScroll() {
        if (battleLog.size() > 0 && ++logTimer > 40) {
            battleLog.removeElementAt(0);
            logTimer = 0;
        }
    }

    // ======================= saving =======================

    void loadGame() {
    }

    // ======================= billing =======================

    void finishActivation(int state, int index, int mode, boolean passed) {
    }

    boolean isLevelCapped() {
        return false;
    }

    void levelUpAll() {
    }

    boolean knowsFlight() {
        return flightUnlocked;
    }

    void addSkillPoints() {
    }
}
