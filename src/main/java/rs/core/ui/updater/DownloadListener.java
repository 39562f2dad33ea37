/*
 * Receives the progress of a DownloadFileAsync and then either onDownload or onFailDownload, all
 * on the main thread.
 */
package rs.core.ui.updater;

import java.io.File;

public interface DownloadListener {
    void onDownload(File file);

    void onProgressDownload(int percent, int currentSize, int maxSize);

    void onFailDownload(String reason);
}
