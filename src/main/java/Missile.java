/*
 * Runs a scripted sequence for a placed region: place ties a rectangle to event 600, the first
 * update loads the kind's mode and images, and event 600 starts a cutscene whose level depends on
 * the mode. Each event 500 then runs the step for the current per-mode phase and advances it, and
 * onArrive reacts when a move ends. Status bits 8, 16, 32, 256 and 64 drive per-frame work in
 * update, checked in that order, with each of the first four ending the frame. mode, phase and
 * both images are static, so all instances share them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Missile extends Sprite
{
    
    private static Image spriteImage;
    private static byte mode;
    private static byte phase;
    
    /**
     * 134 is 128 | 4 | 2, the masks getEventMask returns for events 2403, 500 and 1001; 1 is the
     * mask it returns for event 600.
     */
    private static long[] flagTable = {1L, 134L};
    
    private static Image overlay;
    /**
     * Read once when the class loads. update keeps the overlay this far left of the sprite, and
     * uses half of it as the offset when the sprite closes in on the player.
     */
    private static int edgeMargin =
        GameCanvas.identityInt(7);
    
    /**
     * Screen-space point where paint draws the overlay image, moved by event 500, onArrive and
     * update.
     */
    private static short overlayX;
    private static short overlayY;
    /**
     * Tile coordinates saved by mode 2 in phase 0 of event 500, so that phase 1 applies patch 0 at
     * that same tile even after the sprite has moved.
     */
    private static short patchTileX;
    private static short patchTileY;
    // The two images of this kind (values 2 and 3 of its definition), loaded when a level starts.
    private static Image[] kindImages = new Image[2];
    /**
     * False after place, so the next update runs setupByMode exactly once.
     */
    private boolean started;
    
    public final void release()
    {
        super.release();
        // The images are static, so releasing any one instance stops every instance from drawing
        // them.
        spriteImage = (overlay = null);
    }
    
    public final int place(int category, int subtype, int tx, int ty, short[] data)
    {
        spriteImage = (overlay = null);
        setTraitsWithSpeed(33157);
        setMotion((byte)0);
        setOrder(-5);
        setDepth((byte)-1);
        setEvents(64);
        // The region spans from tile (tx, ty) to tile (data[0], data[1]), both converted to screen
        // coordinates.
        short[] rect = {
            (short)GameCanvas.tileToScreenX(tx), 
            (short)GameCanvas.tileToScreenY(ty), 
            (short)GameCanvas.tileToScreenX(data[0]), 
            (short)GameCanvas.tileToScreenY(data[1])
        };
        // '+' binds tighter than '>>', so the sprite sits at the region's midpoint: corners at x
        // 100 and 200 give posX 150.
        posX = (short)(rect[0] + rect[2] >> 1);
        posY = (short)(rect[1] + rect[3] >> 1);
        // Ties the region to id 600, the same id that getEventMask maps to bit 1 and that
        // handleEvent uses to start the cutscene.
        setRegion(rect, (short)600);
        setEventTable(flagTable);
        setAction((byte)0);
        // Resets the one-time setup, so the next update runs setupByMode for this placement.
        started = false;
        return 3;
    }
    
    /**
     * Starts animation 8 from frame 0 and moves the sprite so its y becomes the old bottom edge,
     * then recomputes bounds[1] against the new posY so the top edge stays put. Example: posY 100,
     * bounds[1] -20 and bounds[3] 40 give top 80 and new y 120, so bounds[1] becomes -40.
     */
    private void spawnSprite()
    {
        anim = AssetLoader.load(8);
        anim.setFrame(0);
        anim.start();
        int baseY = posY + bounds[1];
        setPosition(posX, (short)(baseY + bounds[3]));
        bounds[1] = (short)(baseY - posY);
    }
    
    /**
     * Applies patch 1 one tile left of the column holding posX and three rows above the row
     * holding the bottom edge, using 24 as the divisor. Example: posX 120 and bottom 240 give tile
     * (4, 7).
     */
    private void applyTilePatch()
    {
        int tx = posX / 24 - 1;
        int ty = (posY + bounds[1] + bounds[3]) / 24 - 3;
        GameCanvas.applyPatch(1, tx, ty);
    }
    
    /**
     * Modes 0 and 1 patch tiles and spawn the animated sprite with one image each. Modes 2 and 4
     * only join layer -1, and mode 3 patches tiles unless musicMode is 3. Any other mode does
     * nothing here.
     */
    public final void setupByMode()
    {
        // The definition of this kind: its mode, then the ids of its two images.
        short[] definition = GameCanvas.getAnimFrame(category, subtype);
        // mode also selects the cutscene level in event 600 and the branches taken by event 500
        // and onArrive.
        mode = (byte) definition[1];
        for (int i = 0; i < 2; i++)
        {
            // A missing value or -1 leaves that image out.
            kindImages[i] = 2 + i < definition.length && definition[2 + i] >= 0 ? GameCanvas.loadImage(definition[2 + i]) : null;
        }
        switch (mode)
        {
            case 0:
                spriteImage = kindImages[0];
                overlay = null;
                applyTilePatch();
                spawnSprite();
                break;
            case 1:
                spriteImage = kindImages[1];
                applyTilePatch();
                spawnSprite();
                break;
            case 2:
                GameCanvas.addToLayer(this, -1);
                break;
            case 3:
                if (GameCanvas.musicMode != 3)
                    applyTilePatch();
                break;
            case 4:
                GameCanvas.addToLayer(this, -1);
                break;
        }
    }
    
    public final void paint(Graphics g)
    {
        super.paint(g);
        if (spriteImage != null)
        {
            // Both images are centred on their points, shifted by the mouse and camera offsets.
            int x = GameCanvas.mouseX + posX + GameCanvas.cameraX;
            int y = GameCanvas.mouseY + posY + GameCanvas.cameraY;
            g.drawImage(spriteImage, x, y,
                Graphics.HCENTER | Graphics.VCENTER
            );
        }
        if (overlay != null)
        {
            int x = GameCanvas.mouseX + overlayX + GameCanvas.cameraX;
            int y = GameCanvas.mouseY + overlayY + GameCanvas.cameraY;
            // The shadow is drawn first so the overlay image covers it.
            drawShadow(g, x, y);
            g.drawImage(overlay, x, y,
                Graphics.HCENTER | Graphics.VCENTER
            );
        }
    }
    
    /**
     * The bits returned here are the ones combined in flagTable; any other id gives -1, with all
     * bits set.
     */
    public final long getEventMask(short eventId)
    {
        switch (eventId)
        {
            case 600: return 1L;
            case 500: return 4L;
            case 1001: return 2L;
            case 2403: return 128L;
        }
        return -1L;
    }
    
    public final void handleEvent(short eventId)
    {
        switch (eventId)
        {
            case 600:
                clearFlag(8192);
                setAction((byte)1);
                PlayScreen.eventStarted = true;
                int level;
                // Modes 3 and 4 share level 3, and mode 7 uses level 4; mode 5 also sets status 64
                // for update. An unknown mode returns before phase is reset, so no cutscene
                // starts, although action 1 and eventStarted are already set.
                switch (mode)
                {
                    case 0: level = 0; break;
                    case 1: level = 1; break;
                    case 2: level = 2; break;
                    case 3: level = 3; break;
                    case 4: level = 3; break;
                    case 5:
                        setStatus(64L);
                        level = 5;
                        break;
                    case 6: level = 6; break;
                    case 7: level = 4; break;
                    default: return;
                }
                // phase restarts at 0, so the next event 500 runs each mode's phase 0 step.
                phase = 0;
                GameCanvas.startCutscene(
                    level,
                    this
                );
                break;
            case 500:
                // Each event 500 performs the step for the current phase, and phase++ below then
                // advances it, so onArrive sees the phase after the step that began the move. For
                // mode 0, event 500 moves toward the player at phase 0, phase becomes 1, and that
                // arrival sends the sprite to the corner.
                switch (mode)
                {
                    case 0:
                        GameCanvas.setStateIdle();
                        moveDelay = 60;
                        moveTo(posX,
                            GameCanvas.getPlayer().getTop() - 30
                        );
                        break;
                    case 1:
                        switch (phase)
                        {
                            case 0:
                                // Leaves the second image as an overlay at the start point, and
                                // flies the sprite, now showing the first image, to 25 pixels left
                                // of the player and 30 above the player's top.
                                overlayX = posX;
                                overlayY = posY;
                                overlay = kindImages[1];
                                spriteImage = kindImages[0];
                                followPlayer(
                                    25,
                                    30
                                );
                                break;
                            case 1:
                                GameCanvas.setStateIdle();
                                moveDelay = 60;
                                moveSpeed = 100;
                                // Moves 25 pixels right of the current position, and also stores
                                // the y target in overlayY, which update's status 8 check compares
                                // with posY.
                                moveTo(posX + 25,
                                    overlayY = (short)
                                    (GameCanvas.getPlayer().getTop() - 30));
                                break;
                            case 2:
                                // The arrival that follows comes with phase 3, and onArrive stops
                                // the sprite there.
                                moveToCorner();
                                break;
                        }
                        break;
                    case 2:
                        switch (phase)
                        {
                            case 0:
                                // Swaps the images, moves to layer 3 and sets status 32, which
                                // makes update pin the overlay beside the sprite every frame.
                                spriteImage = kindImages[1];
                                overlay = kindImages[0];
                                GameCanvas.addToLayer(this, 3);
                                setStatus(32L);
                                // Uses the same tile formula as applyTilePatch, taken before
                                // spawnSprite moves posY. The phase 1 patch reuses it.
                                patchTileY = (short)
                                    ((posY + bounds[1] + bounds[3]) /
                                    24 - 3);
                                patchTileX = (short)
                                    (posX / 24 - 1);
                                spawnSprite();
                                followPlayer(0, 30);
                                break;
                            case 1:
                                // Schedules event 115 now and event 116 1000 later, applies patch
                                // 0 at the saved tile, drops both images and the animation, and
                                // ends status 32 so update stops moving the overlay.
                                GameCanvas.scheduleNow((short)115);
                                GameCanvas.scheduleAfter((short)116, 1000);
                                GameCanvas.applyPatch(
                                    0,
                                    patchTileX,
                                    patchTileY
                                );
                                spriteImage = overlay = null;
                                anim = null;
                                clearStatus(32L);
                                break;
                        }
                        break;
                    // Mode 5 only goes idle, and only on phase 0.
                    case 5:
						switch (phase)
                        {
                            case 0:
                                GameCanvas.setStateIdle();
									break;
						}
						break;
					case 6:
						// Only phase 1 acts: the player takes action 32, and status 256 makes
						// update wait until the player's action is 0 again.
						switch (phase){
							case 1:
								Sprite o = this;
								GameCanvas.getPlayer()
									.setAction((byte)32);
									o.setStatus
									(256L);
								break;
						}
						break;
                }
                // Runs for every mode, including those without a branch, so phase counts all
                // events 500 since the last event 600.
                phase++;
                break;
            case 1001:
                GameCanvas.scheduleNow((short)101);
                break;
            case 2403:
                // Status 64 makes update draw one effect image next to the player during action
                // 43.
                setStatus(64L);
                break;
        }
    }
    
    /**
     * Targets dx pixels left of the player's x and 30 pixels above the player's top; only dx
     * varies between the callers.
     */
    private void followPlayer(int dx, int dy)
    {
        moveTo(GameCanvas.getPlayer().posX - dx,
            GameCanvas.getPlayer().getTop() - 30);
    }
    
    /**
     * Targets 215 pixels (240 - 25) right of the view's left edge, and statusHeight plus 26 below
     * the view's top.
     */
    private void moveToCorner()
    {
        moveTo(Sprite.viewLeft + 240 - 25,
            Sprite.viewTop + GameCanvas.statusHeight + 26);
    }
    
    /**
     * Runs when a move finishes. Mode 0 goes on to the corner only after its first move, at phase
     * 1; mode 2 schedules event 2405 on every arrival.
     */
    public final void onArrive()
    {
        super.onArrive();
        switch (mode)
        {
            case 0:
                if (phase == 1)
                {
                    moveToCorner();
                    break;
                }
                break;
            case 1:
                switch (phase)
                {
                    // Arrival after the phase 2 corner move.
                    case 3:
                        stopMotion();
                        setFlag(4096);
                        break;
                    case 1:
                        // Arrival after phase 0. The sprite jumps back to where the overlay waited
                        // and takes the overlay's image, while the overlay moves to the player's
                        // side with the first image, so the two swap places. Status 8 then hands
                        // the next stage to update.
                        Sprite o = this;
                        stopMotion();
                        o.setFlag(4096);
                        short oldx = overlayX;
                        short oldy = overlayY;
                        overlayX = (short)
                            (GameCanvas.getPlayer().posX - 25);
                        overlayY = (short)
                            (GameCanvas.getPlayer().getTop() - 30);
                        o.setPosition(oldx, oldy);
                        spriteImage = overlay;
                        overlay = kindImages[0];
                        GameCanvas.scheduleNow((short)2405);
                        o.setStatus(8L);
                        break;
                }
                break;
            case 2:
                GameCanvas.scheduleNow((short)2405);
                break;
        }
    }
    
    public final void update(long t)
    {
        // The level's setup runs on the first frame, once readObjects has linked this sprite.
        if (!started)
        {
            started = true;
            setupByMode();
        }
        super.update(t);
        // Only one status block runs per frame.
        if (hasStatus(8L))
        {
            // Status 8 keeps the overlay 25 pixels left of the player while phase 1 of event 500
            // moves the sprite.
            overlayX = (short)
                (GameCanvas.getPlayer().posX - 25);
            // overlayX is player x minus 25, so this holds once posX is 25 to the right of the
            // player.
            if (posY == overlayY &&
                overlayX == posX - 50)
            {
                clearStatus(8L);
                setStatus(16L);
                // Slows to speed 20 and heads for edgeMargin / 2 - 1 past the player's x; when
                // edgeMargin is 7, that is 2 pixels.
                moveSpeed = 20;
                moveTo(GameCanvas.getPlayer().posX + (edgeMargin >> 1) - 1,
                    posY);
                return;
            }
            return;
        }
        if (hasStatus(16L))
        {
            // mirror the position around the player
            overlayX = (short)
                (GameCanvas.getPlayer().posX - (posX - GameCanvas.getPlayer().posX));
            // overlayX is 2 * player x - posX, so this holds once posX is within edgeMargin / 2 of
            // the player. Example: with player x 100 and edgeMargin 7, posX 103 gives 97 >= 96,
            // while posX 104 gives 96 >= 97, which fails.
            if (overlayX >= posX - edgeMargin)
            {
                clearStatus(16L);
                // From the next frame on, status 32 holds the overlay edgeMargin left of the
                // sprite.
                setStatus(32L);
                GameCanvas.setBackgroundColor(0xffffff);
                GameCanvas.scheduleNow((short)115);
                GameCanvas.scheduleAfter((short)116, 1000);
            }
            return;
        }
        if (hasStatus(32L))
        {
            overlayX = (short)(posX - edgeMargin);
            overlayY = posY;
            return;
        }
        if (hasStatus(256L))
        {
            // Fires once, when the player's action returns to 0 after mode 6 set it to 32: event
            // 115, event 116 200 later, and patch 0.
            if (GameCanvas.getPlayer().currentAction() == 0)
            {
                clearStatus(256L);
                GameCanvas.scheduleNow((short)115);
                GameCanvas.scheduleAfter((short)116, 200);
                // Two tiles further left and one tile higher than the applyTilePatch patch.
                int tx = posX / 24 - 3;
                int ty = (posY + bounds[1] + bounds[3]) / 24 - 4;
                GameCanvas.applyPatch(0, tx, ty);
            }
            return;
        }
        if (hasStatus(64L))
        {
            PlayScreen player = (PlayScreen)GameCanvas.getPlayer();
            // Draws only while the player is in action 43; the player's animation id and frame
            // pick the offset from the player's position.
            if (player.currentAction() == 43)
            {
                int frame = player.anim.getFrame();
                int x = player.posX;
                int y = player.posY;
                boolean draw = false;
                boolean reverse = false;
                boolean finished = false;
                // Several cases set reverse and fall through to the case below: 12 into 11, 62
                // into 61, 64 into 63, 7 into 6, and 5 into 60, which sets reverse itself.
                // Example: animation 11 at frame 2, with the player at (100, 200), draws at (130,
                // 170) and finishes.
                switch (player.anim.getId())
                {
                    case 12: reverse = true;
                    case 11:
                        if (frame >= 2) { draw = true; x += 30; y -= 30; finished = true; }
                        break;
                    case 62: reverse = true;
                    case 61:
                    case 4:
                        if (frame >= 1) { draw = true; x += 35; y -= 30; finished = true; }
                        break;
                    case 5:
                    case 60: reverse = true;
                    case 59:
                        if (frame >= 1) { draw = true; x += 35; y -= 30; finished = true; }
                        break;
                    case 64: reverse = true;
                    case 63:
                        if (frame >= 1) { draw = true; x += 35; y -= 30; finished = true; }
                        break;
                    case 7: reverse = true;
                    case 6:
                        if (frame >= 1) { draw = true; x += 20; y -= 15; finished = true; }
                        break;
                    // Animation 8 uses one offset for frames 3 to 5 and another from frame 6,
                    // follows the player's flip, and never sets finished, so status 64 stays and
                    // the image is added again every frame.
                    case 8:
                        if (frame >= 3 && frame < 6) { reverse = player.isFlipped();
                            draw = true; x += 15; y -= 40; }
                        else if (frame >= 6) { reverse = player.isFlipped();
                            draw = true; x += 30; y -= 15; }
                        break;
                    
                }
                if (draw)
                {
                    // Reversed cases pass the negated x to addImage.
                    if (reverse) x = -x;
                    GameCanvas.addImage(
                        Assets.sheet,
                        160,
                        x, y);
                    // Clearing status 64 after a finished draw limits those cases to one image per
                    // status.
                    if (finished) clearStatus(64L);
                }
            }
        }
    }
}
