import javax.microedition.lcdui.Graphics;

public final class ItemSlotPanel {
	boolean enabled = true;
	GameScreen game = null;
	int index;
	int state = 0;
	int size = 0;
	UnitSlot info;
	SlotCell[] cell = null;
	int id;
	int anim;
	Fighter[] units = null;

	static int getCure(int skillId, GameScreen s) {
		new SkillLookup(s);
		int n = SkillLookup.getRadius(skillId);
		return n;
	}

	static int getType(int skillId, GameScreen s) {
		new SkillLookup(s);
		int n = SkillLookup.getCastLevel(skillId);
		return n;
	}

	static String getDesc(int skillId, GameScreen s, int level) {
		SkillLookup q = new SkillLookup(s);
		String result;
		if (skillId >= 15 && skillId <= 19) {
			result = SkillLookup.getSound(skillId);
		} else
			result = q.buildSkillText(skillId, level, s);
		return result;
	}

	static String getElement(int skillId, GameScreen s) {
		new SkillLookup(s);
		String result = SkillLookup.getIcon(skillId);
		return result;
	}

	public ItemSlotPanel(GameScreen game, int index, int level) {
		this.game = game;
		this.index = index;
	}

	static int getValue(int skillId, GameScreen s, int level) {
		new SkillLookup(s);
		int result = SkillLookup.getScaledValue(skillId, level);
		return result;
	}

	static int getPilot(int skillId, GameScreen s) {
		new SkillLookup(s);
		int n = SkillLookup.getSpeed(skillId);
		return n;
	}

	static int getSize(int skillId, GameScreen s) {
		new SkillLookup(s);
		int r = SkillLookup.getCostMp(skillId);
		return r;
	}

	static int getCost(int skillId, GameScreen s) {
		new SkillLookup(s);
		int n = SkillLookup.getPower(skillId);
		return n;
	}

	static int getCount(int skillId, GameScreen s) {
		new SkillLookup(s);
		int n = SkillLookup.getTarget(skillId);
		return n;
	}

	final void draw(Graphics g) {
		if (this.state != 1)
			return;
		for (int pos = 0; pos < this.cell.length; pos++) {
			if (this.cell[pos].done || this.cell[pos].offset > 0)
				continue;
			SlotCell slot = this.cell[pos];
			Animation.draw(info.children[this.size].parent, g, slot.x,
					slot.y + 7, 0, slot.frame,
					GameUtil.isZero(this.id));
		}
	}

	static ItemDef findIndex(int skillId) {
		for (int n = 0; n < SkillLookup.skillTable.length; n++) {
			if (SkillLookup.skillTable[n].id == skillId) {
				return SkillLookup.skillTable[n];
			}
		}
		return null;
	}

	final void dispose() {
		for (int pos = 0; pos < this.cell.length; pos++)
			this.cell[pos] = null;
		this.cell = null;
		UnitSlot layout = this.info;
		int l = layout.children.length;
		for (byte i = 0; i < l; i++) {
			if (layout.children[i].parent != null)
				Animation.clear(layout.children[i].parent);
		}
		this.info = null;
		this.size = 0;
	}

	static int getTarget(int skillId, GameScreen s) {
		new SkillLookup(s);
		int r = SkillLookup.getCount(skillId);
		return r;
	}

	static int getEffect(int skillId, GameScreen s, int level) {
		new SkillLookup(s);
		int x = SkillLookup.getType(skillId);
		if (level > 1)
			x += (level - 1) * getPilot(skillId, s);
		return x;
	}

	static int getStyle(int skillId, GameScreen s) {
		new SkillLookup(s);
		int n = SkillLookup.getCooldown(skillId);
		return n;
	}
}
