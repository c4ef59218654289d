/*
 * Static helpers over the shared MainCanvas, World and Fighter state: screen size, random numbers,
 * map and frame lookups, level reloading, posting synthetic key events, and small integer
 * arithmetic.
 */
import javax.microedition.lcdui.Graphics;

public final class GameUtil {
  public static void collectGarbage() {
    System.gc();
  }

  public static int absolute(int n) {
    return n > 0 ? n : -n;
  }
  
  public static int randomInRange(int min, int max) {
      // Masking with 2147483647 clears the sign bit, so the remainder is never negative. With min
      // 2 and max 5, the result is 2 plus a value from 0 to 3, so both ends are included; max must
      // be at least min.
      return min + (MainCanvas.random.nextInt() & 2147483647) % (max - min + 1);
  }
  
  public static void fillRect(Graphics g, int x, int y, int width, int height) {
    g.fillRect(x, y, width, height);
  }
  
  public static int getScreenHeight() {
    return MainCanvas.screenHeight;
  }
  
  public static int getScreenWidth() {
    return MainCanvas.screenWidth;
  }
  
  public static short getTileValue(int column, int row) {
    // Each map cell takes two entries, so a row spans mapWidth * 2. With mapWidth 10, column 2 and
    // row 1 read entry 24.
    return MainCanvas.tileData[MainCanvas.tileMap[(row * (MainCanvas.mapWidth << 1)) + column * 2]][0];
  }

  /**
   * frameStart gives the first entry of each animation in frames, and offset counts from there.
   */
  public static short[] getFrame(int index, int offset) {
      return Fighter.frames[(Fighter.frameStart[index]) + offset];
  }
  
  public static void reloadLevel(int level) {
    // Unload runs before load, so the old level is released first.
    MainCanvas.unloadLevel();
    MainCanvas.loadLevel(level);
  }

  public static void sendKeyDown() {
    MainCanvas.postKey(32768, 1);
  }
  
  public static void sendKeyUp() {
    MainCanvas.postKey(32769, -1);
  }
  
  public static void advanceRandom() {
    switch (World.mode) {
      case 0: {
        if (World.altMode) {
            MainCanvas.random.nextInt();
        } else {
            MainCanvas.random.nextInt();
        }
        break;
      }
      case 3: {
        MainCanvas.random.nextInt();
      }
    }
  }

  public static void sendActionDown() {
    MainCanvas.postKey(32770, 1);
  }
  
  public static boolean isActionHeld() {
    return MainCanvas.isKeyDown(32770);
  }
  
  public static void flushInput() {
    if (MainCanvas.isKeyDown(-1)) {
      return;
    }
  }
  
  public static void flushEvents() {
    if (MainCanvas.isKeyDown(-1)) {
      return;
    }
  }
  
  /**
   * Doubles and then divides, truncating toward zero: 9 gives 6, 10 gives 6 and -4 gives -2.
   */
  public static short twoThirdsShort(short v) {
    return (short) ((v << 1) / 3);
  }
  
  public static int twoThirdsInt(int v) {
    return (v << 1) / 3;
  }
  
  public static boolean isBothFlagsSet() {
    // True only when both of the low two bits of stateFlags are set.
    if ((MainCanvas.stateFlags & 3) == 3) {
      return true;
    }
    return false;
  }
  
}
