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

    // The entries of the in-game menu (state 35).
    private static final String[] GAME_MENU = {"状态", "物品", "地图", "存档", "声音", "帮助", "主菜单"};
    // The three equipment sets of the SMS mall (ShopMenu.buy case 3).
    private static final String[] SET_NAMES = {"赵逍遥", "白语嫣", "林思雨"};
    private static final int BAG_COLS = 5;
    private static final int BAG_ROWS = 4;
    private int menuSelection;
    private InventoryMenu panel;
    private Vector equipChoices = new Vector();
    private Vector bagList = new Vector();
    private boolean bagInBattle;
    private ItemCatalog bagItem;
    private int memberIndex;
    private Vector shopList = new Vector();
    private int shopKind;
    private int shopSelection;

    // The in-game menu, opened by a soft key on the map.
    void openGameMenu() {
        stateStack.addElement(screenState + "@0");
        screenState = 35;
        menuSelection = 0;
        cursorStep = 1;
    }

    // Opens shop kind 27 (equipment), 28 (items) or 29 (scrolls): the items of the shown types of that kind.
    void openShop(int kind) {
        shopList.removeAllElements();
        for (int t = 0; kind != 0 && t < ItemCatalog.infoTable.length; t++) {
            ItemType type = ItemCatalog.infoTable[t];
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
    // The power of each medicine (type 0, ItemCatalog.applyEffects) is its @r value.
    void openBag() {
        bagInBattle = screenState != 35;
        stateStack.addElement(screenState + "@0");
        screenState = 33;
        bagItem = null;
        cursorX2 = 0;
        cursorY = 0;
        EquipmentMenu.columnOffset = 0;
        EquipmentMenu.rowOffset = 0;
        fillBag();
        itemPower = new int[ItemCatalog.fw];
        for (int i = 0; i < ItemCatalog.infoTable[0].details.length; i++) {
            int id = ItemCatalog.infoTable[0].details[i].id;
            itemPower[id] = ItemCatalog.getMult(id, this)[0];
        }
    }

    // What the party holds: one entry per item id of globalItems, every piece of equipment on its own.
    private void fillBag() {
        bagList.removeAllElements();
        for (int i = 0; i < globalItems.size(); i++) {
            ItemCatalog item = (ItemCatalog) globalItems.elementAt(i);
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

    private ItemCatalog findItem(int id) {
        for (int i = 0; i < globalItems.size(); i++) {
            ItemCatalog item = (ItemCatalog) globalItems.elementAt(i);
            if (item.id == id) {
                return item;
            }
        }
        return null;
    }

    private int countOf(int id) {
        Vector list = getItemList(id / ItemCatalog.fw);
        int n = 0;
        for (int i = 0; i < list.size(); i++) {
            if (((ItemCatalog) list.elementAt(i)).id == id) {
                n++;
            }
        }
        return n;
    }

    private void openPanel(Unit2 unit) {
        if (panel == null) {
            panel = new InventoryMenu(this);
        }
        panelImg = GameUtil.loadImageIfNull(panelImg, "/ui/icons.png");
        battleBackground = panelImg;
        sheetCols = panelImg.getWidth() >> 4;
        panelX = MainCanvas.screenWidth - 180 >> 1;
        panelY = MainCanvas.screenHeight - 200 >> 1;
        slotPositions = new int[10][2];
        for (int i = 0; i < slotPositions.length; i++) {
            slotPositions[i][0] = panelX + 12 + i % 5 * 32;
            slotPositions[i][1] = panelY + 60 + i / 5 * 26;
        }
        panel.hero = unit;
        panel.info = new TileMap2(DataTable.find(Unit2.unitTypes[unit.kind].x).name);
        panel.tab = 0;
        panel.cursor = 0;
        cursorIndex = 0;
        pressCount = 0;
        if (screenState != 36) {
            stateStack.addElement(screenState + "@0");
        }
        screenState = 36;
    }

    // Puts the item on the unit (a weapon as mainEffect, the rest in the slot of its type); what it wore goes back to the bag.
    void equipItem(Unit2 unit, ItemCatalog item) {
        int kind = ItemCatalog.getGroup(item.id, this);
        ItemCatalog old;
        if (ItemCatalog.getCount(item.id, this)) {
            old = unit.mainEffect;
            unit.mainEffect = item;
        } else {
            int idx = Unit2.indexOfKind(unit, kind);
            old = unit.effectList[idx];
            unit.effectList[idx] = item;
        }
        consumeItem(item);
        if (old != null) {
            addItem(old);
        }
        if (kind == 7) {
            applyCardEffect(unit, item, true);
        }
        Unit2.applyEffects(unit);
    }

    // The item worn in equipment slot i of the unit (the slots are the equipment types, ItemCatalog.getList).
    private static ItemCatalog wornItem(Unit2 unit, int i) {
        return ItemCatalog.getCount(unit.effectKinds[i] * ItemCatalog.fw, instance) ? unit.mainEffect : unit.effectList[i];
    }

    // Keys of the panel tabs 2 (equipment slots), 3 (party) and 7 (an item to wear), from InventoryMenu.onKey.
    void keyPanel(int key) {
        Unit2 hero = panel.hero;
        int count = panel.tab == 2 ? hero.effectKinds.length : panel.tab == 3 ? activeUnits.size() : equipChoices.size();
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
                    panel.tab = (panel.tab + (key == -3 || key == 52 ? 3 : 1)) % 4;
                    panel.cursor = 0;
                }
                return;
            case -7:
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
                    openPanel((Unit2) activeUnits.elementAt(panel.cursor));
                } else if (panel.tab == 7) {
                    if (count > 0) {
                        equipItem(hero, (ItemCatalog) equipChoices.elementAt(panel.cursor));
                    }
                    panel.tab = 2;
                    panel.cursor = panel.itemIndex;
                } else if (wornItem(hero, panel.cursor) != null) {
                    panel.bag = wornItem(hero, panel.cursor);
                    panel.labels = new String[] {"卸下装备", "丢弃装备", "返回"};
                    panel.itemIndex = 0;
                    InventoryMenu.lines = GameUtil.wrapText(ItemCatalog.getDescText(panel.bag, panel.bag.id, this), 150, 1);
                    panel.tab = 9;
                } else {
                    equipChoices = getItemList(hero.effectKinds[panel.cursor]);
                    panel.itemIndex = panel.cursor;
                    panel.cursor = 0;
                    panel.tab = 7;
                }
                return;
        }
    }

    private void updateMenu() {
        if (cursorStep < 5) {
            cursorStep++;
        }
        if (screenState == 36 && panel != null && panel.hero != null) {
            panel.update();
            if (panel.tab == 1) {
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
                if (shopKind == 0) {
                    int mw = MainCanvas.defaultFont.stringWidth("赵逍遥") + 60;
                    drawMenuList(g, SET_NAMES, w - mw >> 1, h - 3 * fh - 10 >> 1, mw, 3 * fh + 10, shopSelection);
                    drawArrows(g, true, true);
                    return;
                }
                String[] names = new String[shopList.size()];
                for (int i = 0; i < names.length; i++) {
                    ItemRecord rec = (ItemRecord) shopList.elementAt(i);
                    names[i] = rec.desc + "  " + ItemCatalog.getVv(rec.id, this);
                }
                drawPanelBorder(g, 10, 10, w - 20, fh + 10);
                BitmapFont.drawOutlinedText(g, "灵石 " + spiritStones, 18, 15, 0xffff00, 0);
                drawMenuList(g, names, 10, fh + 24, w - 20, h / 2 - fh - 24, shopSelection);
                if (names.length > 0) {
                    ItemRecord rec = (ItemRecord) shopList.elementAt(shopSelection);
                    paintLines(g, GameUtil.wrapText(ItemCatalog.getDescText(null, rec.id, this), w - 40, 1), 10, h / 2 + 4, w - 20, h / 2 - fh - 12, 0);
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
        for (int i = first; lines != null && i < lines.length && (i - first + 1) * fh < h - 8; i++) {
            GameUtil.drawColoredText(g, lines[i], x + 8, y + 6 + (i - first) * fh, 0, MainCanvas.defaultFont);
        }
    }

    private void paintPanel(Graphics g, int fh) {
        Unit2 hero = panel.hero;
        String[] tabs = {"属性", "技能", "装备", "队伍"};
        int tab = panel.tab == 8 ? 1 : panel.tab == 7 || panel.tab == 9 ? 2 : panel.tab;
        drawPanelBorder(g, panelX - 4, panelY - 4, 188, 208);
        for (int i = 0; i < tabs.length; i++) {
            BitmapFont.drawOutlinedText(g, tabs[i], panelX + 8 + i * 42, panelY + 4, i == tab ? 0xffff00 : 0x8c8c8c, 0);
        }
        BitmapFont.drawOutlinedText(g, Unit2.nameOf(hero.kind) + "  LV:" + hero.tickCount, panelX + 8, panelY + 8 + fh, 0xffffff, 0);
        int y = panelY + 14 + fh * 2;
        switch (panel.tab) {
            case 0: {
                TileMap2.draw(panel.info, g, panelX + 150, panelY + 70, 0, hero.spriteB, false);
                String[] stats = {"气血 " + hero.hp + "/" + hero.prevMaxHp, "灵气 " + hero.mana + "/" + hero.prevMana, "攻击 " + hero.attack,
                        "防御 " + hero.defense, "速度 " + hero.speed, "躲避 " + hero.dodge, "暴击 " + hero.crit};
                for (int i = 0; i < stats.length; i++) {
                    BitmapFont.drawOutlinedText(g, stats[i], panelX + 8, y + i * fh, 0xffffff, 0);
                }
                return;
            }
            case 1:
                panel.paint(g);
                if (countActive(hero.skillSlots) > 0) {
                    g.setColor(0xffff00);
                    g.drawRect(slotPositions[cursorIndex][0] - 1, slotPositions[cursorIndex][1], 19, 19);
                }
                return;
            case 8:
                if (InventoryMenu.lines == null) {
                    InventoryMenu.lines = GameUtil.wrapText(ItemSlotPanel.getDesc(hero.skillSlots[cursorIndex][0], this, hero.skillSlots[cursorIndex][1]), 150, 1);
                }
                paintLines(g, InventoryMenu.lines, panelX, y, 180, 196 - y + panelY, InventoryMenu.scroll);
                return;
            case 3:
                for (int i = 0; i < activeUnits.size(); i++) {
                    Unit2 u = (Unit2) activeUnits.elementAt(i);
                    BitmapFont.drawOutlinedText(g, Unit2.nameOf(u.kind) + "  LV:" + u.tickCount, panelX + 8, y + i * fh, i == panel.cursor ? 0xffff00 : 0xffffff, 0);
                }
                return;
            case 7: {
                String[] names = new String[equipChoices.size()];
                for (int i = 0; i < names.length; i++) {
                    ItemCatalog item = (ItemCatalog) equipChoices.elementAt(i);
                    names[i] = ItemCatalog.getName(item, item.id, this);
                }
                drawMenuList(g, names.length == 0 ? new String[] {"无"} : names, panelX, y, 180, 196 - y + panelY, panel.cursor);
                return;
            }
            default:
                for (int i = 0; i < hero.effectKinds.length; i++) {
                    ItemCatalog item = wornItem(hero, i);
                    String text = ItemCatalog.getElement(hero.effectKinds[i]) + ": " + (item == null ? "无" : ItemCatalog.getName(item, item.id, this));
                    BitmapFont.drawOutlinedText(g, text, panelX + 8, y + i * fh, i == panel.cursor && panel.tab == 2 ? 0xffff00 : 0xffffff, 0);
                }
                if (panel.tab == 9) {
                    paintLines(g, InventoryMenu.lines, panelX, y + hero.effectKinds.length * fh + 4, 180, 196 - y + panelY - hero.effectKinds.length * fh - 4, InventoryMenu.scroll);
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
            int n = EquipmentMenu.rowOffset * BAG_COLS + i;
            int cx = x + i % BAG_COLS * 24;
            int cy = 16 + i / BAG_COLS * 24;
            g.setColor(0x2c4a8a);
            g.drawRect(cx, cy, 22, 22);
            if (n < bagList.size()) {
                ItemCatalog item = (ItemCatalog) bagList.elementAt(n);
                Image img = ItemCatalog.getImage(item.id, this);
                int icon = ItemCatalog.getPos(item.id, this);
                int cols = img.getWidth() >> 4;
                GameUtil.drawClippedImage(g, img, icon % cols << 4, icon / cols << 4, 16, 16, 0, cx + 3, cy + 3, 0);
                if (getItemList(item.id / ItemCatalog.fw) == globalItems) {
                    BitmapFont.drawOutlinedText(g, String.valueOf(countOf(item.id)), cx + 14, cy + 12, 0xffffff, 0);
                }
            }
            if (i == cursorY * BAG_COLS + cursorX2) {
                g.setColor(0xffff00);
                g.drawRect(cx - 1, cy - 1, 24, 24);
            }
        }
        int y = BAG_ROWS * 24 + 30;
        ItemCatalog item = selectedBagItem();
        if (item != null) {
            paintLines(g, GameUtil.wrapText(ItemCatalog.getName(item, item.id, this) + "&" + ItemCatalog.getDescText(item, item.id, this), w - 40, 1), 10, y, w - 20, MainCanvas.screenHeight - y - fh - 6, 0);
        }
        if (bagItem != null) {
            String[] names = new String[activeUnits.size()];
            for (int i = 0; i < names.length; i++) {
                Unit2 u = (Unit2) activeUnits.elementAt(i);
                names[i] = Unit2.nameOf(u.kind) + " " + u.hp + "/" + u.prevMaxHp;
            }
            int mw = w * 2 / 3;
            drawMenuList(g, names, w - mw >> 1, 40, mw, names.length * fh + 10, memberIndex);
        }
    }

    private ItemCatalog selectedBagItem() {
        int n = (EquipmentMenu.rowOffset + cursorY) * BAG_COLS + cursorX2;
        return n < bagList.size() ? (ItemCatalog) bagList.elementAt(n) : null;
    }

    private void keyMenu(int key) {
        boolean ok = key == -6 || key == -5 || key == 53;
        boolean up = key == -1 || key == 50;
        boolean down = key == -2 || key == 56;
        switch (screenState) {
            case 35:
                if (up || down) {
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
                openPanel((Unit2) activeUnits.elementAt(0));
                return;
            case 1:
                openBag();
                return;
            case 2:
                openWorldMap(0);
                return;
            case 3:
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
                canvas.currentId = 0x15;
                canvas.nextState = 5;
                return;
        }
    }

    private void keyBag(int key, boolean ok, boolean up, boolean down) {
        if (bagItem != null) {
            int count = activeUnits.size();
            if (up || down) {
                memberIndex = (memberIndex + (up ? count - 1 : 1)) % count;
            } else if (key == -7) {
                bagItem = null;
            } else if (ok) {
                Unit2 unit = (Unit2) activeUnits.elementAt(memberIndex);
                if (ItemCatalog.getUsable(bagItem.id, this)) {
                    ItemCatalog.applyEffects(bagItem, this, new Unit2[] {unit});
                    consumeItem(bagItem);
                } else {
                    equipItem(unit, bagItem);
                }
                bagItem = null;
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
            ItemCatalog item = selectedBagItem();
            if (item == null) {
                return;
            }
            if (bagInBattle) {
                if (ItemCatalog.getUsable(item.id, this)) {
                    itemChoice.item = item;
                    getBattleScreen().enterTargetSelect(3, false);
                }
            } else if (ItemCatalog.getUsable(item.id, this) || ItemCatalog.getEnabled(item.id, this)) {
                bagItem = item;
                memberIndex = 0;
            }
        }
    }

    // Buys one item: its price in spirit stones; too few stones offers the paid top-up.
    private void buyItem(ItemRecord rec) {
        int price = ItemCatalog.getVv(rec.id, this);
        if (spiritStones < price) {
            if (!isConfirm) {
                showConfirm("灵石不够，是否兑换灵石？");
                return;
            }
            isConfirm = false;
            purchaseCount++;
            ShopMenu.buySpiritStones(this);
            return;
        }
        spiritStones -= price;
        addItem(createItem(rec.id));
        showMessage("购买了" + rec.desc, null);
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

    // The items of type <kind> the party holds: equipment in the bucket of its type, everything else in globalItems.
    static Vector getItemList(int kind) {
        return ItemCatalog.infoTable[kind].enabled ? itemBuckets[kind] : globalItems;
    }

    void consumeItem(ItemCatalog item) {
        getItemList(ItemCatalog.getGroup(item.id, this)).removeElement(item);
    }

    void addItem(ItemCatalog item) {
        getItemList(ItemCatalog.getGroup(item.id, this)).addElement(item);
    }

    // The mall's equipment-set choice: the list of sets in the shop state; OK buys the chosen set.
    void selectItem(ItemCatalog item) {
        openShop(0);
    }

    // Cards (type 7) lend a skill while worn (@r skill, @g level): the lent skills are rebuilt from the cards the unit wears.
    static void applyCardEffect(Unit2 unit, Object card, boolean b) {
        for (int i = 0; i < unit.skillSlotsAlt.length; i++) {
            unit.skillSlotsAlt[i][0] = -1;
        }
        unit.altSlotsUsed = 0;
        for (int i = 0; i < unit.effectList.length; i++) {
            if (unit.effectList[i] != null && unit.effectKinds[i] == 7) {
                int[] mult = ItemCatalog.getMult(unit.effectList[i].id, instance);
                Unit2.tryAddSlot(unit, mult[0], mult[1], 1);
            }
        }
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

    // Closes the status panel.
    void endSelection() {
        panel.release();
        InventoryMenu.lines = null;
        popState();
    }

    static void popState() {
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

    // Behind a full-screen menu: the saved background picture, or a dark fill.
    void drawBackground(Graphics g) {
        if (background instanceof Image) {
            g.drawImage((Image) background, 0, 0, 0);
            return;
        }
        g.setColor(0x0b1730);
        g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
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
        openBag();
    }

    void startNewGame() {
    }

    void updateTextScroll() {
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
