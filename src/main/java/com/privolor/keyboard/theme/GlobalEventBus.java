package com.privolor.keyboard.theme;

import com.squareup.otto.Bus;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * The app-wide Otto bus. Events are posted and delivered on the main thread. A repeated
 * registration of the same object is taken as one.
 */
public class GlobalEventBus {

    private static final Bus BUS = new Bus();
    private static final Set<Object> REGISTERED = Collections.newSetFromMap(new IdentityHashMap<>());

    private GlobalEventBus() {
    }

    public static Bus getInstance() {
        return BUS;
    }

    public static void register(Object subscriber) {
        if (REGISTERED.add(subscriber)) BUS.register(subscriber);
    }

    public static void unregister(Object subscriber) {
        REGISTERED.remove(subscriber);
        BUS.unregister(subscriber);
    }
}
