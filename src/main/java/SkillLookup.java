// 技能数据查询
public final class SkillLookup {

	static SkillDef[] skillTable = null;

	/**
	 * The GameScreen argument is not kept.
	 */
	public SkillLookup(GameScreen gameScreen) {
	}

	/**
	 * Each getter looks the id up with SkillAnim.findSkill and returns one field. Only
	 * getCastLevel checks for a missing skill, so the others need an id that exists.
	 */
	static int getEffectType(int id) {
		SkillDef item = SkillAnim.findSkill(id);
		return item.attack;
	}

	/**
	 * Cost scales linearly: a magicCost of 12 with multiplier 3 gives 36.
	 */
	static int getManaCost(int id, int multiplier) {
		SkillDef item = SkillAnim.findSkill(id);
		return item.magicCost * multiplier;
	}

	static int getImageId(int id) {
		SkillDef item = SkillAnim.findSkill(id);
		return item.imageId;
	}

	static int getLevelUpAdd(int id) {
		SkillDef item = SkillAnim.findSkill(id);
		return item.levupadd;
	}

	static int getAniId(int id) {
		SkillDef item = SkillAnim.findSkill(id);
		return item.aniId;
	}

	static int getUseType(int id) {
		SkillDef item = SkillAnim.findSkill(id);
		return item.useType;
	}

	/**
	 * Turns, base value and percent value come from valueW2, valueY and valueW1, the same fields
	 * that buildSkillText copies into SkillEffect.
	 */
	static int getTurns(int id) {
		SkillDef item = SkillAnim.findSkill(id);
		return item.valueW2;
	}

	static int getSecondaryPercent(int id) {
		SkillDef item = SkillAnim.findSkill(id);
		return item.mApp;
	}

	static int getBaseValue(int id) {
		SkillDef item = SkillAnim.findSkill(id);
		return item.valueY;
	}

	static int getPercentValue(int id) {
		SkillDef item = SkillAnim.findSkill(id);
		return item.valueW1;
	}

	static String getScript(int id) {
		SkillDef item = SkillAnim.findSkill(id);
		return item.script;
	}

	/**
	 * An unknown id gives 0 instead of failing.
	 */
	static int getCastLevel(int id) {
		SkillDef item = SkillAnim.findSkill(id);
		if (item == null) {
			return 0;
		}
		return item.levuse;
	}

	static String getName(int id) {
		SkillDef item = SkillAnim.findSkill(id);
		return item.name;
	}

	static String getIntro(int id) {
		SkillDef item = SkillAnim.findSkill(id);
		return item.intro;
	}

	/**
	 * Ids 49 to 58 take their text from Item.getDescText under id + 900, so 52 reads 952, and they
	 * get no target label. Other ids copy their definition into a SkillEffect and append its
	 * description, then add a colored label for use types 0 to 3. Any other use type adds nothing.
	 */
	final String buildSkillText(int id, int multiplier, GameScreen gameScreen) {
		String description = "技能描述： ";
		if (id >= 49 && id <= 58) {
			description = new StringBuffer().append(description).append(Item.getDescText(null, id + 900, gameScreen)).toString();
			return description;
		}
		SkillDef item = SkillAnim.findSkill(id);
		SkillEffect effect = new SkillEffect();
		effect.turns = item.valueW2;
		effect.percentValue = item.valueW1;
		effect.effectType = item.attack;
		effect.secondaryPercent = item.mApp;
		effect.baseValue = item.valueY;
		String text = SkillEffect.buildDescription(effect, multiplier, gameScreen, id);
		description = new StringBuffer().append(description).append(text).toString();
		int value = getManaCost(id, multiplier);
		int kind = SkillAnim.getUseType(id, gameScreen);
		if (kind == 1) {
			description = new StringBuffer().append(description).append("#全体攻击特技/&").toString();
		} else if (kind == 0) {
			description = new StringBuffer().append(description).append("#单体攻击特技/&").toString();
		} else if (kind == 2) {
			description = new StringBuffer().append(description).append("$单体恢复特技/&").toString();
		} else if (kind == 3) {
			description = new StringBuffer().append(description).append("$全体恢复特技/&").toString();
		}
		return description;
	}
}
