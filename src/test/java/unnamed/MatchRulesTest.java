/*
 * Tests match rules directly on the game's shared static state. It covers ball contacts, cushions
 * and pockets in Physics.collide, the time of the next event, ShotController's one-time load
 * steps, Projection3D's camera projection, and pocket finding from an aim point. Before each test
 * only balls 0 and 1 are left in play: ball 0 at rest at the origin, ball 1 at rest 100 down the y
 * axis. Every other ball carries flags 0x04. Since GameState is static, each test relies on this
 * reset, not on test order.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The rules a match rests on, on the game's own classes. */
public class MatchRulesTest {
    /**
     * The game's own static array, so every change here changes the game's balls.
     */
    private final Ball[] balls = GameState.balls;

    @Before
    public void onlyBallsZeroAndOneOnTheTable() {
        for (Ball ball : balls) {
            ball.stop();
            // 0x04 is the flags value a potted ball ends with in the first test, so the other
            // balls count as off the table.
            ball.flags = 0x04;
        }
        balls[0].flags = 0;
        balls[1].flags = 0;
        balls[0].position.set(0F, 0F, 0F);
        balls[1].position.set(0F, -100F, 0F);
        // Resetting eventCount puts each test's first event at index 0 of eventData and
        // eventTimes.
        GameState.eventCount = 0;
    }

    /**
     * Gives the ball a flat velocity and sets moving to 1.
     */
    private static void roll(Ball ball, float vx, float vy) {
        ball.velocity.set(vx, vy, 0F);
        ball.moving = 1;
    }

    @Test
    public void contactsExchangeSpeedsBounceOffCushionsAndPot() {
        // balls touching head on: the moving one stops, the other takes its speed
        balls[1].position.set(2 * Ball.RADIUS, 0F, 0F);
        roll(balls[0], 20F, 0F);
        Physics.collide(balls, 0F, 0F);
        assertEquals(0F, balls[0].velocity.x, 1e-4F);
        assertEquals(20F, balls[1].velocity.x, 1e-4F);
        // The event word holds SOUND_BALL in its low byte and 2 shifted up by 8 bits.
        assertEquals(Physics.SOUND_BALL | 2 << 8, GameState.eventData[0]);

        // a cushion sends it back, slower
        balls[1].position.set(GameState.HALF_WIDTH - Ball.RADIUS, 50F, 0F);
        // At the right cushion, speed 20 comes back as -16, so 0.8 of it is kept. The event is
        // stamped with the time 1 passed to collide.
        Physics.collide(balls, 1F, 0F);
        assertEquals(-16F, balls[1].velocity.x, 1e-4F);
        assertEquals(Physics.SOUND_CUSHION, GameState.eventData[1] & 0xff);
        assertEquals(1F, GameState.eventTimes[1], 0F);

        // near the right middle pocket it drops in and falls below the table
        balls[1].position.set(GameState.HALF_WIDTH - Ball.RADIUS, 5F, 0F);
        // At y = 5 the right side is within the middle pocket: flags become 0x04 and event 2 is
        // the pocket sound.
        Physics.collide(balls, 2F, 0F);
        assertEquals(0x04, balls[1].flags);
        assertEquals(Physics.SOUND_POCKET, GameState.eventData[2] & 0xff);
        // advance returns nonzero while the ball is still falling, and the loop runs until it
        // settles below the table.
        while (balls[1].advance(1F) != 0) {
        }
        assertTrue(balls[1].position.z >= 13.28125F);
    }

    @Test
    public void theNextContactIsAlwaysAheadOfTheClock() {
        roll(balls[0], 0F, -10F);
        // endTime adds the closing time to the sum of the two time arguments, 3 + 0.5.
        Physics.collide(balls, 3F, 0.5F);
        // 100 apart, 2 radii to close at 10 a unit
        assertEquals(3.5F + (100F - 2 * Ball.RADIUS) / 10F, Physics.endTime(), 1e-3F);
        // a contact a hair away still moves the clock on
        balls[1].position.set(0F, -2 * Ball.RADIUS - 0.011F, 0F);
        // A gap of 0.011 at speed 100 closes in 0.00011, which is less than MIN_STEP, so the clock
        // moves on by MIN_STEP instead.
        roll(balls[0], 0F, -100F);
        Physics.collide(balls, 4F, 0F);
        assertEquals(4F + Physics.MIN_STEP, Physics.endTime(), 1e-5F);
        balls[0].stop();
        balls[1].stop();
        Physics.collide(balls, 5F, 0F);
        // With nothing moving there is no next contact, and endTime is Float.MAX_VALUE.
        assertEquals(Float.MAX_VALUE, Physics.endTime(), 0F);
    }

    @Test
    public void loadStepsRunOnceAndTheRackIsHandedOn() {
        // 0xDD has six bits set, and six steps are queued.
        assertEquals(6, ShotController.queueFlags(0xDD));
        int calls = 1;
        // processFlags is called until it returns true.
        while (!ShotController.processFlags()) {
            calls++;
        }
        assertEquals(6, calls);
        // The load hands the shared ball array to ShotController and places the cue ball on
        // CUE_SPOT_Y.
        assertSame(GameState.balls, ShotController.balls);
        assertEquals(GameState.CUE_SPOT_Y, GameState.cueBall.position.y, 0F);
        // Queueing the same flags again queues nothing, so those steps run only once.
        assertEquals(0, ShotController.queueFlags(0xDD));
        // the player model is queued again whenever it is shown
        assertEquals(1, ShotController.queueFlags(0x40000000));
        assertFalse(ShotController.processFlags());
        // The single queued step finishes on the second call.
        assertTrue(ShotController.processFlags());
    }

    @Test
    public void theCameraAboveTheTableProjectsItAroundTheScreenCentre() {
        // A 240 by 320 view, whose centre 120, 160 is passed to each projectToScreen call.
        GameState.viewWidth = 240;
        GameState.viewHeight = 320;
        Projection3D.setupCamera(javax.microedition.m3g.Graphics3D.getInstance());
        Projection3D.setCuePose(new Vec4(), new Vec4(180F, 0F, 0F), 560F);
        ScreenPoint at = new ScreenPoint();
        // The point below the camera projects exactly onto the centre given.
        Projection3D.projectToScreen(new Vec4(), at, 120, 160);
        assertEquals(120, at.x);
        assertEquals(160, at.y);
        // 100 along y, 560 below the camera with a 60 degree view: lower on the screen
        Projection3D.projectToScreen(new Vec4(0F, 100F, 0F), at, 120, 160);
        // tan 30° ≈ 0.577 and 560 × 0.577 ≈ 323.3. Then 100 / 323.3 ≈ 0.309, and × 160 ≈ 49.5, so
        // y ≈ 209.5.
        assertEquals(160 + 100 / (560 * Math.tan(Math.PI / 6)) * 160, at.y, 1.0);
        assertEquals(560F, Projection3D.distanceToCue(new Vec4()), 1e-3F);
        // (100, 200) is in view, allowing a ball-radius margin; (0, 1000) is outside it.
        assertTrue(Projection3D.isOnScreen(new Vec4(100F, 200F, 0F), Ball.RADIUS, 120, 160));
        assertFalse(Projection3D.isOnScreen(new Vec4(0F, 1000F, 0F), Ball.RADIUS, 120, 160));
    }

    @Test
    public void findBestShotFindsThePocketTheAimLinesUpWith() {
        Vec4.initPool();
        Vec4 aim = new Vec4(GameState.HALF_WIDTH, GameState.HALF_LENGTH, 0F);
        // Aiming from the centre at the corner point (HALF_WIDTH, HALF_LENGTH) picks pocket 5.
        assertEquals(5, ShotController.findBestShot(new Vec4(), aim));
        aim.set(GameState.HALF_WIDTH, GameState.HALF_LENGTH - 40F, 0F);
        // 40 short of that corner no pocket lines up, and -1 comes back.
        assertEquals(-1, ShotController.findBestShot(new Vec4(), aim));
    }
}
