public final class Wave {
    int x;
    int y;
    int count;
    Item[] slots;
    int[] ids;
    int id;
    int owner = -1;

    Wave(GameScreen g, int x, int y, int count, Item[] slots, int[] ids, int param6, int owner, int id) {
        this.x = x;
        this.y = y;
        this.count = count;
        this.slots = slots;
        this.owner = owner;
        this.ids = ids;
        this.id = id;
    }
}
