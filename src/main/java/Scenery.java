/**
 * The boss arena: the rectangle (Sprite.areaLeft/Top/Right/Bottom) that boss attacks fall into and
 * explode over. It spans the whole map until GameCanvas.lockArena narrows it to the view.
 */
public final class Scenery {

    public static void prepare() {
        Sprite.areaLeft = 0;
        Sprite.areaTop = 0;
        Sprite.areaRight = Sprite.worldWidth;
        Sprite.areaBottom = Sprite.worldHeight;
    }
}
