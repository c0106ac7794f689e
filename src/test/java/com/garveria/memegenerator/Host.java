/*
 * Static helpers the tests call to do what a device and the outside world would provide.
 * bindSpiceService must run before an activity that starts a SpiceManager is built. startImagesApi
 * returns a running server that the caller must stop. runUntil drives the main looper while worker
 * threads finish.
 */
package com.garveria.memegenerator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import imagesapi.ImagesApiServer;

/**
 * The host's part of a run that Android does on a device and Robolectric leaves to its caller.
 */
final class Host {

    /** Creates the SpiceService that the manifest declares and hands its binder to bindService. */
    static void bindSpiceService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Takes the first service the manifest lists and ignores any others; if none are declared,
        // the lookup throws.
        String name = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services[0].name;
        Class<? extends Service> serviceClass = Class.forName(name).asSubclass(Service.class);
        Service service = Robolectric.buildService(serviceClass).create().get();
        // Robolectric then answers bindService for this component with this binder, which gives
        // the SpiceManager its service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, serviceClass),
                service.onBind(new Intent(app, serviceClass)));
    }

    /** Starts the images API stand-in on the port that api_url names. */
    static HttpServer startImagesApi() throws Exception {
        Uri apiUrl = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.api_url));
        // The port comes from api_url, so the app's requests reach this server; the images path is
        // relative, so tests run from the project root.
        return ImagesApiServer.start(apiUrl.getPort(), new File("stubs/imagesapi/images"));
    }

    /** Lets the main looper and the app's threads run until the condition holds, 30 s at most. */
    static boolean runUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Each pass moves the looper clock 100 ms and runs what is due, then sleeps 10 ms for
            // worker threads; the 30 s limit is wall time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        return condition.getAsBoolean();
    }
}
