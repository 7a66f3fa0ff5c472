/**
 * Mutable record of one battle move: actor, swap-in, targets, skill and level, effects, amount and
 * flags.
 */
public final class BattleAction {
    String title = "";
    boolean locked = false;
    boolean critical = false;
    int skillId;
    Fighter actor;
    Fighter swapIn;
    Fighter[] targets;
    int kind;
    int side;
    int amount;
    SkillEffect[] effects;
    int skillLevel;
}
