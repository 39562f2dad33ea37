/*
 * Runs the HTTP GET and the copy in doInBackground, publishing progress as it copies, and delivers
 * the result in onPostExecute on the main thread. A null result means failure, and reason, which
 * is written in the background, carries the message for onFailDownload.
 */
package rs.core.ui.updater;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Downloads the URL given to execute into outDir/fileName and tells the listener on the main thread. */
public class DownloadFileAsync extends AsyncTask<String, Integer, File> {
    private final DownloadListener listener;
    /**
     * Fixed at construction, so every execution writes to the same path and truncates whatever an
     * earlier one left there.
     */
    private final File file;
    private String reason;

    public DownloadFileAsync(Context context, DownloadListener listener, String outDir, String fileName) {
        this.listener = listener;
        this.file = new File(outDir, fileName);
    }

    @Override
    protected File doInBackground(String... urls) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(urls[0]).openConnection();
            // Any status other than 200 fails with a reason such as "HTTP 404 " followed by the
            // URL. Only urls[0] is ever used.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                reason = "HTTP " + conn.getResponseCode() + " " + urls[0];
                return null;
            }
            // Equal to -1 when the server sends no length.
            int max = conn.getContentLength();
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int total = 0;
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    total += n;
                    // The three values are the percent, the bytes copied so far and the expected
                    // total. For example, 4096 of 8192 bytes gives 4096*100/8192 = 50. The long
                    // product keeps total*100 from overflowing an int, and when max is -1 the
                    // percent stays 0.
                    publishProgress(max > 0 ? (int) (total * 100L / max) : 0, total, max);
                }
            }
            return file;
        } catch (IOException e) {
            reason = e.toString();
            return null;
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        listener.onProgressDownload(values[0], values[1], values[2]);
    }

    @Override
    protected void onPostExecute(File result) {
        if (result != null) {
            listener.onDownload(result);
        } else {
            listener.onFailDownload(reason);
        }
    }
}
