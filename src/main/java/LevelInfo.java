public final class LevelInfo {
    String title = "";
    boolean locked = false;
    boolean hidden = false;
    int type;
    Unit2 head;
    Unit2 tail;
    Unit2[] nodes;
    int startX;
    int startY;
    int count;
    SkillEffect[] items;
    int state;
}
