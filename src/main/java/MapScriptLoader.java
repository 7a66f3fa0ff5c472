/*
 * Reads per-map script text from "/maps/<n>rs", "/maps/<n>ss" and "/maps/<n>es" and applies it to
 * the shared GameScreen. Header tags set the level name, flags, weather, enemy spawn pool, enemy
 * level range and attack image path, and tagged blocks add roles, trigger areas, chests and
 * sprites. parseScript picks which phase blocks apply from the quests in screen.taskList and
 * screen.doneTaskList and hands each one to parseSceneBlocks. Event blocks then go through
 * parseRoleBehavior, parseEventSequence and createEvent, which turn "@eid=NAME|@key=value" text
 * into event objects grouped into behaviour vectors on a unit found by findObject. Values end at
 * CRLF, "|" or "#", so those separators must sit exactly where each parser looks for them.
 */
import java.util.Vector;

public final class MapScriptLoader {
	/**
	 * The screen that every parser reads quest lists and removal records from, and writes parsed
	 * state, units and events into; it is set once by the constructor.
	 */
	GameScreen screen;

	public MapScriptLoader(GameScreen screen) {
		this.screen = screen;
	}

	/**
	 * Reads "/maps/<i>rs" through GameScreen.canvas.readText, so i=7 gives "/maps/7rs". A null or
	 * empty result means the map has no such script, and nothing on the screen is changed.
	 * System.gc runs on both paths after the text is read.
	 */
	final void loadRoleScript(int i) {
		String s;
		if ((s = GameScreen.canvas.readText((new StringBuffer()).append(
				"/maps/").append(i).append("rs").toString())) == null
				|| s.equals("")) {
			System.gc();
			return;
		} else {
			// The whole text is parsed in one pass, so header tags take effect wherever they
			// appear, not only at the top.
			parseScript(s);
			System.gc();
			return;
		}
	}

	/**
	 * Each header tag is found by its first occurrence from index 0, so later duplicates are
	 * ignored and tag order in the file does not matter. Phase blocks are then applied in a fixed
	 * order: the all-phase block, blocks for quests not yet taken, blocks for current quests, then
	 * blocks for done quests. Each applied block adds elements, so enemyPool, hitBoxes and chests
	 * gain duplicate entries if the same script is parsed twice on one screen.
	 */
	private void parseScript(String s) {
		int j;
		// The value runs from just after the first "=" following the tag to the next CRLF, so
		// "@name=Forest\r\n" gives "Forest". A value on the final line needs a trailing CRLF as
		// well; without one the end index is -1 and substring throws.
		if ((j = s.indexOf("@name", 0)) != -1) {
			int k = s.indexOf("=", j);
			int lineEnd = s.indexOf("\r\n", k);
			screen.levelText = s.substring(k + 1, lineEnd);
		}
		// Presence anywhere is enough and no value is read. Absence does not reset a flag already
		// set on the screen.
		if (s.indexOf("@noAttack", 0) != -1)
			screen.noAttack = true;
		if (s.indexOf("@shadowScreen", 0) != -1)
			screen.shadowScreen = true;
		// The number after "=" goes to screen.initParticles with a null second argument.
		// Non-numeric text makes Integer.parseInt throw, which stops the rest of the parse.
		if ((j = s.indexOf("@weather=", 0)) != -1) {
			int k = s.indexOf("=", j);
			int lineEnd = s.indexOf("\r\n", k);
			String weather = s.substring(k + 1, lineEnd);
			screen.initParticles(Integer.parseInt(weather), null);
		}
		// The enemy data is everything after the first "|" on the "@appearEnemy" line, trimmed. It
		// holds "@maxCount=N|", "@mID=list|" and "@level=..." in any order. maxCount and mID need
		// a "|" after their values, while level may end the line.
		if ((j = s.indexOf("@appearEnemy", 0)) != -1) {
			int bar = s.indexOf("|", j);
			int lineEnd = s.indexOf("\r\n", bar);
			String enemy = s.substring(bar + 1, lineEnd).trim();
			int k = enemy.indexOf("=", enemy.indexOf("@maxCount=", 0));
			screen.maxEnemyCount = Integer.parseInt(enemy.substring(k + 1,
					enemy.indexOf("|", k)));
			// The spawn list is comma-separated, and each entry has the form parseSpawnEntry
			// expects. Entries contain "&", "#" and "=" but never "," or "|".
			k = enemy.indexOf("=", enemy.indexOf("@mID=", 0));
			String ids = enemy.substring(k + 1, enemy.indexOf("|", k));
			int start = 0;
			int comma;
			// Each piece before a comma becomes one EnemySpawn appended to screen.enemyPool,
			// keeping the file's order.
			for (comma = ids.indexOf(",", start); comma != -1; comma = ids
					.indexOf(",", start)) {
				EnemySpawn frame = parseSpawnEntry(ids.substring(start, comma));
				screen.enemyPool.addElement(frame);
				start = comma + 1;
			}

			// The loop can only end with comma at -1, so this branch runs every time and adds the
			// text after the last comma. "a,b" therefore yields a then b, and a list with no comma
			// yields a single entry.
			if (comma == -1) {
				EnemySpawn frame = parseSpawnEntry(ids.substring(start, ids
						.length()));
				screen.enemyPool.addElement(frame);
			}
			// If the level list has no closing "|", it runs to the end of the enemy data.
			k = enemy.indexOf("=", enemy.indexOf("@level", 0));
			int levelEnd;
			if ((levelEnd = enemy.indexOf("|", k)) == -1)
				levelEnd = enemy.length();
			String levels = enemy.substring(k + 1, levelEnd);
			int from = 0;
			int sep = levels.indexOf(",", from);
			// Every comma-separated value except the last is written to minEnemyLevel in turn, so
			// only the next-to-last one survives; the last value goes to maxEnemyLevel. "3,8" sets
			// min 3 and max 8. "2,5,9" ends with min 5 and max 9. A single "7" sets only max to 7
			// and leaves min as it was.
			while (sep != -1) {
				String level = levels.substring(from, sep);
				from = sep + 1;
				sep = levels.indexOf(",", from);
				screen.minEnemyLevel = Integer.parseInt(level);
			}
			if (sep == -1)
				screen.maxEnemyLevel = Integer.parseInt(levels.substring(from,
						levels.length()));
		}
		// Stored as raw text up to the CRLF.
		if ((j = s.indexOf("@attackPath=", 0)) != -1) {
			int k = s.indexOf("=", j);
			int lineEnd = s.indexOf("\r\n", k);
			screen.attackImagePath = s.substring(k + 1, lineEnd);
		}
		// The block body starts at lineEnd + 1, which is the "\n" of the CRLF after the tag. trim
		// removes that character along with whitespace before "@phaseEnd". This block applies on
		// every load regardless of quest state. A missing "@phaseEnd" makes phaseEnd -1, and
		// substring throws.
		if ((j = s.indexOf("@phaseAllStart", 0)) != -1) {
			int lineEnd = s.indexOf("\r\n", j);
			int phaseEnd = s.indexOf("@phaseEnd", lineEnd);
			parseSceneBlocks(s.substring(lineEnd + 1, phaseEnd).trim());
		}
		// For each quest id from Quest.getIds that is neither current nor done, the
		// "@phase<id>UnGetStart" block is applied; id 12 looks for "@phase12UnGetStart".
		// isTaskRegistered is checked first, so the text search is skipped for known quests.
		int[] taskIds = Quest.getIds();
		for (int i = 0; i < taskIds.length; i++)
			if (!isTaskRegistered(taskIds[i])
					&& (j = s.indexOf((new StringBuffer()).append("@phase")
							.append(taskIds[i]).append("UnGetStart")
							.toString(), 0)) != -1) {
				int lineEnd = s.indexOf("\r\n", j);
				int phaseEnd = s.indexOf("@phaseEnd", lineEnd);
				parseSceneBlocks(s.substring(lineEnd + 1, phaseEnd).trim());
			}

		int size;
		Quest task;
		String state;
		// Current quests are walked from the last added to the first, so their blocks are parsed,
		// and their units appended, in that reverse order. The state word is "AllFinish" when
		// finished and allFinished are both set, "Finish" when only finished is set, and
		// "UnFinish" otherwise. Quest 4, finished but not all-finished, selects
		// "@phase4FinishStart".
		if ((size = screen.taskList.size()) > 0) {
			for (int i = size - 1; i >= 0; i--) {
				task = (Quest) screen.taskList.elementAt(i);
				if (task.finished && task.allFinished)
					state = "AllFinish";
				else if (task.finished)
					state = "Finish";
				else
					state = "UnFinish";
				if ((j = s.indexOf((new StringBuffer()).append("@phase")
						.append(task.id).append(state).append("Start")
						.toString(), 0)) != -1) {
					int lineEnd = s.indexOf("\r\n", j);
					int phaseEnd = s.indexOf("@phaseEnd", lineEnd);
					parseSceneBlocks(s.substring(lineEnd + 1, phaseEnd).trim());
				}
			}
		}
		// Done quests use the same state words and the same reverse order. When both flags are
		// set, a second block "@phase<id>FinishAndAllFinishStart" is applied after the "AllFinish"
		// one, so a single done quest can add two blocks.
		for (int i = screen.doneTaskList.size() - 1; i >= 0; i--) {
			task = (Quest) screen.doneTaskList.elementAt(i);
			if (task.finished && task.allFinished)
				state = "AllFinish";
			else if (task.finished)
				state = "Finish";
			else
				state = "UnFinish";
			if ((j = s.indexOf((new StringBuffer()).append("@phase").append(
					task.id).append(state).append("Start").toString(), 0)) != -1) {
				int lineEnd = s.indexOf("\r\n", j);
				int phaseEnd = s.indexOf("@phaseEnd", lineEnd);
				parseSceneBlocks(s.substring(lineEnd + 1, phaseEnd).trim());
			}
			if (task.finished && task.allFinished
					&& (j = s.indexOf((new StringBuffer()).append("@phase")
							.append(task.id).append("FinishAndAllFinish")
							.append("Start").toString(), 0)) != -1) {
				int lineEnd = s.indexOf("\r\n", j);
				int phaseEnd = s.indexOf("@phaseEnd", lineEnd);
				parseSceneBlocks(s.substring(lineEnd + 1, phaseEnd).trim());
			}
		}

	}

	/**
	 * Same flow as loadRoleScript with the suffix "ss", as in "/maps/7ss". The text goes through
	 * the same parseScript, so any tag is accepted here too.
	 */
	final void loadSceneScript(int i) {
		String s;
		if ((s = GameScreen.canvas.readText((new StringBuffer()).append(
				"/maps/").append(i).append("ss").toString())) == null
				|| s.equals("")) {
			System.gc();
			return;
		} else {
			parseScript(s);
			System.gc();
			return;
		}
	}

	/**
	 * Same flow as loadRoleScript with the suffix "es", as in "/maps/7es".
	 */
	final void loadEventScript(int i) {
		String s;
		if ((s = GameScreen.canvas.readText((new StringBuffer()).append(
				"/maps/").append(i).append("es").toString())) == null
				|| s.equals("")) {
			System.gc();
			return;
		} else {
			parseScript(s);
			System.gc();
			return;
		}
	}

	/**
	 * Sections are processed in a fixed order: roles, role events, areas, area events, boxes,
	 * sprites. This order lets event blocks find roles and areas built earlier in the same phase.
	 * Each loop pairs a start tag with the next matching end tag and resumes searching after that
	 * end. An unclosed start tag gives an end of -1, and substring throws. blockEnd is shared by
	 * all loops, but each loop assigns it before its update expression reads it.
	 */
	private void parseSceneBlocks(String script) {
		// This only ever clears screen.relive; a phase without the tag leaves it unchanged.
		if (script.indexOf("@unRelive", 0) != -1)
			screen.relive = false;
		int blockEnd;
		for (int j = script.indexOf("@roleStart", 0); j != -1; j = script
				.indexOf("@roleStart", blockEnd)) {
			blockEnd = script.indexOf("@roleEnd", j);
			// The block drops the leading "@" of the start tag and stops just before the end tag.
			String block = script.substring(j + 1, blockEnd);
			int objId = 0;
			int x = 0;
			int y = 0;
			int p;
			// objID is optional and defaults to 0. The lowercase "@id" search below does not match
			// "@objID" because the case differs.
			if ((p = block.indexOf("@objID", 0)) != -1) {
				int objEq = block.indexOf("=", p);
				objId = Integer.parseInt(block.substring(objEq + 1, block
						.indexOf("\r\n", objEq)));
			}
			// A role block without "@id" produces no unit at all. x and y default to 0 when
			// absent. Each key is found by its first occurrence in the block, so "@x" also matches
			// any longer tag beginning with "@x" that comes first.
			if ((p = block.indexOf("@id", 0)) != -1) {
				int idEq = block.indexOf("=", p);
				int id = Integer.parseInt(block.substring(idEq + 1, block
						.indexOf("\r\n", idEq)));
				if ((p = block.indexOf("@x", 0)) != -1) {
					int xEq = block.indexOf("=", p);
					x = Integer.parseInt(block.substring(xEq + 1, block
							.indexOf("\r\n", xEq)));
				}
				if ((p = block.indexOf("@y", 0)) != -1) {
					int yEq = block.indexOf("=", p);
					y = Integer.parseInt(block.substring(yEq + 1, block
							.indexOf("\r\n", yEq)));
				}
				// Script coordinates are converted by GameScreen.toPixelX and toPixelY. The speed
				// is screen.moveSpeed multiplied by GameScreen.difficulty, both read at parse
				// time.
				Role role = new Role(screen,
						GameScreen.toPixelX(x),
						GameScreen.toPixelY(y), 0, screen.moveSpeed
								* GameScreen.difficulty, objId, id, 1);
				// The walk data has the form "@speed=S|...=P". S is read up to the "|", and P is
				// whatever follows the next "=" up to the CRLF, whatever its key. "@walk
				// @speed=2|@period=30" gives walkSpeed 2 and stepPeriod 30, and motion is set to
				// 1.
				if ((p = block.indexOf("@walk", 0)) != -1) {
					int speedEq = block.indexOf("=", block.indexOf("@speed", p));
					int bar = block.indexOf("|", speedEq);
					role.walkSpeed = Integer.parseInt(block.substring(speedEq + 1,
							bar));
					int periodEq = block.indexOf("=", bar);
					int period = Integer.parseInt(block.substring(periodEq + 1,
							block.indexOf("\r\n", periodEq)));
					role.motion = 1;
					role.stepPeriod = period;
				}
				// Direction words map to facing values: up 0, down 2, left -1, right 1. Any other
				// word leaves the facing the constructor gave, and a block with no "@dir" sets 0.
				if ((p = block.indexOf("@dir", 0)) != -1) {
					int dirEq = block.indexOf("=", p);
					String dir = block.substring(dirEq + 1, block.indexOf(
							"\r\n", dirEq));
					if (dir.equals("up"))
						role.facing = 0;
					else if (dir.equals("down"))
						role.facing = 2;
					else if (dir.equals("left"))
						role.facing = -1;
					else if (dir.equals("right"))
						role.facing = 1;
				} else {
					role.facing = 0;
				}
				// Removal is checked per role id globally, then per role id on
				// screen.currentMapId. A removed role is still added to actors with its flag set,
				// not dropped.
				if (screen.isRoleRemoved(role.roleId))
					role.removed = true;
				if (screen.isRoleRemovedOnMap(role.roleId, screen.currentMapId))
					role.removedOnMap = true;
				// Role.animateWalk runs before the role is added. appendUnit returns the array
				// that replaces screen.actors, and that array is what findObject searches for kind
				// 16.
				Role.animateWalk(role);
				screen.actors = GameScreen.appendUnit(screen.actors, role, true);
			}
		}

		// Role event blocks are bound with kind 16, so their "@id" resolves to the player (id 1)
		// or to a unit in screen.actors.
		for (int j = script.indexOf("@roleEventStart", 0); j != -1; j = script
				.indexOf("@roleEventStart", blockEnd)) {
			blockEnd = script.indexOf("@roleEventEnd", j);
			parseRoleBehavior(script.substring(j + 1, blockEnd), 16);
		}

		for (int j = script.indexOf("@areaStart", 0); j != -1; j = script
				.indexOf("@areaStart", blockEnd)) {
			blockEnd = script.indexOf("@areaEnd", j);
			String block = script.substring(j + 1, blockEnd);
			int objId = 0;
			int x = 0;
			int y = 0;
			int w = 0;
			int h = 0;
			int p;
			if ((p = block.indexOf("@objID", 0)) != -1) {
				int objEq = block.indexOf("=", p);
				objId = Integer.parseInt(block.substring(objEq + 1, block
						.indexOf("\r\n", objEq)));
			}
			// As with roles, an area without "@id" is skipped entirely.
			if ((p = block.indexOf("@id", 0)) != -1) {
				int idEq = block.indexOf("=", p);
				int id = Integer.parseInt(block.substring(idEq + 1, block
						.indexOf("\r\n", idEq)));
				// This key has no "@". When the quest named by noTaskID is current or done, the
				// area is not built. continue jumps to the loop update, which searches from this
				// block's end, so later areas are still read.
				if ((p = block.indexOf("noTaskID", 0)) != -1) {
					int unRegId = block.indexOf("=", p);
					String unRegIdStr = block.substring(unRegId + 1, block
							.indexOf("\r\n", unRegId));
					if (isTaskRegistered(Integer.parseInt(unRegIdStr)))
						continue;
				}
				if ((p = block.indexOf("@x", 0)) != -1) {
					int xEq = block.indexOf("=", p);
					x = Integer.parseInt(block.substring(xEq + 1, block
							.indexOf("\r\n", xEq)));
				}
				if ((p = block.indexOf("@y", 0)) != -1) {
					int yEq = block.indexOf("=", p);
					y = Integer.parseInt(block.substring(yEq + 1, block
							.indexOf("\r\n", yEq)));
				}
				if ((p = block.indexOf("@width", 0)) != -1) {
					int wEq = block.indexOf("=", p);
					w = Integer.parseInt(block.substring(wEq + 1, block
							.indexOf("\r\n", wEq)));
				}
				if ((p = block.indexOf("@height", 0)) != -1) {
					int hEq = block.indexOf("=", p);
					h = Integer.parseInt(block.substring(hEq + 1, block
							.indexOf("\r\n", hEq)));
				}
				// The direction is kept as text: up "0", down "2", left "-1", right "1". Any other
				// word is passed through unchanged, and a block with no "@dir" gives "".
				int d = block.indexOf("@dir", 0);
				String dir = "";
				if (d != -1) {
					int dirEq = block.indexOf("=", d);
					if ((dir = block.substring(dirEq + 1, block.indexOf("\r\n",
							dirEq))).equals("up"))
						dir = "0";
					else if (dir.equals("down"))
						dir = "2";
					else if (dir.equals("left"))
						dir = "-1";
					else if (dir.equals("right"))
						dir = "1";
				}
				// x and y are converted to pixels, while width and height are multiplied by
				// TileMap.tileWidth and tileHeight; "@width=3" gives an area 3 * tileWidth pixels
				// wide. The area goes into screen.hitBoxes, which findObject searches for kind 50.
				TriggerArea area = new TriggerArea(
						screen,
						GameScreen.toPixelX(x),
						GameScreen.toPixelY(y),
						w * TileMap.tileWidth,
						h * TileMap.tileHeight, objId, id, 50, dir);
				screen.hitBoxes.addElement(area);
			}
		}

		// Area event blocks use kind 50, so their "@id" is looked up only among screen.hitBoxes.
		for (int j = script.indexOf("@areaEventStart", 0); j != -1; j = script
				.indexOf("@areaEventStart", blockEnd)) {
			blockEnd = script.indexOf("@areaEventEnd", j);
			parseRoleBehavior(script.substring(j + 1, blockEnd), 50);
		}

		for (int j = script.indexOf("@boxStart", 0); j != -1; j = script
				.indexOf("@boxStart", blockEnd)) {
			blockEnd = script.indexOf("@boxEnd", j);
			String block = script.substring(j + 1, blockEnd);
			// "@boxID" is read first because, together with screen.status, it decides whether the
			// rest of the block is parsed at all.
			int boxEq = block.indexOf("=", block.indexOf("@boxID", 0));
			int boxId = Integer.parseInt(block.substring(boxEq + 1, block
					.indexOf("\r\n", boxEq)));
			// boxes already opened are recorded as "*id&" in the status string
			if (screen.status.indexOf((new StringBuffer()).append("*")
					.append(boxId).append("&").toString()) == -1) {
				// Items are listed as "id&count," pairs, and an entry is read only when a comma
				// follows it. "5&1,7&2," gives the pairs (5,1) and (7,2), while in "5&1,7&2" the
				// text after the last comma is not read.
				int itemStart = block.indexOf("=", block.indexOf("@item", 0));
				String itemStr = block.substring(itemStart + 1, block.indexOf(
						"\r\n", itemStart));
				Vector items = new Vector();
				int prev = 0;
				for (int idx = itemStr.indexOf(",", 0); idx != -1; idx = itemStr
						.indexOf(",", prev)) {
					String entry = itemStr.substring(prev, idx);
					int[] pair = new int[2];
					int amp = entry.indexOf("&", 0);
					pair[0] = Integer.parseInt(entry.substring(0, amp));
					pair[1] = Integer.parseInt(entry.substring(amp + 1, entry
							.length()));
					items.addElement(pair);
					prev = idx + 1;
				}

				// copyInto fills the rows with the parsed pair arrays in list order. An item value
				// with no commas gives zero rows.
				int[][] info = new int[items.size()][2];
				items.copyInto(info);
				// money, type, x and y are all required and must be numeric. type is passed to
				// createChest as its seqCount argument, and the direction argument is fixed at -1.
				int moneyStart = block.indexOf("=", block.indexOf("@money", 0));
				int money = Integer.parseInt(block.substring(moneyStart + 1,
						block.indexOf("\r\n", moneyStart)));
				int typeStart = block.indexOf("=", block.indexOf("@type", 0));
				int type = Integer.parseInt(block.substring(typeStart + 1,
						block.indexOf("\r\n", typeStart)));
				int xStart = block.indexOf("=", block.indexOf("@x", 0));
				int x = Integer.parseInt(block.substring(xStart + 1, block
						.indexOf("\r\n", xStart)));
				int yStart = block.indexOf("=", block.indexOf("@y", 0));
				int y = Integer.parseInt(block.substring(yStart + 1, block
						.indexOf("\r\n", yStart)));
				block.indexOf("@level", 0);
				Chest box = createChest(
						info,
						boxId,
						GameScreen.toPixelX(x),
						GameScreen.toPixelY(y), -1,
						type, money);
				// Only boxes missing from screen.status reach screen.chests, so reloading a map
				// after a box is recorded there does not bring the box back.
				screen.chests.addElement(box);
			}
		}

		// Sprites are parsed like roles but without walk, direction or removal tags. Their facing
		// is always 0, and they go into screen.units with appendUnit's flag false, so findObject
		// never returns them.
		for (int j = script.indexOf("@spriteStart", 0); j != -1; j = script
				.indexOf("@spriteStart", blockEnd)) {
			blockEnd = script.indexOf("@spriteEnd", j);
			String block = script.substring(j + 1, blockEnd);
			int objId = 0;
			int x = 0;
			int y = 0;
			int p;
			if ((p = block.indexOf("@objID", 0)) != -1) {
				int objEq = block.indexOf("=", p);
				objId = Integer.parseInt(block.substring(objEq + 1, block
						.indexOf("\r\n", objEq)));
			}
			if ((p = block.indexOf("@id", 0)) != -1) {
				int idEq = block.indexOf("=", p);
				int id = Integer.parseInt(block.substring(idEq + 1, block
						.indexOf("\r\n", idEq)));
				if ((p = block.indexOf("@x", 0)) != -1) {
					int xEq = block.indexOf("=", p);
					x = Integer.parseInt(block.substring(xEq + 1, block
							.indexOf("\r\n", xEq)));
				}
				if ((p = block.indexOf("@y", 0)) != -1) {
					int yEq = block.indexOf("=", p);
					y = Integer.parseInt(block.substring(yEq + 1, block
							.indexOf("\r\n", yEq)));
				}
				Role role = new Role(screen,
						GameScreen.toPixelX(x),
						GameScreen.toPixelY(y), 0, screen.moveSpeed
								* GameScreen.difficulty, objId, id, 1);
				role.facing = 0;
				screen.units = GameScreen.appendUnit(screen.units, role,
						false);
			}
		}

	}

	/**
	 * Looks up a unit by role id in the list chosen by kind. For kind 16, role id 1 is the player
	 * and other ids are searched in screen.actors; kind 50 searches screen.hitBoxes. The first
	 * unit with a matching roleId wins. Any other kind, or no match, gives null; findObject(5, 50)
	 * with no area 5 returns null.
	 */
	final Unit findObject(int roleId, int kind) {
		if (kind == 16) {
			if (roleId == 1)
				return screen.player;
			if (screen.actors != null && screen.actors.length > 0) {
				for (int i = 0; i < screen.actors.length; i++) {
					Unit unit = screen.actors[i];
					if (unit.roleId == roleId)
						return unit;
				}

			}
		} else if (kind == 50) {
			int j;
			if ((j = screen.hitBoxes.size()) > 0) {
				for (int i = 0; i < j; i++) {
					Unit unit = (Unit) screen.hitBoxes.elementAt(i);
					if (unit.roleId == roleId)
						return unit;
				}

			}
		}
		return null;
	}

	/**
	 * Reports whether a quest with id i is in screen.taskList or, failing that, in
	 * screen.doneTaskList. The first match stops each scan, so duplicate quests do not change the
	 * result.
	 */
	private boolean isTaskRegistered(int i) {
		boolean flag = false;
		int j = screen.taskList.size();
		for (int k = 0; k < j; k++) {
			Quest task = (Quest) screen.taskList.elementAt(k);
			if (task.id == i) {
				flag = true;
				break;
			}
		}

		if (flag)
			return flag;
		j = screen.doneTaskList.size();
		for (int l = 0; l < j; l++) {
			Quest task = (Quest) screen.doneTaskList.elementAt(l);
			if (task.id == i) {
				flag = true;
				break;
			}
		}

		return flag;
	}

	private void parseRoleBehavior(String s, int i) {
		int j;
		if ((j = s.indexOf("@id", 0)) != -1) {
			int k = s.indexOf("=", j);
			int id = Integer.parseInt(s.substring(k + 1, s.indexOf("\r\n", k)));
			// As for areas, this key has no "@". A current or done quest with that id makes the
			// whole block produce no behaviours.
			if ((j = s.indexOf("noTaskID", 0)) != -1) {
				int unRegId = s.indexOf("=", j);
				String unRegIdStr = s.substring(unRegId + 1, s.indexOf(
						"\r\n", unRegId));
				if (isTaskRegistered(Integer.parseInt(unRegIdStr)))
					return;
			}
			// The target must already exist when this runs: the player for id 1, or a role or area
			// built earlier.
			Unit unit = findObject(id, i);
			int start = s.indexOf("@beS", 0);
			Vector vector = null;
			while (start != -1) {
				int end = s.indexOf("@beE", start);
				// The section text excludes "@beE" and starts at "@beS", so the "@beS" line itself
				// is inside it.
				String beBlock = s.substring(start, end);
				// The behaviour id is searched in the whole block starting from this section's
				// start, so "@beid" has to appear within the section.
				int beEq = s.indexOf("=", s.indexOf("@beid", start));
				int beId = Integer.parseInt(s.substring(beEq + 1, s.indexOf(
						"\r\n", beEq)));
				// A behaviour the screen has marked deleted is left out entirely, and no group is
				// added for it.
				if (!screen.isBehaviourDeleted(beId)) {
					int auto = beBlock.indexOf("@auto", 0);
					int eid = beBlock.indexOf("@eid", 0);
					Vector group = new Vector();
					group.addElement((new StringBuffer()).append("").append(beId).toString());
					if (auto != -1)
						group.addElement("1");
					else
						group.addElement("0");
					if (beBlock.indexOf("@atattack", 0) != -1)
						group.addElement("1");
					else
						group.addElement("0");
					int hint;
					if ((hint = beBlock.indexOf("@imgHint=", 0)) != -1) {
						int hintEnd = beBlock.indexOf("\r\n", hint);
						group.addElement(beBlock.substring(beBlock.indexOf("=",
								hint) + 1, hintEnd));
					} else {
						group.addElement("0");
					}
					int lineEnd;
					// Each "@eid" line runs to its CRLF and is parsed as one sequence, and the
					// next search starts at that CRLF. Several "@eid" entries on one line
					// therefore become one group, while separate lines become separate groups.
					for (; eid != -1; eid = beBlock.indexOf("@eid", lineEnd)) {
						lineEnd = beBlock.indexOf("\r\n", eid);
						parseEventSequence(beBlock.substring(eid, lineEnd),
								group, unit);
					}

					vector = group;
				}
				start = s.indexOf("@beS", end);
				// Every non-deleted section is added, because its group always holds at least four
				// strings. Resetting vector to null keeps a deleted section from re-adding the
				// previous group.
				if (vector != null && vector.size() > 0)
					unit.addGroup(vector);
				vector = null;
			}

			// Once all sections are added, the unit's command queue is replaced by whatever
			// screen.findUnlocked selects from unit.groups.
			Vector queue = screen.findUnlocked(unit.groups);
			unit.cmdQueue = queue;
		}
	}

	private ScriptEvent createEvent(String s, Unit unit) {
		ScriptEvent event = null;
		String bid = "";
		int eq = s.indexOf("=", s.indexOf("@eid", 0));
		int end = s.indexOf("|", eq);
		if (end == -1)
			end = s.length();
		else
			bid = s.substring(eq + 1, s.length());
		String name = s.substring(eq + 1, end);
		if (name.equals("MOVIE_ON"))
			event = new ScriptEvent(1);
		else if (name.equals("MOVIE_OFF"))
			event = new ScriptEvent(2);
		else if (name.equals("GOTO_NORMALFIGHT_EVENT"))
			event = new ScriptEvent(105);
		else if (name.equals("AUTOHINT_EVENT")) {
			// The hint text is everything after the first "=" in bid. That "=" belongs to the
			// first key, since the event name holds none, so "AUTOHINT_EVENT|@str=Go north" gives
			// "Go north".
			String text = bid.substring(bid.indexOf("=", 0) + 1,
					bid.length());
			event = new Command(5, text, null);
		} else if (name.equals("EFFECT_POET_EVENT")) {
			// Fields are read in order. "@str=" runs up to a "|", "@path=" after it runs up to the
			// next "|", and the "@speed=" value runs to the end, so speed must come last.
			eq = bid.indexOf("=", bid.indexOf("@str=", 0));
			end = bid.indexOf("|", eq);
			String text = bid.substring(eq + 1, end);
			int pathEq = bid.indexOf("=", bid.indexOf("@path=", end));
			String path = bid.substring(pathEq + 1, bid.indexOf("|", pathEq));
			int speed = Integer.parseInt(bid.substring(bid.indexOf("=", bid
					.indexOf("@speed=", pathEq)) + 1, bid.length()));
			event = new Command(69, text, path, speed);
		} else if (name.equals("ADDFRIEND_EVENT")) {
			// The friend value ends at "|", and the "@count=" value runs to the end of bid; both
			// must be numeric.
			eq = bid.indexOf("=", bid.indexOf("@a=", 0));
			end = bid.indexOf("|", eq);
			String friend = bid.substring(eq + 1, end);
			String count = bid.substring(bid.indexOf("=", bid.indexOf(
					"@count=", end)) + 1, bid.length());
			event = new Task(100, Integer.parseInt(friend),
					Integer.parseInt(count));
		} else if (name.equals("ADDXIUWEI_EVENT")) {
			String value = bid.substring(bid.indexOf("=", bid.indexOf("@a=",
					0)) + 1, bid.length());
			event = new Task(101, Integer.parseInt(value));
		} else if (name.equals("GETKEY_EVENT")) {
			bid.indexOf("@keycode", 0);
			// eq is the first "=" in bid, so the key code must be the first field and end with
			// "|". The text is everything after the "@str=" that follows it, skipping those five
			// characters.
			eq = bid.indexOf("=");
			int keyCode = Integer.parseInt(bid.substring(eq + 1, bid.indexOf(
					"|", eq)));
			String text = bid.substring(bid.indexOf("@str=", eq) + 5,
					bid.length());
			event = new Command(108, text, keyCode);
		} else if (name.equals("NIAOCG_EVENT")) {
			String value = bid.substring(bid.indexOf("=", bid.indexOf("@a=",
					0)) + 1, bid.length());
			event = new Task(102, Integer.parseInt(value));
		} else if (name.equals("SET_MONSTER_ITEM_ARRAY")) {
			eq = bid.indexOf("=", bid.indexOf("@mID=", 0));
			// The item list after "@item=" is passed on as raw text, unparsed.
			String mid = bid.substring(eq + 1, bid.indexOf("|", eq));
			String items = bid.substring(bid.indexOf("=", bid.indexOf(
					"@item=", eq)) + 1, bid.length());
			event = new Command(68, Integer.parseInt(mid), items);
		} else if (name.equals("PLAY_BOMB_CG"))
			event = new ScriptEvent(99);
		else if (name.equals("PLAY_BOMB_CG_END"))
			event = new ScriptEvent(103);
		else if (name.equals("CHANGEHEAD_EVENT")) {
			eq = bid.indexOf("=", bid.indexOf("@mID=", 0));
			String mid = bid.substring(eq + 1, bid.indexOf("|", eq));
			String path = bid.substring(bid.indexOf("=", bid.indexOf(
					"@path=", eq)) + 1, bid.length());
			// The head change targets the role found by the "@mID" value, or the player for id 1.
			event = new Command(67, path, findObject(Integer.parseInt(mid), 16));
		} else if (name.equals("CHANGEMAPMAN_EVENT")) {
			eq = bid.indexOf("=", bid.indexOf("@mID=", 0));
			int mid = Integer.parseInt(bid.substring(eq + 1, bid.indexOf("|",
					eq)));
			// The search for "|@mapManID=" includes the leading "|", so that key must follow
			// another field.
			String mapManId = bid.substring(bid.indexOf("=", bid.indexOf(
					"|@mapManID=", eq)) + 1, bid.length());
			event = new Task(66, Integer.parseInt(mapManId),
					findObject(mid, 16));
		} else if (name.equals("BAOZHOGN_EVENT")) {
			String path = bid.substring(bid.indexOf("=", bid.indexOf(
					"@path=", 0)) + 1, bid.length());
			event = new Command(65, path, null);
		} else if (name.equals("WEATHER_STOP_EVENT"))
			event = new ScriptEvent(64);
		else if (name.equals("WEATHER_START_EVENT")) {
			int weather = Integer.parseInt(bid.substring(bid.indexOf("=", bid
					.indexOf("@a=", 0)) + 1, bid.length()));
			event = new Task(63, weather);
		} else if (name.equals("FLASH_SCREEN_EVENT"))
			event = new ScriptEvent(10);
		else if (name.equals("SHINE_EVENT")) {
			// The role id after "@mID" runs to the end of bid, so it must be the last field.
			// SHINE, TELEPORT and THRILL differ only in their codes: 59, 94 and 95.
			Unit target = findObject(Integer.parseInt(bid.substring(bid
					.indexOf("=", bid.indexOf("@mID", 0)) + 1, bid.length())),
					16);
			event = new Task(59, 0, target);
		} else if (name.equals("TELEPORT_EVENT")) {
			Unit target = findObject(Integer.parseInt(bid.substring(bid
					.indexOf("=", bid.indexOf("@mID", 0)) + 1, bid.length())),
					16);
			event = new Task(94, 0, target);
		} else if (name.equals("THRILL_EVENT")) {
			Unit target = findObject(Integer.parseInt(bid.substring(bid
					.indexOf("=", bid.indexOf("@mID", 0)) + 1, bid.length())),
					16);
			event = new Task(95, 0, target);
		} else if (name.equals("SET_MANISCANSEE_EVENT")) {
			eq = bid.indexOf("=", bid.indexOf("@mID=", 0));
			Unit target = findObject(Integer.parseInt(bid.substring(eq + 1,
					bid.indexOf("|", eq))), 16);
			String canSee = bid.substring(bid.indexOf("=", bid.indexOf(
					"|@is=", eq)) + 1, bid.length());
			int visible;
			// Only the exact text "T" gives 1; any other text gives 0.
			if (canSee.equals("T"))
				visible = 1;
			else
				visible = 0;
			event = new Task(60, visible, target);
		} else if (name.equals("DAOGUANG_EVENT"))
			event = new ScriptEvent(61);
		else if (name.equals("EFFECT_EVENT")) {
			int effect = Integer.parseInt(bid.substring(bid.indexOf("=", bid
					.indexOf("@a=", 0)) + 1, bid.length()));
			event = new Task(62, effect);
		} else if (name.equals("ISFASTER")) {
			// The value is shifted left by two, which multiplies it by 4, so "@str=3" gives 12.
			int speed = Integer.parseInt(bid.substring(bid.indexOf("=", bid
					.indexOf("@str=", 0)) + 1, bid.length())) << 2;
			event = new Task(96, speed);
		} else if (name.equals("ISNIGHT")) {
			int night = Integer.parseInt(bid.substring(bid.indexOf("=", bid
					.indexOf("@ISnight=", 0)) + 1, bid.length()));
			event = new Task(97, night);
		} else if (name.equals("SPEAK_EVENT")) {
			eq = bid.indexOf("=", bid.indexOf("@mID", 0));
			end = bid.indexOf("|", eq);
			String mid;
			// A blank "@mID" keeps the unit passed in, which is the behaviour's owner. Otherwise
			// the role with that id, or the player for id 1, is used.
			if (!(mid = bid.substring(eq + 1, end)).trim().equals(""))
				unit = findObject(Integer.parseInt(mid), 16);
			// The text is everything after the "@str=" that follows the mID field, so it must be
			// the last field and may itself contain "|".
			String text = bid.substring(bid.indexOf("@str=", end) + 5,
					bid.length());
			// "@count=" is optional, defaults to 0, and needs a "|" after its value. countPos + 7
			// skips the seven characters of "@count=".
			int countPos = bid.indexOf("@count=", 0);
			int count = 0;
			if (countPos != -1)
				count = Integer.parseInt(bid.substring(countPos + 7, bid
						.indexOf("|", countPos)));
			event = new Command(0, count, text, unit);
			if (bid.indexOf("@isTurn=F", 0) != -1)
				((Command) event).turnToSpeaker = false;
			if (bid.indexOf("@blackScreen", 0) != -1)
				((Command) event).blackScreen = true;
			if (bid.indexOf("@isskip=T", 0) != -1)
				((Command) event).skippable = true;
			// "@isF=T" sets screen.active at parse time, when the script is loaded, not when the
			// event runs.
			if (bid.indexOf("@isF=T", 0) != -1)
				screen.active = true;
		} else if (name.equals("NPCMOVE_EVENT")) {
			// x, y, mID and isT each need a "|" after their value, while isF and Md may end bid.
			// Any isT or isF text other than "T" gives false. "@Md=" defaults to 0, and the fly
			// flag is set only by the exact text "@Isfly=true".
			eq = bid.indexOf("=", bid.indexOf("@x=", 0));
			int x = Integer.parseInt(bid.substring(eq + 1, bid.indexOf("|",
					eq)));
			eq = bid.indexOf("=", bid.indexOf("@y=", 0));
			int y = Integer.parseInt(bid.substring(eq + 1, bid.indexOf("|",
					eq)));
			eq = bid.indexOf("=", bid.indexOf("@mID=", 0));
			String mid;
			if (!(mid = bid.substring(eq + 1, bid.indexOf("|", eq))).trim()
					.equals(""))
				unit = findObject(Integer.parseInt(mid), 16);
			eq = bid.indexOf("=", bid.indexOf("@isT=", 0));
			String isT = bid.substring(eq + 1, bid.indexOf("|", eq));
			boolean flag = false;
			if (isT.equals("T"))
				flag = true;
			else if (isT.equals("F"))
				flag = false;
			eq = bid.indexOf("=", bid.indexOf("@isF=", 0));
			if ((end = bid.indexOf("|", eq)) == -1)
				end = bid.length();
			String isF = bid.substring(eq + 1, end);
			boolean flag1 = false;
			if (isF.equals("T"))
				flag1 = true;
			else if (isF.equals("F"))
				flag1 = false;
			int mode = 0;
			int modePos;
			if ((modePos = bid.indexOf("@Md=", 0)) != -1) {
				eq = bid.indexOf("=", modePos);
				if ((end = bid.indexOf("|", eq)) == -1)
					end = bid.length();
				mode = Integer.parseInt(bid.substring(eq + 1, end));
			}
			boolean fly = false;
			if (bid.indexOf("@Isfly=true", 0) != -1)
				fly = true;
			// The destination is converted to pixels like role positions. The moved unit is either
			// the owner or the role named by mID.
			event = new MoveEvent(3,
					GameScreen.toPixelX(x),
					GameScreen.toPixelY(y), unit, flag, flag1,
					mode, fly);
		} else if (name.equals("STARTQUAKE_EVENT"))
			event = new ScriptEvent(8);
		else if (name.equals("FocusMoveEvent")) {
			// x, y and speed each need a "|" after their value. isT may be the last field, and
			// only "T" sets the flag.
			eq = bid.indexOf("=", bid.indexOf("@x=", 0));
			int x = Integer.parseInt(bid.substring(eq + 1, bid.indexOf("|",
					eq)));
			eq = bid.indexOf("=", bid.indexOf("@y=", 0));
			int y = Integer.parseInt(bid.substring(eq + 1, bid.indexOf("|",
					eq)));
			eq = bid.indexOf("=", bid.indexOf("@speed=", 0));
			int speed = Integer.parseInt(bid.substring(eq + 1, bid.indexOf(
					"|", eq)));
			eq = bid.indexOf("=", bid.indexOf("@isT=", 0));
			if ((end = bid.indexOf("|", eq)) == -1)
				end = bid.length();
			String isT = bid.substring(eq + 1, end);
			boolean flag1 = false;
			if (isT.equals("T"))
				flag1 = true;
			else if (isT.equals("F"))
				flag1 = false;
			event = new FocusEvent(6,
					GameScreen.toPixelX(x),
					GameScreen.toPixelY(y), speed,
					flag1);
		} else if (name.equals("STOPQUAKE_EVENT"))
			event = new ScriptEvent(9);
		else if (name.equals("RECOVER_MONSTER_EVENT")) {
			// The single-value events from here on share one pattern: the number after the key's
			// "=", up to "|" or the end of bid, goes to a Task with the event's code.
			eq = bid.indexOf("=", bid.indexOf("@a=", 0));
			if ((end = bid.indexOf("|", eq)) == -1)
				end = bid.length();
			event = new Task(74, Integer.parseInt(bid.substring(eq + 1, end)));
		} else if (name.equals("REMOVE_MONSTER_EVENT")) {
			eq = bid.indexOf("=", bid.indexOf("@a=", 0));
			if ((end = bid.indexOf("|", eq)) == -1)
				end = bid.length();
			event = new Task(73, Integer.parseInt(bid.substring(eq + 1, end)));
		} else if (name.equals("RECOVER_MAP_ROLE_EVENT")) {
			eq = bid.indexOf("=", bid.indexOf("@a=", 0));
			if ((end = bid.indexOf("|", eq)) == -1)
				end = bid.length();
			// Role id and map id are both required; "@a=3|@mapID=12" gives Task(78, 3, 12).
			int roleId = Integer.parseInt(bid.substring(eq + 1, end));
			eq = bid.indexOf("=", bid.indexOf("@mapID=", 0));
			if ((end = bid.indexOf("|", eq)) == -1)
				end = bid.length();
			int mapId = Integer.parseInt(bid.substring(eq + 1, end));
			event = new Task(78, roleId, mapId);
		} else if (name.equals("RECOVER_ROLL_EVENT")) {
			eq = bid.indexOf("=", bid.indexOf("@a=", 0));
			if ((end = bid.indexOf("|", eq)) == -1)
				end = bid.length();
			event = new Task(71, Integer.parseInt(bid.substring(eq + 1, end)));
		} else if (name.equals("SET_FLY_EVENT")) {
			String value = bid.substring(bid.indexOf("=", bid.indexOf("@a=",
					0)) + 1, bid.length());
			int fly;
			// "0" and "1" map to themselves, and any other text maps to 2.
			if (value.equals("0"))
				fly = 0;
			else if (value.equals("1"))
				fly = 1;
			else
				fly = 2;
			event = new Task(72, fly);
		} else if (name.equals("DEL_MAP_ROLE_EVENT")) {
			eq = bid.indexOf("=", bid.indexOf("@a=", 0));
			if ((end = bid.indexOf("|", eq)) == -1)
				end = bid.length();
			int roleId = Integer.parseInt(bid.substring(eq + 1, end));
			eq = bid.indexOf("=", bid.indexOf("@mapID=", 0));
			if ((end = bid.indexOf("|", eq)) == -1)
				end = bid.length();
			int mapId = Integer.parseInt(bid.substring(eq + 1, end));
			event = new Task(77, roleId, mapId);
		} else if (name.equals("DEL_ROLL_EVENT")) {
			eq = bid.indexOf("=", bid.indexOf("@a=", 0));
			if ((end = bid.indexOf("|", eq)) == -1)
				end = bid.length();
			event = new Task(70, Integer.parseInt(bid.substring(eq + 1, end)));
		} else if (name.equals("DEL_EVENT_EVENT")) {
			eq = bid.indexOf("=", bid.indexOf("@a=", 0));
			if ((end = bid.indexOf("|", eq)) == -1)
				end = bid.length();
			event = new Task(11, Integer.parseInt(bid.substring(eq + 1, end)));
		} else if (name.equals("MOTION_EVENT")) {
			eq = bid.indexOf("=", bid.indexOf("@mID", 0));
			String mid;
			if (!(mid = bid.substring(eq + 1, bid.indexOf("|", eq))).trim()
					.equals(""))
				unit = findObject(Integer.parseInt(mid), 16);
			eq = bid.indexOf("=", bid.indexOf("@motionID", 0));
			if ((end = bid.indexOf("|", eq)) == -1)
				end = bid.length();
			String motion = bid.substring(eq + 1, end);
			event = new Task(13, Integer.parseInt(motion), unit);
		} else if (name.equals("SET_SHADOW_SCREEN")) {
			String value = bid.substring(bid.indexOf("=", bid.indexOf("@a",
					0)) + 1, bid.length());
			int shadow;
			// "true" gives 0, and anything else gives 1.
			if (value.equals("true"))
				shadow = 0;
			else
				shadow = 1;
			event = new Task(90, shadow);
		} else if (name.equals("MAN_TURN_EVENT")) {
			eq = bid.indexOf("=", bid.indexOf("@mID", 0));
			String mid;
			if (!(mid = bid.substring(eq + 1, bid.indexOf("|", eq))).trim()
					.equals(""))
				unit = findObject(Integer.parseInt(mid), 16);
			eq = bid.indexOf("=", bid.indexOf("@dir", 0));
			if ((end = bid.indexOf("|", eq)) == -1)
				end = bid.length();
			String dirName = bid.substring(eq + 1, end);
			// Unknown direction text keeps -1, the same value "left" produces.
			int dir = -1;
			if (dirName.equals("up"))
				dir = 0;
			else if (dirName.equals("down"))
				dir = 2;
			else if (dirName.equals("left"))
				dir = -1;
			else if (dirName.equals("right"))
				dir = 1;
			event = new Task(14, dir, unit);
		} else if (name.equals("DEL_BACKMAN_EVENT")) {
			// "@a" is matched as a prefix, so the first tag in bid beginning with "@a" supplies
			// the value, whatever follows the "@a".
			int value = Integer.parseInt(bid.substring(bid.indexOf("=", bid
					.indexOf("@a", 0)) + 1, bid.length()));
			event = new Task(85, value);
		} else if (name.equals("OPEN_MAPPOINT_EVENT")) {
			int value = Integer.parseInt(bid.substring(bid.indexOf("=", bid
					.indexOf("@a", 0)) + 1, bid.length()));
			event = new Task(92, value);
		} else if (name.equals("SHOW_MONSTER_EVENT")) {
			int value = Integer.parseInt(bid.substring(bid.indexOf("=", bid
					.indexOf("@a", 0)) + 1, bid.length()));
			event = new Task(93, value);
		} else if (name.equals("SAVE_GAME_EVENT"))
			event = new ScriptEvent(91);
		else if (name.equals("DEL_FOLLOW_NPC")) {
			int value = Integer.parseInt(bid.substring(bid.indexOf("=", bid
					.indexOf("@a", 0)) + 1, bid.length()));
			event = new Task(88, value);
		} else if (name.equals("SET_ANI_PLAY")) {
			// ani, actID and x need a "|" after their values. y runs to the end, so it comes last.
			// Only ani stays as text.
			eq = bid.indexOf("=", bid.indexOf("@ani", 0));
			String ani = bid.substring(eq + 1, bid.indexOf("|", eq));
			eq = bid.indexOf("=", bid.indexOf("@actID", 0));
			String actId = bid.substring(eq + 1, bid.indexOf("|", eq));
			eq = bid.indexOf("=", bid.indexOf("@x=", 0));
			String x = bid.substring(eq + 1, bid.indexOf("|", eq));
			String y = bid.substring(bid.indexOf("=", bid.indexOf("@y=", 0)) + 1,
					bid.length());
			event = new Task(89, ani, Integer.parseInt(actId),
					Integer.parseInt(x), Integer.parseInt(y));
		} else if (name.equals("ADD_FOLLOW_NPC")) {
			int value = Integer.parseInt(bid.substring(bid.indexOf("=", bid
					.indexOf("@a", 0)) + 1, bid.length()));
			event = new Task(87, value);
		} else if (name.equals("ADD_EXP_EVENT")) {
			int value = Integer.parseInt(bid.substring(bid.indexOf("=", bid
					.indexOf("@a", 0)) + 1, bid.length()));
			event = new Task(86, value);
		} else if (name.equals("ADD_BACKMAN_EVENT")) {
			int value = Integer.parseInt(bid.substring(bid.indexOf("=", bid
					.indexOf("@a", 0)) + 1, bid.length()));
			event = new Task(84, value);
		} else if (name.equals("MAN_WAITING_EVENT")) {
			eq = bid.indexOf("=", bid.indexOf("@mID", 0));
			String mid;
			if (!(mid = bid.substring(eq + 1, bid.indexOf("|", eq))).trim()
					.equals(""))
				unit = findObject(Integer.parseInt(mid), 16);
			eq = bid.indexOf("=", bid.indexOf("@frame", 0));
			if ((end = bid.indexOf("|", eq)) == -1)
				end = bid.length();
			String frame = bid.substring(eq + 1, end);
			event = new Task(15, Integer.parseInt(frame), unit);
		} else if (name.equals("AUTO_HINT_INGAME_EVENT")) {
			eq = bid.indexOf("=", bid.indexOf("@str", 0));
			if ((end = bid.indexOf("|", eq)) == -1)
				end = bid.length();
			String text = bid.substring(eq + 1, end);
			event = new Command(16, text, null);
		} else if (name.equals("GOTO_ITEMSHOP_EVENT"))
			event = new ScriptEvent(28);
		else if (name.equals("GOTO_EQUIPSHOP_EVENT"))
			event = new ScriptEvent(27);
		else if (name.equals("GOTO_SCROLLSHOP_EVENT"))
			event = new ScriptEvent(29);
		else if (name.equals("STAGECHANGE_EVENT")) {
			// Unlike MAN_TURN_EVENT, an unknown direction word here gives 1, the same as "right".
			// "@dir" and "@x" need a "|" after their values, while "@stage" and "@y" may end bid.
			eq = bid.indexOf("=", bid.indexOf("@stage", 0));
			if ((end = bid.indexOf("|", eq)) == -1)
				end = bid.length();
			String stage = bid.substring(eq + 1, end);
			eq = bid.indexOf("=", bid.indexOf("@dir", 0));
			String dirName = bid.substring(eq + 1, bid.indexOf("|", eq));
			int dir = 1;
			if (dirName.equals("up"))
				dir = 0;
			else if (dirName.equals("down"))
				dir = 2;
			else if (dirName.equals("left"))
				dir = -1;
			else if (dirName.equals("right"))
				dir = 1;
			eq = bid.indexOf("=", bid.indexOf("@x", 0));
			int x = Integer.parseInt(bid.substring(eq + 1, bid.indexOf("|",
					eq)));
			eq = bid.indexOf("=", bid.indexOf("@y", 0));
			if ((end = bid.indexOf("|", eq)) == -1)
				end = bid.length();
			int y = Integer.parseInt(bid.substring(eq + 1, end));
			event = new StageChangeEvent(4, Integer.parseInt(stage),
					dir, GameScreen.toPixelX(x),
					GameScreen.toPixelY(y));
		} else if (name.equals("MAGIC_EVENT")) {
			eq = bid.indexOf("=", bid.indexOf("@mID", 0));
			if ((end = bid.indexOf("|", eq)) == -1)
				end = bid.length();
			event = new Task(18, Integer.parseInt(bid.substring(eq + 1, end)));
		} else if (name.equals("MAP_EVENT")) {
			eq = bid.indexOf("=", bid.indexOf("@pID", 0));
			if ((end = bid.indexOf("|", eq)) == -1)
				end = bid.length();
			event = new Task(19, Integer.parseInt(bid.substring(eq + 1, end)));
		} else if (name.equals("GOTO_EVENT")) {
			eq = bid.indexOf("=", bid.indexOf("@a", 0));
			if ((end = bid.indexOf("|", eq)) == -1)
				end = bid.length();
			event = new Task(37, Integer.parseInt(bid.substring(eq + 1, end)));
		} else if (name.equals("GOTO_FIGHT_EVENT")) {
			// The hint flag starts true, and "@needHint" anywhere in bid clears it. Likewise
			// "@teach=true" anywhere clears the second flag, so one occurrence affects the whole
			// fight, not just a single monster.
			boolean flag2 = true;
			if (bid.indexOf("@needHint", 0) != -1)
				flag2 = false;
			eq = bid.indexOf("=", bid.indexOf("@win", 0));
			if ((end = bid.indexOf("|", eq)) == -1)
				end = bid.length();
			String win = bid.substring(eq + 1, end);
			eq = bid.indexOf("=", bid.indexOf("@lose", 0));
			if ((end = bid.indexOf("|", eq)) == -1)
				end = bid.length();
			String lose = bid.substring(eq + 1, end);
			int monsterPos = bid.indexOf("@mID", 0);
			Vector monsters = new Vector();
			boolean flag3 = true;
			int attackEnd;
			// Each monster starts at "@mID" and reads, in order after it, "@level", "|@magic=" and
			// "|@attackID=". The next monster is searched from the end of the attack id, so every
			// monster needs all four fields in that order. "@mID=3|@level=5|@magic=|@attackID="
			// adds the fighter for monster 3 at level 5 with attack id -1.
			for (; monsterPos != -1; monsterPos = bid.indexOf("@mID", attackEnd)) {
				int midEq = bid.indexOf("=", monsterPos);
				int midEnd;
				if ((midEnd = bid.indexOf("|", midEq)) == -1)
					midEnd = bid.length();
				String mid = bid.substring(midEq + 1, midEnd);
				int levelEq = bid.indexOf("=", bid.indexOf("@level", midEnd));
				int levelEnd;
				if ((levelEnd = bid.indexOf("|", levelEq)) == -1)
					levelEnd = bid.length();
				String level = bid.substring(levelEq + 1, levelEnd);
				if (bid.indexOf("@teach=true") != -1)
					flag3 = false;
				int magicEq = bid.indexOf("=", bid.indexOf("|@magic=", levelEnd));
				int magicEnd;
				if ((magicEnd = bid.indexOf("|", magicEq)) == -1)
					magicEnd = bid.length();
				String magic = bid.substring(magicEq + 1, magicEnd);
				int attackEq = bid.indexOf("=", bid.indexOf("|@attackID=",
						magicEnd));
				if ((attackEnd = bid.indexOf("|", attackEq)) == -1)
					attackEnd = bid.length();
				// the magic list is parsed but not passed on
				if (magic != null && !magic.equals("")) {
					int from = 0;
					Vector parts = new Vector();
					int amp;
					// The magic text is split on "&", so "3&5" gives 3 and 5.
					for (; (amp = magic.indexOf("&", from)) != -1; from = amp, from++)
						parts.addElement(magic.substring(from, amp));

					parts.addElement(magic.substring(from, magic.length()));
					int size = parts.size();
					int[] magics = new int[size];
					for (int i = 0; i < size; i++)
						magics[i] = Integer.parseInt((String) parts.elementAt(i));

				}
				String attack = bid.substring(attackEq + 1, attackEnd);
				int attackId;
				// An empty attack id maps to -1.
				if (attack != null && !attack.equals(""))
					attackId = Integer.parseInt(attack);
				else
					attackId = -1;
				int levelValue = Integer.parseInt(level);
				monsters.addElement(screen.createFighter(Integer.parseInt(mid),
						levelValue, attackId));
			}

			// win and lose must be numeric; they are passed after the monster list, followed by
			// the two flags.
			event = new Task(38, monsters, Integer.parseInt(win),
					Integer.parseInt(lose), flag2, flag3);
		} else if (name.equals("IS_HAVE_ENOUGH_SW")) {
			// These checks share one layout: "@a", "@yes" and "@no", each ending at "|" or the end
			// of bid, all numeric, passed as value, yes, no in that order.
			eq = bid.indexOf("=", bid.indexOf("@a", 0));
			if ((end = bid.indexOf("|", eq)) == -1)
				end = bid.length();
			String value = bid.substring(eq + 1, end);
			eq = bid.indexOf("=", bid.indexOf("@yes", 0));
			if ((end = bid.indexOf("|", eq)) == -1)
				end = bid.length();
			String yes = bid.substring(eq + 1, end);
			eq = bid.indexOf("=", bid.indexOf("@no", 0));
			if ((end = bid.indexOf("|", eq)) == -1)
				end = bid.length();
			String no = bid.substring(eq + 1, end);
			event = new Task(53, Integer.parseInt(value),
					Integer.parseInt(yes), Integer.parseInt(no));
		} else if (name.equals("IS_HAVE_LEVEL_MONSTER")) {
			eq = bid.indexOf("=", bid.indexOf("@a", 0));
			if ((end = bid.indexOf("|", eq)) == -1)
				end = bid.length();
			String value = bid.substring(eq + 1, end);
			eq = bid.indexOf("=", bid.indexOf("@yes", 0));
			if ((end = bid.indexOf("|", eq)) == -1)
				end = bid.length();
			String yes = bid.substring(eq + 1, end);
			eq = bid.indexOf("=", bid.indexOf("@no", 0));
			if ((end = bid.indexOf("|", eq)) == -1)
				end = bid.length();
			String no = bid.substring(eq + 1, end);
			event = new Task(46, Integer.parseInt(value),
					Integer.parseInt(yes), Integer.parseInt(no));
		} else if (name.equals("IS_HAVE_ENOUGH_MONEY")) {
			eq = bid.indexOf("=", bid.indexOf("@a", 0));
			if ((end = bid.indexOf("|", eq)) == -1)
				end = bid.length();
			String value = bid.substring(eq + 1, end);
			eq = bid.indexOf("=", bid.indexOf("@yes", 0));
			if ((end = bid.indexOf("|", eq)) == -1)
				end = bid.length();
			String yes = bid.substring(eq + 1, end);
			eq = bid.indexOf("=", bid.indexOf("@no", 0));
			if ((end = bid.indexOf("|", eq)) == -1)
				end = bid.length();
			String no = bid.substring(eq + 1, end);
			event = new Task(47, Integer.parseInt(value),
					Integer.parseInt(yes), Integer.parseInt(no));
		} else if (name.equals("SEND_SMS_EVENT")) {
			eq = bid.indexOf("=", bid.indexOf("@yes", 0));
			if ((end = bid.indexOf("|", eq)) == -1)
				end = bid.length();
			String yes = bid.substring(eq + 1, end);
			eq = bid.indexOf("=", bid.indexOf("@no", 0));
			if ((end = bid.indexOf("|", eq)) == -1)
				end = bid.length();
			String no = bid.substring(eq + 1, end);
			// No "@a" is read; 0 takes its place ahead of yes and no.
			event = new Task(35, 0, Integer.parseInt(yes),
					Integer.parseInt(no));
		} else if (name.equals("IS_ALLLEVEL_FINE")) {
			eq = bid.indexOf("=", bid.indexOf("@a", 0));
			if ((end = bid.indexOf("|", eq)) == -1)
				end = bid.length();
			String value = bid.substring(eq + 1, end);
			eq = bid.indexOf("=", bid.indexOf("@yes", 0));
			if ((end = bid.indexOf("|", eq)) == -1)
				end = bid.length();
			String yes = bid.substring(eq + 1, end);
			eq = bid.indexOf("=", bid.indexOf("@no", 0));
			if ((end = bid.indexOf("|", eq)) == -1)
				end = bid.length();
			String no = bid.substring(eq + 1, end);
			event = new Task(75, Integer.parseInt(value),
					Integer.parseInt(yes), Integer.parseInt(no));
		} else if (name.equals("ADD_SW_EVENT")) {
			eq = bid.indexOf("=", bid.indexOf("@a", 0));
			if ((end = bid.indexOf("|", eq)) == -1)
				end = bid.length();
			event = new Task(82, Integer.parseInt(bid.substring(eq + 1, end)));
		} else if (name.equals("IS_HAVE_ENOUGH_MONSTER_COUNT")) {
			eq = bid.indexOf("=", bid.indexOf("@a", 0));
			if ((end = bid.indexOf("|", eq)) == -1)
				end = bid.length();
			String value = bid.substring(eq + 1, end);
			eq = bid.indexOf("=", bid.indexOf("@yes", 0));
			if ((end = bid.indexOf("|", eq)) == -1)
				end = bid.length();
			String yes = bid.substring(eq + 1, end);
			eq = bid.indexOf("=", bid.indexOf("@no", 0));
			if ((end = bid.indexOf("|", eq)) == -1)
				end = bid.length();
			String no = bid.substring(eq + 1, end);
			event = new Task(57, Integer.parseInt(value),
					Integer.parseInt(yes), Integer.parseInt(no));
		} else if (name.equals("DEL_DIF_ITEM")) {
			// The list is "id&count" pairs separated by commas, and the text after the last comma
			// is read as one more pair. "4&2,9&1" gives ids [4, 9] and counts [2, 1]. An empty
			// list makes parseInt throw.
			eq = bid.indexOf("=", bid.indexOf("@a", 0));
			if ((end = bid.indexOf("|", eq)) == -1)
				end = bid.length();
			String list = bid.substring(eq + 1, end);
			int from = 0;
			Vector pairs = new Vector();
			int comma;
			for (; (comma = list.indexOf(",", from)) != -1; from = comma + 1) {
				String entry = list.substring(from, comma);
				int amp = entry.indexOf("&", 0);
				int itemId = Integer.parseInt(entry.substring(0, amp));
				int count = Integer.parseInt(entry.substring(amp + 1,
						entry.length()));
				int[] pair = new int[2];
				pair[0] = itemId;
				pair[1] = count;
				pairs.addElement(pair);
			}

			String lastEntry = list.substring(from, list.length());
			int lastAmp = lastEntry.indexOf("&", 0);
			int lastItemId = Integer.parseInt(lastEntry.substring(0, lastAmp));
			int lastCount = Integer.parseInt(lastEntry.substring(lastAmp + 1,
					lastEntry.length()));
			int[] lastPair = new int[2];
			lastPair[0] = lastItemId;
			lastPair[1] = lastCount;
			pairs.addElement(lastPair);
			int size = pairs.size();
			int[] itemIds = new int[size];
			int[] counts = new int[size];
			for (int i = 0; i < size; i++) {
				int[] row = (int[]) pairs.elementAt(i);
				itemIds[i] = row[0];
				counts[i] = row[1];
			}

			// The two trailing zeros take the places where IS_HAVE_DIF_ITEM passes its yes and no
			// values.
			event = new Task(80, itemIds, counts, 0, 0);
		} else if (name.equals("IS_HAVE_DIF_ITEM")) {
			// Same pair list as DEL_DIF_ITEM, followed by the yes and no numbers.
			// "@a=4&2,9&1|@yes=10|@no=11" gives ids [4, 9], counts [2, 1], then 10 and 11.
			eq = bid.indexOf("=", bid.indexOf("@a", 0));
			if ((end = bid.indexOf("|", eq)) == -1)
				end = bid.length();
			String list = bid.substring(eq + 1, end);
			eq = bid.indexOf("=", bid.indexOf("@yes", 0));
			if ((end = bid.indexOf("|", eq)) == -1)
				end = bid.length();
			String yes = bid.substring(eq + 1, end);
			eq = bid.indexOf("=", bid.indexOf("@no", 0));
			if ((end = bid.indexOf("|", eq)) == -1)
				end = bid.length();
			String no = bid.substring(eq + 1, end);
			int from = 0;
			Vector pairs = new Vector();
			int comma;
			for (; (comma = list.indexOf(",", from)) != -1; from = comma + 1) {
				String entry = list.substring(from, comma);
				int amp = entry.indexOf("&", 0);
				int itemId = Integer.parseInt(entry.substring(0, amp));
				int count = Integer.parseInt(entry.substring(amp + 1,
						entry.length()));
				int[] pair = new int[2];
				pair[0] = itemId;
				pair[1] = count;
				pairs.addElement(pair);
			}

			String lastEntry = list.substring(from, list.length());
			int lastAmp = lastEntry.indexOf("&", 0);
			int lastItemId = Integer.parseInt(lastEntry.substring(0, lastAmp));
			int lastCount = Integer.parseInt(lastEntry.substring(lastAmp + 1,
					lastEntry.length()));
			int[] lastPair = new int[2];
			lastPair[0] = lastItemId;
			lastPair[1] = lastCount;
			pairs.addElement(lastPair);
			int size = pairs.size();
			int[] itemIds = new int[size];
			int[] counts = new int[size];
			for (int i = 0; i < size; i++) {
				int[] row = (int[]) pairs.elementAt(i);
				itemIds[i] = row[0];
				counts[i] = row[1];
			}

			event = new Task(79, itemIds, counts, Integer.parseInt(yes),
					Integer.parseInt(no));
		} else if (name.equals("IS_HAVE_COUNT_ITEM")) {
			eq = bid.indexOf("=", bid.indexOf("@a", 0));
			if ((end = bid.indexOf("|", eq)) == -1)
				end = bid.length();
			String value = bid.substring(eq + 1, end);
			// "@count" needs a "|" after its value, so it cannot be the last field.
			eq = bid.indexOf("=", bid.indexOf("@count", 0));
			String count = bid.substring(eq + 1, bid.indexOf("|", eq));
			eq = bid.indexOf("=", bid.indexOf("@yes", 0));
			if ((end = bid.indexOf("|", eq)) == -1)
				end = bid.length();
			String yes = bid.substring(eq + 1, end);
			eq = bid.indexOf("=", bid.indexOf("@no", 0));
			if ((end = bid.indexOf("|", eq)) == -1)
				end = bid.length();
			String no = bid.substring(eq + 1, end);
			event = new Task(76, Integer.parseInt(value),
					Integer.parseInt(count), Integer.parseInt(yes),
					Integer.parseInt(no));
		} else if (name.equals("IS_HAVE_ITEM")) {
			eq = bid.indexOf("=", bid.indexOf("@a", 0));
			if ((end = bid.indexOf("|", eq)) == -1)
				end = bid.length();
			String value = bid.substring(eq + 1, end);
			eq = bid.indexOf("=", bid.indexOf("@yes", 0));
			if ((end = bid.indexOf("|", eq)) == -1)
				end = bid.length();
			String yes = bid.substring(eq + 1, end);
			eq = bid.indexOf("=", bid.indexOf("@no", 0));
			if ((end = bid.indexOf("|", eq)) == -1)
				end = bid.length();
			String no = bid.substring(eq + 1, end);
			event = new Task(54, Integer.parseInt(value),
					Integer.parseInt(yes), Integer.parseInt(no));
		} else if (name.equals("IS_HAVE_MONSTER")) {
			eq = bid.indexOf("=", bid.indexOf("@a", 0));
			if ((end = bid.indexOf("|", eq)) == -1)
				end = bid.length();
			String value = bid.substring(eq + 1, end);
			eq = bid.indexOf("=", bid.indexOf("@yes", 0));
			if ((end = bid.indexOf("|", eq)) == -1)
				end = bid.length();
			String yes = bid.substring(eq + 1, end);
			eq = bid.indexOf("=", bid.indexOf("@no", 0));
			if ((end = bid.indexOf("|", eq)) == -1)
				end = bid.length();
			String no = bid.substring(eq + 1, end);
			event = new Task(42, Integer.parseInt(value),
					Integer.parseInt(yes), Integer.parseInt(no));
		} else if (name.equals("LOSE_ITEM")) {
			eq = bid.indexOf("=", bid.indexOf("@a", 0));
			if ((end = bid.indexOf("|", eq)) == -1)
				end = bid.length();
			event = new Task(55, Integer.parseInt(bid.substring(eq + 1, end)));
		} else if (name.equals("LOSE_MONSTER")) {
			eq = bid.indexOf("=", bid.indexOf("@a", 0));
			if ((end = bid.indexOf("|", eq)) == -1)
				end = bid.length();
			event = new Task(43, Integer.parseInt(bid.substring(eq + 1, end)));
		} else if (name.equals("REINIT_SENCE_EVENT")) {
			eq = bid.indexOf("=", bid.indexOf("@a", 0));
			if ((end = bid.indexOf("|", eq)) == -1)
				end = bid.length();
			event = new Task(41, Integer.parseInt(bid.substring(eq + 1, end)));
		} else if (name.equals("END_EVENT")) {
			eq = bid.indexOf("=", bid.indexOf("@a", 0));
			if ((end = bid.indexOf("|", eq)) == -1)
				end = bid.length();
			event = new Task(98, Integer.parseInt(bid.substring(eq + 1, end)));
		} else if (name.equals("ALL_ALIVE_EVENT"))
			event = new ScriptEvent(40);
		else if (name.equals("FINISH_TASK_EVENT")) {
			eq = bid.indexOf("=", bid.indexOf("@a", 0));
			if ((end = bid.indexOf("|", eq)) == -1)
				end = bid.length();
			event = new Task(44, Integer.parseInt(bid.substring(eq + 1, end)));
		} else if (name.equals("LOSE_MONEY")) {
			eq = bid.indexOf("=", bid.indexOf("@a", 0));
			if ((end = bid.indexOf("|", eq)) == -1)
				end = bid.length();
			event = new Task(48, Integer.parseInt(bid.substring(eq + 1, end)));
		} else if (name.equals("DEL_ALL_MONSTER_EVENT"))
			event = new ScriptEvent(49);
		else if (name.equals("GAME_START"))
			event = new ScriptEvent(51);
		else if (name.equals("DEL_TASK_EVENT")) {
			eq = bid.indexOf("=", bid.indexOf("@a", 0));
			if ((end = bid.indexOf("|", eq)) == -1)
				end = bid.length();
			event = new Task(45, Integer.parseInt(bid.substring(eq + 1, end)));
		} else if (name.equals("GOTO_STATE_EVENT")) {
			eq = bid.indexOf("=", bid.indexOf("@a", 0));
			if ((end = bid.indexOf("|", eq)) == -1)
				end = bid.length();
			event = new Task(39, Integer.parseInt(bid.substring(eq + 1, end)));
		} else if (name.equals("GET_MONEY_EVENT")) {
			// The amount key here is "@money", not "@a".
			eq = bid.indexOf("=", bid.indexOf("@money", 0));
			if ((end = bid.indexOf("|", eq)) == -1)
				end = bid.length();
			event = new Task(31, Integer.parseInt(bid.substring(eq + 1, end)));
		} else if (name.equals("GET_MONSTER_EVENT")) {
			// Each field may end bid. level, mID, the weapon id and the three armor ids must be
			// numeric, while magic and attack id may be empty.
			eq = bid.indexOf("=", bid.indexOf("@level", 0));
			if ((end = bid.indexOf("|", eq)) == -1)
				end = bid.length();
			String level = bid.substring(eq + 1, end);
			eq = bid.indexOf("=", bid.indexOf("@mID", 0));
			if ((end = bid.indexOf("|", eq)) == -1)
				end = bid.length();
			int mid = Integer.parseInt(bid.substring(eq + 1, end));
			eq = bid.indexOf("=", bid.indexOf("@magic=", 0));
			if ((end = bid.indexOf("|", eq)) == -1)
				end = bid.length();
			String magic = bid.substring(eq + 1, end);
			eq = bid.indexOf("=", bid.indexOf("@wuqiID=", 0));
			if ((end = bid.indexOf("|", eq)) == -1)
				end = bid.length();
			String weapon = bid.substring(eq + 1, end);
			eq = bid.indexOf("=", bid.indexOf("@fangjuID=", 0));
			if ((end = bid.indexOf("|", eq)) == -1)
				end = bid.length();
			String armor = bid.substring(eq + 1, end);
			eq = bid.indexOf("=", bid.indexOf("@fangju1ID=", 0));
			if ((end = bid.indexOf("|", eq)) == -1)
				end = bid.length();
			String armor1 = bid.substring(eq + 1, end);
			eq = bid.indexOf("=", bid.indexOf("@fangju2ID=", 0));
			if ((end = bid.indexOf("|", eq)) == -1)
				end = bid.length();
			String armor2 = bid.substring(eq + 1, end);
			int attackEq = bid.indexOf("=", bid.indexOf("@attackID=", 0));
			int attackEnd;
			if ((attackEnd = bid.indexOf("|", attackEq)) == -1)
				attackEnd = bid.length();
			// the magic list is parsed but not passed on
			if (magic != null && !magic.equals("")) {
				int from = 0;
				Vector parts = new Vector();
				int amp;
				for (; (amp = magic.indexOf("&", from)) != -1; from = amp, from++)
					parts.addElement(magic.substring(from, amp));

				parts.addElement(magic.substring(from, magic.length()));
				int size = parts.size();
				int[] magics = new int[size];
				for (int i = 0; i < size; i++)
					magics[i] = Integer.parseInt((String) parts.elementAt(i));

			}
			String attack = bid.substring(attackEq + 1, attackEnd);
			int attackId;
			if (attack != null && !attack.equals(""))
				attackId = Integer.parseInt(attack);
			else
				attackId = -1;
			// The fighter is built from monster id, level and attack id, then passed to the Task
			// together with the weapon id and the three armor ids.
			Fighter hero = screen.createFighter(mid, Integer.parseInt(level),
					attackId);
			event = new Task(36, hero, Integer.parseInt(weapon),
					Integer.parseInt(armor), Integer.parseInt(armor1), Integer
							.parseInt(armor2));
		} else if (name.equals("GET_ITEM_EVENT")) {
			int typePos;
			String itemId;
			// With "@type" present, the item is random: Item.randomItemId picks an id from the
			// type and the "@level=" value using GameScreen.random. The number is turned into text
			// only to be parsed back below. Without "@type", the fixed "@itemID" value is used.
			if ((typePos = bid.indexOf("@type", 0)) != -1) {
				eq = bid.indexOf("=", typePos);
				if ((end = bid.indexOf("|", eq)) == -1)
					end = bid.length();
				int type = Integer.parseInt(bid.substring(eq + 1, end));
				eq = bid.indexOf("=", bid.indexOf("@level=", 0));
				if ((end = bid.indexOf("|", eq)) == -1)
					end = bid.length();
				int level = Integer.parseInt(bid.substring(eq + 1, end));
				itemId = (new StringBuffer()).append("")
						.append(
								Item
										.randomItemId(type, level,
												GameScreen.random, screen))
						.toString();
			} else {
				eq = bid.indexOf("=", bid.indexOf("@itemID", 0));
				if ((end = bid.indexOf("|", eq)) == -1)
					end = bid.length();
				itemId = bid.substring(eq + 1, end);
			}
			event = new Task(20, Integer.parseInt(itemId));
		} else if (name.equals("BLACKSCREEN_EVENT")) {
			// Everything after the first "=" in bid becomes the text, as for AUTOHINT_EVENT.
			String text = bid.substring(bid.indexOf("=", 0) + 1, bid
					.length());
			event = new Command(56, text, null);
		} else if (name.equals("GET_TASK_EVENT")) {
			// The tip is shown unless the exact text "@isshowtip=false" appears.
			int tipPos = bid.indexOf("@isshowtip=false");
			boolean showTip = true;
			if (tipPos != -1)
				showTip = false;
			eq = bid.indexOf("=", bid.indexOf("@taskID", 0));
			if ((end = bid.indexOf("|", eq)) == -1)
				end = bid.length();
			String taskId = bid.substring(eq + 1, end);
			event = new Task(21, Integer.parseInt(taskId), showTip);
		} else if (name.equals("SET_TASK_TIP")) {
			// Everything after "@str=" is the tip, so it must come last.
			String tip = bid.substring(bid.indexOf("@str=") + 5, bid
					.length());
			event = new Task(106, tip);
		} else if (name.equals("EFFECT_FLY")) {
			eq = bid.indexOf("=", bid.indexOf("@stateID", 0));
			if ((end = bid.indexOf("|", eq)) == -1)
				end = bid.length();
			String stateId = bid.substring(eq + 1, end);
			event = new Task(107, Integer.parseInt(stateId));
		} else if (name.equals("SET_MAN_POS_EVENT")) {
			// The "@mID" value may end at "|" or at the end of bid, but "@x" and "@y" need a "|"
			// after them. Unknown direction words keep -1.
			eq = bid.indexOf("=", bid.indexOf("@mID", 0));
			if ((end = bid.indexOf("|", eq)) == -1)
				end = bid.length();
			Unit target = findObject(Integer.parseInt(bid.substring(eq + 1,
					end)), 16);
			eq = bid.indexOf("=", bid.indexOf("@x", 0));
			int x = Integer.parseInt(bid.substring(eq + 1, bid.indexOf("|",
					eq)));
			eq = bid.indexOf("=", bid.indexOf("@y", 0));
			int y = Integer.parseInt(bid.substring(eq + 1, bid.indexOf("|",
					eq)));
			eq = bid.indexOf("=", bid.indexOf("@dir", 0));
			if ((end = bid.indexOf("|", eq)) == -1)
				end = bid.length();
			String dirName = bid.substring(eq + 1, end);
			int dir = -1;
			if (dirName.equals("up"))
				dir = 0;
			else if (dirName.equals("down"))
				dir = 2;
			else if (dirName.equals("left"))
				dir = -1;
			else if (dirName.equals("right"))
				dir = 1;
			event = new Task(22, dir, GameScreen
					.toPixelX(x), GameScreen.toPixelY(y), target);
		} else if (name.equals("MAP_GOTO_EVENT")) {
			event = new ScriptEvent(24);
		} else if (name.equals("LOST_ITEM_EVENT")) {
			eq = bid.indexOf("=", bid.indexOf("@itemID", 0));
			if ((end = bid.indexOf("|", eq)) == -1)
				end = bid.length();
			event = new Task(25, Integer.parseInt(bid.substring(eq + 1, end)));
		} else if (name.equals("LOST_ITEM_ALL_EVENT")) {
			eq = bid.indexOf("=", bid.indexOf("@itemID", 0));
			if ((end = bid.indexOf("|", eq)) == -1)
				end = bid.length();
			event = new Task(30, Integer.parseInt(bid.substring(eq + 1, end)));
		} else if (name.equals("ALL_FINISH_TASK_EVENT")) {
			eq = bid.indexOf("=", bid.indexOf("@a", 0));
			if ((end = bid.indexOf("|", eq)) == -1)
				end = bid.length();
			event = new Task(26, Integer.parseInt(bid.substring(eq + 1, end)));
		} else if (name.equals("LIFE_COME_EVENT"))
			event = new ScriptEvent(32);
		else if (name.equals("GAME_WIN_EVENT"))
			event = new ScriptEvent(33);
		else if (name.equals("REGAME_INIT_DATA"))
			event = new ScriptEvent(58);
		else if (name.equals("GAME_OVER_EVENT"))
			event = new ScriptEvent(34);
		else if (name.equals("SEL_EVENT")) {
			// Values here end at "|@" rather than "|", so option and answer text may hold a bare
			// "|". The lowercase "@mid" is required, while "@endno" and "@t" are optional and
			// default to 0.
			eq = bid.indexOf("=", bid.indexOf("@mid", 0));
			int mid = Integer.parseInt(bid.substring(eq + 1, bid.indexOf("|@",
					eq)));
			int endNoPos = bid.indexOf("@endno", 0);
			int endNo = 0;
			if (endNoPos != -1) {
				eq = bid.indexOf("=", endNoPos);
				endNo = Integer.parseInt(bid.substring(eq + 1, bid.indexOf(
						"|@", eq)));
			}
			int kindPos = bid.indexOf("@t", 0);
			int kind = 0;
			if (kindPos != -1) {
				eq = bid.indexOf("=", kindPos);
				kind = Integer.parseInt(bid.substring(eq + 1, bid.indexOf("|@",
						eq)));
			}
			// A "@t" value of 0 looks the target up among roles (kind 16); any other value looks
			// among areas (kind 50).
			Unit target;
			if (kind == 0)
				target = findObject(mid, 16);
			else
				target = findObject(mid, 50);
			eq = bid.indexOf("=", bid.indexOf("@hint", 0));
			// The hint ends at the first "|", unlike the other fields of this event.
			String hint = bid.substring(eq + 1, bid.indexOf("|", eq));
			int selPos = bid.indexOf("@sel", 0);
			Vector options = new Vector();
			int selEq;
			// Every "@sel" becomes one option in text order, and every "@ans" below becomes one
			// numeric answer; both counts come from the text alone.
			for (; selPos != -1; selPos = bid.indexOf("@sel", selEq)) {
				selEq = bid.indexOf("=", selPos);
				int selEnd;
				if ((selEnd = bid.indexOf("|@", selEq)) == -1)
					selEnd = bid.length();
				options.addElement(bid.substring(selEq + 1, selEnd));
			}

			String[] optionTexts = new String[options.size()];
			options.copyInto(optionTexts);
			int ansPos = bid.indexOf("@ans", 0);
			Vector answers = new Vector();
			int ansEq;
			for (; ansPos != -1; ansPos = bid.indexOf("@ans", ansEq)) {
				ansEq = bid.indexOf("=", ansPos);
				int ansEnd;
				if ((ansEnd = bid.indexOf("|@", ansEq)) == -1)
					ansEnd = bid.length();
				answers.addElement(bid.substring(ansEq + 1, ansEnd));
			}

			int[] answerIds = new int[answers.size()];
			int size = answers.size();
			for (int i = 0; i < size; i++)
				answerIds[i] = Integer.parseInt((String) answers.elementAt(i));

			event = new SelectEvent(12, hint, optionTexts, target, answerIds,
					endNo);
		}
		return event;
	}

	/**
	 * Wraps either one event (single, with list null) or every event of list into a new Vector,
	 * and appends that Vector to vector. When single is null, list must be non-null.
	 */
	private static void addEventGroup(ScriptEvent single, ScriptEvent list[],
			Vector vector) {
		Vector group = new Vector();
		if (single != null && list == null)
			group.addElement(single);
		else
			for (int i = 0; i < list.length; i++)
				group.addElement(list[i]);

		vector.addElement(group);
	}

	private void parseEventSequence(String s, Vector vector, Unit unit) {
		int pos = s.indexOf("@eid", 0);
		Vector events = new Vector();
		int next;
		for (; pos != -1; pos = s.indexOf("@eid", next)) {
			// Searching from pos + 1 skips the current "@eid", so each fragment ends exactly where
			// the next one starts.
			next = s.indexOf("@eid", pos + 1);
			ScriptEvent event;
			if ((event = createEvent(s.substring(pos, next != -1 ? next : s
					.length()), unit)) != null)
				events.addElement(event);
			if (next == -1)
				break;
		}

		int sz = events.size();
		boolean need62 = false;
		for (int i = 0; i < sz; i++) {
			ScriptEvent ex;
			// The codes checked are the first constructor arguments createEvent uses for
			// STAGECHANGE_EVENT (4), MAP_GOTO_EVENT (24), GOTO_ITEMSHOP_EVENT (28),
			// GOTO_FIGHT_EVENT (38), EFFECT_POET_EVENT (69) and SET_SHADOW_SCREEN (90).
			if ((ex = (ScriptEvent) events.elementAt(i)).value == 4
					|| ex.value == 24
					|| ex.value == 28
					|| ex.value == 38
					|| ex.value == 69
					|| ex.value == 90)
				need62 = true;
		}

		// these events are preceded by a random effect event (type 62)
		if (need62) {
			// The effect goes in as its own group ahead of the line's events, once per line
			// however many matching events the line holds. Its parameter is
			// GameUtil.nextRandom(GameScreen.random, 4).
			Vector effects = new Vector();
			effects.addElement(new Task(62,
					GameUtil.nextRandom(
							GameScreen.random, 4)));
			addEventGroup((ScriptEvent) effects.elementAt(0), null, vector);
		}
		// With a matching single event, vector thus receives two groups: the effect first, then
		// the event.
		if (sz == 1) {
			addEventGroup((ScriptEvent) events.elementAt(0), null, vector);
			return;
		}
		if (sz > 1) {
			ScriptEvent[] group = new ScriptEvent[sz];
			events.copyInto(group);
			addEventGroup(null, group, vector);
		}
	}

	private static EnemySpawn parseSpawnEntry(String s) {
		EnemySpawn frame = new EnemySpawn();
		int amp = s.indexOf("&", 0);
		int level = Integer.parseInt(s.substring(0, amp));
		amp++;
		int kind = Integer.parseInt(s.substring(amp, s.indexOf("#", amp)));
		int magicEq = s.indexOf("=", s.indexOf("@magic=", amp));
		int magicEnd = s.indexOf("#", magicEq);
		String magic = s.substring(magicEq + 1, magicEnd);
		int ai[] = null;
		// An empty magic list leaves values null rather than an empty array.
		if (magic != null && !magic.equals("")) {
			int from = 0;
			Vector parts = new Vector();
			int sep;
			for (; (sep = magic.indexOf("&", from)) != -1; from = sep, from++)
				parts.addElement(magic.substring(from, sep));

			parts.addElement(magic.substring(from, magic.length()));
			int size = parts.size();
			ai = new int[size];
			for (int i = 0; i < size; i++)
				ai[i] = Integer.parseInt((String) parts.elementAt(i));

		}
		String countStr = s.substring(s.indexOf("=", magicEnd + 1) + 1, s
				.length());
		int count;
		// An empty count gives -1.
		if (countStr != null && !countStr.equals(""))
			count = Integer.parseInt(countStr);
		else
			count = -1;

		frame.level = level;
		frame.values = ai;
		frame.count = count;
		frame.kind = kind;
		return frame;
	}

	private Chest createChest(int info[][], int n,
			int xPixel, int zPixel, int direction, int seqCount, int money) {
		Item item[] = new Item[info.length];
		int seqInfo[] = new int[info.length];
		for (byte byte0 = 0; byte0 < info.length; byte0++)
			if (info[byte0][0] >= 0) {
				item[byte0] = screen.newSkill(info[byte0][0],
						info[byte0][1]);
				seqInfo[byte0] = info[byte0][1];
			}

		Chest obstacle = new Chest(screen, xPixel, zPixel,
				seqCount, item, seqInfo, -1, n, money);
		return obstacle;
	}
}
