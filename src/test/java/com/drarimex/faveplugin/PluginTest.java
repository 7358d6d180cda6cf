/*
 * Before each test, clears the PluginManager singleton by reflection and redirects System.out into
 * a buffer; after the test, restores the console. Subclasses then parse that buffer with
 * messages() and drive the main looper with idle and idleFor.
 */
package com.drarimex.faveplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.drarimex.faveplugin.example.UnityExample;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts each test as Unity starts the plugin (UnityExample.startHost) with a new PluginManager, and
 * reads what Unity receives from what the UnityPlayer stand-in prints.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginTest {
    protected Activity activity;
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream console;

    @Before
    public void startAsUnity() throws Exception {
        // Nulling the private static field makes the next getInstance build a new manager, so no
        // link or dialog state carries over from an earlier test.
        Field instance = PluginManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        activity = UnityExample.startHost();
        console = System.out;
        // Autoflush pushes each printed line into the buffer at once.
        System.setOut(new PrintStream(out, true));
    }

    @After
    public void restoreConsole() {
        System.setOut(console);
    }

    /** The JSON messages that Unity received, in order. */
    protected List<String> messages() {
        List<String> messages = new ArrayList<>();
        // Lines without the prefix are skipped. A test's out.reset() drops everything captured so
        // far, so later calls see only newer messages.
        for (String line : out.toString().split("\n")) {
            if (line.startsWith("UnitySendMessage AndroidBLE.AndroidPluginCallback ")) {
                messages.add(line.substring("UnitySendMessage AndroidBLE.AndroidPluginCallback ".length()));
            }
        }
        return messages;
    }

    protected static void idle() {
        UnityExample.idle();
    }

    protected static void idleFor(int seconds) {
        // Advances the main looper's clock and runs each delayed post that comes due, such as the
        // plugin's timeouts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
