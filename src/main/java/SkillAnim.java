/*
 * Pairs static skill-data helpers with a per-cast animation object. The static methods forward to
 * SkillLookup, mostly ignoring their GameScreen argument, and derive a few values such as the
 * value at a level; findSkill scans SkillLookup.skillTable itself. An instance draws the current
 * part of its layout at each slot cell that is not done and has no delay left, but only while
 * state is 1. dispose clears the cells and every part's animation and leaves cell and layout null,
 * so it must be the last call on the object.
 */
import javax.microedition.lcdui.Graphics;

public final class SkillAnim {
	boolean enabled = true;
	GameScreen game = null;
	int skillId;
	int state = 0;
	int partIndex = 0;
	SkillAnimPart layout;
	SlotCell[] cell = null;
	int id;
	int anim;
	Fighter[] targets = null;

	static int getSecondaryPercent(int skillId, GameScreen s) {
		return SkillLookup.getSecondaryPercent(skillId);
	}

	static int getCastLevel(int skillId, GameScreen s) {
		return SkillLookup.getCastLevel(skillId);
	}

	static String getDesc(int skillId, GameScreen s, int level) {
		SkillLookup q = new SkillLookup(s);
		String result;
		// Ids 15 to 19 use the plain intro text; every other id gets text built for the given
		// level.
		if (skillId >= 15 && skillId <= 19) {
			result = SkillLookup.getIntro(skillId);
		} else
			result = q.buildSkillText(skillId, level, s);
		return result;
	}

	static String getName(int skillId, GameScreen s) {
		return SkillLookup.getName(skillId);
	}

	public SkillAnim(GameScreen game, int index, int level) {
		this.game = game;
		this.skillId = index;
	}

	static int getManaCost(int skillId, GameScreen s, int level) {
		return SkillLookup.getManaCost(skillId, level);
	}

	static int getLevelUpAdd(int skillId, GameScreen s) {
		return SkillLookup.getLevelUpAdd(skillId);
	}

	static int getPercentValue(int skillId, GameScreen s) {
		return SkillLookup.getPercentValue(skillId);
	}

	static int getEffectType(int skillId, GameScreen s) {
		return SkillLookup.getEffectType(skillId);
	}

	static int getTurns(int skillId, GameScreen s) {
		return SkillLookup.getTurns(skillId);
	}

	final void draw(Graphics g) {
		if (this.state != 1)
			return;
		for (int pos = 0; pos < this.cell.length; pos++) {
			if (this.cell[pos].done || this.cell[pos].delay > 0)
				continue;
			SlotCell slot = this.cell[pos];
			// Each cell's animation is drawn 7 pixels below its y, at the cell's own frame; the
			// last flag comes from GameUtil.isZero on id.
			Animation.draw(layout.parts[this.partIndex].animation, g, slot.x,
					slot.y + 7, 0, slot.frame,
					GameUtil.isZero(this.id));
		}
	}

	static SkillDef findSkill(int skillId) {
		for (int n = 0; n < SkillLookup.skillTable.length; n++) {
			if (SkillLookup.skillTable[n].id == skillId) {
				return SkillLookup.skillTable[n];
			}
		}
		// No table entry has the id: callers get null.
		return null;
	}

	final void dispose() {
		for (int pos = 0; pos < this.cell.length; pos++)
			this.cell[pos] = null;
		this.cell = null;
		SkillAnimPart layout = this.layout;
		int l = layout.parts.length;
		// Parts with no animation are skipped; the others have their animation cleared before the
		// layout is dropped.
		for (byte i = 0; i < l; i++) {
			if (layout.parts[i].animation != null)
				Animation.clear(layout.parts[i].animation);
		}
		this.layout = null;
		this.partIndex = 0;
	}

	static int getUseType(int skillId, GameScreen s) {
		return SkillLookup.getUseType(skillId);
	}

	static int getValueAtLevel(int skillId, GameScreen s, int level) {
		int x = SkillLookup.getBaseValue(skillId);
		// Example: base 10, level-up add 3, level 4 gives 10 + 3 × 3 = 19; level 1 or below
		// returns the base alone.
		if (level > 1)
			x += (level - 1) * getLevelUpAdd(skillId, s);
		return x;
	}

	static int getImageId(int skillId, GameScreen s) {
		return SkillLookup.getImageId(skillId);
	}
}
