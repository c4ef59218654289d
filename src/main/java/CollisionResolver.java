/**
 * All working values are static fields, so calls must not overlap, and overlapOut holds only the
 * latest result.
 */
public final class CollisionResolver {

  /**
   * Half-extents of boxes a and b: the left and top halves round down and the right and bottom
   * halves take the remainder, so a width of 15 splits into 7 and 8.
   */
  private static int aLeftHalf;
  private static int aTopHalf;
  private static int aRightHalf;
  private static int aBottomHalf;
  private static int bLeftHalf;
  private static int bTopHalf;
  private static int bRightHalf;
  private static int bBottomHalf;
  /**
   * Signed center offsets and overlap depths; resolveOverlap and checkOverlap both overwrite them,
   * and collideTile later reuses overlapX and overlapY as the per-axis correction it reports.
   */
  private static int deltaX;
  private static int overlapX;
  private static int deltaY;
  private static int overlapY;
  private static int distX;
  private static int distY;
  
  /**
   * Box of the tile being tested, in pixels: a 16 by 16 cell at the tile's column and row times
   * 16, shrunk by trimX and trimY for tile types 2 to 9.
   */
  private static int tileBoxLeft;
  private static int tileBoxTop;
  private static int tileBoxWidth;
  private static int tileBoxHeight;
  private static int trimX;
  private static int trimY;
  private static int[] overlapOut = new int[2]; // Receives the signed x/y overlap
  
  /**
   * Magnitudes of the overlap; tile types 18 and 19 compare them to pick the axis with the
   * shallower penetration.
   */
  private static int absOverlapX;
  private static int absOverlapY;
  /**
   * Inset of 4 pixels when tile[3] is 2, otherwise 0; only tile types 2 and 3 apply it to the edge
   * they test for blocking.
   */
  private static int edgeMargin;
  /**
   * Push strengths handed to onTileCollision: 0 on the dropped axis, and 1000 or -1000 on the kept
   * axis, following the sign of its overlap.
   */
  private static int pushX;
  private static int pushY;
  private static boolean pushPending;
  
  /**
   * Computes how far box a must move to leave box b, using a's movement and blocked sides to
   * choose the escape direction. It returns false and leaves result untouched when either axis
   * does not overlap. On true, result holds signed x and y depths whose signs point from b toward
   * a.
   */
  private static boolean resolveOverlap(int ax, int ay, int aw, int ah,
                                        int bx, int by, int bw, int bh,
                                        int[] result, short moveX, short moveY,
                                        boolean blockedLeft, boolean blockedTop, 
                                        boolean blockedRight, boolean blockedBottom) {
    aLeftHalf   = aw >> 1;
    aTopHalf    = ah >> 1;
    aRightHalf  = aw - aLeftHalf;
    aBottomHalf = ah - aTopHalf;
    bLeftHalf   = bw >> 1;
    bTopHalf    = bh >> 1;
    bRightHalf  = bw - bLeftHalf;
    bBottomHalf = bh - bTopHalf;
    // deltaX compares centers and is positive when a's center lies right of b's. Example: a at x 0
    // with width 16 and b at x 10 with width 16 give 8 - 18 = -10.
    distX = GameUtil.absolute((deltaX = ax + aLeftHalf - bx - bLeftHalf));
    // If a moves into b from a blocked side and its center has already passed b's, the depth
    // becomes the distance plus the half sum, so a is pushed fully back to the side it came from.
    if (moveX > 0 && blockedLeft && deltaX >= 0
         || moveX < 0 && blockedRight && deltaX <= 0) {
        // Only the sign of deltaX is used after this point, so 12 acts as a positive direction; a
        // blocked right side overrides a blocked left one.
        deltaX = blockedLeft ? -1 : 1;
        if (blockedRight) {
            deltaX = 12;
        }
        overlapX = distX 
          + (deltaX > 0 ? aLeftHalf + bRightHalf 
                        : aRightHalf + bLeftHalf);
    } else {
        // Centers that are exactly aligned get their direction from blockedLeft.
        if (deltaX == 0) {
            deltaX = blockedLeft ? -1 : 1;
        }
        // Normal case: the facing half-extents minus the center distance. In the example above
        // deltaX is -10, so 8 + 8 - 10 gives an overlap of 6.
        overlapX = (deltaX > 0 ? aLeftHalf + bRightHalf 
                               : aRightHalf + bLeftHalf) 
                   - distX;
    }
    // A non-positive depth means the boxes only touch or lie apart on x, so y is not computed.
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
        // Signs are applied only now; the earlier example returns -6 on x, telling a to move 6
        // pixels left.
        if (overlapY > 0) {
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
  
  /**
   * Runs the same test without movement or blocked-side handling and returns only the boolean,
   * though overlapX and overlapY stay in the static fields. A zero center offset takes a's right
   * or bottom half plus b's left or top half.
   */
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
  
  /**
   * Tests an actor against one map tile. tile[0] is the type, tile[1] and tile[2] trim the
   * 16-pixel box, and tile[3] picks the edge margin. On overlap the type decides which axis is
   * corrected, and the actor is told through onTileCollision.
   */
  public static void collideTile(Actor character, int tileColumn, int tileRow, short[] tile) {
    tileBoxLeft = tileColumn << 4;
    tileBoxTop = tileRow << 4;
    tileBoxWidth = 16;
    tileBoxHeight = 16;
    trimX = tile[1];
    trimY = tile[2];
    // Subtracting 2 maps types 2 to 9 onto cases 0 to 7; any other type keeps the full cell.
    // Example: type 2 with trimX 4 gives a box starting 4 pixels right and 12 wide.
    switch (tile[0] - 2) {
        case 0: // 2
            tileBoxLeft += trimX;
            tileBoxWidth -= trimX;
            break;
        case 1: // 3
            tileBoxWidth -= trimX;
            break;
        case 2: // 4
            tileBoxHeight -= trimY;
            tileBoxTop += trimY;
            break;
        case 3: // 5
            tileBoxHeight -= trimY;
            break;
        case 4: // 6
            tileBoxHeight -= trimY;
            tileBoxWidth -= trimX;
            tileBoxLeft += trimX;
            tileBoxTop += trimY;
            break;
        case 5: // 7
            tileBoxHeight -= trimY;
            tileBoxWidth -= trimX;
            tileBoxTop += trimY;
            break;
        case 6: // 8
            tileBoxHeight -= trimY;
            tileBoxWidth -= trimX;
            tileBoxLeft += trimX;
            break;
        case 7: // 9
            tileBoxHeight -= trimY;
            tileBoxWidth -= trimX;
            break;
    }
    // Movement is the change since the previous position, and the blocked flags are taken at the
    // trimmed box's four edges.
    if (resolveOverlap(character.getLeft(), 
                       character.getTop(), 
                       character.getWidth(), 
                       character.getHeight(), 
                       tileBoxLeft,
                       tileBoxTop, 
                       tileBoxWidth, 
                       tileBoxHeight, 
                       overlapOut,
                       (short) (character.x - character.prevX), 
                       (short) (character.y - character.prevY), 
                       character.isBlockedLeft(tileBoxLeft),
                       character.isBlockedTop(tileBoxTop),
                       character.isBlockedRight(tileBoxLeft + tileBoxWidth),
                       character.isBlockedBottom(tileBoxTop + tileBoxHeight))) {
        overlapX = overlapOut[0];
        overlapY = overlapOut[1];
        absOverlapX = GameUtil.absolute(overlapX);
        absOverlapY = GameUtil.absolute(overlapY);
        CollisionResolver.pushPending = true;
        edgeMargin = tile[3] == 2 ? 4 : 0;
        // Each type keeps one axis and clears the other, or clears both. Types without a case keep
        // both overlaps and leave pushX and pushY as the previous call set them.
        switch (tile[0]) {
            case 1:
              // Type 1 corrects horizontally unless the actor is blocked at the box's top or
              // bottom edge, in which case it corrects vertically.
              if (!character.isBlockedTop(tileBoxTop) 
                    && !character.isBlockedBottom(tileBoxTop + tileBoxHeight)) {
                pushY = 0;
                overlapY = 0;
                pushX = overlapX > 0 ? 1000 : -1000;
              } else {
                pushX = 0;
                overlapX = 0;
                pushY = overlapY > 0 ? 1000 : -1000;
              }
              break;
            // Type 2 only pushes left: a positive x overlap is negated. Being blocked at the right
            // edge, moved in by edgeMargin, cancels the x correction.
            case 2:
              pushY = 0;
              overlapY = 0;
              if (character.isBlockedRight(tileBoxLeft + tileBoxWidth 
                                             - edgeMargin)) {
                pushX = 0;
                overlapX = 0;
              } else {
                if (overlapX > 0) {
                  overlapX = -overlapX;
                }
                pushX = overlapX > 0 ? 1000 : -1000;
              }
              break;
            // Type 3 mirrors type 2 and forces a rightward push unless the actor is blocked at the
            // inset left edge.
            case 3:
              pushY = 0;
              overlapY = 0;
              if (character.isBlockedLeft(tileBoxLeft + edgeMargin)) {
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
            // Type 5 corrects vertically only when the actor is blocked at the bottom edge;
            // otherwise both overlaps end at 0 and no callback follows.
            case 5:
              pushX = 0;
              overlapX = 0;
              if (character.isBlockedBottom(tileBoxTop + tileBoxHeight)) {
                pushY = overlapY > 0 ? 1000 : -1000;
              } else {
                pushY = 0;
                overlapY = 0;
              }
              break;
            // Type 6 corrects horizontally only when the top edge is not blocked and either the
            // left edge is blocked or the actor is the player in state 9; every other case
            // corrects vertically.
            case 6:
              if (!character.isBlockedTop(tileBoxTop) 
                    && !character.isBlockedLeft(tileBoxLeft) 
                    && (character != World.getPlayer() 
                        || character.getState() != 9)) {
                pushX = 0;
                overlapX = 0;
                pushY = overlapY > 0 ? 1000 : -1000;
              } else if (character.isBlockedTop(tileBoxTop)) {
                pushX = 0;
                overlapX = 0;
                pushY = overlapY > 0 ? 1000 : -1000;
              } else {
                pushY = 0;
                overlapY = 0;
                pushX = overlapX > 0 ? 1000 : -1000;
              }
              break;
            // Type 7 is type 6 with the right edge in place of the left.
            case 7:
              if (!character.isBlockedRight(tileBoxLeft + tileBoxWidth) 
                    && !character.isBlockedTop(tileBoxTop) 
                    && (character != World.getPlayer() 
                        || character.getState() != 9)) {
                pushX = 0;
                overlapX = 0;
                pushY = overlapY > 0 ? 1000 : -1000;
              } else if (character.isBlockedTop(tileBoxTop)) {
                pushX = 0;
                overlapX = 0;
                pushY = overlapY > 0 ? 1000 : -1000;
              } else {
                pushY = 0;
                overlapY = 0;
                pushX = overlapX > 0 ? 1000 : -1000;
              }
              break;
            // Type 8 clears both axes unless the bottom or left edge is blocked, and prefers a
            // vertical correction when the bottom is blocked; type 9 repeats this with the right
            // edge.
            case 8:
              if (!character.isBlockedBottom(tileBoxTop + tileBoxHeight) 
                    && !character.isBlockedLeft(tileBoxLeft)) {
                pushX = 0;
                overlapX = 0;
                pushY = 0;
                overlapY = 0;
              } else if (character.isBlockedBottom(tileBoxTop + tileBoxHeight)) {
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
              if (!character.isBlockedRight(tileBoxLeft + tileBoxWidth) 
                    && !character.isBlockedBottom(tileBoxTop + tileBoxHeight)) {
                pushX = 0;
                overlapX = 0;
                pushY = 0;
                overlapY = 0;
              } else if (character.isBlockedBottom(tileBoxTop + tileBoxHeight)) {
                pushX = 0;
                overlapX = 0;
                pushY = overlapY > 0 ? 1000 : -1000;
              } else {
                pushY = 0;
                overlapY = 0;
                pushX = overlapX > 0 ? 1000 : -1000;
              }
              break;
            // Types 18 and 19 correct along the shallower axis: absolute overlaps of 3 on x and 10
            // on y give a 3-pixel horizontal correction. If the corrected position is blocked, the
            // correction is dropped.
            case 18:
            case 19:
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
            // When both overlaps have been cleared, the actor is not notified.
            if (overlapX != 0 || overlapY != 0) {
                character.onTileCollision(tile, overlapX, overlapY, pushX, pushY);
            }
        }
    }
  }

  public static void applyMove(Actor actor, int move1, int move2, int move3, int move4) {
    actor.move(move1, move2, move3, move4);
  }
  
  public static void collideActors(Actor subject, Actor other) {
    // If the first actor did not move, the two are swapped so the moving one is resolved. If
    // neither moved, other becomes the subject.
    if (subject.x - subject.prevX == 0 
      && subject.y - subject.prevY == 0) {
        Actor swapped = subject;
        subject = other;
        other = swapped;
    }
    // The blocked tests use the other actor's previous edges, so they reflect where it stood
    // before this step.
    if (resolveOverlap(subject.getLeft(),
                       subject.getTop(),
                       subject.getWidth(),
                       subject.getHeight(),
                       other.getLeft(),
                       other.getTop(),
                       other.getWidth(),
                       other.getHeight(),
                       CollisionResolver.overlapOut,
                       (short) (subject.x - subject.prevX),
                       (short) (subject.y - subject.prevY),
                       subject.isBlockedLeft(other.getPrevLeft()),
                       subject.isBlockedTop(other.getPrevTop()),
                       subject.isBlockedRight(other.getPrevRight()),
                       subject.isBlockedBottom(other.getPrevBottom()))) {
        // onCollide receives the depth that moves subject away from other; when both actors carry
        // flag 128, other also gets the same depth negated.
        subject.onCollide(other, 
                  overlapOut[0], 
                  overlapOut[1]);
        if (subject.hasFlag((short) 128) 
              && other.hasFlag((short) 128)) {
          other.onCollide(subject, 
                    -overlapOut[0], 
                    -overlapOut[1]);
        }
    }
  }
  
  /**
   * Tests actor1's hit box against actor2's body box. actor1 must be a Fighter, or the cast throws
   * ClassCastException. Its hitWidth and hitHeight fill the movement slots, so their signs steer
   * the blocked-side handling. The blocked tests use actor2's current edges.
   */
  public static void hitActors(Actor actor1, Actor actor2) {
    if (resolveOverlap(actor1.getHitBoxLeft(),
                       actor1.getHitBoxTop(),
                       actor1.getHitBoxWidth(),
                       actor1.getHitBoxHeight(),
                       actor2.getLeft(),
                       actor2.getTop(),
                       actor2.getWidth(),
                       actor2.getHeight(),
                       CollisionResolver.overlapOut,
                       ((Fighter) actor1).hitWidth,
                       ((Fighter) actor1).hitHeight,
                       actor1.isBlockedLeft(actor2.getLeft()),
                       actor1.isBlockedTop(actor2.getTop()),
                       actor1.isBlockedRight(actor2.getRight()),
                       actor1.isBlockedBottom(actor2.getBottom()))) {
        actor1.onHit(actor2, 
                   CollisionResolver.overlapOut[0], 
                   CollisionResolver.overlapOut[1]);
        if (actor1.hasFlag((short) 128) 
              && actor2.hasFlag((short) 128)) {
          actor2.onHit(actor1, 
                     -overlapOut[0], 
                     -overlapOut[1]);
        }
    }
  }

}
