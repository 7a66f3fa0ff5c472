/*
 * Static lookup layer over a shared table of item types: an item id picks its type by integer
 * division by idsPerType, and that type's findDetail gives the per-id record. Most methods read
 * one field of that record or forward to a throwaway ItemStats built around the given GameScreen,
 * so itemTypes must be filled before any of them is called. An Item instance carries a level and a
 * vector of other Items forged into it, whose count drives the name suffix, the forging text and
 * the stat bonus. getDescText builds markup text for the item panel, randomItemId draws ids by
 * value band, and applyEffects applies a consumable's power to fighters.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class Item {
	int id;
	int level;
	int maxLevel;
	/**
	 * Items forged into this one; its size is the forge count shown by getName and getDescText,
	 * and each entry adds to the stats in ItemStats.parseProp.
	 */
	java.util.Vector forgedItems = new Vector();

	/**
	 * Indexed by group number; starts null, which dispose tolerates but every lookup below does
	 * not.
	 */
	static ItemType[] itemTypes = null;
	static String defaultImagePath;
	/**
	 * Price per stat point in ItemStats' computed value; health and mana points count at a fifth
	 * of it.
	 */
	static int unitPrice = 40;
	/**
	 * Ids are grouped by hundreds: id 305 belongs to group 3.
	 */
	static int idsPerType = 100;

	public Item(GameScreen game, int id, int level) {
		this.id = id;
		this.level = level;
		// Level 3 gives a maxLevel of 15.
		this.maxLevel = this.level * 5;
	}

	/**
	 * Tries the type's cached image, then the type's own path (loaded once and cached on the
	 * type), then the game's shared bgImg loaded from defaultImagePath.
	 */
	static Image getImage(int itemId, GameScreen s) {
		ItemStats itemStats = new ItemStats(s);

		int group = itemId / idsPerType;
		Image result = itemTypes[group].image;
		String file = itemTypes[group].imagePath;
		if (result != null)
			;
		else if (file != null && !file.equals("")) {
			itemTypes[group].image = GameUtil.loadImageIfNull(itemTypes[group].image, file);
			result = itemTypes[group].image;
		} else {
			// no image of its own: use the shared default image
			itemStats.game.bgImg = GameUtil.loadImageIfNull(itemStats.game.bgImg, defaultImagePath);
			result = itemStats.game.bgImg;
		}
		return result;
	}

	/**
	 * Drops each cached type image so the next getImage reloads it, then asks the VM to collect.
	 */
	static void dispose() {
		if (itemTypes == null)
			return;
		for (int i = 0; i < itemTypes.length; i++)
			itemTypes[i].image = null;
		System.gc();
	}

	static int[] getProp(Item item, int itemId, GameScreen s) {
		return new ItemStats(s).parseProp(item, itemId);
	}

	static int getLv(int itemId, GameScreen s) {
		int group = itemId / idsPerType;
		return itemTypes[group].findDetail(itemId).level;
	}

	/**
	 * Returns the record's effect, effect2 and effect3 in that order.
	 */
	static int[] getMult(int itemId, GameScreen s) {
		int group = itemId / idsPerType;

		int[] result = new int[3];
		result[0] = itemTypes[group].findDetail(itemId).effect;
		result[1] = itemTypes[group].findDetail(itemId).effect2;
		result[2] = itemTypes[group].findDetail(itemId).effect3;
		return result;
	}

	static SkillEffect getEffect(Item item, int itemId, GameScreen s) {
		return new ItemStats(s).getEffect(item, itemId);
	}

	static String getName(Item item, int itemId, GameScreen s) {
		int group = itemId / idsPerType;
		String result = itemTypes[group].findDetail(itemId).name;
		// A forged item shows its count, e.g. name+2 after two forgings.
		if (item != null && item.forgedItems.size() > 0)
			result = result + "+" + item.forgedItems.size();
		return result;
	}

	/**
	 * Records of types that are not enabled and not stones get only their description; the rest
	 * get level, forging line, stats and description, with & closing a line.
	 */
	static String getDescText(Item item, int itemId, GameScreen s) {
		ItemStats itemStats = new ItemStats(s);

		String result = "";
		int group = itemId / idsPerType;
		ItemRecord info = itemTypes[group].findDetail(itemId);

		getEffect(item, itemId, itemStats.game);
		if (!itemTypes[group].enabled && !info.stone)
			result += itemStats.getDesc(itemId);
		else {
			// The level shown is the record's cost2; a negative value hides the line.
			int level = itemStats.getCost(itemId);
			if (level >= 0)
				result = result + "~装备等级：/#" + level + "/&";

			int[] stats = getProp(item, itemId, itemStats.game);

			if (info.stone) {
				result += "用于锻造装备/,&";
			} else {
				// With an item, the remaining count is plus minus forgings done: plus 3, done 1
				// gives 2.
				int plus = itemStats.getPlus(itemId);
				if (plus == 0)
					result += "不可锻造&";
				else if (item != null) {
					int done = item.forgedItems.size();
					result = result + "已经锻造过#" + done + "/次，还能锻造#" + (plus - done) + "/次&";
				} else
					result = result + "此装备能锻造#" + plus + "/次&";
			}

			// stats are listed two per line
			int cursor = 0;

			// Slots are tested in order 0, 1, 2, 4, 5, 3, 6 and zero values are skipped; the sign
			// is written apart from the absolute value.
			if (stats[0] != 0) {
				cursor++;
				int value = stats[0];
				String str = result;
				result = str + "#" + ItemStats.getProp(0) + "/$"
						+ (value > 0 ? "+" : "-") + Math.abs(value) + "/";
				// The first shown stat always leaves cursor at 1, so it is always followed by a
				// space.
				result = result + " ";
			}

			if (stats[1] != 0) {
				cursor++;
				int value = stats[1];
				String str = result;
				result = str + "#" + ItemStats.getProp(1) + "/$"
						+ (value > 0 ? "+" : "-") + Math.abs(value) + "/";
				// After an even count of shown stats the line is closed with &: stats 0 and 2
				// shown make one full line.
				if (cursor % 2 == 0)
					result += "&";
				else
					result += " ";
			}

			if (stats[2] != 0) {
				cursor++;
				int value = stats[2];
				String str = result;
				result = str + "#" + ItemStats.getProp(2) + "/$"
						+ (value > 0 ? "+" : "-") + Math.abs(value) + "/";
				if (cursor % 2 == 0)
					result += "&";
				else
					result += " ";
			}

			if (stats[4] != 0) {
				cursor++;
				int value = stats[4];
				String str = result;
				result = str + "#" + ItemStats.getProp(4) + "/$"
						+ (value > 0 ? "+" : "-") + Math.abs(value) + "/";
				if (cursor % 2 == 0)
					result += "&";
				else
					result += " ";
			}

			if (stats[5] != 0) {
				cursor++;
				int value = stats[5];
				String str = result;
				result = str + "#" + ItemStats.getProp(5) + "/$"
						+ (value > 0 ? "+" : "-") + Math.abs(value) + "/";
				if (cursor % 2 == 0)
					result += "&";
				else
					result += " ";
			}

			if (stats[3] != 0) {
				cursor++;
				int value = stats[3];
				String str = result;
				result = str + "#" + ItemStats.getProp(3) + "/$"
						+ (value > 0 ? "+" : "-") + Math.abs(value) + "/";
				if (cursor % 2 == 0)
					result += "&";
				else
					result += " ";
			}

			if (stats[6] != 0) {
				cursor++;
				int value = stats[6];
				String str = result;
				result = str + "#" + ItemStats.getProp(6) + "/$"
						+ (value > 0 ? "+" : "-") + Math.abs(value) + "/";
				if (cursor % 2 == 0)
					result += "&";
				else
					result += " ";
			}

			if (cursor % 2 == 0)
				result = result + "&" + itemStats.getDesc(itemId);
			else
				result = result + "&" + itemStats.getDesc(itemId);
		}
		// Falls back to the name when the description used is empty.
		if (result == null || result.equals("")) {
			result = getName(item, itemId, itemStats.game);
		}
		return result;
	}

	/**
	 * Group 1 draws from all its ids; other groups draw from ids whose value falls in band tier of
	 * five equal bands between the group's lowest and highest value.
	 */
	static int randomItemId(int group, int tier, Random random, GameScreen s) {
		int result = 0;

		ItemStats itemStats = new ItemStats(s);
		int[] ids;
		switch (group) {
		case 1:
			ids = getGroup(1);
			break;

		default:
			// keep the items whose value lies in the given fifth of the group's value range
			ids = getGroup(group);
			int min = 9999;
			int max = 0;
			int value;
			for (int i = 0; i < ids.length; i++) {

				value = itemStats.getValue(ids[i]);
				if (value < min)
					min = value;
				if (value >= max)
					max = value;

			}
			value = max - min;
			// With min 100, max 600 and tier 2: range 500, low 300, high 400; bounds are
			// inclusive, so a value on a boundary fits two tiers.
			int low = min + tier * value / 5;
			int high = min + (tier + 1) * value / 5;
			java.util.Vector vector = new Vector();
			for (int o = 0; o < ids.length; o++) {
				value = itemStats.getValue(ids[o]);
				if (value >= low && value <= high)
					vector.addElement("" + ids[o]);
			}
			int[] picked = new int[vector.size()];
			for (int q = 0; q < picked.length; q++)
				picked[q] = Integer.parseInt((String) vector.elementAt(q));
			// An empty band falls back to the whole group.
			if (picked.length > 0)
				ids = picked;
			vector.removeAllElements();
			break;
		}
		result = ids[GameUtil.nextRandom(random, ids.length)];
		return result;
	}

	/**
	 * Returns the record's stone flag, the same flag getDescText and ItemStats.getValue test.
	 */
	static boolean getVisible(int itemId, GameScreen s) {
		int group = itemId / idsPerType;
		ItemRecord info = itemTypes[group].findDetail(itemId);
		return info.stone;
	}

	static boolean isEquipment(int itemId, GameScreen s) {
		int group = itemId / idsPerType;
		return itemTypes[group].enabled;
	}

	/**
	 * -1 gives a fixed label for all weapons; other values give the type's name.
	 */
	static String getTypeName(int group) {
		if (group == -1)
			return "所有武器";
		return itemTypes[group].name;
	}

	static int getGroup(int itemId, GameScreen s) {
		return itemId / idsPerType;
	}

	/**
	 * Keyed by the item id itself, not its group, with strength s.itemPower[id], applied to each
	 * non-null living unit; ids outside the listed cases do nothing.
	 */
	static void applyEffects(Item item, GameScreen s, Fighter[] units) {
		int kind = item.id;

		String[] result = new String[units.length];
		for (byte b = 0; b < units.length; b++) {
			int amount = s.itemPower[item.id];
			FloatingNumber counter = new FloatingNumber();
			Fighter unit = units[b];
			if (unit != null && unit.alive) {
				switch (kind) {
				default:
					break;
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 23:
				case 24:
				case 25:
				case 26:
				case 27:
				case 28:
				case 29:
					// The heal is clipped to missing health: maxHp 100, hp 80 and power 50 heal
					// and report 20.
					if (amount > unit.maxHp - unit.hp)
						amount = unit.maxHp - unit.hp;
					unit.hp += amount;
					if (unit.hp > unit.maxHp)
						unit.hp = unit.maxHp;
					// In screen state 33 the heal still applies, but no floating number or message
					// is made.
					if (GameScreen.screenState != 33) {
						counter.framesLeft = 30;
						counter.amount = amount;
						unit.floatingNumbers.addElement(counter);
						result[b] = s.getShortBattleText(unit, true)
								+ "体力恢复了" + amount;
					}
					break;
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
				case 30:
				case 31:
				case 32:
				case 33:
				case 34:
				case 35:
				case 36:
					// Mana is clipped and reported the same way as health above.
					if (amount > unit.maxMana - unit.mana)
						amount = unit.maxMana - unit.mana;
					unit.mana += amount;
					if (unit.mana > unit.maxMana)
						unit.mana = unit.maxMana;
					if (GameScreen.screenState != 33) {
						counter.framesLeft = 30;
						counter.amount = amount;
						unit.floatingNumbers.addElement(counter);
						result[b] = s.getShortBattleText(unit, true)
								+ "灵气恢复了" + amount;
					}
					break;
				case 37:
				case 40:
				case 43:
				case 46:
				case 49:
				case 55:
				case 56:
					// Raises current, maximum and base mana by the full amount, without a cap, and
					// builds a message in any screen state.
					unit.maxMana += amount;
					unit.mana += amount;
					unit.baseMana += amount;
					result[b] = s.getShortBattleText(unit, true) + "灵气上限增加了"
							+ amount;
					break;
				case 38:
				case 41:
				case 45:
				case 48:
				case 50:
				case 52:
				case 57:
					s.gainExperience(unit, amount, true);
					result[b] = s.getShortBattleText(unit, true) + "经验增加了"
							+ amount;
					break;
				case 39:
				case 42:
				case 44:
				case 47:
				case 51:
				case 53:
				case 54:
					unit.maxHp += amount;
					unit.hp += amount;
					unit.baseHp += amount;
					result[b] = s.getShortBattleText(unit, true) + "血气上限增加了"
							+ amount;
					break;
				}
				// Queues a message only when one was built for this unit.
				if (result[b] != null && !result[b].equals(""))
					s.msgQueue(result[b]);
			}
		}
	}

	static boolean getUsable(int itemId, GameScreen s) {
		int group = itemId / idsPerType;
		return itemTypes[group].usable;
	}

	static int getCost(int itemId, GameScreen s) {
		int group = itemId / idsPerType;
		return itemTypes[group].findDetail(itemId).value;
	}

	/**
	 * Ids of enabled types, in table order.
	 */
	static int[] getList() {
		java.util.Vector vector = new Vector();
		for (int i = 0; i < itemTypes.length; i++)
			if (itemTypes[i].enabled)
				vector.addElement("" + itemTypes[i].id);
		int[] result = new int[vector.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = Integer.parseInt((String) vector.elementAt(i));
		return result;
	}

	static int getPrice(int itemId, GameScreen s) {
		return new ItemStats(s).getValue(itemId);
	}

	static int[] getGroup(int group) {
		int[] result = new int[itemTypes[group].details.length];
		for (int m = 0; m < result.length; m++)
			result[m] = itemTypes[group].details[m].id;
		return result;
	}

	/**
	 * Reads the record's cost2, the same value getDescText shows as equipment level.
	 */
	static int getWeight(int itemId, GameScreen s) {
		return new ItemStats(s).getCost(itemId);
	}

	static int getIconIndex(int itemId, GameScreen s) {
		int group = itemId / idsPerType;
		return itemTypes[group].findDetail(itemId).iconIndex;
	}

	static boolean isWeapon(int itemId, GameScreen s) {
		int group = getGroup(itemId, s);
		return itemTypes[group].wearable;
	}

	static int getPlus(int itemId, GameScreen s) {
		return new ItemStats(s).getPlus(itemId);
	}

	final int getSize() {
		return this.forgedItems.size();
	}
}
