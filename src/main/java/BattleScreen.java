/*
 * Runs the turn-based battle screen: it paints both sides of a fight, handles the command ring,
 * target, skill, party and confirm menus, and turns each choice into a BattleAction on
 * gameScreen.actionQueue. All state lives on the shared GameScreen, and its battlePhase drives
 * update. Phase 0 slides the units in, phase 8 opens the bottom panel and ends in beginRound, and
 * phase 1 takes commands until no ally can act. aiTurn then queues the enemy attacks, endTurn
 * moves through phase 9, and phase 2 plays the queue back one entry at a time until it is empty
 * and a new round fades in. Damage and healing figures are fixed by computeStats,
 * calcAttackDamage, calcSkillDamage and queueAttack when an action is queued, and playback hands
 * them to Fighter methods. Every screen switch pushes "state@0" onto GameScreen.stateStack and is
 * undone by GameScreen.popState, so pushes and pops must stay paired.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen
{
	private GameScreen gameScreen;
	private MainCanvas canvas;
	/**
	 * Rectangle read as x, y, width and height by tutorial step 4 in paintBattle, which outlines
	 * it in red; it must hold at least four values whenever such a step is shown.
	 */
	int[] rect;
	/**
	 * Countdown for tutorial step 5: update lowers it by one each time a round ends, and the step
	 * is advanced once it reaches zero or below.
	 */
	int waitTicks = 0;
	/**
	 * Animation shown by showAnimation and paintEffect; it is loaded lazily and cleared and set to
	 * null by finishAndRevive when the effect ends.
	 */
	private Animation effectAnim;
	/**
	 * Number of update ticks the effect animation has run; paintEffect takes it modulo the frame
	 * count, so the animation loops until finishAndRevive stops it.
	 */
	private int effectFrame = 0;

	static
	{
		int[][] enemyOffsets = { { -18, 25 }, { -11, 9 }, { 4, -2 }, { 20, -13 }, { 41, -11 }, { 58, -2 }, { 73, 9 }, { 80, 26 } };
	}

	public BattleScreen(GameScreen gameScreen, MainCanvas canvas)
	{
		this.gameScreen = gameScreen;
		this.canvas = canvas;
	}

	/**
	 * Paints the whole battle view, and it also changes state: it caches each unit's drawn
	 * position and frame size on the Fighter, records the hero's and target's positions on
	 * gameScreen, and ages and removes floating numbers. How often it is called therefore sets how
	 * fast those numbers rise.
	 */
	final void paintBattle(Graphics g)
	{
		int savedColor = g.getColor();
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		// Height of the unit area: 135 on short screens and 260 when the screen is taller than 300
		// pixels. Outside command input it is recalculated below.
		int panelSplit = 135;
		if (MainCanvas.screenHeight > 300)
		{
			panelSplit = 260;
		}
		// Outside command input, short screens use their full height, and tall screens keep 260.
		if (gameScreen.battlePhase != 1)
		{
			if (MainCanvas.screenHeight < 300)
			{
				panelSplit = MainCanvas.screenHeight;
				if (gameScreen.battlePhase == 8 || gameScreen.battlePhase == 9)
				{
					// While the panel opens or closes (phases 8 and 9), the unit area shrinks by
					// the panel's current height, so units spread out again as it closes.
					panelSplit = MainCanvas.screenHeight - gameScreen.fadeOffset;
				}
			}
			else
			{
				panelSplit = 260;
			}
		}
		// Left edge of the ally column. Screens under 230 pixels tall move it 17 pixels right, and
		// move the enemy column 17 pixels left.
		int teamCardWidth = gameScreen.damageBonus;
		if (MainCanvas.screenHeight < 230)
		{
			teamCardWidth = gameScreen.damageBonus + 17;
		}
		int startYBlockers = 40;
		if (MainCanvas.screenHeight > 300)
		{
			// On tall screens the first ally row moves down by a fifth of the unit area, for
			// example 40 + 260 / 5 = 92.
			startYBlockers = 40 + panelSplit / 5;
		}
		// Row pitch between allies. With panelSplit 260 and teamSize 3 it is 86 - 20 = 66, which
		// is over 60 and becomes 45. With 135 and 3 it is 45 - 20 = 25.
		int BLOCKERS_h = panelSplit / GameScreen.teamSize - 20;
		if (BLOCKERS_h > 60)
		{
			BLOCKERS_h = 45;
		}
		// Vertical offsets of the enemy slots, shrinking a little with each row. With a pitch of
		// 45 they are 0, 30, 74 and 115, so at most four enemy slots have an offset.
		int[] enemyRowOffsetsArray = { 0, BLOCKERS_h - 15, BLOCKERS_h * 2 - 16, BLOCKERS_h * 3 - 20 };
		if (GameScreen.teamSize <= 2)
		{
			// With one or two allies the whole formation moves 30 pixels down, toward the middle
			// of the screen.
			startYBlockers += 30;
		}
		// The enemy column is measured from the right edge with the same damageBonus width that
		// places the ally column, so the two sides mirror each other.
		int startXEnemies = MainCanvas.screenWidth - gameScreen.damageBonus + 7;
		if (MainCanvas.screenHeight < 230)
		{
			startXEnemies = MainCanvas.screenWidth - gameScreen.damageBonus - 10;
		}
		int startYEnemies = startYBlockers + 18;
		// The backdrop is loaded the first time it is painted. update returns early while
		// attackImage is null, so battle logic waits for this first paint.
		if (ActionMenuBase.instance == null)
		{
			if (gameScreen.attackImage == null)
			{
				gameScreen.attackImage = GameUtil.loadImageIfNull(gameScreen.attackImage, "/attack/1.png");
			}
			g.drawImage(gameScreen.attackImage, (MainCanvas.screenWidth - gameScreen.attackImage.getWidth()) / 2, 0, 0);
		}
		// While the hero is in state 10, 1 or 6, enemies are drawn before allies. In every other
		// state allies are drawn first and enemies go on top.
		if (gameScreen.hero != null && (gameScreen.hero.state == 10 || gameScreen.hero.state == 1 || gameScreen.hero.state == 6))
		{
			// the acting hero is drawn last so it stays on top of the enemies
			for (int andX = 0; andX < gameScreen.enemies.length; andX++)
			{
				if (gameScreen.enemies[andX] == null)
				{
					continue;
				}
				// Enemy slots 0 and 3 sit 15 pixels left of the column and the others 15 pixels
				// right, which staggers the rows. The slide-in offset pushes an enemy right and
				// its cooldown value pulls it left. The final argument, 1, is the enemy facing.
				Fighter.draw(gameScreen.enemies[andX], g, Fighter.cacheFor(gameScreen.enemies[andX].kind, gameScreen), (andX % 3 == 0 ? startXEnemies - 15 : startXEnemies + 15) + gameScreen.enemySlideX[andX] - gameScreen.enemyCooldowns[andX], startYEnemies + enemyRowOffsetsArray[andX] + 50, 1);
				// The current frame's width and height are cached on the unit, so later code can
				// use them without looking up the animation again.
				gameScreen.enemies[andX].offsetX = Animation.getFrameSize(Fighter.cacheFor(gameScreen.enemies[andX].kind, gameScreen), gameScreen.enemies[andX].animCounter, gameScreen.enemies[andX].cycleCounter)[0];
				gameScreen.enemies[andX].height = Animation.getFrameSize(Fighter.cacheFor(gameScreen.enemies[andX].kind, gameScreen), gameScreen.enemies[andX].animCounter, gameScreen.enemies[andX].cycleCounter)[1];
				// The cached drawX leaves out the cooldown shift, and drawY is 5 pixels above the
				// 50-pixel baseline used for drawing.
				gameScreen.enemies[andX].drawX = (andX % 3 == 0 ? startXEnemies - 15 : startXEnemies + 15) + gameScreen.enemySlideX[andX];
				gameScreen.enemies[andX].drawY = startYEnemies + enemyRowOffsetsArray[andX] + 45;
				if (gameScreen.enemies[andX] == gameScreen.target)
				{
					// Stores where the current target is drawn in curCol and mapY, using the same
					// formula as the draw call above.
					gameScreen.curCol = (andX % 3 == 0 ? startXEnemies - 15 : startXEnemies + 15) + gameScreen.enemySlideX[andX] - gameScreen.enemyCooldowns[andX];
					gameScreen.mapY = startYEnemies + enemyRowOffsetsArray[andX] + 50;
				}
			}
			for (int k8 = 0; k8 < gameScreen.allies.length; k8++)
			{
				if (gameScreen.allies[k8] == null)
				{
					continue;
				}
				// Allies face the other way (-1). Their slide offset moves them left and their
				// cooldown value moves them right, so they mirror the enemies.
				Fighter.draw(gameScreen.allies[k8], g, Fighter.cacheFor(gameScreen.allies[k8].kind, gameScreen), teamCardWidth - gameScreen.allySlideX[k8] + gameScreen.playerCooldowns[k8], startYBlockers + BLOCKERS_h * k8 + 50, -1);
				gameScreen.allies[k8].offsetX = Animation.getFrameSize(Fighter.cacheFor(gameScreen.allies[k8].kind, gameScreen), gameScreen.allies[k8].animCounter, gameScreen.allies[k8].cycleCounter)[0];
				gameScreen.allies[k8].height = Animation.getFrameSize(Fighter.cacheFor(gameScreen.allies[k8].kind, gameScreen), gameScreen.allies[k8].animCounter, gameScreen.allies[k8].cycleCounter)[1];
				gameScreen.allies[k8].drawX = teamCardWidth - gameScreen.allySlideX[k8];
				gameScreen.allies[k8].drawY = startYBlockers + BLOCKERS_h * k8 + 45;
				if (gameScreen.allies[k8] == gameScreen.hero)
				{
					// Stores where the acting ally is drawn in hpDelta and frame.
					gameScreen.hpDelta = teamCardWidth - gameScreen.allySlideX[k8] + gameScreen.playerCooldowns[k8];
					gameScreen.frame = startYBlockers + BLOCKERS_h * k8 + 50;
				}
			}
			// A unit in state 6 has its action animation drawn after all units, so the animation
			// overlays the sprites.
			if (gameScreen.hero != null && gameScreen.hero.state == 6 && gameScreen.hero.currentAnim != null)
			{
				gameScreen.hero.currentAnim.draw(g);
			}
			if (gameScreen.target != null && gameScreen.target.state == 6 && gameScreen.target.currentAnim != null)
			{
				gameScreen.target.currentAnim.draw(g);
			}
		}
		else
		{
			// Same per-unit work as the branch above with the two sides swapped, so here the
			// enemies end up on top.
			for (int vecIdx = 0; vecIdx < gameScreen.allies.length; vecIdx++)
			{
				if (gameScreen.allies[vecIdx] == null)
				{
					continue;
				}
				Fighter.draw(gameScreen.allies[vecIdx], g, Fighter.cacheFor(gameScreen.allies[vecIdx].kind, gameScreen), teamCardWidth - gameScreen.allySlideX[vecIdx] + gameScreen.playerCooldowns[vecIdx], startYBlockers + BLOCKERS_h * vecIdx + 50, -1);
				gameScreen.allies[vecIdx].offsetX = Animation.getFrameSize(Fighter.cacheFor(gameScreen.allies[vecIdx].kind, gameScreen), gameScreen.allies[vecIdx].animCounter, gameScreen.allies[vecIdx].cycleCounter)[0];
				gameScreen.allies[vecIdx].height = Animation.getFrameSize(Fighter.cacheFor(gameScreen.allies[vecIdx].kind, gameScreen), gameScreen.allies[vecIdx].animCounter, gameScreen.allies[vecIdx].cycleCounter)[1];
				gameScreen.allies[vecIdx].drawX = teamCardWidth - gameScreen.allySlideX[vecIdx];
				gameScreen.allies[vecIdx].drawY = startYBlockers + BLOCKERS_h * vecIdx + 45;
				if (gameScreen.allies[vecIdx] == gameScreen.hero)
				{
					gameScreen.hpDelta = teamCardWidth - gameScreen.allySlideX[vecIdx] + gameScreen.playerCooldowns[vecIdx];
					gameScreen.frame = startYBlockers + BLOCKERS_h * vecIdx + 50;
				}
			}
			for (int targetIdx = 0; targetIdx < gameScreen.enemies.length; targetIdx++)
			{
				if (gameScreen.enemies[targetIdx] == null)
				{
					continue;
				}
				Fighter.draw(gameScreen.enemies[targetIdx], g, Fighter.cacheFor(gameScreen.enemies[targetIdx].kind, gameScreen), (targetIdx % 3 == 0 ? startXEnemies - 15 : startXEnemies + 15) + gameScreen.enemySlideX[targetIdx] - gameScreen.enemyCooldowns[targetIdx], startYEnemies + enemyRowOffsetsArray[targetIdx] + 50, 1);
				gameScreen.enemies[targetIdx].offsetX = Animation.getFrameSize(Fighter.cacheFor(gameScreen.enemies[targetIdx].kind, gameScreen), gameScreen.enemies[targetIdx].animCounter, gameScreen.enemies[targetIdx].cycleCounter)[0];
				gameScreen.enemies[targetIdx].height = Animation.getFrameSize(Fighter.cacheFor(gameScreen.enemies[targetIdx].kind, gameScreen), gameScreen.enemies[targetIdx].animCounter, gameScreen.enemies[targetIdx].cycleCounter)[1];
				gameScreen.enemies[targetIdx].drawX = (targetIdx % 3 == 0 ? startXEnemies - 15 : startXEnemies + 15) + gameScreen.enemySlideX[targetIdx];
				gameScreen.enemies[targetIdx].drawY = startYEnemies + enemyRowOffsetsArray[targetIdx] + 45;
				if (gameScreen.enemies[targetIdx] == gameScreen.target)
				{
					gameScreen.curCol = (targetIdx % 3 == 0 ? startXEnemies - 15 : startXEnemies + 15) + gameScreen.enemySlideX[targetIdx] - gameScreen.enemyCooldowns[targetIdx];
					gameScreen.mapY = startYEnemies + enemyRowOffsetsArray[targetIdx] + 50;
				}
			}

			if (gameScreen.hero != null && gameScreen.hero.state == 6 && gameScreen.hero.currentAnim != null)
			{
				gameScreen.hero.currentAnim.draw(g);
			}
			if (gameScreen.target != null && gameScreen.target.state == 6 && gameScreen.target.currentAnim != null)
			{
				gameScreen.target.currentAnim.draw(g);
			}
		}
		// During command input a status bar is drawn along the top: one ball per party unit grows
		// from the left, and one per reserve enemy grows from the right.
		if (gameScreen.battlePhase == 1)
		{
			GameUtil.drawTiledFrame(g, gameScreen.groundImage, 0, 5, 13, 13, 0);
			// One ball per unit; the first litGold balls are drawn lit, and the rest use frame 1.
			int totalGold = gameScreen.activeUnits.size();
			int litGold = countReady(gameScreen.activeUnits);
			for (int s0 = 0; s0 < totalGold; s0++)
			{
				if (s0 < litGold)
				{
					// A new lit ball is picked at random on every paint and moved down by 0 or 1
					// pixel, changing every 3 ticks, which gives a flicker.
					int sparkle = GameUtil.nextRandom(GameScreen.random, litGold);
					GameUtil.drawTiledFrame(g, gameScreen.ballImage, 13 + s0 * 12, 5 + ((s0 == sparkle) ? (GameScreen.frameTick / 3 % 2) : 0), 12, 12, 0);
				}
				else
				{
					GameUtil.drawTiledFrame(g, gameScreen.ballImage, 13 + s0 * 12, 5, 12, 12, 1);
				}
			}
			// The enemy bar mirrors the party bar: its cap is in the top-right corner and its
			// balls run leftwards, 12 pixels apart.
			int sx = MainCanvas.screenWidth - 13;
			GameUtil.drawTiledFrame(g, gameScreen.groundImage, sx, 5, 13, 13, 1);
			int numHighGoldBlockers = gameScreen.enemyReserve.size();
			int sparkleIndex = countReady(gameScreen.enemyReserve);
			for (int n3 = 0; n3 < numHighGoldBlockers; n3++)
			{
				if (n3 < sparkleIndex)
				{
					int sparkleChoice = GameUtil.nextRandom(GameScreen.random, sparkleIndex);
					GameUtil.drawTiledFrame(g, gameScreen.ballImage, sx - (n3 + 1) * 12, 5 + ((n3 == sparkleChoice) ? (GameScreen.frameTick / 3 % 2) : 0), 12, 12, 0);
				}
				else
				{
					GameUtil.drawTiledFrame(g, gameScreen.ballImage, sx - (n3 + 1) * 12, 5, 12, 12, 1);
				}
			}
			int pendingIndex = gameScreen.pageIndex;
			// Target selection (screen state 88) draws only the pointer and status of the unit
			// under the cursor. It then returns, so floating numbers, the text HUD and tutorial
			// overlays are not drawn in that state.
			if (GameScreen.screenState == 88)
			{
				if (!gameScreen.targetEnemies)
				{
					int[] blockerBounds = Animation.getFrameSize(Fighter.cacheFor(gameScreen.allies[gameScreen.currentIndex].kind, gameScreen), gameScreen.allies[gameScreen.currentIndex].animCounter, gameScreen.allies[gameScreen.currentIndex].cycleCounter);
					// The pointer sits 15 pixels right of the ally column, 13 pixels above the top
					// of the unit's current frame.
					int fx = teamCardWidth + 15;
					int fy = startYBlockers + BLOCKERS_h * gameScreen.currentIndex + 50 - blockerBounds[1] / 2 - 13;
					GameUtil.drawImageTile(g, 2, GameScreen.fingerIcon, fx, fy, 0, 0, GameScreen.fingerIcon.getWidth(), GameScreen.fingerIcon.getHeight(), 0);
					if (gameScreen.allies[gameScreen.currentIndex] != null)
					{
						gameScreen.drawBattleStatus(g, gameScreen.allies[gameScreen.currentIndex]);
					}
					// Returns early; floating numbers on units are neither drawn nor aged while a
					// target is chosen.
					return;
				}
				else
				{
					int[] enemyBounds = Animation.getFrameSize(Fighter.cacheFor(gameScreen.enemies[gameScreen.currentIndex].kind, gameScreen), gameScreen.enemies[gameScreen.currentIndex].animCounter, gameScreen.enemies[gameScreen.currentIndex].cycleCounter);
					// Matches the enemy's staggered x, less 35 pixels, so the pointer stands just
					// left of the sprite.
					int fx = (gameScreen.currentIndex % 3 == 0 ? startXEnemies - 15 : startXEnemies + 15) - 15 - 20;
					int fy = startYEnemies + enemyRowOffsetsArray[gameScreen.currentIndex] + 50 - enemyBounds[1] / 2 - 10;
					// Shift by frameTick / 6 % 2 << 1 moves the pointer 0 or 2 pixels every 6
					// ticks, so it bobs.
					GameUtil.drawImageTile(g, 0, GameScreen.fingerIcon, fx - (GameScreen.frameTick / 6 % 2 << 1), fy, 0, 0, GameScreen.fingerIcon.getWidth(), GameScreen.fingerIcon.getHeight(), 0);
					if (gameScreen.enemies[gameScreen.currentIndex] != null)
					{
						gameScreen.drawBattleStatus(g, gameScreen.enemies[gameScreen.currentIndex]);
					}
					return;
				}
			}
			Fighter selectedUnit;
			int[] selectedBounds;
			// pageIndex covers allies first and then enemies. With teamSize 3, a pageIndex of 4
			// selects enemies[1].
			if (gameScreen.pageIndex < GameScreen.teamSize)
			{
				Animation cache = Fighter.cacheFor(gameScreen.allies[gameScreen.pageIndex].kind, gameScreen);
				selectedUnit = gameScreen.allies[gameScreen.pageIndex];
				selectedBounds = Animation.getFrameSize(cache, selectedUnit.animCounter, selectedUnit.cycleCounter);
			}
			else
			{
				Animation cache = Fighter.cacheFor(gameScreen.enemies[gameScreen.pageIndex - GameScreen.teamSize].kind, gameScreen);
				selectedUnit = gameScreen.enemies[gameScreen.pageIndex - GameScreen.teamSize];
				selectedBounds = Animation.getFrameSize(cache, selectedUnit.animCounter, selectedUnit.cycleCounter);
			}
			int fx, fy, frameNumber;
			if (pendingIndex < GameScreen.teamSize)
			{
				// The pointer stops bobbing while the command ring is open.
				fx = teamCardWidth + 10 + (gameScreen.needsRedraw2 ? 0 : (GameScreen.frameTick / 6 % 2 << 1));
				fy = startYBlockers + BLOCKERS_h * pendingIndex + 50 - selectedBounds[1] / 2 - 10;
				// Frame 2 is used for pointers at allies and frame 0 for pointers at enemies, as
				// in the target-selection branch.
				frameNumber = 2;
			}
			else
			{
				fx = startXEnemies - 15 - 10 - (gameScreen.needsRedraw2 ? 0 : (GameScreen.frameTick / 6 % 2 << 1));
				fy = startYEnemies + enemyRowOffsetsArray[gameScreen.pageIndex - GameScreen.teamSize] + 50 - selectedBounds[1] / 2 - 10;
				frameNumber = 0;
			}
			GameUtil.drawImageTile(g, frameNumber, GameScreen.fingerIcon, fx, fy, 0, 0, GameScreen.fingerIcon.getWidth(), GameScreen.fingerIcon.getHeight(), 0);
			// The command ring is drawn only for an ally and only while needsRedraw2, set by
			// beginRound, is true.
			if (gameScreen.pageIndex < GameScreen.teamSize && gameScreen.needsRedraw2)
			{
				// command ring in the middle of the screen
				int selected = gameScreen.menuIndex;
				int ringX = MainCanvas.screenWidth / 2 - 40;
				int ringY = MainCanvas.screenHeight / 2 - 60;
				// The two halves of the ring come from one 45x83 image drawn side by side with
				// different transform arguments, which gives a 90x83 ring.
				GameUtil.drawClippedImage(g, gameScreen.menuIcons[2], 0, 0, 45, 83, 2, ringX, ringY, 0);
				GameUtil.drawClippedImage(g, gameScreen.menuIcons[2], 0, 0, 45, 83, 0, ringX + 45, ringY, 0);
				// Each command index has its own highlight sprite and nudge. The offsets of -3 to
				// -5 centre the larger 30x30 or 27x33 highlight on the 22x22 icon placed at
				// menuIconPos.
				switch (selected)
				{
					case 0:
						GameUtil.drawClippedImage(g, gameScreen.menuIcons[3], 0, 0, 30, 30, 2, gameScreen.menuIconPos[selected][0] - 4, gameScreen.menuIconPos[selected][1] - 4, 0);
						break;
					case 1:
						GameUtil.drawClippedImage(g, gameScreen.menuIcons[3], 0, 0, 30, 30, 0, gameScreen.menuIconPos[selected][0] - 4, gameScreen.menuIconPos[selected][1] - 4, 0);
						break;
					case 2:
						GameUtil.drawClippedImage(g, gameScreen.menuIcons[4], 0, 0, 27, 33, 0, gameScreen.menuIconPos[selected][0] - 3, gameScreen.menuIconPos[selected][1] - 5, 0);
						break;
					case 3:
						GameUtil.drawClippedImage(g, gameScreen.menuIcons[3], 0, 0, 30, 30, 1, gameScreen.menuIconPos[selected][0] - 4, gameScreen.menuIconPos[selected][1] - 3, 0);
						break;
					case 4:
						GameUtil.drawClippedImage(g, gameScreen.menuIcons[3], 0, 0, 30, 30, 3, gameScreen.menuIconPos[selected][0] - 4, gameScreen.menuIconPos[selected][1] - 4, 0);
						break;
					case 5:
						GameUtil.drawClippedImage(g, gameScreen.menuIcons[4], 0, 0, 27, 33, 2, gameScreen.menuIconPos[selected][0] - 3, gameScreen.menuIconPos[selected][1] - 5, 0);
						break;
					default:
						break;
				}
				// All six commands are drawn in their idle look from row 22 of the icon strip. The
				// selected one is then redrawn from row 0, and its large icon (26 pixels wide, at
				// selected * 26) is drawn at the ring's centre.
				for (int icon = 0; icon < 6; icon++)
				{
					GameUtil.drawClippedImage(g, gameScreen.menuIcons[0], icon * 22, 22, 22, 22, 0, gameScreen.menuIconPos[icon][0], gameScreen.menuIconPos[icon][1], 0);
				}
				GameUtil.drawClippedImage(g, gameScreen.menuIcons[0], selected * 22, 0, 22, 22, 0, gameScreen.menuIconPos[selected][0], gameScreen.menuIconPos[selected][1], 0);
				GameUtil.drawClippedImage(g, gameScreen.menuIcons[1], selected * 26, 0, 26, 26, 0, ringX + 32, ringY + 28, 0);
			}
			// handleCommandKey raises actionCount when a command is confirmed, and beginRound
			// resets it. While it is zero, the status box shows the selected unit.
			if (gameScreen.actionCount == 0)
			{
				gameScreen.drawBattleStatus(g, selectedUnit);
			}
			g.setColor(savedColor);
			// The blinking hint next to the pointer appears only when the ring is closed and the
			// ally can still act: not yet acted, and no status effect blocks it.
			if (!gameScreen.needsRedraw2 && gameScreen.pageIndex < GameScreen.teamSize && !gameScreen.allies[gameScreen.pageIndex].acted && isActionable(gameScreen.allies[gameScreen.pageIndex]))
			{
				GameUtil.drawTiledFrame(g, gameScreen.hintImage, fx + GameScreen.fingerIcon.getWidth(), fy - 9, 14, 21, GameScreen.frameTick / 3 % 2);
			}
		}
		else
		{
			// In phases 8 and 9 the bottom panel is drawn with fadeOffset as its height. That
			// matches the amount the unit area shrank above.
			if (gameScreen.battlePhase == 8 || gameScreen.battlePhase == 9)
			{
				GameScreen.drawPanelBorder(g, 0, MainCanvas.screenHeight - gameScreen.fadeOffset, MainCanvas.screenWidth, gameScreen.fadeOffset);
			}
		}
		// Floating numbers over allies rise 2 pixels per paint from 35 pixels left of the sprite,
		// starting at half the frame height above its baseline.
		for (byte b20 = 0; b20 < gameScreen.allies.length; b20++)
		{
			if (gameScreen.allies[b20] != null)
			{
				Fighter bleSkullUnit = gameScreen.allies[b20];
				if (bleSkullUnit.floatingNumbers == null)
				{
					continue;
				}
				int selectedBlocker = teamCardWidth - gameScreen.allySlideX[b20] + gameScreen.playerCooldowns[b20] - 35;
				int LeftTopY = startYBlockers + BLOCKERS_h * b20 + 50 - Animation.getFrameSize(Fighter.cacheFor(bleSkullUnit.kind, gameScreen), bleSkullUnit.animCounter, bleSkullUnit.cycleCounter)[1] / 2;
				for (int heroIndex = 0; heroIndex < bleSkullUnit.floatingNumbers.size(); heroIndex++)
				{
					if (bleSkullUnit.floatingNumbers.elementAt(heroIndex) != null)
					{
						FloatingNumber spdUp = (FloatingNumber) bleSkullUnit.floatingNumbers.elementAt(heroIndex);
						bleSkullUnit.targetId = spdUp.amount;
						if (spdUp.framesLeft > 0)
						{
							// The rise is (30 - framesLeft) * 2. A number created with 30 frames
							// starts at 0 and reaches 56 pixels when framesLeft is 2. At 0 it is
							// removed instead of drawn, which makes 15 visible paints.
							GameScreen.drawBigNumber(g, (long) (bleSkullUnit.targetId), selectedBlocker, LeftTopY - ((30 - spdUp.framesLeft) << 1), 1);
							// Numbers are aged here in paint, so their lifetime counts paints, not
							// update ticks.
							spdUp.framesLeft -= 2;
						}
						else
						{
							// Removing an entry shifts later entries down by one while the index
							// still advances. The entry after a removed one is drawn and aged on
							// the next paint.
							bleSkullUnit.floatingNumbers.removeElement(spdUp);
						}
					}
				}
			}
		}
		// Same floating-number pass for enemies, measured from their staggered x and row offset.
		for (byte i21 = 0; i21 < gameScreen.enemies.length; i21++)
		{
			if (gameScreen.enemies[i21] != null)
			{
				if (gameScreen.enemies[i21] != null)
				{
					Fighter skarySkullUnit = gameScreen.enemies[i21];
					if (skarySkullUnit.floatingNumbers == null)
					{
						continue;
					}
					int selectedEnemy = (i21 % 3 == 0 ? startXEnemies - 15 : startXEnemies + 15) + gameScreen.enemySlideX[i21] - gameScreen.enemyCooldowns[i21] - 35;
					int LeftTopY = startYEnemies + enemyRowOffsetsArray[i21] + 50 - Animation.getFrameSize(Fighter.cacheFor(skarySkullUnit.kind, gameScreen), skarySkullUnit.animCounter, skarySkullUnit.cycleCounter)[1] / 2;
					for (int positionIndex = 0; positionIndex < skarySkullUnit.floatingNumbers.size(); positionIndex++)
					{
						if (skarySkullUnit.floatingNumbers.elementAt(positionIndex) != null)
						{
							FloatingNumber skuDownCommand = (FloatingNumber) skarySkullUnit.floatingNumbers.elementAt(positionIndex);
							skarySkullUnit.targetId = skuDownCommand.amount;
							if (skuDownCommand.framesLeft > 0)
							{
								GameScreen.drawBigNumber(g, (long) (skarySkullUnit.targetId), selectedEnemy, LeftTopY - ((30 - skuDownCommand.framesLeft) << 1), 1);
								skuDownCommand.framesLeft -= 2;
							}
							else
							{
								skarySkullUnit.floatingNumbers.removeElement(skuDownCommand);
							}
						}
					}
				}
			}
		}
		if (GameScreen.wrappedLines != null)
		{
			gameScreen.drawHud(g);
		}
		// Tutorial overlays are drawn last, above everything else, and the caller's colour is
		// restored afterwards.
		if (gameScreen.tutorialStep != null)
		{
			int w = g.getColor();
			switch (gameScreen.tutorialStep.value)
			{
				case 1:
					// Without pending text nothing is drawn. The method returns before the colour
					// is changed, so the restore is not needed.
					if (gameScreen.pendingText == null)
					{
						return;
					}
					MainCanvas.defaultFont.stringWidth(gameScreen.pendingText);
					MainCanvas.defaultFont.getHeight();
					GameScreen.clearState();
					// Packed 0xRRGGBB value, shared by the text of steps 1 and 2.
					g.setColor(12058620);
					BitmapFont.drawText(g, gameScreen.pendingText, 110, 85);
					break;
				case 2:
					g.setColor(12058620);
					MainCanvas.defaultFont.stringWidth(gameScreen.currentName);
					MainCanvas.defaultFont.getHeight();
					GameScreen.clearState();
					int centerX = 120;
					int centerY = 105;

					g.drawString(gameScreen.currentName, centerX, centerY, 0);
					break;
				case 4:
					g.setColor(255, 0, 0);
					// Three rectangles, each inset one pixel more, give a 3-pixel red frame around
					// rect.
					g.drawRoundRect(rect[0], rect[1], rect[2], rect[3], 5, 5);
					g.drawRoundRect(rect[0] + 1, rect[1] + 1, rect[2] - 2, rect[3] - 2, 5, 5);
					g.drawRoundRect(rect[0] + 2, rect[1] + 2, rect[2] - 4, rect[3] - 4, 5, 5);
					break;
				default:
					break;
			}
			g.setColor(w);
		}
	}

	/**
	 * Reports whether a unit may act. A unit cannot act while it holds an effect of type 3, 55 or
	 * 58. applyTurnEffect reports type 3 as sleeping and types 55 and 58 as frozen, while type 4,
	 * also reported as frozen, does not block here. The first null slot stops the scan and returns
	 * true, so effects after it are never checked.
	 */
	private static boolean isActionable(Fighter unit)
	{
		int totalEffects = unit.statusEffects.size();
		for (int effectKind = 0; effectKind < totalEffects; effectKind++)
		{
			SkillEffect slotEffect;
			if ((slotEffect = (SkillEffect) unit.statusEffects.elementAt(effectKind)) == null)
			{
				return true;
			}
			if (slotEffect.effectType == 3 || slotEffect.effectType == 55 || slotEffect.effectType == 58)
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Counts the Fighters in the vector whose alive flag is set. Every element must be a non-null
	 * Fighter.
	 */
	private static int countReady(Vector slots)
	{
		int n = slots.size();
		int ready = 0;
		for (int i = 0; i < n; i++)
		{
			if (((Fighter) slots.elementAt(i)).alive)
			{
				ready++;
			}
		}
		return ready;
	}

	/**
	 * Paints the full battle view, then a bar as tall as the font plus 4 pixels across the top,
	 * with the "Select target" prompt centred in white.
	 */
	final void paintSelectTarget(Graphics g0)
	{
		int w0;
		paintBattle(g0);
		int savedColor = g0.getColor();
		w0 = MainCanvas.screenWidth;
		GameScreen.drawPanelFrame(g0, 0, 0, w0, MainCanvas.defaultFont.getHeight() + 4);
		g0.setColor(255, 255, 255);
		String text = "\u8bf7\u9009\u62e9\u76ee\u6807"; // Select target
		int textX = (w0 - MainCanvas.defaultFont.stringWidth(text)) / 2;
		GameUtil.drawCaretText(g0, text, textX, -1, 0, MainCanvas.defaultFont);
		g0.setColor(savedColor);
	}

	/**
	 * Starts opening the bottom panel from zero height. update grows it by 6 pixels a tick and
	 * calls beginRound once it reaches fadeLimit.
	 */
	private void startFadeIn()
	{
		gameScreen.battlePhase = 8;
		gameScreen.fadeOffset = 0;
	}

	/**
	 * From command input the panel starts at full height in phase 9. update shrinks it by 6 pixels
	 * a tick and then switches to actionMode, which is 2, so playback begins. From any other phase
	 * playback starts at once. With a fadeLimit of 60 the close takes 10 ticks.
	 */
	private void endTurn(int nextState)
	{

		if (gameScreen.battlePhase == 1)
		{
			gameScreen.battlePhase = 9;
			gameScreen.fadeOffset = gameScreen.fadeLimit;
			gameScreen.actionMode = 2;
		}
		else
		{
			gameScreen.battlePhase = 2;
		}
	}

	/**
	 * Returns a copy of the target array without the slot at targetIndex, and shortens
	 * levelInfo.effects the same way, so effects[i] keeps matching targets[i]. Both arrays must be
	 * at least as long as targetIndex + 1 and the same length.
	 */
	private Fighter[] removeUnit(Fighter[] unitArray, byte targetIndex, BattleAction levelInfo)
	{
		Fighter[] unitArray2 = new Fighter[unitArray.length - 1];
		byte y = 0;
		for (byte k = 0; k < unitArray.length; k++)
		{
			if (k == targetIndex)
			{
				SkillEffect[] effectArray2 = levelInfo.effects;
				byte targetIndex2 = targetIndex;
				SkillEffect[] effectArray3 = effectArray2;
				// Example: targets A, B, C with effects a, b, c and index 0 give B, C and b, c.
				SkillEffect[] effectArray = new SkillEffect[effectArray2.length - 1];
				byte z = 0;
				for (byte m = 0; m < effectArray3.length; m++)
				{
					if (m != targetIndex2)
					{
						effectArray[z] = effectArray3[m];
						z++;
					}
				}
				levelInfo.effects = effectArray;
			}
			else
			{
				unitArray2[y] = unitArray[k];
				y++;
				gameScreen.hero.spawnCount = -1; // the caller's increment scans the shortened array again from 0
			}
		}
		return unitArray2;
	}

	/**
	 * Moves the scripted tutorial to its next queued step and runs it through handleEvent. Once
	 * the queue is empty, the tutorial step stays null and tutorialActive is cleared. needsRedraw
	 * is cleared first in every case, so input and updates resume.
	 */
	final void advanceMessage()
	{
		gameScreen.tutorialStep = null;
		gameScreen.needsRedraw = false;
		if (gameScreen.tutorialSteps != null && gameScreen.tutorialSteps.size() > 0)
		{
			gameScreen.tutorialStep = (ScriptEvent) gameScreen.tutorialSteps.elementAt(0);
			gameScreen.tutorialSteps.removeElementAt(0);
			gameScreen.handleEvent(gameScreen.tutorialStep);
			return;
		}
		gameScreen.tutorialActive = false;
	}

	/**
	 * Advances the battle by one tick according to battlePhase, and then steps the idle animation
	 * of every unit that is waiting.
	 */
	final void update()
	{
		if (gameScreen.tutorialStep != null)
		{
			switch (gameScreen.tutorialStep.value)
			{
				case 0:
					gameScreen.returnToMap();
					break;
				// Step 5 holds the tutorial until waitTicks, which is lowered at the end of each
				// round, drops to zero or below.
				case 5:
					if (waitTicks <= 0)
					{
						waitTicks = 0;
						advanceMessage();
					}
					break;
				default:
					break;
			}
		}
		// needsRedraw is set while a tutorial step waits for a particular key, and it freezes the
		// battle until handleMessageKey clears it.
		if (gameScreen.needsRedraw)
		{
			return;
		}
		// During command input the text area scrolls only while canCancel is false.
		if (gameScreen.battlePhase == 1 && !gameScreen.canCancel)
		{
			gameScreen.updateTextScroll();
		}
		// paintBattle loads attackImage, so nothing below runs before the first battle paint.
		if (gameScreen.attackImage == null)
		{
			return;
		}
		if (gameScreen.battlePhase == 0)
		{
			// slide the enemies in first, then the player's units
			int i1 = 1;
			// Only the first enemy still offset moves each tick, 10 pixels at a time and clamped
			// to 0, so enemies arrive one after another. An offset of 35 takes 4 ticks (25, 15, 5,
			// 0).
			for (int i2 = 0; i2 < gameScreen.enemySlideX.length; i2++)
			{
				if (gameScreen.enemySlideX[i2] == 0)
				{
					continue;
				}
				i1 = 0;
				gameScreen.enemySlideX[i2] -= 10;
				if (gameScreen.enemySlideX[i2] < 0)
				{
					gameScreen.enemySlideX[i2] = 0;
				}
				break;
			}
			if (i1 != 0)
			{
				int i5 = 1;
				for (int i2 = 0; i2 < gameScreen.allySlideX.length; i2++)
				{
					if (gameScreen.allySlideX[i2] == 0)
					{
						continue;
					}
					i5 = 0;
					gameScreen.allySlideX[i2] -= 10;
					if (gameScreen.allySlideX[i2] < 0)
					{
						gameScreen.allySlideX[i2] = 0;
					}
					break;
				}
				// Once every enemy and ally is in place, the panel starts to open.
				if (i5 != 0)
				{
					startFadeIn();
				}
			}
		}
		else if (gameScreen.battlePhase == 10)
		{
			// In phase 10 only living allies are animated; enemies and the action queue do not
			// advance.
			for (byte k21 = 0; k21 < gameScreen.allies.length; k21++)
			{
				if (gameScreen.allies[k21] != null && gameScreen.allies[k21].alive)
				{
					Fighter.update(gameScreen.allies[k21]);
				}
			}
		}
		else if (gameScreen.battlePhase == 8)
		{
			// The panel grows by 6 pixels a tick. It is clamped to fadeLimit exactly, so
			// paintBattle's layout is right when command input starts.
			gameScreen.fadeOffset += 6;
			if (gameScreen.fadeOffset >= gameScreen.fadeLimit)
			{
				gameScreen.fadeOffset = gameScreen.fadeLimit;
				beginRound();
			}
		}
		else if (gameScreen.battlePhase == 9)
		{
			// The panel shrinks by 6 pixels a tick, and then the phase chosen by endTurn, held in
			// actionMode, takes over.
			gameScreen.fadeOffset -= 6;
			if (gameScreen.fadeOffset <= 0)
			{
				gameScreen.fadeOffset = 0;
				gameScreen.battlePhase = gameScreen.actionMode;
			}
		}
		else if (gameScreen.battlePhase == 2)
		{
			int i20 = gameScreen.actionQueue.size();
			// A new action starts only when the hero, the target and every other action target are
			// idle (state 0) or in state 8, so animations never overlap.
			if ((gameScreen.hero == null || gameScreen.hero.state == 0) && (gameScreen.target == null || gameScreen.target.state == 0))
			{
				boolean btt;
				// The labeled block sets btt to false as soon as one action target is still busy,
				// and skips the default of true.
				check:
				{
					Fighter[] bl = gameScreen.actionTargets;
					if (bl != null)
					{
						for (int i2 = 0; i2 < bl.length; i2++)
						{
							if (bl[i2] != null && bl[i2].state != 0 && bl[i2].state != 8)
							{
								btt = false;
								break check;
							}
						}
					}
					btt = true;
				}
				if (btt)
				{
					if (i20 > 0)
					{
						// activeSlot counts idle ticks down and is reset to 15 after each
						// dispatch, so queued actions start at least 15 idle ticks apart.
						gameScreen.activeSlot--;
						if (gameScreen.activeSlot <= 0)
						{
							gameScreen.activeSlot = 15;
							BattleAction lvi1 = (BattleAction) gameScreen.actionQueue.elementAt(0);
							gameScreen.actionQueue.removeElementAt(0);
							Fighter Actor0 = lvi1.actor;
							// Kinds: 1 is a direct hit, 6 a skill, 7 a swap, 10 a defend and 11 an
							// item. The entry has already been removed, so any return below drops
							// it and the next one follows after the countdown.
							switch (lvi1.kind)
							{
								case 1:
									if (lvi1 == null)
									{
										return;
									}
									if (lvi1.targets[0] == null)
									{
										return;
									}
									// Side -1 means an ally acts: the ally becomes hero and the
									// victim becomes target. Side 1 reverses this, because hero
									// always names the ally side and target the enemy side.
									if (lvi1.side == -1)
									{
										gameScreen.hero = lvi1.actor;
										gameScreen.target = lvi1.targets[0];
										if (!gameScreen.target.alive)
										{
											// A victim that has died is replaced with the first
											// living unit on its side. firstAlive falls back to
											// slot 0, so the check below still drops the action if
											// that slot is null or dead.
											gameScreen.target = firstAlive(gameScreen.enemies);
										}
										if (gameScreen.target == null || !gameScreen.target.alive)
										{
											return;
										}
									}
									else if (lvi1.side == 1)
									{
										gameScreen.target = lvi1.actor;
										gameScreen.hero = lvi1.targets[0];
										if (!gameScreen.hero.alive)
										{
											gameScreen.hero = firstAlive(gameScreen.allies);
										}
										if (gameScreen.hero == null || !gameScreen.hero.alive)
										{
											return;
										}
									}
									// The actor is checked only after hero and target are set, so
									// even a dropped action leaves those pointers on its units.
									if (!Actor0.alive)
									{
										return;
									}
									if (!isActionable(Actor0))
									{
										return;
									}
									// The stored amount and critical flag are passed to
									// Fighter.startMove. Nothing is calculated here.
									Fighter.startMove(Actor0, lvi1.amount, lvi1.critical, lvi1.side, false);
									if (lvi1.critical)
									{
										// title == "" compares references, so the default text is
										// used only when title holds that same literal object. Any
										// other string, even an empty one, is shown as the title.
										gameScreen.queueText(gameScreen.describeItem(Actor0, true) + ((lvi1.title == "") ? (" 爆击！") : lvi1.title));
									}
									else
									{
										gameScreen.queueText(gameScreen.describeItem(Actor0, true) + ((lvi1.title == "") ? (" 进行攻击！") : lvi1.title));
									}
									break;
								case 6:
									if (lvi1.targets[0] == null)
									{
										return;
									}
									if (lvi1.side == -1)
									{
										gameScreen.hero = lvi1.actor;
										if (lvi1.targets != null)
										{
											// The whole target list becomes actionTargets. Units
											// in it are updated each tick alongside hero and
											// target, further below.
											gameScreen.actionTargets = lvi1.targets;
											gameScreen.target = lvi1.targets[0];
											if (!gameScreen.target.alive && lvi1.effects != null)
											{
												gameScreen.target = firstAlive(gameScreen.enemies);
											}
										}
										if (lvi1.effects != null && (gameScreen.target == null || !gameScreen.target.alive))
										{
											return;
										}
									}
									else if (lvi1.side == 1)
									{
										gameScreen.target = lvi1.actor;
										if (lvi1.targets != null)
										{
											gameScreen.actionTargets = lvi1.targets;
											// On the enemy side, hero is moved to the first target
											// only when that target's pathIndex is -1.
											if (lvi1.targets[0].pathIndex == -1)
											{
												gameScreen.hero = lvi1.targets[0];
												if (!gameScreen.hero.alive)
												{
													gameScreen.hero = firstAlive(gameScreen.allies);
												}
											}
										}
										if (gameScreen.hero == null || !gameScreen.hero.alive)
										{
											return;
										}
									}
									// Dead targets are pruned only when the action carries
									// effects. hero.spawnCount is the loop index, and removeUnit
									// resets it, so the shortened array is scanned again from the
									// start.
									gameScreen.hero.spawnCount = 0;
									while (gameScreen.hero.spawnCount < gameScreen.actionTargets.length)
									{
										if (!gameScreen.actionTargets[gameScreen.hero.spawnCount].alive && lvi1.effects != null)
										{
											gameScreen.actionTargets = removeUnit(gameScreen.actionTargets, (byte) gameScreen.hero.spawnCount, lvi1);
										}
										gameScreen.hero.spawnCount++;
									}
									if (gameScreen.actionTargets.length == 0)
									{
										return;
									}
									if (!Actor0.alive)
									{
										return;
									}
									if (!isActionable(Actor0))
									{
										return;
									}
									int e1 = lvi1.skillId;
									SkillEffect[] nodeArray1 = lvi1.effects;
									int c1 = lvi1.skillLevel;
									Fighter[] u = gameScreen.actionTargets;
									int b1 = lvi1.side;
									boolean h = lvi1.critical;
									// The skill's id, effects, level, targets and side go to
									// Fighter.initAction. The local h is not passed on.
									Fighter.initAction(Actor0, e1, nodeArray1, c1, u, b1, false);
									// A basic attack queued through queueAttack still plays as a
									// skill, but it is announced as an attack rather than by skill
									// name.
									if (Actor0.basicAttack)
									{
										gameScreen.queueText(gameScreen.describeItem(Actor0, true) + "进行攻击！");
									}
									else
									{
										gameScreen.queueText(gameScreen.describeItem(Actor0, true) + ((lvi1.title == "") ? " 使用特技 " : lvi1.title) + SkillAnim.getName(lvi1.skillId, gameScreen));
									}
									break;
								case 7:
									// A swap records the unit coming in: currentTarget for allies
									// and amuletSlot for enemies. An actor flagged canMove does
									// not walk.
									if (lvi1.side == -1)
									{
										gameScreen.hero = lvi1.actor;
										gameScreen.currentTarget = lvi1.swapIn;
									}
									else if (lvi1.side == 1)
									{
										gameScreen.target = lvi1.actor;
										gameScreen.amuletSlot = lvi1.swapIn;
									}
									if (Actor0.canMove)
									{
										return;
									}
									Fighter.setWalk(Actor0, lvi1.side);
									break;
								case 10:
									// Defend sets the same hero and target pairing as a hit, then
									// puts the actor into its defend state; it has no damage
									// figure.
									if (lvi1.side == -1)
									{
										gameScreen.hero = lvi1.actor;
										gameScreen.target = lvi1.targets[0];
									}
									else if (lvi1.side == 1)
									{
										gameScreen.target = lvi1.actor;
										gameScreen.hero = lvi1.targets[0];
									}
									if (!Actor0.alive)
									{
										return;
									}
									if (!isActionable(Actor0))
									{
										return;
									}
									Fighter.setAttackState(Actor0, lvi1.side);
									gameScreen.queueText(gameScreen.describeItem(Actor0, true) + "进行防御！");
									break;
								case 11:
									if (lvi1.side == -1)
									{
										gameScreen.hero = lvi1.actor;
										gameScreen.target = lvi1.targets[0];
									}
									else if (lvi1.side == 1)
									{
										gameScreen.target = lvi1.actor;
										gameScreen.hero = lvi1.targets[0];
									}
									if (!Actor0.alive)
									{
										return;
									}
									if (!isActionable(Actor0))
									{
										return;
									}
									// Item effects were already applied when the item was chosen.
									// Here the stored targets are only animated through
									// startRetreat.
									gameScreen.actionTargets = lvi1.targets;
									Fighter.startRetreat(Actor0, lvi1.amount, lvi1.critical, lvi1.side);
									gameScreen.queueText(gameScreen.describeItem(Actor0, true) + "使用道具");
									break;
								default:
									break;
							}
						}
					}
					else if (i20 == 0 && gameScreen.scrollOffset == 0)
					{
						// An empty queue with no side wiped out ends the round. Allies flagged
						// canMove, as finishAndRevive leaves them, get full hp and mana, and their
						// effects and the canMove flag are cleared. Then all acted flags are reset
						// and the panel opens for the next round.
						waitTicks -= 1;
						for (byte k20 = 0; k20 < gameScreen.allies.length; k20++)
						{
							if (gameScreen.allies[k20] == null)
							{
								continue;
							}
							if (!gameScreen.allies[k20].canMove)
							{
								continue;
							}
							gameScreen.allies[k20].alive = true;
							gameScreen.allies[k20].hp = gameScreen.allies[k20].baseHp;
							gameScreen.allies[k20].mana = gameScreen.allies[k20].maxMana;
							gameScreen.allies[k20].statusEffects.removeAllElements();
							gameScreen.allies[k20].effects = null;
							gameScreen.allies[k20].targetId = 0;
							gameScreen.allies[k20].canMove = false;
						}
						gameScreen.actionTargets = null;
						resetActedFlags(gameScreen.allies);
						resetActedFlags(gameScreen.enemies);
						startFadeIn();
						return;
					}
				}
			}
			// hero, target and each other action target are updated once per tick, and the checks
			// avoid updating the same unit twice.
			if (gameScreen.hero != null)
			{
				Fighter.update(gameScreen.hero);
			}
			if (gameScreen.target != null && gameScreen.hero != gameScreen.target)
			{
				Fighter.update(gameScreen.target);
			}
			if (gameScreen.actionTargets != null)
			{
				for (int i2 = 0; i2 < gameScreen.actionTargets.length; i2++)
				{
					if (gameScreen.actionTargets[i2] == null || gameScreen.actionTargets[i2] == gameScreen.hero)
					{
						continue;
					}
					if (gameScreen.actionTargets[i2] == gameScreen.target)
					{
						continue;
					}
					Fighter.update(gameScreen.actionTargets[i2]);
				}
			}
			// When hasLivingSide reports false for either argument, scrollOffset becomes -1 or 1.
			// Any non-zero value stops the round-end branch above from starting another round.
			if (!gameScreen.hasLivingSide(true))
			{
				gameScreen.scrollOffset = -1;
			}
			if (!gameScreen.hasLivingSide(false))
			{
				gameScreen.scrollOffset = 1;
			}
		}
		// idle animation of the units that are waiting
		for (int i24 = 0; i24 < gameScreen.allies.length; i24++)
		{
			if (gameScreen.allies[i24] == null)
			{
				continue;
			}
			if (gameScreen.allies[i24].state != 0)
			{
				continue;
			}
			if (gameScreen.allies[i24].acted)
			{
				continue;
			}
			if (gameScreen.allies[i24].state != 0)
			{
				continue;
			}
			if (!isActionable(gameScreen.allies[i24]))
			{
				continue;
			}
			// Units that are idle, have not acted and are free to act loop their idle animation.
			// The animCounter guard keeps the index within the animation's wind table.
			if (gameScreen.allies[i24].animCounter < Fighter.cacheFor(gameScreen.allies[i24].kind, gameScreen).wind.length)
			{
				Fighter Actor1 = gameScreen.allies[i24];
				// Allies step one frame every 2 ticks. With 4 frames the loop lasts 8 ticks;
				// enemies below step every 3 ticks.
				Actor1.cycleCounter = GameScreen.frameTick / 2 % Fighter.cacheFor(gameScreen.allies[i24].kind, gameScreen).wind[gameScreen.allies[i24].animCounter].length;
			}
		}
		for (int i22 = 0; i22 < gameScreen.enemies.length; i22++)
		{
			if (gameScreen.enemies[i22] == null)
			{
				continue;
			}
			if (gameScreen.enemies[i22].state != 0)
			{
				continue;
			}
			if (gameScreen.enemies[i22].acted)
			{
				continue;
			}
			if (gameScreen.enemies[i22].state != 0)
			{
				continue;
			}
			if (!isActionable(gameScreen.enemies[i22]))
			{
				continue;
			}
			if (gameScreen.enemies[i22].animCounter < Fighter.cacheFor(gameScreen.enemies[i22].kind, gameScreen).wind.length)
			{
				Fighter e24 = gameScreen.enemies[i22];
				e24.cycleCounter = GameScreen.frameTick / 3 % Fighter.cacheFor(gameScreen.enemies[i22].kind, gameScreen).wind[gameScreen.enemies[i22].animCounter].length;
			}
		}
	}

	/**
	 * Called when the panel finishes opening and after every player action. Each call sets phase 1
	 * and offers the ring to the first ally that is alive, has not acted and is not blocked. An
	 * endTurn call made just before it is overridden while such an ally exists. Once none is left,
	 * status effects tick on both sides and aiTurn queues the enemy moves; its endTurn leads
	 * through phase 9 to playback.
	 */
	final void beginRound()
	{
		gameScreen.actionCount = 0;
		gameScreen.battlePhase = 1;
		int readyIndex = -1;
		Fighter[] registry = gameScreen.allies;
		for (int idx = 0; idx < registry.length; idx++)
		{
			if (registry[idx] == null)
			{
				continue;
			}
			if (!registry[idx].alive)
			{
				continue;
			}
			if (registry[idx].acted)
			{
				continue;
			}
			if (!isActionable(registry[idx]))
			{
				continue;
			}
			readyIndex = idx;
			break;
		}
		gameScreen.pageIndex = readyIndex;
		if (gameScreen.pageIndex != -1)
		{
			gameScreen.hero = gameScreen.allies[gameScreen.pageIndex];
			gameScreen.needsRedraw2 = true;
			// The six labels are attack, skill, item, escape, special and shop. Their order
			// matches the six ring icon indices used by paintBattle and the label checks in
			// handleCommandKey.
			gameScreen.menuLabels = new String[] { "攻击", "技能", "物品", "逃跑", "必杀", "商店" };
			gameScreen.menuIndex = 0;
			return;
		}
		// no player unit can act any more: tick the status effects and let the enemies act
		for (int pend = 0; pend < gameScreen.allies.length; pend++)
		{
			Fighter pendGem;
			if (gameScreen.allies[pend] == null)
			{
				continue;
			}
			int hp2;
			// Each effect of a living ally first has one turn taken off and is applied by
			// applyTurnEffect, then goes through Fighter.checkEffect. Expired effects are removed
			// afterwards by applyStatusTicks, so the loop count stays valid.
			if ((hp2 = (pendGem = gameScreen.allies[pend]).statusEffects.size()) > 0)
			{
				if (pendGem.alive)
				{
					for (int eff = 0; eff < hp2; eff++)
					{
						SkillEffect effect = (SkillEffect) pendGem.statusEffects.elementAt(eff);
						applyTurnEffect(gameScreen, pendGem, effect);
						Fighter.checkEffect(pendGem, effect);
					}
				}
			}
		}
		applyStatusTicks(gameScreen.allies);
		for (int enz = 0; enz < gameScreen.enemies.length; enz++)
		{
			Fighter enemyGem;
			if (gameScreen.enemies[enz] == null)
			{
				continue;
			}
			int enemyEffectCount;
			if ((enemyEffectCount = (enemyGem = gameScreen.enemies[enz]).statusEffects.size()) > 0)
			{
				if (enemyGem.alive)
				{
					for (int skillEffectIdx = 0; skillEffectIdx < enemyEffectCount; skillEffectIdx++)
					{
						if (enemyGem.statusEffects == null || enemyGem.statusEffects.equals(""))
						{
							aiTurn();
							return;
						}
						SkillEffect bleedingEffect = (SkillEffect) enemyGem.statusEffects.elementAt(skillEffectIdx);
						applyTurnEffect(gameScreen, enemyGem, bleedingEffect);
						Fighter.checkEffect(enemyGem, bleedingEffect);
					}
				}
			}
		}
		applyStatusTicks(gameScreen.enemies);
		// Enemy status effects tick before the AI picks its moves.
		aiTurn();
	}

	/**
	 * Fills the enemy slot at currentIndex with the next reserve enemy. With no reserve left, the
	 * battle ends if the enemy side has no living unit; otherwise the screen returns to the
	 * command state. A new enemy has not acted, walks in from an offset of its frame width plus 30
	 * pixels, and battlePhase becomes 2.
	 */
	final void spawnNextEnemy()
	{
		gameScreen.target = null;
		gameScreen.enemies[gameScreen.currentIndex] = null;
		gameScreen.target = GameScreen.takeReserveEnemy(gameScreen.enemyReserve, gameScreen.enemies,
				gameScreen.actionQueue);
		if (gameScreen.target == null)
		{
			if (!gameScreen.hasLivingSide(false))
			{
				gameScreen.finishBattle();
				return;
			}
			backToCommands();
			return;
		}
		gameScreen.target.acted = false;
		gameScreen.battlePhase = 2;
		gameScreen.enemies[gameScreen.currentIndex] = gameScreen.target;
		gameScreen.enemySlideX[gameScreen.currentIndex] = Animation.getFrameSize(Fighter.cacheFor(gameScreen.target.kind, gameScreen), gameScreen.target.animCounter, gameScreen.target.cycleCounter)[0] + 30;
		Fighter.setWalk(gameScreen.target, 1);
		backToCommands();
	}

	/**
	 * Handles a key while a tutorial step is shown. Steps 0 and 4 advance on any key. Step 1 waits
	 * for stepKey and clears it, so the caller can advance after the key has also worked as a
	 * command. Step 2 waits for a confirm key while the highlighted command matches currentName.
	 * Step 5 only clears needsRedraw.
	 */
	private void handleMessageKey(int actionKey)
	{
		switch (gameScreen.tutorialStep.value)
		{
			case 0:
				gameScreen.advanceDialog();
				return;
			case 1:
				if (actionKey != gameScreen.stepKey)
				{
					return;
				}
				gameScreen.stepKey = 0;
				break;
			case 2:
				gameScreen.needsRedraw = false;
				// Step 2 accepts only the two negative confirm codes or the digit 5 (code 53), the
				// same keys that confirm a command.
				if (actionKey != -6 && actionKey != -5 && actionKey != 53)
				{
					return;
				}
				// Confirming the wrong command sets needsRedraw, which blocks the command handler
				// below, so the key has no effect.
				if (gameScreen.menuLabels == null || !gameScreen.menuLabels[gameScreen.menuIndex].equals(gameScreen.currentName))
				{
					gameScreen.needsRedraw = true;
					return;
				}
				advanceMessage();
				return;
			case 4:
				advanceMessage();
				return;
			case 5:
				break;
			default:
				return;
		}
		gameScreen.needsRedraw = false;
	}

	/**
	 * Handles keys on the command ring. The tutorial handler runs first and may block the key
	 * through needsRedraw. Keys count only during command input.
	 */
	final void handleCommandKey(int actionKey)
	{
		if (gameScreen.tutorialStep != null)
		{
			handleMessageKey(actionKey);
		}
		if (gameScreen.needsRedraw)
		{
			return;
		}
		if (gameScreen.battlePhase != 1)
		{
			return;
		}
		switch (actionKey)
		{
			default:
				break;
			// Right and down codes, and the digits 6 and 8 (54 and 56), move forward through the
			// ring, wrapping from the last label to 0.
			case -4:
			case -2:
			case 54:
			case 56:
				gameScreen.menuIndex++;
				if (gameScreen.menuIndex >= gameScreen.menuLabels.length)
				{
					gameScreen.menuIndex = 0;
				}
				break;
			// Left and up codes, and the digits 2 and 4 (50 and 52), move back, wrapping from 0 to
			// the last label.
			case -3:
			case -1:
			case 50:
			case 52:
				gameScreen.menuIndex--;
				if (gameScreen.menuIndex < 0)
				{
					gameScreen.menuIndex = gameScreen.menuLabels.length - 1;
				}
				break;
			case -6:
			case -5:
			case 53:
				// actionCount counts nested menus that are open; each cancel or failed check below
				// lowers it again.
				GameScreen.keyLocked = true;
				gameScreen.actionCount++;
				String add = gameScreen.menuLabels[gameScreen.menuIndex];
				// basicAttack is cleared for every command and set again only by the attack
				// branch. Skill cost checks and damage formulas read this flag.
				gameScreen.hero.basicAttack = false;
				if (add.equals("必杀"))
				{
					gameScreen.confirmLatched = true;
					// In tutorial mode the special attack plays the effect animation with a notice
					// that it is free. Otherwise ShopMenu.buyAnnihilate handles it.
					if (gameScreen.tutorialActive)
					{
						showAnimation();
						GameScreen.queueDialog("教学模式，使用必杀不收费", null);
						break;
					}
					new ShopMenu();
					ShopMenu.buyAnnihilate(gameScreen);
					break;
				}
				if (add.equals("逃跑"))
				{
					GameScreen.keyLocked = true;
					gameScreen.confirmLatched = true;
					// Escape asks twice: the first confirm shows the question, and the branch
					// proceeds only once confirmPending is true, which it clears.
					if (!GameScreen.confirmPending)
					{
						GameScreen.showQuestion("是否确定逃跑？");
						break;
					}
					GameScreen.confirmPending = false;

					// A fixed battle cannot be escaped. The hero loses its turn, and control
					// passes to the next ally, or to the enemies if none is left.
					if (gameScreen.isBusy)
					{
						gameScreen.queueText("固定战斗中不能逃脱！");
						if (gameScreen.hero != null)
						{
							gameScreen.hero.acted = true;
						}
						endTurn(2);
						beginRound();
						break;
					}
					// Escape succeeds when a draw bounded by 100 falls below 40. A failure costs
					// the hero's turn, as a fixed battle does.
					if (GameUtil.nextRandom(GameScreen.random, 100) < 40 ? true : false)
					{
						gameScreen.escapeBattle();
						gameScreen.queueText("逃跑成功");
						break;
					}
					gameScreen.queueText("逃跑失败!");
					if (gameScreen.hero != null)
					{
						gameScreen.hero.acted = true;
					}
					endTurn(2);
					beginRound();
					break;
				}
				if (add.equals("技能")) // skill
				{
					// With no skill slot used, the skill list is not opened.
					if (gameScreen.hero.slotsUsed <= 0)
					{
						GameScreen.queueDialog("目前暂无特技", null);
						break;
					}
					gameScreen.skillCount = 0;
					// skillCount counts slots holding an id other than -1 and below 15.
					// handleSkillMenu uses it to clamp the cursor.
					for (int slot = 0; slot < gameScreen.hero.skillSlots.length; slot++)
					{
						if (gameScreen.hero.skillSlots[slot][0] != -1 && gameScreen.hero.skillSlots[slot][0] < 15)
						{
							gameScreen.skillCount++;
						}
					}
					GameScreen.selectedIndex = 0;
					// remember the current screen so that it can be restored
					GameScreen.stateStack.addElement(GameScreen.screenState + "@0");
					MainMenuScreen.displayLines = null;
					GameScreen.screenState = 19;
					gameScreen.nextScreenId = 19;
					// The cursor starts on the first slot that findSkillIndex treats as a skill,
					// or on slot 0.
					GameScreen.selectedIndex = findSkillIndex("技能", true);
					break;
				}
				if (add.equals("攻击")) // attack
				{
					GameScreen.keyLocked = false;
					// A plain attack goes straight to choosing one enemy, through the same target
					// action (1) that skills use.
					gameScreen.hero.basicAttack = true;
					enterTargetSelect(1, true);
					break;
				}
				if (add.equals("商店")) // shop
				{
					// The scroll and cursor fields shared with the equipment menus are reset
					// before the mall opens, so it starts at the top.
					GameScreen.scrollY = 0;
					gameScreen.cursorX2 = 0;
					gameScreen.cursorY = 0;
					GameScreen.scrollX = 0;
					EquipmentMenu.columnOffset = 0;
					EquipmentMenu.rowOffset = 0;
					GameScreen.rightButtonState = 501;
					gameScreen.cursorHidden = true;
					gameScreen.openMall();
					break;
				}
				if (add.equals("物品")) // item
				{
					GameScreen.scrollY = 0;
					gameScreen.cursorX2 = 0;
					gameScreen.cursorY = 0;
					GameScreen.scrollX = 0;
					EquipmentMenu.columnOffset = 0;
					EquipmentMenu.rowOffset = 0;
					GameScreen.rightButtonState = 501;
					gameScreen.cursorHidden = true;
					gameScreen.openBattleBag();
				}
				break;

		}
		// A tutorial step 1 whose key was just pressed (stepKey cleared by handleMessageKey)
		// advances only after the key has also run as a command.
		if (gameScreen.tutorialStep != null && gameScreen.tutorialStep.value == 1 && gameScreen.stepKey == 0)
		{
			advanceMessage();
		}
	}

	/**
	 * Opens target selection: mode goes to targetAction, act picks enemies (true) or allies
	 * (false), and the cursor starts on the first living unit. The chosen side must have a living
	 * unit, or the search does not end.
	 */
	final void enterTargetSelect(int mode, boolean act)
	{
		gameScreen.targetEnemies = act;
		gameScreen.targetAction = mode;
		GameScreen.stateStack.addElement(GameScreen.screenState + "@0");
		GameScreen.screenState = 88;
		gameScreen.currentIndex = 0;
		if (gameScreen.targetEnemies)
		{
			while (gameScreen.enemies[gameScreen.currentIndex] == null || !gameScreen.enemies[gameScreen.currentIndex].alive)
			{
				gameScreen.currentIndex++;
			}
			return;
		}
		while (gameScreen.allies[gameScreen.currentIndex] == null || !gameScreen.allies[gameScreen.currentIndex].alive)
		{
			gameScreen.currentIndex++;
		}
	}

	/**
	 * Called once per tick while the effect animation plays. After three full passes of animation
	 * 0 it frees the animation and leaves the screen. Every dead party unit then gets alive, 1 hp,
	 * at least 1 mana, no effects and canMove before the battle is finished. For example, 8 frames
	 * give 24 ticks.
	 */
	final void finishAndRevive()
	{
		effectFrame++;
		if (effectFrame >= Animation.getFrameCount(effectAnim, 0) * 3)
		{
			Animation.clear(effectAnim);
			effectAnim = null;
			GameScreen.popState();
			for (byte idx = 0; idx < gameScreen.partyUnits.size(); idx++)
			{
				Fighter gem = (Fighter) gameScreen.partyUnits.elementAt(idx);
				if (gem.alive)
				{
					continue;
				}
				gem.alive = true;
				gem.hp = 1;
				if (gem.mana == 0)
				{
					gem.mana = 1;
				}
				gem.statusEffects.removeAllElements();
				gem.targetId = 0;
				gem.animCounter = 0;
				Fighter.reset(gem);
				if (idx < gameScreen.allySlideX.length)
				{
					gameScreen.allySlideX[idx] = 0;
				}
				// canMove marks these units for the full restore that the round-end branch of
				// update applies, and it makes swap actions skip their walk.
				gem.canMove = true;
			}
			gameScreen.finishBattle();
		}
	}

	/**
	 * Paints the battle, then the effect animation at 50 pixels from the right edge and half the
	 * screen height, looping its frames by effectFrame.
	 */
	final void paintEffect(Graphics g)
	{
		paintBattle(g);
		int savedColor = g.getColor();
		Animation.draw(effectAnim, g, MainCanvas.screenWidth - 50, MainCanvas.screenHeight >> 1, 0, effectFrame % Animation.getFrameCount(effectAnim, 0), false);
		g.setColor(savedColor);
	}

	/**
	 * Loads the effect animation once and reuses it, restarts its frame count, and pushes the
	 * current screen before switching to state 103.
	 */
	final void showAnimation()
	{
		if (effectAnim == null)
		{
			effectAnim = new Animation("/zha.ani");
		}
		effectFrame = 0;
		GameScreen.stateStack.addElement(GameScreen.screenState + "@0");
		GameScreen.screenState = 103;
	}

	/**
	 * Handles keys while a target is chosen. Confirm runs the pending targetAction on the unit
	 * under the cursor, and up and down move to the next living unit, wrapping around.
	 */
	final void handleTargetKey(int key)
	{
		if (gameScreen.tutorialStep != null)
		{
			handleMessageKey(key);
		}
		if (gameScreen.needsRedraw)
		{
			return;
		}
		if (gameScreen.battlePhase != 1)
		{
			return;
		}
		Fighter[] units;
		if (gameScreen.targetEnemies)
		{
			units = gameScreen.enemies;
		}
		else
		{
			units = gameScreen.allies;
		}
		switch (key)
		{
			case -7:
				// Cancel undoes the actionCount increment made when the command was confirmed,
				// resets the skill cursor and returns to the previous screen.
				gameScreen.actionCount--;
				GameScreen.skillScroll = 0;
				GameScreen.selectedIndex = 0;
				MainMenuScreen.displayLines = null;
				GameScreen.popState();
				break;
			case -6:
			case -5:
			case 53:
				gameScreen.target = units[gameScreen.currentIndex];
				switch (gameScreen.targetAction)
				{
					case 0:
					{
						GameScreen.popState();
						// Arguments go to calcAttackDamage by position: the target's stats at
						// indices 1, 3 and 5, then the hero's at 2, 3 and 5 (computeStats orders
						// hp, attack, speed, dodge, crit, defense, range).
						computeStats(gameScreen.hero);
						int[] targetStats = computeStats(gameScreen.target);
						int targetHp = targetStats[0];
						gameScreen.hero.acted = true;
						Fighter.typeCost(gameScreen.target.kind);
						int[] heroStats = computeStats(gameScreen.hero);
						gameScreen.hero.acted = true;
						Fighter.typeCost(gameScreen.target.kind);
						Fighter.typeCost(gameScreen.hero.kind);
						int[] result = calcAttackDamage(targetStats[1], targetStats[3], targetStats[5], heroStats[2], heroStats[3], heroStats[5]);
						if (gameScreen.target.state == 10)
						{
							// A target in state 10 takes half the damage plus one, so 9 becomes 5
							// and 1 becomes 1.
							result[1] = result[1] / 2 + 1;
						}
						BattleAction entry = new BattleAction();
						entry.kind = 1;
						// calcAttackDamage marks a critical hit with 0 in result[0], so any other
						// value means a normal hit.
						entry.critical = result[0] != 1;
						entry.side = -1;
						entry.amount = -1 * result[1];
						entry.skillId = -1;
						entry.skillLevel = -1;
						entry.actor = gameScreen.hero;
						entry.targets = new Fighter[1];
						entry.targets[0] = gameScreen.target;
						// Damage is credited to the hero in damageRecords through
						// GameScreen.scaleValue as soon as the hit is queued, before playback.
						recordDamage(gameScreen.hero, GameScreen.scaleValue(result[1], gameScreen.target));
						// targetHp is the target's hp before this hit. At zero or less, a side-1
						// swap entry follows the hit and the target is marked dead now.
						if (targetHp <= 0)
						{
							gameScreen.actionQueue.addElement(entry);
							Fighter fallen = gameScreen.target;
							BattleAction swap = new BattleAction();
							swap.kind = 7;
							swap.side = 1;
							swap.skillId = -1;
							swap.skillLevel = -1;
							fallen.alive = false;
							swap.actor = fallen;
							gameScreen.actionQueue.addElement(swap);
							break;
						}
						gameScreen.actionQueue.addElement(entry);
						break;
					}
					case 1:
					{
						Fighter picked = units[gameScreen.currentIndex];
						int skillId = 0;
						int skillLevel;
						int cost;
						// A plain attack costs nothing and uses the normal sprite with
						// altSlotsUsed 3. A skill reads its id and level from the slot under the
						// skill cursor, and takes its mana cost and use type from SkillAnim.
						if (gameScreen.hero.basicAttack)
						{
							skillLevel = 0;
							cost = 0;
							gameScreen.hero.useAltSprite = false;
							gameScreen.hero.altSlotsUsed = 3;
						}
						else
						{
							skillId = gameScreen.hero.skillSlots[GameScreen.selectedIndex][0];
							skillLevel = gameScreen.hero.skillSlots[GameScreen.selectedIndex][1];
							int skillKind = SkillAnim.getUseType(skillId, gameScreen);
							cost = SkillAnim.getManaCost(skillId, gameScreen, skillLevel);
							gameScreen.hero.useAltSprite = true;
							gameScreen.hero.action = skillKind;
						}
						picked.marked = false;
						gameScreen.hero.hitFlags[0] = false;
						// When mana is short, nothing is queued and the cursor and actionCount are
						// reset with a message. Otherwise the action is queued and then paid for.
						if (cost <= gameScreen.hero.mana)
						{
							gameScreen.actionTargets = new Fighter[1];
							gameScreen.actionTargets[0] = picked;
							gameScreen.hero.acted = true;
							queueAttack(skillId, skillLevel, gameScreen.hero, gameScreen.actionTargets);
							spendEnergy(gameScreen.hero, cost);
							// A skill was reached through the skill list, so two screens are
							// popped; a plain attack came straight from the ring and pops one.
							if (!gameScreen.hero.basicAttack)
							{
								GameScreen.popState();
							}
							GameScreen.popState();
							endTurn(2);
							beginRound();
							break;
						}
						GameScreen.skillScroll = 0;
						GameScreen.selectedIndex = 0;
						gameScreen.actionCount--;
						GameScreen.popState();
						MainMenuScreen.displayLines = null;
						GameScreen.queueDialog("灵力不够!", null);
						break;
					}
					case 2:
					{
						// Control is refused in fixed battles. Otherwise the GameScreen.tryControl
						// result is passed to startBattle.
						if (gameScreen.isBusy)
						{
							GameScreen.queueDialog("只能控制野生怪物！", null);
							return;
						}
						boolean controlled = GameScreen.tryControl((Item) null, gameScreen.target);
						gameScreen.getBattleScreen().startBattle(controlled);
						break;
					}
					case 3:
					{
						GameScreen.popState();
						Fighter[] itemTargets = null;
						int itemType;
						// Item ids select targets. An id of 14 or more outside 37 to 57 affects
						// all allies when it lies between 23 and 36 (id 30, say) and gets null
						// targets otherwise (id 15). Ids below 14 or from 37 to 57 (id 40, say)
						// pop one more screen and affect the ally under the cursor.
						if ((itemType = gameScreen.itemChoice.item.id) >= 14 && (itemType < 37 || itemType > 57))
						{
							if (itemType >= 23 && itemType <= 36)
							{
								itemTargets = gameScreen.allies;
							}
						}
						else
						{
							GameScreen.popState();
							(itemTargets = new Fighter[1])[0] = gameScreen.allies[gameScreen.currentIndex];
						}
						Item.applyEffects(gameScreen.itemChoice.item, gameScreen, itemTargets);
						gameScreen.consumeItem(gameScreen.itemChoice.item);
						gameScreen.hero.acted = true;
						BattleAction entry = new BattleAction();
						entry.kind = 11;
						entry.critical = false;
						entry.side = -1;
						entry.skillId = -1;
						entry.skillLevel = -1;
						entry.targets = itemTargets;
						gameScreen.hero.pathIndex = 1;
						entry.actor = gameScreen.hero;
						gameScreen.actionQueue.addElement(entry);
						// Using an item always credits the hero with 100 in damageRecords.
						recordDamage(gameScreen.hero, 100);
						gameScreen.itemLabels = null;
						gameScreen.pendingItem = null;
						GameScreen.selectedIndex = 0;
						endTurn(2);
						beginRound();
						break;
					}
					default:
						break;
				}
				break;
			case -2:
			case 56:
				// Moves forward and wraps to 0, skipping null and dead slots. The side needs at
				// least one living unit, or the loop does not end.
				gameScreen.currentIndex++;
				if (gameScreen.currentIndex >= units.length)
				{
					gameScreen.currentIndex = 0;
				}
				while (units[gameScreen.currentIndex] == null || !units[gameScreen.currentIndex].alive)
				{
					gameScreen.currentIndex++;
					if (gameScreen.currentIndex >= units.length)
					{
						gameScreen.currentIndex = 0;
					}
				}
				break;
			case -1:
			case 50:
				// Moves back and wraps to the last slot, skipping null and dead slots in the same
				// way.
				gameScreen.currentIndex--;
				if (gameScreen.currentIndex < 0)
				{
					gameScreen.currentIndex = units.length - 1;
				}
				while (units[gameScreen.currentIndex] == null || !units[gameScreen.currentIndex].alive)
				{
					gameScreen.currentIndex--;
					if (gameScreen.currentIndex < 0)
					{
						gameScreen.currentIndex = units.length - 1;
					}
				}
				break;
			default:
				break;
		}
		if (gameScreen.tutorialStep != null && gameScreen.tutorialStep.value == 1 && gameScreen.stepKey == 0)
		{
			advanceMessage();
		}
	}

	/**
	 * Returns {1, damage}. The multiplier is the skill value at this level divided by 100 in
	 * integer arithmetic, and 1 for a plain attack. Example: attack 60, defense 20 and value 200
	 * give a multiplier of 2, so 80 damage, or 120 on a critical. A dodge does 1, and every result
	 * is at least 1.
	 */
	private int[] calcSkillDamage(int attack, int evasion, int critChance, int defense, int dodgeChance, int luck, int skillId, int skillLevel)
	{
		int[] as = new int[2];
		// Integer division drops the remainder: a value of 250 gives 2, and any value below 100
		// gives 0, which the floor of 1 below then catches.
		int multiplier = SkillAnim.getValueAtLevel(skillId, gameScreen, skillLevel) / 100;
		if (gameScreen.hero.basicAttack)
		{
			multiplier = 1;
		}
		if (rollCritical(critChance))
		{
			as[0] = 1;
			// A critical hit adds half: (attack - defense) * multiplier * 150 / 100.
			as[1] = (attack - defense) * multiplier * 150 / 100;
			if (as[1] <= 0)
			{
				as[1] = 1;
			}
		}
		else if (rollDodge(dodgeChance))
		{
			as[0] = 1;
			as[1] = 1;
		}
		else
		{
			as[0] = 1;
			as[1] = (attack - defense) * multiplier;
			if (as[1] <= 0)
			{
				as[1] = 1;
			}
		}
		return as;
	}

	/**
	 * Returns {0, damage} for a critical hit and {1, damage} otherwise. A critical hit does
	 * (attack - defense) * 3 / 2, so 50 and 30 give 30; a normal hit gives 20; a dodge does 1.
	 * Every result is at least 1. The critical roll comes before the dodge roll, so a critical hit
	 * cannot be dodged.
	 */
	private int[] calcAttackDamage(int attack, int evasion, int critChance, int defense, int dodgeChance, int luck)
	{
		int[] as = new int[2];
		if (rollCritical(critChance))
		{
			as[0] = 0;
			as[1] = (attack - defense) * 150 / 100;
			if (as[1] <= 0)
			{
				as[1] = 1;
			}
		}
		else if (rollDodge(dodgeChance))
		{
			as[0] = 1;
			as[1] = 1;
		}
		else
		{
			as[0] = 1;
			as[1] = attack - defense;
			if (as[1] <= 0)
			{
				as[1] = 1;
			}
		}
		return as;
	}

	static void ignoreInput(int i)
	{
	}

	final void startBattle(boolean controlled)
	{
		gameScreen.bubbleTimer = 100;
		gameScreen.autoBattle = controlled;
		// Switches to state 34 and forces a synchronous repaint before the start-control message
		// is queued and the panel starts opening.
		GameScreen.screenState = 34;
		((Canvas) canvas).repaint();
		((Canvas) canvas).serviceRepaints();
		GameScreen.queueDialog("开始控制", null);
		startFadeIn();
	}

	/**
	 * State 16 is where spawnNextEnemy sends the screen when it has finished.
	 */
	private void backToCommands()
	{
		GameScreen.screenState = 16;
	}

	/**
	 * Adds amount to the damageRecords entry whose first element is the unit's index in
	 * activeUnits, creating an {index, total} pair the first time. Units missing from activeUnits
	 * get index -1 from Vector.indexOf, so all of them share one entry.
	 */
	private void recordDamage(Fighter x, int amount)
	{
		int recordCount = gameScreen.damageRecords.size();
		int attackerId = gameScreen.activeUnits.indexOf(x);
		for (int idx = 0; idx < recordCount; idx++)
		{
			int[] tracker;
			if ((tracker = (int[]) gameScreen.damageRecords.elementAt(idx))[0] == attackerId)
			{
				tracker[1] += amount;
				return;
			}
		}
		int[] tracker;
		(tracker = new int[2])[0] = attackerId;
		tracker[1] = amount;
		gameScreen.damageRecords.addElement(tracker);
	}

	/**
	 * Succeeds when a draw bounded by 1000 is at most chance; a larger chance succeeds more often.
	 */
	private boolean rollDodge(int chance)
	{
		if (GameUtil.nextRandom(GameScreen.random, 1000) <= chance)
		{
			return true;
		}
		return false;
	}

	/**
	 * Same test as rollDodge, kept apart for the critical roll.
	 */
	private boolean rollCritical(int chance)
	{
		if (GameUtil.nextRandom(GameScreen.random, 1000) <= chance)
		{
			return true;
		}
		return false;
	}

	/**
	 * Clears the acted flag on living units only; dead ones keep theirs.
	 */
	static void resetActedFlags(Fighter[] group)
	{
		for (int idx = 0; idx < group.length; idx++)
		{
			if (group[idx] != null && group[idx].alive)
			{
				group[idx].acted = false;
			}
		}
	}

	/**
	 * Handles keys in the party list built from activeUnits. Confirm pushes the list and opens a
	 * submenu: swap in and cancel when the unit is targetable, cancel alone otherwise. With an
	 * empty list every key is ignored.
	 */
	final void handleItemMenu(int key)
	{
		final int count = gameScreen.activeUnits.size();
		if (count <= 0)
		{
			return;
		}
		switch (key)
		{
			default:
				break;
			case -7:
				GameScreen.popState();
				return;
			case -6:
			case -5:
			case 53:
				GameScreen.stateStack.addElement(GameScreen.screenState + "@0");
				GameScreen.screenState = 18;
				GameScreen.menuTab = 0;
				if (gameScreen.isTargetable((Fighter) gameScreen.activeUnits.elementAt(GameScreen.selectedIndex)))
				{
					gameScreen.subMenu = new String[2];
					gameScreen.subMenu[0] = "更换出战";
					gameScreen.subMenu[1] = "取消";
					return;
				}
				gameScreen.subMenu = new String[1];
				gameScreen.subMenu[0] = "取消";
				break;
			case -2:
			case 56:
				// Down wraps from the last row to 0, and up below wraps from 0 to the last row.
				GameScreen.selectedIndex++;
				if (GameScreen.selectedIndex >= count)
				{
					GameScreen.selectedIndex = 0;
					return;
				}
				break;
			case -1:
			case 50:
				GameScreen.selectedIndex--;
				if (GameScreen.selectedIndex < 0)
				{
					GameScreen.selectedIndex = count - 1;
					return;
				}
				break;
		}
	}

	/**
	 * Handles keys in the submenu opened from the party list. menuTab is the cursor and wraps at
	 * both ends.
	 */
	final void handleConfirmMenu(int key)
	{
		switch (key)
		{
			default:
				break;
			case -7:
				GameScreen.popState();
				gameScreen.subMenu = null;
				break;
			case -6:
			case -5:
			case 53:
				String command = gameScreen.subMenu[GameScreen.menuTab];
				if (command.equals("更换出战"))
				{
					// Swap pops both the submenu and the party list, then queues a side -1 swap of
					// the hero for the chosen unit; playback performs it.
					GameScreen.popState();
					GameScreen.popState();
					gameScreen.subMenu = null;
					BattleAction entry = new BattleAction();
					entry.kind = 7;
					entry.side = -1;
					entry.skillId = -1;
					entry.skillLevel = -1;
					gameScreen.currentTarget = (Fighter) gameScreen.activeUnits.elementAt(GameScreen.selectedIndex);
					entry.actor = gameScreen.hero;
					entry.swapIn = gameScreen.currentTarget;
					gameScreen.actionQueue.addElement(entry);
					break;
				}
				// The status option is matched here, though handleItemMenu never offers it; it
				// shows the chosen unit through selectUnit.
				if (command.equals("状态属性"))
				{
					Fighter target = (Fighter) gameScreen.activeUnits.elementAt(GameScreen.selectedIndex);
					gameScreen.selectUnit(target);
					break;
				}
				if (command.equals("取消"))
				{
					GameScreen.popState();
					gameScreen.subMenu = null;
				}
				return;
			case -2:
			case 56:
				GameScreen.menuTab++;
				if (GameScreen.menuTab >= gameScreen.subMenu.length)
				{
					GameScreen.menuTab = 0;
					return;
				}
				break;
			case -1:
			case 50:
				GameScreen.menuTab--;
				if (GameScreen.menuTab < 0)
				{
					GameScreen.menuTab = gameScreen.subMenu.length - 1;
					return;
				}
				break;
		}
	}

	/**
	 * Returns {hp, attack, speed, dodge, crit, defense, range}, built from the unit's base fields,
	 * its weapon, up to two gear slots, a linked partner's share and the buffs in
	 * gameScreen.activeItems. The partner link is picked with GameScreen.selectedIndex, so the
	 * result depends on that shared cursor.
	 */
	private int[] computeStats(Fighter power)
	{
		int hp, attack, speed, accuracy, critical, defense, baseRange;
		hp = power.hp;
		attack = power.attack;
		speed = power.speed;
		accuracy = power.dodge;
		critical = power.crit;
		defense = power.defense;
		baseRange = power.baseRange;
		int amuletCritical = 0;
		int amuletAttack = 0;
		int amuletSpeed = 0;
		int amuletBaseRange = 0;
		int amuletDodge = 0;
		int amuletDefense = 0;
		int[] effectSkillAttr;
		// The weapon's property array adds crit from index 3, and its index 2 is held as the
		// attack bonus.
		if (power.weapon != null)
		{
			effectSkillAttr = Item.getProp(power.weapon, power.weapon.id, gameScreen);
			critical = critical + effectSkillAttr[3];
			amuletAttack = 0 + effectSkillAttr[2];
		}
		// The first gear type supplies speed (index 4) and range (index 7); the second supplies
		// dodge (5) and defense (6). Each slot is found through Fighter.indexOfKind.
		if (power.gear != null && power.gearTypes.length > 0)
		{
			int astLevel = Fighter.indexOfKind(power, power.gearTypes[0]);
			if (power.gear[astLevel] != null)
			{
				effectSkillAttr = Item.getProp(power.gear[astLevel], power.gear[astLevel].id, gameScreen);
				speed = speed + effectSkillAttr[4];
				baseRange = baseRange + effectSkillAttr[7];
			}
			if (power.gearTypes.length > 1)
			{
				astLevel = Fighter.indexOfKind(power, power.gearTypes[1]);
				if (power.gear[astLevel] != null)
				{
					effectSkillAttr = Item.getProp(power.gear[astLevel], power.gear[astLevel].id, gameScreen);
					accuracy = accuracy + effectSkillAttr[5];
					defense = defense + effectSkillAttr[6];
				}
			}
		}
		// bonus from the linked partner unit selected in the menu
		if (power.activeItems.size() > 0 && GameScreen.selectedIndex > 0 && GameScreen.selectedIndex - 1 <= power.activeItems.size() - 1)
		{
			int[] link = (int[]) power.activeItems.elementAt(GameScreen.selectedIndex - 1);
			int effectSkill = link[0];
			int effectSkillVid = link[1];
			Fighter effectSkillX = null;
			int lhd;
			// The loop stops at the first party unit whose kind and id match the link pair.
			// Because the increment step resets effectSkillX to null, it is null when nothing
			// matches.
			for (lhd = 0; lhd < gameScreen.partyUnits.size() && ((effectSkillX = (Fighter) gameScreen.partyUnits.elementAt(lhd)).kind != effectSkill || effectSkillX.id != effectSkillVid); effectSkillX = null, lhd++)
			{
			}
			int partnerCrit = effectSkillX.crit;
			int partnerAttack = effectSkillX.attack;
			if (effectSkillX.weapon != null)
			{
				effectSkillAttr = Item.getProp(effectSkillX.weapon, effectSkillX.weapon.id, gameScreen);
				partnerCrit = partnerCrit + effectSkillAttr[3];
				partnerAttack = partnerAttack + effectSkillAttr[2];
			}
			// The partner adds 10% of its crit and attack per linked item. An attack of 80 with
			// two links gives 80 * 2 * 10 / 100 = 16.
			amuletCritical = partnerCrit * power.activeItems.size() * 10 / 100;
			amuletAttack = partnerAttack * power.activeItems.size() * 10 / 100;
			if (effectSkillX.gear != null && effectSkillX.gearTypes.length > 0)
			{
				int astLevel = Fighter.indexOfKind(effectSkillX, effectSkillX.gearTypes[0]);
				if (effectSkillX.gear[astLevel] != null)
				{
					effectSkillAttr = Item.getProp(effectSkillX.gear[astLevel], effectSkillX.gear[astLevel].id, gameScreen);
					amuletSpeed = 0 + effectSkillAttr[4];
					amuletBaseRange = 0 + effectSkillAttr[7];
				}
				if (effectSkillX.gearTypes.length > 1)
				{
					astLevel = Fighter.indexOfKind(effectSkillX, effectSkillX.gearTypes[1]);
					if (effectSkillX.gear[astLevel] != null)
					{
						effectSkillAttr = Item.getProp(effectSkillX.gear[astLevel], effectSkillX.gear[astLevel].id, gameScreen);
						amuletDodge = 0 + effectSkillAttr[5];
						amuletDefense = 0 + effectSkillAttr[6];
					}
				}
			}
			amuletSpeed = amuletSpeed * power.activeItems.size() * 10 / 100;
			amuletBaseRange = amuletBaseRange * power.activeItems.size() * 10 / 100;
			// Dodge and defense from the partner's gear add 5% per link instead of 10%, so 40 with
			// two links gives 4.
			amuletDodge = amuletDodge * power.activeItems.size() * 5 / 100;
			amuletDefense = amuletDefense * power.activeItems.size() * 5 / 100;
		}
		int totalCrit = critical + amuletCritical;
		int totalAttack = attack + amuletAttack;
		int totalSpeed = speed + amuletSpeed;
		int totalBaseRange = baseRange + amuletBaseRange;
		int totalDodge = accuracy + amuletDodge;
		int totalDefense = defense + amuletDefense;
		// A crit buff (value 1) counts once, because the loop breaks at the first one. The other
		// buffs below are added once for every matching entry, so duplicates stack.
		for (int count = 0; count < gameScreen.activeItems.size(); count++)
		{
			if (((IndexHolder) gameScreen.activeItems.elementAt(count)).value == 1)
			{
				totalCrit += totalCrit / 10 * 20 / 10;
				break;
			}
		}
		for (int count = 0; count < gameScreen.activeItems.size(); count++)
		{
			switch (((IndexHolder) gameScreen.activeItems.elementAt(count)).value)
			{
				default:
					break;
				case 0:
					// Each buff adds twice the tens part: speed 47 gives 4 * 20 / 10 = 8 and
					// becomes 55. The ones digit does not count.
					totalSpeed += totalSpeed / 10 * 20 / 10;
					break;
				case 2:
					// Dodge gets three times the tens part, so 47 becomes 47 + 12 = 59.
					totalDodge += totalDodge / 10 * 30 / 10;
					break;
				case 5:
					totalDefense += totalDefense / 10 * 20 / 10;
					break;
				case 6:
					totalAttack += totalAttack / 10 * 20 / 10;
					break;
				case 7:
					totalBaseRange += totalBaseRange / 10 * 20 / 10;
					break;
			}
		}
		// Index order used by every caller: 0 hp, 1 attack, 2 speed, 3 dodge, 4 crit, 5 defense, 6
		// range.
		int[] stats = { hp, totalAttack, totalSpeed, totalDodge, totalCrit, totalDefense, totalBaseRange };
		return stats;
	}

	/**
	 * Builds one side -1 BattleAction, kind 6 unless a damage case sets it to 1, with one
	 * SkillEffect per target, and queues it. Figures are settled here, and damage is credited to
	 * the actor for each target. effectType is the skill level passed to the SkillAnim lookups;
	 * the effect's own type comes from SkillLookup.
	 */
	private void queueAttack(int skillId, int effectType, Fighter actor, Fighter[] targets)
	{
		int hp, attack, speed, accuracy, critical, defense, baseRange;
		hp = actor.hp;
		attack = actor.attack;
		speed = actor.speed;
		accuracy = actor.dodge;
		critical = actor.crit;
		defense = actor.defense;
		baseRange = actor.baseRange;
		actor.acted = true;
		// attackCount is raised by one per queued action and stops at 5.
		if (actor.attackCount < 5)
		{
			actor.attackCount++;
		}
		int[] singleTargetCalResult = new int[targets.length];
		SkillEffect[] singleTargetItemSkillResult = new SkillEffect[targets.length];
		BattleAction entry = new BattleAction();
		entry.kind = 6;
		entry.side = -1;
		entry.skillId = skillId;
		entry.skillLevel = effectType;
		entry.actor = actor;
		entry.targets = targets;
		for (int targetIdx = 0; targetIdx < targets.length; targetIdx++)
		{
			Fighter target = targets[targetIdx];
			// The target side uses computeStats, with equipment and buffs, while the actor side
			// uses its raw fields read above. The damage helpers receive these values in the order
			// shown.
			int[] targetBasicAttr = computeStats(target);
			int targetHp = targetBasicAttr[0];
			int targetDef = targetBasicAttr[2];
			int targetAccuracy = targetBasicAttr[3];
			int targetCritical = targetBasicAttr[5];
			int[] tartgetCalResult = { 0, 0 };
			// A plain attack always takes the direct-damage case, whatever the slot's skill is.
			int skillEffectType = SkillLookup.getEffectType(skillId);
			if (gameScreen.hero.basicAttack)
			{
				skillEffectType = 0;
			}
			SkillEffect tmp = new SkillEffect();
			switch (skillEffectType)
			{
				default:
					break;
				case 0:
					Fighter.typeCost(actor.kind);
					Fighter.typeCost(target.kind);
					// Direct damage is capped at the target's current hp and kept positive here,
					// while the effect and entry store it negated.
					tartgetCalResult = calcSkillDamage(attack, accuracy, defense, targetDef, targetAccuracy, targetCritical, skillId, effectType);
					tmp.effectType = skillEffectType;
					if (tartgetCalResult[1] > targetHp)
					{
						tartgetCalResult[1] = targetHp;
					}
					tmp.percentValue = -1 * tartgetCalResult[1];
					tmp.baseValue = -1 * tartgetCalResult[1];
					entry.amount = -1 * tartgetCalResult[1];
					// The entry is shared by all targets, so one direct-damage target turns the
					// whole action into kind 1, and amount holds the last such target's figure.
					entry.kind = 1;
					entry.side = -1;
					break;
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 7:
				case 8:
				case 50:
				case 51:
				case 52:
				case 53:
				case 55:
				case 57:
				case 58:
				case 59:
				case 60:
				case 62:
				case 63:
				{
					tmp.effectType = skillEffectType;
					tmp.turns = SkillAnim.getTurns(skillId, gameScreen);
					tmp.percentValue = SkillAnim.getPercentValue(skillId, gameScreen);
					int hitLevel = SkillAnim.getSecondaryPercent(skillId, gameScreen);
					// done is set when a draw bounded by 100 is at most the skill's secondary
					// percent, so a higher percent sets it more often.
					if (GameUtil.nextRandom(GameScreen.random, 100) <= hitLevel)
					{
						tmp.done = true;
					}
					else
					{
						tmp.done = false;
					}
					// Status skills with a positive value at this level also deal damage, capped
					// at the target's hp and stored negated in baseValue.
					if (SkillAnim.getValueAtLevel(skillId, gameScreen, effectType) > 0)
					{
						Fighter.typeCost(actor.kind);
						Fighter.typeCost(target.kind);
						if ((tartgetCalResult = calcSkillDamage(attack, accuracy, defense, targetDef, targetAccuracy, targetCritical, skillId, effectType))[1] > targetHp)
						{
							tartgetCalResult[1] = targetHp;
						}
						tartgetCalResult[1] = -tartgetCalResult[1];
						tmp.baseValue = tartgetCalResult[1];
					}
					break;
				}
				case 6:
				case 54:
				case 61:
				{
					if (skillEffectType == 61)
					{
						gameScreen.hero.hitFlags[0] = true;
					}
					int m = SkillAnim.getSecondaryPercent(skillId, gameScreen);
					if (GameUtil.nextRandom(GameScreen.random, 100) <= m)
					{
						tmp.done = true;
					}
					else
					{
						tmp.done = false;
					}
					// Healing is a percentage of max hp, capped at the missing hp. With a max of
					// 200, hp 150 and value 40, it is 80, capped to 50.
					tartgetCalResult[1] = target.baseHp * SkillAnim.getValueAtLevel(skillId, gameScreen, effectType) / 100;
					if (tartgetCalResult[1] > target.baseHp - targetHp)
					{
						tartgetCalResult[1] = target.baseHp - targetHp;
					}
					tmp.effectType = skillEffectType;
					entry.side = -1;
					tmp.turns = SkillAnim.getTurns(skillId, gameScreen);
					tmp.percentValue = SkillAnim.getPercentValue(skillId, gameScreen);
					tmp.secondaryPercent = SkillAnim.getSecondaryPercent(skillId, gameScreen);
					tmp.baseValue = tartgetCalResult[1];
					break;
				}
				case 10:
				{
					Fighter.typeCost(gameScreen.hero.kind);
					Fighter.typeCost(gameScreen.target.kind);
					int[] basicResult = calcAttackDamage(attack, accuracy, defense, targetDef, targetAccuracy, targetCritical);
					tartgetCalResult = basicResult;
					// The basic-hit figure is scaled by the skill value divided by 100 in integer
					// arithmetic, so 150 scales by 1 and 250 by 2.
					basicResult[1] *= SkillAnim.getValueAtLevel(skillId, gameScreen, effectType) / 100;
					if (tartgetCalResult[1] > targetHp)
					{
						tartgetCalResult[1] = targetHp;
					}
					tartgetCalResult[1] = -tartgetCalResult[1];
					// This case replaces the entry's targets with gameScreen.target alone,
					// whatever list was passed in.
					entry.targets = new Fighter[1];
					entry.targets[0] = gameScreen.target;
					tmp.effectType = skillEffectType;
					tmp.percentValue = tartgetCalResult[1];
					tmp.baseValue = tartgetCalResult[1];
					break;
				}
				case 49:
				{
					int m = SkillAnim.getSecondaryPercent(skillId, gameScreen);
					if (GameUtil.nextRandom(GameScreen.random, 100) <= m)
					{
						tmp.done = true;
					}
					else
					{
						tmp.done = false;
					}
					tartgetCalResult[1] = SkillAnim.getValueAtLevel(skillId, gameScreen, effectType);
					tmp.effectType = skillEffectType;
					entry.side = -1;
					tmp.turns = SkillAnim.getTurns(skillId, gameScreen);
					tmp.percentValue = tartgetCalResult[1];
					tmp.baseValue = tartgetCalResult[1];
					// Types 49 and 56 differ only in the flag they set on the target: index 0 for
					// 49 and index 1 for 56.
					target.hitFlags[0] = true;
					break;
				}
				case 56:
				{
					int m = SkillAnim.getSecondaryPercent(skillId, gameScreen);
					if (GameUtil.nextRandom(GameScreen.random, 100) <= m)
					{
						tmp.done = true;
					}
					else
					{
						tmp.done = false;
					}
					tartgetCalResult[1] = SkillAnim.getValueAtLevel(skillId, gameScreen, effectType);
					tmp.effectType = skillEffectType;
					entry.side = -1;
					tmp.turns = SkillAnim.getTurns(skillId, gameScreen);
					tmp.percentValue = tartgetCalResult[1];
					tmp.baseValue = tartgetCalResult[1];
					target.hitFlags[1] = true;
					break;
				}
			}
			// Damage cases other than 0 negate the figure, so the credited and stored values
			// change sign by case.
			recordDamage(actor, GameScreen.scaleValue(tartgetCalResult[1], target));
			singleTargetCalResult[targetIdx] = tartgetCalResult[1];
			singleTargetItemSkillResult[targetIdx] = tmp;
		}
		entry.effects = singleTargetItemSkillResult;
		gameScreen.actionQueue.addElement(entry);
	}

	/**
	 * Takes amount from the unit's mana and clamps the result at zero.
	 */
	private static void spendEnergy(Fighter unit, int amount)
	{
		unit.mana -= amount;
		if (unit.mana < 0)
		{
			unit.mana = 0;
		}
	}

	/**
	 * Removes every effect whose turns have dropped below zero, then calls Fighter.applyEffects
	 * for the unit. applyTurnEffect takes a turn off first, so an effect with 1 turn left stays
	 * through one tick (0) and is removed on the next (-1).
	 */
	private static void applyStatusTicks(Fighter[] groups)
	{
		for (int g = 0; g < groups.length; g++)
		{
			if (groups[g] == null)
			{
				continue;
			}
			Fighter actor = groups[g];
			int queueSize = actor.statusEffects.size();
			for (int i = 0; i < queueSize; i++)
			{
				SkillEffect fx = (SkillEffect) actor.statusEffects.elementAt(i);
				if (fx.turns < 0)
				{
					actor.statusEffects.removeElement(fx);
					fx.percentValue = 0;
					actor.itemIndex = 0;
					// step back so the element that moved into this slot is checked too
					i--;
					queueSize--;
					// Fighter.applyEffects runs after each removal, so it sees the effect list
					// without the expired entry.
					Fighter.applyEffects(actor);
				}
			}
		}
	}

	/**
	 * Uses the skill in the highlighted slot on every non-null unit of one side: enemies when
	 * targetEnemies is true, allies otherwise. Dead units are included. Mana is checked and spent
	 * before queueAttack runs. One screen is popped on success; on failure the menu state is reset
	 * with a message.
	 */
	private void performAttack(boolean targetEnemies)
	{
		int spriteIndex = gameScreen.hero.skillSlots[GameScreen.selectedIndex][0];
		int skillKind = SkillAnim.getUseType(spriteIndex, gameScreen);
		int skillLevel = gameScreen.hero.skillSlots[GameScreen.selectedIndex][1];
		gameScreen.hero.useAltSprite = true;
		gameScreen.hero.hitFlags[0] = false;
		gameScreen.hero.action = skillKind;
		int cost;
		if ((cost = SkillAnim.getManaCost(spriteIndex, gameScreen, skillLevel)) <= gameScreen.hero.mana)
		{
			Fighter[] arr;
			if (targetEnemies)
			{
				// Non-null units are collected through a Vector so the array has no gaps;
				// queueAttack expects a non-null Fighter in every element.
				Vector y = new Vector();
				for (int i0 = 0; i0 < gameScreen.enemies.length; i0++)
				{
					if (gameScreen.enemies[i0] != null)
					{
						y.addElement(gameScreen.enemies[i0]);
					}
				}
				arr = new Fighter[y.size()];
				for (int i0 = 0; i0 < arr.length; i0++)
				{
					arr[i0] = (Fighter) y.elementAt(i0);
				}
				y.removeAllElements();
			}
			else
			{
				Vector y = new Vector();
				for (int i0 = 0; i0 < gameScreen.allies.length; i0++)
				{
					if (gameScreen.allies[i0] != null)
					{
						y.addElement(gameScreen.allies[i0]);
					}
				}
				arr = new Fighter[y.size()];
				for (int i0 = 0; i0 < arr.length; i0++)
				{
					arr[i0] = (Fighter) y.elementAt(i0);
				}
				y.removeAllElements();
			}
			gameScreen.actionTargets = arr;
			spendEnergy(gameScreen.hero, cost);
			queueAttack(spriteIndex, skillLevel, gameScreen.hero, gameScreen.actionTargets);
			GameScreen.popState();
			endTurn(2);
			beginRound();
			return;
		}
		GameScreen.skillScroll = 0;
		GameScreen.selectedIndex = 0;
		gameScreen.actionCount--;
		GameScreen.popState();
		MainMenuScreen.displayLines = null;
		GameScreen.queueDialog("灵力不够!", null);
	}

	/**
	 * Handles keys in the skill list. Confirm checks the mana cost, then routes by SkillAnim use
	 * type: 0 one enemy, 1 all enemies, 2 one ally, 3 all allies. Single targets go through target
	 * selection; the others act at once.
	 */
	final void handleSkillMenu(int key)
	{
		if (GameScreen.countActive(gameScreen.hero.skillSlots) <= 0)
		{
			return;
		}
		switch (key)
		{
			case -7:
				gameScreen.actionCount--;
				GameScreen.skillScroll = 0;
				GameScreen.popState();
				// The key lock set by the command ring is released on cancel and on confirm.
				if (GameScreen.keyLocked)
				{
					GameScreen.keyLocked = false;
					return;
				}
				break;
			case -6:
			case -5:
			case 53:
			{
				GameScreen.skillScroll = 0;
				if (GameScreen.keyLocked)
				{
					GameScreen.keyLocked = false;
				}
				gameScreen.actionCount++;
				int cost;
				if (gameScreen.hero.basicAttack)
				{
					cost = 0;
				}
				else
				{
					int skillId = gameScreen.hero.skillSlots[GameScreen.selectedIndex][0];
					int skillLevel = gameScreen.hero.skillSlots[GameScreen.selectedIndex][1];
					cost = SkillAnim.getManaCost(skillId, gameScreen, skillLevel);
				}
				if (cost <= gameScreen.hero.mana)
				{
					switch (SkillAnim.getUseType(gameScreen.hero.skillSlots[GameScreen.selectedIndex][0], gameScreen))
					{
						case 0:
							enterTargetSelect(1, true);
							return;
						case 1:
							performAttack(true);
							return;
						case 2:
							enterTargetSelect(1, false);
							return;
						case 3:
							performAttack(false);
							break;
						default:
							break;
					}
					return;
				}
				GameScreen.skillScroll = 0;
				GameScreen.selectedIndex = 0;
				gameScreen.actionCount--;
				MainMenuScreen.displayLines = null;
				GameScreen.queueDialog("灵力不够!", null);
				break;
			}
			case -4:
			case 54:
				// Left and right cycle the text of the selected skill
				// (MainMenuScreen.displayLines), wrapping at both ends.
				if (++MainMenuScreen.scrollIndex >= MainMenuScreen.displayLines.length)
				{
					MainMenuScreen.scrollIndex = 0;
					return;
				}
				break;
			case -3:
			case 52:
				if (--MainMenuScreen.scrollIndex < 0)
				{
					MainMenuScreen.scrollIndex = MainMenuScreen.displayLines.length - 1;
					return;
				}
				break;
			case -2:
			case 56:
				GameScreen.selectedIndex++;
				// The list shows four rows. Moving down from row 3 to 4 raises skillScroll to 1,
				// and the cursor is clamped to skillCount - 1.
				if (GameScreen.selectedIndex > 3 && GameScreen.selectedIndex < gameScreen.skillCount)
				{
					GameScreen.skillScroll++;
				}
				if (GameScreen.selectedIndex > gameScreen.skillCount - 1)
				{
					GameScreen.selectedIndex = gameScreen.skillCount - 1;
				}
				MainMenuScreen.displayLines = null;
				return;
			case -1:
			case 50:
				GameScreen.selectedIndex--;
				// Moving up scrolls back while the new index is 3 or more, which undoes the
				// scrolls made going down; the cursor stops at 0.
				if (GameScreen.selectedIndex >= 3)
				{
					GameScreen.skillScroll--;
				}
				if (GameScreen.selectedIndex < 0)
				{
					GameScreen.selectedIndex = 0;
				}
				MainMenuScreen.displayLines = null;
				return;
			default:
				break;
		}
	}

	/**
	 * Returns the first used slot whose id fits the requested kind. For the treasure label (宝物)
	 * the id must lie strictly between itemStart and itemEnd; for the skill label (技能) it must lie
	 * outside that range. With 20 and 40, id 25 is a treasure and id 5 a skill. With no match, or
	 * another label, it returns 0.
	 */
	private int findSkillIndex(String type, boolean fallback)
	{
		int max = gameScreen.hero.skillSlots.length;
		for (byte h = 0; h < max; h++)
		{
			if (gameScreen.hero.skillSlots[h][0] == -1)
			{
				continue;
			}
			if (type.equals("宝物"))
			{
				if (gameScreen.hero.skillSlots[h][0] > gameScreen.itemStart && gameScreen.hero.skillSlots[h][0] < gameScreen.itemEnd)
				{
					return h;
				}
				continue;
			}
			if (!type.equals("技能"))
			{
				continue;
			}
			if (gameScreen.hero.skillSlots[h][0] <= gameScreen.itemStart || gameScreen.hero.skillSlots[h][0] >= gameScreen.itemEnd)
			{
				return h;
			}
		}
		return 0;
	}

	/**
	 * The first scan only decides whether any unit is alive, has not acted and is free to act, and
	 * returns -1 when none is. The second scan picks the index, testing null, acted and the status
	 * block.
	 */
	private int findReadyIndex(Fighter[] units)
	{
		int alive = 0;
		for (int i = 0; i < units.length; i++)
		{
			if (units[i] == null || !units[i].alive || units[i].acted || !isActionable(units[i]))
			{
				continue;
			}
			alive++;
		}
		if (alive == 0)
		{
			return -1;
		}
		int index = -1;
		for (int i = 0; i < units.length; i++)
		{
			if (units[i] == null || units[i].acted || !isActionable(units[i]))
			{
				continue;
			}
			index = i;
			break;
		}
		return index;
	}

	/**
	 * Returns the first living unit. When none is alive it returns slot 0, which may be null or
	 * dead, so callers check the result again.
	 */
	private static Fighter firstAlive(Fighter[] units)
	{
		int idx = 0;
		for (int i = 0; i < units.length; i++)
		{
			if (units[i] == null || !units[i].alive)
			{
				continue;
			}
			idx = i;
			break;
		}
		return units[idx];
	}

	/**
	 * Repeats until findReadyIndex finds no enemy left to act, then calls endTurn and returns.
	 * Each pass picks an ally victim and queues one side 1 kind 1 hit from the next ready enemy,
	 * marking that enemy as acted so the loop ends.
	 */
	private void aiTurn()
	{
		// queues one attack per enemy until none of them can act any more
		while (true)
		{
			Fighter h = null;
			// Half of the time the victim is the ally with the lowest hp, where ties keep the
			// earlier slot and dead units count. Otherwise a random non-null ally is picked.
			if (GameUtil.nextRandom(GameScreen.random, 2) == 0)
			{
				// pick the weakest of the player's units
				Fighter[] allies = gameScreen.allies;
				for (int i = 0; i < allies.length; i++)
				{
					if (allies[i] == null)
					{
						continue;
					}
					if (h == null)
					{
						h = allies[i];
					}
					else if (h.hp <= allies[i].hp)
					{

					}
					else
					{
						h = allies[i];
					}
				}
			}
			else
			{
				while (h == null)
				{
					h = gameScreen.allies[GameUtil.nextRandom(GameScreen.random, gameScreen.allies.length)];
				}
			}
			gameScreen.hero = h;
			if (!gameScreen.hero.alive)
			{
				gameScreen.hero = firstAlive(gameScreen.allies);
			}
			// The victim is chosen before this check, so the final pass sets gameScreen.hero
			// without queueing anything.
			if (findReadyIndex(gameScreen.enemies) == -1)
			{
				endTurn(2);
				return;
			}
			Fighter[] enemies = gameScreen.enemies;
			int t;
			if ((t = findReadyIndex(enemies)) == -1)
			{
				for (int i = 0; i < enemies.length; i++)
				{
					if (enemies[i] != null && enemies[i].alive && !enemies[i].acted)
					{
						t = i;
						break;
					}
				}
			}
			gameScreen.target = enemies[t];
			// The victim's defensive figures come from computeStats, while the enemy's attack,
			// dodge and defense are read raw from its fields.
			int[] basicAttr = computeStats(gameScreen.hero);
			int p3 = basicAttr[0];
			int r3 = basicAttr[2];
			int s3 = basicAttr[3];
			int u3 = basicAttr[5];
			Fighter.typeCost(gameScreen.hero.kind);
			int w = gameScreen.target.attack;
			int targetDodge = gameScreen.target.dodge;
			int targetDefense = gameScreen.target.defense;
			BattleAction splitSkill = new BattleAction();
			int[] critical = new int[] { 1, 0 };
			splitSkill.targets = new Fighter[1];
			splitSkill.targets[0] = gameScreen.hero;
			gameScreen.target.acted = true;
			gameScreen.target.useAltSprite = false;
			Fighter.typeCost(gameScreen.target.kind);
			Fighter.typeCost(gameScreen.hero.kind);
			int[] calculate = calcAttackDamage(w, targetDodge, targetDefense, r3, s3, u3);
			// A random action index, bounded by the number of actions in the enemy's animation,
			// picks the attack pose, and poses 2 to 4 add 10%, 20% and 30%. A hit of 40 becomes
			// 44, 48 or 52; 1 and any other index leave it unchanged.
			switch (GameUtil.nextRandom(GameScreen.random, Animation.getActionCount(Fighter.cacheFor(gameScreen.target.kind, gameScreen))))
			{
				case 1:
					calculate[1] = calculate[1];
					gameScreen.target.altSlotsUsed = 1;
					break;
				case 2:
					calculate[1] += calculate[1] * 10 / 100;
					gameScreen.target.altSlotsUsed = 2;
					break;
				case 3:
					calculate[1] += calculate[1] * 20 / 100;
					gameScreen.target.altSlotsUsed = 3;
					break;
				case 4:
					calculate[1] += calculate[1] * 30 / 100;
					gameScreen.target.altSlotsUsed = 4;
					break;
				default:
					calculate[1] = calculate[1];
					gameScreen.target.altSlotsUsed = 1;
					break;
			}
			critical[1] = calculate[1];
			// Damage is capped at the victim's current hp.
			if (critical[1] > p3)
			{
				critical[1] = p3;
			}
			// calcAttackDamage returns 0 in result[0] for a critical hit.
			splitSkill.critical = calculate[0] == 0;
			splitSkill.kind = 1;
			splitSkill.side = 1;
			splitSkill.amount = -1 * critical[1];
			splitSkill.skillId = -1;
			splitSkill.skillLevel = -1;
			splitSkill.actor = gameScreen.target;
			gameScreen.target.acted = true;
			gameScreen.actionQueue.addElement(splitSkill);
		}
	}

	/**
	 * Takes one turn off the effect, then applies it by type: messages for sleep (3) and frozen
	 * (4, 55, 58), damage for 5, 52 and 63, healing for 6 and 61. Damage never takes hp below 1,
	 * so effects alone cannot kill. A floating number is shown only while turns stay at zero or
	 * above.
	 */
	private static void applyTurnEffect(GameScreen gameContext, Fighter actor, SkillEffect effect)
	{
		// Turns are taken off before the checks, so an effect created with 2 turns acts on two
		// ticks with 1 and 0 left, and applyStatusTicks removes it on the third, at -1.
		--effect.turns;
		switch (effect.effectType)
		{
			case 3:
				if (effect.turns >= 0)
				{
					gameContext.queueText(gameContext.describeItem(actor, true) + "继续睡眠中");
					return;
				}
				break;
			case 4:
			case 55:
			case 58:
				if (effect.turns >= 0)
				{
					gameContext.queueText(gameContext.describeItem(actor, true) + "继续冰冻中");
				}
				break;
			case 5:
			{
				// Type 5 divides max hp by 10 before applying the percentage: 255 max hp at 20
				// gives 25 * 20 / 10 = 50 damage.
				int t2 = -1 * (actor.baseHp / 10 * effect.percentValue / 10);
				actor.hp += t2;
				if (actor.hp <= 0)
				{
					actor.hp = 1;
				}
				// Floating numbers start with 30 frames, the range paintBattle's rise formula
				// covers.
				if (effect.turns >= 0)
				{
					FloatingNumber counter = new FloatingNumber();
					counter.framesLeft = 30;
					counter.amount = t2;
					actor.floatingNumbers.addElement(counter);
					return;
				}
				break;
			}
			case 6:
			case 61:
			{
				int healAmount;
				// Healing is capped twice, at the missing hp and again at max hp after adding, so
				// hp never passes baseHp.
				if ((healAmount = actor.baseHp * effect.percentValue / 100) > actor.baseHp - actor.hp)
				{
					healAmount = actor.baseHp - actor.hp;
				}
				actor.hp += healAmount;
				if (actor.hp > actor.baseHp)
				{
					actor.hp = actor.baseHp;
				}
				if (effect.turns >= 0)
				{
					FloatingNumber counter = new FloatingNumber();
					counter.framesLeft = 30;
					counter.amount = healAmount;
					actor.floatingNumbers.addElement(counter);
					return;
				}
				break;
			}
			case 52:
			{
				// Types 52 and 63 take a plain percentage of max hp: 200 at 15 gives 30.
				int q = -1 * (actor.baseHp * effect.percentValue / 100);
				actor.hp += q;
				if (actor.hp <= 0)
				{
					actor.hp = 1;
				}
				if (effect.turns >= 0)
				{
					FloatingNumber counter = new FloatingNumber();
					counter.framesLeft = 30;
					counter.amount = q;
					actor.floatingNumbers.addElement(counter);
					return;
				}
				break;
			}
			case 63:
			{
				int r = -1 * (actor.baseHp * effect.percentValue / 100);
				actor.hp += r;
				if (actor.hp <= 0)
				{
					actor.hp = 1;
				}
				if (effect.turns >= 0)
				{
					FloatingNumber counter = new FloatingNumber();
					counter.framesLeft = 30;
					counter.amount = r;
					actor.floatingNumbers.addElement(counter);
					return;
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Paints the party list used for swapping: a framed box with as many rows as fit in 80 pixels,
	 * a bobbing pointer on the selected unit, and arrows when rows are hidden above or below. An
	 * empty list shows a single "none" line.
	 */
	final void paintItemMenu(Graphics g)
	{
		int savedColor = g.getColor();
		g.setColor(255, 255, 255);
		int count = gameScreen.activeUnits.size();
		int boxWidth = MainCanvas.screenWidth - 20;
		int boxX = (MainCanvas.screenWidth - boxWidth) / 2;
		int boxY = (MainCanvas.screenHeight - 80) / 2;
		GameScreen.drawPanelBorder(g, boxX, boxY - 8, boxWidth, 90);
		if (count > 0)
		{
			int rowHeight = MainCanvas.defaultFont.getHeight();
			// With a 16-pixel font, 80 / 16 gives 5 visible rows.
			int visibleRows = 80 / rowHeight;
			int start;
			int end;
			if (GameScreen.selectedIndex < visibleRows)
			{
				start = 0;
				end = visibleRows + 0 < count ? visibleRows + 0 : count;
			}
			else
			{
				// Past the first page the window keeps the cursor on its last row. With 5 rows and
				// selectedIndex 7 it shows entries 3 to 7.
				start = GameScreen.selectedIndex - (visibleRows - 1);
				end = start + visibleRows < count ? start + visibleRows : count;
			}
			int drawY = boxY + 3;
			for (int i = start; i < end; i++)
			{
				Fighter entry = (Fighter) gameScreen.activeUnits.elementAt(i);
				if (GameScreen.selectedIndex == i)
				{
					Image imgCur = GameScreen.fingerIcon;
					// The pointer moves 0 or 3 pixels right, changing every 6 ticks.
					int curX = boxX + GameScreen.frameTick / 6 % 2 * 3;
					int curY = drawY + (rowHeight - GameScreen.fingerIcon.getHeight()) / 2;
					g.drawImage(imgCur, curX, curY, 0);
				}
				String text = gameScreen.describeItem(entry, true) + " LV:" + entry.level;
				int textX = boxX + 18;
				int textY = drawY;
				// Units that can be swapped in are drawn in white, the others in grey.
				// isTargetable is the same test handleItemMenu uses to offer the swap option.
				if (gameScreen.isTargetable(entry))
				{
					g.setColor(255, 255, 255);
					GameUtil.drawOutlinedText(g, text, textX, textY, 255, 255, 255, 21, 2, 52, MainCanvas.defaultFont, 0);
				}
				else
				{
					g.setColor(200, 200, 200);
					GameUtil.drawOutlinedText(g, text, textX, textY, 200, 200, 200, 21, 2, 52, MainCanvas.defaultFont, 0);
				}
				drawY += rowHeight;
			}
			if (start > 0)
			{
				GameUtil.drawTiledFrame(g, GameScreen.arrowImage, MainCanvas.screenWidth - 14 >> 1, boxY - 6 - (GameScreen.frameTick / 6 % 2 << 1), 14, 8, 0);
			}
			if (end < count)
			{
				GameUtil.drawTiledFrame(g, GameScreen.arrowImage, MainCanvas.screenWidth - 14 >> 1, boxY + 80 - (GameScreen.frameTick / 6 % 2 << 1), 14, 8, 1);
			}
		}
		else
		{
			String text = "无";
			int textWidth = MainCanvas.defaultFont.stringWidth(text);
			int textX = boxX;
			g.drawString(text, textX + ((boxWidth - textWidth) >> 1), boxY + 20, 0);
		}
		g.setColor(savedColor);
		GameScreen.drawArrows(g, true, true);
	}

	/**
	 * Paints the submenu opened from the party list as a centred box. Its width is the swap
	 * label's width plus 40 and its height is one font row per option plus 20. menuTab marks the
	 * highlighted option.
	 */
	final void paintSwapMenu(Graphics g2)
	{
		int rowHeight = MainCanvas.defaultFont.getHeight();
		String text = "更换出战";
		int ourBoxW = MainCanvas.defaultFont.stringWidth(text) + 40;
		int ourBoxH = rowHeight * gameScreen.subMenu.length + 20;
		int ourBoxX = MainCanvas.screenWidth - ourBoxW >> 1;
		int ourBoxY = MainCanvas.screenHeight - ourBoxH >> 1;
		String[] subMenu = gameScreen.subMenu;
		gameScreen.drawMenuList(g2, subMenu, ourBoxX, ourBoxY, ourBoxW, ourBoxH, GameScreen.menuTab);
		GameScreen.drawArrows(g2, true, true);
	}
}
