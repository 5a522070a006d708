/*
 * Drives the MIDlet's menus through Host and checks which lcdui screen each game state brings up.
 * It also checks what the item and info forms contain and how the IPC operator drops the item's
 * picture. Finally it checks that Resources.collectIds filters ids in table order. Screens are
 * compared by object identity or by their flattened text.
 */
package com.ixtatec.wcp20083d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class ScreensTest {
    /**
     * Joins the title and each item's text into one string, writing [image] for any item that is
     * not a StringItem, so a whole form compares in one assertion.
     */
    private static String text(Form form) {
        StringBuilder all = new StringBuilder(form.getTitle());
        for (int i = 0; i < form.size(); i++) {
            all.append(form.get(i) instanceof StringItem ? ((StringItem) form.get(i)).getText() : "[image]");
        }
        return all.toString();
    }

    /**
     * Waits until a Form is shown, then returns it.
     */
    private static Form form(Host host) {
        host.waitFor(() -> host.current() instanceof Form);
        return (Form) host.current();
    }

    @Test
    public void eachStateShowsItsScreenFromTheMainScreen() throws Exception {
        Host host = Host.start(null, null);
        host.pick("English");
        host.pick("Opponents");
        // The opponents list opens with Rosa first and selected.
        host.waitFor(() -> host.current() instanceof List && ((List) host.current()).getString(0).equals("Rosa"));
        assertEquals(0, ((List) host.current()).getSelectedIndex());
        host.pick("Ines");
        host.waitFor(() -> host.current() instanceof List && ((List) host.current()).getString(0).equals("Play"));
        // Picking Ines sets currentItem to 3 and leads back to the main list.
        assertEquals(3, host.get("Resources", "currentItem"));

        // asking for the shown state again keeps its screen
        Displayable main = host.current();
        // State 5 is the main list; StartExitTest sees requestedState 5 on it. The sleep gives a
        // state change time to happen before checking that the very same screen object is still
        // shown.
        host.call("WCP20083D", "setState", 5);
        Thread.sleep(200);
        assertSame(main, host.current());

        host.pick("Opponent");
        Form item = form(host);
        // The item form holds the name, then the description, then the picture.
        assertEquals("InesLikes the long shots down the rail.[image]", text(item));
        // The SCREEN command replaces the item form with another form whose text ends in Not
        // beaten yet.
        host.command(Command.SCREEN);
        host.waitFor(() -> host.current() != item);
        assertTrue(text(form(host)).endsWith("Not beaten yet"));
        host.command(Command.BACK);
        host.pick("Info");
        // Info is the title followed by three lines: name, vendor and version.
        assertEquals("InfoWCP20083D\nIxtatec\n1.0.0", text(form(host)));
        host.command(Command.BACK);
        host.pick("Beaten");
        // Beaten moves to requestedState 3 and shows an empty list, since nothing has been beaten.
        host.waitFor(() -> host.get("WCP20083D", "requestedState").equals(3) && ((List) host.current()).size() == 0);
        host.command(Command.BACK);
        host.pick("Play");
        host.pick("Tom");
        // Play then Tom starts a match: the engine itself becomes the shown screen.
        host.waitFor(() -> host.current() == host.get("WCP20083D", "gameEngine"));
        Object task = host.engine("task");
        assertEquals(2, task.getClass().getField("mode").get(task));
        // The engine's task holds mode 2 and opponent 4.
        assertEquals(4, task.getClass().getField("opponent").get(task));
    }

    @Test
    public void theIpcOperatorShowsTheItemWithoutItsPicture() throws Exception {
        Host host = Host.start(null, null, "OPERATORCOMMUNITY: IPC");
        // With IPC, setting currentItem to 2 and jumping straight to state 4 shows an item form
        // with a single item that is not an image.
        host.set("Resources", "currentItem", 2);
        host.call("WCP20083D", "setState", 4);
        Form item = form(host);
        assertEquals(1, item.size());
        assertTrue(!(item.get(0) instanceof ImageItem));
    }

    @Test
    public void collectIdsKeepsTableOrderAndTheFilter() throws Exception {
        Host host = Host.start(null, null);
        // A null filter gives every id in table order, 1 to 6.
        assertArrayEquals(new int[] {1, 2, 3, 4, 5, 6}, (int[]) host.call("Resources", "collectIds", (Object) null));
        // A filter keeps only ids present in the table and in table order, so {5, 9, 2} gives {2,
        // 5} and 9 is dropped.
        assertArrayEquals(new int[] {2, 5}, (int[]) host.call("Resources", "collectIds", (Object) new int[] {5, 9, 2}));
    }
}
