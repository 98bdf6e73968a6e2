import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The level: its tile grid, fog, exit, monsters and items, the camera and the last level's boss.
 * A level file holds: byte width, byte height, the tiles row by row, the player's start tile
 * (byte x, y), the exit tile (byte x, y), a byte count of monsters and items, then each as
 * Monster.load reads it.
 */
public final class GameWorld implements GameData {

    // Tiles of the sheet: floor, wall, the red, green and blue doors, exit
    static final byte FLOOR = 0;
    /**
     * solid treats every tile from WALL up to, not including, EXIT as blocking, so the three doors
     * must stay at 2 to 4, in the order of the player's cards.
     */
    static final byte WALL = 1;
    static final byte RED_DOOR = 2;
    static final byte EXIT = 5;

    // Fog of a cell: never seen, seen before, in sight now
    static final byte DARK = 0;
    static final byte SEEN = 1;
    static final byte LIT = 2;

    // How many tiles the player sees around him
    static final int SIGHT = 4;

    // A shot's damage to a monster, by weapon, and to the player
    static final byte[] SHOT_DAMAGE = { 12, 35, 50, 15 };
    /**
     * SHOT_DAMAGE is indexed by the shot's weapon, 0 to 3. A monster's shot hurts the player by
     * this fixed amount instead.
     */
    static final byte PLAYER_DAMAGE = 5;

    /**
     * This is added to the y of every drawn tile, shot and player. It is static, so one shake
     * moves the whole screen.
     */
    public static int shake;

    public int width;
    public int height;
    public byte[] grid;
    public byte[] fog;
    public int[] exitTile = new int[2];
    public int startX;
    public int startY;
    public Monster[] monsters = new Monster[0];
    public boolean bossDead;
    public boolean frozen;

    // Camera: the world position at the view's corner, and the view's offset on screen
    public int scrollX;
    public int scrollY;
    public int viewX;
    public int viewY;

    public AnimatedSprite[] monsterSprites;
    public AnimatedSprite itemSprite;
    public AnimatedSprite pickupIcon;
    private Image[] effects;

    // The tile the player stands on, the centre of his sight
    private int visitX;
    private int visitY;
    // The kind of locked door whose card was last asked for, -1 when none is near
    private int warnedDoor = -1;
    private long lastBossShot;

    public final GameCanvas getCanvas() {
        return LockNLoadROW.instance.canvas;
    }

    public final void loadLevel(int level) {
        GameCanvas canvas = getCanvas();
        try {
            if (canvas.tileMap == null) {
                canvas.loadBoard();
            }
            if (monsterSprites == null) {
                LockNLoadROW midlet = LockNLoadROW.instance;
                monsterSprites = new AnimatedSprite[] {
                        new AnimatedSprite(midlet.loadImage(24), 32, 32),
                        new AnimatedSprite(midlet.loadImage(25), 32, 32),
                        new AnimatedSprite(midlet.loadImage(26), 64, 64) };
                Image items = midlet.loadImage(6);
                itemSprite = new AnimatedSprite(items, 16, 16);
                pickupIcon = new AnimatedSprite(items, 16, 16);
                effects = new Image[] { midlet.loadImage(12), midlet.loadImage(11) };
            }
            // Levels count from 0 in code and from 1 in file names, so level 0 reads /level1.dat.
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/level" + (level + 1) + ".dat"));
            width = in.readUnsignedByte();
            height = in.readUnsignedByte();
            grid = new byte[width * height];
            in.readFully(grid);
            // The start tile becomes the point at the player's feet: the tile's centre across and
            // 12 px down. Tile (3, 2) gives (56, 44).
            startX = (in.readUnsignedByte() << 4) + 8;
            startY = (in.readUnsignedByte() << 4) + 12;
            exitTile[0] = in.readUnsignedByte();
            exitTile[1] = in.readUnsignedByte();
            monsters = new Monster[in.readUnsignedByte()];
            for (int i = 0; i < monsters.length; i++) {
                monsters[i] = new Monster(in);
            }
            in.close();
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        // A new array is all DARK, so the whole map starts unseen.
        fog = new byte[width * height];
        bossDead = false;
        frozen = false;
        shake = 0;
        // This is cleared so that the first locked door of the new level is announced.
        warnedDoor = -1;
        canvas.session.dispose();
        // This runs after the size is read, since the camera clamps to it.
        centerOn(startX, startY);
    }

    // ========================================================
    //  Camera, kept inside the map
    // ========================================================

    public final void centerOn(int x, int y) {
        scrollX = x - (getCanvas().session.viewWidth >> 1);
        scrollY = y - (getCanvas().session.viewHeight >> 1);
        clampView();
    }

    public final void panLeft(int d) {
        scrollX -= d;
        clampView();
    }

    public final void panRight(int d) {
        scrollX += d;
        clampView();
    }

    public final void panUp(int d) {
        scrollY -= d;
        clampView();
    }

    public final void panDown(int d) {
        scrollY += d;
        clampView();
    }

    // A map smaller than the view is centred on the screen
    private void clampView() {
        TileMap session = getCanvas().session;
        // A 176 px view and an 8-tile (128 px) map give viewX 24 and scrollX 0.
        viewX = Math.max(0, (session.viewWidth - (width << 4)) >> 1);
        viewY = Math.max(0, (session.viewHeight - (height << 4)) >> 1);
        // min is applied before max, so a map smaller than the view scrolls to 0 rather than to a
        // negative value.
        scrollX = Math.max(0, Math.min(scrollX, (width << 4) - session.viewWidth));
        scrollY = Math.max(0, Math.min(scrollY, (height << 4) - session.viewHeight));
    }

    /** Whether a tile blocks the player and shots: outside the map, a wall or a closed door. */
    public final boolean solid(int tx, int ty) {
        // Cells outside the map count as solid, so moves and shots stop at the edge and the grid
        // is never indexed out of range.
        if (tx < 0 || ty < 0 || tx >= width || ty >= height) {
            return true;
        }
        byte tile = grid[ty * width + tx];
        return tile >= WALL && tile < EXIT;
    }

    // ========================================================
    //  Drawing
    // ========================================================

    /** The tiles in view. */
    public final void drawWorld(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        paintCells(g, false);
    }

    /** The fog over the cells not seen, after the actors so that it hides them. */
    public final void drawFog(Graphics g) {
        g.setColor(0x000000);
        paintCells(g, true);
    }

    private void paintCells(Graphics g, boolean fogLayer) {
        TileMap session = getCanvas().session;
        AnimatedSprite tiles = getCanvas().tileMap;
        int x0 = scrollX >> 4;
        int y0 = scrollY >> 4;
        // One tile past the view's width and height is drawn, for the partial tile shown when the
        // scroll is not a multiple of 16.
        for (int ty = y0; ty < height && ty <= y0 + (session.viewHeight >> 4) + 1; ty++) {
            for (int tx = x0; tx < width && tx <= x0 + (session.viewWidth >> 4) + 1; tx++) {
                int i = ty * width + tx;
                int sx = (tx << 4) + viewX - scrollX;
                int sy = (ty << 4) + viewY - scrollY + shake;
                if (!fogLayer) {
                    tiles.setFrame(grid[i]);
                    tiles.setPosition(sx, sy);
                    tiles.paint(g);
                } else if (fog[i] == DARK) {
                    g.fillRect(sx, sy, 16, 16);
                } else if (fog[i] == SEEN) {
                    // Seen before but out of sight: shaded every other line
                    for (int line = 0; line < 16; line += 2) {
                        // This draws eight lines, at 0, 2 … 14, each 16 px long because drawLine
                        // includes both ends.
                        g.drawLine(sx, sy + line, sx + 15, sy + line);
                    }
                }
            }
        }
    }

    // ========================================================
    //  Fog of war and doors
    // ========================================================

    /**
     * Lights the cells in the player's sight, and opens a coloured door next to him when he
     * holds its card; otherwise tells once which card the door needs.
     */
    public final void reveal(int tx, int ty, boolean[] collected) {
        // The sight is a 9x9 square round the player, cut at the map's edges.
        for (int y = Math.max(0, ty - SIGHT); y <= ty + SIGHT && y < height; y++) {
            for (int x = Math.max(0, tx - SIGHT); x <= tx + SIGHT && x < width; x++) {
                fog[y * width + x] = LIT;
            }
        }
        int door = -1;
        for (int y = Math.max(0, ty - 1); y <= ty + 1 && y < height; y++) {
            for (int x = Math.max(0, tx - 1); x <= tx + 1 && x < width; x++) {
                // Floor, wall and exit give -2, -1 and 3, all outside the card range 0 to 2.
                int card = grid[y * width + x] - RED_DOOR;
                if (card >= 0 && card < 3) {
                    if (collected[card]) {
                        // An opened door becomes floor for good, and save writes it that way.
                        grid[y * width + x] = FLOOR;
                    } else {
                        door = y * width + x;
                    }
                }
            }
        }
        // warnedDoor holds the door's kind, not its place. The message shows again only after no
        // locked door is near, or one of another colour is.
        if (door >= 0 && grid[door] != warnedDoor) {
            GameCanvas canvas = getCanvas();
            canvas.showMessage(canvas.getText(56) + " " + canvas.getText(57 + grid[door] - RED_DOOR) + " "
                    + canvas.getText(60));
        }
        warnedDoor = door >= 0 ? grid[door] : -1;
    }

    /** Records the player's tile as the centre of his sight. */
    public final void markVisited(int tx, int ty) {
        visitX = tx;
        visitY = ty;
    }

    /** Cells that left the player's sight stay shaded as seen. */
    public final void updateFog() {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Out of sight means more than SIGHT tiles away on either axis, the same square
                // that reveal lights.
                if (fog[y * width + x] == LIT && (Math.abs(x - visitX) > SIGHT || Math.abs(y - visitY) > SIGHT)) {
                    fog[y * width + x] = SEEN;
                }
            }
        }
    }

    // ========================================================
    //  Monsters, items, shots and the boss
    // ========================================================

    public final void updateMonsters() {
        for (int i = 0; i < monsters.length; i++) {
            Monster m = monsters[i];
            // Only tanks and robots move. tryRespawn is called for dead ones too.
            if (m.type == Monster.TYPE_TANK || m.type == Monster.TYPE_ROBOT) {
                m.updatePosition();
                if (m.health > 0) {
                    m.updateAI();
                }
                m.tryRespawn();
            }
        }
    }

    /** Indices of the monsters and items on screen. */
    public final byte[] visibleMonsterIndices() {
        // Indices are stored as bytes, so they read back unchanged only below 128.
        byte[] found = new byte[monsters.length];
        int count = 0;
        for (int i = 0; i < monsters.length; i++) {
            monsters[i].updatePosition();
            if (monsters[i].isOnScreen()) {
                found[count++] = (byte) i;
            }
        }
        byte[] result = new byte[count];
        System.arraycopy(found, 0, result, 0, count);
        return result;
    }

    /** Items bob, come back after a while, and are taken when the player walks onto them. */
    public final void updatePickups() {
        GameCanvas canvas = getCanvas();
        Player p = canvas.session.player;
        long now = System.currentTimeMillis();
        for (int i = 0; i < monsters.length; i++) {
            Monster m = monsters[i];
            // Types 0 to 9 are items: 0 to 3 give ammo for that weapon, 4 health, 5 shield and 7
            // to 9 the cards. Type 6 only plays the sound.
            if (m.type > 9) {
                continue;
            }
            m.animateBob();
            m.updateHidden(now);
            int type = m.tryPickup(p.worldX, p.worldY);
            if (type < 0) {
                continue;
            }
            if (type < 4) {
                // Ammo grows by weaponStats[1] and is capped at weaponStats[0] for that weapon.
                p.ammo[type] = Math.min(p.ammo[type] + weaponStats[1][type], weaponStats[0][type]);
            } else if (type == 4) {
                // At 90 health, 25 more gives 100, not 115.
                p.health = Math.min(p.health + 25, 100);
            } else if (type == 5) {
                p.shield = Math.min(p.shield + 25, 50);
            } else if (type >= 7) {
                // Item 7 gives card 0, which opens RED_DOOR; items 8 and 9 open the next two
                // doors.
                p.collected[type - 7] = true;
            }
            canvas.sound.play(5);
            canvas.refreshGauges();
        }
    }

    /** Moves the shots in flight; a shot ends at a wall, a closed door, the map's edge or a hit. */
    public final void updateShots() {
        Vector shots = getCanvas().session.shots;
        // The loop runs backwards, so removing a shot does not skip the one after it.
        for (int i = shots.size() - 1; i >= 0; i--) {
            int[] shot = (int[]) shots.elementAt(i);
            boolean done = false;
            // Three short steps a frame, so that no shot passes through a wall
            for (int step = 0; step < 3 && !done; step++) {
                shot[2] += moveDirections[shot[1]][0];
                shot[3] += moveDirections[shot[1]][1];
                // The wall test comes first, so a shot in a solid cell never hits a monster there.
                done = solid(shot[2] >> 4, shot[3] >> 4) || hit(shot);
            }
            if (done) {
                shots.removeElementAt(i);
            }
        }
    }

    // A player's shot hurts the first live walker or boss it meets, a monster's shot the player
    private boolean hit(int[] shot) {
        GameCanvas canvas = getCanvas();
        Player p = canvas.session.player;
        // Owner 2 is a monster's shot. Its box runs 8 px either side of the feet, from 20 px above
        // them to 2 px below.
        if (shot[0] == 2) {
            if (p.health <= 0 || !p.inRect(shot[2], shot[3], p.worldX - 8, p.worldY - 20, p.worldX + 8, p.worldY + 2)) {
                return false;
            }
            // The shield takes the damage first. Shield 3 leaves shield 0 and health down by 2;
            // shield 10 leaves shield 5 and health unchanged.
            int absorbed = Math.min(p.shield, PLAYER_DAMAGE);
            p.shield -= absorbed;
            p.health = Math.max(0, p.health - PLAYER_DAMAGE + absorbed);
            if (canvas.vibrationOn) {
                Display.getDisplay(LockNLoadROW.instance).vibrate(200);
            }
            if (p.health == 0) {
                p.mode = 2;
                p.phase = 0;
            }
            canvas.refreshGauges();
            return true;
        }
        for (int i = 0; i < monsters.length; i++) {
            Monster m = monsters[i];
            // Items, which are below TYPE_TANK, and dead monsters are passed through. Only the
            // first monster whose box holds the shot is hit.
            if (m.type < Monster.TYPE_TANK || m.health <= 0) {
                continue;
            }
            // The boss is drawn around its position, a walker below and right of it
            int top = m.type == Monster.TYPE_BOSS ? m.worldY - (m.height >> 1) : m.worldY;
            if (p.inRect(shot[2], shot[3], m.worldX, top, m.worldX + m.width, top + m.height)) {
                m.health = Math.max(0, m.health - SHOT_DAMAGE[shot[4]]);
                // Weapon 3 shows the second effect and all others the first. A new overlay
                // restarts its frames.
                m.overlay = new Overlay(effects[shot[4] == 3 ? 1 : 0]);
                if (m.type == Monster.TYPE_BOSS) {
                    // The boss's death is handled in updateBoss. Only a walker's death records the
                    // time and plays sound 4.
                    shake = 4;
                } else if (m.health == 0) {
                    m.lastHitTime = System.currentTimeMillis();
                    canvas.sound.play(4);
                }
                return true;
            }
        }
        return false;
    }

    /** The last level's boss fires at the player while on screen, and its death ends the fight. */
    public final void updateBoss() {
        // The shake swings from side to side and dies down
        shake = shake > 0 ? 1 - shake : shake < 0 ? -1 - shake : 0;
        // The shake swing above runs 4, -3, 2, -1, 0, one step per call.
        GameCanvas canvas = getCanvas();
        Player p = canvas.session.player;
        long now = System.currentTimeMillis();
        for (int i = 0; i < monsters.length; i++) {
            Monster m = monsters[i];
            if (m.type != Monster.TYPE_BOSS || bossDead) {
                continue;
            }
            if (m.health <= 0) {
                bossDead = true;
                frozen = true;
                canvas.showMessage = true;
                canvas.sound.play(4);
            } else if (p.health > 0 && m.isOnScreen() && now - lastBossShot > fireIntervals[canvas.difficulty]) {
                lastBossShot = now;
                // The shot leaves the boss's middle across, at worldY, which hit also takes as its
                // vertical middle.
                int x = m.worldX + (m.width >> 1);
                canvas.session.spawnShot((byte) 2, facingTo(p.worldX - x, p.worldY - m.worldY), x, m.worldY, (byte) 1);
            }
        }
    }

    // The one of the eight facings nearest to a direction
    private static byte facingTo(int dx, int dy) {
        int ax = Math.abs(dx);
        int ay = Math.abs(dy);
        // Facings run clockwise from 0 up: 2 right, 4 down, 6 left. An axis more than twice the
        // other gives a straight facing, so (10, 4) gives 2 and (10, 6) gives 3. (0, 0) gives 7.
        if (ax > ay << 1) {
            return (byte) (dx > 0 ? 2 : 6);
        }
        if (ay > ax << 1) {
            return (byte) (dy > 0 ? 4 : 0);
        }
        return (byte) (dx > 0 ? (dy > 0 ? 3 : 1) : (dy > 0 ? 5 : 7));
    }

    // ========================================================
    //  Save / Load, after loadLevel has rebuilt the level; a walker keeps its place on its path
    // ========================================================

    public final void save(DataOutputStream out) throws Exception {
        if (grid == null) {
            // No level was played since the start: the stored game, after the record's 9-byte
            // header, is kept as it is
            RecordStore store = RecordStore.openRecordStore("record", false);
            byte[] record = store.getRecord(1);
            store.closeRecordStore();
            // openRecordStore with false throws if the store is absent. Record 1 must hold at
            // least the 9-byte header.
            out.write(record, 9, record.length - 9);
            return;
        }
        // The order and sizes here must match load field for field.
        out.writeByte(getCanvas().difficulty);
        out.writeBoolean(bossDead);
        out.write(grid);
        out.write(fog);
        for (int i = 0; i < monsters.length; i++) {
            out.writeInt(monsters[i].worldX);
            out.writeInt(monsters[i].worldY);
            out.writeInt(monsters[i].health);
            out.writeBoolean(monsters[i].hidden);
            out.writeByte(monsters[i].pathIndex);
            out.writeBoolean(monsters[i].segmentPending);
            out.writeInt(monsters[i].stepX);
            out.writeInt(monsters[i].stepY);
        }
    }

    /**
     * loadLevel for the same level must run first, because the grid and fog sizes and the monster
     * count come from the level file, not the save.
     */
    public final void load(DataInputStream in) throws Exception {
        getCanvas().difficulty = in.readByte();
        bossDead = in.readBoolean();
        // A game saved after the boss's death comes back frozen.
        frozen = bossDead;
        in.readFully(grid);
        in.readFully(fog);
        for (int i = 0; i < monsters.length; i++) {
            monsters[i].worldX = in.readInt();
            monsters[i].worldY = in.readInt();
            monsters[i].health = in.readInt();
            monsters[i].hidden = in.readBoolean();
            monsters[i].pathIndex = in.readByte();
            monsters[i].segmentPending = in.readBoolean();
            monsters[i].stepX = in.readInt();
            monsters[i].stepY = in.readInt();
        }
    }
}
