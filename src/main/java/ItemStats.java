public final class ItemStats {
	GameScreen game;

	public ItemStats(GameScreen game) {
		this.game = game;
	}

	final int[] parseProp(ItemCatalog item, int itemId) {
		int group = itemId / ItemCatalog.fw;
		int[] result = new int[ItemCatalog.infoTable[group].findDetail(itemId).stats.length];
		for (int m = 0; m < result.length; m++)
			result[m] = ItemCatalog.infoTable[group].findDetail(itemId).stats[m];
		if (item != null) {
			int d = item.details.size();
			for (int i = 0; i < d; i++) {
				ItemCatalog info = (ItemCatalog) item.details.elementAt(i);
				int[] kase = ItemCatalog.getProp(info, info.id, game);
				// each forged-in item adds 10% of its stats, except slots 6 and 7
				for (int o = 0; o < kase.length; o++) {
					if (o != 6 && o != 7)
						result[o] += kase[o] * 10 / 100;
				}
			}
		}

		return result;
	}

	static String getProp(int index) {
		String result = "";

		switch (index) {
		default:
			break;
		case 0:
			result = "气血";
			break;
		case 1:
			result = "灵气";
			break;
		case 2:
			result = "攻击";
			break;
		case 3:
			result = "智力";
			break;
		case 4:
			result = "防御";
			break;
		case 5:
			result = "躲避";
			break;
		case 6:
			result = "暴击";
			break;
		}
		return result;
	}

	final String getDesc(int itemId) {
		int m = itemId / ItemCatalog.fw;
		int n = m;
		String result = ItemCatalog.infoTable[n].findDetail(itemId).info;
		return result;
	}

	final SkillEffect getEffect(ItemCatalog item, int itemId) {
		if (item != null) {
			int j = item.details.size();
			SkillEffect effect = null;
			for (int i = 0; i < j && effect == null; i++) {
				ItemCatalog info = (ItemCatalog) item.details.elementAt(i);
				effect = ItemCatalog.getEffect(info, info.id, game);
			}
			if (effect != null)
				return effect;
		}
		int m = itemId / ItemCatalog.fw;
		int n = m;
		ItemCatalog.infoTable[n].findDetail(itemId);
		return null;
	}

	private int computeValue(int itemId) {
		int[] kase = parseProp(null, itemId);
		int result = 0;
		result += kase[0] * ItemCatalog.fy / 5;
		result += kase[1] * ItemCatalog.fy / 5;
		result += kase[2] * ItemCatalog.fy;
		result += kase[4] * ItemCatalog.fy;
		result += kase[5] * ItemCatalog.fy;
		result += kase[3] * ItemCatalog.fy;
		result += kase[6] * ItemCatalog.fy;
		result += (getPlus(itemId) << 1) * ItemCatalog.fy;
		SkillEffect skill = getEffect(null, itemId);
		if (skill != null)
			result += 40 * ItemCatalog.fy;
		return result;
	}

	final int getValue(int itemId) {
		int m = itemId / ItemCatalog.fw;
		int n = m;
		int result = 0;
		if (ItemCatalog.infoTable[n].enabled) {
			result = ItemCatalog.infoTable[n].findDetail(itemId).cost;
			if (result == 0)
				result = computeValue(itemId);
		} else if ((result = ItemCatalog.infoTable[n].findDetail(itemId).cost) == 0
				&& ItemCatalog.infoTable[n].findDetail(itemId).visible)
			result = computeValue(itemId);
		return result;
	}

	final int getPlus(int itemId) {
		int group = ItemCatalog.getGroup(itemId, game);
		int result = ItemCatalog.infoTable[group].findDetail(itemId).plus;
		return result;
	}

	final int getCost(int itemId) {
		int m = itemId / ItemCatalog.fw;
		int n = m;
		int result = ItemCatalog.infoTable[n].findDetail(itemId).cost2;
		return result;
	}
}
