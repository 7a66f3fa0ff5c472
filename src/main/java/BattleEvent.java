// STAGECHANGE_EVENT：换地图（地图号、朝向、进入位置）
public final class BattleEvent extends ValueBox {
    int stage;
    int dir;
    int x;
    int y;

    BattleEvent(int kind, int stage, int dir, int x, int y) {
        super(kind);
        this.stage = stage;
        this.dir = dir;
        this.x = x;
        this.y = y;
    }
}
