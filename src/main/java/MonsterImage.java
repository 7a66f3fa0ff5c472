public final class MonsterImage
{
    int id;
    String name;
    Animation    detail;
}
