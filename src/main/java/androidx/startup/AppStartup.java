package androidx.startup;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import androidx.tracing.Trace;

/**
 * Initializes the components registered in the {@link InitializationProvider} metadata,
 * initializing each component's dependencies first.
 */
public final class AppStartup {

  /**
   * Lock used only while creating the singleton.
   */
  private static final Object LOCK = new Object();
  /**
   * Volatile so that the double-checked creation in getInstance publishes a fully built instance to
   * other threads.
   */
  private static volatile AppStartup instance;

  /**
   * Application context, kept for the life of the singleton.
   */
  final Context context;
  // Components discovered in the provider metadata.
  final Set<Class<?>> discovered;
  // Results of the components already initialized.
  final Map<Class<?>, Object> initialized;

  AppStartup(Context context) {
    // Stores the application context, so an activity passed in is not retained.
    this.context = context.getApplicationContext();
    discovered = new HashSet<>();
    initialized = new HashMap<>();
  }

  /**
   * Returns the singleton instance, creating it on first use.
   */
  public static AppStartup getInstance(Context context) {
    // Later calls ignore their context argument and return the first instance.
    if (instance == null) {
      synchronized (LOCK) {
        if (instance == null) {
          // Built only under LOCK. The second null check stops two threads that both passed the
          // first check from each creating an instance.
          instance = new AppStartup(context);
        }
      }
    }

    return instance;
  }

  /**
   * Reads the metadata of {@code InitializationProvider} from the manifest and initializes
   * the components listed there.
   */
  void discoverAndInitialize() {
    try {
      // The section begins inside the try, so the finally ends it even when the provider lookup
      // throws.
      Trace.beginSection("Startup");
      ComponentName provider = new ComponentName(context.getPackageName(),
          InitializationProvider.class.getName());
      discoverAndInitialize(context.getPackageManager().getProviderInfo(provider,
          PackageManager.GET_META_DATA).metaData);
    } catch (PackageManager.NameNotFoundException exception) {
      // A missing provider entry is rethrown as an unchecked StartupException.
      throw new StartupException(exception);
    } finally {
      Trace.endSection();
    }
  }

  /**
   * Initializes one component after its dependencies, depth first; initializing holds the chain in
   * progress so a cycle can be found.
   */
  private Object initialize(Class<?> component, Set<Class<?>> initializing) {
    boolean isTracingEnabled = Trace.isEnabled();
    try {
      if (isTracingEnabled) {
        Trace.beginSection(component.getSimpleName());
      }
      // Reaching a component again while it is still in the chain means a cycle, for example A
      // needs B and B needs A.
      if (initializing.contains(component)) {
        String message = String.format("Cannot initialize %s. Cycle detected.",
            component.getName()
        );
        throw new IllegalStateException(message);
      }
      Object result;
      // A cached component returns its stored result without being constructed again.
      if (!initialized.containsKey(component)) {
        // If anything below throws, the component is never removed from the chain, and the
        // exception ends the whole discovery.
        initializing.add(component);
        try {
          // Requires a no-argument constructor; any failure, including a failed cast, is wrapped
          // below.
          Initializer initializer = (Initializer) component.getDeclaredConstructor().newInstance();
          // dependencies() returns a raw List. The cast in the loop is unchecked, so a non-Class
          // entry fails there and is wrapped as a StartupException.
          List dependencies = initializer.dependencies();
          if (!dependencies.isEmpty()) {
            for (Class<?> clazz : (List<Class<?>>) dependencies) {
              if (!initialized.containsKey(clazz)) {
                // The result is not used here, because the dependency stores its own result in
                // initialized.
                initialize(clazz, initializing);
              }
            }
          }
          // create runs only after every listed dependency has been created.
          result = initializer.create(this.context);
          // The component leaves the chain only on success, and its result is cached so each
          // component is created once.
          initializing.remove(component);
          initialized.put(component, result);
        } catch (Throwable throwable) {
          // A cycle found in a dependency arrives here and is wrapped; a cycle found at this level
          // is thrown unwrapped.
          throw new StartupException(throwable);
        }
      } else {
        result = initialized.get(component);
      }
      return result;
    } finally {
      Trace.endSection();
    }
  }

  // Registers every metadata entry whose value is the startup marker and initializes it.
  void discoverAndInitialize(Bundle metadata) {
    // Only metadata entries whose value equals this resource string are treated as components.
    String startup = context.getString(R.string.androidx_startup);
    try
    {
      // Null metadata, meaning the provider declares no meta-data, initializes nothing.
      if (metadata != null) {
        // One chain set is shared by all top-level components. After each success it is empty
        // again.
        Set<Class<?>> initializing = new HashSet<>();

        Set<String> keys = metadata.keySet();
        for (String key : keys) {
          // A non-string value reads as null here, so it never matches the marker.
          String value = metadata.getString(key, null);
          // Entries whose value is not the marker are skipped; a class that is not an
          // Initializer is ignored, but a missing class throws.
          if (startup.equals(value)) {
            Class<?> component = Class.forName(key);
            if (Initializer.class.isAssignableFrom(component)) {
              discovered.add(component);
            }
          }
        }

        // All entries are registered before any is created.
        for (Class<?> component : discovered) {
          // Components run in HashSet order, not manifest order. Only declared dependencies fix
          // the order between them.
          initialize(component, initializing);
        }
      }
    } catch (ClassNotFoundException exception) {
      throw new StartupException(exception);
    }
  }
}
