/**
 * Answers item queries for Item by reading the record for an id's group. parseProp copies the
 * record's stats and adds a tenth, truncated, of each forged-in item's stats except slots 6 and 7;
 * those come through Item.getProp, which calls parseProp again, so nested forgings count too.
 * getEffect returns the first non-null effect among forged-in items, otherwise null. getValue uses
 * the record's cost, and when that is 0 for an enabled type or a stone, computes one: health and
 * mana points at unitPrice/5, other slots at unitPrice, plus 2 x plus x unitPrice; stats 0:50, 2:3
 * and plus 1 give 400+120+80=600.
 */
public final class ItemStats {
	GameScreen game;

	public ItemStats(GameScreen game) {
		this.game = game;
	}

	final int[] parseProp(Item item, int itemId) {
		int group = itemId / Item.idsPerType;
		int[] result = new int[Item.itemTypes[group].findDetail(itemId).stats.length];
		for (int m = 0; m < result.length; m++)
			result[m] = Item.itemTypes[group].findDetail(itemId).stats[m];
		if (item != null) {
			int d = item.forgedItems.size();
			for (int i = 0; i < d; i++) {
				Item info = (Item) item.forgedItems.elementAt(i);
				int[] kase = Item.getProp(info, info.id, game);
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
		int m = itemId / Item.idsPerType;
		int n = m;
		return Item.itemTypes[n].findDetail(itemId).info;
	}

	final SkillEffect getEffect(Item item, int itemId) {
		if (item != null) {
			int j = item.forgedItems.size();
			SkillEffect effect = null;
			for (int i = 0; i < j && effect == null; i++) {
				Item info = (Item) item.forgedItems.elementAt(i);
				effect = Item.getEffect(info, info.id, game);
			}
			if (effect != null)
				return effect;
		}
		int m = itemId / Item.idsPerType;
		int n = m;
		Item.itemTypes[n].findDetail(itemId);
		return null;
	}

	private int computeValue(int itemId) {
		int[] kase = parseProp(null, itemId);
		int result = 0;
		result += kase[0] * Item.unitPrice / 5;
		result += kase[1] * Item.unitPrice / 5;
		result += kase[2] * Item.unitPrice;
		result += kase[4] * Item.unitPrice;
		result += kase[5] * Item.unitPrice;
		result += kase[3] * Item.unitPrice;
		result += kase[6] * Item.unitPrice;
		result += (getPlus(itemId) << 1) * Item.unitPrice;
		SkillEffect skill = getEffect(null, itemId);
		if (skill != null)
			result += 40 * Item.unitPrice;
		return result;
	}

	final int getValue(int itemId) {
		int m = itemId / Item.idsPerType;
		int n = m;
		int result = 0;
		if (Item.itemTypes[n].enabled) {
			result = Item.itemTypes[n].findDetail(itemId).cost;
			if (result == 0)
				result = computeValue(itemId);
		} else if ((result = Item.itemTypes[n].findDetail(itemId).cost) == 0
				&& Item.itemTypes[n].findDetail(itemId).stone)
			result = computeValue(itemId);
		return result;
	}

	final int getPlus(int itemId) {
		int group = Item.getGroup(itemId, game);
		return Item.itemTypes[group].findDetail(itemId).plus;
	}

	final int getCost(int itemId) {
		int m = itemId / Item.idsPerType;
		int n = m;
		return Item.itemTypes[n].findDetail(itemId).cost2;
	}
}
