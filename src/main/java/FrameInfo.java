// 地图图块帧：所在图片、源区域与翻转标志
public final class FrameInfo {
    /**
     * The frame is the srcX, srcY, width, height region of the image numbered imageId.
     */
    short id;
    short imageId;
    short srcX;
    short srcY;
    short width;
    short height;
    byte flipX;
    byte flipY;
}
