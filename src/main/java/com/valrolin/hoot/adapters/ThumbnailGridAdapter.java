/*
 * Feeds a grid of stream thumbnails from two sources: a local list of JSON stream objects,
 * optionally narrowed by a text filter, followed by a separate list of backend search results.
 * setFilter chooses whether the local part is the full list or the latest filter result. getCount,
 * getItem and getView each build the same local-then-backend ordering, so their positions line up.
 * ItemFilter matches the constraint against a parallel list of searchable strings, publishes the
 * matches into mFilteredData and then notifies observers.
 */
package com.valrolin.hoot.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.valrolin.hoot.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ThumbnailGridAdapter extends ArrayAdapter<JSONObject> implements Filterable{
    
    private int resource;
    private ArrayList<JSONObject> mJSONData;
    private ArrayList<JSONObject> mBackendSearchData; //Search results from the back end
    /**
     * Parallel to mJSONData: the string at index i is what the filter searches for the object at
     * index i, so both lists must keep the same order and this one must be at least as long.
     */
    private ArrayList<String> mLocalSearchableData;
    /**
     * Starts as the same list object as mJSONData, so turning the filter on before any filtering
     * has run still shows every local item.
     */
    private ArrayList<JSONObject> mFilteredData;
    /**
     * Changed only by setFilter; running the filter does not turn it on.
     */
    private boolean mIsFilterOn = false;

    private ItemFilter mFilter = new ItemFilter();

    public ThumbnailGridAdapter(Context ctx, int textViewResourceId, ArrayList<JSONObject> objects, ArrayList<String> searchableData, ArrayList<JSONObject> backendSearchData)
    {       
        super(ctx, textViewResourceId, objects);
        resource = textViewResourceId;
        mJSONData = objects;
        mLocalSearchableData = searchableData;
        mFilteredData = objects;
        mBackendSearchData = backendSearchData;
    }
    
    @Override
    public int getCount() {
    	// A null backend list counts as zero items; 10 local items and 3 backend results give 13
    	// with the filter off, and with the filter on and 4 matches the count is 7.
    	int backendDataSize = mBackendSearchData == null ? 0 : mBackendSearchData.size();
    	int count = 0;
    	if(mIsFilterOn){
    		count = mFilteredData == null ? 0: mFilteredData.size() + backendDataSize;
    	}
    	else{
    		count = mJSONData == null ? 0: mJSONData.size()  + backendDataSize;
    	}

    	return count;
    }
    
    @Override
    public JSONObject getItem(int position) {
    	JSONObject item;
    	
    	if(mIsFilterOn){
    		// Copying keeps the appended backend results out of mFilteredData; with 3 filtered
    		// items and 2 backend results, position 4 returns the backend item at index 1.
    		ArrayList<JSONObject> tmpStreamData = new ArrayList<JSONObject>(mFilteredData);
    		
    		if(mBackendSearchData != null){
    			tmpStreamData.addAll(mBackendSearchData); //Combine the filtered data with the search data
    		}
    		
    		item = tmpStreamData.get(position);
    	}
    	else{
    		// backend results follow the local items here too, as getCount and getView count them
    		item = position < mJSONData.size() ? mJSONData.get(position) : mBackendSearchData.get(position - mJSONData.size());
    	}
    	
    	return item;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
    	//this can contain local and backend search data
    	View row = convertView;
        ThumbnailHolder holder;
        // Rebuilt on each call so the row at a position comes from the same combined ordering that
        // getCount reports; the copies keep the source lists unchanged when backend results are
        // appended.
        ArrayList<JSONObject> streamData = new ArrayList<JSONObject>();
        
        if(mIsFilterOn){
        	streamData = new ArrayList<JSONObject>(mFilteredData);
        }
        else{
        	streamData = new ArrayList<JSONObject>(mJSONData);
        }
        
        //TODO - Make sure we don't add duplicate videos
        if(mBackendSearchData != null){
        	streamData.addAll(mBackendSearchData); //Combine the filtered data with the search data
        }

        if(row == null)
        {
            //Setup row items
            LayoutInflater inflater = LayoutInflater.from(getContext());
            row = inflater.inflate(resource, parent, false);

            holder = new ThumbnailHolder();
            holder.thumbnail = (ImageView)row.findViewById(R.id.streamThumbnail);
            holder.streamerName = (TextView)row.findViewById(R.id.streamerName);
            holder.streamTitle = (TextView)row.findViewById(R.id.streamTitle);
            holder.liveBadge = (TextView)row.findViewById(R.id.liveBadge);
            holder.timeAgo = (TextView)row.findViewById(R.id.timeAgo);
            holder.featuredBadge = (TextView)row.findViewById(R.id.featuredBadge);
            

            row.setTag(holder);
        }
        else
        {
            holder = (ThumbnailHolder)row.getTag();
        }
        
        // A position beyond the combined list leaves the row as inflated or recycled, with
        // whatever it showed before.
        if(position < streamData.size()){
        	JSONObject streamInfo = streamData.get(position); //Get the stream data at the specified position
        	
        	String streamerName = "";
	        String streamTitle = "";
	        String thumbnailUrl = "";
	        String timeAgo = "";
	        String duration = "";
	        boolean isLive = false;
	        boolean isFeatured = false;
	        
	        // The keys are read in order and the first missing or mistyped one throws, leaving it
	        // and every later field at its default; featured is checked with has because it may be
	        // absent.
	        try {
				streamerName = streamInfo.getString("full_name");
				streamTitle = streamInfo.getString("title");
				thumbnailUrl = streamInfo.getString("banner_url");
				isLive = streamInfo.getBoolean("is_live");
				timeAgo = streamInfo.getString("friendlytime");
				duration = streamInfo.getString("duration");
				if(streamInfo.has("featured")){
					isFeatured = streamInfo.getBoolean("featured");
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
	        
		    
		    // Only one leading zero is removed: 05:30 becomes 5:30, while 00:45 becomes 0:45.
		    if(duration.startsWith("0")){
		    	//Remove leading zeros
		    	duration = duration.substring(1);
		    }
		    
			//Set views		    
	        holder.timeAgo.setText(timeAgo + "  -  " + duration);
		    holder.streamerName.setText(streamerName);
		    holder.streamTitle.setText(streamTitle);		
	        //Set the thumbnail now
		    ImageLoader il = ImageLoader.getInstance();
		    il.displayImage(thumbnailUrl, holder.thumbnail);
		    
		    // A title of only whitespace counts as empty and hides the view.
		    if(!streamTitle.trim().isEmpty()){
		    	 holder.streamTitle.setVisibility(View.VISIBLE);
		    }
		    else{
		    	//If there is no text, set the visibility to 
		    	//gone since the views are conditionally displayed
		    	//depending on the xml file we're using
		    	holder.streamTitle.setVisibility(View.GONE);
		    }		    
		    
		    // Visibility is set both ways on every bind because a recycled row may still carry the
		    // badge of a previous stream.
		    if(isLive){
		    	holder.liveBadge.setVisibility(View.VISIBLE);
		    }
			else{
				holder.liveBadge.setVisibility(View.GONE);
			}
		    
		    // Live takes precedence: a stream that is both live and featured shows only the live
		    // badge.
		    if(isFeatured){
		    	if(isLive){
		    		//Don't show the featured badge if it's live, only the Live badge is visibile
		    		holder.featuredBadge.setVisibility(View.GONE);
		    	}
		    	else{
		    		holder.featuredBadge.setVisibility(View.VISIBLE);
		    	}
		    	
			}
			else{
				holder.featuredBadge.setVisibility(View.GONE);
			}
        }
        return row;
    }
    
    static class ThumbnailHolder {
    	ImageView thumbnail;
        TextView streamTitle;
        TextView streamerName;
        TextView liveBadge;
        TextView timeAgo;
        TextView featuredBadge;
    }
    
    /**
     * Only switches which local list is counted; the grid reflects the change after the next
     * notifyDataSetChanged, such as the one publishResults issues.
     */
    public void setFilter(boolean filter){
    	if(!filter){
    		Log.d("setFilter", "filter is OFF");
    		mIsFilterOn = false;
    	}
    	else{
    		Log.d("setFilter", "filter is ON");
    		mIsFilterOn = true;
    	}    
    }
    
	@Override
	public Filter getFilter() {
		return mFilter;
	}
	
	private class ItemFilter extends Filter {
		private String TAG = "ItemFilter";
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			Log.d(TAG, "performFiltering");
			// Matching is a case-insensitive substring test, so the constraint game matches Gamer
			// Night, and an empty constraint matches every item.
			String filterString = constraint.toString().toLowerCase();

			FilterResults results = new FilterResults();
			
			final ArrayList<JSONObject> filtered = new ArrayList<JSONObject>();
			
			String filterableString;
			
			// this runs in the background: the activity changes the lists while it holds mJSONData
			synchronized (mJSONData) {
				// The count comes from mJSONData but also indexes mLocalSearchableData, which
				// therefore needs at least as many entries.
				final int count = mJSONData.size();
				Log.d(TAG, String.valueOf(count));

				for (int i = 0; i < count; i++) {
					filterableString = mLocalSearchableData.get(i);
					if (filterableString.toLowerCase().contains(filterString)) {
						// Matches keep their order from mJSONData.
						filtered.add(mJSONData.get(i));
					}
				}
			}

			results.values = filtered;
			results.count = filtered.size();

			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			Log.d(TAG, "publishResults");
			// Replaces the list reference that getCount, getItem and getView use whenever the
			// filter is on.
			mFilteredData = (ArrayList<JSONObject>) results.values;
			notifyDataSetChanged();
		}

	}
}
