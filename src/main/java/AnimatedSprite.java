import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Wrapper around a Sprite that knows the column count of its spritesheet.
 */
public final class AnimatedSprite implements GameData
{
    //Reference to animated sprite
    private Sprite sprite;
        
    //Number of frame columns in the spritesheet
    private int columns = 0;

    /**
     * Sets transform directly on the sprite
     * 
     * @param transform 
     */
	public final void setTransform( int transform )
	{
		// Takes a Sprite transform constant such as Sprite.TRANS_MIRROR; it is passed on
		// unchecked.
		sprite.setTransform(transform);
	}
	
	/**
	 * Sets position directly on the sprite
	 * 
	 * @param x int Target X position
	 * @param y int Target Y position
	 */
	public final void setPosition( int x, int y )
	{
		sprite.setPosition(x, y);
	}
	
	/**
	 * Sets frame by 2D position in the spritesheet
	 * (Note, position in each direction is counted from 0 <= n)
	 * 
	 * @param x int Animation column (only one number needed)
	 * @param y int Animation row (0 if single)
	 */
	public final void setFrameAt( int x, int y )
	{
		// Frames are counted row by row, so with 4 columns, x = 2 and y = 1 give frame 6. An x of
		// columns or more runs into the next row.
		sprite.setFrame( x + (y * columns) );
	}
	
	/**
	 * Sets frame by animation frame index in spritesheet
	 * 
	 * @param index int Animation frame index
	 */
	public final void setFrame( int index )
	{
		//Set frame on the full sprite
		sprite.setFrame( index );
	}
	
	/**
	 * Gets the sprite height
	 * @return int Sprite height
	 */
	public final int getHeight() {
		// Gives one frame's height, not the whole sheet's, because the Sprite was made with a
		// frame size.
		return sprite.getHeight();
	}
	
	/**
	 * Gets the sprite width
	 * @return int Sprite width
	 */
	public final int getWidth() {
		return sprite.getWidth();
	}
	
	/**
     * Creates the sprite from a spritesheet with the given frame size.
     */
    public AnimatedSprite( Image image , int frameWidth, int frameHeight ) 
    {
        // The image width should be a multiple of frameWidth; Sprite rejects a sheet whose size is
        // not a whole number of frames.
        init( image, frameWidth, frameHeight );
    }

    protected final void init( Image image , int frameWidth, int frameHeight)
    {
		//Get measurements
		int fullSpriteWidth = image.getWidth();
		
		//Setup sprite
		sprite = new Sprite( image, frameWidth, frameHeight );
		
		//Get final count to trim half empty frames
		columns = fullSpriteWidth / frameWidth;
    }
    
    /**
     * Draws current sprite
     * @param graphics Graphics context to use as target
     */
    public final void paint(Graphics graphics)
    {
    	// Any exception during painting is swallowed, so a bad frame or transform just draws
    	// nothing in that frame.
    	try{
    		sprite.paint(graphics);
    	}
    	catch(Exception e) { }
    }   
}
