public final class AnimFrame
{
    int kind;
    int level;
    int[] values;
    int   count;

}
