/*
 * Saves and restores the game's progress through the MIDP record store. Saving encodes each piece
 * of state as a separate byte chunk in records: the game state, open quests, done quests, one
 * block per item bucket, then two character lists. It stores them all as one record of
 * length-prefixed chunks, and a second store receives four tier tallies gathered while characters
 * are written. Loading reads the chunks back from reader one length prefix at a time, so the load
 * methods must be called in the order the chunks were written. Each list is a header chunk holding
 * its count, followed by one chunk per element.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public final class GameSaver {
   GameScreen game;
   MainCanvas canvas;
   /**
    * Collects each encoded chunk in write order during saveGame; every write helper appends here,
    * so it must exist before any of them runs, and it is emptied once the chunks are copied out.
    */
   private Vector records;
   ByteArrayInputStream input = null;
   /**
    * Source for every load method; it is not assigned in this class, so it must be set and
    * positioned at the next length prefix before any load call, and each call advances it past the
    * chunks it consumes.
    */
   DataInputStream reader = null;
   /**
    * Receives the bucket count read back by loadGame; writeGameState stores
    * GameScreen.itemBuckets.length in that position.
    */
   int itemTypeCount = 0;

   /**
    * Reads one chunk laid out by writeItem: id, level, maxLevel, child count, then that many child
    * ids, each rebuilt through game.createItem. Any exception, such as a truncated chunk, prints
    * its trace and returns null.
    */
   private Item decodeItem(byte[] data) {
      try {
         ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
         DataInputStream in = new DataInputStream(byteIn);
         int itemId = in.readInt();
         int level = in.readInt();
         int maxLevel = in.readInt();
         int childCount = in.readInt();
         Item item = new Item(this.game, itemId, level);
         // A fresh list is installed so the children appended below are the only forged items on
         // the rebuilt item.
         item.forgedItems = new Vector();
         for(int i = 0; i < childCount; ++i) {
            int childId = in.readInt();
            Item child = this.game.createItem(childId);
            item.forgedItems.addElement(child);
         }

         // Assigned after construction so the item ends with the stored level and maxLevel
         // whatever the constructor set.
         item.level = level;
         item.maxLevel = maxLevel;
         byteIn.close();
         in.close();
         return item;
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   /**
    * Reads a chunk written by writeCharacter, field for field in the same order, into a new
    * Fighter built with 5. Any failure, including a truncated chunk, returns null without printing
    * anything.
    */
   private Fighter decodeCharacter(byte[] data) {
      try {
         ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
         DataInputStream in = new DataInputStream(byteIn);
         Fighter unit = new Fighter(this.game, 5);
         unit.label = in.readUTF();
         unit.canMove = in.readBoolean();
         unit.level = in.readInt();
         unit.skillPoints = in.readInt();
         // debugFlag is static, so every decoded character overwrites it and the last one loaded
         // decides its value.
         Fighter.debugFlag = in.readBoolean();
         unit.kind = in.readInt();
         unit.hp = in.readInt();
         unit.baseHp = in.readInt();
         unit.maxHp = in.readInt();
         unit.attack = in.readInt();
         unit.baseAttack = in.readInt();
         unit.defense = in.readInt();
         unit.baseDefense = in.readInt();
         unit.speed = in.readInt();
         unit.baseSpeed = in.readInt();
         unit.dodge = in.readInt();
         unit.baseDodge = in.readInt();
         unit.crit = in.readInt();
         unit.baseCrit = in.readInt();
         unit.mana = in.readInt();
         unit.maxMana = in.readInt();
         unit.baseMana = in.readInt();
         unit.cooldown = in.readInt();
         unit.expToNext = in.readInt();
         unit.alive = in.readBoolean();
         unit.altX = in.readInt();
         unit.slotsUsed = in.readInt();
         unit.extraA = in.readInt();
         int[][] slots = new int[10][3];
         int[][] altSlots = new int[10][3];

         // Cells are interleaved as the writer emits them: slots[0][0], altSlots[0][0],
         // slots[0][1], altSlots[0][1], and so on, 60 ints in all.
         for(int i = 0; i < 10; ++i) {
            for(int j = 0; j < 3; ++j) {
               slots[i][j] = in.readInt();
               altSlots[i][j] = in.readInt();
            }
         }

         unit.skillSlots = slots;
         unit.skillSlotsAlt = altSlots;
         boolean[] hits = new boolean[2];

         for(int i = 0; i < hits.length; ++i) {
            hits[i] = in.readBoolean();
         }

         unit.hitTaken = hits;
         // -1 marks a missing effect
         int marker = in.readInt();
         Object placeholder = null;
         // Any marker other than -1 (the writer uses 1) is followed by id, level, child count and
         // child ids; unlike item chunks, no maxLevel is stored here.
         if(marker != -1) {
            int typeId = in.readInt();
            int tier = in.readInt();
            int count = in.readInt();
            Item effect = new Item(this.game, typeId, tier);

            for(int i = 0; i < count; ++i) {
               int childId = in.readInt();
               Item child = this.game.createItem(childId);
               effect.forgedItems.addElement(child);
            }

            unit.weapon = effect;
         }

         // One marker per gear slot; the loop length comes from the new Fighter's gear array, so
         // it must equal the length the writer iterated or every later read shifts.
         for(int slot = 0; slot < unit.gear.length; ++slot) {
            int slotMarker = in.readInt();
            if(slotMarker != -1) {
               int typeId = in.readInt();
               int tier = in.readInt();
               int count = in.readInt();
               Item effect = new Item(this.game, typeId, tier);

               for(int i = 0; i < count; ++i) {
                  int childId = in.readInt();
                  Item child = this.game.createItem(childId);
                  effect.forgedItems.addElement(child);
               }

               unit.gear[slot] = effect;
            }
         }

         byteIn.close();
         in.close();
         return unit;
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Rebuilds a quest from the id and two flags written by writeQuest, copying the flags into
    * finished and allFinished in that order.
    */
   private Quest decodeQuest(byte[] data) {
      try {
         ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
         DataInputStream in = new DataInputStream(byteIn);
         int id = in.readInt();
         boolean visible = in.readBoolean();
         boolean enabled = in.readBoolean();
         Quest quest = new Quest(this.game, id);
         quest.finished = visible;
         quest.allFinished = enabled;
         byteIn.close();
         in.close();
         return quest;
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   /**
    * Reads the game-state chunk and assigns the fields in exactly writeGameState's order, so a
    * mismatch in any array length shifts every later read. On an exception the fields already
    * assigned keep their new values and the rest keep their old ones.
    */
   final void loadGame() {
      try {
         int length = this.reader.readInt();
         byte[] data = new byte[length];
         GameScreen.resetSceneText();
         this.reader.read(data);
         ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
         DataInputStream in = new DataInputStream(byteIn);
         GameScreen.counters = new int[4];

         int i;
         for(i = 0; i < 4; ++i) {
            GameScreen.counters[i] = in.readInt();
         }

         // Sized from MiniMap.areas, so the saved sceneUnlocked must have had that length for the
         // reads below to stay aligned.
         GameScreen.sceneUnlocked = new boolean[MiniMap.areas.length];

         for(i = 0; i < GameScreen.sceneUnlocked.length; ++i) {
            GameScreen.sceneUnlocked[i] = in.readBoolean();
         }

         // Fixed at 52 flags, which the saved selectionFlags array must match.
         this.game.selectionFlags = new boolean[52];

         for(i = 0; i < this.game.selectionFlags.length; ++i) {
            this.game.selectionFlags[i] = in.readBoolean();
         }

         GameScreen.killCount = in.readInt();
         GameScreen.combo = in.readInt();
         GameScreen.seasonIndex = in.readInt();
         GameScreen.damageScale = in.readInt();
         GameScreen.difficulty = in.readInt();
         // spiritStones is a long and consumes eight bytes where the neighbouring ints take four.
         GameScreen.spiritStones = in.readLong();
         this.game.canLearn = in.readInt();
         GameScreen.currentLevel = in.readInt();
         GameScreen.fame = in.readInt();
         this.game.hasSave = in.readBoolean();
         GameScreen.debugMode = in.readBoolean();
         this.game.phase = in.readInt();
         GameScreen.fadeMode = in.readInt();

         for(i = 0; i < GameScreen.unlockFlags.length; ++i) {
            GameScreen.unlockFlags[i] = in.readBoolean();
         }

         GameScreen.extraFlag = in.readBoolean();
         this.game.currentMapId = in.readInt();
         this.itemTypeCount = in.readInt();
         this.game.lastSlot = in.readInt();
         this.game.cameraX = in.readInt();
         this.game.cameraY = in.readInt();
         this.game.player.facing = in.readInt();
         int count = in.readInt();

         int n;
         // Each follower is re-added at the restored camera position and facing, with 0 as the
         // last argument.
         for(n = 0; n < count; ++n) {
            int followerId = in.readInt();
            this.game.addFollower(followerId, this.game.cameraX, this.game.cameraY, this.game.player.facing, 0);
         }

         for(n = 0; n < this.game.levelSlots.length; ++n) {
            this.game.levelSlots[n] = in.readInt();
         }

         this.game.eventLog = in.readUTF();
         this.game.hintText = in.readUTF();
         this.game.pendingName = in.readUTF();
         count = in.readInt();
         GameScreen.globalItems = new Vector();

         for(n = 0; n < count; ++n) {
            int itemId = in.readInt();
            Item item = this.game.createItem(itemId);
            GameScreen.globalItems.addElement(item);
         }

         count = in.readInt();

         for(n = 0; n < count; ++n) {
            String activeItem = in.readUTF();
            this.game.activeItems.addElement(activeItem);
         }

         count = in.readInt();

         for(n = 0; n < count; ++n) {
            // entries are stored as "id*rules"
            String entry = in.readUTF();
            this.game.extraList.addElement(entry);
            // Splits at the first '*': "12*ab" gives id 12 and rules "ab". An entry without '*'
            // makes indexOf return -1, substring throws after the entry was already appended to
            // extraList, and the catch ends the load there.
            int separator = entry.indexOf("*", 0);
            String idText = entry.substring(0, separator);
            String rules = entry.substring(separator + 1, entry.length());
            GameScreen.setRulesFromString(Integer.parseInt(idText), rules);
         }

         this.game.footerText = in.readUTF();
         this.game.status = in.readUTF();
         byteIn.close();
         in.close();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Reads a header chunk holding the count, then that many character chunks. Exceptions are
    * swallowed without a trace and the characters decoded so far are returned; a chunk that fails
    * to decode is added as null.
    */
   final Vector loadCharacters() {
      Vector characters = new Vector();

      try {
         int length = this.reader.readInt();
         byte[] header = new byte[length];
         this.reader.read(header);
         ByteArrayInputStream byteIn = new ByteArrayInputStream(header);
         DataInputStream in = new DataInputStream(byteIn);
         int count = in.readInt();
         byteIn.close();
         in.close();

         for(int i = 0; i < count; ++i) {
            // Each element chunk has its own length prefix on reader, separate from the header
            // chunk.
            length = this.reader.readInt();
            byte[] data = new byte[length];
            this.reader.read(data);
            characters.addElement(this.decodeCharacter(data));
         }
      } catch (Exception e) {
      }

      return characters;
   }

   /**
    * Same header-then-elements layout as loadCharacters, called once per item bucket. A failed
    * element is added as null, and an exception stops reading and returns what was read so far.
    */
   final Vector loadItems() {
      Vector items = new Vector();

      try {
         int length = this.reader.readInt();
         byte[] header = new byte[length];
         this.reader.read(header);
         ByteArrayInputStream byteIn = new ByteArrayInputStream(header);
         DataInputStream in = new DataInputStream(byteIn);
         int count = in.readInt();
         byteIn.close();
         in.close();

         for(int i = 0; i < count; ++i) {
            length = this.reader.readInt();
            byte[] data = new byte[length];
            this.reader.read(data);
            items.addElement(this.decodeItem(data));
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      return items;
   }

   /**
    * tasks chooses the destination: true appends to taskList, false to doneTaskList, matching the
    * two writeQuests calls in saveGame. Quests are appended to the existing lists rather than
    * replacing them.
    */
   final void loadQuests(boolean tasks) {
      try {
         int length = this.reader.readInt();
         byte[] header = new byte[length];
         this.reader.read(header);
         ByteArrayInputStream byteIn = new ByteArrayInputStream(header);
         DataInputStream in = new DataInputStream(byteIn);
         int count = in.readInt();
         byteIn.close();
         in.close();

         for(int i = 0; i < count; ++i) {
            length = this.reader.readInt();
            byte[] data = new byte[length];
            this.reader.read(data);
            Quest quest = this.decodeQuest(data);
            if(tasks) {
               this.game.taskList.addElement(quest);
            } else {
               this.game.doneTaskList.addElement(quest);
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Only stores the two references; records is created by saveGame and reader is not set here.
    */
   public GameSaver(GameScreen game, MainCanvas canvas) {
      this.game = game;
      this.canvas = canvas;
   }

   /**
    * Encodes an item as id, level, maxLevel, child count and child ids, and appends the bytes to
    * records; decodeItem reads the same layout.
    */
   private void writeItem(Item item) {
      try {
         ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(byteOut);
         out.writeInt(item.id);
         out.writeInt(item.level);
         out.writeInt(item.maxLevel);
         int count = item.forgedItems.size();
         out.writeInt(count);

         for(int i = 0; i < count; ++i) {
            Item child = (Item)item.forgedItems.elementAt(i);
            out.writeInt(child.id);
         }

         out.flush();
         byte[] data = byteOut.toByteArray();
         byteOut.close();
         out.close();
         this.records.addElement(data);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Appends a header chunk with the count, then one chunk per character. A null list still yields
    * a header of count 0, so the loader reads zero elements and stays aligned.
    */
   private void writeCharacters(Vector characters) {
      try {
         ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(byteOut);
         if(characters == null) {
            out.writeInt(0);
            byte[] empty = byteOut.toByteArray();
            this.records.addElement(empty);
            byteOut.close();
            out.close();
            return;
         }

         int count = characters.size();
         out.writeInt(count);
         byte[] header = byteOut.toByteArray();
         this.records.addElement(header);
         byteOut.close();
         out.close();

         for(int i = 0; i < count; ++i) {
            Fighter character = (Fighter)characters.elementAt(i);
            this.writeCharacter(character);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Encodes one character in the order decodeCharacter reads it and appends the chunk to records.
    * It also bumps one of the canvas tallies as a side effect.
    */
   private void writeCharacter(Fighter character) {
      try {
         ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(byteOut);
         out.writeUTF(character.label);
         out.writeBoolean(character.canMove);
         out.writeInt(character.level);
         out.writeInt(character.skillPoints);
         Fighter current = character;
         GameSaver saver = this;
         // tally the character's tier into the score counters
         int tier;
         // With two tier-0 characters and one tier-2 character, bestScore ends at 2 and bestTime
         // at 1; tier values outside 0 to 3 change nothing.
         switch(tier = Fighter.tierOf(current.kind, saver.game)) {
         case 0:
            ++saver.canvas.bestScore;
            break;
         case 1:
            ++saver.canvas.bestLevel;
            break;
         case 2:
            ++saver.canvas.bestTime;
            break;
         case 3:
            ++saver.canvas.bestReductions;
         }

         // The static flag is written once per character, so every chunk of one save carries the
         // same value.
         out.writeBoolean(Fighter.debugFlag);
         out.writeInt(character.kind);
         out.writeInt(character.hp);
         out.writeInt(character.baseHp);
         out.writeInt(character.maxHp);
         out.writeInt(character.attack);
         out.writeInt(character.baseAttack);
         out.writeInt(character.defense);
         out.writeInt(character.baseDefense);
         out.writeInt(character.speed);
         out.writeInt(character.baseSpeed);
         out.writeInt(character.dodge);
         out.writeInt(character.baseDodge);
         out.writeInt(character.crit);
         out.writeInt(character.baseCrit);
         out.writeInt(character.mana);
         out.writeInt(character.maxMana);
         out.writeInt(character.baseMana);
         out.writeInt(character.cooldown);
         out.writeInt(character.expToNext);
         out.writeBoolean(character.alive);
         out.writeInt(character.altX);
         out.writeInt(character.slotsUsed);
         out.writeInt(character.extraA);

         int k;
         int j;
         int i;
         for(i = 0; i < 10; ++i) {
            for(j = 0; j < 3; ++j) {
               out.writeInt(character.skillSlots[i][j]);
               out.writeInt(character.skillSlotsAlt[i][j]);
            }
         }

         for(k = 0; k < character.hitTaken.length; ++k) {
            out.writeBoolean(character.hitTaken[k]);
         }

         // 1 marks a present weapon and -1 an empty one; the loader tests only for -1.
         if(character.weapon != null) {
            out.writeInt(1);
            out.writeInt(character.weapon.id);
            out.writeInt(character.weapon.level);
            j = character.weapon.forgedItems.size();
            out.writeInt(j);

            // j holds the child count here and k each child id, reusing the locals declared above.
            for(i = 0; i < j; ++i) {
               k = ((Item)character.weapon.forgedItems.elementAt(i)).id;
               out.writeInt(k);
            }
         } else {
            out.writeInt(-1);
         }

         // Gear slots use the same marker, id, level, count and child-id layout as the weapon.
         for(i = 0; i < character.gear.length; ++i) {
            if(character.gear[i] != null) {
               out.writeInt(1);
               out.writeInt(character.gear[i].id);
               out.writeInt(character.gear[i].level);
               j = character.gear[i].forgedItems.size();
               out.writeInt(j);

               for(k = 0; k < j; ++k) {
                  int childId = ((Item)character.gear[i].forgedItems.elementAt(k)).id;
                  out.writeInt(childId);
               }
            } else {
               out.writeInt(-1);
            }
         }

         out.flush();
         byte[] data = byteOut.toByteArray();
         byteOut.close();
         out.close();
         this.records.addElement(data);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Same header-then-elements layout as writeCharacters, used once for each item bucket.
    */
   private void writeItems(Vector items) {
      try {
         ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(byteOut);
         if(items == null) {
            out.writeInt(0);
            byte[] empty = byteOut.toByteArray();
            this.records.addElement(empty);
            byteOut.close();
            out.close();
            return;
         }

         int count = items.size();
         out.writeInt(count);
         byte[] header = byteOut.toByteArray();
         this.records.addElement(header);
         byteOut.close();
         out.close();

         for(int i = 0; i < count; ++i) {
            Item item = (Item)items.elementAt(i);
            this.writeItem(item);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Writes the whole save unless game holds reserved enemies or an accessorySlot, in which case
    * it returns without touching storage. The old store is deleted first, so each save leaves a
    * single record holding all chunks.
    */
   final void saveGame(boolean flag) {
      if(this.game != null && (this.game.enemyReserve != null && this.game.enemyReserve.size() > 0 || this.game.accessorySlot != null)) {
         return;
      }

      try {
         // The tallies are zeroed because writeCharacter increments them while encoding; after the
         // writes they hold only this save's counts.
         this.canvas.bestScore = 0;
         this.canvas.bestLevel = 0;
         this.canvas.bestTime = 0;
         this.canvas.bestReductions = 0;
         Object placeholder = null;

         try {
            // Deleting a store that does not exist throws; that is caught so the first save still
            // goes ahead.
            RecordStore.deleteRecordStore(MainCanvas.configSuffix + "Game");
         } catch (Exception e) {
            e.printStackTrace();
         }

         RecordStore store = RecordStore.openRecordStore(MainCanvas.configSuffix + "Game", true);
         this.records = new Vector();
         // This call order defines the chunk sequence the loaders expect: state, open quests, done
         // quests, each item bucket, activeUnits, then bullets.
         this.writeGameState();
         this.writeQuests(true);
         this.writeQuests(false);

         for(int i = 0; i < GameScreen.itemBuckets.length; ++i) {
            this.writeItems(GameScreen.itemBuckets[i]);
         }

         this.writeCharacters(this.game.activeUnits);
         this.writeCharacters(this.game.bullets);
         int count = this.records.size();
         ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(byteOut);

         // each record is written as its length followed by its bytes
         for(int i = 0; i < count; ++i) {
            byte[] record = (byte[])this.records.elementAt(i);
            out.writeInt(record.length);
            out.write(record);
         }

         this.records.removeAllElements();
         byte[] data = byteOut.toByteArray();
         try {
            // All chunks go into one record, and the finally closes the store even if addRecord
            // throws.
            store.addRecord(data, 0, data.length);
         } finally {
            store.closeRecordStore();
         }
         out.close();
         byteOut.close();

         try {
            // The score store is rebuilt the same way, deleted then recreated, so it also holds a
            // single record.
            RecordStore.deleteRecordStore("score" + MainCanvas.configSuffix);
         } catch (Exception e) {
            e.printStackTrace();
         }

         store = RecordStore.openRecordStore("score" + MainCanvas.configSuffix, true);
         byteOut = new ByteArrayOutputStream();
         out = new DataOutputStream(byteOut);
         // write(int) keeps only the low eight bits, so each tally is stored as one byte: a count
         // of 300 would be stored as 44.
         out.write(this.canvas.bestScore);
         out.write(this.canvas.bestLevel);
         out.write(this.canvas.bestTime);
         out.write(this.canvas.bestReductions);
         byte[] scoreData = byteOut.toByteArray();
         try {
            store.addRecord(scoreData, 0, scoreData.length);
         } finally {
            store.closeRecordStore();
         }
         out.close();
         byteOut.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Picks taskList or doneTaskList by tasks and writes it in the header-then-elements layout; a
    * null list is written as count 0.
    */
   private void writeQuests(boolean tasks) {
      try {
         Object flags;
         if(tasks) {
            flags = this.game.taskList;
         } else {
            flags = this.game.doneTaskList;
         }

         ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(byteOut);
         if(flags == null) {
            out.writeInt(0);
            byte[] empty = byteOut.toByteArray();
            this.records.addElement(empty);
            byteOut.close();
            out.close();
            return;
         }

         int count = ((Vector)flags).size();
         out.writeInt(count);
         byte[] header = byteOut.toByteArray();
         this.records.addElement(header);
         byteOut.close();
         out.close();

         for(int i = 0; i < count; ++i) {
            Quest quest = (Quest)((Vector)flags).elementAt(i);
            this.writeQuest(quest);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * One chunk per quest: id, then finished and allFinished as single booleans.
    */
   private void writeQuest(Quest quest) {
      try {
         ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(byteOut);
         out.writeInt(quest.id);
         out.writeBoolean(quest.finished);
         out.writeBoolean(quest.allFinished);
         out.flush();
         byte[] data = byteOut.toByteArray();
         byteOut.close();
         out.close();
         this.records.addElement(data);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Encodes global and per-game state as one chunk; loadGame reads it in the same order, so a
    * field added here must be added there at the same position.
    */
   private void writeGameState() {
      try {
         ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(byteOut);

         int i;
         for(i = 0; i < GameScreen.counters.length; ++i) {
            out.writeInt(GameScreen.counters[i]);
         }

         for(i = 0; i < GameScreen.sceneUnlocked.length; ++i) {
            out.writeBoolean(GameScreen.sceneUnlocked[i]);
         }

         for(i = 0; i < this.game.selectionFlags.length; ++i) {
            out.writeBoolean(this.game.selectionFlags[i]);
         }

         out.writeInt(GameScreen.killCount);
         out.writeInt(GameScreen.combo);
         out.writeInt(GameScreen.seasonIndex);
         out.writeInt(GameScreen.damageScale);
         out.writeInt(GameScreen.difficulty);
         out.writeLong(GameScreen.spiritStones);
         out.writeInt(this.game.canLearn);
         out.writeInt(GameScreen.currentLevel);
         out.writeInt(GameScreen.fame);
         out.writeBoolean(this.game.hasSave);
         out.writeBoolean(GameScreen.debugMode);
         out.writeInt(this.game.phase);
         out.writeInt(GameScreen.fadeMode);

         for(i = 0; i < GameScreen.unlockFlags.length; ++i) {
            out.writeBoolean(GameScreen.unlockFlags[i]);
         }

         out.writeBoolean(GameScreen.extraFlag);
         out.writeInt(this.game.currentMapId);
         // The bucket count is saved so loadGame can place it in itemTypeCount.
         out.writeInt(GameScreen.itemBuckets.length);
         out.writeInt(this.game.lastSlot);
         out.writeInt(GameScreen.toStoredX(this.game.cameraX));
         out.writeInt(GameScreen.toStoredY(this.game.cameraY));
         out.writeInt(this.game.player.facing);
         // i is reused as the follower count, and each follower is stored only by its roleId.
         i = this.game.followers.size();
         out.writeInt(i);

         for(int n = 0; n < i; ++n) {
            out.writeInt(((Role)this.game.followers.elementAt(n)).roleId);
         }

         for(i = 0; i < this.game.levelSlots.length; ++i) {
            out.writeInt(this.game.levelSlots[i]);
         }

         out.writeUTF(this.game.eventLog);
         out.writeUTF(this.game.hintText);
         out.writeUTF(this.game.pendingName);
         // Global items are stored by id only and rebuilt through createItem on load, so any other
         // item state is not kept.
         i = GameScreen.globalItems.size();
         out.writeInt(i);

         int count;
         for(count = 0; count < i; ++count) {
            out.writeInt(((Item)GameScreen.globalItems.elementAt(count)).id);
         }

         count = this.game.activeItems.size();
         out.writeInt(count);

         for(i = 0; i < count; ++i) {
            out.writeUTF((String)this.game.activeItems.elementAt(i));
         }

         // Each entry is written verbatim; loadGame splits it at '*' to reapply its rules.
         count = this.game.extraList.size();
         out.writeInt(count);

         for(i = 0; i < count; ++i) {
            out.writeUTF((String)this.game.extraList.elementAt(i));
         }

         out.writeUTF(this.game.footerText);
         out.writeUTF(this.game.status);
         byte[] data = byteOut.toByteArray();
         byteOut.close();
         out.close();
         this.records.addElement(data);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }
}
