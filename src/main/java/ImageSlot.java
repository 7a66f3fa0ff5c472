/*
 * Holds one map image by byte id and name; image stays null until assigned.
 */
import javax.microedition.lcdui.Image;

// 地图用到的一张图片
public final class ImageSlot {
    byte id;
    String name;
    Image image = null;
}
