/**
 * Holds three parallel 14-entry static byte arrays that any class can read or write; reset
 * rewrites two of them in place, blockedFlags to 0 except entries 3 to 5 set to 1, and weights to
 * 16 except the second-to-last set to 0.
 */
public final class ByteTables {
  public static byte[] rowOffsets = 
  { 14, 21, 22,  9, 2, 13, 11, 23, 24, 19,  0, 3,  7,  5 };
  public static byte[] blockedFlags = 
  {  0,  0,  0,  1, 1,  1,  0,  0,  0,  0,  0, 0,  0,  1 };
  public static byte[] weights = 
  { 16, 16, 16, 16, 16, 16, 16, 16, 16,  0,  0, 0,  0, 16 };
  
  public static void reset() {
    for (int i = 0; i < ByteTables.blockedFlags.length; ++i) {
        ByteTables.blockedFlags[i] = 0;
    }
    ByteTables.blockedFlags[3] = 1;
    ByteTables.blockedFlags[4] = 1;
    ByteTables.blockedFlags[5] = 1;
    for (int i = 0; i < ByteTables.weights.length; ++i) {
        ByteTables.weights[i] = 16;
    }
    ByteTables.weights[ByteTables.weights.length-2] = 0;
  }
}
