/**
 * Map location: label, map position, destination scene, facing and entry coordinates.
 */
public final class MapPoint {
    String label;
    int x;
    int y;
    int sceneId;
    int facing;
    int entryX;
    int entryY;
}
