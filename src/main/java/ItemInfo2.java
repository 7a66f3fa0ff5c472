public final class ItemInfo2
{
    int  id;
    int value;
    String name;
}
