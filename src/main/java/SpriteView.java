import javax.microedition.lcdui.Graphics;

public final class SpriteView extends Sprite
{
	public short offsetX;
	public short offsetY;	
	
	public SpriteView()
	{
		
	}
	
	@Override
	public final void drawFrame(Graphics g, int halfW, int halfH)
	{
		// Anchor 3 is HCENTER | VCENTER, so the image is centred on halfW, halfH.
		g.drawImage(images[imageIndex], halfW, halfH, 3);
	}

	@Override
	public final void setPosition(int tileIdx, int i, int x, boolean resetGrid)
	{
		gridRow = (byte)i;
		gridIndex = (byte)tileIdx;
		gridColumn = (byte)x;
		setAnimFrame((byte)0, true);
	}

	@Override
	public final int loadState(int level, int gridIdx, int tileX, int tileY, short[] data)
	{
		placeAt(GameWorld.tileToScreenX(tileX), GameWorld.tileToScreenY(tileY));
		setDrawMode(644);
		offsetX = data[0];
		// The vertical offset is stored with its sign flipped.
		offsetY = (short)-data[1];
		setFrameIndex((byte)0);
		enableFlags(1024);
		return 1;
	}	
}
