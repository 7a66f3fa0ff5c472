// 人物数据（/option/man.txt 的一条记录）
public final class ManDef {
	String name = "";
	String headPath = "";
	int mapManId;
	/**
	 * The record's own id, kept apart from mapManId.
	 */
	int id;
}
