/**
 * Plain record: kind, level, a value array and a count.
 */
public final class EnemySpawn
{
    int kind;
    int level;
    int[] values;
    int   count;

}
