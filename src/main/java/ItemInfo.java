import java.util.Vector;

public final class ItemInfo {
    int id;
    String name;
    String desc;
    int width;
    int height;
    int x;
    int y;
    int level;
    Vector children = new Vector();
}
