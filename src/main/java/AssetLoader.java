import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Animation player over the object kinds of the objects file (Actor.animData/animFrames; an id
 * counts entries across all categories). The bytes of an entry are: image pack, track count, per
 * track {length, image numbers in the pack}, timing byte count, timing bytes (big-endian frame
 * duration in ms). Its shorts are the frameData that scene code reads anchors from: at
 * frameOffset a count, then {image, dx, dy} per image.
 */
public final class AssetLoader {
    // Anchor offset of the frame last applied with applyFrame.
    public static int lastX;
    public static int lastY;

    public short[] frameData;
    public int frameOffset;
    public boolean ended;
    public boolean finished;

    // Image sets of the base-palette players, two per entry (plain, mirrored).
    private static Image[][] cache = new Image[0][];

    private int id;
    private byte[] data;
    private long palette;
    private boolean basePalette;
    private Image[] frames;
    private Image[] flippedFrames;
    private int[] trackStart;
    private int frameTime;

    private int animation;
    private int requested = -1;
    private int position;
    private long time;
    private int repeats = -1;
    private long delay;
    private int speed = 100;
    private int stepFrom = -1;
    private int stepTo = -1;
    private int scaleX = 512;
    private int scaleY = 512;
    private boolean playing;
    private boolean loop;
    private boolean hold;
    private boolean hidden;
    private boolean touchable;
    private byte[] directions;
    private short[] hiddenImages = new short[8];
    private int hiddenCount;
    private Sprite owner;

    private AssetLoader(int id, long palette) {
        this.id = id;
        this.palette = palette;
        this.data = Actor.animData[id];
        this.frameData = Actor.animFrames[id];
        this.frameOffset = 0;
        int tracks = data[1];
        trackStart = new int[tracks];
        int pos = 2;
        for (int i = 0; i < tracks; i++) {
            trackStart[i] = pos;
            pos += data[pos] + 1;
        }
        int count = pos < data.length ? data[pos] : 0;
        for (int i = 0; i < count && pos + 1 + i < data.length; i++) {
            frameTime = frameTime << 8 | (data[pos + 1 + i] & 0xFF);
        }
        if (frameTime <= 0) {
            frameTime = 100;
        }
        loop = true;
        selectAnimation(0);
    }

    /** The player of entry id with the base palettes, or null when the entry is missing. */
    public static AssetLoader load(int id) {
        AssetLoader a = loadWithPalette(id, null, GameCanvas.bytesToLong(new byte[] { -1 }));
        if (a != null) {
            a.preload();
        }
        return a;
    }

    public static AssetLoader create(int id) {
        return load(id);
    }

    /**
     * Like load, with a palette dictionary for the frame images. Players of the base palette share
     * their images per entry; shared, when given, is used as the image set.
     */
    public static AssetLoader loadWithPalette(int id, Image[] shared, long palette) {
        if (Actor.animData == null || id < 0 || id >= Actor.animData.length || Actor.animData[id].length < 2 || Actor.animData[id][1] <= 0) {
            return null;
        }
        AssetLoader a = new AssetLoader(id, palette);
        a.basePalette = palette == GameCanvas.bytesToLong(new byte[] { -1 });
        a.frames = shared;
        return a;
    }

    /** Loads every image the tracks of the entry use, so that playing never waits for one. */
    private void preload() {
        for (int t = 0; t < trackStart.length; t++) {
            for (int i = 1; i <= data[trackStart[t]]; i++) {
                image(data[trackStart[t] + i] & 0xFF, false);
            }
        }
    }

    /** Drops the frame images, also from the shared set of the entry, and stops playback. */
    public void release() {
        if (basePalette && cache.length > id * 2 + 1) {
            cache[id * 2] = null;
            cache[id * 2 + 1] = null;
        }
        frames = null;
        flippedFrames = null;
        playing = false;
    }

    public void setOwner(Sprite s) {
        owner = s;
    }

    public int getId() {
        return id;
    }

    public void selectAnimation(int a) {
        requested = a;
        int track = a;
        if (directions != null && owner != null && owner.isFacingLeft() && a >= 0 && a < directions.length) {
            track = directions[a];
        }
        if (track < 0 || track >= trackStart.length) {
            track = 0;
        }
        animation = track;
        rewind();
    }

    public void setAnimation(int a) {
        if (a != requested) {
            selectAnimation(a);
            playing = true;
        }
    }

    public int getAnimation() {
        return animation;
    }

    public int getRequestedAnimation() {
        return requested;
    }

    public int getSequence() {
        return animation;
    }

    public void setDirections(byte[] table) {
        directions = table;
    }

    public void play() {
        playing = true;
        ended = false;
        finished = false;
    }

    /** Plays repeats more times (-1 for ever) after delay ms. */
    public void play(int repeats, int delay) {
        this.repeats = repeats;
        this.delay = delay;
        loop = repeats != 0;
        rewind();
        play();
    }

    public void start() {
        play();
    }

    public void pause() {
        playing = false;
    }

    public void stop() {
        playing = false;
        rewind();
    }

    public void resume() {
        playing = true;
    }

    public void rewind() {
        position = stepFrom >= 0 ? stepFrom : 0;
        time = 0;
        ended = false;
        finished = false;
    }

    public void restart() {
        rewind();
        play();
    }

    public void reset() {
        rewind();
        playing = false;
        hold = false;
        speed = 100;
    }

    public void finish(boolean stop) {
        position = getFrameCount() - 1;
        ended = true;
        finished = true;
        if (stop) {
            playing = false;
        }
    }

    public void setLoop(boolean b) {
        loop = b;
        repeats = b ? -1 : 0;
    }

    public void setHold(boolean b) {
        hold = b;
    }

    public void setSpeed(int percent) {
        speed = percent;
    }

    public void setDelay(int ms) {
        delay = ms;
    }

    /** Limits playback to frames from..to of the track. */
    public void setStep(int from, int to) {
        stepFrom = from;
        stepTo = to;
        if (position < from || position > to) {
            position = from;
        }
    }

    public void setScale(int sx, int sy) {
        scaleX = sx;
        scaleY = sy;
    }

    public void setHidden(boolean b) {
        hidden = b;
    }

    public void setVisible(boolean b) {
        hidden = !b;
    }

    /** While a creature's animation is active, its holder (the player) draws it, not the creature. */
    public void setActive(boolean b) {
        hidden = b;
    }

    public void setTouchable(boolean b) {
        touchable = b;
    }

    public void hideLayer(int image) {
        if (isLayerHidden(image)) {
            return;
        }
        if (hiddenCount == hiddenImages.length) {
            short[] h = new short[hiddenCount * 2];
            System.arraycopy(hiddenImages, 0, h, 0, hiddenCount);
            hiddenImages = h;
        }
        hiddenImages[hiddenCount++] = (short) image;
    }

    public void showLayer(int image) {
        for (int i = 0; i < hiddenCount; i++) {
            if (hiddenImages[i] == image) {
                hiddenImages[i] = hiddenImages[--hiddenCount];
                return;
            }
        }
    }

    private boolean isLayerHidden(int image) {
        for (int i = 0; i < hiddenCount; i++) {
            if (hiddenImages[i] == image) {
                return true;
            }
        }
        return false;
    }

    public void update(long t) {
        update(t, loop);
    }

    /** Advances t ms at the current speed; with looping false the track stops on its last frame. */
    public void update(long t, boolean looping) {
        if (!playing) {
            return;
        }
        t = t * speed / 100;
        if (delay > 0) {
            delay -= t;
            if (delay > 0) {
                return;
            }
            t = -delay;
            delay = 0;
        }
        time += t;
        while (time >= frameTime && !ended) {
            time -= frameTime;
            advance(1, looping);
        }
    }

    public void step(long t, boolean looping) {
        update(t, looping);
    }

    public void advanceTime(long t) {
        update(t);
    }

    public void advance(int frames) {
        advance(frames, loop);
    }

    private void advance(int n, boolean looping) {
        int first = stepFrom >= 0 ? stepFrom : 0;
        int last = stepTo >= 0 ? stepTo : getFrameCount() - 1;
        position += n;
        if (position > last || position < first) {
            boolean again = looping && repeats != 0 && !hold;
            if (again) {
                if (repeats > 0) {
                    repeats--;
                }
                position = n > 0 ? first : last;
            } else {
                position = n > 0 ? last : first;
                ended = true;
                finished = true;
                if (!hold) {
                    playing = false;
                }
            }
        }
    }

    public int getFrameCount() {
        return data[trackStart[animation]];
    }

    public int getFrame() {
        return position;
    }

    public void setFrame(int f) {
        int count = getFrameCount();
        position = f < 0 ? 0 : f >= count ? count - 1 : f;
        time = 0;
    }

    /** Image number (in the entry's pack) shown now. */
    private int currentImage() {
        return data[trackStart[animation] + 1 + position] & 0xFF;
    }

    /** Stores the anchor offset of image n in lastX/lastY; 0, 0 when frameData lists none. */
    private void anchor(int n) {
        int base = frameOffset + n * 3 + 1;
        boolean listed = frameData != null && base + 2 < frameData.length;
        lastX = listed ? frameData[base + 1] * scaleX >> 9 : 0;
        lastY = listed ? frameData[base + 2] * scaleY >> 9 : 0;
    }

    /** Stores the anchor of the current frame in lastX/lastY; a touchable player also hands its box to the owner. */
    public void applyFrame() {
        short[] box = new short[4];
        getBounds(box);
        if (touchable && owner != null) {
            owner.setHitBox(box);
        }
    }

    private Image image(int n, boolean flipped) {
        Image[] set = flipped ? flippedFrames : frames;
        if (set == null) {
            int slot = id * 2 + (flipped ? 1 : 0);
            if (basePalette && slot >= cache.length) {
                Image[][] c = new Image[slot + 16][];
                System.arraycopy(cache, 0, c, 0, cache.length);
                cache = c;
            }
            set = basePalette ? cache[slot] : null;
            if (set == null) {
                set = new Image[256];
                if (basePalette) {
                    cache[slot] = set;
                }
            }
            if (flipped) {
                flippedFrames = set;
            } else {
                frames = set;
            }
        }
        if (set[n] == null) {
            set[n] = GameCanvas.loadTileImage((short) ((data[0] & 0xFF) << 8 | n), palette, (byte) (flipped ? 1 : 0));
        }
        return set[n];
    }

    /** Writes {dx, dy, width, height} of the current frame, relative to the anchor, into box. */
    public void getBounds(short[] box) {
        int n = currentImage();
        Image img = image(n, false);
        anchor(n);
        int w = img == null ? 0 : img.getWidth() * scaleX >> 9;
        int h = img == null ? 0 : img.getHeight() * scaleY >> 9;
        box[0] = (short) (lastX - (w >> 1));
        box[1] = (short) (lastY - h);
        box[2] = (short) w;
        box[3] = (short) h;
    }

    /**
     * Draws the current frame centred above (x, y) plus its anchor, mirrored when the owner
     * faces left. Images listed in hideLayer are skipped.
     */
    public void draw(Graphics g, int x, int y) {
        if (hidden) {
            return;
        }
        int n = currentImage();
        if (isLayerHidden((data[0] & 0xFF) << 8 | n)) {
            return;
        }
        boolean flipped = owner != null && owner.isFacingLeft();
        Image img = image(n, flipped);
        if (img == null) {
            return;
        }
        anchor(n);
        g.drawImage(img, x + (flipped ? -lastX : lastX), y + lastY, Graphics.HCENTER | Graphics.BOTTOM);
    }

    public void paint(Graphics g, int x, int y) {
        draw(g, x, y);
    }
}
