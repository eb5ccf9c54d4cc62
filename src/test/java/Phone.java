/*
 * Runs the MIDlet in a headless emulator inside the test JVM and gives the tests a small driver.
 * Key presses and other actions are queued on the display thread and awaited, waitFor polls a
 * condition, and get, set and call reach the canvas's private members by reflection. start must
 * run first, since every other helper uses the midlet, display and canvas it stores. The direction
 * names map onto number, star and pound key codes.
 */
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the MIDlet in the emulator, in this JVM, and presses its keys as a player does. */
public final class Phone {

    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;
    public static final int KEY_NUM0 = Canvas.KEY_NUM0;
    public static final int UP = Canvas.KEY_NUM1, DOWN = Canvas.KEY_NUM3, LEFT = Canvas.KEY_NUM2, RIGHT = Canvas.KEY_STAR, FIRE = Canvas.KEY_POUND;

    public static Connect4MIDlet midlet;
    public static Connect4Canvas canvas;
    public static Display display;

    /** Starts the MIDlet with the game's JAD, its Server-URL replaced when one is given. */
    public static void start(String serverUrl) throws Exception {
        File jad = File.createTempFile("connect4", ".jad");
        jad.deleteOnExit();
        try (FileWriter out = new FileWriter(jad)) {
            // Copies Connect4.jad line by line, replacing only the line starting with Server-URL:.
            // A null URL keeps the file's own line.
            for (String line : java.nio.file.Files.readAllLines(new File("Connect4.jad").toPath())) {
                out.write((serverUrl != null && line.startsWith("Server-URL:") ? "Server-URL: " + serverUrl : line) + "\n");
            }
        }
        // Runs a 176x208 device that loads classes from the stubs folder and keeps the record
        // store in memory. It uses the system class loader, so the test sees the same static
        // fields as the MIDlet.
        Headless.main(new String[] {"--resizableDevice", "176", "208", "--classpath", "file:stubs/", "--device", "phone/device.xml", "--appclassloader", "system", "--propertiesjad", jad.getPath(), "--rms", "memory", "Connect4MIDlet"});
        // The first wait is for the MIDlet, and the second is for its canvas to become current,
        // each for up to 10 seconds.
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Connect4MIDlet, 10000);
        midlet = (Connect4MIDlet) MIDletBridge.getCurrentMIDlet();
        display = Display.getDisplay(midlet);
        waitFor(() -> display.getCurrent() instanceof Connect4Canvas, 10000);
        canvas = (Connect4Canvas) display.getCurrent();
    }

    /** Runs the action on the display's thread, as the emulator delivers keys, and waits for it. */
    public static void onDisplay(Runnable action) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The latch is released in finally, so a throwing action fails fast instead of leaving
        // await to run out its 10 seconds.
        display.callSerially(() -> {
            try {
                action.run();
            } finally {
                done.countDown();
            }
        });
        if (!done.await(10, TimeUnit.SECONDS)) {
            throw new AssertionError("the display thread did not answer");
        }
    }

    public static void press(int... keys) throws InterruptedException {
        for (int key : keys) {
            // Each key is awaited before the next, so the keys arrive in order and each one's
            // handling has finished.
            onDisplay(() -> canvas.keyPressed(key));
        }
    }

    /** Waits until the canvas is shown again and paints it, as the phone does on its return. */
    public static void canvasShown() throws InterruptedException {
        waitFor(() -> display.getCurrent() == canvas, 3000);
        onDisplay(() -> {
            canvas.repaint();
            // serviceRepaints makes the paint finish before onDisplay returns.
            canvas.serviceRepaints();
        });
    }

    public static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked before the deadline, so one that already holds returns at once.
        // Otherwise it is polled every 20 ms until an AssertionError.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /** Opens a screen as the canvas itself does, to start a test from it. */
    public static void show(int screen) throws InterruptedException {
        onDisplay(() -> {
            canvas.screenId = screen;
            // Setting screenId and then calling the private initScreen on the display thread opens
            // the screen as the canvas would.
            call("initScreen");
        });
    }

    public static Object get(String name) {
        try {
            // getDeclaredField finds only fields declared in Connect4Canvas itself. A wrong name
            // becomes an AssertionError that fails the test.
            Field field = Connect4Canvas.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(canvas);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void set(String name, Object value) {
        try {
            Field field = Connect4Canvas.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(canvas, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void call(String name) {
        try {
            Method method = Connect4Canvas.class.getDeclaredMethod(name);
            method.setAccessible(true);
            method.invoke(canvas);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static Game game() {
        return (Game) get("currentGame");
    }

    public static String dialog() {
        return (String) get("dialogText");
    }

    public static String text(int id) {
        return LanguageText.getString(id);
    }
}
