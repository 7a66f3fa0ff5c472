public final class MonsterDef
{
    String label;
    int x;
    int y;
    int[] flags = null;
    int[][] grid = null;
}
