/*
 * Lets the user choose a background image for a meme, from a list or from the device's image
 * picker, and opens WorkbenchActivity with that image's URI. onCreate sets the layout, looks up
 * the views, then builds the list. The list has a search header and an adapter seeded with the
 * built-in images for the current locale. Two ImagesRequestListener instances then receive the
 * remote image list: one from the cache, one from a network request that uses the same cache key.
 * Both merge new titles into the adapter and keep it sorted. A row tap or a picker result becomes
 * a URI string that goToWorkbench passes on as an extra.
 */
package com.garveria.memegenerator;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garveria.memegenerator.adapters.ImagePickerListAdapter;
import com.garveria.memegenerator.listeners.ImagePickerListener;
import com.garveria.memegenerator.models.BackgroundImage;
import com.garveria.memegenerator.models.BackgroundImages;
import com.garveria.memegenerator.requests.BackgroundImagesRequest;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.io.File;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Image Picker where user picks an image to add memes to
 */
public class ImagePickerActivity extends BaseActivity implements ImagePickerListener  {

    /**
     * Built with the locale's language code and executed once in setupImagesList, with the result
     * cached for one day.
     */
    private BackgroundImagesRequest imagesRequest;
    /**
     * Shared by the search box, which filters it, and by both request listeners, which add to it
     * and sort it.
     */
    private ImagePickerListAdapter imagesAdapter;
    private ListView imagePickerListView;
    private EditText filter;
    /**
     * Seeds the adapter with the built-in images before any remote result arrives.
     */
    private List<BackgroundImage> images;
    /**
     * Spinner that hides when the network listener gets a non-null list or when either listener
     * fails.
     */
    private ProgressBar loadingList;

    /**
     * Request code that onActivityResult matches to recognise the image picker's answer.
     */
    private final int SELECT_PICTURE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_picker);

        setTitle("");

        // Must run before setupImagesList, which uses imagePickerListView at once; the request
        // listeners later use loadingList.
        loadElements();
        setupImagesList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.image_picker, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only the gallery action is handled here; any other item goes to the base class.
        switch (item.getItemId()) {
            case R.id.action_gallery:
                openGallery();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void loadElements() {
        imagePickerListView = (ListView) findViewById(R.id.image_picker_list);
        loadingList = (ProgressBar) findViewById(R.id.load_image_picker_list);
    }

    /**
     * Builds the list, connects the search box, then asks for remote images twice: first from the
     * cache with no expiry, then from the network. The cache reply usually fills the list early,
     * and the network reply adds anything newer.
     */
    private void setupImagesList() {
        // Header view with filter
        final View filterView = View.inflate(this, R.layout.image_picker_search, null);
        // The one locale drives both the built-in items and the language sent with the remote
        // request.
        Locale currentLocale = getResources().getConfiguration().locale;

        // Set the initial images (Those that come with the app).
        images = BackgroundImage.getInitialItems(currentLocale);

        // Setup adapter for the list
        imagesAdapter = new ImagePickerListAdapter(this, R.layout.row_image_picker,
                                                   images, this);

        // Setup the filter view
        imagePickerListView.addHeaderView(filterView);
        // The header is added before setAdapter; older platform ListViews reject a header added
        // after an adapter is set. As a header, the search box takes list position 0 above the
        // first image.
        imagePickerListView.setAdapter(imagesAdapter);

        // Setup the request
        imagesRequest = new BackgroundImagesRequest(this, currentLocale.getLanguage());

        // Setup the search box
        filter = (EditText) filterView.findViewById(R.id.image_picker_filter);
        // Each keystroke passes the whole current text to the adapter's filter, so deleting text
        // widens the result again.
        filter.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                imagesAdapter.getFilter().filter(s);
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        filter.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // NEXT and DONE are consumed so the editor does not move focus away. DONE also
                // hides the keyboard. Other actions return false and keep their default handling.
                if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
                    }
                    return true;
                }
                return false;
            }
        });

        // Get the cached list of images, then refresh it from the request
        getSpiceManager().getFromCache(BackgroundImages.class,
                                       "BackgroundImagesRequest",
                                       DurationInMillis.ALWAYS_RETURNED,
                                       new ImagesRequestListener(true));

        // The cache key must match the getFromCache key above so both listeners see the same list.
        getSpiceManager().execute(imagesRequest,
                                  "BackgroundImagesRequest",
                                  DurationInMillis.ONE_DAY,
                                  new ImagesRequestListener(false));
    }

    private String backgroundImageUri(BackgroundImage backgroundImage) {
        String uri;
        if(backgroundImage.getSource() == BackgroundImage.SOURCE_RESOURCE) {
            Resources resources = getResources();
            Uri resourceUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE +
                    "://" + resources.getResourcePackageName(backgroundImage.getDrawable())
                    + '/' + resources.getResourceTypeName(backgroundImage.getDrawable()) + '/'
                    + resources.getResourceEntryName(backgroundImage.getDrawable()));
            uri = resourceUri.toString();
        } else {
            File file = new File(backgroundImage.getFilePath());
            Uri fileUri = Uri.fromFile(file);
            uri = fileUri.toString();
        }

        return uri;
    }

    /**
     * The extra key must match the key WorkbenchActivity.loadElements reads, or the workbench gets
     * a null URI string.
     */
    private void goToWorkbench(String selectedImageUri) {
        final Intent intent = new Intent(this, WorkbenchActivity.class);
        intent.putExtra("BACKGROUND_IMAGE_URI", selectedImageUri);
        startActivity(intent);
    }

    /**
     * The picker's answer arrives in onActivityResult under SELECT_PICTURE.
     */
    private void openGallery() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, SELECT_PICTURE );
    }

    /**
     * Called back by the adapter, which gets this activity as its ImagePickerListener. It logs,
     * sends an analytics event labelled with the image title, then opens the workbench with the
     * image's URI.
     */
    @Override
    public void onBackgroundImageSelected(BackgroundImage backgroundImage) {
        Log.d("MemeGenerator", "Selected " + backgroundImage.getTitle());
        
        // Analytics
        EasyTracker easyTracker = EasyTracker.getInstance(this);
        easyTracker.send(MapBuilder.createEvent("Image Picker",
                "Image Selection",
                backgroundImage.getTitle(),
                null).build());

        // Get URI
        String backgroundImageUri = backgroundImageUri(backgroundImage);

        // Go to Workbench
        goToWorkbench(backgroundImageUri);
    }

    /**
     * Only a picker result of RESULT_OK opens the workbench, and the returned data URI is passed
     * on unchanged as a string. A cancelled pick does nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        Uri selectedImageUri;
        switch(requestCode) {
            case SELECT_PICTURE:
                if(resultCode == RESULT_OK){
                    selectedImageUri = imageReturnedIntent.getData();
                    goToWorkbench(selectedImageUri.toString());
                }
        }
    }

    /**
     * Receives the remote image list. fromCache tells the cache-fed instance apart from the
     * network-fed one.
     */
    public final class ImagesRequestListener implements RequestListener<BackgroundImages> {
        private Boolean fromCache = false;

        public ImagesRequestListener(Boolean fromCache) {
            this.fromCache = fromCache;
        }

        /**
         * A failure from either source shows the list and hides the spinner, leaving only the
         * built-in and already merged images.
         */
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            imagePickerListView.setVisibility(View.VISIBLE);
            loadingList.setVisibility(View.GONE);
        }

        @Override
        public void onRequestSuccess(BackgroundImages backgroundImages) {
            // A null list, such as an empty cache, changes nothing, so the spinner stays until the
            // network listener answers.
            if (backgroundImages != null) {
                // Merges by title: an incoming image is added only if no adapter item has an equal
                // title. For example, if the adapter holds "A","B" and "B","C" arrive, only "C" is
                // added. This keeps a cache reply followed by a network reply, or a built-in
                // image, from appearing twice.
                for(int i = 0; i < backgroundImages.size(); i++) {
                    Boolean isNewImage = true;
                    for(int j = 0; j < imagesAdapter.getCount(); j++) {
                        if(imagesAdapter.getItem(j).getTitle().equals(backgroundImages.get(i).getTitle())) {
                            isNewImage = false;
                            break;
                        }
                    }

                    if(isNewImage) {
                        imagesAdapter.add(backgroundImages.get(i));
                    }
                }
                // Sort the list
                imagesAdapter.sort(new Comparator<BackgroundImage>() {
                    @Override
                    public int compare(BackgroundImage i1, BackgroundImage i2) {
                        // String.compareTo is case-sensitive, so any uppercase title sorts before
                        // every lowercase one, for example "Zebra" before "apple".
                        return i1.getTitle().compareTo(i2.getTitle());
                    }
                });

                // Update the adapter
                imagesAdapter.notifyDataSetChanged();

                // Only the network reply reveals the list; after a cache hit the spinner keeps
                // showing until the network listener answers.
                if(!fromCache) {
                    // Refresh the fields
                    imagePickerListView.setVisibility(View.VISIBLE);
                    loadingList.setVisibility(View.GONE);
                }
            }
        }
    }
}
