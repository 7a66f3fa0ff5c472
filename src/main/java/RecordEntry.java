public final class RecordEntry
{
    int     id;
    String  name = "";
    int     value;
}
