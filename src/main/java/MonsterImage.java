/**
 * Links an image id to its path and loaded animation.
 */
public final class MonsterImage
{
    int id;
    String path;
    Animation    animation;
}
