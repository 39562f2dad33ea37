/*
 * Binds a list of ApplicationModel to rows that show name, size and version, plus an action button
 * whose label follows the install and update state. Each row's ViewHolder handles that button. It
 * picks a download link, runs DownloadFileAsync into UpdaterFragment.outDir and receives progress
 * or failure through DownloadListener. It then passes the finished APK to ApplicationHelper and
 * polls PackageManager until the package appears. InstallApplication callbacks restore the row on
 * the main thread and, on success, start the core service.
 */
package rs.core.ui.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;
import java.util.zip.ZipFile;

import rs.core.Utils;
import rs.core.ui.R;
import rs.core.ui.fragments.UpdaterFragment;
import rs.core.ui.models.ApplicationModel;
import rs.core.ui.updater.ApplicationHelper;
import rs.core.ui.updater.DownloadFileAsync;
import rs.core.ui.updater.DownloadListener;
import rs.core.ui.updater.utils.APKInfo;
import rs.core.ui.utils.RSCoreUILog;

public class ApplicationRecyclerAdapter extends RecyclerView.Adapter<ApplicationRecyclerAdapter.ViewHolder> {

    /**
     * Not final, because setData replaces the whole reference. removeItem mutates it in place, so
     * the list given here must be modifiable.
     */
    private List<ApplicationModel> appsList;
    private final Context context;

    public ApplicationRecyclerAdapter(List<ApplicationModel> appsList, Context context) {
        this.appsList = appsList;
        this.context = context;
    }

    public void setData(List<ApplicationModel> appModels) {
        this.appsList = appModels;
        notifyDataSetChanged();
    }

    public void removeItem(ApplicationModel item) {
        // Removal is equals-based; if the item is absent, nothing is removed but every row is
        // still rebound.
        this.appsList.remove(item);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ApplicationRecyclerAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.app_list, parent, false);
        return new ApplicationRecyclerAdapter.ViewHolder(v, context);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Reassigned on every bind, so a recycled holder's click always acts on the item it
        // currently shows.
        holder.selectedApp = appsList.get(position);

        holder.appName.setText(appsList.get(position).getAppName());
        // Decimal megabytes rounded to a whole number: 2,600,000 bytes gives 2.6, shown as 3;
        // anything under 500,000 bytes shows 0.
        long mb = Math.round(appsList.get(position).getSize() / 1000000.0);
        holder.appSize.setText(mb + "МБ");
        holder.appVer.setText(String.valueOf(appsList.get(position).getIntVersion()));

        // A row that is installing keeps whatever visibility the recycled view had. Enabled is
        // reset unconditionally, because an earlier row may have disabled this button.
        if (!appsList.get(position).isInstalling())
            holder.updateApp.setVisibility(View.VISIBLE);
        holder.updateApp.setEnabled(true);

        // getImgPreview is cast to String (a URL for Picasso) when not installed and to Drawable
        // when installed, so the model must hold the matching type or a ClassCastException is
        // thrown. Clearing the background removes a Drawable left by a recycled installed row.
        if (!appsList.get(position).isInstalled()) {
            holder.updateApp.setText(context.getResources().getString(R.string.install_btn));
            holder.appImage.setBackgroundDrawable(null);
            Picasso.get()
                    .load((String) appsList.get(position).getImgPreview())
                    .into(holder.appImage);
        } else {
            if (appsList.get(position).isUpdate())
                holder.updateApp.setText(context.getResources().getString(R.string.update_btn));
            else {
                holder.updateApp.setText(context.getResources().getString(R.string.installed_btn));
                holder.updateApp.setEnabled(false);
            }
            // Clears any Picasso image from a recycled row so it does not cover the background
            // drawable.
            holder.appImage.setImageDrawable(null);
            holder.appImage.setBackgroundDrawable((Drawable) appsList.get(position).getImgPreview());
        }
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows.
        return appsList == null ? 0 : appsList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener, DownloadListener, ApplicationHelper.InstallApplication {

        private ImageView appImage;
        private TextView appName;
        private TextView appVer;
        private TextView appSize;
        private TextView totalDownload;
        private TextView maxDownload;
        private TextView percentDownload;
        private Button updateApp;
        private Context context;

        private LinearLayout installedAppContainer;
        private LinearLayout downloadAppContainer;
        private ContentLoadingProgressBar downloadPB;

        private ApplicationModel selectedApp;

        /**
         * Entries are matched as substrings of Build.MODEL, in array order. Because "DT" is
         * listed, any model containing DT falls into this series.
         */
        private String[] DT_SERIAS = {"DT50", "DT30", "DT40", "DT", "SQ53", "SQ45", "SQ38", "SQ53C", "SQ45S", "SQ83", "P8100", "SP8"};
        private String[] v5100_SERIAS = {"v5100", "SQ31", "SQ31T", "vz6737t", "V5100"};

        public ViewHolder(@NonNull View itemView, Context context) {
            super(itemView);
            this.context = context;
            initViews(itemView);
            updateApp.setOnClickListener(this);
        }

        private void initViews(View v) {
            appImage = v.findViewById(R.id.app_img);
            appName = v.findViewById(R.id.app_name);
            appVer = v.findViewById(R.id.app_ver);
            appSize = v.findViewById(R.id.app_size);
            totalDownload = v.findViewById(R.id.process_downloaded_size);
            maxDownload = v.findViewById(R.id.download_max_size);
            percentDownload = v.findViewById(R.id.total_percent);
            updateApp = v.findViewById(R.id.update_app_btn);
            installedAppContainer = v.findViewById(R.id.current_app_container);
            downloadAppContainer = v.findViewById(R.id.download_container);
            downloadPB = v.findViewById(R.id.download_progress_bar);
        }

        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.update_app_btn) {
                // The button is hidden and disabled at once so a second tap cannot start a
                // parallel download.
                updateApp.setEnabled(false);
                updateApp.setVisibility(View.GONE);
                downloadPB.setVisibility(View.VISIBLE);
                installedAppContainer.setVisibility(View.GONE);
                downloadAppContainer.setVisibility(View.VISIBLE);
                DownloadFileAsync async = new DownloadFileAsync(context, this, UpdaterFragment.outDir,
                        selectedApp.getAppName() + ".apk");
                // For rs.core, link 0 serves the first series, link 1 the second and link 2 every
                // other model, so the list needs three entries or get throws
                // IndexOutOfBoundsException. For example, model "SQ31T" matches nothing in
                // DT_SERIAS, matches "SQ31" and downloads link 1. Other packages always use link
                // 0.
                if (selectedApp.getPackageName().equals("rs.core")) {
                    // The core build to download depends on the device model series
                    for (String seria : DT_SERIAS) {
                        if (Build.MODEL.contains(seria)) {
                            async.execute(selectedApp.getLinkList().get(0));
                            return;
                        }
                    }
                    for (String seria : v5100_SERIAS) {
                        if (Build.MODEL.contains(seria)) {
                            async.execute(selectedApp.getLinkList().get(1));
                            return;
                        }
                    }
                    async.execute(selectedApp.getLinkList().get(2));
                } else {
                    async.execute(selectedApp.getLinkList().get(0));
                }
            }
        }

        @Override
        public void onDownload(File file) {
            // Install is requested first; then the APK is opened as a zip to read its package name
            // and start polling. If reading fails, the exception is only printed and no polling
            // starts. The label is set to installed regardless of the outcome.
            ApplicationHelper.getInstance().installApplication(file.getAbsolutePath(), this);
            try {
                APKInfo apkInfo = new APKInfo(new ZipFile(file));
                appInstalled(apkInfo.PACKAGE_NAME);
            } catch (Exception e) {
                e.printStackTrace();
            }
            updateApp.setText(context.getResources().getString(R.string.installed_btn));
        }

        // Polls the installed packages while the download indicator is shown
        private void appInstalled(String packageName) {
            // Runs on a background thread. It scans up to 5 times, 2 s apart (about 10 s), and
            // stops early when the package is found, reporting through onInstallApp(true). After 5
            // misses it exits with no report. If the progress bar is no longer VISIBLE, for
            // instance because an install callback hid it, the loop interrupts itself and ends.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    PackageManager pm = context.getPackageManager();
                    int timeout = 0;
                    while (!Thread.currentThread().isInterrupted()) {
                        if (downloadPB.getVisibility() == View.VISIBLE) {
                            if (timeout < 5) {
                                Log.e("ZZ", "PACK: " + packageName);
                                for (ApplicationInfo info : pm.getInstalledApplications(0)) {
                                    if (packageName.equals(info.packageName)) {
                                        Log.e("ZZ", "OK");
                                        Thread.currentThread().interrupt();
                                        ApplicationHelper.getInstance().onInstallApp(true);
                                        return;
                                    }
                                }
                                timeout++;
                                try {
                                    // An interrupt during sleep clears the flag and is ignored, so
                                    // the loop keeps counting toward the 5-scan limit.
                                    Thread.sleep(2000);
                                } catch (Exception ignored) {

                                }
                            } else {
                                return;
                            }
                        } else {
                            Thread.currentThread().interrupt();
                        }
                    }
                }
            }).start();

        }

        @SuppressLint("DefaultLocale")
        @Override
        public void onProgressDownload(int progress, int currentSize, int maxSize) {
            // Sizes are in binary megabytes: 3,145,728 bytes becomes 3.00. String.format uses the
            // default locale, so the decimal separator may be a comma.
            percentDownload.setText(String.valueOf(progress) + "%");
            // Bytes to megabytes
            String currSize = String.format("%.2f", currentSize / 1048576.0);
            String mxSize = String.format("%.2f", maxSize / 1048576.0);
            totalDownload.setText(currSize + " " + context.getResources().getString(R.string.megabytes_string));
            maxDownload.setText(mxSize + " " + context.getResources().getString(R.string.megabytes_string));
        }

        @Override
        public void onFailDownload(String reason) {
            RSCoreUILog.e("Не удалось скачать файл! " + reason);
            // The info view comes back, but the button stays hidden and disabled and the progress
            // bar stays visible, as onClick left them, until the row is bound again.
            installedAppContainer.setVisibility(View.VISIBLE);
            downloadAppContainer.setVisibility(View.GONE);
        }

        @Override
        public void onInstallApplication() {
            // The view changes are posted to the main looper, so views are only touched on the
            // main thread whichever thread delivers the callback.
            new Handler(context.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    installedAppContainer.setVisibility(View.VISIBLE);
                    downloadAppContainer.setVisibility(View.GONE);
                    downloadPB.setVisibility(View.GONE);
                    updateApp.setVisibility(View.VISIBLE);
                }
            });
            // From API 26 a service started from the background must go through
            // startForegroundService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                context.startForegroundService(Utils.CORE_SERVICE_INTENT);
            else context.startService(Utils.CORE_SERVICE_INTENT);
        }

        @Override
        public void onFailInstall(String reason, int statusCode) {
            RSCoreUILog.e("Не удалось установить приложение! " + reason + " код: " + statusCode);
            // Failure leaves the button showing the error text in the error color.
            // onBindViewHolder resets the label but never the text color.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    installedAppContainer.setVisibility(View.VISIBLE);
                    downloadAppContainer.setVisibility(View.GONE);
                    downloadPB.setVisibility(View.GONE);
                    updateApp.setText(context.getResources().getString(R.string.app_update_error_str));
                    updateApp.setTextColor(context.getResources().getColor(R.color.btn_text_color_error));
                    updateApp.setVisibility(View.VISIBLE);
                }
            });
        }
    }
}
