import java.io.DataInputStream;
import java.util.Vector;

/**
 * A sprite whose attack box also moves vertically: attackDy goes with Sprite's attackDx. The
 * statics hold the definitions of every object kind from the objects file:
 * animFrames[animOffsets[category] + subtype] are the shorts of one kind, and animData its
 * animation bytes.
 */
public class Actor extends Sprite
{
    public short attackDy;
    public static short[][] animFrames;
    public static short[] animOffsets;
    public static byte[][] animData;

    /**
     * Layout: a group (category) count byte, then per group an item count byte, then per item two
     * shorts for the byte and short lengths followed by the bytes and the shorts. On any error the
     * old tables stay and false is returned.
     */
    public static boolean loadTables(DataInputStream stream)
    {
        try
        {
            short[] offsets = new short[stream.read()];
            Vector frames = new Vector();
            Vector datas = new Vector();
            for (int group = 0; group < offsets.length; group++)
            {
                int count = stream.read();
                offsets[group] = (short) frames.size();
                for (int item = 0; item < count; item++)
                {
                    byte[] data = new byte[stream.readShort()];
                    short[] info = new short[stream.readShort()];
                    stream.readFully(data);
                    for (int i = 0; i < info.length; i++)
                    {
                        info[i] = stream.readShort();
                    }
                    datas.addElement(data);
                    frames.addElement(info);
                }
            }
            animFrames = new short[frames.size()][];
            frames.copyInto(animFrames);
            animData = new byte[datas.size()][];
            datas.copyInto(animData);
            animOffsets = offsets;
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }
}
