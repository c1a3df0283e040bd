/*
 * Builds a HeartbeatStore on demand from the saved context and persistence key. Every get() call
 * makes a new store over the same prefs name.
 */
package initializer;

import android.content.Context;

import heartbeat.HeartbeatStore;

import inject.ValueProvider;

/** Makes the heartbeat store for a persistence key. */
public final class StoreInitializer implements ValueProvider {
    public final Context context;
    public final String persistenceKey;

    public StoreInitializer(Context context, String persistenceKey) {
        this.context = context;
        this.persistenceKey = persistenceKey;
    }

    @Override
    public final Object get() {
        return new HeartbeatStore(context, persistenceKey);
    }
}
