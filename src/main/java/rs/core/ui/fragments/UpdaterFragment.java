/*
 * Shows applications offered by a remote HTTP repository and marks which of them are installed and
 * which need an update. connectRepository shows a retry-count dialog and polls the URL with HEAD
 * requests on a background thread, up to five attempts. Success reveals the list and hands the URL
 * to an HTTPRepository, while using up the attempts shows an error container with a retry button.
 * The repository reports back through onReceivedData, where each model is compared against the
 * locally installed package before the adapter is refreshed. UI changes made from the worker
 * thread are posted to the main looper.
 */
package rs.core.ui.fragments;

import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import rs.core.ui.MainActivity;
import rs.core.ui.R;
import rs.core.ui.adapters.ApplicationRecyclerAdapter;
import rs.core.ui.models.ApplicationModel;
import rs.core.ui.updater.HTTPRepository;
import rs.core.ui.updater.Repository;
import rs.core.ui.utils.RSCoreUILog;

public class UpdaterFragment extends Fragment implements Repository.ReceivedDataApps, View.OnClickListener {
    private Button tryConnect;
    private LinearLayout errorContainerLL;
    private RecyclerView applicationsRL;
    private List<ApplicationModel> list = new ArrayList<>();
    private RecyclerView.LayoutManager layoutManager;
    private Repository rep;
    /**
     * Local directory and file name passed to HTTPRepository for the downloaded repository data.
     */
    public final static String filename = "info.txt";
    public final static String outDir = MainActivity.dirPath + "/updater";
    private ApplicationRecyclerAdapter adapter;
    private AlertDialog _dialog;//Dialog for server resolving
    private TextView totalConnect;//Dialog for server resolving
    private TextView sizeConnect;//Dialog for server resolving
    /**
     * countErr is the 1-based attempt number shown in the dialog; countMax is the attempt limit
     * and is also displayed as the total.
     */
    private int countErr = 1;
    private int countMax = 5;
    /**
     * Keeps the first URL passed to connectRepository so that the retry button can reuse it.
     */
    private String repUrl = "";
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
//Initialized graphical elements and RecyclerView with adapter
    private void initViews(View view) {
        applicationsRL = view.findViewById(R.id.application_rl);
        layoutManager = new LinearLayoutManager(getContext());
        applicationsRL.setLayoutManager(layoutManager);
        adapter = new ApplicationRecyclerAdapter(list, getContext());
        applicationsRL.setAdapter(adapter);
        errorContainerLL = view.findViewById(R.id.error_connection_container);
        tryConnect = view.findViewById(R.id.try_connect_btn);
        tryConnect.setOnClickListener(this);
    }
//if server availible connect to Repository else show warning message
    public void connectRepository(String url){
        //Set rep URL
        if(repUrl.equals("")){
            // Set only once; later calls keep the first URL, while the polling below uses the url
            // argument.
            repUrl = url;
        }
        //Init dialog
        initDialog();
        // Each failed check shows the attempt number, increments countErr and waits 3 s. With
        // countMax 5, the sixth pass finds countErr at 6, shows the error container and returns
        // without starting the repository. A successful check resets the counter and reveals the
        // list.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!Thread.currentThread().isInterrupted()) {
                    //if countErr more than countMax
                    if (countErr > countMax) {
                        countErr = 1;
                        _dialog.dismiss();
                        setVisible(new View[]{applicationsRL, errorContainerLL}, new int[]{View.GONE, View.VISIBLE});
                        Thread.currentThread().interrupt();
                        return;

                    } else {
                        try {
                            if (!isServerAvaliable(url)) {
                                //Set Count error connect
                                setTextDialog(totalConnect, String.valueOf(countErr));
                                countErr++;

                                Thread.sleep(3000);
                            } else {
                                setTextDialog(totalConnect, String.valueOf(countErr));
                                Thread.sleep(1000);
                                countErr = 1;
                                //When connected, dismiss dialog and init RepResource
                                _dialog.dismiss();
                                setVisible(new View[]{applicationsRL, errorContainerLL}, new int[]{View.VISIBLE, View.GONE});
                                // Interrupting ends the while loop, so execution falls through to
                                // initRepository below.
                                Thread.currentThread().interrupt();
                            }
                        } catch (Exception e) {
                        }
                    }
                }
                initRepository(url);
            }
        });
        thread.start();
    }
    //Method for call run on UI
    private void setVisible(View[] layouts, int[] visible) {
        // Posts to the main looper because callers run on the worker thread; the two arrays are
        // paired by index, and only their first two entries are used.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                layouts[0].setVisibility(visible[0]);
                layouts[1].setVisibility(visible[1]);
            }
        });
    }
    //Create HTTP repository
    private void initRepository(String url){
        //Create file
        final File f =new File(UpdaterFragment.outDir);
        // mkdir creates only the last path segment, so the parent directory must already exist.
        if(!f.exists()){
            f.mkdir();
        }
        // The repository is created only when the directory is writable; otherwise an error is
        // logged and no data is requested.
        if(f.canWrite()){
            //Create HTTP repository obj
            rep = new HTTPRepository(getContext(), url, UpdaterFragment.outDir, UpdaterFragment.filename, this);
            //Start repository for obtain installed in repository apps
            rep.getAllAppsForUpdate();
        } else {
            RSCoreUILog.e("Не удалось получить доступ к хранилищу " );
        }
    }
    //Check server avaliable
    private boolean isServerAvaliable(String url){
        try {
            HttpURLConnection conn = (HttpURLConnection)(new URL(url).openConnection());
            // Sends a HEAD request with 10-second connect and read timeouts; only HTTP 200 counts
            // as available, so redirects, other codes and exceptions all return false.
            conn.setRequestMethod("HEAD");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            int i = conn.getResponseCode();
            conn.disconnect();
            if(i == HttpURLConnection.HTTP_OK) {
                return true;
            }
        }catch(Exception e){
            return false;
        }
        return false;
    }
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.updater_fragment, container, false);
        //Init graphical elements and adapter
        initViews(root);

        return root;
    }

    @Override
    public void onReceivedData(List<ApplicationModel> obj) {//Send Android App from Repository obj
        // Installed state and update flags are filled in before the list reaches the adapter.
        adapter.setData(checkInstalledApp(obj));
    }

    @Override
    public void onReceivedException(String e) {
        RSCoreUILog.e(e);
    }
    //Check installed Android App add data by model
    private  List<ApplicationModel> checkInstalledApp(List<ApplicationModel> remoteRepo){
        //for each
        for(ApplicationModel application : remoteRepo) {
            //pack info
            PackageInfo localPack = null;
            try {
                // getPackageInfo throws NameNotFoundException for a package that is not installed,
                // which skips the entry and leaves its defaults.
                localPack = getContext().getPackageManager().getPackageInfo(application.getPackageName(), 0);
                boolean isInstalled = getContext().getPackageManager().getPackageInfo(application.getPackageName(), 0) != null;

                if (isInstalled) {
                    // When the local versionCode is at least the remote one, no update is flagged
                    // and the model takes the local version. Local 12 against remote 10 gives
                    // update false and version 12, while local 9 against remote 10 flags an
                    // update.
                    boolean isGreater = localPack.versionCode >= application.getIntVersion();
                    if (isGreater) {
                        application.setUpdate(false);
                        application.setIntVersion(localPack.versionCode);
                    } else {
                        application.setUpdate(true);
                    }
                    application.setInstalled(true);
                    // The preview image is replaced with the installed app's own icon.
                    application.setImgPreview(getContext().getPackageManager()
                            .getPackageInfo(application.getPackageName(), 0)
                            .applicationInfo.loadIcon(getContext().getPackageManager()));
                }
            } catch (PackageManager.NameNotFoundException e) {
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Returns the same list, with its models changed in place.
        return remoteRepo;
    }
    private void initDialog(){
        // The dialog is built and shown only when none exists yet and the fragment has a context.
        if(_dialog==null){
            if(getContext() != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                final View dialogLoadLayout = getLayoutInflater().inflate(R.layout.dialog_try_connect_layout, null);
                builder.setView(dialogLoadLayout);
                _dialog = builder.create();
                _dialog.setCancelable(false);
                _dialog.setCanceledOnTouchOutside(false);
                totalConnect = dialogLoadLayout.findViewById(R.id.try_cur_count);
                sizeConnect = dialogLoadLayout.findViewById(R.id.try_size);
                // The total shown in the dialog is countMax.
                sizeConnect.setText(String.valueOf(countMax));
                _dialog.show();
            }
        }
    }
    //Set text of a dialog TextView on UI thread
    private void setTextDialog(TextView etx, String str){
        // Posted to the main thread because the polling worker calls this.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                etx.setText(str);
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Only the retry button is handled; it restarts polling with the stored repUrl.
        switch (view.getId()){
            case R.id.try_connect_btn:
                connectRepository(repUrl);
        }
    }
}
