// STAGECHANGE_EVENT：换地图（地图号、朝向、进入位置）
public final class StageChangeEvent extends ScriptEvent {
    int stage;
    int dir;
    int x;
    int y;

    /**
     * kind goes to the base value; map number, direction and entry x and y are kept as given.
     */
    StageChangeEvent(int kind, int stage, int dir, int x, int y) {
        super(kind);
        this.stage = stage;
        this.dir = dir;
        this.x = x;
        this.y = y;
    }
}
