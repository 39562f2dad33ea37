/*
 * Holds one static helper that setParam replaces on every call and getInstance returns, which is
 * null before the first setParam. bindService and unbindService go through the same CoreConnector,
 * so the connection that is unbound is the one that was bound.
 */
package rs.core.ui;

import android.content.Context;

import rs.core.Utils;

/** The one binding of the core service: made by setParam, bound and unbound by its users. */
public class ConnectionServiceHelper {
    private static ConnectionServiceHelper instance;
    private final Context context;
    private final CoreConnector connector;
    private boolean bound;

    private ConnectionServiceHelper(CoreConnector.CoreListener listener, Context context) {
        this.context = context;
        this.connector = new CoreConnector(listener);
    }

    public static ConnectionServiceHelper getInstance() {
        return instance;
    }

    public static void setParam(CoreConnector.CoreListener listener, Context context) {
        instance = new ConnectionServiceHelper(listener, context);
    }

    public boolean bindService() {
        // bound keeps the result of bindService, which is false when the service can't be bound,
        // so a refused bind is never unbound.
        bound = context.bindService(Utils.CORE_SERVICE_INTENT, connector, Context.BIND_AUTO_CREATE);
        return bound;
    }

    public void unbindService() {
        if (bound) {
            bound = false;
            context.unbindService(connector);
        }
    }
}
