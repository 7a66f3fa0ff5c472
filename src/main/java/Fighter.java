/*
 * Represents one battle combatant: its stats, equipment, learned skill slots, status effects and a
 * per-tick state machine. Stats are rebuilt from base values by applyBase, then item modifiers,
 * then status-effect percentages in applyEffects; levelUp adds fixed per-kind gains to both
 * current and base values. Entry methods such as startMove, initAction, setWalk, setAttackState,
 * startRetreat and setDead set the state field, and update and draw are then called each frame to
 * advance and render it. Hits pass through startHit into a countdown that ends in reduceHp and
 * possibly die. The static phaseCounter and phaseTicks are shared by every instance, so starting a
 * phased action on one unit restarts the timing of any other.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Fighter {
    /**
     * Per-kind definitions indexed by kind; it must be filled before cacheFor, typeCost, statsOf
     * or nameOf are called, since each indexes it directly.
     */
    static MonsterDef[] unitTypes = null;
    public static int frameLimit = 70;
    private boolean attackReady = false;
    boolean useAltSprite = false;
    /**
     * Set by initAction for skill ids 1 and 7; while either entry is true, the collision-driven
     * hits in the casting state are not triggered.
     */
    boolean[] hitFlags = new boolean[2];
    private int phase = 1;
    int drawX;
    int drawY;
    int offsetX;
    int height;
    /**
     * Scratch row index written by tryAddSlot while it searches for a free skill row.
     */
    private int slotIndex = 0;
    String label = "";
    SkillEffect[] items;
    boolean isDead;
    boolean acted = false;
    boolean hidden = false;
    boolean noDrop = false;
    boolean canMove = false;
    GameScreen game;
    /**
     * Index into unitTypes and into DataTable stats; kinds 0, 1, 2 and 49 get their own branches
     * in levelUp, applyBase and the death pose.
     */
    int kind;
    int hp;
    int maxHpBase;
    int atkTicks;
    /**
     * Base values hold table stats plus level gains; the matching current fields are rebuilt from
     * them by applyBase and then raised by items and effects.
     */
    int baseHp;
    int maxHp;
    int attack;
    int baseAttack;
    int defense;
    int baseDefense;
    int speed;
    int baseSpeed;
    int range;
    int baseRange;
    int dodge;
    int baseDodge;
    int crit;
    int baseCrit;
    int spawnCount = 0;
    int mana;
    int maxMana;
    int baseMana;
    /**
     * State code read by update and draw: 0 idle, 1 phased attack from startMove, 2 hit reaction
     * from startHit (5 and 9 share its countdown), 3 death blink, 4 slide back, 6 skill cast from
     * initAction, 7 slide forward until it becomes 8, 10 and 11 short timed poses, 12 victory
     * animation.
     */
    int state;
    int[] slotCooldowns = new int[2];
    /**
     * Countdown for the hit states; startHit sets it to 20 and the pending HP change is applied
     * when it reaches zero.
     */
    private int stateTimer = 0;
    /**
     * Drive the death blink: stunTicks rises by 3 per step up to 8, and stunFrames counts down the
     * ticks between steps.
     */
    private int stunTicks = 0;
    private int stunFrames = 0;
    /**
     * Holds the HP change that reduceHp adds when the hit countdown ends; because it is added, a
     * negative value lowers HP.
     */
    int targetId = 0;
    private int actionId = 0;
    int animCounter = 0;
    /**
     * Set to 15 by initAction and lowered during the cast pose; draw shows the cast effect image
     * only while it is above 8.
     */
    private int castTicks = 0;
    /**
     * Ticks to wait after a skill's effects resolve before the cast state moves on; initAction
     * starts it at 10.
     */
    private int actionTicks = 0;
    SkillAnim currentAnim = null;
    int level = 0;
    int experience = 0;
    int expToNext = 0;
    /**
     * Ten rows of skillId, value and a third column kept at 0; an id of -1 marks a free row, and
     * rows 5 to 9 are the only ones skill ids 15 to 19 can use.
     */
    int[][] skillSlots = new int[10][3];
    /**
     * Second skill table filled by tryAddSlot with priority 1; any free row can be used and there
     * is no level check.
     */
    int[][] skillSlotsAlt = new int[10][3];
    int skillPoints = 0;
    Vector effects = new Vector();
    boolean alive = true;
    Item weapon;
    Item[] gear;
    int[] gearTypes;
    /**
     * Negative when no floating number is showing; queueCommand sets it to 30 and update subtracts
     * 2 per tick, so a new number can be queued after about 15 ticks.
     */
    private int pendingDelay = -1;
    int slotsUsed = 0;
    int altSlotsUsed = 0;
    int extraA = 0;
    int actionType = 0;
    int altX = 0;
    private int pendingCooldown = -1;
    static boolean debugFlag;
    /**
     * Set by initAction; in the casting state it skips the approach phases and moves the sprite
     * anchor draw uses.
     */
    private boolean forcedDelay;
    /**
     * Animation row of the unit's sprite, while actionFrame is the frame index inside that row.
     */
    int action = 0;
    int actionFrame = 0;
    /**
     * Together with itemIndex, selects which status-effect icon draw shows when more than one
     * effect is active.
     */
    int cycleCounter = 0;
    int itemIndex = 0;
    int spriteNormal = 0;
    int spriteAlt = 0;
    /**
     * After an attack finishes, true sends the phase counter to 6 (a short wait, then a combo
     * phase fed from messageLog) and false sends it to 4 (recovery, then reset).
     */
    private boolean finishAction = false;
    /**
     * Cleared when effect type 51 or 55 reaches a target whose kind is in a fixed list; while
     * false, that group of effects is not added to targets' lists.
     */
    private boolean canSpawn = true;
    /**
     * Dropped by startHit when its effectType is 3.
     */
    SkillEffect subState = null;
    /**
     * SkillEffect objects currently on this unit; applyEffects reads them to adjust stats and draw
     * shows one of them as an icon.
     */
    Vector statusEffects;
    /**
     * FloatingNumber entries added by queueCommand, each showing one HP change for 30 frames.
     */
    Vector floatingNumbers;
    byte rawFlag;
    boolean[] hitTaken = new boolean[2];
    boolean initialized = false;
    /**
     * Incremented by each constructor, so ids start at 1 and follow creation order.
     */
    private static int idCounter;
    int id = -1;
    boolean critical = false;
    Vector activeItems = new Vector();
    int attackCount = 0;
    boolean basicAttack = false;
    int cooldown = 0;
    boolean marked = false;
    int pathIndex = 0;
    /**
     * Shared sub-phase and tick counter for the phased attack and cast states; startMove,
     * initAction and startRetreat reset them for the unit they start.
     */
    private static int phaseCounter;
    private static int phaseTicks;
    
    private static final int[][] DEFAULT_BOUNDS = {
        {0, 0, 8, 14}, {8, 0, 25, 14}, {33, 0, 23, 8}
    };
    private static final int[] DEFAULT_OFFSETS = {0, 0, 0, 0, 0};

    /**
     * Looks up the image entry named by the kind's definition and builds its Animation on first
     * use, so all units of the same image share one instance until clearCache releases it.
     */
    public static Animation cacheFor(int kind, GameScreen game) {
        MonsterDef spawn = unitTypes[kind];
        MonsterImage entry = DataTable.find(spawn.imageId);
        if (entry.animation == null) {
            entry.animation = new Animation(entry.path);
        }
        return entry.animation;
    }

    /**
     * Returns the first gear index whose type equals kind, or -1 if none does.
     */
    static int indexOfKind(Fighter unit, int kind) {
        int index = -1;
        for (int i = 0; i < unit.gearTypes.length; i++) {
            if (unit.gearTypes[i] == kind) {
                index = i;
                // For type 7, when there are more than 8 gear slots, the index moves forward while
                // the current slot is occupied and typed 7; with slots 3 and 4 typed 7, slot 3
                // filled and slot 4 empty, the result is 4.
                while (unit.gear[i] != null && kind == 7 && unit.gearTypes[i] == 7 && unit.gear.length > 8) {
                    index = ++i;
                }
                break;
            }
        }
        return index;
    }

    /**
     * Rebuilds a unit from table stats, items and levels; the table order is hp, mana, attack,
     * speed, dodge, defense, range, crit.
     */
    static void loadStats(Fighter unit, int level) {
        int[] stats = DataTable.getStats(unit.kind);
        unit.baseHp = stats[0];
        unit.baseMana = stats[1];
        unit.baseAttack = stats[2];
        unit.baseSpeed = stats[3];
        unit.baseDodge = stats[4];
        unit.baseDefense = stats[5];
        unit.baseRange = stats[6];
        unit.baseCrit = stats[7];
        // Base values become current values first so that the item bonuses below are added on top
        // of them.
        applyBase(unit);

        // Weapon and each gear slot add their bonuses; empty slots are skipped inside
        // applyModifier.
        Item effect = unit.weapon;
        if (effect != null) {
            applyModifier(unit, effect);
        }
        for (int i = 0; i < unit.gear.length; i++) {
            applyModifier(unit, unit.gear[i]);
        }
        // Each levelUp adds that level's gains and learns skills; a new unit starts at level 1, so
        // loading it at level 5 calls levelUp four times.
        while (unit.level < level) {
            levelUp(unit);
        }
    }

    /**
     * Gives the unit one empty gear slot for each id in Item.getList and records that id as the
     * slot's type.
     */
    private static void resetSlots(Fighter unit) {
        unit.weapon = null;
        int[] ids = Item.getList();
        unit.gearTypes = new int[ids.length];
        unit.gear = new Item[ids.length];
        for (int i = 0; i < ids.length; i++) {
            unit.gearTypes[i] = ids[i];
        }
    }

    /**
     * Stats stay at zero until loadStats is called; the constructor sets only identity, empty
     * slots, level 1 and the first experience threshold.
     */
    public Fighter(GameScreen game, int kind) {
        floatingNumbers = new Vector();
        // The field starts at -1, so every new unit takes the next counter value.
        if (id == -1) {
            id = ++idCounter;
        }
        initialized = false;
        altX = 0;
        slotsUsed = 0;
        altSlotsUsed = 0;
        extraA = 0;
        for (int i = 0; i < hitTaken.length; i++) {
            hitTaken[i] = false;
        }
        resetSlots(this);
        this.game = game;
        this.kind = kind;
        hidden = false;
        // One skill point at level 1; levelUp adds another each level.
        level = 1;
        skillPoints = 1;
        // Marking column 0 with -1 is what containsId and tryAddSlot treat as a free row.
        for (int i = 0; i < skillSlots.length; i++) {
            skillSlots[i][0] = -1;
        }
        for (int i = 0; i < skillSlotsAlt.length; i++) {
            skillSlotsAlt[i][0] = -1;
        }
        statusEffects = new Vector();
        alive = true;
        experience = 0;
        // Experience needed to leave level 1, taken from GameScreen.levelValue.
        expToNext = GameScreen.levelValue(level);
    }

    /**
     * Stores the amount to apply later and, if no number is already showing, adds a floating
     * number with that amount for 30 frames; calls made while one is showing only overwrite the
     * stored amount.
     */
    private static void queueCommand(Fighter unit, int count) {
        unit.targetId = count;
        if (unit.pendingDelay < 0) {
            unit.pendingDelay = 30;
            FloatingNumber counter = new FloatingNumber();
            counter.framesLeft = 30;
            counter.amount = unit.targetId;
            unit.floatingNumbers.addElement(counter);
        }
    }

    /**
     * Raises level and skill points, learns the kind's skills, carries surplus experience into the
     * new level and adds fixed stat gains to current, maximum and base values.
     */
    static void levelUp(Fighter unit) {
        unit.level++;
        unit.skillPoints++;

        // Kinds 0 and 49 use skill ids 0 to 4, kind 2 uses 5 to 9 and kind 1 uses 10 to 14; all
        // three also get the shared ids 15 to 19, and their own range is passed again with a final
        // argument of 1; other kinds learn nothing here.
        switch (unit.kind) {
            case 49:
            case 0:
                GameScreen.learnSkills(unit, 0, 4, unit.phase, 0);
                GameScreen.learnSkills(unit, 15, 19, unit.phase, 0);
                GameScreen.learnSkills(unit, 0, 4, unit.phase, 1);
                break;
            case 2:
                GameScreen.learnSkills(unit, 5, 9, unit.phase, 0);
                GameScreen.learnSkills(unit, 15, 19, unit.phase, 0);
                GameScreen.learnSkills(unit, 5, 9, unit.phase, 1);
                break;
            case 1:
                GameScreen.learnSkills(unit, 10, 14, unit.phase, 0);
                GameScreen.learnSkills(unit, 15, 19, unit.phase, 0);
                GameScreen.learnSkills(unit, 10, 14, unit.phase, 1);
                break;
        }

        // Surplus experience is kept; with 130 experience and a threshold of 100, the new level
        // starts at 30, and a negative result is raised to 0.
        unit.experience -= unit.expToNext;
        if (unit.experience < 0) {
            unit.experience = 0;
        }
        unit.expToNext = GameScreen.levelValue(unit.level);

        int[] gains;
        int[] baseGains;
        // Gains are ordered hp, mana, attack, speed, dodge, defense, crit, range; every table has
        // zeros in the last two entries, so crit and range never grow from levels.
        switch (unit.kind) {
            case 49:
            case 0:
                baseGains = new int[]{42, 28, 6, 4, 1, 1, 0, 0};
                break;
            case 2:
                baseGains = new int[]{25, 45, 3, 8, 1, 1, 0, 0};
                break;
            case 1:
                baseGains = new int[]{30, 32, 4, 5, 1, 1, 0, 0};
                break;
            default:
                baseGains = new int[]{35, 20, 13, 2, 1, 1, 0, 0};
                break;
        }

        gains = baseGains;
        // Each gain goes to the current value and the base value, and hp and mana also raise their
        // maximums; kind 0 gaining a level adds 42 to hp, maxHp and baseHp.
        for (int i = 0; i < gains.length; i++) {
            int g = gains[i];
            switch (i) {
                case 0:
                    unit.hp += g;
                    unit.maxHp += g;
                    unit.baseHp += g;
                    break;
                case 1:
                    unit.mana += g;
                    unit.maxMana += g;
                    unit.baseMana += g;
                    break;
                case 2:
                    unit.attack += g;
                    unit.baseAttack += g;
                    break;
                case 3:
                    unit.speed += g;
                    unit.baseSpeed += g;
                    break;
                case 4:
                    unit.dodge += g;
                    unit.baseDodge += g;
                    break;
                case 5:
                    unit.defense += g;
                    unit.baseDefense += g;
                    break;
                case 6:
                    unit.crit += g;
                    unit.baseCrit += g;
                    break;
                case 7:
                    unit.range += g;
                    unit.baseRange += g;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns the useWid value from the kind's definition.
     */
    static int typeCost(int kind) {
        return unitTypes[kind].useWid;
    }

    /**
     * True if any row has the id in column 0; used to stop the same skill being learned twice.
     */
    static boolean containsId(int[][] table, int id) {
        for (int i = 0; i < table.length; i++) {
            if (id == table[i][0]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Frees every row holding the id and lowers slotsUsed once for each row freed.
     */
    static void releaseSlot(Fighter unit, int id) {
        for (int i = 0; i < unit.skillSlots.length; i++) {
            if (id == unit.skillSlots[i][0]) {
                unit.skillSlots[i][0] = -1;
                unit.skillSlots[i][1] = 0;
                unit.skillSlots[i][2] = 0;
                unit.slotsUsed--;
            }
        }
    }

    /**
     * Adds a skill to the main table (priority 0) or the alt table (priority 1) and returns
     * whether it was stored; any other priority returns false.
     */
    static boolean tryAddSlot(Fighter unit, int skillId, int value, int priority) {
        switch (priority) {
            case 0:
                if (unit.slotsUsed >= 10) {
                    return false;
                }
                if (containsId(unit.skillSlots, skillId)) {
                    return false;
                }
                // The main table also requires the unit's level to reach the skill's cast level.
                if (unit.level < SkillAnim.getCastLevel(skillId, unit.game)) {
                    return false;
                }
                for (int i = 0; i < unit.skillSlots.length; i++) {
                    // Ids 15 to 19 search rows 5 to 9 only: with rows 5 and 6 taken, id 16 goes to
                    // row 7, and once i + 5 reaches 10 the add fails.
                    if (skillId >= 15 && skillId <= 19) {
                        unit.slotIndex = i + 5;
                        if (unit.slotIndex >= unit.skillSlots.length) {
                            return false;
                        }
                    } else {
                        unit.slotIndex = i;
                    }
                    if (unit.skillSlots[unit.slotIndex][0] == -1) {
                        unit.skillSlots[unit.slotIndex][0] = skillId;
                        unit.skillSlots[unit.slotIndex][1] = value;
                        // The counter is raised only up to 11, though the full-table check above
                        // already stops adds at 10.
                        if (unit.slotsUsed <= 10) {
                            unit.slotsUsed++;
                        }
                        return true;
                    }
                }
                break;
            // Same duplicate and full checks as the main table, but no level check and no reserved
            // rows.
            case 1:
                if (unit.altSlotsUsed >= 10) {
                    return false;
                }
                if (containsId(unit.skillSlotsAlt, skillId)) {
                    return false;
                }
                for (int i = 0; i < unit.skillSlotsAlt.length; i++) {
                    if (unit.skillSlotsAlt[i][0] == -1) {
                        unit.skillSlotsAlt[i][0] = skillId;
                        unit.skillSlotsAlt[i][1] = value;
                        if (unit.altSlotsUsed <= 10) {
                            unit.altSlotsUsed++;
                        }
                        return true;
                    }
                }
                break;
        }
        return false;
    }

    /**
     * Prepares a skill cast: decides whether to skip the approach, builds the SkillAnim from the
     * skill's script and resources, places an effect cell per repeat per target, and puts the unit
     * in the casting state.
     */
    static void initAction(Fighter unit, int slotId, SkillEffect[] equipped, int sideId, Fighter[] targets, int actionType, boolean forceDelay) {
        unit.forcedDelay = false;
        for (int i = 0; i < unit.hitFlags.length; i++) {
            if (unit.hitFlags[i]) {
                unit.hitFlags[i] = false;
            }
        }
        int itemKind = SkillAnim.getUseType(slotId, unit.game);
        int lastAction = 0;
        // Only the last target's actionType is kept, so the check below depends on the final array
        // entry alone.
        for (int i = 0; i < targets.length; i++) {
            lastAction = targets[i].actionType;
        }
        // A last target with actionType -1, use types 1, 2 or 3, and skill id 8 all skip the
        // approach phases.
        if (lastAction == -1) {
            unit.forcedDelay = true;
        } else if (itemKind == 1 || itemKind == 3) {
            unit.forcedDelay = true;
        } else if (itemKind == 2) {
            unit.forcedDelay = true;
        } else if (slotId == 8) {
            unit.forcedDelay = true;
        }
        // Skill ids 1 and 7 set the flags that later stop collision-driven hits for this cast.
        if (slotId == 1) {
            unit.hitFlags[0] = true;
        }
        if (slotId == 7) {
            unit.hitFlags[1] = true;
        }
        // When the approach is skipped, the cast anchor comes from the game's stored positions:
        // the hero takes hpDelta and its own drawY, others take curCol and mapY.
        if (unit.forcedDelay) {
            if (unit == unit.game.hero) {
                unit.drawX = unit.game.hpDelta;
                unit.drawY = unit.game.hero.drawY;
            } else {
                unit.drawX = unit.game.curCol;
                unit.drawY = unit.game.mapY;
            }
        }
        unit.currentAnim = null;
        unit.currentAnim = new SkillAnim(unit.game, slotId, sideId);
        SkillAnim anim = unit.currentAnim;
        // 1 for the hero and -1 for everyone else; each part's side id starts from this and may be
        // flipped.
        int slotSide = unit == unit.game.hero ? 1 : -1;
        anim.targets = targets;
        anim.layout = new SkillAnimPart(anim.game);
        int childCount = 0;
        int pos = 0;
        SkillLookup lookup = new SkillLookup(anim.game);
        String descriptor = lookup.getScript(anim.skillId);
        // The number of parts is one more than the number of commas; "a,b,c" gives three parts.
        for (int i = 0; i < descriptor.length(); i++) {
            String ch = descriptor.substring(i, i + 1);
            if (ch.equals(",")) {
                childCount++;
            }
        }
        anim.layout.parts = new SkillAnimPart[childCount + 1];
        int k = 0;
        // each comma-separated name refers to a resource holding an <init> block
        while (true) {
            int comma = descriptor.indexOf(",", pos);
            if (comma == -1) {
                comma = descriptor.length();
            }
            // Slices out the next name, and pos moves just past the comma so the following pass
            // starts at the next name.
            String name = descriptor.substring(pos, comma);
            pos = comma + 1;
            String text = GameScreen.canvas.readText(name);
            // A missing or empty resource stops parsing and sets childCount to 0, so no effect
            // cells are built for any part.
            if (text == null || text.equals("")) {
                childCount = 0;
                break;
            }
            // Each setting is read from the text between <init> and </init>, with values running
            // from the colon to the next CRLF.
            int start = text.indexOf("<init>", 0);
            String block = text.substring(start + 1, text.indexOf("</init>", start));
            SkillAnimPart entry = new SkillAnimPart(anim.layout.game);
            int idx = block.indexOf("@name:", 0);
            idx = block.indexOf(":", idx);
            // The value after @name: is the Animation resource path for this part.
            entry.animation = new Animation(block.substring(idx + 1, block.indexOf("\r\n", idx)));
            idx = block.indexOf("@middle", 0);
            if (idx != -1) {
                entry.position = "middle";
            }
            idx = block.indexOf("@randomtop!", 0);
            if (idx != -1) {
                entry.position = "randomTop";
            }
            idx = block.indexOf("@randombottom!", 0);
            if (idx != -1) {
                entry.position = "randomBottom";
            }
            idx = block.indexOf("@randommiddle!", 0);
            if (idx != -1) {
                entry.position = "randomMiddle";
            }
            idx = block.indexOf("@randomtopleft!", 0);
            if (idx != -1) {
                entry.position = "randomTopLeft";
            }
            // The position tags are checked in a fixed order and each match overwrites the last,
            // so @randomall wins when several tags are present.
            idx = block.indexOf("@randomall", 0);
            if (idx != -1) {
                entry.position = "randomall";
            }
            // @myOwn flips the side id for this part when the cells are built.
            idx = block.indexOf("@myOwn", 0);
            if (idx != -1) {
                entry.selected = true;
            }
            // @count gives how many cells each target gets, and @frame gives the delay step
            // between them.
            idx = block.indexOf("@count", 0);
            idx = block.indexOf(":", idx);
            entry.count = Integer.parseInt(block.substring(idx + 1, block.indexOf("\r\n", idx)));
            idx = block.indexOf("@frame", 0);
            idx = block.indexOf(":", idx);
            entry.delay = Integer.parseInt(block.substring(idx + 1, block.indexOf("\r\n", idx)));
            anim.layout.parts[k] = entry;
            k++;
            // On the last name comma was set to the string length, so no further comma is found
            // and parsing stops with childCount equal to the parts read; for a middle name the
            // search finds that same comma and goes on.
            if (descriptor.indexOf(",", comma) == -1) {
                childCount = k;
                break;
            }
        }
        for (int c = 0; c < childCount; c++) {
            anim.id = slotSide;
            anim.state = 2;
            // Each part allocates a fresh cell array sized count times targets, so the array kept
            // after the loop is the last part's.
            anim.cell = new SlotCell[anim.layout.parts[c].count * anim.targets.length];
            // A selected part swaps the side id between -1 and 1.
            if (anim.layout.parts[c].selected) {
                if (anim.id == -1) {
                    anim.id = 1;
                } else if (anim.id == 1) {
                    anim.id = -1;
                }
            }
            for (int j = 0; j < anim.targets.length; j++) {
                for (int r = 0; r < anim.layout.parts[c].count; r++) {
                    SlotCell cell = new SlotCell();
                    // Cells for one target start r times the frame delay apart; with count 3 and
                    // frame 4, delays are 0, 4 and 8, and target 1 uses cells 3, 4 and 5.
                    cell.delay = r * anim.layout.parts[c].delay;
                    anim.cell[j * anim.layout.parts[c].count + r] = cell;
                    SlotCell target = anim.cell[j * anim.layout.parts[c].count + r];
                    Fighter unit2 = anim.targets[j];
                    SkillAnimPart slot = anim.layout.parts[c];
                    int baseX = 0;
                    int baseY = 0;
                    baseX = unit2.drawX;
                    baseY = unit2.drawY;
                    int spreadX = unit2.offsetX;
                    int spreadY = unit2.height;
                    // Cells start at the target's drawX and drawY; middle, and any tag not matched
                    // below, keep that point.
                    if (!slot.position.equals("middle")) {
                        if (slot.position.equals("randomall")) {
                            baseX += GameUtil.nextRandom(GameScreen.random, spreadX);
                            // randomall adds a random x within the target's width and a random y
                            // within two thirds of its height; for height 30, spreadY / 3 << 1 is
                            // (30 / 3) * 2 = 20.
                            baseY += GameUtil.nextRandom(GameScreen.random, spreadY / 3 << 1);
                        } else if (slot.position.equals("randomTop")) {
                            baseX += GameUtil.nextRandom(GameScreen.random, spreadX);
                        } else if (slot.position.equals("randomBottom")) {
                            baseX += GameUtil.nextRandom(GameScreen.random, spreadX);
                            baseY += spreadY / 3 * 2;
                        } else if (slot.position.equals("randomMiddle")) {
                            baseX += GameUtil.nextRandom(GameScreen.random, spreadX);
                            baseY += spreadY / 2;
                        } else if (slot.position.equals("randomTopLeft") && anim.id == -1) {
                            // randomTopLeft moves the cell by a full width only when the side id
                            // is -1.
                            baseX += spreadX;
                        }
                    }
                    target.x = baseX;
                    target.y = baseY;
                }
            }
        }
        // The cast begins with a 15-tick cast pose and a 10-tick wait after effects resolve.
        unit.state = 6;
        unit.castTicks = 15;
        unit.actionTicks = 10;
        // The equipped effects are read by target index, so they need at least one entry per
        // action target.
        unit.items = equipped;
        unit.targetId = 0;
        unit.action = 0;
        unit.actionFrame = 0;
        phaseCounter = 0;
        phaseTicks = 0;
        // Stored so the cast ends in the combo phase when true and in plain recovery when false.
        unit.finishAction = forceDelay;
        unit.actionType = actionType;
    }

    /**
     * Starts the slide back to the home position; the direction chooses the ally or enemy slide
     * array.
     */
    static void setWalk(Fighter unit, int dir) {
        unit.actionType = dir;
        unit.pendingDelay = -1;
        unit.state = 4;
    }

    /**
     * Starts the slide forward, which update turns into state 8 once the sprite has moved its
     * width plus 30 pixels.
     */
    static void setAttackState(Fighter unit, int dir) {
        unit.actionType = dir;
        unit.pendingDelay = -1;
        unit.state = 7;
    }

    /**
     * Returns the unit to idle and clears any pending number, cast time, animation frame and
     * action flags.
     */
    static void reset(Fighter unit) {
        unit.pendingDelay = -1;
        unit.castTicks = 0;
        unit.state = 0;
        unit.action = 0;
        unit.actionFrame = 0;
        unit.finishAction = false;
        unit.critical = false;
    }

    /**
     * Starts the phased attack; the hit amount is stored in actionId and later sent to the
     * opposing unit through startHit.
     */
    static void startMove(Fighter unit, int actionId, boolean critical, int actionType, boolean finishAction) {
        phaseCounter = 0;
        phaseTicks = 0;
        unit.critical = critical;
        unit.pendingDelay = -1;
        unit.state = 1;
        unit.actionType = actionType;
        unit.finishAction = finishAction;
        unit.actionId = actionId;
        unit.actionFrame = 0;
        unit.action = unit.spriteNormal;
    }

    /**
     * Puts the unit into its 20-tick hit reaction with the given HP change; callers in this class
     * pass the attacker's critical flag as the lock value.
     */
    static void startHit(Fighter unit, int targetId, SkillEffect effect, boolean lock) {
        unit.game.attackLock = lock;
        if (unit.subState != null && unit.subState.effectType == 3) {
            unit.subState = null;
        }
        unit.state = 2;
        unit.stateTimer = 20;
        unit.animCounter = 0;
        unit.targetId = targetId;
        // Shows the amount as a floating number, unless one is already on screen.
        queueCommand(unit, unit.targetId);
    }

    /**
     * Enters the death blink, drops all status effects and posts a message built from the unit's
     * name.
     */
    static void die(Fighter unit) {
        unit.statusEffects.removeAllElements();
        unit.pendingDelay = -1;
        unit.state = 3;
        unit.stunFrames = 0;
        unit.stunTicks = 0;
        unit.game.addMessage(unit.game.nameOf(unit, true) + " 已经阵亡");
    }

    /**
     * Advances the unit by one tick for its current state; draw relies on the same state,
     * phaseCounter and phaseTicks values to choose positions.
     */
    public static void update(Fighter unit) {
        switch (unit.state) {
            case 1:
                // Adding 20 makes phase 0 pass in a single tick.
                if (phaseCounter == 0) {
                    phaseTicks += 20;
                    if (phaseTicks >= 20) {
                        phaseTicks = 0;
                        phaseCounter = 1;
                    }
                } else if (phaseCounter == 1) {
                    // The approach lasts 4 ticks in phase 1 and 7 in phase 2; phase 2 ends by
                    // switching to the attack sprite row.
                    phaseTicks++;
                    if (phaseTicks > 3) {
                        phaseTicks = 0;
                        phaseCounter = 2;
                    }
                } else if (phaseCounter == 2) {
                    phaseTicks++;
                    if (phaseTicks > 6) {
                        phaseTicks = 0;
                        unit.actionFrame = 0;
                        phaseCounter = 3;
                        if (unit.useAltSprite) {
                            unit.action = unit.spriteAlt;
                        } else {
                            unit.action = unit.spriteNormal;
                        }
                    }
                } else if (phaseCounter == 3) {
                    phaseTicks++;
                    // The attack frame moves on only on ticks where frameTick is not a multiple of
                    // 3, so it advances more slowly than phaseTicks.
                    if (GameScreen.frameTick % 3 > 0) {
                        unit.actionFrame++;
                    }
                    // Once phaseTicks reaches the attack's frame count, each tick sends the stored
                    // amount to the opposing unit, hero to target or target to hero, until the
                    // frame index also reaches the count.
                    if (phaseTicks >= Animation.getFrameCount(cacheFor(unit.kind, unit.game), unit.action)) {
                        if (unit == unit.game.hero) {
                            startHit(unit.game.target, unit.game.hero.actionId, null, unit.critical);
                        } else if (unit == unit.game.target) {
                            startHit(unit.game.hero, unit.game.target.actionId, null, unit.critical);
                        }
                    }
                    // When the attack animation ends, finishAction decides between the combo wait
                    // (phase 6) and recovery (phase 4); both branches reset the row to 0.
                    if (unit.actionFrame >= Animation.getFrameCount(cacheFor(unit.kind, unit.game), unit.action)) {
                        unit.actionFrame = 0;
                        phaseTicks = 0;
                        if (unit.finishAction) {
                            phaseCounter = 6;
                        } else {
                            phaseCounter = 4;
                        }
                        if (unit.actionType == -1) {
                            unit.action = 0;
                        } else {
                            unit.action = 0;
                        }
                    }
                } else if (phaseCounter == 5) {
                    // The combo takes its amount and critical flag from the first queued
                    // BattleAction and removes it, so messageLog must hold one entry when this
                    // phase begins.
                    if (phaseTicks == 0) {
                        BattleAction info = (BattleAction) unit.game.messageLog.elementAt(0);
                        unit.game.messageLog.removeElementAt(0);
                        unit.actionId = info.amount;
                        unit.critical = info.critical;
                    }
                    // Combo hits land on every fourth tick until phaseTicks reaches the combo
                    // animation's frame count.
                    if (++phaseTicks % 4 == 0) {
                        startHit(unit.game.target, unit.actionId, null, unit.critical);
                    }
                    if (phaseTicks >= Animation.getFrameCount(unit.game.comboAnim, 0)) {
                        phaseTicks = 0;
                        phaseCounter = 4;
                    }
                } else if (phaseCounter == 6) {
                    // Waits 7 ticks before the combo begins.
                    phaseTicks++;
                    if (phaseTicks >= 7) {
                        phaseTicks = 0;
                        phaseCounter = 5;
                    }
                } else {
                    // Recovery, used for phase 4 and any unmatched phase; a single-frame row
                    // advances only every 20th tick, so a one-frame pose is held for about 20
                    // ticks before reset.
                    if (Animation.getFrameCount(cacheFor(unit.kind, unit.game), unit.action) <= 1) {
                        if (GameScreen.frameTick % 20 == 0) {
                            unit.actionFrame++;
                        }
                    } else {
                        unit.actionFrame++;
                    }
                    if (unit.actionFrame >= Animation.getFrameCount(cacheFor(unit.kind, unit.game), unit.action)) {
                        if (unit.weapon != null) {
                            SkillEffect effect = Item.getEffect(unit.weapon, unit.weapon.id, unit.game);
                            if (effect != null && effect.secondaryPercent > 0) {
                                int roll = GameUtil.nextRandom(GameScreen.random, 100);
                                int chance = effect.secondaryPercent;
                            }
                        }
                        reset(unit);
                    }
                }
                break;
            // Short pose set by setDead: seven ticks, then idle.
            case 10:
                phaseTicks++;
                if (phaseTicks > 6) {
                    phaseTicks = 0;
                    reset(unit);
                }
                break;
            // Victory pose frames advance every other tick; when one loop ends, onBattleWon runs
            // once, guarded by the static firstRun flag.
            case 12:
                if (GameScreen.frameTick % 2 == 0) {
                    unit.actionFrame++;
                }
                if (unit.actionFrame >= Animation.getFrameCount(cacheFor(unit.kind, unit.game), unit.action)) {
                    unit.actionFrame = 0;
                    unit.action = 0;
                    if (GameScreen.firstRun) {
                        unit.game.onBattleWon();
                        GameScreen.firstRun = false;
                    }
                }
                break;
            // Hit reaction; animCounter is capped at 15, and draw shows impact sparks only while
            // it is below 10.
            case 2:
            case 5:
            case 9:
                unit.stateTimer--;
                unit.animCounter++;
                if (unit.animCounter >= 15) {
                    unit.animCounter = 15;
                }
                // When the countdown ends, the lock is released and the stored HP change is
                // applied; a survivor returns to idle.
                if (unit.stateTimer <= 0) {
                    unit.game.attackLock = false;
                    boolean died = reduceHp(unit, unit.targetId);
                    unit.targetId = 0;
                    if (!died && unit.alive) {
                        reset(unit);
                        break;
                    }
                    // A defeated member of activeUnits dies unless the screen state is not 8,
                    // revival is allowed and the true side has no one standing; in that case
                    // ShopMenu.reviveParty is called and the unit keeps its current state.
                    if (unit.game.activeUnits.indexOf(unit) != -1) {
                        if (GameScreen.screenState == 8 || !unit.game.reviveAllowed || unit.game.isSideStanding(true)) {
                            die(unit);
                        } else {
                            ShopMenu sm = new ShopMenu();
                            ShopMenu.reviveParty(unit.game, unit);
                            unit.action = 0;
                            break;
                        }
                    } else {
                        die(unit);
                    }
                    // Kinds 0 to 2 and 49 use row 1 for the fallen pose, and other kinds use row
                    // 0.
                    if ((unit.kind >= 0 && unit.kind <= 2) || unit.kind == 49) {
                        unit.action = 1;
                    } else {
                        unit.action = 0;
                    }
                }
                break;
            // Death blink: each step adds 3 to stunTicks and waits (8 - stunTicks) * 2 ticks, so
            // 10 ticks after the first step and 4 after the second; the third step caps at 8 and
            // checks the outcome.
            case 3:
                if (unit.stunFrames <= 0) {
                    unit.stunTicks += 3;
                    if (unit.stunTicks > 8) {
                        unit.stunTicks = 8;
                        // If the side checked with true has no one standing the battle is lost;
                        // otherwise, if the other side has no one standing, every ally enters the
                        // victory state and the game moves to battlePhase 10.
                        if (!unit.game.isSideStanding(true)) {
                            unit.game.winner = -1;
                            GameScreen.onBattleLost();
                            break;
                        } else if (!unit.game.isSideStanding(false)) {
                            unit.game.winner = 1;
                            Fighter[] units = unit.game.allies;
                            phaseCounter = 0;
                            phaseTicks = 0;
                            for (int i = 0; i < units.length; i++) {
                                if (units[i] != null) {
                                    units[i].state = 12;
                                    units[i].action = 0;
                                    units[i].actionFrame = 0;
                                }
                            }
                            unit.game.battlePhase = 10;
                            break;
                        } else {
                            // With both sides still standing, the dead unit is returned to the
                            // idle state.
                            reset(unit);
                        }
                    }
                    // The minus is evaluated before the shift, so this is (8 - stunTicks) * 2; at
                    // the cap of 8 it is 0.
                    unit.stunFrames = 8 - unit.stunTicks << 1;
                } else {
                    unit.stunFrames--;
                }
                break;
            case 11:
                // Retreat pose from startRetreat: six ticks, then idle.
                phaseTicks++;
                unit.action = 0;
                if (phaseTicks > 5) {
                    phaseTicks = 0;
                    reset(unit);
                }
                break;
            // Skill cast: approach phases as in the attack, then phase 3 runs the cast pose, the
            // attack frames and the effect cells, and applies status effects once everything has
            // finished.
            case 6:
                if (phaseCounter == 0) {
                    phaseTicks += 20;
                    if (phaseTicks >= 20) {
                        phaseTicks = 0;
                        phaseCounter = 1;
                        // A skipped approach goes straight from phase 0 to phase 3.
                        if (unit.forcedDelay) {
                            phaseCounter = 3;
                        }
                    }
                } else if (phaseCounter == 1) {
                    phaseTicks++;
                    if (phaseTicks > 3) {
                        phaseTicks = 0;
                        phaseCounter = 2;
                    }
                } else if (phaseCounter == 2) {
                    phaseTicks++;
                    if (phaseTicks > 8) {
                        phaseTicks = 0;
                        phaseCounter = 3;
                    }
                } else if (phaseCounter == 3) {
                    // SkillAnim state 2 is the cast pose set in initAction; when the cast row
                    // finishes, the unit switches to its attack row and the effect cells start
                    // (state 1).
                    if (unit.currentAnim.state == 2) {
                        unit.castTicks--;
                        if (unit.castTicks < 0) {
                            unit.castTicks = -1;
                        }
                        if (Animation.getFrameCount(cacheFor(unit.kind, unit.game), unit.action) <= 1) {
                            unit.actionFrame++;
                        } else {
                            unit.actionFrame++;
                        }
                        if (unit.actionFrame >= Animation.getFrameCount(cacheFor(unit.kind, unit.game), unit.action)) {
                            if (unit.useAltSprite) {
                                unit.action = unit.spriteAlt;
                            } else {
                                unit.action = unit.spriteNormal;
                            }
                            unit.actionFrame = 0;
                            unit.castTicks = -1;
                            unit.currentAnim.state = 1;
                        }
                        unit.attackReady = false;
                    } else {
                        // Attack frames advance every other tick; each frame with a non-empty
                        // collision box hits every action target with the matching item's
                        // baseValue, unless a hit flag from initAction is set.
                        if (GameScreen.frameTick % 2 == 0) {
                            unit.actionFrame++;
                            for (int i = 0; i < unit.game.actionTargets.length; i++) {
                                Bounds box = Animation.getCollisionRect(cacheFor(unit.kind, unit.game), unit.action, unit.actionFrame);
                                if (box != null && box.width > 0 && box.height > 0 && !unit.hitFlags[0] && !unit.hitFlags[1]) {
                                    // With canMove set, the first collision ends the effect cells
                                    // at once by setting state 0 and marking the attack ready.
                                    if (unit.canMove) {
                                        unit.attackReady = true;
                                        unit.currentAnim.state = 0;
                                    }
                                    startHit(unit.game.actionTargets[i], unit.items[i].baseValue, null, unit.critical);
                                }
                            }
                        }
                        // The end of the attack row also marks the attack ready; both this and an
                        // end state of 0 are needed before effects are applied.
                        if (unit.actionFrame >= Animation.getFrameCount(cacheFor(unit.kind, unit.game), unit.action)) {
                            unit.actionFrame = 0;
                            unit.action = 0;
                            unit.attackReady = true;
                        }
                    }
                    // Shared effect clock, wrapped at 1000; cells advance a frame when it is a
                    // multiple of 4.
                    unit.currentAnim.anim++;
                    if (unit.currentAnim.anim > 1000) {
                        unit.currentAnim.anim = 0;
                    }
                    if (unit.currentAnim.state == 1) {
                        for (int i = 0; i < unit.currentAnim.cell.length; i++) {
                            if (unit.currentAnim.cell[i] == null || unit.currentAnim.cell[i].done) {
                                continue;
                            }
                            // A cell waits out its start delay before it shows any frames, which
                            // produces the staggered repeats built in initAction.
                            if (unit.currentAnim.cell[i].delay > 0) {
                                unit.currentAnim.cell[i].delay--;
                            } else if (unit.currentAnim.cell[i].frame < Animation.getFrameCount(unit.currentAnim.layout.parts[unit.currentAnim.partIndex].animation, 0)) {
                                Fighter hero = unit.currentAnim.game.hero;
                                // When the hero's item count equals the cell count, a collision
                                // box in the hero sprite at the cell's frame hits the matching
                                // target once; enabled stays false until the next frame advance.
                                if (hero.items != null && hero.items.length == unit.currentAnim.cell.length && unit.currentAnim.enabled) {
                                    Bounds boxHit = Animation.getCollisionRect(cacheFor(hero.kind, hero.game), 0, unit.currentAnim.cell[i].frame);
                                    if (boxHit != null && boxHit.width > 0 && boxHit.height > 0) {
                                        unit.currentAnim.enabled = false;
                                        if (!hero.hitFlags[0] && !hero.hitFlags[1]) {
                                            startHit(unit.currentAnim.game.actionTargets[i], hero.items[i].baseValue, null, hero.critical);
                                        }
                                    }
                                }
                                if (unit.currentAnim.anim % 4 == 0) {
                                    unit.currentAnim.cell[i].frame++;
                                    unit.currentAnim.enabled = true;
                                }
                                // A cell that finishes a part moves the shared part index on and
                                // restarts, and it is done after the last part; because the index
                                // is shared, one cell finishing changes which part every cell
                                // uses.
                                if (unit.currentAnim.cell[i].frame >= Animation.getFrameCount(unit.currentAnim.layout.parts[unit.currentAnim.partIndex].animation, 0)) {
                                    SkillAnim panel = unit.currentAnim;
                                    panel.partIndex++;
                                    if (unit.currentAnim.partIndex >= unit.currentAnim.layout.parts.length) {
                                        unit.currentAnim.cell[i].done = true;
                                        unit.currentAnim.partIndex = 0;
                                    } else {
                                        unit.currentAnim.cell[i].frame = 0;
                                    }
                                }
                            }
                        }
                        // The effect is over only when every cell is done.
                        int done = 0;
                        for (int i = 0; i < unit.currentAnim.cell.length; i++) {
                            if (unit.currentAnim.cell[i].done) {
                                done++;
                            }
                        }
                        if (done == unit.currentAnim.cell.length) {
                            unit.currentAnim.state = 0;
                        }
                    }
                    // For each target, effects are added to its list only if the item is done, the
                    // target has no effect of that type already, noDrop is off and turns is
                    // positive.
                    if (unit.currentAnim.state == 0 && unit.attackReady) {
                        for (int i = 0; i < unit.game.actionTargets.length; i++) {
                            if (unit.state != 6 && unit.items[i].baseValue != 0) {
                                queueCommand(unit.game.actionTargets[i], unit.items[i].baseValue);
                            }
                            // Types in the first two groups also rebuild the target's stats with
                            // applyEffects; types 6, 54 and 61 are only added to the list.
                            int type = unit.items[i].effectType;
                            switch (type) {
                                case 1:
                                case 2:
                                case 7:
                                case 8:
                                case 49:
                                case 50:
                                case 56:
                                case 59:
                                case 60:
                                case 62:
                                case 65:
                                    if (unit.items[i].done && !containsKind(unit.game.actionTargets[i].statusEffects, type)) {
                                        if (!unit.noDrop && unit.items[i].turns > 0) {
                                            unit.game.actionTargets[i].statusEffects.addElement(unit.items[i]);
                                        }
                                        applyEffects(unit.game.actionTargets[i]);
                                    }
                                    break;
                                case 3:
                                case 4:
                                case 5:
                                case 51:
                                case 52:
                                case 53:
                                case 55:
                                case 58:
                                case 63:
                                case 64:
                                    if (unit.items[i].done && !containsKind(unit.game.actionTargets[i].statusEffects, type)) {
                                        // Types 51 and 55 against the listed kinds clear canSpawn,
                                        // which then blocks adding this group's effects.
                                        if (type == 51 || type == 55) {
                                            Fighter hero = unit.game.actionTargets[i];
                                            int[] kinds = {9, 10, 11, 12, 13, 14, 27, 28, 30, 37, 26};
                                            boolean match = false;
                                            for (int j = 0; j < kinds.length; j++) {
                                                if (kinds[j] == hero.kind) {
                                                    match = true;
                                                    break;
                                                }
                                            }
                                            if (match) {
                                                unit.canSpawn = false;
                                            }
                                        }
                                        if (!unit.noDrop && unit.canSpawn && unit.items[i].turns > 0) {
                                            unit.game.actionTargets[i].statusEffects.addElement(unit.items[i]);
                                        }
                                        applyEffects(unit.game.actionTargets[i]);
                                    }
                                    break;
                                case 6:
                                case 54:
                                case 61:
                                    if (unit.items[i].done && !containsKind(unit.game.actionTargets[i].statusEffects, type)) {
                                        if (!unit.noDrop && unit.items[i].turns > 0) {
                                            unit.game.actionTargets[i].statusEffects.addElement(unit.items[i]);
                                        }
                                    }
                                    break;
                            }
                        }
                        // After effects are applied, the unit waits actionTicks (10) more ticks
                        // before the cast ends.
                        unit.actionTicks--;
                        if (unit.actionTicks <= 0) {
                            unit.actionTicks = 0;
                        }
                        // At the end of the cast, the next phase is chosen as in the attack, any
                        // stored HP change is applied, and the effect is disposed; currentAnim is
                        // then null, so phase 3 must not run again before a new initAction.
                        if (unit.actionTicks == 0) {
                            if (unit.finishAction) {
                                phaseCounter = 6;
                            } else {
                                phaseCounter = 4;
                            }
                            boolean died = reduceHp(unit, unit.targetId);
                            if (!died && unit.alive) {
                                unit.action = 0;
                            } else {
                                unit.action = 1;
                            }
                            unit.currentAnim.dispose();
                            unit.currentAnim = null;
                        }
                    }
                } else if (phaseCounter == 5) {
                    // Same combo source as the attack, but here a hit is sent on every tick rather
                    // than every fourth.
                    if (phaseTicks == 0) {
                        BattleAction info = (BattleAction) unit.game.messageLog.elementAt(0);
                        unit.game.messageLog.removeElementAt(0);
                        unit.actionId = info.amount;
                        unit.critical = info.critical;
                    }
                    // Each of these hits restarts the target's 20-tick reaction and overwrites its
                    // stored amount.
                    phaseTicks++;
                    startHit(unit.game.target, unit.actionId, null, unit.critical);
                    if (phaseTicks >= Animation.getFrameCount(unit.game.comboAnim, 0)) {
                        phaseTicks = 0;
                        phaseCounter = 4;
                    }
                } else if (phaseCounter == 6) {
                    phaseTicks++;
                    if (phaseTicks >= 6) {
                        phaseTicks = 0;
                        phaseCounter = 5;
                    }
                } else {
                    if (Animation.getFrameCount(cacheFor(unit.kind, unit.game), unit.action) <= 1) {
                        if (GameScreen.frameTick % 20 == 0) {
                            unit.actionFrame++;
                        }
                    } else {
                        unit.actionFrame++;
                    }
                    if (unit.actionFrame >= Animation.getFrameCount(cacheFor(unit.kind, unit.game), unit.action)) {
                        reset(unit);
                    }
                }
                break;
            case 4:
                // actionType -1 slides an ally slot and any other value slides an enemy slot, 10
                // pixels per tick, until the offset drops below 0; an enemy also clears its acted
                // mark.
                if (unit.actionType == -1) {
                    int slot = unit.game.findUnitSlot(unit, true);
                    unit.game.allySlideX[slot] -= 10;
                    if (unit.game.allySlideX[slot] < 0) {
                        unit.game.allySlideX[slot] = 0;
                        reset(unit);
                    }
                } else {
                    int slot = unit.game.findUnitSlot(unit, false);
                    unit.game.enemySlideX[slot] -= 10;
                    if (unit.game.enemySlideX[slot] < 0) {
                        unit.game.enemySlideX[slot] = 0;
                        unit.acted = false;
                        reset(unit);
                    }
                }
                break;
            case 7:
                if (unit.actionType == -1) {
                    int slot = unit.game.findUnitSlot(unit, true);
                    unit.game.allySlideX[slot] += 15;
                    // Slides 15 pixels per tick until the offset reaches the current frame width
                    // plus 30, then holds in state 8, which update does not advance.
                    if (unit.game.allySlideX[slot] >= Animation.getFrameSize(cacheFor(unit.kind, unit.game), unit.game.allies[slot].action, unit.game.allies[slot].actionFrame)[0] + 30) {
                        unit.state = 8;
                    }
                } else {
                    int slot = unit.game.findUnitSlot(unit, false);
                    unit.game.enemySlideX[slot] += 15;
                    if (unit.game.enemySlideX[slot] >= Animation.getFrameSize(cacheFor(unit.game.enemies[slot].kind, unit.game), unit.game.enemies[slot].action, unit.game.enemies[slot].actionFrame)[0] + 30) {
                        unit.state = 8;
                    }
                }
                break;
        }
        // Counts down the floating-number delay by 2 per tick in every state, so queueCommand can
        // show a new number once it goes negative.
        if (unit.pendingDelay >= 0) {
            unit.pendingDelay -= 2;
        }
    }

    /**
     * Adds the amount to hp, clamps it to maxHp and returns true on death; with hp 30 and maxHp
     * 50, -40 gives 0 and sets alive false, while +30 gives 50.
     */
    private static boolean reduceHp(Fighter unit, int amount) {
        unit.hp += amount;
        if (unit.hp > unit.maxHp) {
            unit.hp = unit.maxHp;
        }
        if (unit.hp <= 0) {
            unit.hp = 0;
            unit.alive = false;
            return true;
        }
        return false;
    }

    /**
     * Renders the unit at (x, y) for its current state; dir -1 and other values mirror offsets,
     * and the casting and attack states draw at anchors read from the game.
     */
    public static void draw(Fighter unit, Graphics graphics, Animation sprite, int x, int y, int dir) {
        int offsetX = 0;
        int shadowW;
        int shadowH;
        int startX;
        int startY;
        int slotIndex;
        int extraX;
        int extraY;
        // Idle and reaction states get a shadow here; the attack, cast, slide-forward and death
        // states draw their own or none.
        if (unit.state != 3 && unit.state != 7 && unit.alive && unit.state != 1 && unit.state != 6) {
            graphics.drawImage(unit.game.shadowImg, x - unit.game.shadowImg.getWidth() / 2, y - unit.game.shadowImg.getHeight() / 2, 0);
        }
        switch (unit.state) {
            case 1:
                // During the approach, the sprite is shifted by phaseTicks in the facing
                // direction.
                offsetX = x + (dir == -1 ? phaseTicks : -1 * phaseTicks);
                if (phaseCounter == 0) {
                    graphics.drawImage(unit.game.shadowImg, offsetX - unit.game.shadowImg.getWidth() / 2, y - unit.game.shadowImg.getHeight() / 2, 0);
                    Animation.draw(sprite, graphics, offsetX, y, unit.action, unit.actionFrame, false);
                } else if (phaseCounter == 1) {
                    if (phaseTicks < 2) {
                        Animation.draw(unit.game.attackAnimB, graphics, offsetX - (dir == -1 ? 5 : -5), y, 0, phaseTicks, GameUtil.isZero(dir * -1));
                    }
                    if (phaseTicks < 3) {
                        Animation.draw(unit.game.attackAnimA, graphics, offsetX, y, 0, phaseTicks, GameUtil.isZero(dir * -1));
                    }
                } else if (phaseCounter == 2) {
                    // Later phases draw at the game's anchor, curCol and mapY for the hero or
                    // hpDelta and frame for others, moved 50, 45 or 40 pixels depending on the
                    // phase.
                    int startXx = 0;
                    int startYx = 0;
                    if (unit == unit.game.hero) {
                        startXx = unit.game.curCol;
                        startYx = unit.game.mapY;
                    } else {
                        startXx = unit.game.hpDelta;
                        startYx = unit.game.frame;
                    }
                    offsetX = startXx - (dir == -1 ? 50 : -50);
                    startY = startYx;
                    if (phaseTicks < 3) {
                        Animation.draw(unit.game.attackAnimA, graphics, offsetX, startY, 0, phaseTicks, GameUtil.isZero(dir));
                    } else {
                        offsetX = startXx - (dir == -1 ? 45 : -45);
                        startY = startYx;
                        graphics.drawImage(unit.game.shadowImg, offsetX - unit.game.shadowImg.getWidth() / 2, startY - unit.game.shadowImg.getHeight() / 2, 0);
                        Animation.draw(sprite, graphics, offsetX, startY, unit.action, unit.actionFrame, false);
                    }
                } else if (phaseCounter == 3 || phaseCounter == 5 || phaseCounter == 6) {
                    int startXx = 0;
                    int startYx = 0;
                    if (unit == unit.game.hero) {
                        startXx = unit.game.curCol;
                        startYx = unit.game.mapY;
                    } else {
                        startXx = unit.game.hpDelta;
                        startYx = unit.game.frame;
                    }
                    offsetX = startXx - (dir == -1 ? 40 : -40);
                    startY = startYx;
                    graphics.drawImage(unit.game.shadowImg, offsetX - unit.game.shadowImg.getWidth() / 2, startY - unit.game.shadowImg.getHeight() / 2, 0);
                    Animation.draw(sprite, graphics, offsetX, startY, unit.action, unit.actionFrame, false);
                    if (phaseCounter == 6) {
                        // phase 6 also draws the resting pose
                        offsetX = startXx - (dir == -1 ? 45 : -45);
                        startY = startYx;
                        graphics.drawImage(unit.game.shadowImg, offsetX - unit.game.shadowImg.getWidth() / 2, startY - unit.game.shadowImg.getHeight() / 2, 0);
                        Animation.draw(sprite, graphics, offsetX, startY, unit.action, unit.actionFrame, false);
                    }
                } else {
                    int startXx = 0;
                    int startYx = 0;
                    if (unit == unit.game.hero) {
                        startXx = unit.game.curCol;
                        startYx = unit.game.mapY;
                    } else {
                        startXx = unit.game.hpDelta;
                        startYx = unit.game.frame;
                    }
                    offsetX = startXx - (dir == -1 ? 45 : -45);
                    startY = startYx;
                    graphics.drawImage(unit.game.shadowImg, offsetX - unit.game.shadowImg.getWidth() / 2, startY - unit.game.shadowImg.getHeight() / 2, 0);
                    Animation.draw(sprite, graphics, offsetX, startY, unit.action, unit.actionFrame, false);
                }
                break;
            case 2:
                // Hit reaction shakes the sprite by a small random amount in each axis, chosen
                // again on every draw.
                shadowW = (GameUtil.nextRandom(GameScreen.random, 2) == 0 ? 1 : -1) * GameUtil.nextRandom(GameScreen.random, 3);
                shadowH = (GameUtil.nextRandom(GameScreen.random, 2) == 0 ? 1 : -1) * GameUtil.nextRandom(GameScreen.random, 3);
                Animation.draw(sprite, graphics, x + shadowW, y + shadowH, unit.action, unit.actionFrame, false);
                if (dir == -1) {
                    // Impact sparks play while animCounter is below 10, cycling frames by
                    // animCounter; they are raised by the height difference between sprite and
                    // spark, and for dir -1 by half the sprite height less 10.
                    if (unit.animCounter < 10) {
                        slotIndex = unit.animCounter % Animation.getFrameCount(unit.game.beAttackAnim, 0);
                        extraX = GameUtil.nextRandom(GameScreen.random, 10);
                        startX = x + extraX * (GameUtil.nextRandom(GameScreen.random, 2) == 0 ? 1 : -1);
                        extraY = GameUtil.nextRandom(GameScreen.random, 10);
                        startY = y + extraY * (GameUtil.nextRandom(GameScreen.random, 2) == 0 ? 1 : -1)
                                - (Animation.getFrameSize(sprite, unit.action, unit.actionFrame)[1] - Animation.getFrameSize(unit.game.beAttackAnim, 0, slotIndex)[1]);
                        int halfHeight = Animation.getFrameSize(sprite, unit.action, unit.actionFrame)[1] / 2;
                        Animation.draw(unit.game.beAttackAnim, graphics, startX, startY - halfHeight + 10, 0, slotIndex, GameUtil.isZero(-1 * dir));
                    }
                } else if (unit.animCounter < 10) {
                    slotIndex = unit.animCounter % Animation.getFrameCount(unit.game.beAttackAnim, 0);
                    extraX = GameUtil.nextRandom(GameScreen.random, 5);
                    startX = x + extraX * (GameUtil.nextRandom(GameScreen.random, 2) == 0 ? 1 : -1);
                    extraY = GameUtil.nextRandom(GameScreen.random, 5);
                    startY = y + extraY * (GameUtil.nextRandom(GameScreen.random, 2) == 0 ? 1 : -1)
                            - (Animation.getFrameSize(sprite, unit.action, unit.actionFrame)[1] - Animation.getFrameSize(unit.game.beAttackAnim, 0, slotIndex)[1]);
                    Animation.draw(unit.game.beAttackAnim, graphics, startX, startY, 0, slotIndex, GameUtil.isZero(-1 * dir));
                }
                break;
            case 3:
                // Nothing is drawn once the blink has reached its cap.
                if (unit.stunTicks >= 8) {
                    break;
                }
                // The sprite is hidden on ticks where stunFrames divides by 8 - stunTicks; with
                // stunTicks 3, frames 10 and 5 are hidden, so the blink speeds up at each step.
                if (unit.stunFrames % (8 - unit.stunTicks) != 0) {
                    Animation.draw(sprite, graphics, x, y, unit.action, unit.actionFrame, false);
                }
                break;
            case 5:
            case 9:
                // Same random shake as the hit reaction, except state 9 draws without it.
                slotIndex = GameUtil.nextRandom(GameScreen.random, 2) == 0 ? 1 : -1;
                shadowW = slotIndex * GameUtil.nextRandom(GameScreen.random, 3);
                extraX = GameUtil.nextRandom(GameScreen.random, 2) == 0 ? 1 : -1;
                shadowH = extraX * GameUtil.nextRandom(GameScreen.random, 3);
                if (unit.state == 9) {
                    shadowW = 0;
                    shadowH = 0;
                }
                Animation.draw(sprite, graphics, x + shadowW, y + shadowH, unit.action, unit.actionFrame, false);
                break;
            case 6:
                offsetX = x + (dir != -1 ? -1 * phaseTicks : phaseTicks);
                if (phaseCounter == 0) {
                    graphics.drawImage(unit.game.shadowImg, offsetX - unit.game.shadowImg.getWidth() / 2, y - unit.game.shadowImg.getHeight() / 2, 0);
                    Animation.draw(sprite, graphics, offsetX, y, unit.action, unit.actionFrame, false);
                } else if (phaseCounter == 1) {
                    if (phaseTicks < 2) {
                        Animation.draw(unit.game.attackAnimB, graphics, x, y, 0, phaseTicks, GameUtil.isZero(dir * -1));
                    }
                    if (phaseTicks < 3) {
                        Animation.draw(unit.game.attackAnimA, graphics, x, y, 0, phaseTicks, GameUtil.isZero(dir * -1));
                    }
                } else if (phaseCounter == 2) {
                    int startX2 = 0;
                    int startY2 = 0;
                    if (unit == unit.game.hero) {
                        startX2 = unit.game.curCol;
                        startY2 = unit.game.mapY;
                    } else {
                        startX2 = unit.game.hpDelta;
                        startY2 = unit.game.frame;
                    }
                    offsetX = startX2 - (dir != -1 ? -50 : 50);
                    startY = startY2;
                    if (phaseTicks < 3) {
                        Animation.draw(unit.game.attackAnimA, graphics, offsetX, startY, 0, phaseTicks, GameUtil.isZero(dir));
                    } else {
                        offsetX = startX2 - (dir != -1 ? -45 : 45);
                        startY = startY2;
                        graphics.drawImage(unit.game.shadowImg, offsetX - unit.game.shadowImg.getWidth() / 2, startY - unit.game.shadowImg.getHeight() / 2, 0);
                        Animation.draw(sprite, graphics, offsetX, startY, unit.action, unit.actionFrame, false);
                    }
                } else if (phaseCounter == 3) {
                    int startX2 = 0;
                    int startY2 = 0;
                    if (unit == unit.game.hero) {
                        startX2 = unit.game.curCol;
                        startY2 = unit.game.mapY;
                    } else {
                        startX2 = unit.game.hpDelta;
                        startY2 = unit.game.frame;
                    }
                    offsetX = startX2 - (dir != -1 ? -40 : 40);
                    startY = startY2;
                    if (unit.forcedDelay) {
                        if (unit == unit.game.hero) {
                            offsetX = x;
                            startY = y;
                        } else {
                            offsetX = unit.game.curCol;
                            startY = unit.game.mapY;
                        }
                    }
                    // The cast position is stored in drawX and drawY, so later skills that target
                    // this unit place their effect cells here.
                    unit.drawX = offsetX;
                    unit.drawY = startY;
                    Animation.draw(sprite, graphics, offsetX, startY, unit.action, unit.actionFrame, false);
                    graphics.drawImage(unit.game.shadowImg, offsetX - unit.game.shadowImg.getWidth() / 2, startY - unit.game.shadowImg.getHeight() / 2, 0);
                    if (unit.castTicks > 8) {
                        // The effect image frame is (20 - castTicks) / 2; castTicks 15 gives frame
                        // 2 and 9 gives frame 5, so frames 2 to 5 are shown.
                        slotIndex = (20 - unit.castTicks) / 2;
                        if (unit.game.hero == unit.game.target) {
                            extraX = 0;
                        } else {
                            extraX = dir != -1 ? -10 : 10;
                        }
                        extraY = unit.game.effectFrames[slotIndex][3] / 2;
                        GameScreen.drawClipped(graphics, unit.game.effectImage, offsetX + extraX,
                                startY - Animation.getFrameSize(sprite, unit.action, unit.actionFrame)[1] - extraY,
                                unit.game.effectFrames[slotIndex][0], unit.game.effectFrames[slotIndex][1],
                                unit.game.effectFrames[slotIndex][2], unit.game.effectFrames[slotIndex][3]);
                    }
                } else if (phaseCounter == 5 || phaseCounter == 6) {
                    int startX2 = 0;
                    int startY2 = 0;
                    if (unit == unit.game.hero) {
                        startX2 = unit.game.curCol;
                        startY2 = unit.game.mapY;
                    } else {
                        startX2 = unit.game.hpDelta;
                        startY2 = unit.game.frame;
                    }
                    offsetX = startX2 - (dir == -1 ? 40 : -40);
                    startY = startY2;
                    graphics.drawImage(unit.game.shadowImg, offsetX - unit.game.shadowImg.getWidth() / 2, startY - unit.game.shadowImg.getHeight() / 2, 0);
                    Animation.draw(sprite, graphics, offsetX, startY, unit.action, unit.actionFrame, false);
                } else {
                    offsetX = 0;
                    startY = 0;
                    if (unit == unit.game.hero) {
                        offsetX = unit.game.curCol;
                        startY = unit.game.mapY;
                    } else {
                        startY = unit.game.frame;
                        offsetX = unit.game.hpDelta;
                    }
                    offsetX = offsetX - (dir != -1 ? -45 : 45);
                    if (unit.forcedDelay) {
                        if (unit == unit.game.hero) {
                            startY = unit.game.frame;
                            offsetX = unit.game.hpDelta;
                        } else {
                            offsetX = unit.game.curCol;
                            startY = unit.game.mapY;
                        }
                    }
                    graphics.drawImage(unit.game.shadowImg, offsetX - unit.game.shadowImg.getWidth() / 2, startY - unit.game.shadowImg.getHeight() / 2, 0);
                    Animation.draw(sprite, graphics, offsetX, startY, unit.action, unit.actionFrame, false);
                }
                // The four anchor fields are zeroed after every cast draw, so values set for one
                // frame do not carry into the next.
                unit.game.frame = 0;
                unit.game.hpDelta = unit.game.frame;
                unit.game.mapY = unit.game.frame;
                unit.game.curCol = unit.game.frame;
                break;
            case 11:
                graphics.drawImage(unit.game.shadowImg, x - unit.game.shadowImg.getWidth() / 2, y - unit.game.shadowImg.getHeight() / 2, 0);
                Animation.draw(sprite, graphics, x, y, unit.action, unit.actionFrame, false);
                // A negative actionId from startRetreat adds an overlay animation stepped by
                // phaseTicks.
                if (unit.actionId < 0) {
                    Animation.draw(unit.game.cacheImageE, graphics, x, y, 0, phaseTicks, false);
                }
                break;
            case 12:
                graphics.drawImage(unit.game.shadowImg, x - unit.game.shadowImg.getWidth() / 2, y - unit.game.shadowImg.getHeight() / 2, 0);
                Animation.draw(sprite, graphics, x, y, unit.action, unit.actionFrame, false);
                break;
            case 0:
            case 4:
            case 7:
                // Acted units get a marker image 9 pixels above their position.
                if (unit.alive) {
                    if (!unit.acted) {
                        Animation.draw(sprite, graphics, x, y, unit.action, unit.actionFrame, false);
                    } else {
                        Animation.draw(sprite, graphics, x, y, unit.action, unit.actionFrame, false);
                        graphics.drawImage(unit.game.enemyImage, x, y - 9, 0);
                    }
                }
                break;
        }
        // Status icons are drawn only for living units outside the attack, cast, slide-forward and
        // death states.
        if (unit.state != 3 && unit.state != 7 && unit.state != 1 && unit.state != 6 && unit.alive && unit.statusEffects != null) {
            if (unit.state == 1) {
                x += dir == -1 ? 20 : -20;
            }
            int labelX;
            int labelY;
            // The icon sits beside the sprite on the side set by dir, two thirds up its height,
            // and bobs by one pixel every three ticks.
            if (dir == -1) {
                labelX = x - Animation.getFrameSize(sprite, unit.action, unit.actionFrame)[0] / 2;
                labelY = y - (Animation.getFrameSize(sprite, unit.action, unit.actionFrame)[1] / 3 << 1)
                        + (GameScreen.frameTick / 3 % 2);
            } else {
                labelX = x + Animation.getFrameSize(sprite, unit.action, unit.actionFrame)[0] / 2 - 25;
                labelY = y - (Animation.getFrameSize(sprite, unit.action, unit.actionFrame)[1] / 3 << 1)
                        + (GameScreen.frameTick / 3 % 2);
            }
            if (unit.statusEffects.size() > 0) {
                int count = unit.statusEffects.size();
                SkillEffect effect = (SkillEffect) unit.statusEffects.elementAt(unit.itemIndex);
                // cycle through the active effect icons
                if (count > 1) {
                    // With several effects, cycleCounter rises on ticks that are multiples of 18,
                    // and after three rises the icon moves to the next effect, wrapping to the
                    // first.
                    if (GameScreen.frameTick % 18 == 0) {
                        unit.cycleCounter++;
                    }
                    if (unit.cycleCounter > 2) {
                        unit.itemIndex++;
                        unit.cycleCounter = 0;
                        if (unit.itemIndex > count - 1) {
                            unit.itemIndex = 0;
                        }
                    }
                }
                Animation icon = SkillEffect.getAnimation(effect.effectType);
                if (icon != null) {
                    int animId = effect.effectType;
                    // The icon is drawn with the effect's remaining turns.
                    SkillEffect.drawEffect(graphics, icon, labelX - 13, labelY - 27, effect.turns);
                }
            }
        }
    }

    /**
     * Ranks a kind by its highest stat from index 2 on, skipping hp and mana: 1 to 59 gives 0, 60
     * to 79 gives 1, 80 to 94 gives 2, and anything else, including a maximum of 0, gives 3; a
     * maximum of 85 gives 2.
     */
    static int tierOf(int kind, GameScreen game) {
        int[] stats = DataTable.getStats(kind);
        int tier = 0;
        for (int i = 2; i < stats.length; i++) {
            if (stats[i] > tier) {
                tier = stats[i];
            }
        }
        if (tier > 0 && tier < 60) {
            tier = 0;
        } else if (tier >= 60 && tier < 80) {
            tier = 1;
        } else if (tier >= 80 && tier < 95) {
            tier = 2;
        } else {
            tier = 3;
        }
        return tier;
    }

    /**
     * Returns the drops table from the kind's definition.
     */
    static int[][] statsOf(int kind) {
        return unitTypes[kind].drops;
    }

    /**
     * Returns the name from the kind's definition.
     */
    static String nameOf(int kind) {
        return unitTypes[kind].name;
    }

    /**
     * Resets current stats to base values while keeping lost hp and mana as a deficit.
     */
    private static void applyBase(Fighter unit) {
        // For kinds below 3 and kind 49, zero hp or mana is raised to 1 so the next step keeps the
        // deficit instead of refilling the unit.
        if (unit.kind < 3 || unit.kind == 49) {
            if (unit.hp == 0) {
                unit.hp = 1;
            }
            if (unit.mana == 0) {
                unit.mana = 1;
            }
        }
        // Zero hp refills to base; otherwise the missing amount is kept: base 120, old max 100 and
        // hp 70 give 120 - 30 = 90, and a result at or below 0 becomes 1.
        if (unit.hp == 0) {
            unit.hp = unit.baseHp;
            unit.maxHp = unit.baseHp;
        } else {
            unit.hp = unit.baseHp - (unit.maxHp - unit.hp);
            if (unit.hp <= 0) {
                unit.hp = 1;
            }
        }
        unit.maxHp = unit.baseHp;
        unit.attack = unit.baseAttack;
        unit.crit = unit.baseCrit;
        unit.defense = unit.baseDefense;
        unit.dodge = unit.baseDodge;
        // Mana follows the same rule as hp, with its own maximum.
        if (unit.mana == 0) {
            unit.mana = unit.baseMana;
            unit.maxMana = unit.baseMana;
        } else {
            unit.mana = unit.baseMana - (unit.maxMana - unit.mana);
            if (unit.mana <= 0) {
                unit.mana = 1;
            }
        }
        unit.maxMana = unit.baseMana;
        unit.speed = unit.baseSpeed;
        unit.range = unit.baseRange;
    }

    /**
     * Adds one item's bonuses; an empty slot adds nothing.
     */
    private static void applyModifier(Fighter unit, Item item) {
        if (item == null) {
            return;
        }
        // Bonus order is hp, mana, attack, crit, speed, dodge, defense, which differs from the
        // table order loadStats reads; hp and mana raise both current and maximum values.
        int[] bonuses = Item.getProp(item, item.id, unit.game);
        if (bonuses[0] != 0) {
            unit.hp += bonuses[0];
            unit.maxHp += bonuses[0];
        }
        if (bonuses[1] != 0) {
            unit.mana += bonuses[1];
            unit.maxMana += bonuses[1];
        }
        if (bonuses[2] != 0) {
            unit.attack += bonuses[2];
        }
        if (bonuses[3] != 0) {
            unit.crit += bonuses[3];
        }
        if (bonuses[4] != 0) {
            unit.speed += bonuses[4];
        }
        if (bonuses[5] != 0) {
            unit.dodge += bonuses[5];
        }
        if (bonuses[6] != 0) {
            unit.defense += bonuses[6];
        }
    }

    /**
     * Recomputes stats from scratch (base, then items, then effects), so calling it again does not
     * stack effects twice.
     */
    public static void applyEffects(Fighter unit) {
        applyBase(unit);
        if (unit.weapon != null) {
            applyModifier(unit, unit.weapon);
        }
        for (int i = 0; i < unit.gear.length; i++) {
            applyModifier(unit, unit.gear[i]);
        }
        // Effects apply in list order, each on the values already changed by earlier ones.
        if (unit.statusEffects != null) {
            int count = unit.statusEffects.size();
            for (int i = 0; i < count; i++) {
                SkillEffect effect = (SkillEffect) unit.statusEffects.elementAt(i);
                switch (effect.effectType) {
                    case 1:
                        // Uses integer steps: attack 57 with 20 percent gives 57 / 10 = 5, 5 * 20
                        // = 100, 100 / 10 = 10, so attack becomes 67.
                        unit.attack += unit.attack / 10 * effect.percentValue / 10;
                        break;
                    case 8:
                        unit.crit += unit.crit / 10 * effect.percentValue / 10;
                        break;
                    case 2:
                        unit.dodge += unit.dodge / 10 * effect.percentValue / 10;
                        break;
                    case 56:
                        // Type 56 raises several stats by percentValue percent; maxHp and maxMana
                        // grow by a share of the current values, not of the maximums.
                        unit.speed += unit.speed * effect.percentValue / 100;
                        unit.attack += unit.attack * effect.percentValue / 100;
                        unit.maxHp += unit.hp * effect.percentValue / 100;
                        unit.hp += unit.hp * effect.percentValue / 100;
                        unit.maxMana += unit.mana * effect.percentValue / 100;
                        unit.mana += unit.mana * effect.percentValue / 100;
                        unit.defense += unit.defense * effect.percentValue / 100;
                        unit.dodge += unit.dodge * effect.percentValue / 100;
                        break;
                    case 49:
                        unit.speed += unit.speed * effect.percentValue / 100;
                        unit.attack += unit.attack * effect.percentValue / 100;
                        break;
                    case 50:
                        unit.speed -= unit.speed * effect.percentValue / 100;
                        break;
                }
            }
        }
    }

    static void checkEffect(Fighter unit, SkillEffect effect) {
        if (effect.turns >= 0) {
            int animId = effect.effectType;
        }
    }

    /**
     * Releases every cached image-entry Animation and nulls it so the next cacheFor call loads it
     * again.
     */
    static void clearCache() {
        for (int i = 0; i < DataTable.entries.length; i++) {
            if (DataTable.entries[i] != null && DataTable.entries[i].animation != null) {
                Animation.clear(DataTable.entries[i].animation);
                DataTable.entries[i].animation = null;
            }
        }
    }

    /**
     * Starts the seven-tick pose in row 1, after which update returns the unit to idle.
     */
    static void setDead(Fighter unit, int dir) {
        unit.pendingDelay = -1;
        unit.state = 10;
        unit.actionType = dir;
        unit.actionId = 0;
        unit.action = 1;
        unit.actionFrame = 0;
    }

    /**
     * Starts the six-tick retreat pose in row 1; a negative actionId also draws the overlay
     * animation.
     */
    static void startRetreat(Fighter unit, int actionId, boolean critical, int actionType) {
        phaseTicks = 0;
        unit.critical = critical;
        unit.pendingDelay = -1;
        unit.state = 11;
        unit.actionType = actionType;
        unit.actionId = actionId;
        unit.action = 1;
        unit.actionFrame = 0;
    }

    /**
     * Reports whether any effect in the list has the given type; a null list counts as containing
     * none.
     */
    private static boolean containsKind(Vector list, int kind) {
        if (list == null || list.equals("")) {
            return false;
        }
        int count = list.size();
        for (int i = 0; i < count; i++) {
            SkillEffect effect = (SkillEffect) list.elementAt(i);
            if (effect.effectType == kind) {
                return true;
            }
        }
        return false;
    }
}
