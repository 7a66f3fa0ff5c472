// 特效动画的一个格子：位置、延迟、当前帧
public final class SlotCell {
    int x;
    int y;
    /**
     * SkillAnim.draw skips a cell while delay is above zero.
     */
    int delay;
    int frame;
    boolean done = false;
}
