/*
 * These tests check play on the shared canvas: walking, scrolling, diagonal moves and strafing,
 * firing for each weapon and fire mode, doors locked by cards, fog, level exits and death. Each
 * test starts a level with play, moves by simulated keys or by put, and reads the player, world
 * and canvas fields directly. Since one canvas serves the whole class, a test that changes a
 * shared setting such as the fire mode sets it back before it ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Walking, firing, doors, fog, the next level and death. */
public class PlayTest extends GameTestBase {

    @BeforeClass
    public static void start() throws Exception {
        startGame("memory");
    }

    @Test
    public void walkStopsAtWallsScrollsAndStrafes() throws Exception {
        Player p = play(0);
        // Holding right for 15 frames walks into the wall, and the player stops with its right
        // side left of the wall's first pixel at column 8, or 128.
        hold(RIGHT, 15);
        assertEquals(2, p.facing);
        assertTrue("stopped by the wall at column 8", p.worldX > 100 && p.worldX + 6 < 8 * 16);
        put(p, 2, 5);
        walk(RIGHT, () -> canvas.world.scrollX > 0);
        // A hold followed by two single taps checks that short presses scroll the view too,
        // leaving the player more than 40 px from the right edge.
        hold(RIGHT, 3);
        hold(RIGHT, 1);
        hold(RIGHT, 1);
        assertTrue(canvas.world.scrollX > 0);
        assertTrue("taps keep the player in view", p.screenX < GameCanvas.screenWidth - 40);
        int x = p.worldX, y = p.worldY;
        // The key 9 moves down and right at once, turning the player to facing 3.
        hold('9', 3);
        assertEquals(3, p.facing);
        assertTrue(p.worldX > x && p.worldY > y);
        y = p.worldY;
        // The star key moves up while the facing stays 3, which is strafing.
        hold('*', 3);
        assertEquals("strafing keeps the facing", 3, p.facing);
        assertTrue(p.worldY < y);
        // Frames at least 62 ms apart give at most 1000 / 62, that is 16, frames a second.
        assertTrue("frames at least 62 ms apart", canvas.fpsCounter.fps <= 16);
    }

    /**
     * The timeout makes a text wrap that never ends fail the test instead of hanging the run.
     */
    @Test(timeout = 20000)
    public void introTextShowsAfterTwoSecondsAndFireDismissesIt() throws Exception {
        // A message whose word after a space is wider than the box is wrapped, not looped on
        String text = "Go WWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWW";
        // Joining the wrapped lines gives the same text back, so no character is dropped or
        // repeated when the long word is cut.
        assertEquals("a word wider than the box is cut", text,
                String.join("", GameCanvas.wrapText(text, GameCanvas.screenWidth - 16, canvas.font)));
        ui(() -> {
            canvas.showMenu();
            canvas.startLevel(0, (byte) 0);
        });
        // After 20 frames the level is still being played, and the intro message comes only after
        // its two-second wait.
        frames(20);
        assertEquals(GameCanvas.STATE_PLAYING, canvas.state);
        waitForState(GameCanvas.STATE_INFO);
        press(FIRE);
        frames(2);
        assertEquals(GameCanvas.STATE_PLAYING, canvas.state);
    }

    @Test
    public void fireCostsAmmoByTheRateAndChangesWeapon() throws Exception {
        Player p = play(0);
        canvas.fireMode = 1;
        put(p, 13, 12);
        press(FIRE);
        frames(1);
        assertEquals(24, p.ammo[0]);
        // The rifle gauge has 21 steps for 25 rounds, so 24 rounds give 504 / 25 = 20 steps.
        assertEquals(24 * 21 / 25, canvas.gaugeLevels[4]);
        assertEquals("the shot flies up, the player's facing", 1, canvas.session.shots.size());
        // The shot array is kept after it leaves the list, so its last y still shows where it
        // stopped.
        int[] shot = (int[]) canvas.session.shots.elementAt(0);
        assertTrue(shot[3] < p.worldY);
        waitFor(() -> canvas.session.shots.isEmpty());
        // A y between 0 and 16 means the shot stopped in the top row of tiles.
        assertTrue("ended at the wall", shot[3] < 16 && shot[3] > 0);

        p.ammo[2] = 2;
        // The key 0 switches to the sniper, and the 15 frames that follow let its rate allow a
        // first shot.
        hold('0', 2);
        assertEquals(2, p.weapon);
        frames(15);
        press(FIRE);
        frames(1);
        press(FIRE);
        frames(1);
        // Two presses one frame apart spend only one round, since the sniper's rate blocks the
        // second.
        assertEquals("the second press came before the sniper allows", 1, p.ammo[2]);
        assertEquals(2, canvas.sound.currentIndex());
        frames(15);
        press(FIRE);
        frames(15);
        press(FIRE);
        frames(2);
        assertEquals(0, p.ammo[2]);
        // Once the sniper's last round is fired, the weapon falls back to the rifle, which still
        // has ammo.
        assertEquals("an empty weapon changes to one with ammo", 0, p.weapon);
        p.ammo[3] = 50;
        // Key code -8 is the Back arrow.
        hold(-8, 2);
        assertEquals("the Back arrow changes weapon", 3, p.weapon);

        canvas.fireMode = 2;
        press(FIRE);
        frames(10);
        press(FIRE);
        frames(2);
        int left = p.ammo[3];
        // At least four rounds are spent across ten frames of full auto, and the second press
        // stops it, so five more frames use none.
        assertTrue("full auto fires until pressed again", left < 47);
        frames(5);
        assertEquals(left, p.ammo[3]);
        // The fire mode lives on the shared canvas and is set back so later tests start from mode
        // 0.
        canvas.fireMode = 0;
    }

    @Test
    public void doorNeedsItsCardAndOpensWithIt() throws Exception {
        Player p = play(1);
        put(p, 16, 5);
        // The door is the tile in column 16, row 7, and without its card the player stays above
        // row 7.
        hold(DOWN, 6);
        waitForState(GameCanvas.STATE_INFO);
        assertTrue(p.worldY < 7 * 16);
        press(FIRE);
        hold(DOWN, 4);
        assertEquals("told once", GameCanvas.STATE_PLAYING, canvas.state);
        put(p, 13, 6);
        int told = 0;
        // The player walks right to column 18 and back to 13 along row 6, beside the door, and
        // each message shown on the way is counted and dismissed.
        for (int[] leg : new int[][] { { RIGHT, 18 }, { LEFT, 13 } }) {
            while (p.tileX != leg[1]) {
                walk(leg[0], () -> p.tileX == leg[1] || canvas.state == GameCanvas.STATE_INFO);
                if (canvas.state == GameCanvas.STATE_INFO) {
                    told++;
                    press(FIRE);
                    waitForState(GameCanvas.STATE_PLAYING);
                }
            }
        }
        assertEquals("told once along the whole door", 1, told);
        assertTrue("the door blocks", p.worldY < 7 * 16);
        // The red card lies at column 4, row 9.
        put(p, 4, 9);
        assertTrue("the red card is taken", p.collected[0]);
        put(p, 16, 5);
        walk(DOWN, () -> p.worldY > 8 * 16);
        assertEquals("through the open door", GameWorld.FLOOR, canvas.world.grid[7 * canvas.world.width + 16]);
    }

    @Test
    public void fogHidesWhatWasNotSeen() throws Exception {
        Player p = play(0);
        GameWorld w = canvas.world;
        Monster tank = w.monsters[w.monsters.length - 2];
        frames(1);
        int dark = pixel(tank.screenX + 16, tank.screenY + 16);
        // The tile that holds the exit has not been seen yet, while the player's own tile is lit.
        assertEquals(GameWorld.DARK, w.fog[w.exitTile[1] * w.width + w.exitTile[0]]);
        assertEquals(GameWorld.LIT, w.fog[p.tileY * w.width + p.tileX]);
        assertTrue(tank.screenY < GameCanvas.screenHeight);
        // The tank is on screen, but its pixel is black because its tile is still dark.
        assertEquals("the tank is hidden in the dark", 0, dark);
        ui(() -> {
            p.worldX = p.prevX = tank.worldX + 16;
            p.worldY = p.prevY = tank.worldY - 4;
        });
        frames(2);
        // The tile is read after two frames, so it is the one next to the tank that the player
        // stood on.
        int tx = p.tileX, ty = p.tileY;
        assertNotEquals(0, pixel(tank.screenX + 16, tank.screenY + 16));
        put(p, 20, 2);
        // After the player moves away, that tile stays seen instead of going dark again.
        assertEquals("seen before", GameWorld.SEEN, w.fog[ty * w.width + tx]);
    }

    @Test
    public void exitOpensTheNextLevelAndSavesItsUnlock() throws Exception {
        Player p = play(8);
        put(p, canvas.world.exitTile[0], canvas.world.exitTile[1]);
        waitForState(GameCanvas.STATE_PLAYING);
        assertEquals(9, canvas.level);
        assertEquals(9, canvas.unlockedLevels);
        // A fresh SaveData reads the record store, so 9 here shows the unlock was written, not
        // only held in the canvas.
        assertEquals(9, new SaveData().unlockedLevel);
        assertEquals(canvas.world.startX, p.worldX);
        assertTrue("the last level starts with two cards", p.collected[0] && p.collected[1]);
        Player again = play(0);
        put(again, canvas.world.exitTile[0], canvas.world.exitTile[1]);
        waitForState(GameCanvas.STATE_PLAYING);
        assertEquals(1, canvas.level);
        // Exiting level 0 goes on to level 1 but keeps the highest unlock, 9, in the store.
        assertEquals("an earlier level's exit keeps the unlock", 9, new SaveData().unlockedLevel);
    }

    @Test
    public void deathShowsGameOverThenTheMenuWithNothingToResume() throws Exception {
        Player p = play(0);
        put(p, 13, 12);
        canvas.playing = true;
        ui(() -> {
            p.health = 2;
            p.shield = 3;
            // The shot starts 40 px above the player; the player's 3 shield and 2 health are small
            // enough that the shot's damage uses up both.
            canvas.session.spawnShot((byte) 2, (byte) 4, p.worldX, p.worldY - 40, (byte) 0);
        });
        waitFor(() -> p.health == 0);
        assertEquals(0, p.shield);
        assertEquals(2, p.mode);
        waitForState(GameCanvas.STATE_INFO);
        assertEquals(4, p.phase);
        assertTrue(p.grounded);
        press(FIRE);
        waitForState(GameCanvas.STATE_MENU);
        assertFalse(canvas.playing);
        // After the game-over message the store no longer has a game to resume, and the menu
        // cursor is on entry 1.
        assertFalse(new SaveData().gameStarted);
        assertEquals(1, canvas.menu.cursor);
    }
}
