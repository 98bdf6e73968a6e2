import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements GameData {

    // -- State machine -----------------------------------------
    static final int STATE_MENU = 1;
    static final int STATE_PLAYING =  0;
    static final int STATE_LOADING = 2;
    static final int STATE_SPLASH = 4;
    static final int STATE_INFO = 6;
    static final int STATE_BRIEF = 7;
    static final int STATE_ENDGAME = 8;
    public int state;
    private byte splashPhase = 0;
    private Image splash;
    private long splashStartTime;

    // -- Display info ------------------------------------------
    public static int screenWidth;
    public static int screenHeight;

    // -- Core objects ------------------------------------------
    public MenuScreen menu;
    public SaveData saveData;
    public GameWorld world;
    public TileMap session;
    public TextTable store;
    public SoundPlayer sound;

    // -- Rendering resources -----------------------------------
    public Font font;
    public FpsCounter fpsCounter;
    public Image backdrop;
    public AnimatedSprite tileMap;

    // -- Game flow state ---------------------------------------
    public int level;
    public int unlockedLevels;
    public boolean playing;
    public boolean introShown;
    public byte fireMode;
    public boolean firing;
    public byte fireHoldFrames;
    public boolean waiting; // a closing message is shown; return to the menu once it is dismissed
    public boolean sfxOn;
    public byte difficulty;
    public String levelName;

    // -- Input state (set by keyPressed/keyReleased) -----------
    public boolean leftHeld;
    public boolean rightHeld;
    public boolean upHeld;
    public boolean downHeld;
    public boolean strafeLeft;
    public boolean strafeRight;
    public boolean fireKeyHeld;
    public boolean softKeyHeld;
    public boolean cancelKeyHeld;
    public boolean pauseRequested;
    public boolean cancelRequested;

    // -- Weapon state ------------------------------------------
    public int language = 0; // row of the text table
    public long lastFireTime = 0;

    // -- Message popup state -----------------------------------
    private String[] messageLines;
    public long messageUntil;
    public boolean showMessage = true;
    public int lineHeight;

    // -- HUD / gauge data --------------------------------------
    public Image hudLeft;
    public Image hudRight;
    public Image[][] weaponImages = new Image[4][2]; // [weapon][inactive/active]
    public Image[] gaugeImages = new Image[5];
    public byte[] gaugeLevels = new byte[5];

    // HUD piece origins
    public int hudRightX = 0, hudRightY = 0;
    public int hudLeftX = 0, hudLeftY = 0;

    // HUD weapon icon positions (computed from hudLeft origin)
    public int[] weaponX = new int[4];
    public int[] weaponY = new int[4];

    public boolean ready;
    public boolean vibrationOn;


    // ========================================================
    //  Initialization
    // ========================================================

    public GameCanvas() {
        this.fpsCounter = new FpsCounter();
        this.store = new TextTable();
        this.sound = new SoundPlayer();
        this.fireHoldFrames = 0;
        this.messageUntil = 0;
        this.showMessage = true;
        this.waiting = false;
        this.unlockedLevels = 0;
        this.playing = false;
        this.sfxOn = true;
        this.upHeld = false;
        this.downHeld = false;
        this.leftHeld = false;
        this.rightHeld = false;
        this.softKeyHeld = false;
        this.pauseRequested = false;
        this.strafeLeft = false;
        this.strafeRight = false;
        this.fireKeyHeld = false;
        this.cancelKeyHeld = false;
        this.cancelRequested = false;
        this.introShown = false;
        this.setFullScreenMode(true);
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.lineHeight = this.font.getHeight();
        markReady();
    }

    public final String getText(int id) {
        return TextTable.getText(language, id);
    }

    // ========================================================
    //  Save / Load — delegates to world and player
    // ========================================================

    public final void save(DataOutputStream out) throws Exception {
        // Nothing is written unless both the world and the player exist, so a save then adds no
        // bytes.
        if (world == null || session.player == null) return;
        world.save(out);
        session.player.save(out);
    }

    public final void load(DataInputStream in) throws Exception {
        // load must read in the same order that save writes: world first, then player.
        if (world == null || session.player == null) return;
        world.load(in);
        session.player.load(in);
    }

    // ========================================================
    //  Messages: pop up a dismissible info overlay
    // ========================================================

    /** Show a message overlay (dismissed with fire or the left soft key) */
    public final void showMessage(String text) {
        messageLines = wrapText(text, screenWidth - 16, font);
        state = STATE_INFO;
    }

    /**
     * Word-wrap text to fit within maxWidth pixels.
     */
    public static final String[] wrapText(String text, int maxWidth, Font font) {
        Vector lines = new Vector();
        int len = text.length();
        // breakAt is never reset after a cut; a space at or before the line's start is not chosen.
        int breakAt = -1; // last space position
        // Stays empty if any exception occurs during wrapping, so callers get zero lines rather
        // than a partial result.
        String[] result = new String[0];

        try {
            int lineStart = 0;
            int lineCount = 0;

            for (int i = 0; i < len; i++) {
                char c = text.charAt(i);
                if (c == ' ') breakAt = i;

                // Width of the text from lineStart up to but not including i; a line is cut once
                // this exceeds maxWidth or the last character is reached.
                int lineWidth = font.stringWidth(text.substring(lineStart, i));
                if (lineWidth > maxWidth || i == len - 1) {
                    int cutPoint;
                    // A break at the last space is used only before the final character; the last
                    // line always takes everything to the end of the text.
                    if (breakAt > lineStart && breakAt <= i && i < len - 1) {
                        cutPoint = breakAt; // break at last space
                    } else if (i == len - 1) {
                        cutPoint = len; // last line: take all
                    } else {
                        cutPoint = i; // no space found: hard break
                    }
                    lines.addElement(text.substring(lineStart, cutPoint));
                    lineCount++;
                    lineStart = cutPoint;
                    // The loop's i++ then resumes at the character after the cut, so a line broken
                    // at a space starts with that space.
                    i = cutPoint;
                }
            }

            result = new String[lineCount];
            for (int i = 0; i < lineCount; i++) {
                result[i] = (String) lines.elementAt(i);
            }
        } catch (Exception e) {
        }
        return result;
    }

    // ========================================================
    //  Level loading
    // ========================================================

    /** Load the 16x16 tile sheet */
    public final void loadBoard() {
        try {
            Image tiles = LockNLoadROW.instance.loadImage(4);
            tileMap = new AnimatedSprite(tiles, 16, 16);
            backdrop = tiles;
            System.gc();
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }

    /** Start a level at the current difficulty. */
    public final void startLevelDefault(int levelIndex) {
        startLevel(levelIndex, difficulty);
    }

    /** Start a level at the given difficulty: show the loading screen,
     *  drop the menu, load the level and enter play. */
    public final void startLevel(int levelIndex, byte startDifficulty) {
        level = levelIndex;
        difficulty = startDifficulty;
        levelName = getText(83) + " " + (level + 1);

        // Paint the loading screen before the level is loaded
        state = STATE_LOADING;
        this.repaint();
        this.serviceRepaints();
        // The menu is unloaded and released before the level loads; showMenu builds a new one when
        // it is needed again.
        menu.unloadImages();
        menu = null;
        System.gc();

        session.viewWidth = screenWidth;
        session.viewHeight = screenHeight;

        world.loadLevel(levelIndex);
        session.reset();
        // The view is centred only after session.reset so that it uses the player's reset
        // position.
        world.centerOn(session.player.worldX, session.player.worldY);

        refreshGauges();

        fireKeyHeld = false;
        softKeyHeld = false;
        firing = false;
        fireHoldFrames = 0;
        state = STATE_PLAYING;
        messageUntil = System.currentTimeMillis() + 2000;
        showMessage = true;
        waiting = false;

        gcAndWait(150); // let heap trim after level load, before play starts

        // The last level starts with the first two pickups collected
        if (level == 9) {
            session.player.collected[1] = true;
            session.player.collected[0] = true;
        }
    }

    /**
     * Re-derive all HUD gauges from the player's current state
     * (health, ammo of the current weapon, shield).
     */
    public final void refreshGauges() {
        updateProgressGauge();
        setTimeGauge(session.player.ammo[session.player.weapon],
                weaponStats[0][session.player.weapon]);
        setAmmoGauge(0);
        setHealthGauge(0);
        setShieldGauge(session.player.shield);
    }

    // ========================================================
    //  Garbage collection and pause between state transitions
    // ========================================================

    static final void gcAndWait(int ms) {
        System.gc();
        Runtime.getRuntime().gc();
        pause(ms);
    }

    static final void pause(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    // ========================================================
    //  Drawing helpers
    // ========================================================

    /** Draw text with a 1px dark shadow for readability on any background */
    public final void drawOutlinedString(Graphics g, String text,
            int x, int y, int anchor, int textColor) {
        g.setColor(0x000000);
        g.drawString(text, x + 1, y + 1, anchor);
        g.setColor(textColor);
        g.drawString(text, x, y, anchor);
    }

    // ========================================================
    //  Main paint dispatcher
    // ========================================================

    protected final void paint(Graphics g) {
        g.setFont(font);
        try {
            switch (state) {
                case STATE_PLAYING:
                    // Input and movement run inside paint, so the game advances one step for each
                    // repaint.
                    update(); // Handle input and movement
                    session.player.updateMovement();
                    world.updateMonsters();
                    world.updateShots();
                    world.updatePickups();

                    // Reveal tiles around a living player and mark them visited
                    if (session.player.health > 0) {
                        int px = session.player.tileX;
                        int py = session.player.tileY;
                        world.reveal(px, py, session.player.collected);
                        world.markVisited(px, py);
                        // Reveal, visited marking and fog update happen only while the player is
                        // alive.
                        world.updateFog();
                    }
                    checkLevelEvents();

                    world.drawWorld(g);
                    try {
                        // Draw player and monsters sorted by depth (painter's algorithm)
                        byte[] order = sortedDrawOrder();
                        drawSorted(g, order);
                    } catch (Exception ex) {
                    }
                    session.drawShots(g);
                    world.drawFog(g);
                    drawHud(g); // Draw HUD overlay
                    break;
                case STATE_SPLASH:

                    // Each splash shows for at least 400 ms; after the first the second is loaded
                    // and the game objects are created, and after the second the menu opens.
                    if ( System.currentTimeMillis() - splashStartTime > 400L) {
                        if (splashPhase != 1) {
                            splash = null;
                            showMenu();
                            this.session.dispose();
                            break;
                        } else {
                            // Phase 1 is the first splash; loadSplash raises the phase so that the
                            // next timeout opens the menu.
                            loadSplash(0);
                            world = new GameWorld();
                            session = new TileMap();
                            loadHud();
                        }
                    }
                    if (splash != null) {
                        if (splashPhase == 1) { // first splash: white background with caption
                            g.setColor(0xffffff);
                            g.fillRect(0, 0, screenWidth, screenHeight);
                            g.setColor(0x000000);
                            g.drawString(
                                    getText(
                                            38), screenWidth>>1, (screenHeight>>1) + 20, Graphics.HCENTER | Graphics.TOP);
                        } else {
                            g.setColor(0x000000);
                            g.fillRect(0, 0, screenWidth, screenHeight);
                            g.setColor(0xffffff);
                        }

                        g.drawImage(splash, screenWidth>>1, (screenHeight>>1)-10, Graphics.HCENTER | Graphics.TOP);
                        g.drawString(
                                getText(
                                        36), screenWidth>>1, screenHeight - font.getHeight() - 1, Graphics.HCENTER | Graphics.TOP);
                    }

                    break;

                case STATE_MENU:
                    menu.paint(g);
                    break;
                case STATE_LOADING:
                    drawMessage(g);
                    break;
                case STATE_INFO:
                    // Fire or the left soft key dismisses the message
                    if (fireKeyHeld || softKeyHeld) {
                        softKeyHeld = false;
                        fireKeyHeld = false;
                        firing=false;
                        state = STATE_PLAYING;
                    }
                    // Box height is the wrapped line count times the font height plus 6 px
                    // padding; with 3 lines of 12 px it is 42 px, centred vertically.
                    int msgHeight = messageLines.length * lineHeight + 6;
                    int msgY = screenHeight / 2 - msgHeight / 2;

                    // Dark grey box with white border
                    g.setColor(0x888888);
                    g.fillRect(2, msgY, screenWidth - 4, msgHeight);

                    // Draw each line with shadow
                    for (int i = 0; i < messageLines.length; i++) {
                        drawOutlinedString(g, messageLines[i],
                                screenWidth / 2, msgY + 3 + i * lineHeight,
                                Graphics.HCENTER | Graphics.TOP, 0xFFFFFF);
                    }

                    g.setColor(0xFFFFFF);
                    g.drawRect(2, msgY, screenWidth - 5, msgHeight - 1);

                    break;

                case STATE_BRIEF:
                    // First paint shows the next level's screen; the second
                    // paint loads the level, saves progress and resumes play.
                    if (!introShown) {
                        drawMessage(g);
                        introShown = true;
                        break;
                    }
                    world.loadLevel(level);
                    session.player.reset();
                    // The last level starts with the first two pickups, as in startLevel
                    session.player.collected[0] = session.player.collected[1] = level == 9;
                    playing = false;
                    saveData.readFromGame();
                    saveData.save();
                    fireKeyHeld = false;
                    softKeyHeld = false;
                    firing = false;
                    fireHoldFrames = 0;
                    gcAndWait(100);
                    messageUntil = System.currentTimeMillis() + 2000;
                    showMessage = true;
                    waiting = false;
                    state = STATE_PLAYING;
                    break;

                case STATE_ENDGAME:
                    // Entered when the exit of the last level is reached.
                    // First paint shows the screen; the second saves and
                    // returns to the menu.
                    if (!introShown) {
                        drawMessage(g);
                        introShown = true;
                        break;
                    }
                    saveData.readFromGame();
                    saveData.save();
                    showMenu();
                    break;
            }

            fpsCounter.tick();
        } catch (Exception e)

        {
        }// Any exception ends this frame's paint silently
    }

    // ========================================================
    //  Keyboard handling
    // ========================================================

    /**
     * Set a key-state flag. Called from {@link #keyPressed} and
     * {@link #keyReleased}.
     */
    public final void setKeyState(int code, boolean down) {
        switch (code) {
            case -6:
                softKeyHeld = down;
                break; // Soft key 1
            case -7:
                pauseRequested = down;
                break; // Soft key 2 (pause/back)
            case '*':
                strafeLeft = down;
                break;
            case '#':
                strafeRight = down;
                break;
            case '5':
                fireKeyHeld = down;
                break;
            case '0':
                cancelKeyHeld = down;
                break;
            case -8:
                cancelRequested = down;
                break; // Back arrow (clear key)

            // Diagonal movement keys (set two directions at once)
            case '3':
                upHeld = down;
                rightHeld = down;
                break;
            case '9':
                downHeld = down;
                rightHeld = down;
                break;
            case '7':
                downHeld = down;
                leftHeld = down;
                break;
            case '1':
                upHeld = down;
                leftHeld = down;
                break;

            // Cardinal movement keys
            case '8':
                downHeld = down;
                break;
            case '2':
                upHeld = down;
                break;
            case '4':
                leftHeld = down;
                break;
            case '6':
                rightHeld = down;
                break;
        }
    }

    public final void keyPressed(int code) {
        // Map game actions onto the number keys
        if (code != -6 && code != -7) {
            int action = this.getGameAction(code);
            switch (action) {
                case Canvas.UP:
                    code = '2';
                    break;
                case Canvas.DOWN:
                    code = '8';
                    break;
                case Canvas.LEFT:
                    code = '4';
                    break;
                case Canvas.RIGHT:
                    code = '6';
                    break;
                case Canvas.FIRE:
                    code = '5';
                    break;
            }
        }
        setKeyState(code, true);

        // Clear the opposite directions of the pressed key
        switch (code) {
            case '3':
                downHeld = false;
                leftHeld = false;
                break;
            case '9':
                upHeld = false;
                leftHeld = false;
                break;
            case '7':
                upHeld = false;
                rightHeld = false;
                break;
            case '1':
                downHeld = false;
                rightHeld = false;
                break;
            case '8':
                upHeld = false;
                break;
            case '2':
                downHeld = false;
                break;
            case '4':
                rightHeld = false;
                break;
            case '6':
                leftHeld = false;
                break;
        }

        // In the menu, keys go to the menu after the flags are set and never trigger fire.
        if (state == STATE_MENU) {
            menu.onKey(code);
            return;
        }

        // Start firing according to the fire mode
        if (fireKeyHeld || softKeyHeld) {
            switch (fireMode) {
                // In mode 2 each press flips continuous fire, so a second press stops it.
                case 2: // toggle continuous fire
                    firing = !firing;
                    break;
                case 1: // one shot per press
                    firing = true;
                    break;
                case 0: // short burst
                    firing = true;
                    fireHoldFrames = 0;
                    break;
            }
        }
    }

    /**
     * Maps the released key like {@link #keyPressed} and clears its flag.
     */
    public final void keyReleased(int code) {
        if (code != -6 && code != -7) {
            int ga = this.getGameAction(code);
            switch (ga) {
                case Canvas.UP:
                    code = '2';
                    break;
                case Canvas.DOWN:
                    code = '8';
                    break;
                case Canvas.LEFT:
                    code = '4';
                    break;
                case Canvas.RIGHT:
                    code = '6';
                    break;
                case Canvas.FIRE:
                    code = '5';
                    break;
            }
        }
        setKeyState(code, false);
    }

    // Scroll the view by the player's last movement when the player
    // gets near a screen edge.
    private void scrollLeft() {
        if (session.player.screenX <= 50) {
            // Pans by the distance moved since the last frame, keeping the player in place near
            // the edge.
            world.panLeft(session.player.prevX - session.player.worldX);
        }
    }

    private void scrollRight() {
        if (session.player.screenX >= screenWidth - 50) {
            world.panRight(session.player.worldX - session.player.prevX);
        }
    }

    private void scrollUp() {
        if (session.player.screenY <= 50) {
            world.panUp(session.player.prevY - session.player.worldY);
        }
    }

    private void scrollDown() {
        // The bottom margin includes 40 px extra, so scrolling down begins earlier than at the
        // other edges.
        if (session.player.screenY >= screenHeight - 50 - 40) {
            world.panDown(session.player.worldY - session.player.prevY);
        }
    }

    // ========================================================
    //  Per-frame update (called at top of paint for STATE_PLAYING)
    // ========================================================

    public final void update() {
        if (session.player.health > 0) {
            session.player.updateStatus();
        }

        // Strafe keys scroll depending on the facing direction
        if (strafeLeft) {
            switch (session.player.facing) {
                case 0:
                    scrollLeft();
                    break;
                case 4:
                    scrollLeft();
                    break;
                case 2:
                    scrollUp();
                    break;
                case 6:
                    scrollDown();
                    break;
                case 1:
                    scrollLeft();
                    scrollUp();
                    break;
                case 3:
                    scrollLeft();
                    scrollDown();
                    break;
                case 5:
                    scrollLeft();
                    scrollUp();
                    break;
                case 7:
                    scrollDown();
                    scrollLeft();
                    break;
            }
        } else if (strafeRight) {
            switch (session.player.facing) {
                case 0:
                    scrollRight();
                    break;
                case 4:
                    scrollRight();
                    break;
                case 6:
                    scrollUp();
                    break;
                case 2:
                    scrollDown();
                    break;

                case 1:
                    scrollRight();
                    scrollDown();
                    break;
                case 5:
                    scrollRight();
                    scrollDown();
                    break;
                case 7:
                    scrollUp();
                    scrollRight();
                    break;
                case 3:
                    scrollRight();
                    scrollUp();
                    break;
            }
        } else {
            if (leftHeld) {
                scrollLeft();
            } else if (rightHeld) {
                scrollRight();
            }

            if (upHeld) {
                scrollUp();
            } else if (downHeld) {
                scrollDown();
            }
        }

        // Only a living player can fire
        if (session.player.health > 0) {
            // Determine if the weapon should fire this frame
            boolean shouldFire = false;
            switch (fireMode) {
                // Each press gives about 11 frames of fire, frames 0 through 10, before the burst
                // ends.
                case 0: // short burst: keep firing for up to ten more frames
                    if (firing) {
                        shouldFire = true;
                        if (fireHoldFrames < 10) {
                            fireHoldFrames++;
                        } else {
                            firing = false;
                            fireHoldFrames = 0;
                        }
                    } else {
                        shouldFire = false;
                    }
                    break;
                case 1: // one shot per press
                    // The press is consumed here, so holding the key fires once until the next
                    // press.
                    shouldFire = firing;
                    firing = false;
                    break;
                case 2: // continuous fire
                    shouldFire = firing;
                    break;
            }

            byte w = session.player.weapon;
            if (shouldFire) {
                // Rate limiting: check weapon delay
                long now = System.currentTimeMillis();
                long elapsed = now - lastFireTime;
                // Shots closer together than the weapon's delay in ms are ignored, and
                // lastFireTime is not updated for them.
                if (elapsed < weaponDelays[w]) {
                    // Too soon; reject this fire request
                } else {
                    lastFireTime = now;
                    if (session.player.ammo[w] > 0) {
                        session.player.shooting = true;
                        session.spawnShot((byte) 0, session.player.facing,
                                session.player.worldX, session.player.worldY, w);
                        session.player.consumeAmmo();
                        // Weapon 3 does not restart its sound while sound 3 is the current one
                        if (w != 3 || sound.currentIndex() != 3) {
                            sound.play(w);
                        }

                    } else {
                        // No ammo left: stop firing
                        firing = false;
                        session.player.stopFiring();
                    }
                }

            }

            // Cancel key stops firing
            if (cancelRequested || cancelKeyHeld) {
                firing = false;
                session.player.stopFiring();
                cancelKeyHeld = false;
                cancelRequested = false;
            }
        }

        // Open the pause menu
        if (pauseRequested) {
            sound.stop();
            levelName = "";
            state = STATE_LOADING;
            this.repaint();
            this.serviceRepaints();
            firing = false;
            showMenu();
            menu.cursor = 3;
            menu.screen = 3;
        }
    }

    /**
     * Draw order of the player and the visible monsters. Each entry is
     * (index << 1) | 1 for the player and index << 1 for a monster,
     * sorted by world Y.
     */
    public final byte[] sortedDrawOrder() {
        byte[] ord = new byte[1];
        ord[0] = 0;
        byte[] visibleIdx = world.visibleMonsterIndices();
        byte[] order = new byte[ord.length + visibleIdx.length];
        for (int i = 0; i < ord.length; i++) {
            // The low bit marks the player and the upper bits hold the index; the player's single
            // entry is (0 << 1) + 1 = 1.
            order[i] = (byte) ((ord[i] << 1) + 1);
        }
        for (int i = 0; i < visibleIdx.length; i++) {
            // Monster entries keep bit 0 clear, so indices are shifted left once and must stay
            // below 64 to fit in a signed byte.
            order[ord.length + i] = (byte) (visibleIdx[i] << 1);
        }

        // Selection sort by ascending world Y, so entries higher on the screen are drawn first and
        // lower ones overlap them.
        for (int i = 0; i < order.length; i++) {
            int minIdx = i;
            // The player's Y is less 7 when not grounded, as for the later candidates.
            int minY = (order[minIdx] & 1) == 1 ? session.player.worldY - (session.player.grounded ? 0 : 7) : world.monsters[order[minIdx] >> 1].worldY;

            for (int j = i + 1; j < order.length; j++) {
                int jY = 0;
                byte slot = order[j];
                int monsterIdx = slot>>1;
                if (((slot & 0x01) == 1)) {
                    jY = session.player.worldY - (session.player.grounded ? 0 : 7);
                } else {
                    jY = world.monsters[monsterIdx].worldY;
                }
                if (minY > jY) {
                    minY = jY;
                    minIdx = j;
                }
            }

            if (minIdx != i) {
                byte tmp = order[i];
                order[i] = order[minIdx];
                order[minIdx] = tmp;
            }
        }
        return order;
    }

    public final void drawSorted(Graphics g, byte[] order) {
        for (byte entry : order) {
            // Bit 0 decides between the player and a monster; entry >> 1 recovers the monster
            // index stored by sortedDrawOrder.
            if ((entry & 0x01) == 1) {
                session.player.drawPlayer(g);
            } else {
                world.monsters[entry >> 1].render(g);
            }
        }
    }

    // ========================================================
    //  Message screen and splash image loading
    // ========================================================

    /** Black screen with a caption at the bottom; shown while loading and between levels. */
    public final void drawMessage(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        String levelText = getText(36) + " " + levelName;
        drawOutlinedString(g, levelText,
                screenWidth >> 1, screenHeight - font.getHeight() - 1,
                Graphics.HCENTER | Graphics.TOP, 0xffFFFF);
    }

    /** Load a splash image and advance the splash phase */
    public final void loadSplash(int resourceIndex) {
        try {
            splash = LockNLoadROW.instance.loadImage(resourceIndex);
        } catch (Exception e) {
        }

        // The timer restarts even if the image fails to load, so the splash still ends after 400
        // ms.
        splashStartTime = System.currentTimeMillis();
        splashPhase++;
    }

    /**
     * Checks level events: the level intro message, reaching the exit,
     * the closing message and the last level's special handling.
     */
    public final void checkLevelEvents() {
        // Show the level intro text once its delay has passed
        if (!world.bossDead && showMessage) {
            long now = System.currentTimeMillis();
            // messageUntil is a deadline; the intro text appears once the current time reaches it,
            // about 2000 ms after the level starts.
            long elapsed = now - messageUntil;
            if (elapsed >= 0) {
                showMessage(getText(
                        (63 + level)));
                showMessage = false;
            }
        }

        // Level exit: player stepped onto the 2x2 exit area
        int tx = session.player.tileX;
        int ty = session.player.tileY;
        int dx = world.exitTile[0];
        int dy = world.exitTile[1];
        // The exit covers the 2x2 tiles from exitTile to exitTile + 1 in both axes; any of the
        // four triggers it.
        if (tx >= dx && tx <= dx + 1 && ty >= dy && ty <= dy + 1) {
            // Levels are numbered 0 to 9; reaching the exit of level 9 ends the game instead of
            // advancing.
            if (level < 9) {
                // Advance to the next level's screen
                state = STATE_BRIEF;
                introShown = false;
                ++level;
                // Reaching a level only raises the highest unlocked level, so it is set after the
                // increment and never lowered.
                unlockedLevels = Math.max(unlockedLevels, level);
                levelName = getText(83) + " " + (level + 1);
            } else {
                // Exit of the last level: end of the game
                state = STATE_ENDGAME;
                introShown = false;
                levelName = "";
                playing = false;
                waiting = false;
            }
        }

        // waiting is set by the branch below when the closing message is shown, so the next frame
        // after the message closes saves and returns to the menu.
        if (waiting) {
            // The closing message was dismissed; save and return to menu
            playing = false;
            saveData.readFromGame();
            saveData.save();
            showMenu();
        } else if (session.player.mode == 2 && session.player.phase == 4) {
            showMessage(getText(61));
            waiting = true;
            session.player.grounded = true;
        }

        // Last level: message once the boss is dead
        if (level == 9 && world.bossDead && showMessage) {
            showMessage(getText(73));
            showMessage = false;
        }

        if (level == 9) {
            world.updateBoss();
        }
    }

    /** Switch to the menu screen */
    public final void showMenu() {
        if (menu == null) {
            menu = new MenuScreen();
            menu.computeLayout();
        }
        // Main menu; cursor on the first entry while a game is running, else on the second
        menu.screen = 0;
        int cursor = 0;
        // The cursor rests on entry 0 while a game is running and on entry 1 otherwise.
        if (!playing) {
            cursor = 1;
        }
        menu.cursor = cursor;
        state = STATE_MENU;
    }

    // ========================================================
    //  HUD / Gauge system
    // ========================================================

    /** Load the HUD pieces, weapon icons and gauge images. */
    public final void loadHud() {
        try {
            hudLeft = LockNLoadROW.instance.loadImage(0x1d);
            hudRight =LockNLoadROW.instance.loadImage(0x1e);

            // The left piece sits at the bottom of the screen
            hudLeftY = screenHeight - hudLeft.getHeight();

            for (int i = 0; i < 4; i++) {
                weaponImages[i][0] = LockNLoadROW.instance.loadImage(0x1f + i);
                weaponX[i] = hudLeftX + weaponIconOffsets[i][0];
                weaponY[i] = hudLeftY + weaponIconOffsets[i][1];
            }

            // Active weapon icons
            for (int i = 0; i < 4; i++) {
                weaponImages[i][1] = LockNLoadROW.instance.loadImage(0x2b + i);
            }

            // Gauge fill images
            for (int i = 0; i < 5; i++) {
                gaugeImages[i] = LockNLoadROW.instance.loadImage(35+i );
            }
        } catch (Exception e) {
        }
        System.gc();
    }

    /**
     * Draws the HUD pieces, the current weapon's icon, the five gauges
     * and the icons of collected pickups.
     */
    public final void drawHud(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(hudLeft,hudLeftX ,hudLeftY, Graphics.TOP | Graphics.LEFT);
        g.drawImage(hudRight, hudRightX, hudRightY, Graphics.TOP | Graphics.LEFT);
        // Only the selected weapon's icon is drawn, and only if it has ammo
        for (int i = 0; i < 4; i++) {
            // 0 means no ammo, 1 means the selected weapon, 2 means an unselected weapon with
            // ammo; only state 1 is drawn.
            int iconState = 2;
            if (session.player.ammo[i] == 0)
                iconState = 0;
            else if (
                session.player.weapon == i)
                iconState = 1;

            if(!(iconState
                    == 2 || iconState == 0)) g.drawImage(weaponImages[i][iconState], weaponX[i], weaponY[i], Graphics.TOP | Graphics.LEFT);
        }

        // Five gauges, each clipped to show its fill level from the bottom (max 21 px)
        for (int i = 0; i < 5; i++) {
            Image gauge = gaugeImages[i];
            int gaugeY = 4 + hudRightY;
            // The gauge image is drawn at full size, but the clip leaves only its bottom
            // gaugeLevels[i] rows; level 10 reveals rows 11 to 20.
            int top = 21 - gaugeLevels[i];
            g.setClip(gaugeX[i], gaugeY + top, gauge.getWidth(), gaugeLevels[i]);
            g.drawImage(gauge,gaugeX[i] , gaugeY, Graphics.TOP | Graphics.LEFT);
        }
        // The clip is restored so that later drawing is not cut to the last gauge.
        g.setClip(0, 0, screenWidth, screenHeight);

        // Collected pickup icons, right to left along the top
        for (int i = 0; i < 3; i++) {
            if (session.player.collected[i]) {
                world.pickupIcon.setFrameAt(i + 7, 0);
                // Icons are 16 px apart and 4 px from the right edge; slot 0 is at x = width - 20.
                world.pickupIcon.setPosition(screenWidth - ((i+1)<<4) - 4, 6 +hudRightY);
                world.pickupIcon.paint(g);
            }
        }
    }


    public final void updateProgressGauge() {
        // Health 0 to 100 maps to 0 to 21 px of gauge fill; health 50 gives 50 * 21 / 100 = 10 px.
        gaugeLevels[0] = (byte) (session.player.health * 21 / 100);
    }

    public final void setTimeGauge(int value, int max) {
        // Fill is value * 21 / max, so max must not be zero; with 30 of 60 it is 10 px.
        gaugeLevels[4] = (byte) (value * 21 / max);
    }

    public final void setAmmoGauge(int value) {
        // Values from 0 to 20 map to 0 to 21 px; larger values overfill the gauge.
        gaugeLevels[3] = (byte) (value * 21 / 20);
    }

    public final void setHealthGauge(int value) {
        // Values from 0 to 25 map to 0 to 21 px.
        gaugeLevels[1] = (byte) (value * 21 / 25);
    }

    public final void setShieldGauge(int value) {
        // Shield 0 to 50 maps to 0 to 21 px; shield 25 gives 10 px.
        gaugeLevels[2] = (byte) (value * 21 / 50);
    }

    /**
     * Sound on/off toggle.
     */
    public final void toggleSound() {
        sfxOn = !sfxOn;
    }



    // ========================================================
    //  Flags
    // ========================================================



    /** Marks the canvas as ready; called from the constructor. */
    public final void markReady() {
        ready = true;
    }

    /**
     * Flips vibrationOn once the canvas is ready.
     */
    public final void toggleVibration() {
        if (ready) {
            vibrationOn = !vibrationOn;
        }
    }

    // ========================================================
    //  Inner class: sound playback
    // ========================================================
    final class SoundPlayer {
        private Player[] players;
        private Player current;
        private int currentIndex;

        SoundPlayer() {
            players = new Player[7];
        }

        public final void load() {
            try {
                for (int i = 0; i < 7; i++) {
                    if (SOUND_PATHS[i] != null) {
                        System.out.println("Creating " + SOUND_PATHS[i]);
                        InputStream is = getClass().getResourceAsStream(SOUND_PATHS[i]);
                        players[i] = Manager.createPlayer(is, "audio/x-wav");
                        players[i].realize();
                        players[i].prefetch();
                        System.out.println("created " + SOUND_PATHS[i]);
                    }
                }
            } catch (Exception e) {
            }
        }

        /**
         * Play a sound by index unless sound is off or another one is playing
         */
        public final void play(int n) {
            System.out.println("n = " + n);
            if (!sfxOn) return;
            if (current != null ) {
                // While a sound is playing, new requests are dropped instead of interrupting it.
                if(current.getState() == Player.STARTED) return;
            }
            try {
                current = players[n];
                if (current != null) {
                    // currentIndex changes only when a sound actually starts, so it keeps the last
                    // started index even after stop().
                    currentIndex = n;
                    current.start();
                }
            } catch (Exception ex) {
                System.out.println(ex.getMessage());
            }
        }

        public final void stop() {
            if (current != null) {
                try {
                    current.stop();
                } catch (Exception e) {
                }
            }
            current = null;
        }

        public final int currentIndex() {
            return currentIndex;
        }
    }

    // ========================================================
    //  Inner class: FPS counter
    // ========================================================
    static class FpsCounter {
        long lastTime = 0;
        int frames = 0;
        int fps = frames;

        FpsCounter() {

        }

        /** Tick the counter once per paint frame. */
        public final void tick() {
            long now = System.currentTimeMillis();
            long elapsed = now - lastTime;
            // fps holds the frames counted in the last full second; the frame that closes a second
            // is not counted.
            if (elapsed >= 1000) {
                lastTime = now;
                fps = this.frames;
                frames = 0;
            } else {
                frames++;
            }
        }

    }
}
