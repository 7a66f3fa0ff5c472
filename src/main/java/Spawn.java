public final class Spawn
{
    String label;
    int x;
    int y;
    int[] flags = null;
    int[][] grid = null;
}
