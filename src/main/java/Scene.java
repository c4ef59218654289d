/**
 * Marks the sprites that own particles: the player and the boss scene. Particle keeps its owner
 * as a Scene and hands it on to the particles it spawns.
 */
public interface Scene {
}
