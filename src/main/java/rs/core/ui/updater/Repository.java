/*
 * One call starts the lookup, and the result comes back later through a ReceivedDataApps as either
 * the app list or an error message.
 */
package rs.core.ui.updater;

import java.util.List;

import rs.core.ui.models.ApplicationModel;

/** Where the apps to install and update come from. */
public interface Repository {
    void getAllAppsForUpdate();

    interface ReceivedDataApps {
        void onReceivedData(List<ApplicationModel> apps);

        void onReceivedException(String e);
    }
}
