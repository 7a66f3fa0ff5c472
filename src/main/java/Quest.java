/**
 * Holds one quest's progress as an id and two completion flags, while the shared static entries
 * array holds the quest definitions looked up by id. Every lookup scans entries linearly, so
 * entries must be set before any call.
 */
public final class Quest
{
    static QuestDef[] entries = null;
    int    id = -1;
    boolean finished = false;
    boolean allFinished = false;

    public Quest(GameScreen g, int id)
    {
        this.id = id;
        this.finished = false;
        this.allFinished = false;
    }

    static String getNameById(int id, GameScreen g)
    {
        QuestDef ent = findEntry(id);
        return ent.name;
    }

    static int getFameById(int id, GameScreen g)
    {
        QuestDef ent = findEntry(id);
        return ent.fame;
    }

    /**
     * Returns the first entry with a matching id, or null; getNameById and getFameById dereference
     * the result, so the id must exist.
     */
    static QuestDef findEntry(int id)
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

    static int[] getIds()
    {
        int[] ids = new int[entries.length];
        for (int i = 0; i < entries.length; i++)
        {
            ids[i] = entries[i].id;
        }
        return ids;
    }
}
