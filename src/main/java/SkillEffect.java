/*
 * Caches the shared status-effect animations, loading each on its first request by effect id and
 * freeing them all on demand. It also turns a skill's effect parameters into description text. An
 * instance is a parameter holder that SkillLookup.buildSkillText fills from a skill definition
 * before calling buildDescription. The text uses the markers that GameUtil.wrapText and the draw
 * methods read: # and $ color a number, / returns to the base color, and a trailing & ends the
 * block.
 */
import javax.microedition.lcdui.Graphics;

// 技能效果/动画工厂
public final class SkillEffect {

	private static Animation bingdongAnim = null;

	private static Animation cureAnim = null;

	private static Animation defendUpAnim = null;

	private static Animation powerUpAnim = null;

	private static Animation defendDownAnim = null;

	/**
	 * effectType selects the description case. turns, percentValue and secondaryPercent are
	 * printed as given, while baseValue is scaled by buildDescription.
	 */
	int effectType = 0;

	int baseValue;

	int percentValue;

	int turns;

	int secondaryPercent;

	boolean done = false;

	/**
	 * Several ids share one cached animation, and id 10 has none. Unlisted ids get the cached
	 * frozen animation without loading it, so they receive null until id 55 or 58 has been
	 * requested.
	 */
	static Animation getAnimation(int effectId) {
		switch (effectId) {
			case 10:
				return null;
			case 49:
				if (defendUpAnim == null) {
					defendUpAnim = new Animation("/state/defendup.ani");
				}
				return defendUpAnim;
			case 50:
			case 52:
			case 63:
			case 65:
				if (defendDownAnim == null) {
					defendDownAnim = new Animation("/state/defenddown.ani");
				}
				return defendDownAnim;
			case 55:
			case 58:
				if (bingdongAnim == null) {
					bingdongAnim = new Animation("/state/bingdong.ani");
				}
				return bingdongAnim;
			case 56:
				if (powerUpAnim == null) {
					powerUpAnim = new Animation("/state/powerup.ani");
				}
				return powerUpAnim;
			case 61:
				if (cureAnim == null) {
					cureAnim = new Animation("/state/cure.ani");
				}
				return cureAnim;
			default:
				return bingdongAnim;
		}
	}

	/**
	 * Nothing is drawn for a value of 0 or less. The frame advances every second tick and cycles
	 * through 10 frames: frameTick 37 shows frame 8.
	 */
	static void drawEffect(Graphics g, Animation anim, int x, int y, int value) {
		if (value <= 0) {
			return;
		}
		Animation.draw(anim, g, x + 9, y + 18, 0, (GameScreen.frameTick / 2) % 10, false);
		GameScreen.drawNumber(g, value, x + 15, y + 13, false);
	}

	/**
	 * Each field is nulled after clearing, so the next getAnimation call reloads that file.
	 */
	static void releaseAnimations() {
		if (bingdongAnim != null) {
			Animation.clear(bingdongAnim);
		}
		bingdongAnim = null;
		if (cureAnim != null) {
			Animation.clear(cureAnim);
		}
		cureAnim = null;
		if (defendUpAnim != null) {
			Animation.clear(defendUpAnim);
		}
		defendUpAnim = null;
		if (powerUpAnim != null) {
			Animation.clear(powerUpAnim);
		}
		powerUpAnim = null;
		if (defendDownAnim != null) {
			Animation.clear(defendDownAnim);
		}
		defendDownAnim = null;
	}

	/**
	 * The shown value grows by the skill's level-up increment for each multiplier step above 1:
	 * baseValue 120, increment 15 and multiplier 3 give 150. A type with no case, such as 1,
	 * yields only the trailing &.
	 */
	static String buildDescription(SkillEffect effect, int multiplier, GameScreen gameScreen, int itemId) {
		String text = "";
		int percent = effect.percentValue;
		int value = effect.baseValue + (multiplier - 1) * SkillAnim.getLevelUpAdd(itemId, gameScreen);
		switch (effect.effectType) {
			case 0:
				text = new StringBuffer().append("造成特技/伤害，减少敌/人气血#").append(value).append("%/").toString();
				break;
			case 2:
				text = new StringBuffer().append("增加敏捷#").append(value).append("%/,").append(effect.turns).append("回合。/").toString();
				break;
			case 3:
				text = new StringBuffer().append("带有催眠效果,敌人#").append(effect.turns).append("/回合不可行动,被/攻击后复原。").toString();
				break;
			case 4:
				text = new StringBuffer().append("带有冰冻效果，敌人#").append(effect.turns).append("/回合不可行动。").toString();
				break;
			case 5:
				text = new StringBuffer().append("带有施毒效果，#").append(effect.turns).append("/回合,每回合损/耗敌人气血#").append(effect.percentValue).append("%/。").toString();
				break;
			case 6:
				text = new StringBuffer().append("回复气血$").append(value).append("%/").toString();
				break;
			case 7:
				text = new StringBuffer().append("增加内外功防御力#").append(value).append("%/,").append(effect.turns).append("回合。/").toString();
				break;
			case 8:
				text = new StringBuffer().append("增加内功#").append(value).append("%/,").append(effect.turns).append("回合。/").toString();
				break;
			case 9:
				text = "牺牲自己，队友气血全满。";
				break;
			case 10:
				text = new StringBuffer().append("提升自身力量$").append(value).append("%/，进行攻击").toString();
				break;
			case 49:
				text = new StringBuffer().append("提升攻击力#").append(value).append("%/,持续#").append(effect.turns).append("/回合。").toString();
				break;
			case 50:
				text = new StringBuffer().append("造成#").append(value).append("%/的伤害，并产/生撕裂/效果。每回合减/少防御#").append(percent).append("%/，持续#").append(effect.turns).append("/回合。").toString();
				break;
			case 51:
				text = new StringBuffer().append("造成#").append(value).append("%/的伤害。").toString();
				break;
			case 52:
				text = new StringBuffer().append("造成#").append(value).append("%/的伤害，带有持续/噬血功/能，敌人每回合/持续减少#").append(percent).append("%/的气血。").toString();
				break;
			case 53:
				text = new StringBuffer().append("造成#").append(value).append("%/的伤害。").toString();
				break;
			case 54:
				text = new StringBuffer().append("回复队友$").append(value).append("%/的气/血。").toString();
				break;
			case 55:
				text = new StringBuffer().append("造成#").append(value).append("%/的伤害，具有冰/冻效果，持续#").append(effect.turns).append("/回合。").toString();
				break;
			case 56:
				text = new StringBuffer().append("提升所有属性#").append(value).append("%/,持续#").append(effect.turns).append("/回合。").toString();
				break;
			case 57:
				text = new StringBuffer().append("造成#").append(value).append("%/的伤害。").toString();
				break;
			case 58:
				text = new StringBuffer().append("造成#").append(value).append("%/的伤害，百分之/百定身#").append(effect.turns).append("/回合。").toString();
				break;
			case 59:
				text = new StringBuffer().append("造成#").append(value).append("%/的伤害。").toString();
				break;
			case 60:
				text = new StringBuffer().append("造成#").append(value).append("%/的伤害。").toString();
				break;
			case 61:
				text = new StringBuffer().append("恢复对象$").append(value).append("%/的气血/。并每回/合恢复$").append(percent).append("%/的血量，持续#").append(effect.turns).append("/回合。").toString();
				break;
			case 62:
				text = new StringBuffer().append("造成#").append(value).append("%/的伤害。").toString();
				break;
			case 63:
				text = new StringBuffer().append("造成#").append(value).append("%/的伤害，#").append(effect.secondaryPercent).append("%/带有持续灼/伤伤害#").append(percent).append("/。").toString();
				break;
		}
		// The & makes wrapText close the line here, so anything appended afterwards starts on a
		// new line.
		text = new StringBuffer().append(text).append("&").toString();
		return text;
	}
}
