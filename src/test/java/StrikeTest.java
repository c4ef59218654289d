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
        // It stands for a while, then the player comes in sight again and again.
        Thread.sleep(6000);
        int floor = creature.posY;
        int chases = 0;
        int last = -1;
        long inState13 = 0;
        long end = System.currentTimeMillis() + 20000;
        for (int i = 0; System.currentTimeMillis() < end; i++) {
            if (i % 100 == 0) {
                player.setPosition(creature.posX + (i % 200 == 0 ? -100 : 100), player.posY);
            }
            PlayScreen.health = PlayScreen.maxHealth;
            int state = creature.getState();
            chases += state == 11 && last != 11 ? 1 : 0;
            last = state;
            inState13 = state == 13 ? inState13 + 20 : 0;
            // (read between its step and the tile's push, it may stand a pixel low)
            assertTrue("on the floor: " + creature.posY, Math.abs(creature.posY - floor) <= 2);
            assertTrue("never stuck losing track", inState13 < 3000);
            Thread.sleep(20);
        }
        assertTrue("chases each time the player comes in sight: " + chases, chases >= 3);
    }

    @Test
    public void bStarWithThirtyPickupsAndArmourStrikesTheCreatureOnScreen() throws Exception {
        // Back to the start: the heart and the armour lie on the way right, the cells on the floor.
        player.setPosition(60, player.posY);
        Thread.sleep(200);
        for (int i = 0; i < 20 && unitsLeft(); i++) {
            canvas.keyPressed(GameHarness.RIGHT);
            Thread.sleep(300);
            canvas.keyReleased(GameHarness.RIGHT);
        }
        for (int i = 0; i < 5 && ((Boolean) GameHarness.get("debugOn")).booleanValue(); i++) {
            GameHarness.press(canvas, GameHarness.FIRE);
        }
        assertEquals("the armour pickup is taken", 1, PlayScreen.armorLevel);
        for (int x = player.posX; x < 17 * 24; x += 8) {
            player.setPosition(x, player.posY);
            Thread.sleep(40);
        }
        assertTrue("thirty cells taken: " + PlayScreen.score, PlayScreen.score >= 30);
        int score = PlayScreen.score;
        creature.setPosition(player.posX + 100, creature.posY);
        for (int i = 0; i < 3 && PlayScreen.score == score; i++) {
            GameHarness.press(canvas, '*');
        }
        assertEquals("the strike costs 30", score - 30, PlayScreen.score);
        waitUntilStruck(1000);
        assertEquals("the creature is struck", 1, creature.getState());
    }

    @Test
    public void cFiveNextToTheStandingCreatureKnocksItBack() throws Exception {
        // The attack frame reaches past the player's body into the creature a pixel away.
        for (int i = 0; i < 5 && creature.getState() != 1; i++) {
            long end = System.currentTimeMillis() + 5000;
            while ((creature.getState() == 1 || creature.getState() == 11 || creature.getState() == 12 || player.getState() != 0)
                    && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            player.setPosition(creature.getLeft() - 9, player.posY);
            player.setFacing((byte) 0);
            canvas.keyPressed('5');
            waitUntilStruck(500);
            canvas.keyReleased('5');
        }
        assertEquals("the hit knocks it back", 1, creature.getState());
        int x = creature.posX;
        Thread.sleep(200);
        assertTrue("away from the player", creature.posX > x);
    }
}
