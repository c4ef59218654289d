import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The player against level 5's creature: its floor and chase, the special strike, the attack. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StrikeTest {

    private static GameCanvas canvas;
    private static PlayScreen player;
    private static Creature creature;

    @BeforeClass
    public static void startLevelFive() throws Exception {
        canvas = NewGameTest.startNewGame();
        player = (PlayScreen) GameHarness.get("gameState");
        for (Sprite s = Sprite.firstSprite(true); s != null; s = s.nextSibling()) {
            if (s instanceof Creature) {
                creature = (Creature) s;
            }
        }
        assertNotNull(creature);
    }

    private static boolean unitsLeft() {
        for (Sprite s = Sprite.firstSprite(true); s != null; s = s.nextSibling()) {
            if (s instanceof SelectableUnit) {
                return true;
            }
        }
        return false;
    }

    /** Waits up to ms for the creature's struck state (1), in which a hit or the strike throws it. */
    private static void waitUntilStruck(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (creature.getState() != 1 && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
    }

    @Test
    public void aTheCreatureStaysOnTheFloorAndKeepsChasing() throws Exception {
        // It stands for a while, then the player comes in sight again and again (times of play).
        long start = GameHarness.playTime();
        GameHarness.waitUntil("six seconds of play", 60000, () -> GameHarness.playTime() >= start + 6000);
        int floor = creature.posY;
        int chases = 0;
        int last = -1;
        long lost = -1;
        int flips = 0;
        long from = GameHarness.playTime();
        long end = System.currentTimeMillis() + 90000;
        while (GameHarness.playTime() < from + 20000 && System.currentTimeMillis() < end) {
            if (GameHarness.playTime() >= from + 2000 * flips) {
                player.setPosition(creature.posX + (flips++ % 2 == 0 ? -100 : 100), player.posY);
            }
            PlayScreen.health = PlayScreen.maxHealth;
            int state = creature.getState();
            chases += state == 11 && last != 11 ? 1 : 0;
            last = state;
            lost = state != 13 ? -1 : lost < 0 ? GameHarness.playTime() : lost;
            // (read between its step and the tile's push, it may stand a pixel low)
            assertTrue("on the floor: " + creature.posY, Math.abs(creature.posY - floor) <= 2);
            assertTrue("never stuck losing track", lost < 0 || GameHarness.playTime() - lost < 3000);
            Thread.sleep(20);
        }
        assertTrue("chases each time the player comes in sight: " + chases, chases >= 3);
    }

    @Test
    public void bStarWithThirtyPickupsAndArmourStrikesTheCreatureOnScreen() throws Exception {
        // Back to the start: the heart and the armour lie on the way right, the cells on the floor.
        player.setPosition(60, player.posY);
        GameHarness.pressUntil(canvas, GameHarness.RIGHT, "the pickups are reached", 20000, () -> !unitsLeft());
        GameHarness.closeHints(canvas);
        assertEquals("the armour pickup is taken", 1, PlayScreen.armorLevel);
        for (int x = player.posX; x < 17 * 24; x += 8) {
            player.setPosition(x, player.posY);
            GameHarness.waitFrames(1, 40);
        }
        assertTrue("thirty cells taken: " + PlayScreen.score, PlayScreen.score >= 30);
        int score = PlayScreen.score;
        creature.setPosition(player.posX + 100, creature.posY);
        // The strike is event 47, which the player takes only in some states (not in a fall or a bite).
        long end = System.currentTimeMillis() + 10000;
        while (PlayScreen.score == score && System.currentTimeMillis() < end) {
            GameHarness.waitUntil("the player can strike", 10000, () -> player.canHandle((short) 47));
            GameHarness.press(canvas, '*');
        }
        assertEquals("the strike costs 30", score - 30, PlayScreen.score);
        waitUntilStruck(1000);
        assertEquals("the creature is struck", 1, creature.getState());
    }

    @Test
    public void cFiveNextToTheStandingCreatureKnocksItBack() throws Exception {
        // The attack frame reaches past the player's body into the creature a pixel away.
        for (long end = System.currentTimeMillis() + 30000; creature.getState() != 1 && System.currentTimeMillis() < end; ) {
            GameHarness.waitUntil("the creature stands and the player is free", 10000, () -> creature.getState() != 1
                    && creature.getState() != 11 && creature.getState() != 12 && player.getState() == 0);
            player.setPosition(creature.getLeft() - 9, player.posY);
            player.setFacing((byte) 0);
            canvas.keyPressed('5');
            waitUntilStruck(500);
            canvas.keyReleased('5');
        }
        assertEquals("the hit knocks it back", 1, creature.getState());
        int x = creature.posX;
        GameHarness.waitUntil("away from the player", 2000, () -> creature.posX > x);
    }
}
