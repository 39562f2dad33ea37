/*
 * Each test binds StandInCore as the service behind CORE, built from extensions.json or from JSON
 * the test passes, and may start a local HTTP server for the repository. It then launches
 * MainActivity with REPOSITORY, answers its permission request, and checks views, dialogs, started
 * or unbound services and the calls StandInCore logged. Server threads, downloads and installs run
 * on real threads while the main looper is paused, so await both advances the looper and sleeps.
 * State that outlives a test, the helper's static instance and the bound port, is reset in setUp
 * and tearDown.
 */
package rs.core.ui;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.squareup.picasso.PicassoProvider;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import rs.core.StandInCore;
import rs.core.Utils;
import rs.core.ui.adapters.ApplicationRecyclerAdapter;

/** The jobs of the app, run from MainActivity with the stand-ins of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The host and port match the address that serve binds, and the path maps to apps.json inside
     * the served folder.
     */
    static final String REPOSITORY = "http://127.0.0.1:8765/apps.json";
    /**
     * Read from the intent the app binds with, so the shadow binding below matches that bind.
     */
    static final ComponentName CORE = Utils.CORE_SERVICE_INTENT.getComponent();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Synchronized because the server's handler thread adds paths while the test thread clears and
     * copies them.
     */
    private final List<String> requested = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws IOException {
        // ConnectionServiceHelper keeps its instance in a static field; clearing it stops a helper
        // from an earlier test, with that test's context and listener, from being reused.
        ReflectionHelpers.setStaticField(ConnectionServiceHelper.class, "instance", null);
        // Creates and registers PicassoProvider, from which Picasso takes its Context.
        Robolectric.setupContentProvider(PicassoProvider.class);
        // Only the parent is made here; dirPath itself is left for the activity to create, which
        // grantedPermissionMakesTheFolder checks.
        MainActivity.dirPath.getParentFile().mkdirs();
        // This is the default core. A test may call bindCore again before launch, and the later
        // binding is the one that is used.
        bindCore(read("/extensions.json"));
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    static String read(String resource) throws IOException {
        // A missing resource gives a null stream and fails with a NullPointerException.
        try (InputStream in = MainActivityTest.class.getResourceAsStream(resource)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private void bindCore(String extensions) {
        // Makes a bindService to CORE connect with the given binder instead of failing.
        shadowOf(app).setComponentNameAndServiceForBindService(CORE, new StandInCore(extensions));
    }

    /** Serves the files of a folder on 127.0.0.1:8765, as the update server does. */
    private void serve(String folder) throws Exception {
        Path root = Paths.get(folder);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/", exchange -> {
            requested.add(exchange.getRequestURI().getPath());
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1));
            byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            boolean head = exchange.getRequestMethod().equals("HEAD");
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null || head ? -1 : body.length);
            if (body != null && !head) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
    }

    /**
     * setup() runs create, start and resume and makes the activity visible. The tabs are then
     * awaited rather than assumed.
     */
    private void launch() throws InterruptedException {
        Intent intent = new Intent(app, MainActivity.class).putExtra(MainActivity.EXTRA_REPOSITORY_URL, REPOSITORY);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        await(() -> ((TabLayout) activity.findViewById(R.id.tabs)).getTabCount() == 2);
    }

    private void answerPermissions(int result) {
        // Calls the callback directly with request code 0 and an answer for WRITE_EXTERNAL_STORAGE
        // only.
        activity.onRequestPermissionsResult(0, new String[]{WRITE_EXTERNAL_STORAGE}, new int[]{result});
    }

    /**
     * Each of up to 600 rounds advances the paused main looper by 50 ms, running the tasks that
     * come due, and sleeps 50 ms so background threads can progress. A condition thus gets about
     * 30 s of both looper time and real time, and a five-second timer fires after 100 rounds. A
     * last idle runs whatever the final round posted, and then the condition must hold.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    private View row(int list, int position) {
        // Null until that position has a laid-out holder, which is what the awaits poll for.
        RecyclerView.ViewHolder holder = ((RecyclerView) activity.findViewById(list)).findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static List<String> coreLog() {
        // The messages StandInCore logged under its tag, in the order of its calls.
        List<String> calls = new ArrayList<>();
        ShadowLog.getLogsForTag(StandInCore.TAG).forEach(log -> calls.add(log.msg));
        return calls;
    }

    private void installed(String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // Registers the package in the shadow PackageManager, so the activity finds it installed
        // at that versionCode.
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Opens the updater tab against the server, which holds the given folder. */
    private void openUpdater(String folder) throws Exception {
        // The server starts first so the updater's first request finds it, and the tab is opened
        // only after storage is granted.
        serve(folder);
        launch();
        answerPermissions(PERMISSION_GRANTED);
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        await(() -> row(R.id.application_rl, 0) != null);
    }

    @Test
    public void startShowsTwoTabsAndAsksForPermissions() throws Exception {
        launch();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(activity.getString(R.string.extension_fragment_name), tabs.getTabAt(0).getText());
        assertEquals(activity.getString(R.string.settings_fragment_name), tabs.getTabAt(1).getText());
        // Only the last request is checked, and it must name both permissions.
        List<String> asked = Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(asked.contains(WRITE_EXTERNAL_STORAGE) && asked.contains(ACCESS_COARSE_LOCATION));
    }

    @Test
    public void grantedPermissionMakesTheFolder() throws Exception {
        launch();
        answerPermissions(PERMISSION_GRANTED);
        assertTrue(MainActivity.dirPath.isDirectory());
    }

    @Test
    public void refusedPermissionShowsADialogWhoseButtonEndsTheApp() throws Exception {
        launch();
        answerPermissions(PERMISSION_DENIED);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.error_storage), shadowOf(dialog).getMessage().toString());
        // Idling the looper after the click runs anything the button's handler posted before
        // isFinishing is read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void connectedCoreGetsTheScenarioAndItsExtensionsShow() throws Exception {
        launch();
        await(() -> row(R.id.extension_rl, 0) != null);
        // The core is started as a service as well as bound.
        assertEquals(CORE, shadowOf(app).getNextStartedService().getComponent());
        // No dialog is left showing once the first extension row is laid out.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(coreLog().contains("executeScenario UROVOService.setPermissionsApp(\"rs.core.ui\");"));
        // The entry without an icon is skipped; the two others stay.
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.extension_rl)).getAdapter().getItemCount());
        View first = row(R.id.extension_rl, 0);
        assertEquals("Scanner", text(first, R.id.ext_name));
        assertEquals(" 1.23", text(first, R.id.ext_version));
        assertEquals("Сканер штрихкодов", text(first, R.id.ext_description));
        assertNotNull(((ImageView) first.findViewById(R.id.ext_icon)).getDrawable());
        assertEquals(" 1.05", text(row(R.id.extension_rl, 1), R.id.ext_version));
    }

    @Test
    public void tapOnAnExtensionAsksTheCoreForItsSettings() throws Exception {
        launch();
        await(() -> row(R.id.extension_rl, 1) != null);
        View second = row(R.id.extension_rl, 1);
        RecyclerView list = activity.findViewById(R.id.extension_rl);
        // DOWN then UP at x 10 and 5 px below the second row's top. findChildViewUnder hits that
        // row, and only the UP makes the detector report a tap, which fires onItemClick.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            list.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, second.getTop() + 5, 0));
        }
        assertTrue(coreLog().contains("showExtensionSettings Printer"));
    }

    @Test
    public void refusedBindShowsNoServiceAtOnce() throws Exception {
        // bindService now returns false, so no connection can ever arrive and the no-service view
        // must show without waiting.
        shadowOf(app).declareComponentUnbindable(CORE);
        launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_service_container).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.extension_rl).getVisibility());
    }

    @Test
    public void noExtensionsAfterFiveSecondsShowsNoService() throws Exception {
        // Replaces the binding made in setUp, so the core connects but lists no extensions.
        bindCore("[]");
        launch();
        View noService = activity.findViewById(R.id.no_service_container);
        assertEquals(View.GONE, noService.getVisibility());
        await(() -> noService.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.extension_rl).getVisibility());
    }

    @Test
    public void pauseAndDestroyUnbindTheCoreOnce() throws Exception {
        launch();
        controller.pause();
        // Pausing unbinds. After stop and destroy the count is still 1, so a second unbind must
        // not reach the context.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        controller.stop().destroy();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void reachableRepositoryListsItsApps() throws Exception {
        // rs.core is installed at version 1 and rs.notes at 99, which gives the three button
        // states checked below: update, install and installed.
        installed("rs.core", 1);
        installed("rs.notes", 99);
        serve("stubs/repository");
        launch();
        answerPermissions(PERMISSION_GRANTED);
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        // Taken right after the tab opens, before the list arrives, when the probe is the latest
        // dialog.
        Dialog probe = ShadowDialog.getLatestDialog();
        assertEquals("5", ((TextView) probe.findViewById(R.id.try_size)).getText().toString());
        await(() -> row(R.id.application_rl, 2) != null);
        assertFalse(probe.isShowing());
        // The updater leaves updater/info.txt under dirPath.
        assertTrue(new java.io.File(MainActivity.dirPath, "updater/info.txt").isFile());
        View core = row(R.id.application_rl, 0);
        assertEquals("RSCore", text(core, R.id.app_name));
        assertEquals("3МБ", text(core, R.id.app_size));
        assertEquals(activity.getString(R.string.update_btn), text(core, R.id.update_app_btn));
        View demo = row(R.id.application_rl, 1);
        assertEquals("3", text(demo, R.id.app_ver));
        assertEquals(activity.getString(R.string.install_btn), text(demo, R.id.update_app_btn));
        View notes = row(R.id.application_rl, 2);
        assertEquals("99", text(notes, R.id.app_ver));
        assertEquals(activity.getString(R.string.installed_btn), text(notes, R.id.update_app_btn));
        assertFalse(notes.findViewById(R.id.update_app_btn).isEnabled());
        // Recycled for an app that is not installed, the row's button works again.
        RecyclerView list = activity.findViewById(R.id.application_rl);
        // Binds position 1's app into the holder that shows position 2, without scrolling.
        list.getAdapter().bindViewHolder(list.findViewHolderForAdapterPosition(2), 1);
        assertTrue(notes.findViewById(R.id.update_app_btn).isEnabled());
    }

    @Test
    public void unreachableRepositoryShowsTheErrorAndItsButtonTriesAgain() throws Exception {
        // No server is running yet, so connecting to port 8765 is refused.
        launch();
        answerPermissions(PERMISSION_GRANTED);
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        View error = activity.findViewById(R.id.error_connection_container);
        await(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.application_rl).getVisibility());
        serve("stubs/repository");
        activity.findViewById(R.id.try_connect_btn).performClick();
        await(() -> row(R.id.application_rl, 0) != null);
        assertEquals(View.GONE, error.getVisibility());
        // Leaving the screen while the probe fails: the probe still ends, with the error shown.
        server.stop(0);
        activity.findViewById(R.id.try_connect_btn).performClick();
        controller.pause().stop().destroy();
        await(() -> error.getVisibility() == View.VISIBLE);
    }

    @Test
    public void updateOfTheCoreTakesTheLinkOfTheModelSeriesInstallsAndRestartsTheCore() throws Exception {
        installed("rs.core", 1);
        // Each pair is a Build.MODEL value and the only core link that model must fetch.
        String[][] cases = {{"DT50", "/core-dt.apk"}, {"SQ31T", "/core-v5100.apk"}, {"Pixel", "/core.apk"}};
        for (String[] modelAndLink : cases) {
            ShadowBuild.setModel(modelAndLink[0]);
            // Reset in every round, because each round launches a fresh activity.
            ReflectionHelpers.setStaticField(ConnectionServiceHelper.class, "instance", null);
            openUpdater("stubs/repository");
            View core = row(R.id.application_rl, 0);
            // Cleared so that the next started service and the requested paths belong to this
            // click alone.
            shadowOf(app).clearStartedServices();
            requested.clear();
            core.findViewById(R.id.update_app_btn).performClick();
            await(() -> shadowOf(app).peekNextStartedService() != null);
            await(() -> core.findViewById(R.id.download_container).getVisibility() == View.GONE);
            // Other paths, such as apps.json, are filtered out, and exactly one /core download
            // must have happened. copyOf takes its snapshot under the list's lock.
            assertEquals(List.of(modelAndLink[1]), List.copyOf(requested).stream().filter(path -> path.startsWith("/core")).collect(Collectors.toList()));
            assertEquals(CORE, shadowOf(app).getNextStartedService().getComponent());
            assertEquals("100%", text(core, R.id.total_percent));
            assertEquals(View.VISIBLE, core.findViewById(R.id.current_app_container).getVisibility());
            assertEquals(View.VISIBLE, core.findViewById(R.id.update_app_btn).getVisibility());
            // The activity and the server are closed before the next round, so port 8765 is free
            // again.
            controller.pause().stop().destroy();
            server.stop(0);
        }
        // An app that never shows among the installed packages: the poll stops after five tries.
        ReflectionHelpers.setStaticField(ConnectionServiceHelper.class, "instance", null);
        openUpdater("stubs/repository");
        // Row 1's app is never registered with the package manager.
        row(R.id.application_rl, 1).findViewById(R.id.update_app_btn).performClick();
        // First waits for the poll to start, then for it to end.
        await(MainActivityTest::polling);
        await(() -> !polling());
    }

    private static boolean polling() {
        // True while any live thread has a frame from ApplicationRecyclerAdapter or one of its
        // nested classes, whose names start with the adapter's name, as in
        // ApplicationRecyclerAdapter$1.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> Arrays.stream(thread.getStackTrace())
                .anyMatch(frame -> frame.getClassName().startsWith(ApplicationRecyclerAdapter.class.getName())));
    }

    @Test
    public void failedDownloadRestoresTheRowAndFailedInstallShowsTheError() throws Exception {
        // Row 0's download fails, so its row returns to the app view; row 1's update ends with the
        // error text and the error color.
        openUpdater("src/test/resources/bad-repository");
        View missing = row(R.id.application_rl, 0);
        missing.findViewById(R.id.update_app_btn).performClick();
        // The download view shows at once, before any failure arrives.
        assertEquals(View.VISIBLE, missing.findViewById(R.id.download_container).getVisibility());
        await(() -> missing.findViewById(R.id.download_container).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, missing.findViewById(R.id.current_app_container).getVisibility());
        Button bad = row(R.id.application_rl, 1).findViewById(R.id.update_app_btn);
        bad.performClick();
        await(() -> bad.getText().toString().equals(activity.getString(R.string.app_update_error_str)));
        assertEquals(activity.getColor(R.color.btn_text_color_error), bad.getCurrentTextColor());
    }
}
