import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Level 18, the campaign's last: the boss's intro, attacks, climb, fight, defeat and the ending;
 * and before them, a death in the fight. The tests share one game, in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BossTest {

    private static GameCanvas canvas;

    @BeforeClass
    public static void startGame() throws Exception {
        canvas = GameHarness.start();
        // The language list and the sound prompt load the text that the level's screens show.
        GameHarness.toMainMenu(canvas, false);
    }

    private static int bossHealth() throws Exception {
        Field f = LevelScene.class.getDeclaredField("healthLeft");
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

    /** Level 18 as the level select starts it once the campaign stands at its last step. */
    private static LevelScene startLevel18() throws Exception {
        GameHarness.set("campaignStep", (byte) 18);
        GameHarness.set("defaultScreen", (byte) 18);
        GameHarness.set("currentState", 15);
        GameHarness.waitFor("currentState", 1, 15000);
        LevelScene boss = GameCanvas.getScene();
        assertNotNull("level 18 holds the boss", boss);
        return boss;
    }

    /**
     * The climb: held at each step (state 11), the fire key throws the player to the next one; the
     * last throw lands it on the battle trigger above the boss, which starts the fight (state 5).
     */
    private static void climbToTheFight(PlayScreen player, LevelScene boss) throws Exception {
        waitForBoss(boss, 3, 30000);
        long end = System.currentTimeMillis() + 60000;
        while (boss.getState() != 5 && System.currentTimeMillis() < end) {
            if (player.getState() == 11 && player.velocityX == 0 && player.velocityY == 0) {
                assertTrue("the camera follows the climb", player.getTop() >= GameCanvas.cameraTop
                        && player.posY <= GameCanvas.cameraTop + GameHarness.getInt("viewHeight"));
                GameHarness.press(canvas, GameHarness.FIRE);
                Thread.sleep(200);
            }
            Thread.sleep(20);
        }
        waitForBoss(boss, 5, 100);
    }

    /** Level 18 with the cheats on (the boss's shots end no run), the intro and the climb done. */
    private static LevelScene startTheFight() throws Exception {
        GameCanvas.cheatsEnabled = true;
        LevelScene boss = startLevel18();
        waitForBoss(boss, 1, 15000);
        climbToTheFight((PlayScreen) GameHarness.get("gameState"), boss);
        return boss;
    }

    /** The centre of the head marker's box {x, y, width, height} around the boss. */
    private static int headX(LevelScene boss) throws Exception {
        int h = headIndex();
        return boss.posX + boss.clipData[h - 5] + boss.clipData[h - 3] / 2;
    }

    private static int headY(LevelScene boss) throws Exception {
        int h = headIndex();
        return boss.posY + boss.clipData[h - 4] + boss.clipData[h - 2] / 2;
    }

    private static int headIndex() throws Exception {
        Field head = LevelScene.class.getDeclaredField("headIndex");
        head.setAccessible(true);
        return head.getInt(null);
    }

    private static boolean particlesFlying() {
        for (Sprite s = Sprite.firstSprite(true); s != null; s = s.nextSibling()) {
            if (s instanceof Particle) {
                return true;
            }
        }
        return false;
    }

    /** One step on the net with the arrow of the longer way to go, (dx, dy) from the player. */
    private static void climbToward(int dx, int dy) throws Exception {
        GameHarness.press(canvas, Math.abs(dx) > Math.abs(dy) ? (dx < 0 ? GameHarness.LEFT : GameHarness.RIGHT)
                : (dy < 0 ? GameHarness.UP : GameHarness.DOWN));
        Thread.sleep(300);
    }

    /**
     * A shot of the boss in the fight's view, the arena, as high up as its middle, where the
     * player hangs at the fight's start.
     */
    private static boolean shotInTheArena() {
        for (Sprite s = Sprite.firstSprite(true); s != null; s = s.nextSibling()) {
            if (s instanceof Particle && s.posX >= Sprite.areaLeft && s.posX <= Sprite.areaRight && s.posY >= Sprite.areaTop
                    && s.posY <= (Sprite.areaTop + Sprite.areaBottom) / 2) {
                return true;
            }
        }
        return false;
    }

    /**
     * In the fight the volleys, which leave under the view, fly through the net into the arena,
     * and the side at the arena's left wall reaches the player that climbs to it (command 203).
     */
    @Test
    public void sideAttacksAndVolleysReachThePlayerOnTheNet() throws Exception {
        startTheFight();
        PlayScreen player = (PlayScreen) GameHarness.get("gameState");

        long end = System.currentTimeMillis() + 20000;
        while (!shotInTheArena() && System.currentTimeMillis() < end) Thread.sleep(20);
        assertTrue("a volley comes into the arena", shotInTheArena());

        Field left = LevelScene.class.getDeclaredField("leftSide");
        left.setAccessible(true);
        SideActor side = (SideActor) left.get(null);
        Field struck = SideActor.class.getDeclaredField("struck");
        struck.setAccessible(true);
        end = System.currentTimeMillis() + 60000;
        while (!struck.getBoolean(side) && System.currentTimeMillis() < end) {
            if (player.getState() == 10 && player.velocityX == 0 && player.velocityY == 0 && !player.touches(side)) {
                climbToward(side.getCenterX() - player.getCenterX(), side.getCenterY() - player.getCenterY());
            }
            Thread.sleep(20);
        }
        assertTrue("the side's attack reaches the player", struck.getBoolean(side));
    }

    @Test
    public void theBossAttacksIsHitAndBeatenAndTheCampaignEnds() throws Exception {
        // The boss's shots must not end the run in the respawn; the campaign stands at its last step.
        GameCanvas.cheatsEnabled = true;
        LevelScene boss = startLevel18();
        PlayScreen player = (PlayScreen) GameHarness.get("gameState");

        // The intro ends with the player set down by the boss; landing starts its first patterns.
        waitForBoss(boss, 1, 15000);
        long end = System.currentTimeMillis() + 5000;
        while (!particlesFlying() && System.currentTimeMillis() < end) Thread.sleep(20);
        assertTrue("the boss fires", particlesFlying());

        climbToTheFight(player, boss);
        Image screen = Image.createImage(240, 320);
        assertEquals("the gauge shows", 32, boss.paintGauge(screen.getGraphics()));

        // In the fight the player hangs on the arena's net (state 10) and climbs it with the
        // arrows; a marker box that reaches it at rest (43) arms the strike (state 28), which the
        // fire key lands. The player climbs to the head marker and waits there; the boss's shots
        // and sides knock it off the net now and then.
        int health = bossHealth();
        int hits = 0;
        end = System.currentTimeMillis() + 180000;
        while (boss.getState() != 7 && boss.getState() != 10 && System.currentTimeMillis() < end) {
            if (player.getState() == 28) {
                int before = bossHealth();
                GameHarness.press(canvas, GameHarness.FIRE);
                long hitEnd = System.currentTimeMillis() + 1500;
                while (bossHealth() == before && System.currentTimeMillis() < hitEnd) Thread.sleep(20);
                if (bossHealth() != before) {
                    assertEquals("a hit takes one point", before - 1, bossHealth());
                    hits++;
                }
            } else if (player.getState() == 10 && player.velocityX == 0 && player.velocityY == 0) {
                int dx = headX(boss) - player.posX, dy = headY(boss) - player.posY;
                if (Math.abs(dx) > 12 || Math.abs(dy) > 12) {
                    climbToward(dx, dy);
                }
                Thread.sleep(20);
            } else {
                Thread.sleep(20);
            }
        }
        assertEquals("one hit a point of health", health, hits);
        assertEquals(0, bossHealth());
        assertEquals("no gauge once beaten", 0, boss.paintGauge(screen.getGraphics()));

        // Beaten: the defeat sequence, then command 101 ends the level at the last campaign step.
        GameHarness.waitFor("menuScreen", 20, 15000);
        assertEquals("ending story", 20, GameHarness.getInt("currentState"));
        assertEquals(21, GameHarness.getInt("campaignStep"));
    }

    /**
     * A boss hit that empties the health, taken while the player rests in the fight: the death
     * sequence plays on and the player comes back at the checkpoint with its health; the level
     * comes back as it starts, and its steps take the player up to the battle trigger again.
     */
    @Test
    public void aBossHitThatEmptiesTheHealthEndsInDeathAndRespawn() throws Exception {
        LevelScene boss = startTheFight();
        PlayScreen player = (PlayScreen) GameHarness.get("gameState");

        GameCanvas.cheatsEnabled = false;
        PlayScreen.health = 1;
        // The boss's side hands the player event 40 when it touches it (SideActor.update).
        Sprite.notifyEvent((byte) 0, (short) 40, null);
        assertEquals("the hit kills", 36, player.getState());
        Thread.sleep(1000);
        assertEquals("the death sequence plays on", 36, player.getState());
        long end = System.currentTimeMillis() + 10000;
        while (PlayScreen.health != PlayScreen.maxHealth && System.currentTimeMillis() < end) Thread.sleep(20);
        assertEquals("the respawn gives the health back", PlayScreen.maxHealth, PlayScreen.health);
        Field savedX = PlayScreen.class.getDeclaredField("savedX");
        savedX.setAccessible(true);
        assertEquals("at the checkpoint", savedX.get(null), player.posX);
        assertTrue("alive", player.getState() != 36);

        GameCanvas.cheatsEnabled = true;
        climbToTheFight(player, GameCanvas.getScene());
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
