/**
 * Plain data for one item id: display fields, stat slots, prices, forge limit, effects.
 */
public final class ItemRecord {
	int id;
	String name;
	int[] stats = null;
	String info = "";
	int value;
	int iconIndex;
	int cost;
	boolean shown;
	boolean stone;
	int level;
	int effect = 0;
	int effect2 = 0;
	int effect3 = 0;
	int plus;
	SkillEffect setEffect = null;
	int cost2 = 0;
}
