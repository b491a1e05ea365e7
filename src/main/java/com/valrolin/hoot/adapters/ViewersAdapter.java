/*
 * Binds a list of viewer JSON objects to a RecyclerView, one profile image per item, inflated from
 * layout_viewer. Each holder looks up its ImageView once when created. onBindViewHolder reads
 * profile_image_url, loads it, and replaces the loaded bitmap with the result of
 * Utils.squareImageToCircle. The item count follows the list passed in, which the adapter keeps by
 * reference.
 */
package com.valrolin.hoot.adapters;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.valrolin.hoot.R;
import com.valrolin.hoot.utilities.Utils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewersAdapter extends RecyclerView.Adapter<ViewersAdapter.ViewersHolder> {
	private ArrayList<JSONObject> mViewerData;

	public ViewersAdapter(ArrayList<JSONObject> viewerData){
		// Kept by reference, so changes the caller makes to this list show up only after the
		// caller notifies the adapter.
		mViewerData = viewerData;
	}
	
	static class ViewersHolder extends RecyclerView.ViewHolder{
		ImageView viewerImage;
		
		public ViewersHolder(View itemView) {
			super(itemView);
			
			viewerImage =  (ImageView)itemView.findViewById(R.id.viewer_layout_image);
		}	
	}
	
	@Override
	public ViewersHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_viewer, parent, false);
		ViewersHolder vh = new ViewersHolder(v);
		return vh;
	}

	@Override
	public void onBindViewHolder(final ViewersHolder holder, int position) {
		// If profile_image_url is missing, the exception is logged and the empty string is passed
		// to the image loader.
		JSONObject json = mViewerData.get(position);
		String image = "";
		
		try {
			image = json.getString("profile_image_url");
		} catch (JSONException e) {
			e.printStackTrace();
		}
				
		ImageLoader il = ImageLoader.getInstance();
		il.displayImage(image, holder.viewerImage,
				new SimpleImageLoadingListener() {
					// Runs after the image has loaded and overwrites what displayImage showed with
					// the processed bitmap.
					@Override
					public void onLoadingComplete(String imageUri,
							View view, Bitmap loadedImage) {
						super.onLoadingComplete(imageUri, view,
								loadedImage);
						holder.viewerImage
								.setImageBitmap(Utils
										.squareImageToCircle(loadedImage));
					}
				});
	}

	@Override
	public int getItemCount() {	
		// Reads the live list size, so it always matches what onBindViewHolder can index.
		return mViewerData.size();
	}
}
