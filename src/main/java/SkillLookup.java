// 技能数据查询
public final class SkillLookup {

	static ItemDef[] skillTable = null;

	public SkillLookup(GameScreen gameScreen) {
	}

	static int getPower(int id) {
		ItemDef item = ItemSlotPanel.findIndex(id);
		return item.attack;
	}

	static int getScaledValue(int id, int multiplier) {
		ItemDef item = ItemSlotPanel.findIndex(id);
		return item.magicCost * multiplier;
	}

	static int getCooldown(int id) {
		ItemDef item = ItemSlotPanel.findIndex(id);
		return item.imageId;
	}

	static int getSpeed(int id) {
		ItemDef item = ItemSlotPanel.findIndex(id);
		return item.levupadd;
	}

	static int getDuration(int id) {
		ItemDef item = ItemSlotPanel.findIndex(id);
		return item.aniId;
	}

	static int getCount(int id) {
		ItemDef item = ItemSlotPanel.findIndex(id);
		return item.useType;
	}

	static int getTarget(int id) {
		ItemDef item = ItemSlotPanel.findIndex(id);
		return item.valueW2;
	}

	static int getRadius(int id) {
		ItemDef item = ItemSlotPanel.findIndex(id);
		return item.mApp;
	}

	static int getType(int id) {
		ItemDef item = ItemSlotPanel.findIndex(id);
		return item.valueY;
	}

	static int getCostMp(int id) {
		ItemDef item = ItemSlotPanel.findIndex(id);
		return item.valueW1;
	}

	static String getDescription(int id) {
		ItemDef item = ItemSlotPanel.findIndex(id);
		return item.script;
	}

	static int getCastLevel(int id) {
		ItemDef item = ItemSlotPanel.findIndex(id);
		if (item == null) {
			return 0;
		}
		return item.levuse;
	}

	static String getIcon(int id) {
		ItemDef item = ItemSlotPanel.findIndex(id);
		return item.name;
	}

	static String getSound(int id) {
		ItemDef item = ItemSlotPanel.findIndex(id);
		return item.intro;
	}

	final String buildSkillText(int id, int multiplier, GameScreen gameScreen) {
		String description = "技能描述： ";
		if (id >= 49 && id <= 58) {
			description = new StringBuffer().append(description).append(Item.getDescText(null, id + 900, gameScreen)).toString();
			return description;
		}
		ItemDef item = ItemSlotPanel.findIndex(id);
		SkillEffect effect = new SkillEffect();
		effect.turns = item.valueW2;
		effect.percentValue = item.valueW1;
		effect.effectType = item.attack;
		effect.secondaryPercent = item.mApp;
		effect.baseValue = item.valueY;
		String text = SkillEffect.buildDescription(effect, multiplier, gameScreen, id);
		description = new StringBuffer().append(description).append(text).toString();
		int value = getScaledValue(id, multiplier);
		int kind = ItemSlotPanel.getTarget(id, gameScreen);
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
