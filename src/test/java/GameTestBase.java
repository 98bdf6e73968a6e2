import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator, headless in this JVM, and drives its canvas on the
 * emulator's event thread, between the frames that the MIDlet's own loop paints.
 */
public abstract class GameTestBase {

    /**
     * These are key codes as the canvas gets them: digit keys by their character, BACK as a
     * negative soft-key code.
     */
    static final int FIRE = '5', UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6', BACK = -7;

    interface Check {
        boolean holds();
    }

    static GameCanvas canvas;

    /** Starts the MIDlet, with its record store in memory or in files, and waits for the menu. */
    static void startGame(String rms) throws Exception {
        Headless.main(new String[] { "--usesystemclassloader", "--rms", rms, "LockNLoadROW" });
        waitFor(() -> LockNLoadROW.instance != null && LockNLoadROW.instance.canvas.state == GameCanvas.STATE_MENU);
        canvas = LockNLoadROW.instance.canvas;
    }

    /** Runs the code on the event thread, where keys and frames run, and waits for it. */
    static void ui(Runnable code) throws Exception {
        final boolean[] ran = { false };
        // The lock is held until wait releases it, so the runnable cannot notify before the wait
        // starts.
        synchronized (ran) {
            Display.getDisplay(LockNLoadROW.instance).callSerially(() -> {
                try {
                    code.run();
                } finally {
                    synchronized (ran) {
                        ran[0] = true;
                        ran.notifyAll();
                    }
                }
            });
            while (!ran[0]) {
                // Each wait ends after 5 s at most and the flag is checked again. There is no
                // overall limit here.
                ran.wait(5000);
            }
        }
    }

    /** Keys pressed and released, as a player taps them. */
    static void press(int... keys) throws Exception {
        for (int key : keys) {
            // Press and release are separate calls, so they reach the canvas as separate events.
            ui(() -> canvas.keyPressed(key));
            ui(() -> canvas.keyReleased(key));
        }
    }

    /** Holds a key down while the MIDlet's loop paints about this many frames. */
    static void hold(int key, int n) throws Exception {
        ui(() -> canvas.keyPressed(key));
        frames(n);
        ui(() -> canvas.keyReleased(key));
    }

    /** Holds a key down until the check holds. */
    static void walk(int key, Check until) throws Exception {
        ui(() -> canvas.keyPressed(key));
        waitFor(until);
        ui(() -> canvas.keyReleased(key));
    }

    static void frames(int n) throws Exception {
        // This assumes about 70 ms per frame. The empty call then waits for events already queued.
        Thread.sleep(70L * n);
        ui(() -> { });
    }

    static void waitFor(Check check) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!check.holds()) {
            // The test fails after 10 s.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** Starts a level as the difficulty screen does, and dismisses its intro text. */
    static Player play(int level) throws Exception {
        ui(() -> {
            canvas.showMenu();
            canvas.startLevel(level, (byte) 0);
            canvas.messageUntil = Long.MAX_VALUE;
        });
        return canvas.session.player;
    }

    /** Puts the player on a tile, the camera on him. */
    static void put(Player p, int tx, int ty) throws Exception {
        ui(() -> {
            // This is the same feet point loadLevel gives a start tile: the tile's centre across
            // and 12 px down.
            p.worldX = p.prevX = (tx << 4) + 8;
            p.worldY = p.prevY = (ty << 4) + 12;
            canvas.world.centerOn(p.worldX, p.worldY);
        });
        frames(2);
    }

    // The colour of a screen pixel, after one frame painted
    static int pixel(int x, int y) throws Exception {
        // This paints a frame of its own into an off-screen image, on the event thread like the
        // loop's frames.
        Image shot = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        int[] rgb = new int[1];
        ui(() -> {
            canvas.paint(shot.getGraphics());
            shot.getRGB(rgb, 0, 1, x, y, 1, 1);
        });
        // The alpha byte is dropped.
        return rgb[0] & 0xffffff;
    }

    static void waitForState(int state) throws Exception {
        waitFor(() -> canvas.state == state);
    }
}
