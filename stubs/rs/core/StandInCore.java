// Stand-in for the binder of the RSCore core service (package rs.core, another app), handed to the
// bind by the tests and the start: holds the extensions JSON it is given and logs the calls it gets.
package rs.core;

import android.util.Log;

public class StandInCore extends CoreInterface.Stub {
    public static final String TAG = "StandInCore";
    private final String extensions;

    public StandInCore(String extensions) {
        this.extensions = extensions;
    }

    @Override
    public void showExtensionSettings(String name) {
        Log.i(TAG, "showExtensionSettings " + name);
    }

    @Override
    public void executeScenario(String scenario) {
        Log.i(TAG, "executeScenario " + scenario);
    }

    @Override
    public String getExtensions() {
        return extensions;
    }
}
