/*
 * Backs a list of background images that can be narrowed by title text, and reports the tapped
 * image to an ImagePickerListener. getFilter swaps the visible list for matches drawn from the
 * full list, and getCount and getView read only that visible list. Each bind creates a ViewHolder
 * whose Picasso target shows a remote thumbnail and writes it as a JPEG into the app cache. That
 * JPEG goes to the same path the row stores on the image.
 */
package com.garveria.memegenerator.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.garveria.memegenerator.R;
import com.garveria.memegenerator.listeners.ImagePickerListener;
import com.garveria.memegenerator.models.BackgroundImage;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class ImagePickerListAdapter extends ArrayAdapter<BackgroundImage> implements Filterable {

	/**
	 * Starts as the same list as allItems; each filter pass replaces it with a new list of
	 * matches, leaving allItems as the source for the next pass.
	 */
	private List<BackgroundImage> items;
	
	private List<BackgroundImage> allItems;
	
	private int rowLayout;
		
	private Context context;
	
	private ImagePickerListener listener;
		
	public ImagePickerListAdapter(Context context, int resource, List<BackgroundImage> objects, ImagePickerListener listener) {
		
		super(context, resource, objects);
		
		this.context = context;
		
		this.items = objects;
		
		this.allItems = objects;
		
		this.rowLayout = resource;
		
		this.listener = listener;
	}

	@Override
	public int getCount() {
		return items.size();
	}
	
	@Override
	public Filter getFilter() {
	    
	    // A new Filter is built on each call; Android's Filter runs performFiltering on a worker
	    // thread and publishResults on the UI thread.
	    Filter filter = new Filter() {

	        @SuppressWarnings("unchecked")
	        @Override
	        protected void publishResults(CharSequence constraint, FilterResults results) {
	            // Points the visible list at the new matches before notifying, so the redraw sees
	            // only the filtered rows.
	            items = (List<BackgroundImage>) results.values;
	            notifyDataSetChanged();
	        }

	        @Override
	        protected FilterResults performFiltering(CharSequence constraint) {

	            FilterResults results = new FilterResults();
	            ArrayList<BackgroundImage> filteredImages = new ArrayList<BackgroundImage>();

	            // Case-insensitive substring match on the title: for example "CAT" becomes "cat"
	            // and keeps "Grumpy Cat" and "Bussiness Cat"; an empty constraint keeps every
	            // item.
	            constraint = constraint.toString().toLowerCase();

	            // Always scans the full list, so widening the text brings back items that an
	            // earlier, narrower filter dropped.
	            for (int i = 0; i < allItems.size(); i++) {

	                BackgroundImage image = allItems.get(i);

	                if (image.getTitle().toLowerCase().contains(constraint.toString().toLowerCase())) {
	                	
	                    filteredImages.add(image);
	                }
	            }

	            results.count = filteredImages.size();
	            results.values = filteredImages;

	            return results;
	        }
	    };
	    return filter;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		BackgroundImage image = items.get( position );
		
		// Inflates a row only when no recycled view is offered.
		if (convertView == null) {
			
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(rowLayout, null);
		}
		
		// Cancels the remote load of the row's earlier bind, which would otherwise still fire into
		// this recycled view.
		if (convertView.getTag() instanceof ViewHolder) {
			Picasso.with( context ).cancelRequest( ((ViewHolder) convertView.getTag()).target );
		}
		
		// A fresh holder per bind ties the row to this image; storing it as the tag lets the next
		// bind find its target to cancel, and keeps the target referenced while the load runs.
		ViewHolder viewHolder = new ViewHolder(image, context);
		
		convertView.setTag( viewHolder );
		
		// Both views must be set before the load below starts, since the target writes into
		// thumbImageView when the bitmap arrives.
		viewHolder.nameTextView = (TextView) convertView.findViewById(R.id.background_image_title);

		viewHolder.thumbImageView = (ImageView) convertView.findViewById(R.id.background_image_thumb);
							
		viewHolder.nameTextView.setText( image.getTitle() );
		
		viewHolder.position = position;
		
		// Remote images go through the holder's target so the bitmap can also be written to the
		// cache file; local drawables load straight into the view and no file is written here.
		if ( image.isRemote() ) {

			Picasso.with( context ).load( image.getUrl() ).placeholder(R.drawable.placeholder).into( viewHolder.target );
		}
		else {

			Picasso.with( context ).load( image.getDrawable() ).placeholder( R.drawable.placeholder ).into( viewHolder.thumbImageView );
		}
			
		// Same path the holder builds, e.g. title "Grumpy Cat" gives <cache dir>/Grumpy Cat.jpeg;
		// it is stored on the image so the listener receives where the cached copy lives.
		String path = context.getCacheDir().getAbsolutePath() + "/" + image.getTitle() + ".jpeg";
		
		image.setFilePath( path );
		
		convertView.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// With no listener, taps do nothing.
				if (listener != null) {

					listener.onBackgroundImageSelected(image);
					
				}				
			}
		});
		
		return convertView;
	}
	
	/**
	 * Per-row state for one bind, including the Picasso target that fills the thumbnail and caches
	 * it.
	 */
	static class ViewHolder {
		final BackgroundImage image;
		Context context;
		TextView nameTextView;
		ImageView thumbImageView;
		Target target;
		String path;
		int position;

		public ViewHolder(final BackgroundImage image, Context context) {
			this.image = image;
			this.context = context;
			this.path = context.getCacheDir().getAbsolutePath() + "/" + image.getTitle() + ".jpeg";
			
			this.target = new Target() {
				@Override
				public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {

					// Shows the bitmap in the row first, so the display does not wait on the file
					// write.
					thumbImageView.setImageBitmap(bitmap);
					
					// Caches the loaded bitmap as a JPEG in the cache directory, off the UI thread
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							
							try { 
								File file = new File(path);
								String cacheDirPath = context.getCacheDir().getCanonicalPath() + File.separator;
								// Stops when the resolved path falls outside the cache directory,
								// as a title containing "../" segments would make it.
								if (!file.getCanonicalPath().startsWith(cacheDirPath)) {
									return;
								}
								// An existing file is kept, so the first copy written for a title
								// stays; JPEG quality 60 trades detail for size, and any exception
								// is swallowed, so a failed write gives no signal.
								if (!file.exists()) {
									FileOutputStream ostream = new FileOutputStream( file );
									bitmap.compress(Bitmap.CompressFormat.JPEG, 60, ostream);
									ostream.close();
								}
							} 
							catch (Exception ex) {
								
							}
						}
					}).start();
					
										
				}

				@Override
				public void onBitmapFailed(Drawable errorDrawable) {
					
				}

				@Override
				public void onPrepareLoad(Drawable placeHolderDrawable) {
					// Shows Picasso's placeholder while the remote load is pending.
					thumbImageView.setImageDrawable(placeHolderDrawable);
				}
			};
		}
	}
}
