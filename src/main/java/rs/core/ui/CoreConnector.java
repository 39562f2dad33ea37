/*
 * Turns the service's binder into a CoreInterface through the generated Stub and passes it to the
 * listener's onConnected. It then asks the core for its extensions JSON and passes that to
 * onLoadExtension, in this order so the listener already holds the core when the extensions
 * arrive.
 */
package rs.core.ui;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import rs.core.CoreInterface;
import rs.core.ui.utils.RSCoreUILog;

/** The connection to the core service: hands the core and its extensions to the listener. */
public class CoreConnector implements ServiceConnection {
    public interface CoreListener {
        void onConnected(CoreInterface core);

        void onDisconnected();

        void onLoadExtension(String json);

        void onReloadExtension();
    }

    private final CoreListener listener;

    public CoreConnector(CoreListener listener) {
        this.listener = listener;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        CoreInterface core = CoreInterface.Stub.asInterface(service);
        listener.onConnected(core);
        try {
            listener.onLoadExtension(core.getExtensions());
        } catch (RemoteException e) {
            // The error is only logged: onConnected has already run, but onLoadExtension is not
            // called for this connection.
            RSCoreUILog.e("getExtensions: " + e);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Android calls this when the service's process goes away, not when the service is
        // unbound.
        listener.onDisconnected();
    }
}
