// 技能动画的一段：动画、位置、次数与间隔
public final class SkillAnimPart {
	GameScreen game;
	Animation animation = null;
	// 各段（根节点）
	SkillAnimPart[] parts;
	/**
	 * Position defaults to middle; count and delay default to zero.
	 */
	String position = "middle";
	int count = 0;
	int delay = 0;
	boolean selected = false;

	public SkillAnimPart(GameScreen game) {
		this.game = game;
	}
}
