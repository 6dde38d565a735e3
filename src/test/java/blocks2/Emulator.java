package blocks2;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts one MIDlet in MicroEmulator's headless mode and lets a test wait on it and look inside. */
final class Emulator {

    private Emulator() {
    }

    /** Starts the MIDlet as the phone would (constructor, startApp, the canvases' threads). */
    static MIDlet start(String midletClass) throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", midletClass});
        return waitFor("the MIDlet shows a screen", () -> {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            return m != null && m.getClass().getName().equals(midletClass) && Display.getDisplay(m).getCurrent() != null ? m : null;
        });
    }

    static Displayable current(MIDlet midlet) {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Polls every 10 ms for up to 8 s until the condition gives a value that is not null or false. */
    static <T> T waitFor(String what, Callable<T> condition) throws Exception {
        long end = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < end) {
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out waiting until " + what);
    }

    /** Counts the live threads that are inside the run loop of the given Runnable's class. */
    static long loops(Runnable runnable) {
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack).anyMatch(
                frame -> frame.getClassName().equals(runnable.getClass().getName()) && frame.getMethodName().equals("run"))).count();
    }

    @SuppressWarnings("unchecked")
    static <T> T get(Object owner, String field) throws Exception {
        Field f = owner.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return (T) f.get(owner);
    }

    static void set(Object owner, String field, Object value) throws Exception {
        Field f = owner.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(owner, value);
    }

    static void call(Object owner, String method) throws Exception {
        Method m = owner.getClass().getDeclaredMethod(method);
        m.setAccessible(true);
        m.invoke(owner);
    }
}
