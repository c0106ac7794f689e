/*
 * Robolectric tests of the picker. Each test binds the SpiceService first and builds the activity
 * through setup. The tests check the bundled list and its Portuguese variant, the title filter and
 * keyboard, the intents a tap or a gallery pick sends to WorkbenchActivity, how rows from the
 * images API are merged and cached, and what happens when no server answers. Tests that start the
 * API keep it in server, so stopServer can free the port for the next test.
 */
package com.garveria.memegenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garveria.memegenerator.models.BackgroundImage;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImagePickerActivityTest {

    private HttpServer server;

    @Before
    public void bindService() throws Exception {
        Host.bindSpiceService();
    }

    @After
    public void stopServer() {
        // Null when the test never started the API.
        if (server != null) {
            server.stop(0);
        }
    }

    private static ImagePickerActivity start() {
        // setup drives the activity through create, start, resume and visible, so its views and
        // adapter exist on return.
        return Robolectric.buildActivity(ImagePickerActivity.class).setup().get();
    }

    /** The titles of all rows in the list's adapter, below the search header. */
    private static List<String> titles(Activity activity) {
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.image_picker_list)).getAdapter();
        List<String> titles = new ArrayList<String>();
        // Starts at 1 because position 0 of the wrapping adapter is the header, whose item is not
        // a BackgroundImage; getCount includes it.
        for (int i = 1; i < adapter.getCount(); i++) {
            titles.add(((BackgroundImage) adapter.getItem(i)).getTitle());
        }
        return titles;
    }

    /** The row views the list shows, by title. */
    private static List<View> shownRows(Activity activity) {
        ListView list = activity.findViewById(R.id.image_picker_list);
        List<View> rows = new ArrayList<View>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only children laid out on screen are seen, and the header has no title view, so it
            // is skipped.
            if (list.getChildAt(i).findViewById(R.id.background_image_title) != null) {
                rows.add(list.getChildAt(i));
            }
        }
        return rows;
    }

    private static String titleOf(View row) {
        return ((TextView) row.findViewById(R.id.background_image_title)).getText().toString();
    }

    private static View shownRow(Activity activity, String title) {
        for (View row : shownRows(activity)) {
            if (titleOf(row).equals(title)) {
                return row;
            }
        }
        throw new AssertionError("No row shown for " + title);
    }

    private static int centre(Bitmap bitmap) {
        // Images are compared by their one centre pixel: a 100 by 80 bitmap is read at
        // getPixel(50, 40).
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private static int centreOf(ImageView view) {
        // A drawable of any other type throws ClassCastException, which escapes runUntil instead
        // of making it wait.
        return centre(((BitmapDrawable) view.getDrawable()).getBitmap());
    }

    private static boolean loaded(View view) {
        // Loading counts as done only when the progress is GONE; INVISIBLE still reads as loading.
        return view.getVisibility() == View.GONE;
    }

    @Test
    public void opensWithTheEnglishBackgroundsAndTheirThumbnails() throws Exception {
        ImagePickerActivity activity = start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.load_image_picker_list).getVisibility());
        List<String> titles = titles(activity);
        // No server runs here, so all 16 rows are bundled English ones, with Ancient Aliens first
        // and Y u no last.
        assertEquals(16, titles.size());
        assertEquals("Ancient Aliens", titles.get(0));
        assertEquals("Y u no", titles.get(15));

        View first = shownRow(activity, "Ancient Aliens");
        ImageView thumb = first.findViewById(R.id.background_image_thumb);
        int expected = centre(BitmapFactory.decodeResource(activity.getResources(), R.drawable.ancient_aliens));
        // The thumbnail can be set later, so the test waits for its centre pixel to match the
        // bundled drawable.
        assertTrue(Host.runUntil(() -> centreOf(thumb) == expected));

        // A row recycled while a remote thumbnail still loads into it keeps its new image.
        ListView list = activity.findViewById(R.id.image_picker_list);
        @SuppressWarnings("unchecked")
        ArrayAdapter<BackgroundImage> adapter =
                (ArrayAdapter<BackgroundImage>) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        File chaves = new File("stubs/imagesapi/images/pt/Chaves.png");
        BackgroundImage remote = new BackgroundImage();
        remote.setTitle("Chaves");
        // A file URL lets the remote load read Chaves.png with no server running.
        remote.setUrl(Uri.fromFile(chaves).toString());
        adapter.add(remote);
        // Two views are bound to the new row. recycled is then rebound to row 0 while its load is
        // pending, and sameLoad keeps the remote binding. So the remote image must arrive only in
        // sameLoad, and recycled must end with row 0's bundled image.
        View recycled = adapter.getView(adapter.getCount() - 1, null, list);
        ImageView sameLoad = adapter.getView(adapter.getCount() - 1, null, list).findViewById(R.id.background_image_thumb);
        adapter.getView(0, recycled, list);
        int remoteCentre = centre(BitmapFactory.decodeStream(new FileInputStream(chaves)));
        assertTrue(Host.runUntil(() -> centreOf(sameLoad) == remoteCentre));
        assertEquals(expected, centreOf(recycled.findViewById(R.id.background_image_thumb)));
    }

    @Test
    @Config(qualifiers = "pt")
    public void opensWithThePortugueseBackgroundsForPt() {
        List<String> titles = titles(start());
        // The pt resource qualifier switches the bundled list to its 24 Portuguese rows.
        assertEquals(24, titles.size());
        assertEquals("Alienígenas do passado", titles.get(0));
    }

    @Test
    public void filtersRowsByTitleInAnyCase() throws Exception {
        ImagePickerActivity activity = start();
        EditText filter = activity.findViewById(R.id.image_picker_filter);
        // Upper-case CAT matches Bussiness Cat and Grumpy Cat, so matching ignores case; the rows
        // update later, hence runUntil.
        filter.setText("CAT");
        assertTrue(Host.runUntil(() -> shownRows(activity).size() == 2));
        assertEquals("Bussiness Cat", titleOf(shownRows(activity).get(0)));
        assertEquals("Grumpy Cat", titleOf(shownRows(activity).get(1)));

        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        filter.requestFocus();
        keyboard.showSoftInput(filter, 0);
        // NEXT leaves focus and keyboard as they are; DONE then hides the keyboard but keeps the
        // focus on the field.
        filter.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        assertTrue(filter.isFocused());
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        filter.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(filter.isFocused());
        assertFalse(shadowOf(keyboard).isSoftInputVisible());

        filter.setText("");
        // Clearing the text brings back more than the two matches.
        assertTrue(Host.runUntil(() -> shownRows(activity).size() > 2));
    }

    @Test
    public void tappingABundledRowOpensTheWorkbenchWithIt() {
        ImagePickerActivity activity = start();
        // shownRow throws unless the row is among the children laid out on screen.
        shownRow(activity, "Bad Luck Brian").performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WorkbenchActivity.class.getName(), intent.getComponent().getClassName());
        // Bundled images are passed on as android.resource URIs naming their drawable.
        assertEquals("android.resource://com.garveria.memegenerator/drawable/bad_luck_brian",
                intent.getStringExtra("BACKGROUND_IMAGE_URI"));
        // The tap also logs an analytics event through the stubbed EasyTracker, and the first such
        // log carries the title.
        assertTrue(ShadowLog.getLogsForTag("EasyTracker").get(0).msg.contains("Bad Luck Brian"));

        // Building the workbench from the same intent checks that it decodes the URI into its
        // background.
        WorkbenchActivity workbench = Robolectric.buildActivity(WorkbenchActivity.class, intent).setup().get();
        assertEquals(centre(BitmapFactory.decodeResource(activity.getResources(), R.drawable.bad_luck_brian)),
                centreOf(workbench.findViewById(R.id.workbench_background_image)));
    }

    @Test
    public void pickingFromTheGalleryOpensTheWorkbenchWithThePick() {
        ImagePickerActivity activity = start();
        ShadowActivity shadow = shadowOf(activity);

        shadow.clickMenuItem(R.id.action_gallery);
        Intent pick = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        shadow.receiveResult(pick, Activity.RESULT_CANCELED, null);
        // A cancelled pick starts no further activity.
        assertNull(shadow.getNextStartedActivity());

        shadow.clickMenuItem(R.id.action_gallery);
        pick = shadow.getNextStartedActivity();
        // Any content URI will do; it is passed on unchanged as the extra.
        Uri image = Uri.parse("content://media/external/images/media/7");
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
        Intent intent = shadow.getNextStartedActivity();
        assertEquals(WorkbenchActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(image.toString(), intent.getStringExtra("BACKGROUND_IMAGE_URI"));
    }

    @Test
    public void mergesTheServersBackgroundsAndCachesThem() throws Exception {
        // The server starts before the activity so that the activity's request is answered.
        server = Host.startImagesApi();
        ActivityController<ImagePickerActivity> first = Robolectric.buildActivity(ImagePickerActivity.class).setup();
        assertTrue(Host.runUntil(() -> loaded(first.get().findViewById(R.id.load_image_picker_list))));
        List<String> titles = titles(first.get());
        // 18 rows merge the bundled list with the server's, among them Advice Dog and Awkward
        // Penguin.
        assertEquals(18, titles.size());
        List<String> sorted = new ArrayList<String>(titles);
        // A null comparator sorts by natural, case-sensitive String order, which the merged list
        // must already follow.
        sorted.sort(null);
        assertEquals(sorted, titles);
        assertTrue(titles.containsAll(Arrays.asList("Advice Dog", "Awkward Penguin", "Ancient Aliens")));
        // Grumpy Cat occurs only once in the merged list.
        assertEquals(titles.indexOf("Grumpy Cat"), titles.lastIndexOf("Grumpy Cat"));
        // A remote thumbnail is saved in the cache directory under its title plus .jpeg.
        File thumb = new File(first.get().getCacheDir(), "Advice Dog.jpeg");
        assertTrue(Host.runUntil(thumb::exists));
        // The first activity is torn down and the server stopped, so the second activity can only
        // get the server rows from what the first cached.
        first.pause().stop().destroy();

        server.stop(0);
        ImagePickerActivity second = start();
        assertTrue(Host.runUntil(() -> titles(second).contains("Advice Dog")));
        // The titles come back in the same order as when the server answered.
        assertEquals(titles, titles(second));
    }

    @Test
    public void anUnansweredRequestHidesTheProgressAndKeepsTheBundledRows() throws Exception {
        // Nothing listens on the API port here, yet the progress must reach GONE within 30 s, and
        // the 16 bundled rows stay usable.
        ImagePickerActivity activity = start();
        View progress = activity.findViewById(R.id.load_image_picker_list);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertTrue(Host.runUntil(() -> loaded(progress)));
        assertEquals(16, titles(activity).size());
        shownRow(activity, "Ancient Aliens").performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().getStringExtra("BACKGROUND_IMAGE_URI")
                .endsWith("ancient_aliens"));
    }

    @Test
    public void tappingARemoteRowOpensTheWorkbenchWithItsSavedThumbnail() throws Exception {
        server = Host.startImagesApi();
        ImagePickerActivity activity = start();
        // A remote row passes the file URI of its saved thumbnail, not its server URL, so the test
        // waits until the file exists before tapping.
        File thumb = new File(activity.getCacheDir(), "Awkward Penguin.jpeg");
        assertTrue(Host.runUntil(thumb::exists));
        shownRow(activity, "Awkward Penguin").performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.fromFile(thumb).toString(), intent.getStringExtra("BACKGROUND_IMAGE_URI"));
        WorkbenchActivity workbench = Robolectric.buildActivity(WorkbenchActivity.class, intent).setup().get();
        assertEquals(centre(BitmapFactory.decodeStream(new FileInputStream(thumb))),
                centreOf(workbench.findViewById(R.id.workbench_background_image)));
    }
}
