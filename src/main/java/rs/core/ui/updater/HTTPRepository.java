/*
 * Each call to getAllAppsForUpdate starts a DownloadFileAsync that saves the list to
 * outDir/filename and reports back to this object as its listener. onDownload reads that file as
 * UTF-8 and builds one ApplicationModel per object, keeping imgPreview as the URL string, then
 * hands the whole list to ReceivedDataApps. A failed download passes its reason on unchanged. All
 * of this runs on the main thread, where AsyncTask delivers its results.
 */
package rs.core.ui.updater;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import rs.core.ui.models.ApplicationModel;

/**
 * The app list of an HTTP repository: a JSON array of objects with appName, packageName,
 * intVersion, size (bytes), imgPreview (the icon's URL) and linkList (the download URLs).
 */
public class HTTPRepository implements Repository, DownloadListener {
    private final Context context;
    private final String url;
    private final String outDir;
    private final String filename;
    private final ReceivedDataApps listener;

    public HTTPRepository(Context context, String url, String outDir, String filename, ReceivedDataApps listener) {
        this.context = context;
        this.url = url;
        this.outDir = outDir;
        this.filename = filename;
        this.listener = listener;
    }

    @Override
    public void getAllAppsForUpdate() {
        new DownloadFileAsync(context, this, outDir, filename).execute(url);
    }

    @Override
    public void onDownload(File file) {
        try {
            JSONArray array = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            List<ApplicationModel> apps = new ArrayList<>();
            // A missing or mistyped key throws, and the catch below drops the whole list, so one
            // bad entry means that no apps are delivered.
            for (int i = 0; i < array.length(); i++) {
                JSONObject app = array.getJSONObject(i);
                JSONArray links = app.getJSONArray("linkList");
                List<String> linkList = new ArrayList<>();
                for (int j = 0; j < links.length(); j++) {
                    linkList.add(links.getString(j));
                }
                // For example,
                // {"appName":"A","packageName":"p","intVersion":3,"size":5,"imgPreview":"u","linkList":["x"]}
                // gives a model with version 3, size 5 and links [x].
                apps.add(new ApplicationModel(app.getString("appName"), app.getString("packageName"),
                        app.getInt("intVersion"), app.getLong("size"), app.getString("imgPreview"), linkList));
            }
            listener.onReceivedData(apps);
        } catch (Exception e) {
            // Read and parse errors share this callback with download failures; only the fixed
            // message prefix tells them apart.
            listener.onReceivedException("Не удалось прочитать список приложений: " + e);
        }
    }

    @Override
    public void onProgressDownload(int percent, int currentSize, int maxSize) {
    }

    @Override
    public void onFailDownload(String reason) {
        listener.onReceivedException(reason);
    }
}
