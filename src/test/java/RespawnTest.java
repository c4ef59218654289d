import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Dying on level 5 and coming back at the checkpoint, the level as it was then. */
public class RespawnTest {

    private static Sprite find(Class<?> kind) {
        for (Sprite s = Sprite.firstSprite(true); s != null; s = s.nextSibling()) {
            if (kind.isInstance(s)) {
                return s;
            }
        }
        return null;
    }

    @Test
    public void theEnemyKillsThePlayerWhoComesBackWithTheCountAndCellsOfTheCheckpoint() throws Exception {
        GameCanvas canvas = NewGameTest.startNewGame();
        PlayScreen player = (PlayScreen) GameHarness.get("gameState");
        int startX = player.posX;
        int score = PlayScreen.score;
        int width = GameHarness.getInt("mapWidth");

        // The player takes the first pickup cell: the count rises by one.
        boolean[] cells = (boolean[]) GameHarness.get("cellMask");
        int cell = 0;
        while (!cells[cell]) {
            cell++;
        }
        long end = System.currentTimeMillis() + 5000;
        while (cells[cell] && System.currentTimeMillis() < end) {
            player.moveTo(cell % width * 24 + 12, (cell / width + 1) * 24 + 12);
            Thread.sleep(50);
        }
        assertFalse("the cell is taken", cells[cell]);
        end = System.currentTimeMillis() + 3000;
        while (PlayScreen.score == score && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(score + 1, PlayScreen.score);

        // The enemy's hits take the last of the health.
        PlayScreen.health = 1;
        Sprite enemy = find(Enemy.class);
        end = System.currentTimeMillis() + 10000;
        while (PlayScreen.health > 0 && System.currentTimeMillis() < end) {
            player.setPosition(enemy.posX, player.posY);
            GameHarness.closeHints(canvas);
            Thread.sleep(50);
        }
        assertEquals("dies", 0, PlayScreen.health);
        end = System.currentTimeMillis() + 10000;
        while ((PlayScreen.health <= 0 || player.posX != startX) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals("back at the checkpoint", startX, player.posX);
        // The level is read again before the checkpoint's count and cells are put back.
        end = System.currentTimeMillis() + 3000;
        while (PlayScreen.score != score && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Thread.sleep(100);
        assertEquals(PlayScreen.maxHealth, PlayScreen.health);
        assertEquals("the count of the checkpoint", score, PlayScreen.score);
        cells = (boolean[]) GameHarness.get("cellMask");
        assertTrue("the cell is back", cells[cell]);

        // The enemy paces again.
        Sprite paced = find(Enemy.class);
        assertNotNull(paced);
        int x = paced.posX;
        GameHarness.waitUntil("the enemy paces", 3000, () -> paced.posX != x);
    }
}
