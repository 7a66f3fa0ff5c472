// 条目数据
public final class TextEntry {
	String title = "";
	String description = "";
	int cost;
	int level;
}
