/*
 * Starts the game with Cheats-Enable set through GameHarness.startWith, plays the first level from
 * the story, then keeps putting the player onto an enemy until the touch knocks it and checks that
 * its health is unchanged.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The Cheats-Enable app property: the player takes no damage. */
public class CheatsTest {

    @Test
    public void withCheatsTheEnemysTouchCostsNoHealth() throws Exception {
        GameCanvas canvas = GameHarness.startWith("src/main/resources/META-INF/MANIFEST.MF", "Cheats-Enable: true");
        GameHarness.toMainMenu(canvas, false);
        GameHarness.press(canvas, GameHarness.FIRE);
        GameHarness.playFromStory(canvas);
        PlayScreen player = (PlayScreen) GameHarness.get("gameState");
        Sprite enemy = null;
        // The loop does not stop at a match, so with several enemies in the sprite list the last
        // one is used.
        for (Sprite s = Sprite.firstSprite(true); s != null; s = s.nextSibling()) {
            if (s instanceof Enemy) {
                enemy = s;
            }
        }
        assertNotNull("level 5 holds the enemy", enemy);
        int health = PlayScreen.health;
        // The touch hits the player (event 29): it is knocked (state 5), and the hit's check takes no health.
        boolean knocked = false;
        for (long end = System.currentTimeMillis() + 10000; !knocked && System.currentTimeMillis() < end; ) {
            // The player's x is set onto the enemy's each 10 ms pass, keeping its y, so the touch
            // recurs until the knock shows or 10 s pass.
            player.setPosition(enemy.posX, player.posY);
            Thread.sleep(10);
            knocked = player.getState() == 5;
        }
        assertTrue("the touch knocks the player", knocked);
        assertEquals("no damage", health, PlayScreen.health);
    }
}
