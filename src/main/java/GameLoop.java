/**
 * The Runnable that state 0 starts: its run is the canvas's music worker.
 */
public final class GameLoop implements Runnable
{
	public void run()
	{
		GameCanvas.playerLoop();
	}
}
