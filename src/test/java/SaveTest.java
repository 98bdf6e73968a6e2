/*
 * These tests check pausing, resuming, saving and restarting, with the record store kept in files
 * under a temporary home folder. The tests run in name order and share state: the first leaves
 * level 2 with the player at column 3, row 5, which the second changes and saves, and the third
 * saves settings and checks that the game outlives two exits. Each exit ends the MIDlet and starts
 * a new one that reads the files back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Pause, resume, exit and the next start, with the record store in files. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest extends GameTestBase {

    @BeforeClass
    public static void start() throws Exception {
        // A new temporary home folder gives every run an empty record store.
        System.setProperty("user.home", Files.createTempDirectory("emulator").toString());
        startGame("file");
    }

    /**
     * FIRE picks the selected menu entry, which is expected to be the exit: the MIDlet instance is
     * then null, and a new start reads the saved data.
     */
    static void exitFromMenu() throws Exception {
        ui(() -> canvas.keyPressed(FIRE));
        assertEquals(null, LockNLoadROW.instance);
        startGame("file");
    }

    @Test
    public void a_pauseReturnsToTheSameGame() throws Exception {
        Player p = play(2);
        put(p, 3, 5);
        hold(BACK, 2);
        assertEquals(GameCanvas.STATE_MENU, canvas.state);
        assertEquals(3, canvas.menu.screen);
        // Holding Back opens the pause menu, screen 3, with the cursor on Continue.
        assertEquals("on Continue", 3, canvas.menu.cursor);
        press(FIRE);
        assertEquals(GameCanvas.STATE_PLAYING, canvas.state);
        hold(BACK, 2);
        // Back pressed in the pause menu returns to the game.
        press(BACK);
        assertEquals(GameCanvas.STATE_PLAYING, canvas.state);
        assertEquals(2, canvas.level);
        // Put placed the player at the middle of column 3, that is 3 * 16 + 8 = 56.
        assertEquals(3 * 16 + 8, p.worldX);

        // The phone pauses the MIDlet and resumes it: the same game goes on
        ui(() -> {
            MIDletAccess app = MIDletBridge.getMIDletAccess(LockNLoadROW.instance);
            app.pauseApp();
            try {
                // startApp may throw a checked exception, so it is rethrown unchecked to fail the
                // test.
                app.startApp();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        frames(2);
        assertEquals(GameCanvas.STATE_PLAYING, canvas.state);
        assertEquals(3 * 16 + 8, p.worldX);
    }

    @Test
    public void b_mainMenuSavesAndResumeRestores() throws Exception {
        Player p = canvas.session.player;
        GameWorld w = canvas.world;
        ui(() -> {
            p.health = 42;
            p.shield = 7;
            p.ammo[1] = 3;
            p.weapon = 1;
            p.collected[2] = true;
            w.monsters[0].hidden = true;
            for (int i = 0; i < w.monsters.length; i++) {
                w.monsters[i].health = w.monsters[i].type > 9 ? 0 : 100;
            }
            canvas.session.dispose();
            // Row 7, column 18 is made floor so the test can show that changes to the map are
            // saved.
            w.grid[7 * w.width + 18] = GameWorld.FLOOR;
            canvas.difficulty = 2;
        });
        hold(BACK, 2);
        // From the pause menu, UP UP FIRE opens the main menu, which saves the game while the game
        // is still open to resume.
        press(UP, UP, FIRE);
        assertTrue(canvas.playing);
        assertEquals(0, canvas.menu.screen);
        assertEquals("on Resume", 0, canvas.menu.cursor);
        // The difficulty is changed after the save, so reading 2 after resume shows it came from
        // the store.
        canvas.difficulty = 0;
        press(FIRE);
        assertEquals(GameCanvas.STATE_PLAYING, canvas.state);
        assertEquals(2, canvas.level);
        assertEquals(2, canvas.difficulty);
        assertEquals(3 * 16 + 8, p.worldX);
        assertEquals(42, p.health);
        assertEquals(7, p.shield);
        assertEquals(3, p.ammo[1]);
        assertEquals(1, p.weapon);
        assertTrue(p.collected[2] && !p.collected[0]);
        assertTrue(w.monsters[0].hidden);
        assertEquals(0, w.monsters[w.monsters.length - 1].health);
        assertEquals(GameWorld.FLOOR, w.grid[7 * w.width + 18]);
        // Column 3, row 5 is the player's tile, so its fog is lit after the resume.
        assertEquals(GameWorld.LIT, w.fog[5 * w.width + 3]);
    }

    @Test
    public void c_exitSavesAndTheNextStartRestores() throws Exception {
        canvas.unlockedLevels = 4;
        hold(BACK, 2);
        // These presses step through the options screen and change settings; after the exit and
        // new start they read back as sound effects off, vibration off and fire mode 1.
        press(UP, FIRE, UP, FIRE, UP, FIRE, UP, FIRE, DOWN, DOWN, DOWN, FIRE);
        assertEquals("options return to the pause menu", 3, canvas.menu.screen);
        press(UP, UP);
        exitFromMenu();
        assertFalse(canvas.sfxOn);
        assertFalse(canvas.vibrationOn);
        assertEquals(1, canvas.fireMode);
        assertEquals(4, canvas.unlockedLevels);
        assertEquals("Resume is offered", 0, canvas.menu.cursor);

        press(UP);
        exitFromMenu();
        press(FIRE);
        // The health of 42 set in the previous test is still there after two exits without a
        // resume.
        assertEquals("the game outlives an exit before it is resumed", 42, canvas.session.player.health);
        assertEquals(2, canvas.level);
    }
}
