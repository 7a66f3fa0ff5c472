/**
 * Plain record pairing a quest id and name with an int fame value.
 */
public final class QuestDef
{
    int     id;
    String  name = "";
    int     fame;
}
