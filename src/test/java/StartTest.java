import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends GameTestSupport {

    @Test
    public void startShowsLogosLoadsTablesAndAsksForMusic() throws Exception {
        startMidlet();
        assertEquals(92, GameScreen.screenState);
        assertNotNull(canvas.menuItems);
        assertTrue(untilState(0, 2000));
        assertTrue(canvas.screen instanceof MainMenuScreen);
        assertNotNull(ItemCatalog.infoTable);
        assertNotNull(GameScreen.tileDefs);
        assertNotNull(GameScreen.itemDefs);
        assertNotNull(MiniMap.areas);
        assertNotNull(MainMenuScreen.itemNames);
        assertNotNull(ItemTable.entries);
    }
}
