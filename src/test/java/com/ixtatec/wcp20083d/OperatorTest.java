/*
 * Checks, through the Host test driver, how the OPERATORCOMMUNITY property sets
 * WCP20083D.operatorCode, and what the More games entry does. Host.get reads a field by class and
 * field name. pick chooses a menu entry by its label. waitFor polls until its condition holds.
 */
package com.ixtatec.wcp20083d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class OperatorTest {
    @Test
    public void theOperatorCommunitySetsTheCodeUnlessTheBuildIsADemo() throws Exception {
        // IPC gives 354 and SPR gives 331.
        assertEquals(354, Host.start(null, null, "OPERATORCOMMUNITY: IPC").get("WCP20083D", "operatorCode"));
        assertEquals(331, Host.start(null, null, "OPERATORCOMMUNITY: SPR").get("WCP20083D", "operatorCode"));
        // UNITYDEMOMODE: Y keeps the code at 0 even when IPC is set.
        assertEquals(0, Host.start(null, null, "OPERATORCOMMUNITY: IPC", "UNITYDEMOMODE: Y")
                .get("WCP20083D", "operatorCode"));
    }

    @Test
    public void moreGamesEndsTheGameWhenTheCatalogTakesOver() throws Exception {
        Host host = Host.start(null, null);
        // With platformAnswer set, the More games request is followed by the MIDlet being
        // destroyed.
        host.platformAnswer = true;
        // The first screen offers a language choice, and English leads on to the main menu.
        host.pick("English");
        host.pick("More games");
        host.waitFor(host::destroyed);
        // The catalog URL is the only platform request made.
        assertEquals(Collections.singletonList("http://localhost:8765/catalog"), host.platformRequests);
    }

    @Test
    public void moreGamesWaitsPausedUntilThePlayerActsWhenTheCatalogDoesNot() throws Exception {
        Host host = Host.start(null, null);
        host.pick("English");
        host.pick("More games");
        // Without platformAnswer the request is still made once, but the game stays alive and
        // paused.
        host.waitFor(() -> host.platformRequests.size() == 1 && (Boolean) host.get("WCP20083D", "paused"));
        // Picking Info afterwards shows a Form and clears paused.
        host.pick("Info");
        host.waitFor(() -> host.current() instanceof Form);
        assertEquals(false, host.get("WCP20083D", "paused"));
        assertTrue(!host.destroyed());
    }
}
