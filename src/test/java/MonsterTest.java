/*
 * These tests drive the running game through its canvas to check monsters and pickups. The walker
 * test covers patrol, shooting the shield before health, death, the explosion sound and the timed
 * respawn that a frozen world holds back. It also builds a monster from a hand-written byte stream
 * to check a short path leg. Other tests check item pickup, gauges and the card icon, and the boss
 * fight from hit and shake to the death message and the last exit. All of them share one canvas
 * started once with the in-memory record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** Walkers, items and the last level's boss, with their sounds. */
public class MonsterTest extends GameTestBase {

    @BeforeClass
    public static void start() throws Exception {
        startGame("memory");
    }

    @Test
    public void walkerPatrolsShootsDiesAndComesBack() throws Exception {
        Player p = play(0);
        GameWorld w = canvas.world;
        // The walker is picked by its position in the monster array, so reordering a level's
        // monsters changes which one is tested.
        Monster tank = w.monsters[w.monsters.length - 2];
        frames(5);
        assertTrue("patrolling", tank.worldX > 32);
        assertEquals(144, tank.worldY);
        // Setting prevX and prevY together with the position keeps the move from being treated as
        // a walk between the old and new places.
        ui(() -> {
            p.worldX = p.prevX = tank.worldX + 8;
            p.worldY = p.prevY = 200;
            p.shield = 10;
            w.centerOn(p.worldX, p.worldY);
        });
        waitFor(() -> p.shield == 0);
        assertEquals("turned to the player", 4, tank.facing);
        // With 10 shield the player's health is still 100 when the shield reaches 0, so damage
        // drains the shield before any health.
        assertEquals("the shield went first", 100, p.health);
        waitFor(() -> p.health < 100);

        ui(() -> {
            tank.health = 10;
            p.facing = 0;
        });
        // Fire mode 1 spends one round for each press, as the ammo count in PlayTest shows.
        canvas.fireMode = 1;
        press(FIRE);
        waitFor(() -> tank.health == 0);
        // One frame passes before the sound is read, so the explosion has started by the time of
        // the check.
        frames(1);
        assertEquals("the explosion", 4, canvas.sound.currentIndex());
        assertNotNull(tank.overlay);
        int x = tank.worldX;
        frames(5);
        assertEquals("dead walkers stay", x, tank.worldX);
        // Freezing the world and moving the last hit back a minute happen in one ui call, so no
        // frame can respawn the walker in between.
        ui(() -> {
            w.frozen = true;
            tank.lastHitTime -= 60000;
        });
        frames(2);
        assertEquals("none comes back while the world is frozen", 0, tank.health);
        w.frozen = false;
        frames(2);
        // Once the world thaws, the walker that has waited more than a minute comes back at full
        // health.
        assertEquals(100, tank.health);

        // A path leg shorter than one step of 16 px still reaches its waypoint
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(40); out.writeInt(40); out.writeInt(16); out.writeInt(16);
        out.writeByte(2); out.writeShort(48); out.writeShort(40); out.writeShort(40); out.writeShort(40);
        out.writeByte(0); out.writeByte(Monster.TYPE_TANK);
        // The stream holds the same fields in the same order as a level's monster record, so the
        // loading constructor is tested directly.
        Monster m = new Monster(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        ui(() -> {
            // The loop stops after 16 updates, so a walker that never lands exactly on x 48 fails
            // the assertion instead of looping forever.
            for (int i = 0; i < 16 && m.worldX != 48; i++) {
                m.updateAI();
            }
        });
        assertEquals(48, m.worldX);
    }

    @Test
    public void walkingOntoItemsTakesThem() throws Exception {
        Player p = play(1);
        p.health = 50;
        p.ammo[0] = 20;
        put(p, 10, 2);
        walk(RIGHT, () -> p.worldX > 13 * 16);
        // The pickup would go past 25 rounds but stops there, so 25 is the rifle's full load.
        assertEquals("the rifle ammo, to its full", 25, p.ammo[0]);
        put(p, 18, 2);
        walk(RIGHT, () -> p.worldX > 21 * 16);
        assertEquals(75, p.health);
        // Gauges are 21 steps tall and scaled to their full value: 75 health out of 100 gives 1575
        // / 100 = 15 steps.
        assertEquals(75 * 21 / 100, canvas.gaugeLevels[0]);
        assertEquals(5, canvas.sound.currentIndex());
        // Before the red card is taken its icon pixel is not red, so the check that follows shows
        // the pickup drew it.
        assertNotEquals(0xff0000, pixel(GameCanvas.screenWidth - 12, 14));
        put(p, 4, 9);
        assertTrue(p.collected[0]);
        assertEquals("the red card's icon", 0xff0000, pixel(GameCanvas.screenWidth - 12, 14));
    }

    @Test
    public void bossFiresShakesAndItsDeathIsTold() throws Exception {
        Player p = play(9);
        GameWorld w = canvas.world;
        assertTrue(p.collected[0] && p.collected[1] && !p.collected[2]);
        Monster boss = w.monsters[0];
        // The loop keeps the last monster of the boss type and falls back to the first one if no
        // boss is found.
        for (int i = 0; i < w.monsters.length; i++) {
            boss = w.monsters[i].type == Monster.TYPE_BOSS ? w.monsters[i] : boss;
        }
        assertEquals(500, boss.health);
        put(p, 14, 13);
        ui(() -> p.facing = 0);
        waitFor(() -> p.health < 100);
        canvas.fireMode = 1;
        press(FIRE);
        // A hit on the boss sets the shared screen shake, and ten frames later it is 0 again.
        waitFor(() -> GameWorld.shake != 0);
        assertEquals(500 - GameWorld.SHOT_DAMAGE[0], boss.health);
        frames(10);
        assertEquals(0, GameWorld.shake);
        assertEquals("the health bar", 0x00ff00, pixel(boss.screenX + 2, boss.screenY - 31));

        // At 5 health the next shot kills the boss, whatever damage the weapon does.
        boss.health = 5;
        frames(4);
        press(FIRE);
        waitForState(GameCanvas.STATE_INFO);
        assertTrue(w.bossDead && w.frozen);
        assertEquals(4, canvas.sound.currentIndex());
        press(FIRE);
        frames(2);
        // A second press does not bring the message back, so the boss's death is told only once.
        assertEquals("told once", GameCanvas.STATE_PLAYING, canvas.state);
        assertNotEquals(0, w.exitTile[0]);
        put(p, w.exitTile[0], w.exitTile[1]);
        // The exit of the last level leads to the main menu instead of another level.
        waitForState(GameCanvas.STATE_MENU);
        assertEquals(0, canvas.menu.screen);
    }
}
