/**
 * Monster record: name, image id, base stats and drop table.
 */
public final class MonsterDef
{
    String name;
    int imageId;
    int useWid;
    int[] baseStats = null;
    int[][] drops = null;
}
