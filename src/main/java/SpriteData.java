/**
 * Sprite record: short width, height and frame count plus its Property parts.
 */
public final class SpriteData {
    short width;
    short height;
    short frameCount;
    Property[] parts;
}
