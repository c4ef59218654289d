/**
 * All working values are static fields, so calls must not overlap, and HITSHAPE holds only the
 * latest result.
 */
public final class CollisionResolver {

  private static int aLeftHalf;
  private static int aTopHalf;
  private static int aRightHalf;
  private static int aBottomHalf;
  private static int bLeftHalf;
  private static int bTopHalf;
  private static int bRightHalf;
  private static int bBottomHalf;
  private static int deltaX;
  private static int overlapX;
  private static int deltaY;
  private static int overlapY;
  private static int distX;
  private static int distY;
  
  private static int initAX;
  private static int initAY;
  private static int initW;
  private static int initH;
  private static int velX;
  private static int velY;
  private static int[] HITSHAPE = new int[2]; // Receives the signed x/y overlap
  
  private static int absOverlapX;
  private static int absOverlapY;
  private static int edgeMargin;
  private static int pushX;
  private static int pushY;
  private static boolean pushPending;
  
  private static boolean resolveOverlap(int ax, int ay, int aw, int ah,
                                        int bx, int by, int bw, int bh,
                                        int[] result, short moveX, short moveY,
                                        boolean blockedLeft, boolean blockedTop, 
                                        boolean blockedRight, boolean blockedBottom) {
    // Odd sizes give the extra unit to the right or bottom half: width 5 splits into 2 and 3.
    aLeftHalf   = aw >> 1;
    aTopHalf    = ah >> 1;
    aRightHalf  = aw - aLeftHalf;
    aBottomHalf = ah - aTopHalf;
    bLeftHalf   = bw >> 1;
    bTopHalf    = bh >> 1;
    bRightHalf  = bw - bLeftHalf;
    bBottomHalf = bh - bTopHalf;
    // deltaX is the signed offset between centers; its sign picks which pair of facing halves is
    // compared.
    distX = GameUtil.absolute((deltaX = ax + aLeftHalf - bx - bLeftHalf));
    // When moving into a blocked side and already past the other center, the overlap becomes
    // distance plus half sizes. This pushes the box back across instead of through.
    if (moveX > 0 && blockedLeft && deltaX >= 0
         || moveX < 0 && blockedRight && deltaX <= 0) {
        deltaX = blockedLeft ? -1 : 1;
        if (blockedRight) {
            // Only the sign of deltaX matters from here on, so 12 acts like 1.
            deltaX = 12;
        }
        overlapX = distX 
          + (deltaX > 0 ? aLeftHalf + bRightHalf 
                        : aRightHalf + bLeftHalf);
    } else {
        // Centers that line up exactly are split toward the unblocked side.
        if (deltaX == 0) {
            deltaX = blockedLeft ? -1 : 1;
        }
        // Example: a at 0 and b at 10, both 16 wide. deltaX is -10, and the facing halves sum to
        // 16, so overlapX is 6.
        overlapX = (deltaX > 0 ? aLeftHalf + bRightHalf 
                               : aRightHalf + bLeftHalf) 
                   - distX;
    }
    if (overlapX > 0) {
        distY = GameUtil.absolute((deltaY = ay 
                                          + aTopHalf 
                                          - by 
                                          - bTopHalf));
        if (moveY > 0 && blockedTop && deltaY >= 0
            || moveY < 0 && blockedBottom && deltaY <= 0) {
            deltaY = blockedTop ? -1 : 1;
            overlapY = distY + (deltaY > 0 ? aTopHalf + bBottomHalf 
                                           : aBottomHalf + bTopHalf);
        } else {
            if (deltaY == 0) {
                deltaY = blockedTop ? -1 : 1;
            }
            overlapY = (deltaY > 0 ? aTopHalf + bBottomHalf 
                                   : aBottomHalf + bTopHalf) 
                       - distY;
        }
        // Touching edges give zero overlap and do not count. result is written only on a hit.
        if (overlapY > 0) {
            // Signs point the way to push a out: the example above yields -6.
            if (deltaX < 0) {
                overlapX = -overlapX;
            }
            if (deltaY < 0) {
                overlapY = -overlapY;
            }
            result[0] = overlapX;
            result[1] = overlapY;
            return true;
        } else {
            return false;
        }
    } else {
        return false;
    }
  }
  
  public static boolean checkOverlap(int ax, int ay, int aw, int ah,
                                     int bx, int by, int bw, int bh) {
    aLeftHalf   = aw >> 1;
    aTopHalf    = ah >> 1;
    aRightHalf  = aw - aLeftHalf;
    aBottomHalf = ah - aTopHalf;
    bLeftHalf   = bw >> 1;
    bTopHalf    = bh >> 1;
    bRightHalf  = bw - bLeftHalf;
    bBottomHalf = bh - bTopHalf;
    // Same test as resolveOverlap without the blocked-side handling; an exact center match uses
    // a's right half.
    int halfSumX = (deltaX = ax + aLeftHalf - bx - bLeftHalf) > 0 ?
        aLeftHalf + bRightHalf : aRightHalf + bLeftHalf;
    if ((overlapX = halfSumX - GameUtil.absolute(deltaX)) > 0) {
        int halfSumY = (deltaY = ay + aTopHalf - by - bTopHalf) > 0 ? 
            aTopHalf + bBottomHalf : aBottomHalf + bTopHalf;
        if ((overlapY = halfSumY - GameUtil.absolute(deltaY)) > 0) {
            return true;
        } else {
            return false;
        }
    } else {
        return false;
    }
  }
  
  public static void moveCharacter(Actor character, int aX, int aY, short[] tile) {
    // Tile coordinates become 16-unit steps: tile 3 starts at 48.
    initAX = aX << 4;
    initAY = aY << 4;
    initW = 16;
    initH = 16;
    velX = tile[1];
    velY = tile[2];
    // Types 2 to 9 trim the 16x16 box by tile[1] across and tile[2] down. Types 2 and 3 trim the
    // left or right, 4 and 5 the top or bottom, and 6 to 9 a corner. Other types keep the full
    // box.
    switch (tile[0] - 2) {
        case 0: // 2
            initAX += velX;
            initW -= velX;
            break;
        case 1: // 3
            initW -= velX;
            break;
        case 2: // 4
            initH -= velY;
            initAY += velY;
            break;
        case 3: // 5
            initH -= velY;
            break;
        case 4: // 6
            initH -= velY;
            initW -= velX;
            initAX += velX;
            initAY += velY;
            break;
        case 5: // 7
            initH -= velY;
            initW -= velX;
            initAY += velY;
            break;
        case 6: // 8
            initH -= velY;
            initW -= velX;
            initAX += velX;
            break;
        case 7: // 9
            initH -= velY;
            initW -= velX;
            break;
    }
    if (resolveOverlap(character.getLeft(), 
                       character.getTop(), 
                       character.getWidth(), 
                       character.getHeight(), 
                       initAX,
                       initAY, 
                       initW, 
                       initH, 
                       HITSHAPE,
                       (short) (character.x - character.prevX), 
                       (short) (character.y - character.prevY), 
                       character.isBlockedLeft(initAX),
                       character.isBlockedTop(initAY),
                       character.isBlockedRight(initAX + initW),
                       character.isBlockedBottom(initAY + initH))) {
        overlapX = HITSHAPE[0];
        overlapY = HITSHAPE[1];
        absOverlapX = GameUtil.absolute(overlapX);
        absOverlapY = GameUtil.absolute(overlapY);
        CollisionResolver.pushPending = true;
        // tile[3] of 2 moves the blocked-edge probe 4 units inward.
        edgeMargin = tile[3] == 2 ? 4 : 0;
        switch (tile[0]) {
            case 1:
              if (!character.isBlockedTop(initAY) 
                    && !character.isBlockedBottom(initAY + initH)) {
                pushY = 0;
                overlapY = 0;
                // Push values of 1000 or -1000 carry only a direction to onTileCollision.
                pushX = overlapX > 0 ? 1000 : -1000;
              } else {
                pushX = 0;
                overlapX = 0;
                pushY = overlapY > 0 ? 1000 : -1000;
              }
              break;
            case 2:
              pushY = 0;
              overlapY = 0;
              if (character.isBlockedRight(initAX + initW 
                                             - edgeMargin)) {
                pushX = 0;
                overlapX = 0;
              } else {
                // A type 2 tile always pushes left, and type 3 below always pushes right.
                if (overlapX > 0) {
                  overlapX = -overlapX;
                }
                pushX = overlapX > 0 ? 1000 : -1000;
              }
              break;
            case 3:
              pushY = 0;
              overlapY = 0;
              if (character.isBlockedLeft(initAX + edgeMargin)) {
                pushX = 0;
                overlapX = 0;
              } else {
                if (overlapX < 0) {
                  overlapX = -overlapX;
                }
                pushX = overlapX > 0 ? 1000 : -1000;
              }
              break;
            case 4:
              pushX = 0;
              overlapX = 0;
              pushY = overlapY > 0 ? 1000 : -1000;
              break;
            case 5:
              pushX = 0;
              overlapX = 0;
              // Type 5 pushes only when the character is blocked at the box bottom.
              if (character.isBlockedBottom(initAY + initH)) {
                pushY = overlapY > 0 ? 1000 : -1000;
              } else {
                pushY = 0;
                overlapY = 0;
              }
              break;
            case 6:
              if (!character.isBlockedTop(initAY) 
                    && !character.isBlockedLeft(initAX) 
                    && (character != World.getPlayer() 
                        || character.getState() != 9)) {
                pushX = 0;
                overlapX = 0;
                pushY = overlapY > 0 ? 1000 : -1000;
              } else if (character.isBlockedTop(initAY)) {
                pushX = 0;
                overlapX = 0;
                pushY = overlapY > 0 ? 1000 : -1000;
              } else {
                pushY = 0;
                overlapY = 0;
                pushX = overlapX > 0 ? 1000 : -1000;
              }
              break;
            case 7:
              if (!character.isBlockedRight(initAX + initW) 
                    && !character.isBlockedTop(initAY) 
                    && (character != World.getPlayer() 
                        || character.getState() != 9)) {
                pushX = 0;
                overlapX = 0;
                pushY = overlapY > 0 ? 1000 : -1000;
              } else if (character.isBlockedTop(initAY)) {
                pushX = 0;
                overlapX = 0;
                pushY = overlapY > 0 ? 1000 : -1000;
              } else {
                pushY = 0;
                overlapY = 0;
                pushX = overlapX > 0 ? 1000 : -1000;
              }
              break;
            case 8:
              // If neither side is blocked, types 8 and 9 clear everything, so no callback
              // follows.
              if (!character.isBlockedBottom(initAY + initH) 
                    && !character.isBlockedLeft(initAX)) {
                pushX = 0;
                overlapX = 0;
                pushY = 0;
                overlapY = 0;
              } else if (character.isBlockedBottom(initAY + initH)) {
                pushX = 0;
                overlapX = 0;
                pushY = overlapY > 0 ? 1000 : -1000;
              } else {
                pushY = 0;
                overlapY = 0;
                pushX = overlapX > 0 ? 1000 : -1000;
              }
              break;
            case 9:
              if (!character.isBlockedRight(initAX + initW) 
                    && !character.isBlockedBottom(initAY + initH)) {
                pushX = 0;
                overlapX = 0;
                pushY = 0;
                overlapY = 0;
              } else if (character.isBlockedBottom(initAY + initH)) {
                pushX = 0;
                overlapX = 0;
                pushY = overlapY > 0 ? 1000 : -1000;
              } else {
                pushY = 0;
                overlapY = 0;
                pushX = overlapX > 0 ? 1000 : -1000;
              }
              break;
            case 18:
            case 19:
                // Types 18 and 19 push along the axis with the smaller overlap. The push is
                // cancelled when the spot it would lead to is blocked.
                if (absOverlapX > absOverlapY) {
                    pushX = 0;
                    overlapX = 0;
                    pushY = overlapY > 0 ? 1000 : -1000;
                } else {
                    pushY = 0;
                    overlapY = 0;
                    pushX = overlapX > 0 ? 1000 : -1000;
                }
                if (Actor.isBlockedAt((short) (character.x + overlapX), 
                                      (short) (character.y + overlapY), 
                                      character.layer)) {
                    pushX = 0;
                    overlapX = 0;
                    pushY = 0;
                    overlapY = 0;
                }
                break;
        }
        if (CollisionResolver.pushPending) {
            // The callback fires only if some overlap survived the axis selection.
            if (overlapX != 0 || overlapY != 0) {
                character.onTileCollision(tile, overlapX, overlapY, pushX, pushY);
            }
        }
    }
  }

  public static void applyMove(Actor actor, int move1, int move2, int move3, int move4) {
    actor.move(move1, move2, move3, move4);
  }
  
  public static void collideActors(Actor move1, Actor move2) {
    // If the first actor did not move, the two are swapped so the moving one is resolved. If
    // neither moved, move2 becomes the subject.
    if (move1.x - move1.prevX == 0 
      && move1.y - move1.prevY == 0) {
        Actor tmpMove = move1;
        move1 = move2;
        move2 = tmpMove;
    }
    if (resolveOverlap(move1.getLeft(),
                       move1.getTop(),
                       move1.getWidth(),
                       move1.getHeight(),
                       move2.getLeft(),
                       move2.getTop(),
                       move2.getWidth(),
                       move2.getHeight(),
                       CollisionResolver.HITSHAPE,
                       (short) (move1.x - move1.prevX),
                       (short) (move1.y - move1.prevY),
                       move1.isBlockedLeft(move2.getPrevLeft()),
                       move1.isBlockedTop(move2.getPrevTop()),
                       move1.isBlockedRight(move2.getPrevRight()),
                       move1.isBlockedBottom(move2.getPrevBottom()))) {
        move1.onCollide(move2, 
                  HITSHAPE[0], 
                  HITSHAPE[1]);
        // Only when both carry flag 128 does the second actor get the mirrored overlap.
        if (move1.hasFlag((short) 128) 
              && move2.hasFlag((short) 128)) {
          move2.onCollide(move1, 
                    -HITSHAPE[0], 
                    -HITSHAPE[1]);
        }
    }
  }
  
  public static void bounceActors(Actor actor1, Actor actor2) {
    // actor1 must be a Fighter; its hitbox is tested against actor2's body. hitWidth and hitHeight
    // stand in for the movement direction.
    if (resolveOverlap(actor1.getHitBoxLeft(),
                       actor1.getHitBoxTop(),
                       actor1.getHitBoxWidth(),
                       actor1.getHitBoxHeight(),
                       actor2.getLeft(),
                       actor2.getTop(),
                       actor2.getWidth(),
                       actor2.getHeight(),
                       CollisionResolver.HITSHAPE,
                       ((Fighter) actor1).hitWidth,
                       ((Fighter) actor1).hitHeight,
                       actor1.isBlockedLeft(actor2.getLeft()),
                       actor1.isBlockedTop(actor2.getTop()),
                       actor1.isBlockedRight(actor2.getRight()),
                       actor1.isBlockedBottom(actor2.getBottom()))) {
        actor1.onHit(actor2, 
                   CollisionResolver.HITSHAPE[0], 
                   CollisionResolver.HITSHAPE[1]);
        if (actor1.hasFlag((short) 128) 
              && actor2.hasFlag((short) 128)) {
          actor2.onHit(actor1, 
                     -HITSHAPE[0], 
                     -HITSHAPE[1]);
        }
    }
  }

}
