/*
 * Checks the MIDlet's lifecycle. The first start creates one game engine and one live game thread
 * and reaches the main list with requestedState 5. A later startApp reuses both objects, and a
 * non-numeric UNITYDEPLOYED does not stop a start. Exit writes pending settings before the MIDlet
 * is destroyed, so a new start on the same store reads them back.
 */
package com.ixtatec.wcp20083d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class StartExitTest {
    @Test
    public void startBuildsOneEngineAndThreadAndShowsTheMainScreen() throws Exception {
        Host host = Host.start(null, null);
        Object engine = host.get("WCP20083D", "gameEngine");
        Thread thread = (Thread) host.get("WCP20083D", "gameThread");
        assertTrue(thread.isAlive());
        host.pick("English");
        host.waitFor(() -> host.current() instanceof List && ((List) host.current()).getString(0).equals("Play"));
        assertEquals(5, host.get("WCP20083D", "requestedState"));

        // the host starts the MIDlet again after a pause
        host.midlet.getClass().getMethod("startApp").invoke(host.midlet);
        // Calling startApp again on a running MIDlet keeps the same engine and thread objects
        // rather than building new ones.
        assertSame(engine, host.get("WCP20083D", "gameEngine"));
        assertSame(thread, host.get("WCP20083D", "gameThread"));

        // a deploy property that is not a number does not stop the start
        Host.start(null, null, "UNITYDEPLOYED: yes").pick("English");
    }

    @Test
    public void exitCommitsTheSettingsAndDestroysTheMidlet() throws Exception {
        Host host = Host.start(null, null);
        host.pick("English");
        // a change marked but not yet written
        host.call("Platform", "prepare", 2);
        // showPlayer is changed in memory only, so only the commit done on Exit can carry false
        // into the store.
        host.set("Settings", "showPlayer", false);
        host.pick("Exit");
        host.waitFor(host::destroyed);
        // Once destroyed, gameEngine is cleared and the game thread runs to its end.
        assertNull(host.get("WCP20083D", "gameEngine"));
        host.waitFor(() -> !((Thread) host.get("WCP20083D", "gameThread")).isAlive());

        // A new Host on the first one's store reads showPlayer back as false, which shows that
        // Exit wrote it.
        Host next = Host.start(host.store, null);
        assertEquals(false, next.get("Settings", "showPlayer"));
    }
}
