public final class MapPoint {
    String label;
    int x;
    int y;
    int width;
    int height;
    int kind;
    int level;
}
