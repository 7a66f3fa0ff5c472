public final class Counter
{
    int index;
    int count = 0;
}
