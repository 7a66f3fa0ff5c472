/*
 * Drives the game's start-up and its table loaders through GameTestSupport. One test runs the
 * MIDlet from the logo screen to the main menu and checks that each static table is filled. The
 * other writes small option tables onto the class path, reloads monsters and achievements from
 * them, and restores the game's own tables in a finally block.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

public class StartTest extends GameTestSupport {

    @Test
    public void startShowsLogosLoadsTablesAndAsksForMusic() throws Exception {
        startMidlet();
        assertEquals(92, GameScreen.screenState);
        assertNotNull(canvas.logos);
        // Start-up must reach state 0 within the bound given to untilState, and that leaves the
        // main menu as the current screen.
        assertTrue(untilState(0, 2000));
        assertTrue(canvas.screen instanceof MainMenuScreen);
        assertNotNull(Item.itemTypes);
        assertNotNull(GameScreen.tileDefs);
        assertNotNull(GameScreen.manDefs);
        assertNotNull(MiniMap.areas);
        assertNotNull(MainMenuScreen.exitImages);
        assertNotNull(AchievementTable.entries);
    }

    // The loaders read /option/*.txt from the class path, where the test classes come first.
    private static void putTable(String name, String text) throws Exception {
        // Resolves the directory that the class path root maps to, so the written file shadows the
        // game's table of the same name.
        File file = new File(new File(StartTest.class.getResource("/").toURI()), "option/" + name);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    @Test
    public void tablesReadARecordWithoutItsOptionalFieldsAndAListEndingInAComma() throws Exception {
        toMainMenu();
        try {
            // Monster 0 has no @point field and monster 1 has one, but each must still load with
            // its first @item number as statsOf(n)[0][0].
            putTable("monster.txt", "@count=2\r\n"
                    + "@monster|@id=0|@type=0|@name=甲|@useWID=0|@monsterimgID=0|@baseAtt=1,2,3,4,5,6,7,8|@aciverange=1,2,3,4|@item=601&50\r\n"
                    + "@monster|@id=1|@type=1|@name=乙|@useWID=0|@monsterimgID=1|@baseAtt=9,2,3,4,5,6,7,8|@point=1,1,1,1|@aciverange=5,6,7,8|@item=14&20\r\n");
            // The reward list "55&1,76&5," ends in a comma, which must give two pairs and not a
            // third empty one.
            putTable("chengjiu.txt", "@count=1\r\n@chengjiu|@id=1|@needmoney=0|@needlev=2|@needguai=1|@needimg=0|@needbox=0|@imgid=0"
                    + "|@additem=55&1,76&5,|@addmoney=10|@name=初试锋芒|@intro=第一次战斗获胜。\r\n");
            OptionLoader.loadMonsters(canvas);
            OptionLoader.loadAchievements(canvas);
            assertEquals("甲", Fighter.nameOf(0));
            assertEquals(601, Fighter.statsOf(0)[0][0]);
            assertEquals("乙", Fighter.nameOf(1));
            assertEquals(14, Fighter.statsOf(1)[0][0]);
            int[][] rewards = (int[][]) AchievementTable.entries[0].children.elementAt(0);
            assertEquals(2, rewards.length);
            assertEquals(76, rewards[1][0]);
            assertEquals(5, rewards[1][1]);
        } finally {
            // dir.delete succeeds only once both files are gone, so the two file deletes must come
            // first.
            File dir = new File(new File(StartTest.class.getResource("/").toURI()), "option");
            new File(dir, "monster.txt").delete();
            new File(dir, "chengjiu.txt").delete();
            dir.delete();
            OptionLoader.loadMonsters(canvas); // the game's own tables again
            OptionLoader.loadAchievements(canvas);
        }
    }
}
