// 槽位状态
public final class UnitSlot {
	GameScreen game;
	Animation parent = null;
	// 子槽位数组
	UnitSlot[] children;
	String position = "middle";
	int row = 0;
	int col = 0;
	boolean selected = false;

	public UnitSlot(GameScreen game) {
		this.game = game;
	}
}
