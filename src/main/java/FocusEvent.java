// FocusMoveEvent：镜头移到 (x, y)
public final class FocusEvent extends ScriptEvent {
    int x;
    int y;
    int speed;

    /**
     * In tickEvent, the camera pans toward x, y by at most max(1, speed) pixels a frame.
     */
    FocusEvent(int kind, int x, int y, int speed, boolean isT) {
        super(kind);
        this.x = x;
        this.y = y;
        this.speed = speed;
    }
}
