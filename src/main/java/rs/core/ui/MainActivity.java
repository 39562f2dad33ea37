/*
 * Hosts a two-tab pager, with the extension page first and the updater page second, wired through
 * ViewPagerAdapter and TabLayout. On create it builds the views and then checks storage
 * permission, creating the RSCoreUI folder on external storage once write access is present. If
 * access is refused, a dialog appears whose only button closes the app. Selecting the second tab
 * makes the updater fragment connect to a repository URL. Destroying the activity unbinds the
 * shared connection service helper.
 */
package rs.core.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.io.File;

import rs.core.ui.adapters.ViewPagerAdapter;
import rs.core.ui.fragments.ExtensionFragment;
import rs.core.ui.fragments.UpdaterFragment;

public class MainActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private ExtensionFragment extFragment;
    private UpdaterFragment updaterFragment;

    /** The launching Intent's extra that points the updater at another repository URL. */
    public static final String EXTRA_REPOSITORY_URL = "repository_url";
    /**
     * Created with a single mkdir, so its parent must already exist; both checkPermissions and
     * onRequestPermissionsResult create it once write access is known.
     */
    public static final File dirPath = new File(Environment.getExternalStorageDirectory(), "RSCoreUI");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initViews();
        checkPermissions();
    }

    /**
     * Before API 23, permissions are granted at install time, so the folder is created directly.
     * Only WRITE_EXTERNAL_STORAGE is checked, but the whole PERMISSIONS array is requested, so the
     * prompt also covers read and coarse location.
     */
    private void checkPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(PERMISSIONS, 0);
            } else if (!dirPath.exists()) {
                dirPath.mkdir();
            }
        } else if (!dirPath.exists()) {
            dirPath.mkdir();
        }
    }

    private void initViews() {
        viewPager = findViewById(R.id.viewpager);
        // The fragments must exist before setupViewPager, because the adapter is handed these same
        // instances.
        extFragment = new ExtensionFragment();
        updaterFragment = new UpdaterFragment();
        setupViewPager(viewPager);
        tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
    }

    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        // Tab order follows the order of addFragment calls: index 0 is extensions and index 1 is
        // the updater, which onPageSelected relies on.
        adapter.addFragment(extFragment, getResources().getString(R.string.extension_fragment_name));
        adapter.addFragment(updaterFragment, getResources().getString(R.string.settings_fragment_name));
        viewPager.setOnPageChangeListener(this);
        viewPager.setAdapter(adapter);
    }

    @Override
    protected void onDestroy() {
        // The unbind happens before super.onDestroy while the activity is still valid.
        ConnectionServiceHelper.getInstance().unbindService();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Page 1 is the updater fragment. connectRepository runs on every selection, so returning
        // to the tab connects again.
        int KUPRINS_PAGE = 1;
        if (position == KUPRINS_PAGE) {
            // A URL passed in the launching Intent overrides the built-in default.
            String url = getIntent().getStringExtra(EXTRA_REPOSITORY_URL);
            if (updaterFragment != null)
                updaterFragment.connectRepository(url != null ? url : "https://www.updates.example/download/?dcfile=update-info");
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    private static final String[] PERMISSIONS = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked, and it belongs to WRITE_EXTERNAL_STORAGE, the first
        // entry of PERMISSIONS. Denying only read or location shows no dialog. An empty result
        // array, as when the request is interrupted, is treated as a denial. requestCode is not
        // checked.
        if (grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (!dirPath.exists())
                    dirPath.mkdir();

            } else {
                initDialog();
            }
        } else {
            initDialog();
        }
    }

    private AlertDialog _dialog;

    private void initDialog() {
        // The dialog is built once and reused. Its button calls finishAffinity, which finishes
        // this activity and the ones below it in the same task.
        if (_dialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.app_update_error_str));
            builder.setMessage(getResources().getString(R.string.error_storage));
            builder.setPositiveButton(getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finishAffinity();
                }
            });
            _dialog = builder.create();
        }
        _dialog.show();
    }
}
