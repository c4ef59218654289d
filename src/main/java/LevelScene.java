/*
 * Runs a boss fight as a sprite with two animations, child and panel, and two side actors. place
 * reads the kind's settings, loads the animations and side actors, allocates four marker boxes and
 * arms a trigger region; the first update then calls spawn, which starts the intro in state 9.
 * Every state number indexes initialFlags, and setState copies that entry into the flags that
 * decide which commands onTimer lets through to handleEvent, after getEventMask names each
 * command's bit. The commands start attack patterns, step tables the player jumps along, marker
 * moves, hits and the defeat or final sequences, which command 500 advances one step at a time.
 * update and tick advance timers and animations, clamp the player to the arena and test the marker
 * boxes each frame, while paint and paintAt alternate between panel and child on successive calls
 * through panelTurn. Most fields are static, so all instances share one copy of the fight's state.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The state-dependent switches in handleEvent, onStateFinished, onAnimationDone, updateAnimation
 * and update together form the fight's state machine. The numbers of those states are the indices
 * into initialFlags.
 */
public final class LevelScene extends Sprite implements Scene {

    /**
     * The two side actors are created in place and reused by later calls made while the canvas is
     * not enabled. stop, detach, resetState, command 205 and the final hit all drive them
     * alongside the boss.
     */
    private static SideActor leftSide;
    private static SideActor rightSide;
    /**
     * Table row of step positions read by getTargetX, getTargetY and getTargetDuration.
     * onAnimationDone for state 8 moves it on before each climb, and -1 means no climb has started
     * yet.
     */
    private static int stepSet = -1;
    /**
     * Lowest step set for this mode: place sets it to 4, 2 or 0, and stepSet cycles between it and
     * the next one.
     */
    private static int firstStepSet;
    /**
     * Step within stepSet. It is -1 before any climb and -2 after the last step, and any negative
     * value makes the target getters use the clip box instead of the table.
     */
    private static int stepIndex = -1;
    /**
     * End indices into clipData of the four marker boxes, each pointing just past a five-entry
     * box. They stay -1 until place allocates them, and update skips the marker test while
     * headIndex is not positive.
     */
    private static int headIndex = -1;
    private static int leftIndex = -1;
    private static int rightIndex = -1;
    private static int tailIndex = -1;
    /**
     * Animation drawn at the marker position. Its palette depends on the mode, and its bounds fill
     * markerBounds.
     */
    private static AssetLoader markerAnim;
    /**
     * Marker position relative to posX and posY, chosen by placeMarkers from one of the canvas's
     * points. paint draws markerAnim there, and getMarkerX reads the x part.
     */
    private static int markerOffsetX;
    private static int markerOffsetY;
    /**
     * Range for the random delay before command 206 moves the markers again. It is read from
     * settings[1] and settings[2].
     */
    private static short minMarkerDelay;
    private static short maxMarkerDelay;
    /**
     * Hits left before the boss falls. Each accepted command 44 takes one, and paintHud draws what
     * remains against healthQuarter, which keeps its starting value.
     */
    private static short healthLeft;
    private static short healthQuarter;
    /**
     * While set, paint moves the boss to draw layer 1 on the panel turn or layer 3 on the child
     * turn. place and the intro steps set it, and spawn clears it for modes zero and two.
     */
    private static boolean layerPending;
    /**
     * Rises from 0 to 3 as command 44 drives health past each quarter. It chooses the hurt
     * animation in states 5 and 6.
     */
    private static byte damageStage;
    /**
     * Bounds of markerAnim. Entries 0 and 1 offset the marker boxes, and entry 3 sets the height
     * of the lower boxes and is added in getMarkerTop.
     */
    private static short[] markerBounds;
    /**
     * Set when the player reaches a marker box, so event 43 is sent once per marker position.
     * placeMarkers clears it.
     */
    private static boolean markerTouched;
    private boolean spawnPending;
    /**
     * The battle region built in place, kept so that onTimer can put it back into region.
     */
    private short[] trigger;
    /**
     * Second animation, handled together with child by most animation helpers. allocateClip and
     * updateClip take their clip bounds from it.
     */
    private static AssetLoader panel;
    /**
     * Shake amount and timer delay set by command 207, and used when the state 1 animation ends.
     */
    private static short introShake;
    private static short introDuration;
    /**
     * Camera position stored by command 205 and by saveCamera, and put back by restoreCamera.
     */
    private static short savedCameraX;
    private static short savedCameraY;
    /**
     * Player position at the moment command 205 starts the battle. update keeps the player within
     * 120 across and 160 up or down of it, and placeMarkers compares against its y.
     */
    private static short arenaCenterX;
    protected static short arenaCenterY;
    /**
     * Image drawn at the flash position. Its size also sets the flash disc and markerHalfWidth.
     */
    private static Image markerImage;
    /**
     * Flash position, taken from the player by onReset. flashTime runs from 0 up to flashDuration
     * while flag 524288 is set.
     */
    private static short flashX;
    private static short flashY;
    private static short flashDuration = 1000;
    private static short flashTime;
    /**
     * Half of markerImage's width. prepare gives it to the player's vertical velocity in mode one.
     */
    private static short markerHalfWidth;
    /**
     * Step counter for the sequence functions. Command 500 runs one step and then increments it,
     * and spawn and command 1001 in state 7 reset it to 0.
     */
    protected static byte sequenceStep;
    /**
     * Ground line, fixed by spawn from the boss's bottom. The intro moves and clipAboveGround
     * measure against it.
     */
    private static short bossFloorY;
    /**
     * Next attack sequence to start. nextPattern wraps it at the canvas's pattern count, and
     * resetPattern sets it back to 0.
     */
    private static int patternIndex;
    /**
     * Extra animations. Mode one has five, drawn in rows by paintAt during state 9 and played by
     * command 500; mode two has two; other modes have none.
     */
    private static AssetLoader[] sequenceAnims = null;
    /**
     * Recomputed by updateAnimation. When it is set, paintAt draws two eyes on the child's turn.
     */
    private static boolean showEyes;
    /**
     * Boss kind, taken from settings[3]. Values 0, 1 and 2 select the intro, palette, eyes and
     * step sets, and values 3 and 4 run finalSequence instead of defeatSequence.
     */
    private byte mode;
    /**
     * Eye drawing settings chosen per mode in place: the frame and offsets of the anchors, each
     * eye's radius and colour, and the pupil's reach and vertical divisor.
     */
    private static byte eyeFrame;
    private static byte eyeOffsetX;
    private static byte eyeOffsetY;
    private static byte eyeRadius;
    private static byte eyeSpan;
    private static int eyeColor;
    private static byte pupilRange;
    private static int pupilColor;
    private static byte pupilScaleY;
    /**
     * Flips on each paintAt call. paint and paintAt draw the panel side when it is true and the
     * child side when it is false.
     */
    private static boolean panelTurn;
    /**
     * Flag word for each state from 0 to 11, copied into flags by setState. The entries for states
     * 0 and 11 are the bit of command 7, state 4 the bit of command 205, and state 7 the bit of
     * command 1001, as getEventMask maps them.
     */
    private static long[] initialFlags =
            {
                64L,
                737345679L,
                8L,
                196875L,
                512L,
                9287494791L,
                9287494791L,
                128L,
                67108864L,
                268501123L,
                268501120L,
                64L };

    public final boolean isModeZero()
        {
            if ( mode == 0 )
                {
                    return true;
                }

            return false;
        }

    public final boolean isModeOne()
        {
            if ( mode == 1 )
                {
                    return true;
                }

            return false;
        }

    private boolean isModeTwo()
        {
            if ( mode == 2 )
                {
                    return true;
                }

            return false;
        }

    /**
     * Modes 3 and 4 share the final sequence and never show the eyes.
     */
    private boolean isModeThreeOrFour()
        {
            if ( mode != 3 && mode != 4 )
                {
                    return false;
                }

            return true;
        }

    /**
     * Acts on a command that onTimer has already passed through the flag test. Each command reads
     * its parameters through GameCanvas.getParam, indexed from 0.
     */
    public final void handleEvent( short cmd )
        {
            switch ( cmd )
                {
                    case 7:
                        // In state 0 this starts the fight. Bit 64 is cleared so the command is
                        // not taken twice, and bit 16 makes the next update start the first
                        // pattern and enter state 1.
                        if ( getState() == 0 )
                            {
                                GameCanvas.beginEncounter();
                                clearFlag( 64L );
                                setFlag( 16L );
                                return;
                            }

                        // In other states the boss returns to state 8 and pattern 0. States 7, 9
                        // and 10 are left alone.
                        if ( getState() != 7 && getState() != 10 && getState() != 9 )
                            {
                                resetPattern();
                            }

                        return;

                    case 42:
                        // stepIndex walks through the steps of stepSet. After the last step
                        // it becomes -2. Any negative value makes getTargetX, getTargetY and
                        // getTargetDuration fall back to this sprite's own clip box.
                        if ( ++stepIndex == GameCanvas.getTableStepCount( stepSet ) )
                            {
                                stepIndex = -2;
                                // State 4's flag entry is the bit of command 205, so after the
                                // last step the boss waits for the battle trigger.
                                setState( (byte) 4 );
                            }

                        return;

                    case 43:
                        // Bit 4096 is the mask of command 44, so touching a marker is what lets
                        // the next hit count.
                        GameCanvas.getPlayer().playAction( (short) 43 );
                        setFlag( 4096L );
                        blockEvent( (short) 64 );
                        return;

                    case 44:
                        // A hit that leaves health above zero plays hurt state 6, and the end of
                        // that animation returns the boss to state 5. The last hit ends the fight
                        // instead.
                        if ( --healthLeft > 0 )
                            {
                                // damageStage rises by at most one per hit. It crosses thresholds
                                // at three, two and one quarter of the starting health. Example:
                                // starting health 40 gives healthQuarter 10, and the stage goes 1, 2,
                                // 3 once health falls below 30, 20 and 10.
                                if ( healthLeft < ( 3 - damageStage ) * healthQuarter )
                                    {
                                        damageStage++;
                                    }

                                setState( (byte) 6 );
                                return;
                            }

                        // State 7's flag entry is the bit of command 1001, so the next 1001 starts
                        // defeat cutscene 1 and moves to state 10.
                        leftSide.setState( (byte) 0 );
                        rightSide.setState( (byte) 0 );
                        GameCanvas.resetHud();
                        setState( (byte) 7 );
                        GameCanvas.getPlayer().setControl( 0 );
                        GameCanvas.getPlayer().setPriority( 2 );
                        Particle.clearZone();
                        Hud.show();
                        return;

                    case 202:
                        // Commands 202 and 203 make one side actor play the action chosen by
                        // parameter 0.
                        playSideAction( rightSide );
                        return;

                    case 203:
                        playSideAction( leftSide );
                        return;

                    case 204:
                        {
                            // Parameters: 0 start angle, 1 count, 2 angle step, 3 speed, 4 layout,
                            // 5 size, and 6 to 10 extra values whose use depends on the layout.
                            short startAngle = GameCanvas.getParam( 0 );
                            short bulletCount = GameCanvas.getParam( 1 );
                            short angleStep = GameCanvas.getParam( 2 );
                            short shotSpeed = GameCanvas.getParam( 3 );
                            byte layout = (byte) GameCanvas.getParam( 4 );
                            short sizeIndex = GameCanvas.getParam( 5 );

                            short originX = posX;
                            short originY = posY;

                            // Outside state 3 shots start 152 above posY; in state 3 they start at
                            // posX, posY.
                            if ( getState() != 3 )
                                {
                                    originX = posX;
                                    originY = (short) ( posY - 152 );
                                }

                            // Layout 0 spawns a trail, 1 a ring, 2 a burst, and any other value a
                            // spiral.
                            switch ( layout )
                                {
                                    case 0:
                                        {
                                            short childCount = GameCanvas.getParam( 6 );
                                            short childSpeed = GameCanvas.getParam( 7 );
                                            short childStep = GameCanvas.getParam( 9 );

                                            Particle.spawnTrail( originX, originY, bulletCount, shotSpeed, startAngle, angleStep, sizeIndex, this, true, (byte) 2, childCount, childSpeed,
                                                    GameCanvas.getParam( 8 ), childStep, GameCanvas.getParam( 10 ) );
                                            return;
                                        }

                                    case 1:
                                        Particle.spawnRing( originX, originY, bulletCount, shotSpeed, startAngle, angleStep, sizeIndex, this, true, (byte) 2, GameCanvas.getParam( 6 ) );
                                        return;

                                    case 2:
                                        Particle.spawnBurst( originX, originY, bulletCount, shotSpeed, startAngle, angleStep, sizeIndex, this, true, (byte) 2, GameCanvas.getParam( 7 ),
                                                GameCanvas.getParam( 9 ), GameCanvas.getParam( 6 ), GameCanvas.getParam( 8 ), GameCanvas.getParam( 10 ) );
                                        return;

                                    default:
                                        Particle.spawnSpiral( originX, originY, bulletCount, shotSpeed, startAngle, angleStep, sizeIndex, (short) 0, this, (byte) 0,
                                                (byte) GameCanvas.getParam( 6 ), true, (byte) 2 );
                                        return;
                                }
                        }

                    case 205:
                        // Starts the battle proper. Both side actors get side 0, phase 2 and
                        // option 8192 and go to state 0, the boss enters state 5, the camera and
                        // player positions are recorded, and the first pattern and markers begin.
                        GameCanvas.cancelTimer( (short) 41 );

                        if ( isModeOne() )
                            {
                                Hud.hide();
                            }

                        rightSide.setSide( (byte) 0 );
                        rightSide.setPhase( 2 );
                        rightSide.addOption( 8192 );
                        rightSide.setState( (byte) 0 );

                        leftSide.setSide( (byte) 0 );
                        leftSide.setPhase( 2 );
                        leftSide.addOption( 8192 );
                        leftSide.setState( (byte) 0 );

                        setState( (byte) 5 );

                        GameCanvas.stopScrolling();
                        GameCanvas.clearEnemies();

                        // Stored here so that restoreCamera has a view to return to.
                        savedCameraX = GameCanvas.cameraLeft;
                        savedCameraY = GameCanvas.cameraTop;
                        // The arena centre is wherever the player stands at this moment. So the
                        // spot where the player sets off the trigger decides the 240 by 320 box
                        // that update keeps it in.
                        arenaCenterX = GameCanvas.getPlayer().posX;
                        arenaCenterY = (short) GameCanvas.getPlayer().getCenterY();

                        GameCanvas.lockArena();
                        GameCanvas.getPlayer().hangOnNet();

                        // Particle zone centred on posX and 176 above posY, with size 48. stop,
                        // resetState and the final hit of command 44 clear it.
                        Particle.setZone( posX, (short) ( posY - 152 - 24 ), 48 );

                        GameCanvas.setBattlePhase( 2 );
                        // nextPattern starts the first attack. placeMarkers sets the first marker
                        // position and schedules command 206 for the next move.
                        nextPattern();
                        placeMarkers();
                        return;

                    case 206:
                        // Sent by the timer that placeMarkers schedules, so the markers keep
                        // moving.
                        placeMarkers();
                        return;

                    case 207:
                        {
                            short variantParam = GameCanvas.getParam( 0 );
                            // Stores the intro shake and its length for onAnimationDone in state
                            // 1. It then jumps the animations by parameter 3 and plays the variant
                            // given by parameter 0.
                            introDuration = GameCanvas.getParam( 2 );
                            introShake = GameCanvas.getParam( 1 );
                            advanceAnimations( GameCanvas.getParam( 3 ) );
                            variant = (byte) variantParam;
                            // false makes updateAnimation call playAnimation(4, 3, false, true)
                            // instead of picking an animation for the state.
                            updateAnimation( false );
                            return;
                        }

                    case 208:
                        {
                            short shake = GameCanvas.getParam( 0 );
                            short delay = GameCanvas.getParam( 2 );

                            // Same shake pattern as the intro: command 103 starts it, and timer
                            // 104 ends it after parameter 2.
                            GameCanvas.setShakeAmount( shake, shake );
                            GameCanvas.postEvent( (short) 103 );
                            GameCanvas.scheduleTimer( (short) 104, delay, null );
                            return;
                        }

                    case 209:
                        {
                            // Drops a falling bullet. Origin 0 places it at parameter 6 from the
                            // boss, origin 1 at a random offset between parameters 6 and 7 from
                            // the player, and any other origin at x 0.
                            short origin = GameCanvas.getParam( 0 );
                            short power = GameCanvas.getParam( 1 );
                            short fallHeight = (short) GameCanvas.scaleToScreen( GameCanvas.getParam( 2 ) );
                            short width = GameCanvas.getParam( 3 );
                            short height = GameCanvas.getParam( 4 );
                            short delay = GameCanvas.getParam( 5 );
                            short startX = 0;

                            switch ( origin )
                                {
                                    case 0:
                                        startX = (short) ( posX + GameCanvas.getParam( 6 ) );
                                        break;

                                    case 1:
                                        startX = (short) ( GameCanvas.getPlayer().posX + GameCanvas.randomRange( GameCanvas.getParam( 6 ), GameCanvas.getParam( 7 ) ) );
                                        break;

                                    default:
                                        break;
                                }

                            Bullet bullet = new Bullet();
                            // The bullet starts 5 above the arena top and falls the scaled height
                            // from parameter 2. Its delay is halved, so a parameter 5 of 600
                            // becomes 300.
                            bullet.setup( startX, Sprite.areaTop - 5, Sprite.areaTop - 5 + fallHeight, width, height, delay >> 1, power );
                            GameCanvas.addSprite( bullet, 4 );
                            return;
                        }

                    case 210:
                        {
                            // Spawns a ship at parameter 0 from the boss. Parameter 1 less 6144 is
                            // its subtype, and parameter 2 picks its escort.
                            int spawnX = posX + GameCanvas.getParam( 0 );
                            short shipId = GameCanvas.getParam( 1 );
                            short escort = GameCanvas.getParam( 2 );
                            int shipSubtype = shipId - 6144;

                            Sprite ship = Sprite.create( 24, shipSubtype, 0 );

                            short[] config = new short[18];
                            config[7] = 1;
                            config[14] = 1000;
                            config[4] = 0;
                            config[2] = 5;
                            config[6] = 0;
                            config[16] = 1000;
                            config[0] = 0;
                            config[5] = 30;
                            config[3] = 1;
                            config[15] = 1000;

                            // One is taken from the random value and anything below zero is raised
                            // to 0, so lane is never negative.
                            int lane = GameCanvas.randomRange( 0, 2 ) - 1;

                            if ( lane < 0 )
                                {
                                    lane = 0;
                                }

                            config[1] = (byte) lane;

                            // The tile column comes from spawnX / 24 (spawnX 250 gives 10), and
                            // the row is 25.
                            ship.place( 24, shipSubtype, spawnX / 24, 25, config );
                            GameCanvas.addSprite( ship, 4 );
                            ship.attachImage( GameCanvas.boardImage, (short) 500 );
                            ship.setOption( 8192 );
                            ship.setOption( 2097152 );

                            // Escort 0 is a Ufo attached with parameter 3, and escort 1 is an
                            // effect following the ship at speed 250. Other values add no escort.
                            switch ( escort )
                                {
                                    case 0:
                                        {
                                            Ufo ufo = new Ufo();
                                            ufo.attach( ship, GameCanvas.getParam( 3 ), false );
                                            ufo.setOption( 8192 );
                                            GameCanvas.addSprite( ufo, 5 );
                                            return;
                                        }

                                    case 1:
                                        {
                                            Effect effect = Effect.make( 0, (byte) 0, (short) 0, (byte) 1 );
                                            effect.setOption( 128 );
                                            effect.speed = 250;
                                            effect.startFollowing();
                                            effect.setAnimation( 0 );
                                            effect.restartAnimation();
                                            effect.follow( ship );
                                            GameCanvas.addSprite( effect, 4 );
                                            break;
                                        }

                                    default:
                                        break;
                                }

                            return;
                        }

                    case 211:
                        {
                            // Spawns an effect at the arena top, at the right bound for type 1 and
                            // 24 past the left bound otherwise. It moves at the boss's own speed.
                            short effectId = GameCanvas.getParam( 0 );
                            byte effectType = (byte) GameCanvas.getParam( 1 );
                            short parameter = GameCanvas.getParam( 2 );
                            boolean follow = GameCanvas.getParam( 3 ) != 0;

                            Effect effect = Effect.make( effectId, effectType, parameter, (byte) 1 );
                            effect.setPosition( effectType == 1 ? SideActor.rightBound : SideActor.leftBound + 24, Sprite.areaTop );
                            effect.setAnimation( 0 );
                            effect.restartAnimation();

                            // A following effect gets the speed and starts following; otherwise
                            // only its baseSpeed is set.
                            if ( follow )
                                {
                                    effect.setOption( 128 );
                                    effect.speed = speed;
                                    effect.startFollowing();
                                }
                            else
                                {
                                    effect.baseSpeed = speed;
                                }

                            GameCanvas.addSprite( effect, 4 );
                            return;
                        }

                    case 212:
                        return;

                    case 213:
                        return;

                    case 215:
                        return;

                    case 216:
                        return;

                    case 217:
                        return;

                    case 218:
                        // Drops debris at parameters 0 and 1 from the boss.
                        spawnDebris();
                        break;

                    case 238:
                        return;

                    case 500:
                        // Each command 500 performs one step of the current sequence. The sequence
                        // functions switch on sequenceStep, and it is incremented after every step.
                        // In mode one the frame picks sequenceAnims 1 to 4, then 0.
                        if ( getState() == 9 )
                            {
                                if ( isModeOne() )
                                    {
                                        switch ( sequenceStep )
                                            {
                                                case 0:
                                                    sequenceAnims[1].play();
                                                    break;

                                                case 1:
                                                    sequenceAnims[2].play();
                                                    break;

                                                case 2:
                                                    sequenceAnims[3].play();
                                                    break;

                                                case 3:
                                                    sequenceAnims[4].play();
                                                    break;

                                                case 4:
                                                    sequenceAnims[0].play();
                                                    break;

                                                default:
                                                    break;
                                            }
                                    }
                                else if ( isModeTwo() )
                                    {
                                        introModeTwo();
                                    }
                                else if ( isModeZero() )
                                    {
                                        introModeZero();
                                    }

                                sequenceStep++;
                                return;
                            }

                        // Outside state 9, modes 3 and 4 step the final sequence and all other
                        // modes step the defeat sequence.
                        if ( !isModeThreeOrFour() )
                            {
                                defeatSequence();
                            }
                        else
                            {
                                finalSequence();
                            }

                        sequenceStep++;
                        return;

                    case 1001:
                        // What 1001 does depends on the state the boss is in.
                        switch ( getState() )
                            {
                                case 1:
                                    // In state 1, bit 1073741824 makes update look for type 16
                                    // sprites and reset the pattern once none are left.
                                    setFlag( 1073741824L );
                                    return;

                                case 3:
                                    return;

                                // States 5 and 6 move straight on to the next attack pattern.
                                case 5:
                                case 6:
                                    nextPattern();
                                    return;

                                case 7:
                                    // Defeat: the counter restarts, so command 500 runs
                                    // defeatSequence or finalSequence from step 0 while cutscene 1
                                    // plays.
                                    sequenceStep = 0;
                                    GameCanvas.setBattlePhase( 0 );
                                    GameCanvas.startCutscene( 1, this );
                                    PlayScreen.bossActive = true;
                                    setState( (byte) 10 );
                                    return;

                                case 9:
                                    // End of the intro. setState(0) loads command 7's bit, which
                                    // is cleared again right after; bit 32 then makes update set
                                    // it only once both panels are closed.
                                    GameCanvas.closePanels();
                                    setState( (byte) 0 );
                                    clearFlag( 64L );
                                    setFlag( 32L );
                                    GameCanvas.setBattlePhase( 1 );

                                    if ( GameCanvas.enabled )
                                        {
                                            // With the canvas enabled, the player is spawned at
                                            // the boss's x on the floor line.
                                            PlayScreen.spawnAt( posX, bossFloorY, GameCanvas.getPlayer().variant );
                                            return;
                                        }

                                    break;

                                case 10:
                                    // After the defeat cutscene the HUD hides and command 101 is
                                    // scheduled 2000 later.
                                    Hud.hide();
                                    GameCanvas.scheduleAfter( (short) 101, 2000L );
                                    break;

                                default:
                                    break;
                            }

                        return;

                    default:
                        break;
                }
        }

    /**
     * End sequence for modes 3 and 4, one step per command 500.
     */
    private void finalSequence()
        {
            switch ( sequenceStep )
                {
                    case 0:
                        if ( child != null )
                            {
                                child.setOwner( null );
                                child = null;
                                ( (Companion) null ).dismiss();
                                ( (Sprite) null ).setState( (byte) 0 );

                                Sprite target;
                                short targetX;
                                int targetY;

                                if ( getState() == 1 )
                                    {
                                        target = null;
                                        targetX = GameCanvas.getPlayer().posX;
                                        targetY = Sprite.areaTop - 20;
                                    }
                                else
                                    {
                                        target = null;
                                        targetX = posX;
                                        targetY = posY - 258;
                                    }

                                target.setPosition( targetX, targetY );
                                ( (Companion) null ).activate();
                                panel.setOwner( this );
                                GameCanvas.addSprite( null, 3 );
                            }

                        ( (Sprite) null ).setState( (byte) 4 );
                        ( (Sprite) null ).setTarget( arenaCenterX, arenaCenterY );
                        return;

                    case 1:
                        // Clearing bit 8589934592 ends the arena clamp in update, and both the
                        // player and the canvas get command 41.
                        clearFlag( 8589934592L );
                        GameCanvas.getPlayer().queueAction( (short) 41 );
                        GameCanvas.postEvent( (short) 41 );
                        ( (Sprite) null ).speed = 150;
                        ( (Sprite) null ).verticalSpeed = 150;
                        ( (Sprite) null ).setTarget( Sprite.areaRight, Sprite.areaTop );
                        return;

                    case 2:
                        // Selects animation 5 on both animations and restarts them from the
                        // beginning.
                        setAnimation( 5 );
                        panel.setDelay( 5 );
                        restartAnimations();
                        return;

                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        // Counts 5 down to 1 across frames 3 to 7. Example: sequenceStep 3 gives 5,
                        // and 7 gives 1.
                        panel.setStep( 8 - sequenceStep, 8 - sequenceStep );
                        advanceAnimations( -10 );
                        setPaused( false, true, false );
                        break;

                    default:
                        break;
                }
        }

    /**
     * Intro for mode zero, one step per command 500 in state 9. The boss rises slowly to the
     * camera top, drops fast onto the floor line, then settles onto the tile surface.
     */
    private void introModeZero()
        {
            switch ( sequenceStep )
                {
                    case 0:
                        return;

                    case 1:
                        {
                            speed = 20;
                            // rise is the distance from the camera top to the boss's top, so after
                            // the move the two meet. Example: a top at 300 with the camera top at
                            // 100 moves posY up by 200.
                            int rise = getTop() - GameCanvas.cameraTop;
                            moveTo( posX, posY - rise, 2405 );
                            return;
                        }

                    case 2:
                        GameCanvas.postEvent( (short) 2405 );
                        return;

                    case 3:
                        {
                            speed = 200;
                            // drop is how far the bottom lies below the floor line. Subtracting it
                            // puts the bottom on bossFloorY, and a negative drop moves the boss
                            // down instead.
                            int drop = getBottom() - bossFloorY;
                            moveTo( posX, posY - drop, 2405 );
                            return;
                        }

                    case 4:
                        {
                            GameCanvas.setLayer( this, 1 );
                            layerPending = true;
                            speed = 30;
                            int tileX = posX / 24;
                            // Adding 12 before dividing by 24 rounds to the nearest tile row.
                            // Example: bossFloorY 110 gives row 5, and 100 gives row 4.
                            int tileY = ( bossFloorY + 12 ) / 24;
                            // lift also takes off the tile's surface offset, so the bottom lands
                            // on the tile's surface rather than on the edge of its row.
                            int lift = getBottom() - bossFloorY - GameCanvas.tileSurfaceOffset( tileX, tileY );
                            moveTo( posX, posY - lift, 2405 );

                            // Side actor animations 3 and 2 follow the landing; spawn gave them 1
                            // and 0 at the start.
                            rightSide.child.selectAnimation( 3 );
                            rightSide.restartAnimation();
                            leftSide.child.selectAnimation( 2 );
                            leftSide.restartAnimation();
                            break;
                        }

                    default:
                        break;
                }
        }

    /**
     * Intro for mode two. After three idle steps the boss rises to the camera top and the player
     * glides beside it. The boss then drops onto the floor while the player is thrown upward, and
     * the last step posts 2405.
     */
    private void introModeTwo()
        {
            switch ( sequenceStep )
                {
                    case 0:
                        return;

                    case 1:
                        return;

                    case 2:
                        return;

                    case 3:
                        {
                            speed = 100;
                            int rise = getTop() - GameCanvas.cameraTop;
                            moveTo( posX, posY - rise, 2405 );
                            return;
                        }

                    case 4:
                        // Timer 69 is rescheduled 750 ahead. The player glides for 1000 to 50 left
                        // of the boss and 60 scaled below its top, lowered further by its half
                        // height.
                        GameCanvas.rescheduleTimer( (short) 69, 750L, this );
                        GameCanvas.getPlayer().glideTo( (short) ( posX - GameCanvas.identityInt( 50 ) ),
                                (short) ( getTop() + GameCanvas.scaleToScreen( GameCanvas.identityInt( 60 ) ) + GameCanvas.getPlayer().getHalfHeight() ), 1000L );
                        return;

                    case 5:
                        {
                            GameCanvas.stopEffects();
                            speed = 300;
                            // The player gets an upward velocity of 280 while the boss drops; step
                            // 6 sets it back to 0.
                            GameCanvas.getPlayer().velocityY = -280;
                            int tileX = posX / 24;
                            int tileY = ( bossFloorY + 12 ) / 24;
                            int lift = getBottom() - bossFloorY - GameCanvas.tileSurfaceOffset( tileX, tileY );
                            moveTo( posX, posY - lift, 2405 );
                            return;
                        }

                    case 6:
                        GameCanvas.getPlayer().velocityY = 0;
                        GameCanvas.setLayer( this, 1 );
                        layerPending = true;
                        return;

                    case 7:
                        GameCanvas.postEvent( (short) 2405 );
                        break;

                    default:
                        break;
                }
        }

    public static void clipAboveGround( Graphics g )
        {
            // This reduces to bossFloorY - (cameraY - cameraBaseY), clamped to the 320 screen rows.
            // Example: bossFloorY 250 gives 250 rows at the base camera, and 150 rows once the camera
            // has moved 100 down.
            int clipHeight = 320 - ( GameCanvas.cameraTop - GameCanvas.cameraMinY + 320 - bossFloorY );

            if ( clipHeight < 0 )
                {
                    clipHeight = 0;
                }
            else if ( clipHeight > 320 )
                {
                    clipHeight = 320;
                }

            // Clips from the top of the screen down to the floor row, across the full width.
            g.setClip( 0, 0, 240, clipHeight );
        }

    public static void resetClip( Graphics g )
        {
            // The full 240 by 320 screen, undoing clipAboveGround.
            g.setClip( 0, 0, 240, 320 );
        }

    /**
     * The canvas clips its back layer to the panel above the ground while the boss is on.
     */
    public static void clipToPanel( Graphics g )
        {
            clipAboveGround( g );
        }

    public static void clipToScreen( Graphics g )
        {
            resetClip( g );
        }

    /**
     * Defeat steps for modes other than 3 and 4, one per command 500. The first step fades the
     * boss and side actors and sets off explosions, the second releases the arena and the player,
     * and the third records the boss as cleared.
     */
    private void defeatSequence()
        {
            switch ( sequenceStep )
                {
                    case 0:
                        {
                            setFade( 4 );
                            rightSide.setFade( 4 );
                            leftSide.setFade( 4 );

                            // explosions on a 3 x 2 grid over the arena
                            int cellWidth = ( Sprite.areaRight - Sprite.areaLeft ) / 3;
                            int cellHeight = ( Sprite.areaBottom - Sprite.areaTop ) / 2;

                            for ( int column = 0; column < 3; column++ )
                                {
                                    for ( int row = 0; row < 2; row++ )
                                        {
                                            // x is the centre of each column, and y is the middle
                                            // and then the bottom of the arena. Example: an arena
                                            // from 0 to 240 across and 0 to 320 down gives x 40,
                                            // 120 and 200 and y 160 and 320.
                                            GameCanvas.spawnExplosion( ( cellWidth >> 1 ) + Sprite.areaLeft + column * cellWidth, cellHeight + Sprite.areaTop + row * cellHeight );
                                        }
                                }

                            return;
                        }

                    case 1:
                        clearFlag( 8589934592L );
                        GameCanvas.getPlayer().queueAction( (short) 41 );
                        GameCanvas.postEvent( (short) 41 );
                        return;

                    case 2:
                        {
                            int bit = 1;

                            // Mode one sets bit 2, mode zero bit 3, and any other mode bit 1.
                            // Example: mode one ORs 4 into clearedBosses.
                            if ( isModeOne() )
                                {
                                    bit = 2;
                                }
                            else if ( isModeZero() )
                                {
                                    bit = 3;
                                }

                            PlayScreen.clearedBosses |= 1 << bit;
                            break;
                        }

                    default:
                        break;
                }
        }

    public final void attachToSelected()
        {
            takeOverAnimation();
        }

    protected final void takeOverAnimation()
        {
            child = ( (Sprite) null ).child;
            child.setOwner( this );
            GameCanvas.removeSprite( null );
            ( (Companion) null ).unlink();
            panel.setOwner( null );
        }

    /**
     * Starts the flash. Bit 262144 makes paint draw it at the player's current position, and bit
     * 524288 makes update run flashTime up from 0.
     */
    protected final void onReset()
        {
            setFlag( 262144L );
            setFlag( 524288L );
            flashX = GameCanvas.getPlayer().posX;
            flashY = GameCanvas.getPlayer().posY;
            flashTime = 0;
        }

    /**
     * States 0 and 1 return to 0. State 8 passes through 2 and then, like states 2 to 6 and 11,
     * runs stop (state 11) and resetPattern, so the boss ends in state 8 with pattern 0.
     */
    protected final void onStateFinished()
        {
            switch ( getState() )
                {
                    case 0:
                    case 1:
                        GameCanvas.resetHud();
                        setState( (byte) 0 );
                        break;

                    case 8:
                        setState( (byte) 2 );

                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 11:
                        stop();
                        resetPattern();
                        break;

                    default:
                        break;
                }

            if ( isModeThreeOrFour() )
                {
                    if ( mode == 4 && child == null )
                        {
                            takeOverAnimation();
                        }
                }
        }

    public final void prepare()
        {
            // The canvas prepares every object it reads, and a level file may hold the boss
            // before the player.
            if ( GameCanvas.getPlayer() == null )
                {
                    return;
                }

            // Puts the player in state 11 before the mode-specific start.
            GameCanvas.getPlayer().setState( (byte) 11 );
            GameCanvas.getPlayer().setOption( 128 );

            // Mode zero starts the flash and sets a player flag. Mode one starts the flash and
            // gives the player markerHalfWidth as vertical velocity; in mode two, state 9 posts
            // 2405. Mode one, and mode two outside state 9, schedule command 41 after 1000, while
            // other modes stop after the state change.
            if ( isModeZero() )
                {
                    onReset();
                    GameCanvas.getPlayer().setFlag( 17179869184L );
                    return;
                }

            if ( isModeOne() )
                {
                    onReset();
                    GameCanvas.getPlayer().velocityY = markerHalfWidth;
                }
            else
                {
                    if ( !isModeTwo() )
                        {
                            return;
                        }

                    if ( getState() == 9 )
                        {
                            GameCanvas.postEvent( (short) 2405 );
                            return;
                        }
                }

            GameCanvas.scheduleAfter( (short) 41, 1000L );
        }

    /**
     * The canvas saves the camera when a screen shake starts (command 103) and restores it when
     * the shake ends (command 104).
     */
    public final void saveView()
        {
            saveCamera();
        }

    public final void restoreView()
        {
            restoreCamera();
        }

    public final int getMode()
        {
            return mode;
        }

    /**
     * The ground line the boss stands on. Dial cuts its bars at it.
     */
    public final int getFloorY()
        {
            return bossFloorY;
        }

    /**
     * The line the camera in state 3 keeps three quarters down the view: the ground, or the
     * player's feet once the climb takes it higher.
     */
    public final int getFocusY()
        {
            return Math.min( getFloorY(), GameCanvas.getPlayer().posY );
        }

    /**
     * Commands 0 to 69 that the canvas forwards go through the same flag test as the boss's timers.
     */
    public final void onCode( short code )
        {
            onTimer( code );
        }

    public final void onTimer( short id )
        {
            // A command is taken while its flag bit is set. Entering a state sets the bits of its
            // initialFlags entry, and the commands set and clear bits themselves.
            if ( hasFlag( getEventMask( id ) ) )
                {
                    handleEvent( id );
                }
            else if ( id == regionEvent && region == null )
                {
                    // The battle trigger stays armed until the boss takes its event.
                    region = trigger;
                }
        }

    public final void setState( byte state )
        {
            // A new state replaces the flags with its initialFlags entry, so a bit that a command
            // sets lasts until the state changes.
            flags = initialFlags[state];
            super.setState( state );
            // The animation follows the state, and updateAnimation and the state switches read
            // currentState.
            currentState = state;
            updateAnimation( true );
        }

    public final void restoreCamera()
        {
            short cameraX;

            // With bit 1024 both saved coordinates come back. With only bit 33554432 the current x
            // stays and just y is restored, and with neither bit nothing changes.
            if ( hasFlag( 1024L ) )
                {
                    cameraX = savedCameraX;
                }
            else
                {
                    if ( !hasFlag( 33554432L ) )
                        {
                            return;
                        }

                    cameraX = GameCanvas.cameraLeft;
                }

            GameCanvas.setCameraPosition( cameraX, savedCameraY );
        }

    public final void saveCamera()
        {
            // Saves under the same bits that restoreCamera tests, so a save and its restore agree.
            if ( hasFlag( 1024L ) || hasFlag( 33554432L ) )
                {
                    savedCameraX = GameCanvas.cameraLeft;
                    savedCameraY = GameCanvas.cameraTop;
                }
        }

    /**
     * Moves the four marker boxes to a random point from the canvas and schedules the next move
     * after a random delay.
     */
    private void placeMarkers()
        {
            int slot = GameCanvas.randomRange( 0, 8 );
            int delay = GameCanvas.randomRange( minMarkerDelay, maxMarkerDelay );
            // The marker can be reached again at its new place.
            markerTouched = false;

            markerOffsetX = GameCanvas.getPointX( slot );
            // The y offset is measured up from the boss's bottom, so a point y of 40 places the
            // marker 40 above the bottom.
            markerOffsetY = getBottom() - posY - GameCanvas.getPointY( slot );

            int markerLeft = markerOffsetX + markerBounds[0];
            int markerTop = markerOffsetY + markerBounds[1];

            // The two upper boxes sit 30 left of and 20 right of the marker's left edge, 20 below
            // its top. The two lower boxes sit 43 left of and 20 right of it, 71 below. place set
            // their sizes.
            clipData[headIndex - 5] = (short) ( markerLeft - 30 );
            clipData[headIndex - 4] = (short) ( markerTop - -20 );
            clipData[rightIndex - 5] = (short) ( markerLeft + 20 );
            clipData[rightIndex - 4] = (short) ( markerTop - -20 );
            clipData[leftIndex - 5] = (short) ( markerLeft - 43 );
            clipData[leftIndex - 4] = (short) ( markerTop - -71 );
            clipData[tailIndex - 5] = (short) ( markerLeft + 20 );
            clipData[tailIndex - 4] = (short) ( markerTop - -71 );

            // The next move is scheduled only while this bottom test, as computed here, stays
            // within arenaCenterY + 160. When it fails no 206 is scheduled and the markers stay
            // where they are.
            if ( markerOffsetY + clipData[tailIndex - 4] + clipData[tailIndex - 2] <= arenaCenterY + 160 )
                {
                    GameCanvas.rescheduleTimer( (short) 206, delay, this );
                }

            // A player in state 28 is returned to the net after the markers move.
            if ( GameCanvas.getPlayer().getState() == 28 )
                {
                    GameCanvas.getPlayer().hangOnNet();
                }
        }

    /**
     * Creates a kind 13 sprite at parameter 0 across from posX and parameter 1 up from a base
     * line, with an explosion at the same point. The base line is the boss's bottom in state 1 and
     * the arena bottom otherwise; the tile is x / 24, y / 24.
     */
    private void spawnDebris()
        {
            Sprite debris = Sprite.create( 13, 2, 0 );

            short[] config = new short[3];
            config[0] = 6;
            config[1] = -1;
            config[2] = -2;

            short offsetX = GameCanvas.getParam( 0 );
            short offsetY = GameCanvas.getParam( 1 );

            int x = offsetX + posX;
            int y = ( currentState == 1 ? getBottom() : Sprite.areaBottom ) - offsetY;

            debris.place( 13, 2, x / 24, y / 24, config );
            debris.setPosition( x, y );
            debris.setOption( 2097152 );
            GameCanvas.addSprite( debris, 4 );
            GameCanvas.spawnExplosion( x, y );
        }

    private void nextPattern()
        {
            // Starts pattern patternIndex and moves on, wrapping to 0. With three patterns the
            // order is 0, 1, 2, 0.
            GameCanvas.startSequence( patternIndex, this );

            if ( ++patternIndex == GameCanvas.getPatternCount() )
                {
                    patternIndex = 0;
                }
        }

    private void resetPattern()
        {
            // State 8 plays animation 3 once, and its end in onAnimationDone starts a new climb in
            // state 3.
            setState( (byte) 8 );
            patternIndex = 0;

            if ( isModeOne() )
                {
                    Hud.show();
                }
        }

    public final int getTargetX()
        {
            int baseX;
            int offsetX;

            // With an active step, x is the scene's posX plus the table's first value; place
            // registers this boss as the scene. Otherwise it is the horizontal centre of the box
            // at clipData[5] to [8], which placeMarkers moves to the first upper marker box.
            // Example: box x -10 and width 50 give posX + 15.
            if ( stepIndex >= 0 )
                {
                    baseX = GameCanvas.getScene().posX;
                    offsetX = GameCanvas.getTableFirst( stepSet, stepIndex );
                }
            else
                {
                    baseX = posX + clipData[5];
                    offsetX = clipData[7] >> 1;
                }

            return baseX + offsetX;
        }

    public static int getTargetDuration()
        {
            short duration;

            // Flight time of the current step. With no active step it is 1000, and a player flag
            // is cleared.
            if ( stepIndex >= 0 )
                {
                    duration = GameCanvas.getTableThird( stepSet, stepIndex );
                }
            else
                {
                    duration = 1000;
                    GameCanvas.getPlayer().clearFlag( 549755813888L );
                }

            return duration;
        }

    public final int getTargetY()
        {
            int baseY;
            int offsetY;

            // With a step, y is the scene's bottom less the table's second value, plus the
            // player's full height (twice its half height). Otherwise it is the vertical centre of
            // the same box that getTargetX uses.
            if ( stepIndex >= 0 )
                {
                    baseY = GameCanvas.getScene().getBottom() - GameCanvas.getTableSecond( stepSet, stepIndex );
                    offsetY = GameCanvas.getPlayer().getHalfHeight() << 1;
                }
            else
                {
                    baseY = posY + clipData[6];
                    offsetY = clipData[8] >> 1;
                }

            return baseY + offsetY;
        }

    public static int getStepIndex()
        {
            return stepIndex;
        }

    /**
     * The player's jump to the next step: target point, flight time, and a step index that is
     * negative once no step is active.
     */
    public final int getAimX()
        {
            return getTargetX();
        }

    public final int getAimY()
        {
            return getTargetY();
        }

    public static int getAimDuration()
        {
            return getTargetDuration();
        }

    public static int getAimStep()
        {
            return getStepIndex();
        }

    /**
     * The marker the player climbs to: its x and the top of its box.
     */
    public final int getAnchorX()
        {
            return getMarkerX();
        }

    public final int getAnchorY()
        {
            return getMarkerTop();
        }

    private static void playSideAction( SideActor side )
        {
            Sprite target;
            short action;

            // Parameter 0 values 0 to 4 map to actions 231, 230, 233, 234 and 235; any other value
            // plays nothing.
            switch ( GameCanvas.getParam( 0 ) )
                {
                    case 0:
                        target = side;
                        action = 231;
                        break;

                    case 1:
                        target = side;
                        action = 230;
                        break;

                    case 2:
                        target = side;
                        action = 233;
                        break;

                    case 3:
                        target = side;
                        action = 234;
                        break;

                    case 4:
                        target = side;
                        action = 235;
                        break;

                    default:
                        return;
                }

            target.playAction( action );
        }

    public final void resetState()
        {
            // Clears the particle zone, and when the canvas is not enabled also resets the side
            // actors.
            Particle.clearZone();

            if ( !GameCanvas.enabled )
                {
                    rightSide.resetState();
                    leftSide.resetState();
                }
        }

    public final int place( int category, int subtype, int tileX, int tileY, short[] config )
        {
            // Sets the boss up from its kind's settings and returns 1. With the canvas enabled it
            // loads everything and builds the fight; otherwise it only brings back the side actors
            // still held in the static fields from an earlier call.
            panelTurn = true;
            damageStage = 0;

            // settings[0] is the starting health, [1] and [2] are the marker delay range, and [3]
            // is the mode. healthQuarter is a quarter of the health. Example: 100 gives 25.
            short[] settings = GameCanvas.getAnimFrame( category, subtype );

            minMarkerDelay = settings[1];
            maxMarkerDelay = settings[2];
            healthLeft = settings[0];
            mode = (byte) settings[3];
            healthQuarter = (short) ( healthLeft >> 2 );

            GameCanvas.setScene( this );

            if ( GameCanvas.enabled )
                {
                    // The body plays the kind's own entry, whose shorts start with the four
                    // settings above; the frame anchors follow them.
                    child = AssetLoader.load( Actor.animOffsets[category] + subtype );
                    child.setOwner( this );
                    // frameOffset 4 makes paintEye's first anchor entry start at index 5 (4 + 0 *
                    // 3 + 1).
                    child.frameOffset = 4;
                    panel = loadResource( 19 );
                    markerImage = loadImage( 30977 );
                    Scenery.prepare();
                    child.setScale( 512, 512 );
                    panel.setScale( 512, 512 );

                    // Mode one tints markerAnim with palette byte 2 and mode zero with 1. Mode two
                    // loads it without a palette, and other modes keep the zero byte.
                    byte[] palette = new byte[1];

                    if ( isModeTwo() )
                        {
                            palette = null;
                        }
                    else if ( isModeOne() )
                        {
                            palette[0] = 2;
                        }
                    else if ( isModeZero() )
                        {
                            palette[0] = 1;
                        }

                    ( markerAnim = palette != null ? AssetLoader.loadWithPalette( 21, null, GameCanvas.bytesToLong( palette ) ) : AssetLoader.load( 21 ) ).selectAnimation( 0 );
                    markerAnim.resume();

                    GameCanvas.addSprite( leftSide = new SideActor( (byte) 1, loadResource( 20 ) ), 6 );
                    GameCanvas.addSprite( rightSide = new SideActor( (byte) 0, loadResource( 20 ) ), 6 );

                    // Example: an image 31 wide gives 15.
                    markerHalfWidth = (short) ( ( markerImage.getWidth() >> 1 ) * 1000 / 1000 );

                    // The event table is the same per-state array that setState copies flags from.
                    setEventTable( initialFlags );
                    placeAt( GameCanvas.tileToScreenX( tileX ), GameCanvas.tileToScreenY( tileY ) );
                    setTraits( 33669 );
                    setFacing( (byte) 1 );
                    setPriority( 0 );
                    setState( (byte) 0 );
                    setStage( 0 );

                    // Trigger region: a 10 by 10 box centred on posX, 352 above the boss's bottom,
                    // that sends command 205.
                    setRegion( new short[] { (short) ( posX - 5 ), (short) ( getBottom() - 352 - 5 ), (short) ( posX + 5 ),
                            (short) ( getBottom() - 352 + 5 ) }, (short) 205 );
                    trigger = region;

                    // Each call appends five entries and returns the new length. Starting from a
                    // five-entry or empty clipData, the indices are 10, 15, 20 and 25, so the
                    // first box fills entries 5 to 9, which the target getters read.
                    headIndex = allocateClip();
                    leftIndex = allocateClip();
                    rightIndex = allocateClip();
                    tailIndex = allocateClip();

                    markerBounds = new short[4];
                    markerAnim.getBounds( markerBounds );

                    // Upper boxes are 50 by 51, and lower boxes are 63 wide and markerBounds[3]
                    // tall. All four send event 43 when update finds the player inside.
                    clipData[headIndex - 3] = 50;
                    clipData[headIndex - 2] = 51;
                    clipData[headIndex - 1] = 43;
                    clipData[leftIndex - 3] = 63;
                    clipData[leftIndex - 2] = markerBounds[3];
                    clipData[leftIndex - 1] = 43;
                    clipData[rightIndex - 3] = clipData[headIndex - 3];
                    clipData[rightIndex - 2] = clipData[headIndex - 2];
                    clipData[rightIndex - 1] = 43;
                    clipData[tailIndex - 3] = clipData[leftIndex - 3];
                    clipData[tailIndex - 2] = clipData[leftIndex - 2];
                    clipData[tailIndex - 1] = 43;

                    patternIndex = 0;

                    int base;

                    // Step sets start at 4 for mode zero, 2 for mode one and 0 otherwise.
                    switch ( mode )
                        {
                            case 0:
                                base = 4;
                                break;

                            case 1:
                                base = 2;
                                break;

                            case 2:
                                base = 0;
                                break;

                            default:
                                base = 0;
                                break;
                        }

                    firstStepSet = base;
                    stepSet = base - 1;

                    // walk from the map center to the arena walls
                    int column = GameCanvas.mapWidth >> 1;
                    int row = GameCanvas.mapHeight >> 1;

                    for ( ; column > 0 && GameCanvas.tileShape( column, row ) != 3; column-- )
                        {
                        }

                    // Scans the middle row left for a shape 3 tile and right for a shape 2 tile.
                    // Example: shape 3 at column 3 gives leftBound 120, and shape 2 at column 17
                    // gives rightBound 336. A scan that finds nothing stops at column 0 or at
                    // mapWidth.
                    SideActor.leftBound = (short) ( ( column + 2 ) * 24 );

                    int rightColumn;

                    for ( rightColumn = GameCanvas.mapWidth >> 1; rightColumn < GameCanvas.mapWidth && GameCanvas.tileShape( rightColumn, row ) != 2; rightColumn++ )
                        {
                        }

                    SideActor.rightBound = (short) ( ( rightColumn - 3 ) * 24 );

                    if ( isModeOne() )
                        {
                            // Mode one: five copies of animation 9, touchable and owned by the
                            // boss.
                            sequenceAnims = new AssetLoader[5];

                            for ( int i = 0; i < 5; i++ )
                                {
                                    sequenceAnims[i] = AssetLoader.load( 9 );
                                    sequenceAnims[i].selectAnimation( 0 );
                                    sequenceAnims[i].setTouchable( true );
                                    sequenceAnims[i].setOwner( this );
                                    sequenceAnims[i].restart();
                                }
                        }
                    else if ( isModeTwo() )
                        {
                            ( sequenceAnims = new AssetLoader[2] )[0] = AssetLoader.load( 4 );
                            // Mode two: two copies of animation 4, playing animations 0 and 1.
                            sequenceAnims[0].selectAnimation( 0 );
                            sequenceAnims[0].play();
                            sequenceAnims[1] = AssetLoader.load( 4 );
                            sequenceAnims[1].selectAnimation( 1 );
                            sequenceAnims[1].play();
                        }
                    else if ( isModeZero() )
                        {
                            // Mode zero passes state 4 to changeState here; spawn sets state 9
                            // later.
                            changeState( (byte) 4, false );
                        }

                    if ( isModeOne() )
                        {
                            // Eye settings per mode: the offsets from each anchor, the radius, the
                            // span the second eye is placed across, the colours and the pupil
                            // limits.
                            eyeFrame = 2;
                            eyeOffsetX = 27;
                            eyeOffsetY = 30;
                            eyeRadius = 10;
                            eyeSpan = 48;
                            eyeColor = 16777215;
                            pupilRange = 4;
                            pupilColor = 0;
                            pupilScaleY = 2;
                        }
                    else if ( isModeZero() )
                        {
                            eyeFrame = 2;
                            eyeOffsetX = 39;
                            eyeOffsetY = 61;
                            eyeRadius = 17;
                            eyeSpan = 64;
                            eyeColor = 16777088;
                            pupilRange = 4;
                            pupilColor = 16736526;
                            pupilScaleY = 2;
                        }
                    else if ( isModeTwo() )
                        {
                            eyeFrame = 0;
                            eyeOffsetX = 54;
                            eyeOffsetY = 10;
                            eyeRadius = 30;
                            eyeSpan = 72;
                            eyeColor = 0;
                            pupilRange = 4;
                            pupilColor = 16711680;
                            pupilScaleY = 1;
                        }
                }
            else
                {
                    // Canvas not enabled: the side actors from an earlier place are reactivated
                    // and added again.
                    leftSide.reactivate();
                    rightSide.reactivate();
                    GameCanvas.addSprite( leftSide, 6 );
                    GameCanvas.addSprite( rightSide, 6 );
                }

            layerPending = true;
            // spawn runs on the first update, once the canvas has put the boss in its lists.
            spawnPending = true;
            return 1;
        }

    public final void detach()
        {
            // Detaches the side actors along with the boss.
            super.detach();
            rightSide.detach();
            leftSide.detach();
        }

    /**
     * Appends a box {x, y, width, height, event} to clipData, after the panel's bounds and its -1,
     * and returns the index just past it.
     */
    public final int allocateClip()
        {
            short[] boxes = new short[( clipData == null ? 5 : clipData.length ) + 5];

            if ( clipData == null )
                {
                    boxes[4] = -1;
                }
            else
                {
                    System.arraycopy( clipData, 0, boxes, 0, clipData.length );
                }

            // Until placeMarkers moves it, a new box lies on the body's frame (box 0): the last
            // throw of the climb aims at the head box before any marker is placed.
            panel.getBounds( boxes );
            System.arraycopy( boxes, 0, boxes, boxes.length - 5, 4 );

            clipData = boxes;
            return boxes.length;
        }

    public final int getMarkerTop()
        {
            // The upper box's y already holds markerOffsetY plus markerBounds[1] plus 20 relative
            // to posY; adding markerBounds[3] gives the top that getAnchorY returns.
            return posY + clipData[headIndex - 4] + markerBounds[3];
        }

    public final int getMarkerX()
        {
            return posX + markerOffsetX;
        }

    public final void spawn()
        {
            // Runs once, from the first update. It fixes the floor line, enters intro state 9,
            // tells the canvas the boss type, and gives the player a copy of the default event
            // table with entry 10 replaced.
            updateClip();

            if ( GameCanvas.enabled )
                {
                    int tileX = posX / 24;
                    int tileY = ( posY + 12 ) / 24;

                    // Lifts posY by the bottom offset and takes bossFloorY from the new bottom, then
                    // drops by the ground offset of the tile.
                    posY -= getBottom() - posY;
                    // Example: with the bottom 30 below posY and posY at 200, posY becomes 170 and
                    // bossFloorY 200, and posY then moves down by the tile's surface offset.
                    bossFloorY = (short) getBottom();
                    posY += GameCanvas.tileSurfaceOffset( tileX, tileY );

                    sequenceStep = 0;
                    setState( (byte) 9 );

                    int bossType = -1;

                    if ( isModeZero() )
                        {
                            bossType = 0;
                        }
                    else if ( isModeOne() )
                        {
                            bossType = 1;
                        }
                    else if ( isModeTwo() )
                        {
                            bossType = 2;
                        }

                    GameCanvas.setBossType( bossType );
                    GameCanvas.setBattlePhase( 0 );

                    if ( isModeTwo() )
                        {
                            GameCanvas.setLayer( this, 0 );
                            layerPending = false;
                            // Modes two and zero start one body height lower and on layer 0; the
                            // intro's rise brings them up.
                            posY += getBottom() - getTop();
                        }
                    else if ( isModeZero() )
                        {
                            GameCanvas.setLayer( this, 0 );
                            layerPending = false;
                            posY += getBottom() - getTop();

                            rightSide.child.selectAnimation( 1 );
                            rightSide.restartAnimation();
                            leftSide.child.selectAnimation( 0 );
                            leftSide.restartAnimation();
                        }

                    GameCanvas.startCutscene( 0, this );
                }

            // A fresh copy of the player's defaults, so replacing entry 10 leaves
            // PlayScreen.defaultFlags unchanged.
            long[] playerEvents = new long[PlayScreen.defaultFlags.length];

            for ( int i = 0; i < PlayScreen.defaultFlags.length; i++ )
                {
                    playerEvents[i] = PlayScreen.defaultFlags[i];
                }

            playerEvents[10] = 1703169283317760L;
            GameCanvas.getPlayer().setEventTable( playerEvents );
            GameCanvas.setLayer( GameCanvas.getPlayer(), 4 );
        }

    /**
     * The boss gauge at the top of the canvas's HUD; the HUD moves down by the height it returns.
     */
    public final int paintGauge( Graphics g )
        {
            return paintHud( g );
        }

    /**
     * Draws one bar per quarter of the starting health. healthQuarter stays at its initial value while
     * healthLeft shrinks, so bars drop out from the right as health falls. Returns 32 when the
     * bar is drawn and 0 when flag 32768 is clear.
     */
    public final int paintHud( Graphics g )
        {
            if ( hasFlag( 32768L ) )
                {
                    int barX = 30;
                    int remaining = healthLeft;
                    byte segment = -1;
                    short segmentSize = healthQuarter;

                    // the last segment takes whatever health is left
                    for ( ; remaining > 0; remaining -= segmentSize )
                        {
                            // Only a fourth bar can grow past healthQuarter. It picks up the remainder
                            // left by the >> 2 in init. Example: healthLeft 102 gives healthQuarter
                            // 25, remaining runs 102, 77, 52, 27, and the fourth bar is sized 27
                            // rather than 25.
                            if ( ++segment == 3 && remaining > segmentSize )
                                {
                                    segmentSize = (short) remaining;
                                }

                            // Each bar is 46 wide at y 13, 45 apart from x 30. Example: starting
                            // health 100 with healthLeft 60 draws bars with 60, 35 and 10 against
                            // 25, and no fourth bar.
                            GameCanvas.drawBar( g, true, remaining, segmentSize, barX, 13, 46, 6, (short) 2, GameCanvas.gradientRed[segment],
                                    GameCanvas.gradientGreen[segment], GameCanvas.gradientBlue[segment] );
                            barX += 45;
                        }

                    // Outline around all four bars, drawn after the clip is set back to the full
                    // screen.
                    g.setClip( 0, 0, 240, 320 );
                    g.setColor( 16777215 );
                    g.drawRect( 29, 12, 181, 7 );
                    return 32;
                }

            return 0;
        }

    private void paintEye( Graphics g, int x, int y, byte frame, byte offsetX )
        {
            // Draws one eye at an anchor in the child's frame data: frame picks a three-short
            // entry after frameOffset, whose second and third shorts are the anchor. Example:
            // frameOffset 4 and frame 2 give index 11, which reads shorts 12 and 13.
            int index = child.frameOffset + frame * 3 + 1;

            // An eye needs the frame's anchor in the kind's shorts.
            if ( index + 2 >= child.frameData.length )
                {
                    return;
                }

            AssetLoader.lastX = child.frameData[index + 1];
            AssetLoader.lastY = child.frameData[index + 2];
            child.applyFrame();

            int eyeX = x + AssetLoader.lastX + offsetX;
            int eyeY = y + AssetLoader.lastY + eyeOffsetY;

            g.setColor( eyeColor );
            g.fillArc( eyeX - eyeRadius, eyeY - eyeRadius, eyeRadius << 1, eyeRadius << 1, 0, 360 );

            // the pupil looks towards the player
            int dx = GameCanvas.getPlayer().getCenterX() - eyeX + GameCanvas.cameraX;
            int dy = GameCanvas.getPlayer().getCenterY() - eyeY + GameCanvas.cameraY;
            int distance;

            // dx and dy become a direction scaled to 1000. The pupil moves at most pupilRange that
            // way, rounded away from zero, with y divided by pupilScaleY. Example: the player 30
            // right and 40 below gives distance 50, dx 600 and dy 800, so with reach 4 and
            // pupilScaleY 2 the pupil sits 2 right and 1 down.
            if ( ( distance = (int) GameCanvas.sqrt( dx * dx + dy * dy ) ) != 0 )
                {
                    dx = dx * 1000 / distance;
                    dy = dy * 1000 / distance;
                }

            int reach = distance;

            if ( distance > pupilRange )
                {
                    reach = pupilRange;
                }

            int pupilX = ( reach * dx + ( dx > 0 ? 500 : -500 ) ) / 1000;
            int pupilY = ( reach * dy + ( dy > 0 ? 500 : -500 ) ) / ( pupilScaleY * 1000 );

            g.setColor( pupilColor );
            // The pupil is a small plus: a 2 by 4 and a 4 by 2 rectangle centred on the same
            // point.
            g.fillRect( eyeX + pupilX - 1, eyeY + pupilY - 2, 2, 4 );
            g.fillRect( eyeX + pupilX - 2, eyeY + pupilY - 1, 4, 2 );
        }

    public final void paint( Graphics g )
        {
            // On the panel turn, after super.paint, draws the marker animation and the flash.
            // While layerPending is set it moves the boss to layer 1 on the panel turn or layer 3
            // on the child turn and returns.
            super.paint( g );

            if ( panelTurn )
                {
                    if ( markerAnim != null && hasFlag( 16384L ) )
                        {
                            int x = GameCanvas.cameraX + posX + markerOffsetX;
                            int y = GameCanvas.cameraY + posY + markerOffsetY;
                            markerAnim.draw( g, x, y );
                        }

                    if ( markerImage != null && hasFlag( 262144L ) )
                        {
                            int x = GameCanvas.cameraX + flashX;
                            int y = GameCanvas.cameraY + flashY - 15;
                            // The flash colour moves from colorFrom toward colorFrom + colorDelta
                            // as flashTime runs to flashDuration, and header value 1 picks the
                            // three-entry colour row. Example: at 500 of 1000 each channel is
                            // colorFrom plus half of colorDelta.
                            int color = 3 * GameCanvas.getHeaderValue( 1 );

                            g.setColor( GameCanvas.colorFrom[color] + GameCanvas.colorDelta[color] * flashTime / flashDuration,
                                    GameCanvas.colorFrom[color + 1] + GameCanvas.colorDelta[color + 1] * flashTime / flashDuration,
                                    GameCanvas.colorFrom[color + 2] + GameCanvas.colorDelta[color + 2] * flashTime / flashDuration );
                            // The disc is 10 smaller than the image each way and is centred on it.
                            g.fillArc( x - ( markerImage.getWidth() >> 1 ) + 5, y - markerImage.getHeight() + 5, markerImage.getWidth() - 10,
                                    markerImage.getHeight() - 10, 0, 360 );

                            // update clamps flashTime to exactly flashDuration, so this fires once
                            // the flash is complete. Clearing 524288 stops it from firing again,
                            // and in mode zero it posts command 64.
                            if ( hasFlag( 524288L ) && flashTime == flashDuration )
                                {
                                    if ( isModeZero() )
                                        {
                                            GameCanvas.postEvent( (short) 64 );
                                        }

                                    clearFlag( 524288L );
                                }

                            g.drawImage( markerImage, x, y, Graphics.HCENTER | Graphics.BOTTOM );
                        }

                    if ( layerPending )
                        {
                            GameCanvas.setLayer( this, 1 );
                            return;
                        }
                }
            else
                {
                    if ( layerPending )
                        {
                            GameCanvas.setLayer( this, 3 );
                            return;
                        }

                    paint( g );
                }
        }

    public final long getEventMask( short cmd )
        {
            // Gives the flag bit a command needs in the current flags. Commands 212, 213, 215, 216
            // and 217 and any unlisted command get -1L, and 238 shares bit 268435456 with 500.
            switch ( cmd )
                {
                    case 7:
                        return 64L;

                    case 42:
                        return 256L;

                    case 43:
                        return 2048L;

                    case 44:
                        return 4096L;

                    case 202:
                        return 1L;

                    case 203:
                        return 2L;

                    case 204:
                        return 4L;

                    case 205:
                        return 512L;

                    case 206:
                        return 8192L;

                    case 207:
                        return 131072L;

                    case 208:
                        return 65536L;

                    case 209:
                        return 1048576L;

                    case 210:
                        return 2097152L;

                    case 211:
                        return 4194304L;

                    case 212:
                        return -1L;

                    case 213:
                    case 216:
                    case 217:
                        return -1L;

                    case 215:
                        return -1L;

                    case 218:
                        return 536870912L;

                    case 238:
                    case 500:
                        return 268435456L;

                    case 1001:
                        return 128L;

                    default:
                        return -1L;
                }
        }

    public final void updateAnimation( boolean byState )
        {
            // Writes the animation index, looping and restart for the current state into Sprite's
            // static setup, then applies it. With byState false it plays the variant set by
            // command 207.
            Sprite.resetAnimSetup( -1, true, false, true, false );

            configure:
                {
                    if ( byState )
                        {
                            int index;
                            boolean loop;
                            boolean restart;

                            choose:
                            switch ( currentState )
                                {
                                    case 0:
                                    case 1:
                                    case 2:
                                    case 3:
                                    case 4:
                                    case 11:
                                        Sprite.animIndex = 0;
                                        break configure;

                                    case 5:
                                        // State 5 keeps animation 0 until damage stage 2, then
                                        // shows animation 1 at stage 2 and animation 2 at stage 3.
                                        if ( damageStage < 2 )
                                            {
                                                index = 0;
                                                loop = false;
                                                restart = false;
                                                break;
                                            }

                                        Sprite.setAnimIndex( damageStage == 2 ? 1 : 2 );
                                        break configure;

                                    case 6:
                                        {
                                            // State 6 plays hurt animation 1 or 2 at stages 1 and
                                            // 2. At stages 0 and 3 the boss goes straight to state
                                            // 5 through a nested setState, and this call then
                                            // applies the setup that nested call chose.
                                            Sprite target;

                                            switch ( damageStage )
                                                {
                                                    case 0:
                                                        target = this;
                                                        break;

                                                    case 1:
                                                        index = 1;
                                                        loop = false;
                                                        restart = true;
                                                        break choose;

                                                    case 2:
                                                        index = 2;
                                                        loop = false;
                                                        restart = true;
                                                        break choose;

                                                    case 3:
                                                        target = this;
                                                        break;

                                                    default:
                                                        break configure;
                                                }

                                            target.setState( (byte) 5 );
                                            break configure;
                                        }

                                    case 7:
                                        // State 7 loops animation 2, and state 8 plays animation 3
                                        // once from its start after moving both animations 30
                                        // ahead.
                                        index = 2;
                                        loop = true;
                                        restart = false;
                                        break;

                                    case 8:
                                        advanceAnimations( 30 );
                                        index = 3;
                                        loop = false;
                                        restart = true;
                                        break;

                                    default:
                                        break configure;
                                }

                            Sprite.setAnimSetup( index, loop, restart );
                        }
                    else
                        {
                            playAnimation( 4, 3, false, true );
                        }
                }

            showEyes = !isModeThreeOrFour() && ( Sprite.animIndex == 3 || Sprite.animIndex == 3 || Sprite.animIndex == 0 || currentState == 9 );
            applyAnimation();
        }

    public final void applyAnimation()
        {
            // Applies the static setup only when an index was chosen and there is an animation to
            // change.
            if ( Sprite.animIndex != -1 && ( child != null || panel != null ) )
                {
                    setAnimation( Sprite.animIndex );
                    setPaused( Sprite.animAll, Sprite.animVisible, Sprite.animTouchable );

                    if ( Sprite.animRestart )
                        {
                            restartAnimations();
                        }
                }
        }

    public final void update( long t )
        {
            // Per-frame order: the deferred spawn, the flag-driven pattern checks, the player's
            // hold on the net, the marker test, the flash timer, the panel frame check, the arena
            // clamp, and mode one's sequence animations.
            super.update( t );

            if ( spawnPending )
                {
                    spawnPending = false;
                    spawn();
                }

            if ( hasFlag( 16L ) )
                {
                    // Bit 16 comes from command 7 in state 0. The first pattern starts, and state
                    // 1 replaces the flags.
                    nextPattern();
                    setState( (byte) 1 );
                }
            else if ( hasFlag( 1073741824L ) )
                {
                    // Walks the sprite list for a type 16 sprite; found ends as null when there is
                    // none.
                    Sprite sprite = Sprite.firstSprite( true );
                    Sprite found;

                    while ( true )
                        {
                            found = sprite;

                            if ( sprite == null || found.getType() == 16 )
                                {
                                    break;
                                }

                            sprite = found.nextSibling();
                        }

                    Sprite player = GameCanvas.getPlayer();

                    // When none are left and the player is not in state 42 or 40, effects stop and
                    // the boss returns to state 8.
                    if ( found == null && player.getState() != 42 && player.getState() != 40 )
                        {
                            GameCanvas.stopEffects();
                            resetPattern();
                        }
                }
            else if ( hasFlag( 32L ) )
                {
                    // Bit 32 comes from command 1001 in state 9. Once neither panel is active the
                    // boss accepts command 7.
                    if ( !GameCanvas.isPanelActive( 0 ) && !GameCanvas.isPanelActive( 1 ) )
                        {
                            setFlag( 64L );
                            clearFlag( 32L );
                        }
                }

            // Takes the player in states 27 and 28 back to its hold on the net (state 10) while
            // event 64 is subscribed or the player is still moving.
            if ( hasFlag( 2048L ) && ( GameCanvas.getPlayer().getState() == 28 || GameCanvas.getPlayer().getState() == 27 )
                    && ( isSubscribed( (short) 64 ) || GameCanvas.getPlayer().velocityX != 0 || GameCanvas.getPlayer().velocityY != 0 ) )
                {
                    GameCanvas.getPlayer().hangOnNet();
                }

            if ( hasFlag( 16384L ) )
                {
                    markerAnim.advanceTime( t );
                }

            // Each marker box is {x, y, width, height, event} relative to the boss. Reaching the
            // player at rest sends its event (43) once per marker position.
            if ( hasFlag( 16384L ) && !markerTouched && headIndex > 0 && GameCanvas.getPlayer().velocityX == 0 && GameCanvas.getPlayer().velocityY == 0 )
                {
                    // end walks from headIndex in steps of five up to tailIndex. With indices 10
                    // to 25, that tests the boxes starting at 5, 10, 15 and 20.
                    for ( int end = headIndex; end <= tailIndex; end += 5 )
                        {
                            if ( hitsPlayer( posX + clipData[end - 5], posY + clipData[end - 4], clipData[end - 3], clipData[end - 2] ) )
                                {
                                    markerTouched = true;
                                    onTimer( clipData[end - 1] );
                                    break;
                                }
                        }
                }

            // flashTime grows by the frame time and stops at flashDuration.
            if ( hasFlag( 524288L ) && ( flashTime = (short) ( flashTime + t ) ) > flashDuration )
                {
                    flashTime = flashDuration;
                }

            // Bit 67108864 is state 8's flag entry. Once the panel reaches frame 7, or frame 5 in
            // modes 3 and 4, both animations jump 400 ahead and the bit is cleared, so this
            // happens once each time state 8 is entered.
            if ( hasFlag( 67108864L ) && ( isModeThreeOrFour() && panel.getFrame() >= 5 || panel.getFrame() == 7 ) )
                {
                    clearFlag( 67108864L );
                    advanceAnimations( 400 );
                }

            // keeps the player inside the arena
            PlayScreen player;

            if ( hasFlag( 8589934592L ) && ( player = GameCanvas.getPlayer() ).getState() != 36 )
                {
                    short x = player.posX;
                    short y = player.posY;

                    // Pushes the player back inside a 240 by 320 box around the arena centre.
                    // Example: with arenaCenterX 500 and the player's left edge at 370, the player
                    // moves 10 to the right.
                    if ( player.getLeft() < arenaCenterX - 120 )
                        {
                            x = (short) ( x - ( player.getLeft() - arenaCenterX + 120 ) );
                        }
                    else if ( player.getRight() > arenaCenterX + 120 )
                        {
                            x = (short) ( x - ( player.getRight() - arenaCenterX - 120 ) );
                        }

                    if ( player.getTop() < arenaCenterY - 160 )
                        {
                            y = (short) ( y - ( player.getTop() - arenaCenterY + 160 ) );
                        }
                    else if ( player.getBottom() > arenaCenterY + 160 )
                        {
                            y = (short) ( y - ( player.getBottom() - arenaCenterY - 160 ) );
                        }

                    if ( x != player.posX || y != player.posY )
                        {
                            player.setPosition( x, y );

                            // A player that was moved and is not in state 28 or 10 gets onReset.
                            if ( player.getState() != 28 && player.getState() != 10 )
                                {
                                    player.onReset();
                                }
                        }
                }

            if ( isModeOne() && getState() == 9 )
                {
                    // During mode one's intro each sequence animation steps with the frame time,
                    // and any that report finished get finish(true).
                    for ( int i = 0; i < sequenceAnims.length; i++ )
                        {
                            sequenceAnims[i].step( t, true );

                            if ( sequenceAnims[i].finished )
                                {
                                    sequenceAnims[i].finish( true );
                                }
                        }
                }
        }

    public final void stop()
        {
            // Ends the current attack. State 11, whose flag entry is command 7's bit, is set; the
            // particle zone and HUD are cleared, marker timer 206 is cancelled, 41 is posted and
            // effects stop, and both side actors return to state 0 at rest.
            setState( (byte) 11 );
            Particle.clearZone();
            GameCanvas.resetHud();
            GameCanvas.cancelTimer( (short) 206 );
            GameCanvas.postEvent( (short) 41 );
            GameCanvas.stopEffects();

            rightSide.setState( (byte) 0 );
            rightSide.stopMotion();
            rightSide.setOffset( 0, 0 );

            leftSide.setState( (byte) 0 );
            leftSide.stopMotion();
            leftSide.setOffset( 0, 0 );
        }

    public final void refresh()
        {
            super.refresh();
        }

    public final void onAnimationDone()
        {
            // tick calls this when the child animation finishes. Panel sequences 3 and 4 are first
            // moved 100 ahead, and then the boss reacts by state.
            if ( panel != null && ( panel.getSequence() == 4 || panel.getSequence() == 3 ) )
                {
                    advanceAnimations( 100 );
                }

            switch ( getState() )
                {
                    case 1:
                        // End of state 1's animation: the intro shake from command 207 runs, and
                        // animation 0 resumes.
                        GameCanvas.setShakeAmount( 0, introShake );
                        GameCanvas.postEvent( (short) 103 );
                        GameCanvas.scheduleTimer( (short) 104, introDuration, null );
                        setAnimation( 0 );
                        setPaused( true, false, true );
                        return;

                    case 6:
                        // End of the hurt animation returns the boss to state 5.
                        setState( (byte) 5 );
                        return;

                    case 7:
                        return;

                    case 8:
                        // End of state 8: a short shake, then state 3 and the next step set for
                        // the player's climb.
                        GameCanvas.setShakeAmount( 0, 30 );
                        GameCanvas.postEvent( (short) 103 );
                        GameCanvas.scheduleTimer( (short) 104, 300L, null );

                        setState( (byte) 3 );

                        // Step sets cycle between firstStepSet and firstStepSet + 1. Example: mode zero
                        // has base 4, so stepSet goes 3 to 4, then 5, then back to 4.
                        // stepSet starts at base - 1 so that the first pass lands on base.
                        if ( ++stepSet >= firstStepSet + 2 )
                            {
                                stepSet = firstStepSet;
                            }

                        // prepare runs with stepIndex at 0, so any target getter called from it
                        // reads step 0. Afterwards stepIndex is 1, and each command 42 moves one
                        // step on.
                        stepIndex = 0;
                        GameCanvas.getPlayer().prepare();
                        stepIndex++;
                        break;

                    case 9:
                        return;

                    case 10:
                        return;

                    default:
                        break;
                }
        }

    public final void rewindAnimations()
        {
            // This helper and the ones below apply to whichever of child and panel exist, skipping
            // a null one.
            if ( child != null )
                {
                    child.rewind();
                }

            if ( panel != null )
                {
                    panel.rewind();
                }
        }

    private void advanceAnimations( int amount )
        {
            if ( child != null )
                {
                    child.advance( amount );
                }

            if ( panel != null )
                {
                    panel.advance( amount );
                }
        }

    public final void restartAnimations()
        {
            if ( child != null )
                {
                    child.restart();
                }

            if ( panel != null )
                {
                    panel.restart();
                }
        }

    public final void setPaused( boolean all, boolean visible, boolean touchable )
        {
            // all resumes both animations; otherwise their visibility and touchability are set. In
            // every case child.finished is cleared and the clip refreshed.
            if ( all )
                {
                    if ( child != null )
                        {
                            child.resume();
                        }

                    if ( panel != null )
                        {
                            panel.resume();
                        }
                }
            else
                {
                    if ( child != null )
                        {
                            child.setVisible( visible );
                            child.setTouchable( touchable );
                        }

                    if ( panel != null )
                        {
                            panel.setVisible( visible );
                            panel.setTouchable( touchable );
                        }
                }

            if ( child != null )
                {
                    child.finished = false;
                }

            updateClip();
        }

    public final void updateClip()
        {
            copy:
                {
                    // Clip mode 1 reads the panel bounds on every call. Modes 2 and 3 read them
                    // only when first allocated. clipSnapshot snapshots the first four entries once
                    // and is not updated afterwards.
                    if ( getClipMode() == 1 )
                        {
                            if ( clipData == null )
                                {
                                    clipData = new short[5];
                                    clipData[4] = -1;
                                }

                            panel.getBounds( clipData );

                            if ( clipSnapshot != null )
                                {
                                    break copy;
                                }
                        }
                    else
                        {
                            if ( getClipMode() != 2 && getClipMode() != 3 )
                                {
                                    break copy;
                                }

                            if ( clipData == null )
                                {
                                    clipData = new short[5];
                                    clipData[4] = -1;
                                    panel.getBounds( clipData );
                                }

                            if ( clipSnapshot != null )
                                {
                                    break copy;
                                }
                        }

                    clipSnapshot = new short[4];
                    clipSnapshot[0] = clipData[0];
                    clipSnapshot[1] = clipData[1];
                    clipSnapshot[2] = clipData[2];
                    clipSnapshot[3] = clipData[3];
                }

            if ( getClipMode() == 3 )
                {
                    if ( liveClip == null )
                        {
                            liveClip = new short[5];
                            liveClip[4] = -1;
                        }

                    panel.getBounds( liveClip );
                }
        }

    public final void dispose()
        {
            // Releases and nulls the static animations and the image, which all instances share,
            // before the sprite's own disposal.
            if ( panel != null )
                {
                    panel.release();
                    panel = null;
                }

            if ( markerAnim != null )
                {
                    markerAnim.release();
                    markerAnim = null;
                }

            if ( sequenceAnims != null )
                {
                    for ( int i = 0; i < sequenceAnims.length; i++ )
                        {
                            if ( sequenceAnims[i] != null )
                                {
                                    sequenceAnims[i].release();
                                    sequenceAnims[i] = null;
                                }
                        }

                    sequenceAnims = null;
                }

            markerImage = null;

            super.dispose();
        }

    public final void tick( long t )
        {
            // The panel steps first. Then the child steps, and a finished child has its flag
            // cleared and onAnimationDone called before the sprite's own tick.
            if ( panel != null )
                {
                    panel.step( t, testFlag( 262144 ) );
                }

            // States 1, 5, 6 and 8 play the body's animation once, and its end moves the boss on.
            if ( child != null )
                {
                    child.step( t, currentState != 1 && currentState != 5 && currentState != 6 && currentState != 8 );

                    if ( child.finished )
                        {
                            child.finished = false;
                            onAnimationDone();
                        }
                }

            super.tick( t );
        }

    public final void drawFrame( Graphics g, int x, int y )
        {
            paintAt( g, x, y );
        }

    public final void paintAt( Graphics g, int x, int y )
        {
            // Draws one side per call: the panel when panelTurn is true, otherwise the sequence
            // rows, eyes and child. panelTurn then flips, so the next call draws the other side.
            if ( panelTurn && panel != null )
                {
                    panel.draw( g, x, y );
                }

            if ( !panelTurn && child != null )
                {
                    if ( getState() == 9 && isModeOne() )
                        {
                            int rowY = y + getBottom() - posY;
                            int rowOffset = 0;
                            short count;

                            // each row: a count, then (x, animation) pairs
                            for ( int i = 0; i < GameCanvas.sequenceLayout.length; i += ( count << 1 ) + 1 )
                                {
                                    // Example: a layout of 2, 10, 0, 50, 1, 1, 30, 4 draws slots 0
                                    // and 1 at x+10 and x+50 on the bottom row, then slot 4 at
                                    // x+30 on a row 75 higher.
                                    count = GameCanvas.sequenceLayout[i];

                                    for ( int j = 0; j < count; j++ )
                                        {
                                            int entry = i + 1 + ( j << 1 );
                                            short animSlot = GameCanvas.sequenceLayout[entry + 1];
                                            sequenceAnims[animSlot].draw( g, x + GameCanvas.sequenceLayout[entry], rowY + rowOffset );
                                        }

                                    rowOffset -= 75;
                                }
                        }

                    if ( showEyes )
                        {
                            // The second eye uses the next frame's anchor, and its offset is
                            // eyeSpan less eyeOffsetX.
                            paintEye( g, x, y, eyeFrame, eyeOffsetX );
                            paintEye( g, x, y, (byte) ( eyeFrame + 1 ), (byte) ( eyeSpan - eyeOffsetX ) );
                        }

                    child.draw( g, x, y );
                }

            panelTurn = !panelTurn;
        }

    public final void setAnimation( int animation )
        {
            // Selects the same animation number in both.
            if ( child != null )
                {
                    child.selectAnimation( animation );
                }

            if ( panel != null )
                {
                    panel.selectAnimation( animation );
                }
        }

    protected final boolean hitsPlayer( int x, int y, int width, int height )
        {
            Sprite player;

            // Tests the player's position point, not its box, against the rectangle.
            return GameCanvas.inRect( ( player = GameCanvas.getPlayer() ).posX, player.posY, x, y, width, height );
        }
}
