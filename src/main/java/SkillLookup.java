// 技能数据查询
public final class SkillLookup {

	static ItemDef[] skillTable = null;

	public SkillLookup(GameScreen gameScreen) {
	}

	static int getPower(int id) {
		ItemDef item = ItemSlotPanel.findItem(id);
		return item.power;
	}

	static int getScaledValue(int id, int multiplier) {
		ItemDef item = ItemSlotPanel.findItem(id);
		return item.base * multiplier;
	}

	static int getCooldown(int id) {
		ItemDef item = ItemSlotPanel.findItem(id);
		return item.cooldown;
	}

	static int getSpeed(int id) {
		ItemDef item = ItemSlotPanel.findItem(id);
		return item.speed;
	}

	static int getDuration(int id) {
		ItemDef item = ItemSlotPanel.findItem(id);
		return item.duration;
	}

	static int getCount(int id) {
		ItemDef item = ItemSlotPanel.findItem(id);
		return item.count;
	}

	static int getTarget(int id) {
		ItemDef item = ItemSlotPanel.findItem(id);
		return item.target;
	}

	static int getRadius(int id) {
		ItemDef item = ItemSlotPanel.findItem(id);
		return item.radius;
	}

	static int getType(int id) {
		ItemDef item = ItemSlotPanel.findItem(id);
		return item.type;
	}

	static int getCostMp(int id) {
		ItemDef item = ItemSlotPanel.findItem(id);
		return item.costMp;
	}

	static String getDescription(int id) {
		ItemDef item = ItemSlotPanel.findItem(id);
		return item.description;
	}

	static int getCastLevel(int id) {
		ItemDef item = ItemSlotPanel.findItem(id);
		if (item == null) {
			return 0;
		}
		return item.castLevel;
	}

	static String getIcon(int id) {
		ItemDef item = ItemSlotPanel.findItem(id);
		return item.icon;
	}

	static String getSound(int id) {
		ItemDef item = ItemSlotPanel.findItem(id);
		return item.sound;
	}

	final String buildSkillText(int id, int multiplier, GameScreen gameScreen) {
		String description = "技能描述： ";
		if (id >= 49 && id <= 58) {
			description = new StringBuffer().append(description).append(ItemCatalog.getDescription(null, id + 900, gameScreen)).toString();
			return description;
		}
		ItemDef item = ItemSlotPanel.findItem(id);
		SkillEffect effect = new SkillEffect();
		effect.turns = item.target;
		effect.percentValue = item.costMp;
		effect.effectType = item.power;
		effect.secondaryPercent = item.radius;
		effect.baseValue = item.type;
		String text = SkillEffect.buildDescription(effect, multiplier, gameScreen, id);
		description = new StringBuffer().append(text).append("&").toString();
		int value = getScaledValue(id, multiplier);
		int kind = ItemSlotPanel.getItemKind(id, gameScreen);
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
