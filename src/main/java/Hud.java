/**
 * The play HUD that GameCanvas draws while draw flag 8192 is set: hearts, the pickup counter and
 * the boss gauge.
 */
public final class Hud {

    public static void show() {
        GameCanvas.setDrawFlags(8192);
    }

    public static void hide() {
        GameCanvas.clearDrawFlags(8192);
    }
}
