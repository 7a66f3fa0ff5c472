/**
 * A chest placed on the map; GameScreen.openChest hands out its items and money once and records
 * chestId in the story flags.
 */
public final class Chest {
    int x;
    int y;
    int count;
    Item[] items;
    int[] counts;
    int money;
    /**
     * -1 until the constructor stores the script's chest id.
     */
    int chestId = -1;

    Chest(GameScreen g, int x, int y, int count, Item[] items, int[] counts, int param6, int chestId, int money) {
        this.x = x;
        this.y = y;
        this.count = count;
        this.items = items;
        this.chestId = chestId;
        this.counts = counts;
        this.money = money;
    }
}
