public final class ItemTable2
{

    static ItemInfo2[] items = null;

    static int getValue(ItemInfo2 abn)
    {
        return abn.value;
    }

    static String getName(ItemInfo2 abn)
    {
        return abn.name;
    }
    static ItemInfo2 find(int id)
    {
        ItemInfo2 abn = new ItemInfo2();
        int i;
        for (i = 0; i < items.length; i++)
        {
            if (items[i].id == id)
            {
                abn = items[i];
            }
        }
        return abn;
    }
}
