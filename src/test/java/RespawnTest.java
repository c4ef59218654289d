import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Dying on level 5 and coming back at the checkpoint, the level as it was then. */
public class RespawnTest {

    /** Walks right until the heart (the first pickup on the way) raises the maximum health. */
    private static void takeTheHeart(GameCanvas canvas) throws Exception {
        int maxHealth = PlayScreen.maxHealth;
        long end = System.currentTimeMillis() + 15000;
        while (PlayScreen.maxHealth == maxHealth && System.currentTimeMillis() < end) {
            canvas.keyPressed(GameHarness.RIGHT);
            Thread.sleep(100);
            canvas.keyReleased(GameHarness.RIGHT);
            GameHarness.closeHints(canvas);
        }
        GameHarness.closeHints(canvas);
        assertEquals("the heart is taken", maxHealth + 2, PlayScreen.maxHealth);
    }

    @Test
    public void theEnemyKillsTheStandingPlayerWhoComesBackWithTheCheckpointsCellsCountAndHeart() throws Exception {
        GameCanvas canvas = NewGameTest.startNewGame();
        PlayScreen player = (PlayScreen) GameHarness.get("gameState");
        int startX = player.posX;
        int score = PlayScreen.score;
        int maxHealth = PlayScreen.maxHealth;
        int width = GameHarness.getInt("mapWidth");

        // After the checkpoint (the level's start) the player takes the heart and a pickup cell.
        takeTheHeart(canvas);
        boolean[] cells = (boolean[]) GameHarness.get("cellMask");
        int cell = 0;
        while (!cells[cell]) {
            cell++;
        }
        int taken = PlayScreen.score;
        long end = System.currentTimeMillis() + 5000;
        while (cells[cell] && System.currentTimeMillis() < end) {
            player.moveTo(cell % width * 24 + 12, (cell / width + 1) * 24 + 12);
            Thread.sleep(50);
        }
        assertFalse("the cell is taken", cells[cell]);
        end = System.currentTimeMillis() + 3000;
        while (PlayScreen.score == taken && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(taken + 1, PlayScreen.score);

        // Standing on the floor in the pacing enemy's way, the player loses the last of its health.
        Enemy enemy = (Enemy) ObjectsTest.find(Enemy.class);
        assertNotNull(enemy);
        player.setPosition(enemy.velocityX > 0 ? Math.min(enemy.posX + 36, enemy.maxX) : Math.max(enemy.posX - 36, enemy.minX), enemy.posY);
        end = System.currentTimeMillis() + 10000;
        while ((player.getState() != 0 || player.velocityY != 0) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        PlayScreen.health = 1;
        end = System.currentTimeMillis() + 15000;
        while (PlayScreen.health > 0 && System.currentTimeMillis() < end) {
            GameHarness.closeHints(canvas);
            Thread.sleep(20);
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
        assertEquals("the health of the checkpoint", maxHealth, PlayScreen.health);
        assertEquals("the count of the checkpoint", score, PlayScreen.score);
        cells = (boolean[]) GameHarness.get("cellMask");
        assertTrue("the cell is back", cells[cell]);

        // The heart is back with the maximum it raised: taken again, it gives its bonus once in all.
        takeTheHeart(canvas);
        assertEquals(maxHealth + 2, PlayScreen.maxHealth);

        // The enemy paces again.
        enemy = (Enemy) ObjectsTest.find(Enemy.class);
        assertNotNull(enemy);
        int x = enemy.posX;
        end = System.currentTimeMillis() + 5000;
        while (enemy.posX == x && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue("the enemy paces", enemy.posX != x);
    }
}
