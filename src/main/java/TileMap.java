import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The play session: the player, the view size and the shots in flight.
 */
public final class TileMap implements GameData {

    public Player player;
    public int viewWidth;
    public int viewHeight;

    // Shots in flight, each {owner, facing, x, y, weapon}; owner 0 is the player, 2 a monster
    public Vector shots = new Vector();

    // Bullet image of each weapon
    private Image[] bullets = new Image[4];

    public TileMap() {
        player = new Player();
        try {
            for (int i = 0; i < 4; i++) {
                // Images 7 to 10 are the bullets of weapons 0 to 3. A failed load leaves the rest
                // null.
                bullets[i] = LockNLoadROW.instance.loadImage(7 + i);
            }
        } catch (Exception e) {
        }
    }

    public final void spawnShot(byte owner, byte facing, int x, int y, byte weapon) {
        // The field order matches the list above. shot[4] picks both the damage and the bullet
        // image.
        shots.addElement(new int[] { owner, facing, x, y, weapon });
    }

    public final void reset() {
        player.reset();
        shots.removeAllElements();
    }

    public final void dispose() {
        shots.removeAllElements();
    }

    /** Draws each shot in flight, centred on its position. */
    public final void drawShots(Graphics g) {
        GameWorld world = LockNLoadROW.instance.canvas.world;
        for (int i = 0; i < shots.size(); i++) {
            int[] shot = (int[]) shots.elementAt(i);
            // Shots use the same world-to-screen shift as the tiles, shake included, so they move
            // with the map.
            g.drawImage(bullets[shot[4]], shot[2] + world.viewX - world.scrollX,
                    shot[3] + world.viewY - world.scrollY + GameWorld.shake,
                    Graphics.HCENTER | Graphics.VCENTER);
        }
    }
}
