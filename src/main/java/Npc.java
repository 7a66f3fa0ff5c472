public final class Npc
{
    int id;
    String name;
    Animation    detail;
}
