// 技能数据（/option/magic.txt 的一条 @magic 记录）
public final class SkillDef {
    int id;
    int attack;
    String script;
    int aniId;
    int imageId;
    int magicCost;
    /**
     * Battle tests set this to 1 to make a skill hit every enemy.
     */
    int useType;
    int valueY;
    int valueW1;
    int valueW2;
    int mApp;
    int levupadd;
    int levuse;
    String name;
    String intro;
}
