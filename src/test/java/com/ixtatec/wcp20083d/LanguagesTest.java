/*
 * Checks, through the headless Host, that the chosen language and the show-player toggle survive a
 * restart, and how a start falls back when a language is lacking. Each restart reuses the earlier
 * Host's record store, so it sees what the previous run committed.
 */
package com.ixtatec.wcp20083d;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class LanguagesTest {
    /**
     * Polls until the shown List has this title and first entry, which marks the main menu in the
     * expected language.
     */
    private static void waitForMain(Host host, String title, String first) {
        host.waitFor(() -> host.current() instanceof List && ((List) host.current()).getTitle().equals(title)
                && ((List) host.current()).getString(0).equals(first));
    }

    private static int storedLanguage(Host host) throws Exception {
        // The stored language id is read as the first int of record 1 of the settings store.
        byte[] record = host.store.openRecordStore("settings", false).getRecord(1);
        return new DataInputStream(new ByteArrayInputStream(record)).readInt();
    }

    @Test
    public void theChosenLanguageIsStoredAndUsedAgainAndALackingOneFallsBack() throws Exception {
        Host host = Host.start(null, null);
        host.pick("Français");
        waitForMain(host, "Billard 3D", "Jouer");

        Host again = Host.start(host.store, null);
        waitForMain(again, "Billard 3D", "Jouer");
        // French is stored, so the restart shows the main menu directly; defaultLanguage is the
        // stored text id less 320.
        assertEquals(1, again.get("WCP20083D", "defaultLanguage"));

        // a build with English and Italian only: the stored French falls back to English, stored
        Host other = Host.start(again.store, "target/test-classes/en-it");
        waitForMain(other, "Pool 3D", "Play");
        // The fallback is written back: 320 is the id of the language whose menu reads Pool 3D.
        assertEquals(320, storedLanguage(other));

        // a build with French and Italian only asks for the language in French, its first one
        Host noEnglish = Host.start(null, "target/test-classes/fr-it");
        // A fresh store has no language chosen, so the options menu comes first, here labelled in
        // French.
        noEnglish.waitForEntry("Afficher le joueur : oui");

        // a build without its language list starts in English
        File list = new File("target/classes/langs.utf8");
        File hidden = new File("target/classes/langs.utf8.hidden");
        // The list is renamed, not deleted, and restored in finally, because later starts read the
        // same target/classes.
        list.renameTo(hidden);
        try {
            waitForMain(Host.start(null, null), "Pool 3D", "Play");
        } finally {
            hidden.renameTo(list);
        }
    }

    @Test
    public void theShowPlayerOptionIsStored() throws Exception {
        Host host = Host.start(null, null);
        host.pick("English");
        host.pick("Options");
        host.pick("Show player: on");
        host.waitForEntry("Show player: off");
        assertEquals(false, host.get("Settings", "showPlayer"));

        Host again = Host.start(host.store, null);
        assertEquals(false, again.get("Settings", "showPlayer"));
        // The stored language skips the language menu, so Options is on the main menu at once.
        again.pick("Options");
        again.waitForEntry("Show player: off");
    }
}
