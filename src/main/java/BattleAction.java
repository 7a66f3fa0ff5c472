public final class BattleAction {
    String title = "";
    boolean locked = false;
    boolean hidden = false;
    int type;
    Fighter head;
    Fighter tail;
    Fighter[] nodes;
    int startX;
    int startY;
    int count;
    SkillEffect[] items;
    int state;
}
