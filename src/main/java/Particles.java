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
        for (Sprite s = Sprite.pick(true); s != null; s = next) {
            // Read before the particle leaves the chain.
            next = s.next();
            if (s instanceof Particle) {
                s.expire();
            }
        }
    }
}
