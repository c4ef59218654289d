/**
 * The particles of a level taken together: going back to a checkpoint clears them all.
 */
public final class Particles {
    private Particles() {
    }

    public static void reset() {
        Particle.clearZone();
        Particle.unlockTriggers();
        Sprite next;
        for (Sprite s = Sprite.firstSprite(true); s != null; s = next) {
            // Read before the particle leaves the chain.
            next = s.nextSibling();
            if (s instanceof Particle) {
                s.expire();
            }
        }
    }
}
