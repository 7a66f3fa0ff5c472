public final class RecordTable
{
    static RecordEntry[] entries = null;
    int    id = -1;
    boolean visible = false;
    boolean enabled = false;

    public RecordTable(GameScreen g, int id)
    {
        this.id = id;
        this.visible = false;
        this.enabled = false;
    }

    static String getNameById(int id, GameScreen g)
    {
        new RecordContext(g);
        id = id;
        RecordEntry ent = findEntry(id);
        String name;
        return name = ent.name;
    }

    static int getValueById(int id, GameScreen g)
    {
        new RecordContext(g);
        id = id;
        RecordEntry ent = findEntry(id);
        int v;
        return v = ent.value;
    }

    static RecordEntry findEntry(int id)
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
