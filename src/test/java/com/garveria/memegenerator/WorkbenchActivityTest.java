/*
 * Robolectric tests of the workbench. Before each test the SpiceService is bound and the activity
 * is built from the intent the picker would send for a bundled drawable. The tests check that the
 * edit fields fill the captions, that the seek bars size them, that the control groups toggle, and
 * that a caption dragged over the preview lands centred on the last position. They also check that
 * sharing renders the preview to a file and opens a chooser, that a failed render restores the
 * controls, and that saving writes to Pictures.
 */
package com.garveria.memegenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;

@RunWith(RobolectricTestRunner.class)
public class WorkbenchActivityTest {

    private WorkbenchActivity activity;
    private TextView topCaption;
    private View preview;

    @Before
    public void startAsThePickerDoes() throws Exception {
        Host.bindSpiceService();
        Intent intent = new Intent(Intent.ACTION_VIEW).setClassName("com.garveria.memegenerator",
                WorkbenchActivity.class.getName());
        // A bundled drawable URI, in the same form the picker sends for its own rows.
        intent.putExtra("BACKGROUND_IMAGE_URI", "android.resource://com.garveria.memegenerator/drawable/so_doge");
        activity = Robolectric.buildActivity(WorkbenchActivity.class, intent).setup().get();
        topCaption = activity.findViewById(R.id.workbench_top_message);
        preview = activity.findViewById(R.id.preview);
    }

    private float sizeInSp(TextView view) {
        // Converts pixels back to sp: with scaledDensity 1.5, a 72 px size reads as 48 sp.
        return view.getTextSize() / activity.getResources().getDisplayMetrics().scaledDensity;
    }

    private void click(int controls) {
        ((ViewGroup) activity.findViewById(controls)).getChildAt(1).performClick();
    }

    private static Bitmap decode(File file) throws Exception {
        try (FileInputStream in = new FileInputStream(file)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    @Test
    public void editFieldsFillTheCaptions() {
        EditText top = activity.findViewById(R.id.top_edit_text);
        EditText bottom = activity.findViewById(R.id.bottom_edit_text);
        top.setText("One does not simply");
        bottom.setText("walk into Mordor");
        assertEquals("One does not simply", topCaption.getText().toString());
        assertEquals("walk into Mordor",
                ((TextView) activity.findViewById(R.id.workbench_bottom_message)).getText().toString());

        top.requestFocus();
        // NEXT moves focus from the top field to the bottom one; DONE there hides the keyboard.
        top.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        assertTrue(bottom.isFocused());
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.showSoftInput(bottom, 0);
        bottom.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }

    @Test
    public void seekBarsSizeTheCaptionsAndTogglesSwitchControls() {
        // Captions start at 48 sp, and seek-bar progress maps one to one onto sp, so progress 20
        // gives 20 sp.
        assertEquals(48, sizeInSp(topCaption), 0.01);
        ((SeekBar) activity.findViewById(R.id.top_text_seek_bar)).setProgress(20);
        assertEquals(20, sizeInSp(topCaption), 0.01);
        ((SeekBar) activity.findViewById(R.id.bottom_text_seek_bar)).setProgress(70);
        assertEquals(70, sizeInSp(activity.findViewById(R.id.workbench_bottom_message)), 0.01);

        int[][] toggles = {
                {R.id.top_text_content_controls, R.id.top_text_size_controls},
                {R.id.bottom_text_content_controls, R.id.bottom_text_size_controls}};
        for (int[] pair : toggles) {
            View content = activity.findViewById(pair[0]);
            View size = activity.findViewById(pair[1]);
            // Clicking in a content group hides it and shows its size group; clicking in the size
            // group switches back.
            click(pair[0]);
            assertEquals(View.GONE, content.getVisibility());
            assertEquals(View.VISIBLE, size.getVisibility());
            click(pair[1]);
            assertEquals(View.VISIBLE, content.getVisibility());
            assertEquals(View.GONE, size.getVisibility());
        }
    }

    @Test
    public void aDraggedCaptionIsCentredOnTheLastPositionOverThePreview() {
        ((EditText) activity.findViewById(R.id.top_edit_text)).setText("Drag me");
        // Runs pending main-looper work before the caption is touched.
        shadowOf(Looper.getMainLooper()).idle();
        // ACTION_DOWN at (5, 5) starts the drag, which hides the caption while it moves.
        topCaption.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals(View.INVISIBLE, topCaption.getVisibility());

        for (int action : new int[] {DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_LOCATION,
                DragEvent.ACTION_DRAG_ENDED}) {
            // Only the LOCATION event carries a position; STARTED and ENDED carry (0, 0), so the
            // caption has to be placed from the last location.
            float x = action == DragEvent.ACTION_DRAG_LOCATION ? 150 : 0;
            float y = action == DragEvent.ACTION_DRAG_LOCATION ? 200 : 0;
            preview.dispatchDragEvent(DragEvent.obtain(action, x, y, 0, 0, 0, topCaption, null, null,
                    null, null, false));
        }
        // Centred on the drop point: a caption 100 px wide dropped at x 150 gets getX 100; width/2
        // uses integer division.
        assertEquals(150 - topCaption.getWidth() / 2, topCaption.getX(), 0.01);
        assertEquals(200 - topCaption.getHeight() / 2, topCaption.getY(), 0.01);
        assertEquals(View.VISIBLE, topCaption.getVisibility());
    }

    @Test
    public void shareButtonsRenderThePreviewAndOpenTheChooser() throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        int[] buttons = {R.id.share_button, R.id.facebook_button, R.id.whatsapp_button};
        String[] packages = {null, "com.facebook.katana", "com.whatsapp"};
        // The plain share button targets no package; the Facebook and WhatsApp packages get an
        // activity with an ACTION_SEND image/jpeg filter, so a send resolves to them.
        for (int i = 1; i < packages.length; i++) {
            ComponentName app = new ComponentName(packages[i], packages[i] + ".Share");
            shadowOf(activity.getPackageManager()).addActivityIfNotPresent(app);
            IntentFilter filter = new IntentFilter(Intent.ACTION_SEND, "image/jpeg");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(activity.getPackageManager()).addIntentFilterForActivity(app, filter);
        }
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            // While the preview renders, all three share buttons are disabled and the loading view
            // shows.
            for (int button : buttons) {
                assertFalse(activity.findViewById(button).isEnabled());
            }
            assertEquals(View.VISIBLE, activity.findViewById(R.id.loading_share).getVisibility());
            // The chooser can start after the click returns, hence the wait.
            assertTrue(Host.runUntil(() -> shadow.peekNextStartedActivity() != null));

            Intent chooser = shadow.getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(packages[i], send.getPackage());
            // The rendered file goes into Meme Generator Shared on external storage and is as wide
            // as the preview.
            File image = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
            assertEquals(new File(Environment.getExternalStorageDirectory(), "Meme Generator Shared"),
                    image.getParentFile());
            assertEquals(preview.getWidth(), decode(image).getWidth());

            // Returning from the chooser re-enables the buttons, hides the loading view and shows
            // one more interstitial, so after share i there are i + 1 logs.
            shadow.receiveResult(chooser, Activity.RESULT_OK, null);
            for (int button : buttons) {
                assertTrue(activity.findViewById(button).isEnabled());
            }
            assertEquals(View.GONE, activity.findViewById(R.id.loading_share).getVisibility());
            assertEquals(i + 1, ShadowLog.getLogsForTag("InterstitialAd").size());
        }
        // The second analytics log, from the Facebook button, names facebook.
        assertTrue(ShadowLog.getLogsForTag("EasyTracker").get(1).msg.contains("facebook"));
    }

    @Test
    public void aFailedRenderRestoresTheShareControls() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        storage.mkdirs();
        // A plain file with the share folder's name stands where the folder would be created, so
        // rendering fails.
        assertTrue(new File(storage, "Meme Generator Shared").createNewFile());
        activity.findViewById(R.id.share_button).performClick();
        // On failure the share button is enabled again and no chooser starts.
        assertTrue(Host.runUntil(() -> activity.findViewById(R.id.share_button).isEnabled()));
        assertEquals(View.GONE, activity.findViewById(R.id.loading_share).getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void saveWritesThePreviewToPicturesAndRemembersIt() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.action_save);

        // Saving records the file's path under last_created_file_pref in the shared_prefs_key
        // preferences.
        String path = activity.getSharedPreferences(activity.getString(R.string.shared_prefs_key), Context.MODE_PRIVATE)
                .getString(activity.getString(R.string.last_created_file_pref), null);
        assertNotNull(path);
        File image = new File(path);
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Meme Generator"), image.getParentFile());
        // As tall as the preview, so the whole preview is rendered.
        assertEquals(preview.getHeight(), decode(image).getHeight());
        // The path is handed to the media scanner, and a toast confirms the save.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(path));
        assertEquals(activity.getString(R.string.saved_image_message), ShadowToast.getTextOfLatestToast());
    }
}
