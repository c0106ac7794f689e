/*
 * Runs as a JUnit test only so that Robolectric supplies the Android environment. It asserts
 * nothing, so a runUntil wait that reaches 30 s just lets the run go on and print what is there.
 */
package com.garveria.memegenerator;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.garveria.memegenerator.models.BackgroundImage;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.BindException;

/**
 * The app's start in its host: resolves the MAIN/LAUNCHER activity from the manifest, binds the
 * declared SpiceService as Android does, starts the activity with the images API stand-in running,
 * lets its work finish, prints the rows it shows and writes its screen to target/launch.png.
 * Run: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        HttpServer server = null;
        try {
            server = Host.startImagesApi();
        } catch (BindException alreadyRunning) {
            System.out.println("Images API stand-in already running");
        }
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The first activity answering MAIN and LAUNCHER in the app's package is the one launched;
        // get(0) throws if none is declared.
        ActivityInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0).get(0).activityInfo;
        Host.bindSpiceService();
        Activity activity = Robolectric.buildActivity(
                Class.forName(launcher.name).asSubclass(Activity.class), main).setup().get();
        View progress = activity.findViewById(R.id.load_image_picker_list);
        Host.runUntil(() -> progress.getVisibility() == View.GONE);
        ListAdapter rows = ((ListView) activity.findViewById(R.id.image_picker_list)).getAdapter();
        // Remote thumbnails are done once the rows shown have saved theirs.
        Host.runUntil(() -> {
            for (int i = 1; i < rows.getCount(); i++) {
                BackgroundImage image = (BackgroundImage) rows.getItem(i);
                // A remote row whose file path is set but not yet on disk keeps the wait going; a
                // null path counts as done.
                if (image.isRemote() && image.getFilePath() != null && !new File(image.getFilePath()).exists()) {
                    return false;
                }
            }
            return true;
        });
        // One is taken from getCount for the header row.
        System.out.println(launcher.name + " shows " + (rows.getCount() - 1) + " rows:");
        for (int i = 1; i < rows.getCount(); i++) {
            BackgroundImage image = (BackgroundImage) rows.getItem(i);
            System.out.println("  " + image.getTitle() + (image.isRemote() ? "  (" + image.getUrl() + ")" : ""));
        }
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; a zero width or height makes
        // createBitmap throw.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        // The path is relative to the working directory, and FileOutputStream throws if target
        // does not exist.
        try (OutputStream out = new FileOutputStream("target/launch.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/launch.png");
        if (server != null) {
            server.stop(0);
        }
    }
}
