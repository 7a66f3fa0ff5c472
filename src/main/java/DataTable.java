/**
 * Holds the static monster image list for lookup by id, and copies a unit type's eight base stats
 * into a new array.
 */
public final class DataTable
{
    static  MonsterImage[]                 entries;
    public DataTable( GameScreen gameScreen)
    {
    } 
    /**
     * Returns the first image whose id matches, or null if none does.
     */
    static MonsterImage find(int id)
    {
        for (int i = 0; i < entries.length; i++)
        {
            if (entries[i].id == id)
            {
                return entries[i];
            }
        }
        return null;
    }

    static int[] getStats(int id)
    {
        int[] stats = new int[8];
        for (int i = 0; i < stats.length; i++)
        {
            stats[i] = Fighter.unitTypes[id].baseStats[i];
        }
        return stats;
    }
}
