/**
 * Static medicine list with field accessors and lookup by id.
 */
public final class MedicineTable
{

    static Medicine[] items = null;

    static int getValue(Medicine abn)
    {
        return abn.value;
    }

    static String getName(Medicine abn)
    {
        return abn.name;
    }
    /**
     * Scans the whole list and keeps the last match; with no match it returns a new empty Medicine
     * rather than null.
     */
    static Medicine find(int id)
    {
        Medicine abn = new Medicine();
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
