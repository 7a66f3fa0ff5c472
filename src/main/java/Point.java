/**
 * Plain position holder with an extra int; all three start at zero.
 */
public final class Point {
    int posX = 0;
    int posY = 0;
    int extra = 0;

    public Point() {
    }

    public Point(int x, int y) {
        posX = x;
        posY = y;
    }
}
