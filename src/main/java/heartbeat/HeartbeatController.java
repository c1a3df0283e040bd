/*
 * Schedules heartbeat work on the given executor as HeartbeatTask objects that read this
 * controller's fields. getHeartbeatPayload submits task type 0 and hands back its AsyncResult.
 * flushHeartbeats submits type 1 to record a heartbeat. Both first check that the device user is
 * unlocked.
 */
package heartbeat;

import android.content.Context;
import android.os.UserManager;

import initializer.StoreInitializer;

import inject.ValueProvider;

import lazy.LazyValue;

import task.AsyncResult;

import util.Helpers;

import java.util.Set;
import java.util.concurrent.Executor;

public final class HeartbeatController implements HeartbeatPayloadProvider, HeartbeatRegistrar {
    public final Set agents;
    public final Executor executor;
    public final Context context;
    /**
     * Wraps a StoreInitializer built from the context and persistence key; tasks cast store.get()
     * to HeartbeatStore while holding the controller lock.
     */
    public final LazyValue store;
    public final ValueProvider provider;

    public HeartbeatController(Context applicationContext, String persistenceKey, Set set, ValueProvider provider, Executor executor) {
        this.store = new LazyValue(new StoreInitializer(applicationContext, persistenceKey));
        this.agents = set;
        this.executor = executor;
        this.provider = provider;
        this.context = applicationContext;
    }

    public final AsyncResult getHeartbeatPayload() {
        if (this.context.getSystemService(UserManager.class).isUserUnlocked()) {
            return Helpers.submit(this.executor, new HeartbeatTask(this, 0));
        }
        // While the user is locked no task runs, and callers get an already-completed empty
        // string.
        return Helpers.completedResult("");
    }

    public final void flushHeartbeats() {
        // With no agents, or with the user locked, nothing is submitted; the completed results
        // built here are not returned.
        if (this.agents.size() <= 0) {
            Helpers.completedResult(null);
        } else {
            if (!this.context.getSystemService(UserManager.class).isUserUnlocked()) {
                Helpers.completedResult(null);
            } else {
                Helpers.submit(this.executor, new HeartbeatTask(this, 1));
            }
        }
    }
}
