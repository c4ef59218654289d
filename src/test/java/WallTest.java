import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Level 5's creature throws the player into the left wall and rests beside it. */
public class WallTest {

    @Test
    public void thePlayerJumpsAwayAndTheCreatureRestingBesideItBitesAgain() throws Exception {
        GameCanvas canvas = NewGameTest.startNewGame();
        final PlayScreen player = (PlayScreen) GameHarness.get("gameState");
        final Creature creature = (Creature) ObjectsTest.find(Creature.class);
        // In sight, near the wall: the creature bites, the player is thrown back into the wall,
        // and the creature comes again until it bites with the player at the wall.
        player.setPosition(70, creature.posY);
        creature.setPosition(140, creature.posY);
        GameHarness.waitUntil("a bite beside the wall", 30000, () -> {
            PlayScreen.health = PlayScreen.maxHealth;
            return player.getState() == 25 && creature.posX < 60;
        });
        GameHarness.waitUntil("the bite ends", 10000, () -> player.getState() == 0);
        assertEquals("stopped by the wall where a walk stops", 32, player.posX);

        // Resting while the player walks into it, the creature looks for the player again and bites.
        canvas.keyPressed(GameHarness.RIGHT);
        GameHarness.waitUntil("bites again", 15000, () -> {
            PlayScreen.health = PlayScreen.maxHealth;
            return player.getState() == 25;
        });
        canvas.keyReleased(GameHarness.RIGHT);

        // Thrown back to the wall, the player can jump away.
        GameHarness.waitUntil("the bite ends", 10000, () -> player.getState() == 0);
        canvas.keyPressed(GameHarness.UP);
        GameHarness.waitUntil("jumps away", 5000, () -> player.posY < creature.posY - 4);
        canvas.keyReleased(GameHarness.UP);
    }
}
