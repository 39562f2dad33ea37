/*
 * Lists the extensions reported by a bound core service in a RecyclerView. On creation it shows a
 * blocking loading dialog and starts a watcher thread, and the view setup starts and binds the
 * service through ConnectionServiceHelper with this fragment as the listener. When the core
 * connects, the dialog is dismissed, and onLoadExtension later parses a JSON array into
 * ExtensionModel entries for the adapter. If binding fails, or about five seconds pass with an
 * empty list, the list is hidden and a no-service message is shown. Tapping an item asks the core
 * to open that extension's settings, and the service is unbound on pause.
 */
package rs.core.ui.fragments;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import rs.core.CoreInterface;
import rs.core.Utils;
import rs.core.ui.ConnectionServiceHelper;
import rs.core.ui.CoreConnector;
import rs.core.ui.R;
import rs.core.ui.adapters.ExtensionRecyclerAdapter;
import rs.core.ui.adapters.RecyclerItemClickListener;
import rs.core.ui.models.ExtensionModel;
import rs.core.ui.utils.RSCoreUILog;

public class ExtensionFragment extends Fragment implements CoreConnector.CoreListener {
    /**
     * Backing list shared with the adapter and read by the watcher thread; update() appends to it.
     */
    private List<ExtensionModel> extList = new ArrayList<>();
    private RecyclerView extensionRL;
    private RecyclerView.LayoutManager layoutManager;
    private CoreInterface _core;
    private AlertDialog _dialog;
    private ExtensionRecyclerAdapter adapter;
    private TextView noService;
    //TouchListener for Extensions
    private RecyclerItemClickListener touchListener = new RecyclerItemClickListener(getContext(), extensionRL, new RecyclerItemClickListener.OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            if (_core != null) {
                try {
                    _core.showExtensionSettings(extList.get(position).getName());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onLongItemClick(View view, int position) {

        }
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            dialogHelper();
            // The watcher sleeps one second on each of its first five passes, then on the sixth
            // checks extList once and interrupts itself. The no-service view therefore appears
            // roughly five seconds after creation, and only if no extension has been parsed by
            // then.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    int count = 0;
                    while (!Thread.currentThread().isInterrupted()) {
                        if (count < 5) {
                            count++;
                            try {
                                Thread.sleep(1000);
                            } catch (Exception e) {

                            }
                        } else {
                            if (extList.size() <= 0) {
                                try {
                                    // Views are changed on the UI thread; any exception here, such
                                    // as the fragment having no activity, is swallowed.
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            _dialog.dismiss();
                                            extensionRL.setVisibility(View.GONE);
                                            noService.setVisibility(View.VISIBLE);
                                        }
                                    });
                                } catch (Exception e) {

                                }
                            }
                            Thread.currentThread().interrupt();
                        }
                    }
                }
            });
            thread.start();
        } catch (Throwable e) {
            // If setup throws, a dialog that was already shown is dismissed so the screen is not
            // left blocked.
            if (_dialog != null) {
                _dialog.dismiss();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View pView = inflater.inflate(R.layout.extension_fragment, container, false);
        initViews(pView);
        // The service is started and bound only when no helper instance exists yet; on Android Q
        // and later it is started as a foreground service.
        if (ConnectionServiceHelper.getInstance() == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                getContext().startForegroundService(new Intent(Utils.CORE_SERVICE_INTENT));
        } else {
             getContext().startService(Utils.CORE_SERVICE_INTENT);
        }
        // Registers this fragment as the CoreListener before binding, so connection callbacks
        // reach onConnected and onLoadExtension.
        ConnectionServiceHelper.setParam(this, getContext());
        // A failed bind hides the list and shows the no-service container at once, without waiting
        // for the watcher thread.
        if (!ConnectionServiceHelper.getInstance().bindService()) {
         _dialog.dismiss();
         extensionRL.setVisibility(View.GONE);
         noService.setVisibility(View.VISIBLE);
        }
        }
        return pView;
    }
//Init RecyclerView and Adapter
    private void initViews(View view) {
        extensionRL = view.findViewById(R.id.extension_rl);
        extensionRL.addOnItemTouchListener(touchListener);
        layoutManager = new LinearLayoutManager(getContext());
        extensionRL.setLayoutManager(layoutManager);
        
        // The adapter gets the same extList instance that update() fills.
        adapter = new ExtensionRecyclerAdapter(extList);
        extensionRL.setAdapter(adapter);
        noService = view.findViewById(R.id.no_service_container);
    }

//CoreListener Callbacks
    @Override
    public void onConnected(CoreInterface core) {
        _core = core;
        try {
            // Asks the core to run a scenario string; a failure is ignored so that the loading
            // dialog below is still dismissed.
            _core.executeScenario("UROVOService.setPermissionsApp(\"rs.core.ui\");");
        } catch (Exception e) {

        }
        _dialog.dismiss();
    }

    private void initDeviceInfo() {
        String vendorVersion = "";
        Process p = null;
        try {
            // Reads the vendor build id from the first output line of getprop; on IOException it
            // stays empty, and a null line is logged as "null".
            p = Runtime.getRuntime().exec("getprop ro.vendor.build.id");
            BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            vendorVersion = in.readLine();
            p.destroy();
        } catch (IOException e) {
        }

        RSCoreUILog.i("DEVICE: " + Build.DEVICE);
        RSCoreUILog.i("MANUFACTURER: " + Build.MANUFACTURER);
        RSCoreUILog.i("OS: " + vendorVersion);
    }

    @Override
    public void onDisconnected() {
        RSCoreUILog.i("onDisconnected Service");
    }

    @Override
    public void onLoadExtension(String json) {
        try {
            // Each element goes through update(), which appends to extList; elements with missing
            // or mistyped fields are skipped, and extList is not cleared first.
            JSONArray extArray = new JSONArray(json);
            for (int i = 0; i < extArray.length(); i++) {
                update(extArray.getJSONObject(i));
            }
            adapter.setItems(extList);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onReloadExtension() {
        RSCoreUILog.i("onReloadExtension Service");
    }
    //Parse one Core Extension json entry and add it to the list
    public void update(JSONObject extObj) {
        ExtensionModel extentionItem = new ExtensionModel();
        try {
            extentionItem.setName(extObj.getString("Name"));
            // Version is an integer split into major and a two-digit minor: 105 becomes " 1.05"
            // and 1234 becomes " 12.34".
            extentionItem.setVersion(String.format(" %d.%02d", extObj.getInt("Version") / 100, extObj.getInt("Version") % 100));
            extentionItem.setDescription(extObj.getString("Description"));
            // The Base64 Icon string is decoded into a byte stream that the model receives.
            ByteArrayInputStream bais = new ByteArrayInputStream(Base64.decode(extObj.getString("Icon"), Base64.DEFAULT));
            extentionItem.setIcon(bais);
            extentionItem.setHasHelp(extObj.getBoolean("hasHelp"));
            bais.close();
            // Loaded and hasSettings must both be booleans, or getBoolean throws and the entry is
            // not added; either branch stores hasSettings the same way.
            if (!extObj.getBoolean("Loaded")) {
                extentionItem.setHasSettings(extObj.getBoolean("hasSettings"));
            } else {
                extentionItem.setHasSettings(extObj.getBoolean("hasSettings"));
            }
            // Stores the negation of isSystem.
            extentionItem.setSystem(!extObj.getBoolean("isSystem"));
            // Reached only after every field parsed, so a partly read entry never enters the list.
            extList.add(extentionItem);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Dialog Start RSCore
    private void dialogHelper() {
        // The first call builds and shows a non-cancelable loading dialog; later calls show it if
        // it is hidden or dismiss it if it is showing.
        if (_dialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            final View dialogLoadLayout = getLayoutInflater().inflate(R.layout.dialog_load, null);
            builder.setView(dialogLoadLayout);
            builder.setCancelable(false);
            TextView dialogMsg = dialogLoadLayout.findViewById(R.id.dialog_msg);
            dialogMsg.setText(getContext().getResources().getText(R.string.start_rscore));
            _dialog = builder.create();
            _dialog.setCancelable(false);
            _dialog.setCanceledOnTouchOutside(false);
            _dialog.show();
        } else {
            if (!_dialog.isShowing()) {
                _dialog.show();
            } else {
                _dialog.dismiss();
            }
        }
    }

    @Override
    public void onPause() {
        // Unbinds the core service each time the fragment pauses, which requires
        // ConnectionServiceHelper.getInstance() to be non-null here.
        ConnectionServiceHelper.getInstance().unbindService();
        super.onPause();
    }

}
