/*
 * Order matters here. Picasso's provider and the parent of dirPath are set up before the activity
 * exists, and CORE is bound before launch so the activity's first bind connects. The permission is
 * answered before the tab switch, and each picture is taken only after await has seen rows appear.
 */
package rs.core.ui;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.tabs.TabLayout;
import com.squareup.picasso.PicassoProvider;

import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import rs.core.StandInCore;

/**
 * The start (not a test; the README runs it): MainActivity in Robolectric with the stand-in core
 * bound and the repository URL of -Drepository, the permissions granted. Writes a picture of each
 * tab to target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(PicassoProvider.class);
        MainActivity.dirPath.getParentFile().mkdirs();
        shadowOf(app).setComponentNameAndServiceForBindService(MainActivityTest.CORE,
                new StandInCore(MainActivityTest.read("/extensions.json")));
        Intent intent = new Intent(app, MainActivity.class)
                .putExtra(MainActivity.EXTRA_REPOSITORY_URL, System.getProperty("repository"));
        Activity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        activity.onRequestPermissionsResult(0, new String[]{WRITE_EXTERNAL_STORAGE}, new int[]{PERMISSION_GRANTED});
        ViewGroup extensions = activity.findViewById(R.id.extension_rl);
        // await gives up and fails after about 30 seconds if no row appears.
        MainActivityTest.await(() -> extensions.getChildCount() > 0);
        picture(activity, "extensions");
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        ViewGroup apps = activity.findViewById(R.id.application_rl);
        MainActivityTest.await(() -> apps.getChildCount() > 0);
        picture(activity, "updater");
    }

    private static void picture(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        // The bitmap is sized from the laid-out decor view, because createBitmap throws for a zero
        // width or height. The class's NATIVE graphics mode makes draw put real pixels into it.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream creates no folders,
        // so target/ must already exist. PNG ignores the quality of 100.
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/" + name + ".png");
    }
}
