// Stand-in for Fabric's io.fabric.sdk.android.Fabric (not served by any registry): starts the
// kits it is given, once per process, and keeps them so they can be looked up. Nothing is sent
// anywhere.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

public class Fabric {
    private static volatile Fabric singleton;
    private final Map<Class<? extends Kit>, Kit> kits = new LinkedHashMap<>();

    private Fabric() {
    }

    /** Starts the given kits on the first call; later calls return the running instance. */
    public static Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            synchronized (Fabric.class) {
                if (singleton == null) {
                    Fabric fabric = new Fabric();
                    Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
                    for (Kit kit : kits) {
                        fabric.add(appContext, kit);
                    }
                    singleton = fabric;
                }
            }
        }
        return singleton;
    }

    private void add(Context context, Kit kit) {
        if (kits.containsKey(kit.getClass())) {
            return;
        }
        kits.put(kit.getClass(), kit);
        // The kit starts on the caller's thread, before with returns; real Fabric initializes kits
        // on a background thread.
        kit.onStart(context);
        if (kit instanceof KitGroup) {
            for (Kit child : ((KitGroup) kit).getKits()) {
                add(context, child);
            }
        }
    }

    public static boolean isInitialized() {
        return singleton != null;
    }

    /** The started kit of the given class, or null if Fabric has not started it. */
    public static <T extends Kit> T getKit(Class<T> kitClass) {
        Fabric fabric = singleton;
        return fabric == null ? null : kitClass.cast(fabric.kits.get(kitClass));
    }

    /** A kit made of other kits, which Fabric starts along with it. */
    public interface KitGroup {
        Iterable<? extends Kit> getKits();
    }
}
