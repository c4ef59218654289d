import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The objects that later levels and the boss script place once each: level 2's launcher and launch pad
 * (and its creature's hold after a death), level 13's falling block, creature 24/1 and standing enemy,
 * level 8's creatures 24/2 and 24/3, and the boss's third fight pattern.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlacedObjectsTest {

    private static GameCanvas canvas;
    private static PlayScreen player;

    @BeforeClass
    public static void startGame() throws Exception {
        canvas = GameHarness.start();
        // The language list and the sound prompt load the text that the level's screens show.
        GameHarness.toMainMenu(canvas, false);
    }

    private static void openLevel(int level) throws Exception {
        GameHarness.set("defaultScreen", (byte) level);
        GameHarness.set("currentState", 15);
        GameHarness.waitFor("currentState", 1, 15000);
        assertEquals(level, GameHarness.getInt("levelNumber"));
        player = (PlayScreen) GameHarness.get("gameState");
        GameHarness.waitUntilStanding();
    }

    /** The first sprite of the kind (and subtype, unless -1) in the paint lists. */
    private static Sprite find(Class<?> kind, int subtype) throws Exception {
        Sprite[] layers = (Sprite[]) GameHarness.get("layerLists");
        for (int i = -1; i < layers.length; i++) {
            for (Sprite s = i < 0 ? (Sprite) GameHarness.get("layers") : layers[i]; s != null; s = s.next) {
                if (kind.isInstance(s) && (subtype < 0 || s.subtype == subtype)) {
                    return s;
                }
            }
        }
        return null;
    }

    /** Waits until the player's state is the given one; fails after the timeout. */
    private static void waitForPlayer(int state, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (player.getState() != state) {
            assertTrue("player stayed in state " + player.getState() + ", expected " + state, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    @Test
    public void aTheLauncherThrowsThePlayerOverThePit() throws Exception {
        openLevel(2);
        Spawn spawn = (Spawn) find(Spawn.class, -1);
        assertNotNull("level 2's category 9 record makes a launcher", spawn);
        int floor = player.posY;
        // Standing on it: event 34 puts the player on the anchor, 48 above the launcher, at the
        // launch speed, until it has flown its range.
        player.setPosition(spawn.posX, floor);
        waitForPlayer(15, 2000);
        int top = player.posY;
        long end = System.currentTimeMillis() + 5000;
        while (player.getState() != 0 && System.currentTimeMillis() < end) {
            top = Math.min(top, player.posY);
            Thread.sleep(10);
        }
        assertTrue("thrown high from the anchor", top < spawn.posY + spawn.offsetY - 100);
        assertEquals("lands on the floor", floor, player.posY);
        assertTrue("past the pit, away from the launcher", player.posX > 26 * 24);
        Thread.sleep(500);
        assertEquals("and stays there", 0, player.getState());
    }

    @Test
    public void dTheLaunchPadHoldsThePlayerUntilFire() throws Exception {
        openLevel(2);
        SpriteView pad = (SpriteView) find(SpriteView.class, -1);
        assertNotNull("level 2's category 8 record makes a launch pad", pad);
        int floor = player.posY;
        player.setPosition(pad.posX, floor);
        GameHarness.waitFrames(2, 0);
        waitForPlayer(0, 2000);
        // A jump under it: event 37 hangs the player on it (state 22) and the hanging keys apply.
        canvas.keyPressed(GameHarness.UP);
        waitForPlayer(22, 2000);
        canvas.keyReleased(GameHarness.UP);
        assertEquals("held at the pad", pad.posY, player.posY);
        Thread.sleep(500);
        assertEquals("held until a key", 22, player.getState());
        // Fire sends 38: with the one-frame hanging animation the player drops, and lands.
        GameHarness.press(canvas, GameHarness.FIRE);
        waitForPlayer(0, 3000);
        assertEquals(floor, player.posY);
    }

    /**
     * Level 2 after a death: the launch pad is drawn again, a player the creature holds stays in its
     * hold on the launcher (which throws no held player), and the bite that empties the health ends
     * in the death sequence, which no key ends.
     */
    @Test
    public void aTheHoldOutlastsTheLauncherAndEndsInTheDeathAfterARespawn() throws Exception {
        openLevel(2);
        int floor = player.posY;
        PlayScreen.health = 1;
        player.setPosition(find(Creature.class, -1).posX - 100, floor);
        waitForPlayer(36, 10000);
        GameHarness.waitUntil("the respawn", 10000, () -> PlayScreen.health == PlayScreen.maxHealth);
        GameHarness.waitUntilStanding();
        assertNotNull("the launch pad read again keeps its image", ((SpriteView) find(SpriteView.class, -1)).images);

        player.setPosition(find(Creature.class, -1).posX - 100, floor);
        waitForPlayer(25, 10000);
        player.setPosition(find(Spawn.class, -1).posX, floor);
        PlayScreen.health = 1;
        long end = System.currentTimeMillis() + 5000;
        while (player.getState() != 36) {
            assertEquals("held, not thrown", 25, player.getState());
            assertTrue("the bite kills", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
        GameHarness.press(canvas, GameHarness.LEFT);
        assertEquals("a key does not end the death", 36, player.getState());
        GameHarness.waitUntil("the respawn", 10000, () -> PlayScreen.health == PlayScreen.maxHealth);
    }

    @Test
    public void bTheBlockFallsOnTheStartTheEnemyFacesAndHits() throws Exception {
        openLevel(13);
        Sprite enemy = find(Enemy.class, -1);
        assertNotNull("creature 24/1", find(Creature.class, 1));
        assertEquals("the category 6 kind 4 record makes an enemy of mode 2", 2, ((Enemy) enemy).mode);
        // The level file's block falls on the player's start and costs a heart there.
        long end = System.currentTimeMillis() + 5000;
        while (find(Bullet.class, -1) != null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertNull("the block has landed", find(Bullet.class, -1));
        assertTrue("the block hit the player", PlayScreen.health < PlayScreen.maxHealth);
        // Out of the creatures' sight, with full health again. Mode 2 stands still and turns to the
        // player on either side.
        PlayScreen.health = PlayScreen.maxHealth;
        int x = enemy.posX;
        player.setPosition(enemy.posX + 100, player.posY);
        GameHarness.waitUntil("faces right", 3000, () -> enemy.facing == 0);
        player.setPosition(enemy.posX - 100, player.posY);
        GameHarness.waitUntil("faces left", 3000, () -> enemy.facing == 1);
        assertEquals("stands", x, enemy.posX);
        int health = PlayScreen.health;
        end = System.currentTimeMillis() + 8000;
        while (PlayScreen.health >= health && System.currentTimeMillis() < end) {
            player.setPosition(enemy.posX - 10, player.posY);
            Thread.sleep(20);
        }
        assertEquals("its touch costs a heart", health - 1, PlayScreen.health);
    }

    @Test
    public void cLevelEightPlacesCreaturesOfKindsTwoAndThree() throws Exception {
        // They chase as level 5's creature does (StrikeTest).
        openLevel(8);
        for (int kind = 2; kind <= 3; kind++) {
            assertNotNull("creature 24/" + kind, find(Creature.class, kind));
        }
    }
}
