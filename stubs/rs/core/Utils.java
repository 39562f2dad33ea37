// Stand-in for the utilities of the RSCore core (package rs.core, another app): the intent of its
// service.
package rs.core;

import android.content.ComponentName;
import android.content.Intent;

public class Utils {
    public static final Intent CORE_SERVICE_INTENT =
            new Intent().setComponent(new ComponentName("rs.core", "rs.core.CoreService"));
}
