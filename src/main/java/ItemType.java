/*
 * Holds one item category: its flags, an optional image and an array of detail records. findDetail
 * scans the details in order, returns the first one whose id matches and returns null when none
 * does.
 */
import javax.microedition.lcdui.Image;

public final class ItemType {
    int id;
    String name;
    String imagePath;
    Image image;
    ItemRecord[] details;
    boolean enabled;
    boolean wearable;
    boolean usable;
    boolean droppable;
    boolean shopVisible;

    {
        this.imagePath = null;
        this.image = null;
    }

    final ItemRecord findDetail(int n) {
        int i = 0;
        while (i < this.details.length) {
            if (this.details[i].id == n) {
                return this.details[i];
            }else {
                i++;
            }
        }
        return null;
    }
}
