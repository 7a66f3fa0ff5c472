/*
 * Achievement record: id, texts, box size, position, level and child entries.
 */
import java.util.Vector;

public final class Achievement {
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
