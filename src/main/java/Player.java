import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The player: position, facing, health, shield, weapons, ammo and cards.
 * The world position is the point at his feet; tiles are 16x16.
 */
public final class Player implements GameData {

    public int worldX;
    public int worldY;
    public int prevX;
    public int prevY;
    public int tileX;
    public int tileY;
    public int screenX;
    public int screenY;

    public byte facing;
    public int health;
    public int shield;
    public int[] ammo = new int[4];
    public byte weapon;
    public boolean[] collected = new boolean[3];

    public boolean shooting;
    public boolean grounded;
    public byte mode; // 0 alive, 2 dying
    public byte phase; // dying frame, 0 to 4

    private boolean moved;
    private byte walkFrame;
    private byte shotFrames;
    private byte dyingFrames;

    // player.png: 24x24 frames, a column per facing; rows walk, walk, shot, dying
    private AnimatedSprite sprite;

    public Player() {
        // If the image fails to load, sprite stays null.
        try {
            sprite = new AnimatedSprite(LockNLoadROW.instance.loadImage(3), 24, 24);
        } catch (Exception e) {
        }
    }

    private GameCanvas getCanvas() {
        return LockNLoadROW.instance.canvas;
    }

    /** At the level's start, full health, start ammo, no cards, alive. */
    public final void reset() {
        GameWorld world = getCanvas().world;
        worldX = prevX = world.startX;
        worldY = prevY = world.startY;
        facing = 0;
        health = 100;
        shield = 0;
        // Only the first weapon starts with ammo, and it is full.
        ammo = new int[] { weaponStats[0][0], 0, 0, 0 };
        weapon = 0;
        collected = new boolean[3];
        shooting = false;
        grounded = false;
        mode = 0;
        phase = 0;
        locate();
        getCanvas().refreshGauges();
    }

    private void locate() {
        GameWorld world = getCanvas().world;
        tileX = worldX >> 4;
        tileY = worldY >> 4;
        screenX = worldX + world.viewX - world.scrollX;
        screenY = worldY + world.viewY - world.scrollY;
    }

    /** Moves by the held keys; walls and closed doors block. Dying steps the fall instead. */
    public final void updateMovement() {
        GameCanvas c = getCanvas();
        moved = false;
        if (mode == 2) {
            prevX = worldX;
            prevY = worldY;
            // The fall advances one phase every 4 calls and stops at phase 4.
            if (phase < 4 && (++dyingFrames & 3) == 0) {
                phase++;
            }
            return;
        }
        int dir = -1;
        if (c.strafeLeft) {
            // Strafing steps 90° left or right of the facing but keeps the facing: facing 0
            // strafes to 6 or 2.
            dir = (facing + 6) & 7;
        } else if (c.strafeRight) {
            dir = (facing + 2) & 7;
        } else {
            if (c.upHeld) {
                // Up or down together with a side key gives the diagonal between them.
                dir = c.rightHeld ? 1 : c.leftHeld ? 7 : 0;
            } else if (c.downHeld) {
                dir = c.rightHeld ? 3 : c.leftHeld ? 5 : 4;
            } else if (c.rightHeld) {
                dir = 2;
            } else if (c.leftHeld) {
                dir = 6;
            }
            if (dir >= 0) {
                facing = (byte) dir;
            }
        }
        if (dir >= 0) {
            // Kept from the last step while no key is held, so that the view, which follows a
            // frame late, catches up with it when the next key is pressed
            prevX = worldX;
            prevY = worldY;
            // Each axis on its own, so the player slides along a wall
            int nx = worldX + moveDirections[dir][0];
            if (free(nx, worldY)) {
                worldX = nx;
            }
            int ny = worldY + moveDirections[dir][1];
            if (free(worldX, ny)) {
                worldY = ny;
            }
            // Pushing against a wall moves nothing, so the walk frame does not change.
            moved = worldX != prevX || worldY != prevY;
        }
        locate();
    }

    // Whether the player's foot box, 12x6 px, fits at this point
    private boolean free(int x, int y) {
        GameWorld w = getCanvas().world;
        // The corners are at x ± 6 and at y - 6 and y. At (56, 44) all four fall in tile (3, 2).
        return !w.solid((x - 6) >> 4, (y - 6) >> 4) && !w.solid((x + 6) >> 4, (y - 6) >> 4)
                && !w.solid((x - 6) >> 4, y >> 4) && !w.solid((x + 6) >> 4, y >> 4);
    }

    /** The walk and shot animation. */
    public final void updateStatus() {
        if (moved) {
            walkFrame ^= 1;
        }
        // The shot pose lasts weaponFrameCounts[weapon] calls.
        if (shooting && ++shotFrames >= weaponFrameCounts[weapon]) {
            shooting = false;
            shotFrames = 0;
        }
    }

    public final void consumeAmmo() {
        ammo[weapon]--;
        getCanvas().setTimeGauge(ammo[weapon], weaponStats[0][weapon]);
    }

    /** Stops the shot pose and changes to the next weapon that has ammo. */
    public final void stopFiring() {
        shooting = false;
        // This tries the three other weapons in order, wrapping after 3. If none has ammo, the
        // weapon stays.
        for (int i = 1; i < 4; i++) {
            byte w = (byte) ((weapon + i) & 3);
            if (ammo[w] > 0) {
                weapon = w;
                break;
            }
        }
        getCanvas().refreshGauges();
    }

    public final boolean inRect(int px, int py, int x1, int y1, int x2, int y2) {
        return px >= x1 && px <= x2 && py >= y1 && py <= y2;
    }

    public final void drawPlayer(Graphics g) {
        if (mode == 2) {
            // Dying uses row 3, one column per phase.
            sprite.setFrameAt(phase, 3);
        } else {
            sprite.setFrameAt(facing, shooting ? 2 : walkFrame);
        }
        // The 24x24 frame is placed so that the feet sit 12 px across and 20 px down in it.
        sprite.setPosition(screenX - 12, screenY - 20 + GameWorld.shake);
        sprite.paint(g);
    }

    public final void save(DataOutputStream out) throws Exception {
        // Nothing when no level was played since the start: the world then keeps the stored game
        if (getCanvas().world.grid == null) return;
        out.writeInt(worldX);
        out.writeInt(worldY);
        out.writeByte(facing);
        out.writeInt(health);
        out.writeInt(shield);
        out.writeByte(weapon);
        for (int i = 0; i < 4; i++) {
            out.writeInt(ammo[i]);
        }
        for (int i = 0; i < 3; i++) {
            out.writeBoolean(collected[i]);
        }
    }

    public final void load(DataInputStream in) throws Exception {
        // prev is set to the same point, so the view does not follow a step that never happened.
        worldX = prevX = in.readInt();
        worldY = prevY = in.readInt();
        facing = in.readByte();
        health = in.readInt();
        shield = in.readInt();
        weapon = in.readByte();
        for (int i = 0; i < 4; i++) {
            ammo[i] = in.readInt();
        }
        for (int i = 0; i < 3; i++) {
            collected[i] = in.readBoolean();
        }
        locate();
    }
}
