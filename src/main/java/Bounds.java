// 矩形区域（精灵/碰撞框），相对精灵锚点
public final class Bounds {
    int x;
    int y;
    int width;
    int height;
    // offset of the box from the sprite's anchor (PathFinder); same as x / y
    int offsetX;
    int offsetY;

    public Bounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.offsetX = x;
        this.offsetY = y;
    }
}
