/*
 * Editor where the user writes top and bottom captions over a background image, sizes and drags
 * them, then saves or shares the composed preview. loadElements opens the image from the URI
 * extra, binds the views and connects every listener. Text edits, focus changes and keyboard
 * actions call updateImage, which copies the text into the captions and rebuilds the preview's
 * drawing cache. Sharing runs createImageFor, then CreateImageTask, then share, and ends in
 * afterShare, either at once or when the share activity returns. Saving writes the preview
 * straight to the public Pictures folder and records the path in shared preferences.
 */
package com.garveria.memegenerator;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garveria.memegenerator.ext.MagicTextView;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class WorkbenchActivity extends BaseActivity {

    /**
     * Shows the decoded background; it stays empty if the URI could not be opened.
     */
    ImageView backgroundImageView;
    /**
     * The two caption views are MagicTextView instances. updateImage fills them from the edit
     * fields, and they can be dragged over the preview.
     */
    TextView topText;
    TextView bottomText;

    // Text
    EditText topEditText;
    /**
     * Edit fields that feed the captions. Both share the listeners below.
     */
    EditText bottomEditText;
    /**
     * Each caption has a pair of panels, one for content and one for size. The show* methods
     * switch the pair so one panel is visible and the other is gone.
     */
    LinearLayout topTextContentControls;
    LinearLayout topTextSizeControls;
    LinearLayout bottomTextContentControls;
    LinearLayout bottomTextSizeControls;

    // Seek Bars
    SeekBar topSeekBar;
    /**
     * Progress is used directly as the caption's text size, which setTextSize(float) reads in sp.
     */
    SeekBar bottomSeekBar;

    // Buttons
    Button shareButton;
    Button facebookButton;
    Button whatsAppButton;

    /**
     * Visible from the moment sharing starts until afterShare runs.
     */
    ProgressBar loadingShare;

    /**
     * Path of the last rendered share image, set in onPostExecute. It is null when rendering
     * failed.
     */
    String currentImageToShare;

    /**
     * Starting progress and caption size of 48; moving the seek bars does not update these fields.
     */
    int topFontSize = 48;
    int bottomFontSize = 48;

    /**
     * Request code that onActivityResult uses to detect the return from sharing. share() routes on
     * the three target constants below.
     */
    final int SHARE_ACTION = 1;
    final String SHARE_ALL = "all";
    final String SHARE_FACEBOOK = "facebook";
    final String SHARE_WHATSAPP = "whatsapp";

    /**
     * AdMob Interstitial
     */
    private InterstitialAd interstitial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workbench);

        setTitle("");

        loadElements();

        // Load fullscreen AdMob interstitial
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        // Loading runs asynchronously; displayInterstitial shows the ad only if loading has
        // finished by the time a share ends.
        interstitial.loadAd(adRequest);
    }

    /** Shows the AdMob interstitial if it has loaded */
    public void displayInterstitial() {
        // When the ad is not loaded yet, nothing is shown and nothing is retried.
        if (interstitial.isLoaded()) {
            interstitial.show();
        }
    }

    private void loadElements() {
        // Reads the extra written by ImagePickerActivity.goToWorkbench. The extras bundle must be
        // present.
        Uri backgroundImageUri = Uri.parse(getIntent().getExtras().getString("BACKGROUND_IMAGE_URI"));
        // This can be null when the stream cannot be opened; setImageDrawable(null) then leaves
        // the view empty.
        Drawable backgroundImageDrawable = backgroundImageDrawable(backgroundImageUri);

        // Background
        backgroundImageView = (ImageView) findViewById(R.id.workbench_background_image);
        backgroundImageView.setImageDrawable(backgroundImageDrawable);

        // Text
        topText = (MagicTextView) findViewById(R.id.workbench_top_message);
        bottomText = (MagicTextView) findViewById(R.id.workbench_bottom_message);

        // Loading
        loadingShare = (ProgressBar) findViewById(R.id.loading_share);

        // Text Controls
        topTextContentControls = (LinearLayout) findViewById(R.id.top_text_content_controls);
        topTextSizeControls = (LinearLayout) findViewById(R.id.top_text_size_controls);
        topSeekBar = (SeekBar) findViewById(R.id.top_text_seek_bar);
        bottomTextContentControls = (LinearLayout) findViewById(R.id.bottom_text_content_controls);
        bottomTextSizeControls = (LinearLayout) findViewById(R.id.bottom_text_size_controls);
        bottomSeekBar = (SeekBar) findViewById(R.id.bottom_text_seek_bar);

        final RelativeLayout content = (RelativeLayout) findViewById(R.id.preview);
        // With the cache enabled, getDrawingCache returns a bitmap of the preview, which both
        // share and save render from.
        content.setDrawingCacheEnabled(true);

        // Progress is set first and the size is read back from it, so the bar and caption both
        // start at 48.
        topSeekBar.setProgress(topFontSize);
        topText.setTextSize(topSeekBar.getProgress());
        // Each caption starts a drag when touched; the preview's drag listener then repositions
        // it.
        topText.setOnTouchListener(new TextTouchListener());

        bottomSeekBar.setProgress(bottomFontSize);
        bottomText.setTextSize(bottomSeekBar.getProgress());
        bottomText.setOnTouchListener(new TextTouchListener());
        content.setOnDragListener(new TextDragListener(content));

        // Font type
        Typeface typeface = Typeface.createFromAsset(getAssets(), "RobotoCondensed-Regular.ttf");

        // Create listeners
        topEditText = (EditText) findViewById(R.id.top_edit_text);
        bottomEditText = (EditText) findViewById(R.id.bottom_edit_text);
        topEditText.setTypeface(typeface);
        bottomEditText.setTypeface(typeface);

        // Both fields use one set of listeners. This works because updateImage reads both fields
        // no matter which one fired.
        topEditText.setOnEditorActionListener(textControlsEditorListener);
        topEditText.setOnFocusChangeListener(textControlsFocusListener);
        topEditText.addTextChangedListener(textWatcher);
        bottomEditText.setOnEditorActionListener(textControlsEditorListener);
        bottomEditText.setOnFocusChangeListener(textControlsFocusListener);
        bottomEditText.addTextChangedListener(textWatcher);

        shareButton = (Button) findViewById(R.id.share_button);
        facebookButton = (Button) findViewById(R.id.facebook_button);
        whatsAppButton = (Button) findViewById(R.id.whatsapp_button);
        // Each button passes its target constant, and share() picks the destination from it.
        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createImageFor(SHARE_FACEBOOK);
            }
        });
        whatsAppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createImageFor(SHARE_WHATSAPP);
            }
        });
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createImageFor(SHARE_ALL);
            }
        });

        // Size changes apply at once, from the user or from code, because the fromUser flag is
        // ignored.
        topSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean b) {
                topText.setTextSize(progressValue);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        bottomSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean b) {
                bottomText.setTextSize(progressValue);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
    }

    /**
     * Toggle between the content and size controls of each text
     */
    public void showTopContentControls(View view) {
        topTextContentControls.setVisibility(LinearLayout.VISIBLE);
        topTextSizeControls.setVisibility(LinearLayout.GONE);
    }

    public void showTopSizeControls(View view) {
        topTextContentControls.setVisibility(LinearLayout.GONE);
        topTextSizeControls.setVisibility(LinearLayout.VISIBLE);
    }

    public void showBottomContentControls(View view) {
        bottomTextContentControls.setVisibility(LinearLayout.VISIBLE);
        bottomTextSizeControls.setVisibility(LinearLayout.GONE);
    }

    public void showBottomSizeControls(View view) {
        bottomTextContentControls.setVisibility(LinearLayout.GONE);
        bottomTextSizeControls.setVisibility(LinearLayout.VISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.workbench, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Saving returns a path, which is ignored here; saveImage reports success with its own
        // toast.
        switch (item.getItemId()) {
            case R.id.action_save:
                saveImage();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Copies the preview on the UI thread and writes the copy to a file off it. onPostExecute then
     * shares it with the resulting path, or null if rendering failed.
     */
    private class CreateImageTask extends AsyncTask<Void, Void, String> {
        private String target;
        private Bitmap image;

        public CreateImageTask(String target) {
            this.target = target;
        }

        @Override
        protected void onPreExecute() {
            // The UI thread rebuilds the drawing cache as the user edits, so the render reads a copy.
            Bitmap cache = ((RelativeLayout) findViewById(R.id.preview)).getDrawingCache();
            // A null cache gives a null image. compress then throws inside createImage, which
            // catches it and returns null, so share() only restores the controls.
            image = cache == null ? null : cache.copy(cache.getConfig(), false);
        }

        @Override
        protected String doInBackground(Void... params) {
            // Runs off the UI thread, so the file write does not block the UI.
            return createImage(image);
        }

        @Override
        protected void onProgressUpdate(Void... values) {}

        @Override
        protected void onPostExecute(String filePath) {
            // A null path makes share() restore the controls without sharing.
            currentImageToShare = filePath;
            share(target);
        }
    }

    /**
     * Sends an analytics event, then disables all three buttons so a second task cannot start
     * while one is pending. Every path through the task and share() ends in afterShare, either
     * directly or when the share activity returns, which re-enables them.
     */
    private void createImageFor(String target) {
        // Analytics
        EasyTracker easyTracker = EasyTracker.getInstance(this);
        easyTracker.send(MapBuilder.createEvent("Workbench", "Share", target, null).build());

        shareButton.setEnabled(false);
        facebookButton.setEnabled(false);
        whatsAppButton.setEnabled(false);
        loadingShare.setVisibility(View.VISIBLE);
        new CreateImageTask(target).execute();
    }

    /**
     * Sends the rendered JPEG as a file URI in EXTRA_STREAM. The all-apps target opens a chooser
     * straight away. A specific target first restricts the intent to one package and opens the
     * chooser only if an installed activity resolves; otherwise it shows a toast and restores the
     * controls. Any exception while starting also shows a toast and restores them.
     */
    private void share(String target) {
        if(currentImageToShare != null) {
            Intent shareIntent=new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/jpeg");
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(currentImageToShare)));

            try{
                if(target == SHARE_ALL) {
                    startActivityForResult(Intent.createChooser(shareIntent, getString(R.string.share)), SHARE_ACTION);
                } else if(target == SHARE_WHATSAPP) {
                    shareIntent.setPackage("com.whatsapp");
                    // A null resolveActivity means no installed activity in that package accepts
                    // the intent.
                    if(shareIntent.resolveActivity(getPackageManager()) != null) {
                        startActivityForResult(Intent.createChooser(shareIntent, getString(R.string.share)), SHARE_ACTION);
                    } else {
                        Toast.makeText(this, getString(R.string.whatsapp_not_installed), Toast.LENGTH_SHORT).show();
                        afterShare();
                    }
                } else if(target == SHARE_FACEBOOK) {
                    shareIntent.setPackage("com.facebook.katana");
                    if(shareIntent.resolveActivity(getPackageManager()) != null) {
                        startActivityForResult(Intent.createChooser(shareIntent, getString(R.string.share)), SHARE_ACTION);
                    } else {
                        Toast.makeText(this, getString(R.string.facebook_not_installed), Toast.LENGTH_SHORT).show();
                        afterShare();
                    }
                }
            }catch (Exception ex){
                Toast.makeText(this, getString(R.string.problem_sharing), Toast.LENGTH_SHORT).show();
                afterShare();
            }
        } else {
            afterShare();
        }
    }

    /**
     * Runs when the share activity returns, whatever the result code, or when none could be
     * started. It restores the controls, then offers the interstitial.
     */
    private void afterShare() {
        // Mirrors the changes createImageFor made before starting the task.
        shareButton.setEnabled(true);
        facebookButton.setEnabled(true);
        whatsAppButton.setEnabled(true);
        loadingShare.setVisibility(View.GONE);
        displayInterstitial();
    }

    /**
     * On ACTION_DOWN it starts a drag with empty clip data and the caption itself as local state,
     * so TextDragListener can move it. It hides the caption so only the drag shadow shows. Other
     * actions return false.
     */
    private final class TextTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                ClipData data = ClipData.newPlainText("", "");
                View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);
                view.startDrag(data, shadowBuilder, view, 0);
                // The caption stays invisible until ACTION_DRAG_ENDED makes it visible again.
                view.setVisibility(View.INVISIBLE);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Tracks the last drag location over the preview and, when the drag ends, centres the dragged
     * caption on that point.
     */
    class TextDragListener implements View.OnDragListener {

        RelativeLayout target;
        /**
         * Coordinates are in the preview's own space. They keep their values between drags and
         * start at 0,0, so a drag that reports no location reuses the previous point.
         */
        int x;
        int y;

        public TextDragListener(RelativeLayout target) {
            this.target = target;
        }

        @Override
        public boolean onDrag(View v, DragEvent event) {
            // Defines a variable to store the action type for the incoming event
            final int action = event.getAction();

            // Returning true for the preview, including on ACTION_DRAG_STARTED, is what makes the
            // platform send it the later drag events.
            boolean isTargetView = v.equals(this.target);

            if(isTargetView){
                switch (action) {
                    case DragEvent.ACTION_DRAG_STARTED:

                        break;
                    case DragEvent.ACTION_DRAG_LOCATION:
                        x = (int) event.getX();
                        y = (int) event.getY();
                        Log.d("DRAG", x + "," + y);
                        break;
                    case DragEvent.ACTION_DRAG_ENTERED:
                        break;
                    case DragEvent.ACTION_DRAG_EXITED:
                        break;
                    case DragEvent.ACTION_DROP:
                        break;
                    case DragEvent.ACTION_DRAG_ENDED:
                        // Place the dragged view centered on the last known location
                        View view = (View) event.getLocalState();
                        // The caption is centred on the point with integer division. For example,
                        // with x 300 and width 200 it is placed at 200; a width of 201 also gives
                        // 200.
                        view.setX(x - view.getWidth() / 2);
                        view.setY(y - view.getHeight() / 2);
                        view.setVisibility(View.VISIBLE);
                        // Rebuilding the cache makes the next share or save show the caption at
                        // its new place.
                        target.buildDrawingCache();
                        break;
                    default:
                        break;
                }
                return true;
            }
            return false;
        }
    }

    /**
     * Copies both fields into the captions, then rebuilds the preview cache that share and save
     * read.
     */
    private void updateImage() {
        topText.setText(topEditText.getText().toString());
        bottomText.setText(bottomEditText.getText().toString());

        // Update image
        RelativeLayout content = (RelativeLayout) findViewById(R.id.preview);
        content.buildDrawingCache();
    }

    /**
     * Writes the bitmap as JPEG at quality 60 to a folder named after the app plus " Shared" at
     * the external storage root, creating the folder if it is missing. Any exception, including a
     * null bitmap, returns null instead of a path.
     */
    private String createImage(Bitmap newImage) {
        String imagePath;
        try {
            // Make time stamp file name
            Long tsLong = System.currentTimeMillis()/1000;
            String ts = tsLong.toString();

            // Directory on external storage for shared images
            File file = new File(Environment.getExternalStorageDirectory(), getString(R.string.app_name) + " Shared");

            // Create folder if it doesn't exist
            if (!file.exists()) {
                file.mkdirs();
            }

            // Final full path
            imagePath = file.getAbsolutePath() + File.separator + ts + ".jpeg";
            File newImageFile = new File(imagePath);
            // try-with-resources closes the stream even when compress throws.
            try (FileOutputStream ostream = new FileOutputStream(newImageFile)) {
                newImage.compress(Bitmap.CompressFormat.JPEG, 60, ostream);
            }

            Log.d("MEMEGENERATOR", "Created Image: " + imagePath);
        } catch(Exception e) {
            e.printStackTrace();
            imagePath = null;
        }

        return imagePath;
    }

    /**
     * Any result code from the share activity restores the controls, because cancelling also ends
     * the share.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        switch(requestCode) {
            case SHARE_ACTION:
                afterShare();
        }
    }

    /**
     * Runs on the UI thread and compresses the live drawing cache, not a copy, at JPEG quality 80
     * into Pictures/<app name>. It asks the media scanner to index the file, stores the path as
     * the last created file, and shows a toast. On any exception it shows no toast and returns
     * null.
     */
    private String saveImage() {
        String imagePath;
        try {
            RelativeLayout content = (RelativeLayout) findViewById(R.id.preview);
            Bitmap newImage = content.getDrawingCache();

            // Make time stamp file name
            Long tsLong = System.currentTimeMillis()/1000;
            String ts = tsLong.toString();

            // Get the directory for the user's public pictures directory.
            File file = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES), getString(R.string.app_name));

            // Create folder if it doesn't exist
            if (!file.exists()) {
                file.mkdirs();
            }

            // Final full path
            imagePath = file.getAbsolutePath() + File.separator + ts + ".jpeg";
            File newImageFile = new File(imagePath);
            try (FileOutputStream ostream = new FileOutputStream(newImageFile)) {
                newImage.compress(Bitmap.CompressFormat.JPEG, 80, ostream);
                // Tell the media scanner about the new file so that it is
                // immediately available to the user
                MediaScannerConnection.scanFile(this,
                        new String[]{ imagePath },
                        new String[]{ "image/jpeg" },
                        null);
            }

            // Save file path
            SharedPreferences sharedPref = getSharedPreferences(getString(R.string.shared_prefs_key),
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(getString(R.string.last_created_file_pref), imagePath);
            // commit writes synchronously; its boolean result is ignored.
            editor.commit();

            Log.d("MEMEGENERATOR", "Saved Image: " + imagePath);
            // Toast
            Toast.makeText(this, getString(R.string.saved_image_message), Toast.LENGTH_LONG).show();
        } catch(Exception e) {
            e.printStackTrace();
            imagePath = null;
        }

        return imagePath;
    }

    /**
     * Returns null if the URI cannot be opened. Only IOException, FileNotFoundException included,
     * is caught here.
     */
    private Drawable backgroundImageDrawable(Uri backgroundImageUri) {
        Drawable backgroundImageDrawable = null;
        Log.d("MEMEGENERATOR", "Selected Image: " + backgroundImageUri.toString());
        // The stream is closed after decoding. An IOException leaves the drawable null, which the
        // caller shows as an empty background.
        try (InputStream inputStream = getContentResolver().openInputStream(backgroundImageUri)) {
            backgroundImageDrawable = Drawable.createFromStream(inputStream, backgroundImageUri.toString() );
        } catch (IOException e) { }

        return backgroundImageDrawable;
    }

    /**
     * Every finished edit of either field refreshes the captions and the preview cache.
     */
    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            updateImage();
        }
    };


    /**
     * Refreshes on both gaining and losing focus, so leaving a field always syncs its text.
     */
    View.OnFocusChangeListener textControlsFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            updateImage();
        }
    };

    /**
     * NEXT and DONE both refresh the preview first. NEXT moves focus to the bottom field whichever
     * field fired, and DONE hides the keyboard. Other actions return false.
     */
    TextView.OnEditorActionListener textControlsEditorListener =  new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                updateImage();
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    bottomEditText.requestFocus();
                }
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
                }
                return true;
            }
            return false;
        }
    };
}
