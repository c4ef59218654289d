/*
 * Implements a placed unit whose unitState, taken from placement data, sets its role: states 0, 5
 * to 8 and 10 apply a pickup on contact, states 1, 2, 3, 4 and 9 react to a sprite above their
 * top, and state 3 also links the player to a sprite found by id. Collisions and touches schedule
 * events 1200 to 1202, and handleEvent routes events 1200 to 1206 to updateState, the pickup code,
 * updateTarget or the drag step. timer changes meaning by state: a countdown, a sprite id, a score
 * amount or a value passed on. clearState sets unitState to -1, which no switch handles.
 */
import javax.microedition.lcdui.Graphics;

public final class SelectableUnit extends Sprite
{
    protected byte unitState;
    private short timer;
    /**
     * Indexed by the animation frame in state 4: frame 0 leads to state 6, frame 1 to state 7, and
     * frame 2 to state 1.
     */
    private static byte[] transitions = {6, 7, 1};
    /**
     * Null until the first link, then the sprite whose id equals timer, then the player once
     * control goes back.
     */
    private Sprite target;
    /**
     * -1 means nothing is saved; place applies any other value.
     */
    private byte savedAction = -1;
    private boolean playerLanded;
    
    /**
     * Masks built from getEventMask bits: 7 covers 1200 to 1202, 3 covers 1200 and 1201, 2 covers
     * 1201, 40 is bit 32 for 1204 to 1206 plus 8, which getEventMask never returns, and 20 covers
     * 1203 and 1202.
     */
    private static long[] actionEvents = {7, 3, 2, 0, 0, 8, 0, 40, 20};
    
    /**
     * 3500 is the countdown that update spends while action is 5, and paint shows it as 3 (3500
     * / 1000).
     */
    private void startCountdown()
    {
        timer = 3500;
        clearFlag(8192);
        clearFlag(262144);
        setAction((byte)5);
    }
    
    /**
     * drag is true for event 1200 and false for 1201. State 1 starts the countdown and state 2
     * switches to action 6 at once. States 3 and 4 act only on 1201, and state 3 also waits while
     * the player is in action 36.
     */
    private void updateState(boolean drag)
    {
        switch (unitState)
        {
            case 1:
                startCountdown();
                break;
            case 2:
                setAction((byte)6);
                spawnMarker();
                break;
            case 3:
                if (!drag && GameCanvas.getPlayer().currentAction() != 36)
                {
                    setAction((byte)7);
                    updateTarget();
                }
                break;
            case 4:
                if (!drag)
                {
                    // the current animation frame picks the next state
                    unitState = transitions[anim.getFrame()];
                    // State 7 later adds timer to score in event 1202, so this pickup is worth 5.
                    if (unitState == 7) timer = 5;

                    // Action 8 plays the animation. 1000 later, event 1203 either starts a
                    // countdown, if the frame chose state 1, or applies the new pickup through
                    // event 1202.
                    setAction((byte)8);
                    anim.restart();
                    GameCanvas.scheduleTimer((short)1203, 1000, this);
                    anim.play(-1, 100);
                }
                break;
            case 9:
                // Shows timer, narrowed to a byte, as a frame at the unit's screen position.
                setAction((byte)3);
                GameCanvas.drawFrameAt((byte)timer,
                    (short)(GameCanvas.mouseX + posX + GameCanvas.cameraX),
                    (short)(GameCanvas.mouseY + posY + GameCanvas.cameraY)
                );
                break;
        }
    }
    
    /**
     * unitState -1 matches no case, so any later event does nothing.
     */
    private void clearState()
    {
        unitState = -1;
        expire();
    }
    
    public final void handleEvent(short eventId)
    {
        switch (eventId)
        {
            case 1200:
                updateState(true);
                break;
            case 1201:
                updateState(false);
                break;
            case 1202:
                // Applies the pickup for the current state; every branch except state 10 ends with
                // clearState.
                switch (unitState)
                {
                    case 0:
                        Sprite player = GameCanvas.getPlayer();
                        GameCanvas.showAlertOnce(16);
                        // timer chooses the reward: 0 adds 2 to bonusLives, maxHealth, maxPower
                        // and health, and any other value raises weaponLevel up to 4.
                        if (timer == 0)
                        {
                            // Each pickup kind clears its own bit of levelPickupsLeft (1, 2 or 4), and
                            // only while a table is active.
                            if (GameCanvas.activeTable >= 0) GameCanvas.levelPickupsLeft &= ~1;
                            // Stops adding once bonusLives reaches 10, so it can go from 8 to 10
                            // or from 9 to 11, but no further.
                            if (GameCanvas.bonusLives < 10)
                            {
                                GameCanvas.bonusLives += 2;
                                PlayScreen.maxHealth += 2;
                                PlayScreen.maxPower += 2;
                                PlayScreen.health += 2;
                            }
                            if (!GameCanvas.alertShowing) GameCanvas.showAlert(64);
                        }
                        else
                        {
                            if (GameCanvas.activeTable >= 0) GameCanvas.levelPickupsLeft &= ~2;
                            if (PlayScreen.weaponLevel < 4) PlayScreen.weaponLevel++;
                            if (!GameCanvas.alertShowing) GameCanvas.showAlert(32);
                        }
                        // Both rewards set weaponChanged and player status 128, and remove the
                        // unit from the canvas.
                        PlayScreen.weaponChanged = true;
                        player.setStatus(128L);
                        GameCanvas.removeSprite(this);
                        clearState();
                        break;
                    case 5:
                        // The direction passed to addLine is 2 when the player's facingDir is 1,
                        // and 1 otherwise.
                        GameCanvas.addLine(posX, posY,
                            GameCanvas.getPlayer().facingDir == 1 ? 2 : 1
                        );
                        clearState();
                        break;
                    case 6:
                        player = GameCanvas.getPlayer();
                        // Heals by 2 without passing maxHealth: 9 of 10 becomes 10, not 11.
                        if ((PlayScreen.health += 2) > PlayScreen.maxHealth)
                        {
                            PlayScreen.health = PlayScreen.maxHealth;
                        }
                        GameCanvas.addLine(posX, posY,
                            player.facingDir == 1 ? 2 : 1
                        );
                        clearState();
                        break;
                    case 7:
                        GameCanvas.pollLeft();
                        // Score is capped at 999: 997 plus a timer of 5 stores 999.
                        if ((PlayScreen.score += timer) > 999)
                        {
                            PlayScreen.score = 999;
                        }
                        GameCanvas.scheduleNow((short)114);
                        clearState();
                        break;
                    case 8:
                        player = GameCanvas.getPlayer();
                        if (GameCanvas.activeTable >= 0) GameCanvas.levelPickupsLeft &= ~4;
                        if (PlayScreen.armorLevel < 3) PlayScreen.armorLevel++;
                        PlayScreen.armorChanged = true;
                        player.setStatus(128L);
                        GameCanvas.removeSprite(this);
                        GameCanvas.showAlertOnce(128);
                        if (!GameCanvas.alertShowing) GameCanvas.showAlert(256);
                        clearState();
                        break;
                    case 10:
                        // State 10 stays alive. It switches to action 3, narrows its events to 4
                        // and spawns with timer as the value; a later tap in action 3 moves it to
                        // action 4.
                        setAction((byte)3);
                        GameCanvas.addRect(posX, posY);
                        setEvents(4);
                        setPriority(1);
                        PlayScreen.spawnAt(posX, posY, timer);
                        break;
                }
                break;
            case 1203:
                // If the frame chose state 1, a countdown starts; any other state gets event 1202
                // at once, which applies its pickup.
                if (unitState == 1)
                {
                    startCountdown();
                    anim.play(0, 0);
                }
                else GameCanvas.scheduleTimer((short)1202, 0, this);
                break;
            case 1204:
                // Aims 50 above the target, through identityInt, and measures squared distance
                // from the camera's top-left corner.
                short x = target.posX;
                int y = target.posY -
                    GameCanvas.identityInt(50);
                int dx = x - GameCanvas.cameraLeft;
                int dy = y - GameCanvas.cameraTop;
                int dist = dx * dx + dy * dy;
                // Speed grows in proportion to the squared distance beyond 921600 (960 squared):
                // dx 1200 and dy 0 give 1440000 and speed 1562. The long cast keeps dist * 1000
                // from overflowing int.
                int speed = 1000; 
                // farther than 960 pixels scales the speed up
                if (dist > 921600)
                    speed = (int)((long)dist * 1000 / 921600);
                GameCanvas.beginDrag(x, y, speed, true);
                break;
            case 1205:
                // A target other than the player gets a rect and is expired. A unit in state 1 or
                // 2 instead goes to action 6 and spawns its marker, as the end of its own
                // countdown would do. When the target is the player, the player starts action 26.
                if (target != GameCanvas.getPlayer())
                {
                    GameCanvas.addRect(target.posX, target.posY);
                    if (target.getType() == 128)
                    {
                        SelectableUnit u = (SelectableUnit)target;
                        if (u.unitState == 2 || u.unitState == 1)
                        {
                            u.setAction((byte)6);
                            u.spawnMarker();
                            break;
                        }
                    }
                    target.expire();
                }
                else GameCanvas.getPlayer().startAction(
                    26, 1000, (byte) 0);
                break;
            case 1206:
                updateTarget();
                break;
        }
    }
    
    /**
     * Moves target from null to the sprite whose id equals timer, and later back to the player;
     * nothing happens while timer is 0. The first link starts cutscene 7 and changes the player's
     * events and attributes, and a later switch to a different sprite starts sequence 7 instead.
     */
    private void updateTarget()
    {
        if (target != GameCanvas.getPlayer())
        {
            if (timer != 0)
            {
                // find the sprite whose id matches the timer value
                Sprite candidate = Sprite.firstSprite(true);
                boolean found = false;
                while (candidate != null)
                {
                    // The scan stops at the first match, so only the earliest sprite with that id
                    // from firstSprite(true) can become the target.
                    Sprite next = candidate.nextSibling();
                    if (candidate.id == timer)
                    {
                        found = true;
                        break;
                    }
                    candidate = next;
                }
                if (found && target != candidate)
                {
                    if (target == null)
                    {
                        GameCanvas.getPlayer().setEvents(0);
                        GameCanvas.getPlayer().setAttributes(128);
                        // playerLanded is set when the player lands on a state 3 unit. It is reset
                        // on every load.
                        if (!playerLanded)
                            GameCanvas.getPlayer().setAttributes(10);
                        GameCanvas.startCutscene(7, this);
                    }
                    else
                    {
                        GameCanvas.startSequence(7, this);
                    }
                    target = candidate;
                }
                else if (target == null) return;
                else
                {
                    // the sprite is gone, hand control back to the player
                    if (target != null)
                    {
                        // Also reached when the found sprite is already the target, so a repeated
                        // call with the same id hands control back to the player.
                        target = GameCanvas.getPlayer();
                        GameCanvas.startSequence(7, this);
                    }
                }
            }
        }
        else
        {
            // Reached once target is the player. It resets what the link and the landing changed:
            // follow state, panels, player events 1, default attributes and key map 0.
            GameCanvas.setStateFollow();
            GameCanvas.closePanels();
            GameCanvas.getPlayer().setEvents(1);
            GameCanvas.getPlayer().setAttributes(PlayScreen.defaultAttributes);
            GameCanvas.selectPlayKeyMap((byte)0);
        }
    }
    
    /**
     * Each bit matches the masks in actionEvents; 1204 to 1206 share bit 32, and any other id
     * gives -1.
     */
    public final long getEventMask(short eventId)
    {
        switch (eventId)
        {
            case 1200: return 1L;
            case 1201: return 2L;
            case 1202: return 4L;
            case 1203: return 16L;
            case 1205:
            case 1206:
            case 1204:
                    return 32L;
        }
        return -1;
    }
    /**
     * Shifts the other sprite's bounds back by dx. If it was moving down (dy > 0) and is now
     * blocked, it returns to its previous position, then takes resolveHit when status 8 tests
     * true, or knockBack otherwise.
     */
    private void pushAway(Sprite other, int dx, int dy)
    {
        other.clearContact((short)0x200);
        GameCanvas.adjustBounds(other, -dx, 0, 0x0, 0x0);
        if (dy > 0 && other.isBlocked())
        {
            other.posX = other.prevX;
            other.posY = other.prevY;
            if (testStatus(8L))
                resolveHit(other, dy);
            else knockBack(other, dy);
        }
    }
    
    public final void onCollide(Sprite other, int dx, int dy)
    {
        // dx is zeroed, so any later pushAway shifts by 0.
        if (testEvent((short)1))
        {
            dx = 0;
        }
        // Only sprites of type 1 are handled, except in state 3, which handles any type.
        if (other.getType() != 1 && unitState != 3) return;
        // A type 1 sprite in action 19 or 25 passes through untouched.
        if (other.getType() == 1 &&
            (other.currentAction() == 19 || other.currentAction() == 25))
        {
            return;
        }
        // With status 8, a sprite that cannot handle event 1 is knocked back when its bottom is
        // more than 6 below this unit's top, and pushed away otherwise. One that can handle it is
        // knocked back only when its bottom is at least 6 below and its velocity is 0 or more.
        if (hasStatus(8L))
        {
            if (!other.canHandle((short)1))
            {
                if (other.getBottom() > getTop() + 6)
                {
                    knockBack(other, dy);
                    return;
                }
                
                pushAway(other, dx, dy);
            }
            else if (other.getBottom() >= getTop() + 6 && ((Creature)other).velocity >= 0)
            {
                knockBack(other, dy);
                return;
            }
        }
        else
        {
            // Without status 8, only actions 0 to 2 react. Pickup states schedule event 1202 at
            // once. The other states resolve a hit when the sprite is above top + 6, and otherwise
            // push it away in actions 1 and 2.
            if (action == 0 ||
                action == 1 ||
                action == 2)
            {
                switch (unitState)
                {
                    case 0:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 10:
                        GameCanvas.scheduleTimer(
                            (short)1202, 0, this);
                        return;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 9:
                        int y = getTop() + 6;
                        if (other.isAbove(y))
                        {
                            resolveHit(other, dy);
                            return;
                        }
                        if (currentAction() == 1 || currentAction() == 2)
                        {
                            pushAway(other, dx, dy);
                        }
                        break;
                }
            }
        }
    }
    
    /**
     * Shifts the other sprite's bounds vertically by 6 - dy, which is -4 for dy 10, clears
     * contacts 0x200 and 8, and posts event 7 only when that sprite is the player.
     */
    private static void knockBack(Sprite other, int dy)
    {
        other.clearContact((short)0x200);
        GameCanvas.adjustBounds(other, 0x0, -dy + 6, 0x0, 0x0);
        other.clearContact((short)8);
        if (other == GameCanvas.getPlayer()) other.postEvent((short)7);
    }
    
    /**
     * Ignores a sprite whose bottom is above top + 6: with top 100, a bottom of 105 returns and
     * 106 counts. A hit knocks the sprite back and schedules event 1201, which runs
     * updateState(false) for this unit.
     */
    private void resolveHit(Sprite other, int dy)
    {
        if (other.getBottom() < getTop() + 6) return;
        
        knockBack(other, dy);
        GameCanvas.scheduleTimer((short)1201, 0, this);
        
        if (unitState != 3)
        {
            // Sends event 57 to the sprite that hit.
            GameCanvas.scheduleForNode((short)57, other);
        }
        else
        {
            // The player is centred horizontally on the unit and playerLanded is set.
            if (other == GameCanvas.getPlayer())
            {
                playerLanded = true;
                GameCanvas.getPlayer().setPosition(
                    getCenterX(), GameCanvas.getPlayer().posY);
                // Key map 6 stays until updateTarget selects map 0 again.
                GameCanvas.selectPlayKeyMap((byte)6);
            }
        }
    }
    
    /**
     * Sets the default frame options, then picks the frame by action, with unitState changing the
     * choice for actions 0, 1, 2 and 3. Actions 5 and 8 keep the defaults.
     */
    public final void setFrameForState(boolean isDraw)
    {
        Sprite.setFrameOptions(-1, true, false, true, false);
        
        switch (action)
        {
            case 0:
                if (unitState != 10)
                {
                    Sprite.frameIndex = 4;
                    break;
                }
                // falls through for state 10
            case 7:
                Sprite.frameIndex = 1;
                break;
            case 1:
            case 2:
                // State 4 shows frame 6 in actions 1 and 2.
                Sprite.frameIndex = unitState == 4 ? 6 : 0;
                break;
            case 3:
                Sprite.frameIndex = unitState == 10 ? 2 : 3;
                Sprite.frameFlipped = false;
                Sprite.frameLooped = true;
                break;
            case 4:
                Sprite.frameIndex = 2;
                break;
            case 6:
                Sprite.setFrameMode(3, false, true);
                break;
        }
        applyFrame();
    }
    
    /**
     * data[0] is the state, data[1] the timer and data[2] the draw order. The unit is placed
     * 12 pixels below the tile.
     */
    public final int place(int category, int subtype, int tx, int ty,
        short[] data
    )
    {
        placeAt(GameCanvas.tileToScreenX(tx),
            GameCanvas.tileToScreenY(ty) + 12
        );
        setTraitsWithSpeed(135);
        unitState = (byte)data[0];
        
        // State 7 is fixed at 1 and state 4 at 0, whatever data[1] holds; state 4 later sets 5 if
        // its frame leads to state 7.
        timer = data[1];
        if (unitState == 7) timer = 1;
        else if (unitState == 4) timer = 0;
        
        // setDepth(0) further down still runs afterwards for every state.
        if (
            unitState == 2 ||
            unitState == 1 ||
            unitState == 9 ||
            unitState == 6
        )
        {
            setMotion((byte)3);
            setDepth(GameCanvas.defaultDepth);
        }
        else setMotion((byte)1);
        
        setAttributes(1);
        // Type 128 marks a unit for the player and for Particle; only the player is tested against it.
        setCollisionType(128);
        setTypeMask(1);
        // State 3 replaces collision type 128 with 16.
        if (unitState == 3) setCollisionType(16);
        setEvents(0x80);
        setDepth((byte)0);
        // The kind's definition names its animation first, as a creature's does (Assets.place);
        // states 4 and 1 read and restart it.
        if (anim == null && (anim = AssetLoader.load(GameCanvas.getAnimFrame(category, subtype)[0])) != null)
            anim.setOwner(this);
        initBody();
        
        setEventTable(SelectableUnit.actionEvents);
        this.setOrder(data[2]);
        
        // The starting action is 0 for pickups, 1 for states 1, 2 and 9, and 2 for states 3 and 4;
        // an unknown state keeps its current action.
        switch (unitState)
        {
            case 0:
            case 5:
            case 6:
            case 7:
            case 8:
            case 10:
                setAction((byte)0); break;
            case 2:
            case 1:
            case 9:
                setAction((byte)1); break;
            case 3:
                setAction((byte)2); break;
            case 4:
                setAction((byte)2); break;
        }
        
        // Dropping the link means the next link made by updateTarget starts cutscene 7 again.
        target = null;
        
        // Restores the action saved by syncState, which records it only in states 3 and 10.
        if (savedAction != -1)
            setAction(savedAction);
        playerLanded = false;
        
        return 3;
        
    }
    
    /**
     * Shows whole seconds during the countdown: 3500 shows 3, and 999 shows nothing. It draws only
     * when the point is strictly inside x 5 to 235 and y 15 to 320, at the unit's top edge, and
     * resets the clip to 240 by 320 afterwards.
     */
    public final void paint(Graphics g)
    {
        super.paint(g);
        if (action == 5 && timer >= 1000)
        {
            int x = GameCanvas.mouseX + posX + GameCanvas.cameraX;
            int y = GameCanvas.mouseY + posY + GameCanvas.cameraY;
            if (x > 5 && x < 235 && y > 15 && y < 320)
            {
                GameCanvas.drawString(g,
                    (timer / 1000) + "",
                    x, y + bounds[1],
                    Graphics.BOTTOM | Graphics.HCENTER
                );
                g.setClip(0, 0, 240, 320);
            }
        }
    }
    
    /**
     * A tap in action 6 expires the unit. Action 3 expires it too, except in state 10, which moves
     * to action 4.
     */
    public final void onTap()
    {
        switch (currentAction())
        {
            case 6: expire(); break;
            case 3:
                if (unitState == 10) setAction((byte)4);
                else expire();
                break;
        }
    }
    
    /**
     * Marks nodes in a box reaching 60 pixels each side of posX and 36 above and below posY; posX
     * 100 gives x 40 to 160. State 2 passes -1 instead of frame 3.
     */
    private void spawnMarker()
    {
        int minX = posX - (50 + 10);
        int maxX = minX + (50 + 10) * 2;
        int minY = posY - 36;
        int maxY = minY + 36 * 2;
        int frameNumber = 3;
        if (unitState == 2) frameNumber = -1;
        GameCanvas.markNodesInRect(frameNumber, minX, maxX, minY, maxY, this);
    }
    
    /**
     * States 1 and 2 post event 1200 themselves and set timer to 100. Other states react only to
     * touchCode -1, by scheduling 1200 with delay 0.
     */
    public final void onTouch(int touchCode)
    {
        switch (unitState)
        {
            case 1:
            case 2:
                postEvent((short)1200);
                timer = 100;
                break;
            default:
                if (touchCode == -1)
                {
                    GameCanvas.scheduleTimer((short)1200, 0, this);
                }
                break;
        }
    }
    
    /**
     * Counts the timer down by the elapsed time, but only while action is 5. Starting from 3500,
     * steps of 50 reach zero after 70 updates.
     */
    public final void update(long t)
    {
        super.update(t);
        if (action == 5)
        {
            // t is subtracted from the short timer through the compound assignment's implicit
            // narrowing.
            timer -= t;
            if (timer <= 0)
            {
                // Switching to action 6 ends the countdown, so the marker spawns only once per
                // countdown.
                setAction((byte)6);
                spawnMarker();
            }
        }
    }
    
    public final void refresh()
    {
        super.refresh();
    }
    
    /**
     * The saved action is never cleared here, so place keeps restoring it until the next syncState
     * records another.
     */
    public final void syncState()
    {
        if (unitState == 3) savedAction = action;
		if (unitState == 10) savedAction = action;
    }
}
