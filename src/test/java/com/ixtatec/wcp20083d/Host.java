package com.ixtatec.wcp20083d;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts the MIDlet from the repo's JAD in MicroEmulator, headless, as its host does: its own class
 * loader (so each start is a fresh program), an RMS store that can outlive a start, and a
 * platformRequest that answers as the test says.
 */
class Host implements EmulatorContext {
    /**
     * Every URL the MIDlet requested, in order.
     */
    final Collection<String> platformRequests = new ArrayList<>();
    boolean platformAnswer;
    MIDlet midlet;
    RecordStoreManager store;
    /**
     * The last started host, so the next start can end it first.
     */
    private static Host last;

    private final DisplayComponent displayComponent = new NoUiDisplayComponent();
    private final InputMethod inputMethod = new J2SEInputMethod();
    private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
    private final FontManager fontManager = new J2SEFontManager();

    /**
     * Starts the MIDlet with the JAD's properties, each override "NAME: value" replacing that
     * property ("NAME:" alone drops it); resources come first from extraResources when not null.
     */
    static Host start(RecordStoreManager store, String extraResources, String... overrides) throws Exception {
        Host previous = last;
        if (previous != null) {
            // Only one MIDlet runs at a time, so a running one is exited before the next start.
            if (!previous.destroyed()) {
                previous.exit();
            }
            // the emulator starts its launcher from the ended MIDlet's thread: a start before that
            // thread ends races with it
            Thread thread = (Thread) previous.get("WCP20083D", "gameThread");
            previous.waitFor(() -> !thread.isAlive());
        }
        Host host = new Host();
        last = host;
        ArrayList<String> jad = new ArrayList<>(Files.readAllLines(new File("WCP20083D.jad").toPath()));
        for (String override : overrides) {
            // name keeps the colon: "MIDlet-Name: X" gives "MIDlet-Name:", so it does not match
            // "MIDlet-Names:". Each override must contain ':'.
            String name = override.substring(0, override.indexOf(':') + 1);
            jad.removeIf(line -> line.startsWith(name));
            // "NAME:" alone only removes the property.
            if (override.length() > name.length()) {
                jad.add(override);
            }
        }
        File props = File.createTempFile("test", ".jad");
        props.deleteOnExit();
        Files.write(props.toPath(), jad);
        // extraResources comes before target/classes, so its files hide the build's resources of
        // the same name.
        String classpath = (extraResources == null ? "" : extraResources + File.pathSeparator) + "target/classes";
        Common common = new Common(host);
        // An in-memory RMS, so nothing outlives a start unless its store is passed to the next
        // one.
        common.initParams(new ArrayList<>(Arrays.asList("--rms", "memory",
                "--appclasspath", classpath, "com.ixtatec.wcp20083d.WCP20083D", "--propertiesjad", props.getPath())),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        if (store != null) {
            // Reusing the previous store is what carries settings from one start to the next.
            common.setRecordStoreManager(store);
        }
        common.initMIDlet(true);
        host.store = common.getRecordStoreManager();
        // Waits for a new MIDlet, not the previous one still registered.
        host.waitFor(() -> MIDletBridge.getCurrentMIDlet() != null
                && (previous == null || MIDletBridge.getCurrentMIDlet() != previous.midlet));
        host.midlet = MIDletBridge.getCurrentMIDlet();
        // Tests act only once initState reaches 1.
        host.waitFor(() -> host.get("WCP20083D", "initState").equals(1));
        return host;
    }

    /** Ends the game as its Exit entry does, and waits until the MIDlet is destroyed. */
    void exit() throws Exception {
        // 0 is Session.EXIT; the engine acts on it at its next tick.
        engine("request", 0);
        waitFor(this::destroyed);
    }

    /** A field of the game's engine; with a value, sets it. */
    Object engine(String field, Object... value) throws Exception {
        Object engine = get("WCP20083D", "gameEngine");
        Class<?> type = engine.getClass();
        // Walks up the superclasses, since fields such as request are declared in Session, not in
        // the engine's own class.
        while (true) {
            try {
                Field f = type.getDeclaredField(field);
                f.setAccessible(true);
                if (value.length > 0) {
                    f.set(engine, value[0]);
                }
                return f.get(engine);
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
            }
        }
    }

    /** A static field of the MIDlet's own classes; names in package unnamed need no package. */
    Object get(String className, String field) {
        // Reflection failures become an AssertionError, so callers need not declare them.
        try {
            return field(className, field).get(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    void set(String className, String field, Object value) {
        try {
            field(className, field).set(null, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a static method of the MIDlet's own classes by name. */
    Object call(String className, String method, Object... args) throws Exception {
        // getMethods lists public methods only; the first with this name and argument count is
        // called, so overloads of equal count are not told apart.
        for (Method m : load(className).getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    Displayable current() {
        return display() == null ? null : display().getCurrent();
    }

    /** Picks the entry of the shown list that has this label, as the player's select key does. */
    void pick(String label) {
        waitForEntry(label);
        List list = (List) current();
        // Sets the selection before sending SELECT_COMMAND, because Session.pick reads
        // getSelectedIndex.
        list.setSelectedIndex(indexOf(list, label), true);
        display().commandAction(List.SELECT_COMMAND, list);
    }

    /** Waits until the shown list has an entry with this label. */
    void waitForEntry(String label) {
        waitFor(() -> current() instanceof List && indexOf((List) current(), label) >= 0);
    }

    /** Fires the shown screen's command of this type. */
    void command(int type) throws Exception {
        Displayable screen = current();
        // getCommands is not public, so it is reached by reflection.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (java.util.Vector<?>) commands.invoke(screen)) {
            // Fires the first command of this type only.
            if (((Command) c).getCommandType() == type) {
                display().commandAction((Command) c, screen);
                return;
            }
        }
        throw new AssertionError("no command of type " + type);
    }

    void press(int gameAction) {
        // Maps the game action to the key code of the shown canvas; the current screen must be a
        // Canvas.
        display().keyPressed(((Canvas) current()).getKeyCode(gameAction));
    }

    void releaseKey(int gameAction) {
        display().keyReleased(((Canvas) current()).getKeyCode(gameAction));
    }

    void waitFor(BooleanSupplier condition) {
        // Fails after 20 seconds, polling every 10 ms.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Whether the MIDlet has reported itself destroyed. */
    boolean destroyed() {
        try {
            // A non-public field of the emulator's MIDlet class.
            Field destroyed = MIDlet.class.getDeclaredField("destroyed");
            destroyed.setAccessible(true);
            return destroyed.getBoolean(midlet);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    private static int indexOf(List list, String label) {
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(label)) {
                return i;
            }
        }
        return -1;
    }

    private Class<?> load(String className) throws ClassNotFoundException {
        String name = className.equals("WCP20083D") ? "com.ixtatec.wcp20083d.WCP20083D" : "unnamed." + className;
        // Loaded through the MIDlet's class loader: any other loader would give separate classes
        // with their own static fields.
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    private Field field(String className, String field) throws Exception {
        Field f = load(className).getDeclaredField(field);
        f.setAccessible(true);
        return f;
    }

    public DisplayComponent getDisplayComponent() {
        return displayComponent;
    }

    public InputMethod getDeviceInputMethod() {
        return inputMethod;
    }

    public DeviceDisplay getDeviceDisplay() {
        return deviceDisplay;
    }

    public FontManager getDeviceFontManager() {
        return fontManager;
    }

    public InputStream getResourceAsStream(String name) {
        // Goes through the current MIDlet's class, so the extraResources path of the start
        // applies.
        return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
    }

    public boolean platformRequest(String url) {
        platformRequests.add(url);
        // Set by the test; true tells the MIDlet it must exit for the request.
        return platformAnswer;
    }
}
