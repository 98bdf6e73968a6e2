/*
 * Drives the game's menus in MicroEmulator and asserts the screen, cursor, row labels and option
 * flags after each key. The tests run in name order on one shared canvas, so each later test
 * starts from the menu state the earlier ones leave: c ends on the main screen with the cursor on
 * 3, and d's first UP moves it to 2, the options row. The class setup also samples the splash
 * screens while the MIDlet starts up.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start, main menu, help, options, level select and the menu sound. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameTestBase {

    // The splash screens as painted: the corner's colour of the first and the second
    static int firstSplash = -1, secondSplash = -1;

    /**
     * Polls by hand instead of using startGame, so that it can read a corner pixel while each
     * splash is showing. A corner read while canvas.world is still null counts as the first
     * splash, and any later one as the second.
     */
    @BeforeClass
    public static void start() throws Exception {
        org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "LockNLoadROW" });
        while (LockNLoadROW.instance == null || LockNLoadROW.instance.canvas.state != GameCanvas.STATE_MENU) {
            if (LockNLoadROW.instance != null && LockNLoadROW.instance.canvas.state == GameCanvas.STATE_SPLASH) {
                canvas = LockNLoadROW.instance.canvas;
                int corner = pixel(2, 2);
                if (canvas.world == null) {
                    firstSplash = corner;
                } else if (canvas.state == GameCanvas.STATE_SPLASH) {
                    secondSplash = corner;
                }
            }
            Thread.sleep(20);
        }
        canvas = LockNLoadROW.instance.canvas;
    }

    static MenuScreen menu() {
        return canvas.menu;
    }

    /**
     * menuItems holds text ids by screen and row, and getText turns them into the labels the
     * player sees.
     */
    static String label(int screen, int row) throws Exception {
        Field items = MenuScreen.class.getDeclaredField("menuItems");
        items.setAccessible(true);
        return canvas.getText(((byte[][]) items.get(menu()))[screen][row]);
    }

    @Test
    public void a_startShowsBothSplashesThenTheMenu() throws Exception {
        assertEquals(0xffffff, firstSplash);
        assertEquals(0x000000, secondSplash);
        assertEquals(GameCanvas.STATE_MENU, canvas.state);
        assertEquals(0, menu().screen);
        assertEquals("no saved game: the cursor is on New Game", 1, menu().cursor);
    }

    /**
     * With no saved game the resume row is hidden. So UP from New Game (row 1) wraps to row 4, and
     * DOWN from 4 wraps back to 1 rather than to 0.
     */
    @Test
    public void b_cursorWrapsAndSkipsHiddenResume() throws Exception {
        press(UP);
        assertEquals(4, menu().cursor);
        press(DOWN);
        assertEquals(1, menu().cursor);
        press(DOWN, DOWN);
        assertEquals(3, menu().cursor);
        press(UP, UP);
        assertEquals(1, menu().cursor);
    }

    /**
     * Forty DOWN presses are enough to reach the end of the help text, so one more press must
     * leave the cursor where it is.
     */
    @Test
    public void c_helpScrollsAndStopsAtItsEnds() throws Exception {
        press(DOWN, DOWN, FIRE);
        assertEquals(6, menu().screen);
        frames(2);
        press(UP);
        assertEquals(0, menu().cursor);
        for (int i = 0; i < 40; i++) {
            press(DOWN);
        }
        int last = menu().cursor;
        assertTrue(last > 0);
        press(DOWN);
        assertEquals(last, menu().cursor);
        press(BACK);
        assertEquals(0, menu().screen);
        assertEquals(3, menu().cursor);
    }

    /**
     * The options screen opens on Back, so each UP and FIRE toggles the next row up: fire rate at
     * row 3, vibration at row 2, sound at row 1. Sound is toggled twice and ends on.
     */
    @Test
    public void d_optionsToggleWithTheirLabels() throws Exception {
        press(UP, FIRE);
        assertEquals(2, menu().screen);
        assertEquals("Back", label(2, menu().cursor));
        press(UP, FIRE);
        assertEquals(1, canvas.fireMode);
        assertEquals("Fire rate SEMI", label(2, 3));
        press(UP, FIRE);
        assertFalse(canvas.vibrationOn);
        assertEquals("Vibra OFF", label(2, 2));
        press(UP, FIRE);
        assertFalse(canvas.sfxOn);
        assertEquals("Sound OFF", label(2, 1));
        press(FIRE);
        assertTrue(canvas.sfxOn);
        assertEquals("Sound ON", label(2, 1));
        press(DOWN, DOWN, DOWN, FIRE);
        assertEquals("back to the main menu", 0, menu().screen);
        assertEquals(2, menu().cursor);
    }

    /**
     * The confirmation opens on No, so FIRE alone keeps the five unlocked levels. The second pass
     * moves UP to Yes before pressing FIRE.
     */
    @Test
    public void e_resetLevelsAsksAndYesLocksThem() throws Exception {
        canvas.unlockedLevels = 5;
        press(FIRE, DOWN, FIRE);
        assertEquals(5, menu().screen);
        assertEquals("No", label(5, menu().cursor));
        press(FIRE);
        assertEquals(5, canvas.unlockedLevels);
        assertEquals("No returns to the main menu", 0, menu().screen);
        press(FIRE, DOWN, FIRE, UP, FIRE);
        assertEquals(0, canvas.unlockedLevels);
        assertEquals(0, menu().screen);
    }

    /**
     * The menu key sound has index 6. With sfxOn false, play(0) leaves the index at 6, which shows
     * that the call is ignored. The final UP puts the cursor back for the next test.
     */
    @Test
    public void f_menuKeysPlayTheirSoundOnlyWhileSoundIsOn() throws Exception {
        canvas.sound.play(0);
        frames(3);
        press(DOWN);
        assertEquals(6, canvas.sound.currentIndex());
        canvas.sfxOn = false;
        canvas.sound.play(0);
        frames(3);
        assertEquals(6, canvas.sound.currentIndex());
        canvas.sfxOn = true;
        press(UP);
    }

    @Test
    public void g_levelSelectLocksAndDifficultyStartsTheLevel() throws Exception {
        canvas.unlockedLevels = 1;
        press(UP, FIRE);
        assertEquals(1, menu().screen);
        press(UP, RIGHT);
        assertEquals("Unknown threat", label(1, 0));
        press(BACK, FIRE, UP);
        assertEquals("entered again on the first level", "The first steps", label(1, 0));
        // Level 3 is beyond the one unlocked level, so FIRE stays on screen 1. LEFT then picks the
        // second entry, which is canvas.level 1 because levels count from zero.
        press(RIGHT, RIGHT, FIRE);
        assertEquals("level 3 is locked", 1, menu().screen);
        press(LEFT, FIRE);
        assertEquals(4, menu().screen);
        press(RIGHT, RIGHT, RIGHT);
        assertEquals("Nightmare.", label(4, 0));
        press(LEFT, FIRE);
        waitForState(GameCanvas.STATE_PLAYING);
        assertEquals(1, canvas.level);
        assertEquals(1, canvas.difficulty);
        assertEquals(canvas.world.startX, canvas.session.player.worldX);
    }
}
