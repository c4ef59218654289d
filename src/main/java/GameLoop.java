import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class GameLoop
{
	private static boolean firstFrame = true;
	public static boolean ready = false;

	public static void update(long elapsed)
	{
		// The first call only clears the flag, so its elapsed time is never applied.
		if(firstFrame)
		{
			firstFrame = false;
		}
		else
		{
			if(!GameState.isPaused())
			{
				EventQueue.advanceClock(elapsed);
			}

			InputManager.poll();

			short event;
			// All due events are handled before the world update.
			while((event = EventQueue.popDue()) != -1)
			{
				World.handleEvent(event);
			}

			World.update(elapsed);
			// Event 33 fires once, on the first frame without activity after a release was
			// flagged.
			if(!Signals.activeThisFrame && Signals.pendingRelease)
			{
				Signals.pendingRelease = false;
				EventQueue.scheduleNow((short)33);
			}

			Signals.activeThisFrame = false;
		}
	}

	public static void loadLevel(int level)
	{
		ready = false;
		GameCanvas.setLoading(true);

		try
		{
			DataInputStream stream;
			TileMap.loadData(stream = GameCanvas.openResource(Assets.animationFile));
			stream.close();
		}
		catch(Exception e)
		{
			// A failed animation load is swallowed and the level still loads.
			e.getMessage();
		}

		World.loadLevel(level);
		GameUtil.sendKeyUp();
		firstFrame = false;
		ready = true;
	}

	public static void render(Graphics graphics)
	{
		if(ready)
		{
			graphics.setClip(0, 0, Geometry.screenWidth, Geometry.screenHeight);
			World.render(graphics);
		}

	}
}
