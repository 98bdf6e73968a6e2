import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A short hit effect on a monster: one frame of its sheet per paint, nothing once they are spent.
 */
public final class Overlay
{
    private AnimatedSprite sprite;

    // Square frames side by side
    private int frames;
    private int frame = 0;

    public Overlay( Image image )
    {
        int size = image.getHeight();
        sprite = new AnimatedSprite( image, size, size );
        // The frame count is the width over the height, so a 48x16 sheet gives 3 frames.
        frames = image.getWidth() / size;
    }

    public final void draw( Graphics g, int x, int y )
    {
        // Each draw spends one frame whatever the time; after the last frame it draws nothing.
        if ( frame < frames )
        {
            sprite.setFrame( frame++ );
            sprite.setPosition( x, y );
            sprite.paint( g );
        }
    }
}
