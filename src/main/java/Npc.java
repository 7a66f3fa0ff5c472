public final class Npc
{
    int id;
    String name;
    TileMap2    detail;
}
