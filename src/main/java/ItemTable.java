public final class ItemTable {
    static ItemInfo[] entries = null;
}
