import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteView extends Sprite
{
	public short offsetX;
	public short offsetY;	
	
	public SpriteView()
	{
		
	}
	
	@Override
	public final void drawFrame(Graphics g, int sx, int sy)
	{
		// Anchor 3 is HCENTER | VCENTER, so the image is centred on sx, sy.
		g.drawImage(images[imageIndex], sx, sy, 3);
	}

	@Override
	public final void init(int category, int subtype, int variant, boolean notify)
	{
		viewSubtype = (byte)subtype;
		viewCategory = (byte)category;
		viewVariant = (byte)variant;
		setAnimFrame((byte)0, true);
	}

	@Override
	public final int place(int category, int subtype, int tileX, int tileY, short[] data)
	{
		placeAt(GameCanvas.tileToScreenX(tileX), GameCanvas.tileToScreenY(tileY));
		setDrawMode(644);
		offsetX = data[0];
		// The vertical offset is stored with its sign flipped.
		offsetY = (short)-data[1];
		setFrameIndex((byte)0);
		addType(1024);
		// A tile of body that the player (type 1) meets; it launches the player at (launchX, launchY).
		initBody();
		setTypeMask(1);
		launchX = offsetX;
		launchY = offsetY;
		// Every SpriteView draws image 0: the image its kind names first.
		if(images == null)
		{
			images = new Image[] {GameCanvas.loadImage(GameCanvas.getAnimFrame(category, subtype)[0])};
		}
		return 1;
	}	
}
