import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Level 18, the campaign's last: the boss's intro, attacks, climb, fight, defeat and the ending. */
public class BossTest {

    private static GameCanvas canvas;

    @BeforeClass
    public static void startGame() throws Exception {
        canvas = GameHarness.start();
        GameHarness.waitFor("currentState", 7, 20000);
    }

    private static int bossHealth() throws Exception {
        Field f = LevelScene.class.getDeclaredField("trackLength");
        f.setAccessible(true);
        return ((Number) f.get(null)).intValue();
    }

    private static void waitForBoss(LevelScene boss, int state, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (boss.getState() != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("boss stayed in state " + boss.getState() + ", expected " + state);
            }
            Thread.sleep(20);
        }
    }

    private static boolean particlesFlying() {
        for (Sprite s = Sprite.firstSprite(true); s != null; s = s.nextSibling()) {
            if (s instanceof Particle) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theBossAttacksIsHitAndBeatenAndTheCampaignEnds() throws Exception {
        // The boss's shots must not end the run in the respawn; the campaign stands at its last step.
        GameCanvas.cheatsEnabled = true;
        GameHarness.set("byteE", (byte) 18);
        GameHarness.set("defaultScreen", (byte) 18);
        GameHarness.set("currentState", 15);
        GameHarness.waitFor("currentState", 1, 15000);
        LevelScene boss = GameCanvas.getScene();
        assertNotNull("level 18 holds the boss", boss);
        PlayScreen player = (PlayScreen) GameHarness.get("gameState");

        // The intro ends with the player set down by the boss; landing starts its first patterns.
        waitForBoss(boss, 1, 15000);
        long end = System.currentTimeMillis() + 5000;
        while (!particlesFlying() && System.currentTimeMillis() < end) Thread.sleep(20);
        assertTrue("the boss fires", particlesFlying());

        // The climb: held at each step (state 11), the fire key throws the player to the next one;
        // the last throw lands it on the battle trigger above the boss, which starts the fight.
        waitForBoss(boss, 3, 15000);
        end = System.currentTimeMillis() + 40000;
        while (boss.getState() != 5 && System.currentTimeMillis() < end) {
            if (player.getState() == 11 && player.velocityX == 0 && player.velocityY == 0) {
                assertTrue("the camera follows the climb", player.getTop() >= GameCanvas.cameraY2
                        && player.posY <= GameCanvas.cameraY2 + GameHarness.getInt("viewHeight"));
                GameHarness.press(canvas, GameHarness.FIRE);
                Thread.sleep(200);
            }
            Thread.sleep(20);
        }
        waitForBoss(boss, 5, 100);
        Image screen = Image.createImage(240, 320);
        assertEquals("the gauge shows", 32, boss.paintGauge(screen.getGraphics()));

        // A marker box reaching the player while it is still (43) arms the strike, which the fire
        // key lands; unarmed, the fire key throws the player at the boss's markers again.
        int health = bossHealth();
        int hits = 0;
        end = System.currentTimeMillis() + 150000;
        while (boss.getState() != 7 && boss.getState() != 10 && System.currentTimeMillis() < end) {
            if (boss.getState() == 5 && player.velocityX == 0 && player.velocityY == 0) {
                int before = bossHealth();
                GameHarness.press(canvas, GameHarness.FIRE);
                long hitEnd = System.currentTimeMillis() + 800;
                while (bossHealth() == before && System.currentTimeMillis() < hitEnd) Thread.sleep(20);
                if (bossHealth() != before) {
                    assertEquals("a hit takes one point", before - 1, bossHealth());
                    hits++;
                }
            }
            Thread.sleep(50);
        }
        assertEquals("one hit a point of health", health, hits);
        assertEquals(0, bossHealth());
        assertEquals("no gauge once beaten", 0, boss.paintGauge(screen.getGraphics()));

        // Beaten: the defeat sequence, then command 101 ends the level at the last campaign step.
        GameHarness.waitFor("idleFlagA", 20, 15000);
        assertEquals("ending story", 20, GameHarness.getInt("currentState"));
        assertEquals(21, GameHarness.getInt("byteE"));
    }

    /** The boss's shots: a ring given a grow time grows to full size over it, one without shows at once. */
    @Test
    public void shotsGrowOverTheirGrowTimeOrShowAtOnce() {
        Particle growing = Particle.obtain((short) 1, (short) 400, null, (byte) 0, 2);
        assertEquals(0, growing.getState());
        growing.update(200L);
        assertEquals("still growing halfway", 0, growing.getState());
        growing.update(250L);
        assertEquals("fully grown", 1, growing.getState());
        Particle instant = Particle.obtain((short) 2, (short) 0, null, (byte) 0, 4);
        assertEquals(1, instant.getState());
        instant.update(50L);
        assertEquals(1, instant.getState());
    }
}
