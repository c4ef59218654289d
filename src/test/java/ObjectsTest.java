import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The objects of level 5 in play: the health pickup, the creature, the enemy and the missile's
 * trigger zone (the last test ends the level).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ObjectsTest {

    private static GameCanvas canvas;
    private static PlayScreen player;

    @BeforeClass
    public static void startLevelFive() throws Exception {
        canvas = NewGameTest.startNewGame();
        player = (PlayScreen) GameHarness.get("gameState");
    }

    /** The first sprite of the kind in the update chain (RespawnTest and WallTest use it too). */
    static Sprite find(Class<?> kind) {
        for (Sprite s = Sprite.firstSprite(true); s != null; s = s.nextSibling()) {
            if (kind.isInstance(s)) {
                return s;
            }
        }
        return null;
    }

    private static boolean inPaintLists(Sprite sprite) throws Exception {
        Sprite[] layers = (Sprite[]) GameHarness.get("layerLists");
        for (int i = -1; i < layers.length; i++) {
            for (Sprite s = i < 0 ? (Sprite) GameHarness.get("layers") : layers[i]; s != null; s = s.next) {
                if (s == sprite) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void waitUntilHealthBelow(int health, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (PlayScreen.health >= health && System.currentTimeMillis() < end) {
            GameHarness.closeHints(canvas);
            Thread.sleep(20);
        }
    }

    @Test
    public void aWalkingIntoThePickupCollectsItAndItLeavesPlay() throws Exception {
        Sprite pickup = find(SelectableUnit.class);
        assertNotNull("level 5 holds the health pickup", pickup);
        int health = PlayScreen.health;
        int maxHealth = PlayScreen.maxHealth;
        GameHarness.pressUntil(canvas, GameHarness.RIGHT, "the pickup is reached", 20000, () -> find(SelectableUnit.class) == null);
        GameHarness.closeHints(canvas);
        assertNull("the pickup has left the update chain", find(SelectableUnit.class));
        assertEquals("health rises by a heart", health + 2, PlayScreen.health);
        assertEquals(maxHealth + 2, PlayScreen.maxHealth);
        assertFalse("the pickup is no longer drawn", inPaintLists(pickup));
        long elapsed = pickup.elapsed;
        GameHarness.waitFrames(3, 300);
        assertEquals("a removed sprite is not updated again", elapsed, pickup.elapsed);
    }

    @Test
    public void bACreatureThatReachesThePlayerBitesAndLetsGo() throws Exception {
        Sprite creature = find(Creature.class);
        assertNotNull(creature);
        int health = PlayScreen.health;
        // In sight (less than 120 px away on the same floor), standing still to its left: it comes
        // (StrikeTest follows its chase) and bites.
        player.setPosition(creature.posX - 100, player.posY);
        waitUntilHealthBelow(health, 10000);
        assertTrue("its bite costs health", PlayScreen.health < health);
        // It lets go after its bites and rests: the player is free again.
        waitUntilHealthBelow(health - 1, 5000);
        long end = System.currentTimeMillis() + 5000;
        while (player.getState() == 25 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue("the grab ends", player.getState() != 25);
    }

    @Test
    public void cTheEnemyMadeByTheLevelHitsThePlayerOnceAWhile() throws Exception {
        Sprite enemy = find(Enemy.class);
        assertNotNull("the level's category 6 kind 7 record makes an enemy", enemy);
        int health = PlayScreen.health;
        player.setPosition(enemy.posX + (enemy.velocityX > 0 ? 40 : -40), player.posY);
        waitUntilHealthBelow(health, 5000);
        assertEquals("one hit", health - 1, PlayScreen.health);
        // The hit is locked for 2 s: staying in its way costs no second heart at once.
        GameHarness.waitFrames(8, 800);
        assertEquals(health - 1, PlayScreen.health);
    }

    @Test
    public void dABubbleThatHitsThePlayerHoldsItThenLetsItGo() throws Exception {
        // The shots and the block of these tests fall near the player: away from the pacing enemy (its
        // hits would cost health too, and a shot that reaches it ends), with no block above the floor
        // at the player and 60 to its right, short of the missile's zone.
        player.setPosition(30 * 24 + 12, player.posY);
        GameHarness.waitUntilStanding();
        // A ring of one bubble (state 3 particles, as the boss fires them) right on the player.
        Particle.spawnRing((short) player.posX, (short) (player.posY - 12), (short) 1, (short) 10, (short) 0,
                (short) 0, (short) 0, null, true, (byte) 2, 300);
        long end = System.currentTimeMillis() + 3000;
        while (find(Follower.class) == null && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        Follower bubble = (Follower) find(Follower.class);
        assertNotNull("the bubble catches the player", bubble);
        assertTrue(bubble.target == player && player.hasFlag(4096));
        end = System.currentTimeMillis() + 5000;
        while ((find(Follower.class) != null || player.hasFlag(4096)) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertNull("the bubble pops", find(Follower.class));
        assertFalse("and lets the player move again", player.hasFlag(4096));
    }

    @Test
    public void dBATrailShotThatBurstsOnTheFloorPopsAScore() throws Exception {
        // Four trail shots (state 1, as the boss fires them) a quarter turn apart: one falls.
        Particle.spawnTrail((short) (player.posX + 60), (short) (player.posY - 80), (short) 4, (short) 60, (short) 0,
                (short) 90, (short) 0, null, true, (byte) 2, 2, 30, 0, 90, 0);
        long end = System.currentTimeMillis() + 4000;
        while (find(ScorePopup.class) == null && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        Sprite popup = find(ScorePopup.class);
        assertNotNull("the shot bursts on the floor tile and its score pops up", popup);
        int y = popup.posY;
        GameHarness.waitUntil("the score climbs", 3000, () -> popup.posY < y);
    }

    @Test
    public void dCAFallingBlockHurtsThePlayerOnceAndIsGone() throws Exception {
        // As the boss's command 209 drops it: from 100 above the player down to its feet in 400 ms,
        // on a player with no target (a boss marker's check clears it).
        PlayScreen.target = null;
        int health = PlayScreen.health;
        Bullet block = new Bullet();
        block.setup(player.posX, player.posY - 100, player.posY, 16, 16, 400, 1);
        GameCanvas.addSprite(block, 4);
        waitUntilHealthBelow(health, 3000);
        assertEquals("one heart", health - 1, PlayScreen.health);
        GameHarness.waitUntil("the block is gone once it has hit", 3000, () -> find(Bullet.class) == null);
    }

    @Test
    public void eTheMissileZoneFiresOnceWhenThePlayerEntersAndEndsTheLevel() throws Exception {
        Missile missile = (Missile) find(Missile.class);
        assertNotNull("the level's category 6 kind 6 record makes a missile", missile);
        assertNotNull("its zone waits while the player is away", missile.region);
        assertEquals(0, missile.action);
        int top = Math.min(missile.region[1], missile.region[3]);
        assertTrue("the zone reaches the floor", Math.max(missile.region[1], missile.region[3]) >= player.posY);
        player.setPosition(missile.posX, player.posY);
        long end = System.currentTimeMillis() + 3000;
        while (missile.action != 1 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals("event 600 started the missile", 1, missile.action);
        assertNull("the zone is spent", missile.region);
        assertTrue(top < player.getCenterY());
        // Still inside: the zone does not fire again (action 0 would take 600 once more).
        missile.action = 0;
        GameHarness.waitFrames(3, 150);
        assertEquals(0, missile.action);
        missile.action = 1;
        // The missile's sequence ends (1001) and it ends the level (101).
        GameHarness.waitFor("currentState", 20, 8000);
    }
}
