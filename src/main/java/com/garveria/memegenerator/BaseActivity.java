/*
 * Each instance holds its own SpiceManager bound to the Gson and Google HTTP client service.
 * onStart starts it before the superclass runs and onStop asks it to stop before the superclass,
 * so subclasses reaching it through getSpiceManager should make requests between those two
 * callbacks.
 */
package com.garveria.memegenerator;

import android.app.Activity;

import com.octo.android.robospice.GsonGoogleHttpClientSpiceService;
import com.octo.android.robospice.SpiceManager;

/**
 * Base of the app's activities. It owns the RoboSpice SpiceManager, which runs requests in the
 * SpiceService declared in the manifest. It is started with the activity and stopped with it.
 */
public class BaseActivity extends Activity {

    private SpiceManager spiceManager = new SpiceManager(GsonGoogleHttpClientSpiceService.class);

    @Override
    protected void onStart() {
        spiceManager.start(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        spiceManager.shouldStop();
        super.onStop();
    }

    protected SpiceManager getSpiceManager() {
        return spiceManager;
    }
}
