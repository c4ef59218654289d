/*
 * Defines a poolable drawable object with a position, a size and an Animation built from static
 * animation tables shared by every instance. loadData fills those tables from a stream, and
 * animBase[animSet] + animId picks one global entry. createAnimation reads that entry's bytes to
 * build the frame list of one track and a timing value for Animation.create. drawSelf places the
 * object on screen using the canvas view offset and scroll.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class TileMap extends Poolable
{
	public int offsetX;
	public int offsetY;
	/**
	 * animData and animInfo are indexed by the same global entry number, and the last short of
	 * each animInfo entry is the flag that getAnimFlag returns.
	 */
	private static byte[][] animData;
	public static short[][] animInfo;
	public static short[] animBase;
	public byte animId;
	public byte animSet;
	public short posX;
	public short posY;
	public short width;
	public short height;
	public Animation animation;
	public short tag = 0;

	protected TileMap() {}

	/**
	 * Gives the pool a fresh empty instance of this class.
	 */
	public Poolable newInstance()
	{
		return new TileMap();
	}

	/**
	 * Dropping the reference after dispose makes a reused instance start with no animation.
	 */
	public void release()
	{
		if(animation != null)
		{
			animation.dispose();
			animation = null;
		}
	}

	public final void drawSelf(Graphics graphics)
	{
		drawState(graphics, GameCanvas.viewOffsetX + posX + GameCanvas.scrollX, GameCanvas.viewOffsetY + posY + GameCanvas.scrollY);
	}

	public void drawState(Graphics graphics, int x, int y)
	{
		if(animation != null)
		{
			animation.draw(graphics, x, y);
		}
	}

	/**
	 * The stream holds a group-count byte, then for each group an entry-count byte, then for each
	 * entry two shorts (data and info lengths) followed by that many bytes and shorts. Any
	 * exception returns false, including more than ten entries overall or a read of -1 used as an
	 * array size.
	 */
	public static boolean loadData(DataInputStream stream)
	{
		try
		{
			// Old tables are released before the new ones replace them.
			if((animData != null || animInfo != null || animBase != null))
			{
				if(animData != null)
				{
					for(int index = 0; index < animData.length; ++index)
					{
						animData[index] = null;
					}

					animData = null;
				}

				if(animInfo != null)
				{
					for(int index = 0; index < animInfo.length; ++index)
					{
						animInfo[index] = null;
					}

					animInfo = null;
				}

				if(animBase != null)
				{
					animBase = null;
				}
			}

			animData = new byte[10][];
			animInfo = new short[10][];
			int groupCount;
			animBase = new short[groupCount = stream.read()];
			int firstIndex = 0;
			int entry = 0;

			for(int group = 0; group < groupCount; ++group)
			{
				int count = stream.read();
				// Records each group's first global entry, so counts 3 and 2 give animBase {0, 3}
				// and entries 0..4.
				animBase[group] = (short)firstIndex;
				firstIndex += count;

				for(int item = 0; item < count; ++item)
				{
					short dataLength = stream.readShort();
					short infoLength = stream.readShort();
					animData[entry] = new byte[dataLength];
					animInfo[entry] = new short[infoLength];
					int dataPos = 0;

					for(int index = 0; index < dataLength; ++index)
					{
						animData[entry][dataPos++] = stream.readByte();
					}

					int infoPos = 0;

					for(int index = 0; index < infoLength; ++index)
					{
						animInfo[entry][infoPos++] = stream.readShort();
					}

					++entry;
				}
			}

			return true;
		}
		catch(Exception e)
		{
			return false;
		}
	}

	public final int getAnimFlag()
	{
		// -1 means the tables are not loaded or the entry has no info array.
		if(animInfo == null)
		{
			return -1;
		}
		else
		{
			int index = animBase[this.animSet] + this.animId;
			return animInfo[index] == null?-1:animInfo[index][animInfo[index].length - 1];
		}
	}

	public void setPosition(int x, int y)
	{
		posX = (short)x;
		posY = (short)y;
	}

	public void setFrame(int frame)
	{
		if(animation != null)
		{
			animation.setFrame(frame);
		}

	}

	protected final void startAnimation(int track)
	{
		playAnimation(track, -1L);
	}

	protected void playAnimation(int track, long duration)
	{
		if(animation != null)
		{
			animation.dispose();
		}

		// A duration of -1 makes createAnimation use the timing stored in the entry.
		animation = createAnimation(track, duration, -1);
	}

	/**
	 * Entry layout is data[0] kind, data[1] track count, then for each track a length byte
	 * followed by its frames, then a timing length byte and the timing bytes. Example: {k, 2, 3,
	 * a, b, c, 1, d, n, ...} has tracks at offsets 2 and 6 and timing at 8.
	 */
	protected final Animation createAnimation(int track, long duration, int unused)
	{
		byte kind = -1;
		byte[] data = animData[animBase[animSet] + animId];
		short totalFrames = 0;
		short trackStart = 0;
		short position = 1;

		// data[1] holds the number of tracks, each stored as a length followed by frame indices
		for(int index = 0; index < data[1]; ++index)
		{
			short lengthPos = (short)(position + 1);
			if(track == index)
			{
				trackStart = lengthPos;
			}

			totalFrames += data[lengthPos];
			position = (short)(lengthPos + data[lengthPos]);
		}

		short timingPos = (short)(position + 1);
		// The frame count of all tracks is an upper bound for the distinct frames of one track.
		byte[] frames = new byte[totalFrames];
		short frameCount = 0;
		short cursor = trackStart;
		short trackLength = data[cursor];

		// Collect the distinct frames of the selected track
		for(int index = 0; index < trackLength; ++index)
		{
			++cursor;
			boolean found = false;

			for(int known = 0; known < frameCount; ++known)
			{
				if(data[cursor] == frames[known])
				{
					found = true;
					break;
				}
			}

			if(!found)
			{
				frames[frameCount] = data[cursor];
				++frameCount;
			}
		}

		// Duplicates are removed in order of first appearance, so frames 1, 2, 1, 3 give {1, 2,
		// 3}.
		byte[] uniqueFrames = new byte[frameCount];
		System.arraycopy(frames, 0, uniqueFrames, 0, frameCount);
		byte[] timing = new byte[data[timingPos]];

		for(int index = 0; index < data[timingPos]; ++index)
		{
			timing[index] = data[timingPos + 1 + index];
		}

		// GameCanvas.bytesToLong turns the timing bytes into the animation time, unless an
		// explicit duration replaces it.
		long time = GameCanvas.bytesToLong(timing);
		if(duration != -1L)
		{
			time = duration;
		}

		if(kind == -1)
		{
			kind = data[0];
		}
		else
		{
			uniqueFrames = null;
		}

		return Animation.create(kind, uniqueFrames, time);
	}

	static
	{
		new NodeCursor(new TileMap(), 50, 50);
	}
}
