/*
 * Checks AppStartup's discovery from a metadata Bundle: only keys that carry the
 * "androidx.startup" marker and name an Initializer run, each dependency before its dependent and
 * each class once, and a dependency cycle fails with a StartupException.
 */
package androidx.startup;

import android.content.Context;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class AppStartupTest {
    /**
     * Static and shared, so the test that reads it clears it first; it records the order in which
     * create ran.
     */
    static final List<String> created = new ArrayList<>();

    public static class Base implements Initializer<String> {
        @Override public String create(Context context) { created.add("Base"); return "base"; }
        @Override public List<Class<? extends Initializer<?>>> dependencies() { return Collections.emptyList(); }
    }

    public static class Top implements Initializer<String> {
        @Override public String create(Context context) { created.add("Top"); return "top"; }
        @Override public List<Class<? extends Initializer<?>>> dependencies() { return Collections.singletonList(Base.class); }
    }

    /**
     * Ping and Pong name each other as dependencies, forming a two-class cycle; they record
     * nothing in created.
     */
    public static class Ping implements Initializer<String> {
        @Override public String create(Context context) { return "ping"; }
        @Override public List<Class<? extends Initializer<?>>> dependencies() { return Collections.singletonList(Pong.class); }
    }

    public static class Pong implements Initializer<String> {
        @Override public String create(Context context) { return "pong"; }
        @Override public List<Class<? extends Initializer<?>>> dependencies() { return Collections.singletonList(Ping.class); }
    }

    @Test public void initializesListedComponentsDependenciesFirstAndOnce() {
        created.clear();
        AppStartup initializer = new AppStartup(RuntimeEnvironment.getApplication());
        Bundle metadata = new Bundle();
        metadata.putString(Top.class.getName(), "androidx.startup");
        metadata.putString(Base.class.getName(), "androidx.startup");
        // Ping carries another value, so it is never discovered and its cycle does not fire here.
        metadata.putString(Ping.class.getName(), "not the marker");
        // String has the marker but is not an Initializer, so it stays out of discovered, as the
        // size 2 check confirms.
        metadata.putString(String.class.getName(), "androidx.startup");
        initializer.discoverAndInitialize(metadata);
        // Bundle key order is unspecified, yet the result is fixed: Top must run Base first, and a
        // later visit to Base does not create it again.
        assertEquals(List.of("Base", "Top"), created);
        assertEquals("top", initializer.initialized.get(Top.class));
        assertEquals(2, initializer.discovered.size());
    }

    @Test public void reportsACycle() {
        Bundle metadata = new Bundle();
        metadata.putString(Ping.class.getName(), "androidx.startup");
        try {
            new AppStartup(RuntimeEnvironment.getApplication()).discoverAndInitialize(metadata);
            fail();
        } catch (StartupException e) {
            // The cycle error may be wrapped, so the loop walks to the innermost cause before
            // matching its message.
            Throwable cause = e;
            while (cause.getCause() != null) cause = cause.getCause();
            assertTrue(cause.getMessage(), cause.getMessage().endsWith("Ping. Cycle detected."));
        }
    }
}
