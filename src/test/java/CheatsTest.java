import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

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
        for (Sprite s = Sprite.firstSprite(true); s != null; s = s.nextSibling()) {
            if (s instanceof Enemy) {
                enemy = s;
            }
        }
        assertNotNull("level 5 holds the enemy", enemy);
        int health = PlayScreen.health;
        long end = System.currentTimeMillis() + 6000;
        while (System.currentTimeMillis() < end) {
            player.setPosition(enemy.posX, player.posY);
            Thread.sleep(100);
        }
        assertEquals("no damage", health, PlayScreen.health);
    }
}
