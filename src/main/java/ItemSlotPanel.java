import javax.microedition.lcdui.Graphics;

public final class ItemSlotPanel {
	boolean enabled = true;
	GameScreen game = null;
	int index;
	int state = 0;
	int size = 0;
	SlotLayout info;
	SlotCell[] cell = null;
	int id;
	int anim;
	Unit2[] units = null;

	static int getCure(int skillId, GameScreen s) {
		new SkillLookup(s);
		int n = SkillLookup.getMod(skillId);
		return n;
	}

	static int getType(int skillId, GameScreen s) {
		new SkillLookup(s);
		int n = SkillLookup.getMp(skillId);
		return n;
	}

	static String getDesc(int skillId, GameScreen s, int level) {
		SkillLookup q = new SkillLookup(s);
		String result;
		if (skillId >= 15 && skillId <= 19) {
			result = SkillLookup.getName(skillId);
		} else
			result = q.getDescText(skillId, level, s);
		return result;
	}

	static String getElement(int skillId, GameScreen s) {
		new SkillLookup(s);
		String result = SkillLookup.getStaticField(skillId);
		return result;
	}

	public ItemSlotPanel(GameScreen game, int index, int level) {
		this.game = game;
		this.index = index;
	}

	static int getValue(int skillId, GameScreen s, int level) {
		new SkillLookup(s);
		int result = SkillLookup.getEffect(skillId, level);
		return result;
	}

	static int getPilot(int skillId, GameScreen s) {
		new SkillLookup(s);
		int n = SkillLookup.getEffectWay(skillId);
		return n;
	}

	static int getSize(int skillId, GameScreen s) {
		new SkillLookup(s);
		int r = SkillLookup.getBase(skillId);
		return r;
	}

	static int getCost(int skillId, GameScreen s) {
		new SkillLookup(s);
		int n = SkillLookup.getAttack(skillId);
		return n;
	}

	static int getCount(int skillId, GameScreen s) {
		new SkillLookup(s);
		int n = SkillLookup.getCoord(skillId);
		return n;
	}

	final void draw(Graphics g) {
		if (this.anim != 1)
			return;
		for (int pos = 0; pos < this.cell.length; pos++) {
			if (this.cell[pos].hidden || this.cell[pos].timer > 0)
				continue;
			SlotCell slot = this.cell[pos];
			TileMap2.draw(info.slots[this.size].sprite, g, slot.x,
					slot.y + 7, 0, slot.dir,
					GameUtil.isZero(this.id));
		}
	}

	static ItemDef findIndex(int skillId) {
		for (int n = 0; n < SkillLookup.info.length; n++) {
			if (SkillLookup.info[n].id == skillId) {
				return SkillLookup.info[n];
			}
		}
		return null;
	}

	final void dispose() {
		for (int pos = 0; pos < this.cell.length; pos++)
			this.cell[pos] = null;
		this.cell = null;
		SlotLayout layout = this.info;
		int l = layout.slots.length;
		for (byte i = 0; i < l; i++) {
			if (layout.slots[i].sprite != null)
				TileMap2.clear(layout.slots[i].sprite);
		}
		this.info = null;
		this.size = 0;
	}

	static int getTarget(int skillId, GameScreen s) {
		new SkillLookup(s);
		int r = SkillLookup.getScaled(skillId);
		return r;
	}

	static int getEffect(int skillId, GameScreen s, int level) {
		new SkillLookup(s);
		int x = SkillLookup.getEffectBase(skillId);
		if (level > 1)
			x += (level - 1) * getPilot(skillId, s);
		return x;
	}

	static int getStyle(int skillId, GameScreen s) {
		new SkillLookup(s);
		int n = SkillLookup.getStyle(skillId);
		return n;
	}
}
