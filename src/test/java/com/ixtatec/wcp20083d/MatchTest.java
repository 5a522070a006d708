/*
 * Plays short matches in the headless Host by setting balls and aim through reflection and
 * pressing canvas keys, then checks turn, pot and win results. matchFrom reaches stage 1 of a
 * match from the menus, place sets up a position, and shootAt aims, fires and fast-forwards until
 * the shot ends.
 */
package com.ixtatec.wcp20083d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class MatchTest {
    private static Host matchFrom(String... picks) throws Exception {
        Host host = Host.start(null, null);
        host.set("Settings", "showPlayer", false);
        for (String pick : picks) {
            host.pick(pick);
        }
        host.waitFor(() -> stage(host) == 1);
        return host;
    }

    private static int stage(Host host) {
        try {
            return (Integer) host.engine("stage");
        } catch (Exception e) {
            return -1;
        }
    }

    private static Object ball(Host host, int index) {
        return Array.get(host.get("GameState", "balls"), index);
    }

    private static float field(Object object, String name) throws Exception {
        return object.getClass().getField(name).getFloat(object);
    }

    private static Object position(Host host, int index) throws Exception {
        Object ball = ball(host, index);
        return ball.getClass().getField("position").get(ball);
    }

    private static void place(Host host, int index, float x, float y, float z, int flags) throws Exception {
        Object position = position(host, index);
        position.getClass().getMethod("set", float.class, float.class, float.class).invoke(position, x, y, z);
        Object ball = ball(host, index);
        ball.getClass().getField("flags").setInt(ball, flags);
    }

    /** Aims the cue ball at (x, y), fires, and waits until the shot is over. */
    private static void shootAt(Host host, float x, float y) throws Exception {
        Object cue = position(host, 0);
        // atan2(dx, dy) measures from the +y axis toward +x: a target straight along +x gives 90
        // degrees, 1024 in 4096 units per turn; the mask wraps negatives, so -90 degrees gives
        // -1024 & 0xfff = 3072.
        double degrees = Math.toDegrees(Math.atan2(x - field(cue, "x"), y - field(cue, "y")));
        host.set("GameState", "aimAngle", (int) Math.round(degrees * 4096 / 360) & 0xfff);
        // Holding Fire reaches stage 2 and releasing it stage 4; UP then turns on fastMode, and
        // leaving stage 4 ends the shot.
        host.press(Canvas.FIRE);
        host.waitFor(() -> stage(host) == 2);
        host.releaseKey(Canvas.FIRE);
        host.waitFor(() -> stage(host) == 4);
        host.press(Canvas.UP);
        host.waitFor(() -> host.get("GameState", "fastMode").equals(true));
        host.waitFor(() -> stage(host) != 4);
    }

    @Test
    public void aShotThatPotsNothingPassesTheTurnToTheComputerWhichShoots() throws Exception {
        // Play leads to the opponent list, so picking Rosa starts a match against the computer.
        Host host = matchFrom("English", "Play", "Rosa");
        assertNotNull(host.get("Cue", "table"));
        assertEquals(-111.25F, field(position(host, 1), "y"), 0.01F);
        host.press(Canvas.LEFT);
        // Only waits until the LEFT key has turned the aim below 2000; shootAt then sets the angle
        // itself.
        host.waitFor(() -> (Integer) host.get("GameState", "aimAngle") < 2000);
        host.releaseKey(Canvas.LEFT);

        // along the cue spot's row to the right cushion and back
        shootAt(host, 100F, 111.25F);
        assertTrue((Integer) host.get("GameState", "eventCount") > 0);
        // Nothing was potted, so the turn passes to player 1, the computer in this mode.
        assertEquals(1, host.get("Player", "current"));
        assertEquals(false, host.get("GameState", "fastMode"));
        // the computer lines a pocket up and shoots
        host.waitFor(() -> stage(host) == 4);
        assertTrue((Integer) host.get("GameState", "selection") == -1);
    }

    @Test
    public void aPotKeepsTheTurn() throws Exception {
        Host host = matchFrom("English", "Two players");
        // ball 1 on the line from the cue ball to the right middle pocket
        place(host, 1, 80.3F, 44.5F, 0F, 0);
        shootAt(host, 80.3F, 44.5F);
        // Flags 4 is what the last test gives balls already off the table, so ball 1 counts as
        // potted, and player 0 keeps the turn at stage 1.
        assertEquals(4, (int) ball(host, 1).getClass().getField("flags").getInt(ball(host, 1)));
        assertEquals(0, host.get("Player", "current"));
        assertEquals(1, stage(host));
    }

    @Test
    public void pottingTheLastBallAgainstTheComputerWinsAndEndsTheMatch() throws Exception {
        Host host = matchFrom("English", "Play", "Yuki");
        for (int i = 2; i < 16; i++) {
            // Balls 2 to 15 are set above the table with flags 4, so ball 1 is the last one in
            // play.
            place(host, i, 0F, 0F, 14F, 4);
        }
        place(host, 1, 80.3F, 44.5F, 0F, 0);
        shootAt(host, 80.3F, 44.5F);
        host.waitFor(() -> host.current() instanceof Form);
        assertEquals("Yuki", ((Form) host.current()).getTitle());
        assertEquals(7, host.get("WCP20083D", "requestedState"));
        // The win shows Yuki's screen and records id 5 as beaten.
        assertArrayEquals(new int[] {5}, (int[]) host.get("Resources", "selection"));
    }
}
