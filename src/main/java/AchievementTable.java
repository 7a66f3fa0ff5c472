/**
 * Holds a static array of Achievement entries, null until something fills it.
 */
public final class AchievementTable {
    static Achievement[] entries = null;
}
