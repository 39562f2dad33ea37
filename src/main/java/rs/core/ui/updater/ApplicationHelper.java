/*
 * A lazily made singleton, with getInstance synchronized so that two threads can't both create it.
 * installApplication runs the package manager in a new thread and reports only failures, from that
 * thread, to the listener it was given. Success is reported through onInstallApp, which the caller
 * invokes once it knows the result and which goes to the listener of the latest installApplication
 * call.
 */
package rs.core.ui.updater;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/** Installs APKs through the device's package manager command. */
public class ApplicationHelper {
    public interface InstallApplication {
        void onInstallApplication();

        void onFailInstall(String reason, int statusCode);
    }

    private static ApplicationHelper instance;
    private InstallApplication listener;

    public static synchronized ApplicationHelper getInstance() {
        if (instance == null) {
            instance = new ApplicationHelper();
        }
        return instance;
    }

    /** Runs `pm install -r apkPath` off the main thread; a failure goes to listener.onFailInstall. */
    public void installApplication(String apkPath, InstallApplication listener) {
        // onInstallApp uses this field. The thread below reads the parameter, which shadows the
        // field, so an earlier install still reports to its own listener.
        this.listener = listener;
        new Thread(new Runnable() {
            @Override
            public void run() {
                StringBuilder output = new StringBuilder();
                try {
                    Process p = new ProcessBuilder("pm", "install", "-r", apkPath).redirectErrorStream(true).start();
                    BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
                    // The output is read to its end before waitFor because stderr is merged into
                    // it, and a full pipe could otherwise stall pm.
                    for (String line; (line = in.readLine()) != null; ) {
                        output.append(line).append('\n');
                    }
                    int status = p.waitFor();
                    // A zero status sends nothing here. Any other status sends the trimmed output
                    // as the reason, and an exception sends its text with status -1.
                    if (status != 0) {
                        listener.onFailInstall(output.toString().trim(), status);
                    }
                } catch (Exception e) {
                    listener.onFailInstall(e.toString(), -1);
                }
            }
        }).start();
    }

    /** Tells the listener of the last install whether its app is installed. */
    public void onInstallApp(boolean installed) {
        if (installed) {
            listener.onInstallApplication();
        } else {
            listener.onFailInstall("", -1);
        }
    }
}
