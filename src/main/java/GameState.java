/**
 * The loading-screen thread. startLoading starts it and waits for ready; while the run thread
 * loads, it repaints the loading screen. stopLoading raises stopRequested and waits until this
 * thread clears it on its way out.
 */
public final class GameState implements Runnable
{
	public volatile boolean ready;
	public volatile boolean stopRequested;

	private final GameCanvas canvas;

	public GameState(GameCanvas canvas)
	{
		this.canvas = canvas;
	}

	public void run()
	{
		// A second startLoading before stopLoading leaves the loader already running to it.
		if (ready)
		{
			return;
		}

		ready = true;
		while (!stopRequested)
		{
			// refresh animates the dots and paints at once, as the run thread is busy.
			if (canvas.isShown())
			{
				GameCanvas.refresh();
			}

			try
			{
				Thread.sleep(50L);
			}
			catch (InterruptedException e)
			{
			}
		}

		stopRequested = false;
	}
}
