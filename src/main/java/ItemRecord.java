public final class ItemRecord {
	int id;
	String desc;
	int[] stats = null;
	String info = "";
	int value;
	int weight;
	int cost;
	boolean usable;
	boolean visible;
	int level;
	int effect = 0;
	int effect2 = 0;
	int effect3 = 0;
	int plus;
	SkillEffect setEffect = null;
	int cost2 = 0;
}
