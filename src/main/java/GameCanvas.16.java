import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas used by MIDP to display the game.
 */
public final class GameCanvas extends Canvas
        implements Runnable {

    private static long startTime;

    private static long elapsedTime;

    private static long frameTime;

    private static boolean advancePending;

    private static byte[] dataBuffer;

    private static int cursor;

    private static boolean keyHeld;

    private static int lastKey;

    private static int pendingMapFlag;

    public static int mouseY;

    private static int animationPhase;

    private static int[] activeKeyMasks;

    private static int pendingKeyMask;

    private static int[] activeIndices;

    private static int activeCount;

    private static int stateFlags;

    private static String playerName;

    public static boolean gameOver;

    private static PlayScreen gameState;

    private static Sprite headNode;

    private static Sprite[] layerLists;

    private static Sprite layers;

    private static int moverCount;

    private static short[] movers;

    private static int lineCount;

    private static short[] lineBuffer;

    private static int imageCount;

    private static Image[] images3;

    private static int[] imageData;

    public static boolean[] cellMask;

    private static int backgroundColor;

    /**
     * Maps key indices to the timer events they trigger.
     */
    private static short[] actionCodes;

    private static int inputMask;

    private static int lastMask;

    /**
     * Current state of the key pattern detection.
     */
    private static byte phase;

    private static byte inputFlags;

    private static byte lastInput;

    private static long pendingTime;

    /**
     * Ids of the queued timer events, a ring buffer between headIndex and tailIndex.
     */
    private static short[] timerIds;

    /**
     * Times at which the queued timer events fire.
     */
    private static long[] timerDue;

    /**
     * Sprites the queued timer events are delivered to, or null.
     */
    private static Sprite[] timerTargets;

    private static int headIndex;

    private static int tailIndex;

    private static long currentTime2;

    /**
     * Adds a rectangle entry; at most 20 are kept.
     */
    public static void addRect(int x, int y) {
        // Each entry takes three shorts, so movers must hold at least 60. Coordinates are cut to
        // 16 bits and the third value starts at 0.
        if (moverCount <= 19) {
            movers[(moverCount * 3)] = (short) x;
            movers[(moverCount * 3) + 1] = (short) y;
            movers[(moverCount * 3) + 2] = 0;
            moverCount++;
        }
    }

    /**
     * Adds a line entry; at most 30 are kept.
     */
    public static void addLine(int x1, int y1, int x2) {
        // Four shorts per entry, so lineBuffer needs at least 120.
        if (lineCount <= 29) {
            lineBuffer[(lineCount << 2)] = (short) (x1);
            lineBuffer[(lineCount << 2) + 1] = (short) (y1);
            lineBuffer[(lineCount << 2) + 2] = (short) (x2);
            lineBuffer[(lineCount << 2) + 3] = 0;
            lineCount++;
        }
    }

    public static void addImage(Image image, int x, int y, int tag) {
        // Nine images at most. Each takes three ints in imageData, stored as y, tag, x.
        if (imageCount >= 9) {
            return;
        }
        int base = imageCount + imageCount + imageCount;
        images3[imageCount] = image;
        imageData[base] = y;
        imageData[base + 1] = tag;
        imageData[base + 2] = x;
        imageCount++;
    }

    public static void setViewOffset(int value) {
        backgroundColor = value;
    }

    /**
     * Renders all sprites of a layer that are visible or carry flag 32768.
     */
    private static void paintLayer(Graphics back_buffer, int layer) {
        Graphics g = back_buffer;
        Sprite sprite = layerLists[layer];
        do {
            Sprite current = sprite;
            if (sprite == null) {
                break;
            }
            // The next sprite is read before current is painted.
            sprite = sprite.next;
            if (current.hasFlag(32768) || current.isVisible()) {
                current.paint(g);
            }
        } while (true);
    }

    /**
     * Moves the sprite to the given layer, or to the head list if {@code pri} is -1.
     */
    public static void addToLayer(Sprite sprite, int pri) {
        // Unlinking first keeps the sprite from sitting in two lists.
        removeNode(sprite);
        if (pri != -1) {
            linkToLayer(sprite, pri);
        } else {
            linkToHead(sprite);
        }
    }

    /**
     * Unlinks the sprite from the head list or from the layer it starts.
     */
    private static void removeNode(Sprite sprite) {
        // Only list heads are patched here; a sprite inside a list is taken out by Sprite.unlink.
        if (sprite == layers) {
            layers = sprite.next;
        } else {
            int n = 0;
            while (n < layerLists.length) {
                if (layerLists[n] == sprite) {
                    layerLists[n] = sprite.next;
                }
                n++;
            }
        }
        Sprite.unlink(sprite);
    }

    /**
     * Unlinks the sprite and releases it.
     */
    public static void deleteNode(Sprite sprite) {
        removeNode(sprite);
        Sprite.release(sprite);
    }

    public static void insertNode(Sprite sprite, int pri) {
        if (pri != -1) {
            linkToLayer(sprite, pri);
        } else {
            linkToHead(sprite);
        }
        // headNode keeps the first sprite inserted since reset.
        if (headNode == null) {
            headNode = sprite;
        }
        Sprite.setLinked(sprite, true);
        Sprite.setLinked(sprite, false);
    }

    /**
     * Links a sprite to a given layer.
     */
    private static void linkToLayer(Sprite sprite, int pri) {
        // The new sprite becomes the layer's head, where paintLayer starts.
        if (layerLists[pri] != null) {
            Sprite.link(layerLists[pri], sprite);
        }
        layerLists[pri] = sprite;
    }

    /**
     * Links a sprite to the list's head.
     */
    private static void linkToHead(Sprite sprite) {
        if (layers != null) {
            Sprite.link(layers, sprite);
        }
        layers = sprite;
    }

    /**
     * Clears the sprite lists and the draw entries.
     */
    public static void reset() {
        clearFlags(131072);
        headNode = null;
        cellMask = null;
        layers = null;
        if (layerLists != null) {
            for (int i = 0; i < layerLists.length; i++) {
                layerLists[i] = null;
            }
        }
        // Only the counters are cleared; the arrays keep old contents until the next adds
        // overwrite them.
        moverCount = 0;
        lineCount = 0;
        imageCount = 0;
    }

    /**
     * Calls {@code onHit(mask)} on every sprite following and preceding {@code begin} (or the game state)
     * whose bounds overlap the given rectangle.
     */
    public static void markNodesInRect(int mask, int top, int right, int bottom, int left, Sprite begin) {
        Sprite next;
        // A null begin starts from the game state. The start sprite itself is never tested: the
        // walk covers its following siblings, then its preceding ones.
        Sprite first = begin;
        if (begin == null) {
            first = gameState;
        }
        Sprite s = first;
        Sprite s2;
        while ((s2 = s.nextSibling()) != null) {
            // A sprite is hit when its left is below right, its right below left, its top above
            // top and its bottom above bottom, all compared strictly.
            if (s2.left() < right && s2.top() > top && s2.right() < left && s2.bottom() > bottom) {
                s2.onHit(mask);
            }
            s = s2;
        }
        s = first;
        while ((next = s.prevSibling()) != null) {
            if (next.left() < right && next.top() > top && next.right() < left && next.bottom() > bottom) {
                next.onHit(mask);
            }
            s = next;
        }
    }

    private static void startScene(int[] keys, short[] actions, int keyMasks, byte repeat) {
        actionCodes = actions;
        setActiveKeys(keys);
        setKeyRepeatMode(repeat);
        pendingKeyMask = 0;
        // inputMask selects the keys that fire only on a new press.
        inputMask = keyMasks;
    }

    /**
     * Queues the actions of the active keys as timer events and advances the key pattern detection.
     */
    private static void updatePhase(long deltaTime) {
        // Phase 0 turns pattern detection off. Phase 1 waits for action 0 or 1, phase 2 follows
        // that first press, and phase 3 waits for the same action again. Phase 4 marks a failed
        // pattern and returns to 1 at the end of the call.
        long dt = deltaTime;
        // pendingTime accumulates only while a press is being followed. inputFlags records which
        // of the two actions occurred during this call.
        if (phase != 0 && phase != 1) {
            pendingTime += dt;
            inputFlags = 0;
        }
        for (int j = 0; j < activeCount; j++) {
            int key = activeIndices[j];
            boolean dispatch = false;
            int mask = 0;
            if (key >= 0 && key < activeKeyMasks.length) {
                mask = activeKeyMasks[key];
            }
            int keyMask = mask;
            // Keys whose mask is in inputMask fire once, until a different mask is seen; the
            // others fire on every call. A key without a mask entry gets mask 0 and so repeats.
            if ((inputMask & keyMask) != 0) {
                if (lastMask != keyMask) {
                    lastMask = keyMask;
                    dispatch = true;
                }
            } else {
                dispatch = true;
            }
            if (dispatch && key < actionCodes.length) {
                short action = actionCodes[key];
                boolean flag = false;
                if (phase != 0) {
                    if (action == 1) {
                        inputFlags |= 1;
                        switch (phase) {
                            case 1:
                                phase = 2;
                                lastInput = 1;
                                pendingTime = 0L;
                                break;
                            case 2:
                                // Holding longer than 200 ms, or switching to the other action,
                                // spoils the pattern.
                                if (pendingTime > 200L || lastInput != 1) {
                                    phase = 4;
                                }
                                break;
                            case 3:
                                if (lastInput == 1) {
                                    // A completed double press of action 1 queues timer 2 in place
                                    // of the key's own action; action 0 does the same with timer
                                    // 3.
                                    flag = true;
                                    scheduleTimer((short) 2, 0L, null);
                                } else {
                                    phase = 4;
                                }
                                break;
                            default:
                                break;
                        }
                    } else if (action == 0) {
                        inputFlags |= 2;
                        switch (phase) {
                            case 1:
                                phase = 2;
                                lastInput = 2;
                                pendingTime = 0L;
                                break;
                            case 2:
                                if (pendingTime > 200L || lastInput != 2) {
                                    phase = 4;
                                }
                                break;
                            case 3:
                                if (lastInput == 2) {
                                    flag = true;
                                    scheduleTimer((short) 3, 0L, null);
                                } else {
                                    phase = 4;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                if (!flag) {
                    scheduleTimer(actionCodes[key], 0L, null);
                }
            }
        }
        // With no keys down, the last mask is forgotten, so the next press of the same key fires
        // again.
        if (activeCount == 0) {
            lastMask = 0;
        }
        if (phase != 0) {
            switch (phase) {
                case 1:
                    return;
                case 2:
                    // A call without either action counts as the release, and the 200 ms wait for
                    // the second press starts here.
                    if (inputFlags == 0) {
                        phase = 3;
                        pendingTime = 0L;
                    }
                    return;
                case 3:
                    // No second press within 200 ms resets detection to phase 1.
                    if (pendingTime > 200L) {
                        break;
                    }
                    return;
                case 4:
                    break;
                default:
                    return;
            }
            phase = 1;
        }
    }

    /**
     * Empties the timer queue; head and tail start in the middle of the buffer.
     */
    public static void initTimers() {
        headIndex = (tailIndex = timerIds.length >> 1) + 1;
        int i = 0;
        while (i < timerIds.length) {
            timerTargets[i] = null;
            timerIds[i] = -1;
            timerDue[i] = 0;
            i++;
        }
    }

    /**
     * Removes and returns the first due timer id, delivering it to its sprite if it has one; -1 if none is due.
     */
    private static short pollTimer() {
        short id = -1;
        int pointer;
        // Only the earliest entry is checked, so at most one timer is taken per call. Its slot
        // becomes the new free head slot.
        if ((pointer = wrapIndex(headIndex + 1)) != tailIndex && timerDue[pointer] <= currentTime2) {
            short s = timerIds[pointer];
            id = s;
            timerDue[pointer] = 0;
            headIndex = pointer;
            // The slot is cleared and headIndex moved before onTimer runs, so the callback can
            // queue or cancel timers itself.
            if (timerTargets[pointer] != null) {
                Sprite sprite = timerTargets[pointer];
                timerTargets[pointer] = null;
                sprite.onTimer(s);
            }
        }
        return id;
    }

    /**
     * Adds a given timer at the current time to the timer queue. The timer is associated to no particular sprite.
     */
    public static void scheduleNow(short timerId) {
        scheduleTimer(timerId, 0L, null);
    }

    /**
     * Adds a given timer {@code value} ms in the future to the timer queue. The timer is associated with no particular sprite.
     */
    public static void scheduleAfter(short timerId, long value) {
        scheduleTimer(timerId, value, null);
    }

    /**
     * Adds a given timer at the current time to the timer queue. The timer is associated to a particular sprite.
     */
    public static void scheduleForNode(short timerId, Sprite target) {
        scheduleTimer(timerId, 0L, target);
    }

    /**
     * Inserts a timer {@code value} ms in the future into the sorted queue, growing the buffer when it is full.
     */
    public static void scheduleTimer(short id, long value, Sprite target) {
        // The queue is full when headIndex meets tailIndex. Growth adds 20 slots and copies the
        // live entries to start at index 10. With 40 slots, the 39 entries land in 10..48,
        // headIndex becomes 9 and tailIndex 49.
        if (tailIndex == headIndex) {
            short[] ids = new short[timerIds.length + 20];
            long[] due = new long[timerIds.length + 20];
            Sprite[] targets = new Sprite[timerIds.length + 20];
            int j = 10;
            int n = headIndex + 1;
            while (j < 10 + timerIds.length) {
                if (n >= timerIds.length) {
                    n -= timerIds.length;
                }
                ids[j] = timerIds[n];
                due[j] = timerDue[n];
                targets[j] = timerTargets[n];
                j++;
                n++;
            }
            headIndex = 9;
            tailIndex = 9 + timerIds.length;
            timerIds = ids;
            timerDue = due;
            timerTargets = targets;
        }
        // Live entries lie strictly between headIndex and tailIndex, sorted by due time, and both
        // end slots stay free. l2 and h2 are unwrapped indices, with h2 raised by the buffer
        // length when the range wraps; they pass through wrapIndex only when reading.
        int position = -1;
        long due2 = currentTime2 + value;
        int l2 = headIndex + 1;
        int h2 = tailIndex - 1;
        if (l2 - h2 > 1) {
            h2 += timerIds.length;
        }
        // set when the first probe lies after the new time: entries are then shifted towards the head
        boolean wrapped = false;
        boolean first = true;
        while (position == -1 && l2 <= h2) {
            int mid = l2 + h2 >> 1;
            if (due2 == timerDue[wrapIndex(mid)]) {
                position = wrapIndex(mid);
            } else if (due2 < timerDue[wrapIndex(mid)]) {
                h2 = mid - 1;
                if (first) {
                    wrapped = true;
                }
            } else {
                l2 = mid + 1;
            }
            first = false;
        }
        // On an exact match, step past every entry with the same due time, so the new timer fires
        // after those already queued for that time.
        if (position != -1) {
            boolean match = false;
            while (position != tailIndex && timerDue[position] == due2) {
                position = wrapIndex(position + 1);
                match = true;
            }
            // When shifting towards the head, entries up to position move back one slot, so
            // position steps back to the last entry not later than the new one.
            if (wrapped && match) {
                position = wrapIndex(position - 1);
            }
        } else {
            position = wrapIndex(l2);
            // Same rule as above for the no-match case: in head-shift mode the new entry goes on
            // the last entry that is not later than it.
            if (wrapped && due2 < timerDue[position]) {
                position = wrapIndex(position - 1);
            }
        }
        // When the first probe already lies after the new time, the entry belongs in the front
        // half. In that case the head side moves back one slot; otherwise the tail side moves
        // forward. This keeps the number of moved entries small.
        if (!wrapped) {
            for (int tail = tailIndex; tail != position; tail--) {
                int j = wrapIndex(tail - 1);
                timerIds[tail] = timerIds[j];
                timerDue[tail] = timerDue[j];
                timerTargets[tail] = timerTargets[j];
                // On reaching slot 0, tail is set to the length so the loop's decrement continues
                // at the last slot.
                if (tail == 0) {
                    tail = timerIds.length;
                }
            }
            tailIndex = wrapIndex(tailIndex + 1);
        } else {
            for (int head = headIndex; head != position; head++) {
                int j = wrapIndex(head + 1);
                timerIds[head] = timerIds[j];
                timerDue[head] = timerDue[j];
                timerTargets[head] = timerTargets[j];
                // Past the last slot, head restarts at -1 so the increment continues at 0.
                if (head == timerIds.length - 1) {
                    head = -1;
                }
            }
            headIndex = wrapIndex(headIndex - 1);
        }
        timerIds[position] = id;
        timerDue[position] = due2;
        timerTargets[position] = target;
    }

    /**
     * Moves the timer matching id and target to the new due time and re-sorts it, or schedules it if it is not queued.
     */
    public static void rescheduleTimer(short timerId, long value, Sprite target) {
        int cancel_index = -1;
        int l = headIndex + 1;
        int h = tailIndex - 1;
        if (l - h > 1) {
            h += timerIds.length;
        }
        // A match needs both the id and the same target reference. A null target matches only
        // timers queued without one.
        for (int k2 = l; cancel_index == -1 && k2 <= h; k2++) {
            int pointer = wrapIndex(k2);
            if (timerIds[pointer] == timerId && timerTargets[pointer] == target) {
                cancel_index = pointer;
            }
        }
        if (cancel_index == -1) {
            scheduleTimer(timerId, value, target);
            return;
        }
        long due = currentTime2 + value;
        timerDue[cancel_index] = due;
        int head = wrapIndex(l);
        int swap_index;
        // The entry bubbles towards the head while it is earlier than its predecessor, then
        // towards the tail while it is later than its successor. Equal times leave it in place.
        for (; cancel_index != head && timerDue[cancel_index] < timerDue[wrapIndex(cancel_index - 1)]; cancel_index = swap_index) {
            swap_index = wrapIndex(cancel_index - 1);
            timerDue[cancel_index] = timerDue[swap_index];
            timerIds[cancel_index] = timerIds[swap_index];
            timerTargets[cancel_index] = timerTargets[swap_index];
            timerDue[swap_index] = due;
            timerIds[swap_index] = timerId;
            timerTargets[swap_index] = target;
        }
        int tail = wrapIndex(h);
        int swap_index2;
        for (; cancel_index != tail && timerDue[cancel_index] > timerDue[wrapIndex(cancel_index + 1)]; cancel_index = swap_index2) {
            swap_index2 = wrapIndex(cancel_index + 1);
            timerDue[cancel_index] = timerDue[swap_index2];
            timerIds[cancel_index] = timerIds[swap_index2];
            timerTargets[cancel_index] = timerTargets[swap_index2];
            timerDue[swap_index2] = due;
            timerIds[swap_index2] = timerId;
            timerTargets[swap_index2] = target;
        }
    }

    /**
     * Removes the first queued timer with the given id.
     */
    public static boolean cancelTimer(short timerId) {
        int cancel_index = -1;
        int l = headIndex + 1;
        int h = tailIndex - 1;
        if (l - h > 1) {
            h += timerIds.length;
        }
        // Matches on id alone, whatever the target. cancel_index keeps the unwrapped index so the
        // shift loop can run up to h.
        for (int k2 = l; cancel_index == -1 && k2 <= h; k2++) {
            int atof2 = wrapIndex(k2);
            if (timerIds[atof2] == timerId) {
                cancel_index = k2;
            }
        }
        if (cancel_index != -1) {
            // Every later entry moves one slot towards the head; the last copy takes in the free
            // tail slot.
            for (int j = cancel_index; j <= h; j++) {
                int atof2 = wrapIndex(j);
                int i = wrapIndex(j + 1);
                timerIds[atof2] = timerIds[i];
                timerDue[atof2] = timerDue[i];
                timerTargets[atof2] = timerTargets[i];
            }
            tailIndex = wrapIndex(tailIndex - 1);
            return true;
        }
        return false;
    }

    /**
     * Removes the first queued timer with the given id and target.
     */
    public static boolean cancelTimerFor(short timerId, Sprite target) {
        int cancel_index = -1;
        int n = headIndex + 1;
        int m = tailIndex - 1;
        if (n - m > 1) {
            m += timerIds.length;
        }
        for (int k = n; cancel_index == -1 && k <= m; k++) {
            int atof2 = wrapIndex(k);
            if (timerIds[atof2] == timerId && timerTargets[atof2] == target) {
                cancel_index = k;
            }
        }
        if (cancel_index != -1) {
            for (int i = cancel_index; i <= m; i++) {
                int i1 = wrapIndex(i);
                int i2 = wrapIndex(i + 1);
                timerIds[i1] = timerIds[i2];
                timerDue[i1] = timerDue[i2];
                timerTargets[i1] = timerTargets[i2];
            }
            tailIndex = wrapIndex(tailIndex - 1);
            return true;
        }
        return false;
    }

    /**
     * Wraps around indices exceeding array bounds.
     */
    private static int wrapIndex(int index) {
        // Corrects by one buffer length only, so callers must stay within one length of the array
        // bounds.
        int i = index;
        if (index >= timerIds.length) {
            i -= timerIds.length;
        } else if (i < 0) {
            i += timerIds.length;
        }
        return i;
    }

}
