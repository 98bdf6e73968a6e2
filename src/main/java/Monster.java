/*
 * Loads monsters from a binary stream: a position, a size, a waypoint path and a type byte. Tank
 * and robot types patrol their path, turn toward a nearby player and fire paired shots, and they
 * respawn after dying. The boss type is drawn with a health bar. Any other type is a bobbing
 * pickup that hides when taken and returns later. Every method reads shared game state through
 * LockNLoadROW.instance.canvas (world, session, difficulty), and render and updatePosition refresh
 * screenX and screenY, which isOnScreen tests.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class Monster implements GameData
{
	public static final byte TYPE_TANK = 11;
	public static final byte TYPE_ROBOT = 12;
	public static final byte TYPE_BOSS = 13;

	int worldX;
	int worldY;
	int width;
	int height;

	public byte type;
	public boolean hidden = false;
	/**
	 * Pickups use this as the time they were taken; tanks and robots use it as the base for the
	 * respawn delay.
	 */
	public long lastHitTime = System.currentTimeMillis();
	/**
	 * Starting at 3 and moving by one, the offset turns around at 1 and at 10, so it stays between
	 * 1 and 10.
	 */
	public int bobOffset = 3;
	public int bobDir = -1;

	int screenX;
	int screenY;

	int viewWidth = GameCanvas.screenWidth;
	int viewHeight = GameCanvas.screenHeight;

	/**
	 * 0 faces up, 2 right, 4 down and 6 left, as updateAI sets them against the player's tile.
	 */
	public byte facing = 0; //direction state

	private short[] pathX;
	private short[] pathY;
	private byte pathLength = 0;
	public byte pathIndex = 0;

	/**
	 * 0 patrols the path, 1 attacks; updateAI resets it to 0 each tick.
	 */
	public byte state = 0; //behavior state
	public boolean segmentPending = true;

	public boolean movingX = false;
	public boolean movingY = false;

	public int stepX = 0;
	public int stepY = 0;

	private long stateStart = 0L;
	private long lastAttackTime = 0L;

	public int health = 100;

	public Overlay overlay;

	/**
	 * Exceptions are swallowed, so fields read before a failure keep their values and the rest
	 * keep their defaults.
	 */
	public Monster(DataInputStream stream)
	{
		try
		{
			load(stream);
		} catch (Exception e) {}
    }

    public final void load(DataInputStream stream) throws Exception
    {
		this.worldX = stream.readInt();
        this.worldY = stream.readInt();
        this.width  = stream.readInt();
        this.height = stream.readInt();

        final byte pathLength = stream.readByte();
        // The waypoint arrays always have twenty slots, and only the first pathLength entries are
        // filled from the stream.
        final short[] pathX = new short[20];
        final short[] pathY = new short[20];
        for(int i = 0; i < pathLength; i++)
        {
            pathX[i] = stream.readShort();
            pathY[i] = stream.readShort();
        }

        // This byte is read and dropped so the type byte that follows lines up.
        stream.readByte();

        this.type = stream.readByte();
		// Types other than tank and robot keep null path arrays, so updateAI must not reach the
		// patrol code for them.
		switch (this.type)
		{
			case TYPE_TANK:
			case TYPE_ROBOT:
				this.facing     = 0;
				this.pathX      = pathX;
				this.pathY      = pathY;
				this.pathLength = pathLength;
	
				this.state = 0;
				this.pathIndex = 0;

				this.health = GameData.monsterHealth[LockNLoadROW.instance.canvas.difficulty];
				break;
			case TYPE_BOSS:
				// The boss takes its health from bossHealth, the same table drawHealthBar uses as
				// its maximum, so the bar starts full.
				this.health = GameData.bossHealth[LockNLoadROW.instance.canvas.difficulty];
				break;
		}
    }

    public final boolean isOnScreen()
    {
        // Tests the sprite box against the viewport, so a box partly on screen still counts.
        return screenX + width > 0 &&
               screenX < viewWidth &&
               screenY + height > 0 &&
               screenY < viewHeight &&
               !hidden;
    }

	/**
	 * The black bar is 50 pixels wide, and the fill is scaled to 48. With a maximum of 200, health
	 * 60 is below 100 but at least 50, so it draws yellow and 60*48/200 = 14 pixels wide.
	 */
	public final void drawHealthBar(Graphics g, int hx, int hy)
	{
		g.setColor(0);
        g.fillRect(hx - 1, hy, 50, 3);
        int fillColor;
        final int maxHealth = GameData.bossHealth[this.getWorld().getCanvas().difficulty];
        if (health >= maxHealth >> 1) {
            fillColor = 0x00ff00;
        } else if (health >= maxHealth >> 2) {
            fillColor = 0xffff00;
        } else {
            fillColor = 0xff0000;
        }
        g.setColor(fillColor);
        g.fillRect(hx, hy + 1, health * 48 / maxHealth, 1);
	}

    private void drawWalk(Graphics g)
    {
        // Tank (11) maps to sprite 0 and robot (12) to sprite 1; drawBoss uses sprite 2.
        final AnimatedSprite m = this.getWorld().monsterSprites[this.type - 11];

        if (isOnScreen())
        {
            // Facing 0, 2 and 4 give frames 0, 1 and 2. Facing 6 gives 3%3 = 0, which is raised to
            // 1 and mirrored, so left reuses the right frame.
            byte frameIndex = (byte)((this.facing >> 1) % 3);

            if (this.health == 0)
            {
                frameIndex = 3;
                m.setTransform(Sprite.TRANS_NONE);
            }
            else if (this.facing == 6)
            {
                frameIndex++;
				m.setTransform(Sprite.TRANS_MIRROR);
            }
            else
            {
                m.setTransform(Sprite.TRANS_NONE);
            }
            
            m.setFrameAt(frameIndex, 0);
            m.setPosition(screenX, screenY);
            m.paint(g);
        }
    }

    private void drawIdle(Graphics g)
    {
        AnimatedSprite m = this.getWorld().itemSprite;

        if (isOnScreen())
        {
			// Two frames picked by type: one at the base position, then one raised by bobOffset.
			m.setFrameAt(this.type, 1);

			m.setPosition(screenX, screenY);
			m.paint(g);

			m.setFrameAt(this.type, 0);
			m.setPosition(screenX, screenY - this.bobOffset);
			m.paint(g);
        }
    }

    private void drawBoss(Graphics g)
    {
        if(isOnScreen())
        {
            AnimatedSprite m = this.getWorld().monsterSprites[2];
            final byte currentFrame = this.health > 0 ? (byte) 0 : (byte) 1;
			m.setFrameAt(currentFrame, 0);
            int hy = this.screenY - (m.getHeight() >> 1) + GameWorld.shake;
            m.setPosition(this.screenX, hy);
			m.paint(g);
			drawHealthBar(g, this.screenX, hy);
        }
    }

    public final void render(Graphics g)
    {
        // The screen position is the world position plus the view origin minus the scroll, with
        // the shared shake added vertically.
        this.screenX = (this.worldX + this.getWorld().viewX - this.getWorld().scrollX);
        this.screenY = (this.worldY + this.getWorld().viewY - this.getWorld().scrollY + GameWorld.shake);

		if (this.type == TYPE_TANK || this.type == TYPE_ROBOT)
		{
        	this.drawWalk(g);
			if(this.overlay != null) {this.overlay.draw(g, this.screenX, this.screenY);}
		}
		else if(this.type == TYPE_BOSS)
		{
			this.drawBoss(g);
			if(this.overlay != null) {this.overlay.draw(g, this.screenX, this.screenY);}
		}
		else
		{
			this.drawIdle(g);
		}
    }

    private GameWorld getWorld()
    {
        return LockNLoadROW.instance.canvas.world;
    }

    /**
     * Returns the pickup's type when the point falls in its box, else -1.
     */
    public final int tryPickup(int mx, int my)
    {
        // Only non-monster types, the idle pickups, are taken; the hit box covers half the height
        // plus twelve pixels.
        if (!this.hidden && TYPE_TANK != this.type && TYPE_ROBOT != this.type && TYPE_BOSS != this.type)
        {
            // An item 32 pixels tall is hit within 32/2 + 12 = 28 pixels of its top.
            final int height = (this.height >> 1) + 12;
            if(mx >= worldX &&
               mx <= worldX + width &&
               my >= worldY &&
               my <= worldY + height)
            {
                this.hidden = true;
                this.lastHitTime = System.currentTimeMillis();
                return this.type;
            }
        }
        return -1;
    }

    public final boolean tryRespawn()
    {
        final long now = System.currentTimeMillis();
        final byte difficulty = this.getWorld().getCanvas().difficulty;
        if (this.type != TYPE_TANK &&
            this.type != TYPE_ROBOT)
        {
            return false;
        }
        // A dead monster comes back with full health once the difficulty's delay has passed, but
        // not while the world is frozen.
        if (now - this.lastHitTime > GameData.monsterRespawnTimes[difficulty] &&
            this.health == 0 &&
            !this.getWorld().frozen)
        {
            this.lastHitTime = now;
            this.hidden = false;
            this.health = GameData.monsterHealth[difficulty];
        }
        return true;
    }

    public final boolean updateHidden(long now)
    {
        // A taken pickup stays hidden for its pickupReturnTimes entry, per difficulty.
        if (this.hidden && now - this.lastHitTime > GameData.pickupReturnTimes[this.getWorld().getCanvas().difficulty])
        {
            this.lastHitTime = now;
            this.hidden = false;
        }
        return true;
    }

    public final void animateBob()
    {
        if (!this.hidden)
        {
            // The direction flips at the ends before stepping, so the offset turns back instead of
            // passing 1 or 10.
            if (this.bobOffset == 1 || this.bobOffset == 10)
            {
                this.bobDir = -this.bobDir;
            }
            this.bobOffset += this.bobDir;
        }
    }

    public final void updatePosition()
	{
        // Uses the same formula as render, for callers that need the screen position without
        // drawing.
        screenX = this.worldX + this.getWorld().viewX - this.getWorld().scrollX;
		screenY = this.worldY + this.getWorld().viewY - this.getWorld().scrollY + GameWorld.shake;
	}

	public final TileMap getTileMap()
	{
		return LockNLoadROW.instance.canvas.session;
	}

	public final void updateAI()
	{
        // Dead monsters neither move nor shoot until tryRespawn restores their health.
        if(this.health <= 0) {return;}
		final long now;
        this.state = 0;
		// The player must lie within a 75 pixel box around the monster's corner before line of
		// sight is checked.
		if(getTileMap().player.inRect(this.getTileMap().player.worldX,
											this.getTileMap().player.worldY,
											this.worldX - 75,
											this.worldY - 75,
											this.worldX + 75,
											this.worldY + 75))
		{
			final int playerTileX = this.getTileMap().player.tileX;
			final int playerTileY = this.getTileMap().player.tileY;
			// Tiles are 16 pixels, so shifting by 4 gives the tile index.
			final int monsterTileX = this.worldX >> 4;
			final int monsterTileY = this.worldY >> 4;
			// The player counts as in line when on the monster's column or row, or on the next one
			// toward higher indices.
			if(playerTileX == monsterTileX || playerTileX - 1 == monsterTileX || playerTileY == monsterTileY || playerTileY - 1 == monsterTileY)
			{
				// The monster faces along the axis with the larger tile distance, so an equal
				// distance turns it sideways.
				if (Math.abs(playerTileX - monsterTileX) < Math.abs(playerTileY - monsterTileY))
				{
					if (playerTileY < monsterTileY)
					{
						this.facing = 0;
					}
					else
					{
						this.facing = 4;
					}
				}
				else if (playerTileX < monsterTileX)
				{
					this.facing = 6;
				}
				else
				{
					this.facing = 2;
				}
				// Recording this time keeps patrol paused for two seconds after the player leaves
				// sight.
				this.stateStart = System.currentTimeMillis();
				this.state = 1;
			}
		}

		switch (this.state)
		{
			case 0:
			{
				// pause patrolling for a while after the player was last seen
				if(System.currentTimeMillis() - this.stateStart < 2000)
				{
					return;
				}

				if (this.segmentPending)
				{
					this.segmentPending = false;
					// A segment's full delta is captured once per waypoint; each tick then moves a
					// sixteenth of it, so a segment of sixteen pixels or more takes about sixteen
					// ticks.
					this.stepX = (this.pathX[this.pathIndex] - this.worldX);
					this.stepY = (this.pathY[this.pathIndex] - this.worldY);
				}

				// An axis keeps moving only while the remaining distance exceeds one step and the step
				// is not zero; else the position snaps to the waypoint below instead of overshooting.
				this.movingX = (Math.abs(this.pathX[this.pathIndex] - this.worldX) > Math.abs(this.stepX >> 4)) && (this.stepX >> 4) != 0;
				this.movingY = (Math.abs(this.pathY[this.pathIndex] - this.worldY) > Math.abs(this.stepY >> 4)) && (this.stepY >> 4) != 0;

				// Facing changes only on purely horizontal or vertical segments; a diagonal
				// segment keeps the previous facing.
				if (this.stepY == 0)
				{
					if (this.stepX > 0)
					{
						this.facing = 2;
					}
					else if (this.stepX < 0)
					{
						this.facing = 6;
					}
				}
				else if (this.stepX == 0)
				{
					if (this.stepY > 0)
					{
						this.facing = 4;
					}
					else if (this.stepY < 0)
					{
						this.facing = 0;
					}
				}

				if (this.movingX)
				{
					// The shift rounds toward negative infinity. A delta of 40 moves 2 per tick,
					// while -40 moves -3 per tick.
					this.worldX += (this.stepX >> 4);
				}

				if (this.movingY)
				{
					this.worldY += (this.stepY >> 4);
				}

				if (!this.movingX && !this.movingY)
				{
					this.worldX = this.pathX[this.pathIndex];
					this.worldY = this.pathY[this.pathIndex];
					// Wraps to the first waypoint after the last, so the path loops.
					this.pathIndex = (byte) ((this.pathIndex + 1) % this.pathLength);
					this.segmentPending = true;
				}
				break;
			}

			case 1:
			{
				now = System.currentTimeMillis();
				// The cooldown is four times pickupValues[0] milliseconds.
				if(now - this.lastAttackTime > GameData.pickupValues[0] << 2)
				{
					this.lastAttackTime = now;
					// Tanks fire shot variant 0 and robots variant 1.
					final int i = this.type == TYPE_TANK ? 0 : 1;
					this.getTileMap().spawnShot((byte) 2, this.facing, this.worldX, this.worldY, (byte) i);
					// The second shot is shifted 16 pixels sideways for vertical facings or 13
					// pixels down for horizontal ones, so the two shots travel side by side.
					this.getTileMap().spawnShot((byte) 2, this.facing, this.worldX+((this.facing == 0 || this.facing == 4) ? 16 : 0), this.worldY+((this.facing == 2 || this.facing == 6) ? 13 : 0), (byte) i);
				}
				break;
			}
		}
	}
}
