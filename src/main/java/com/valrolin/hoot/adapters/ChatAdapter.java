/*
 * Shows chat messages from a list of JSON objects in a ListView, each row a bold full name and
 * handle followed by the message, with a profile image beside it. The adapter makes itself the
 * list's scroll listener so onScroll can record whether the last row is visible. A DataSetObserver
 * registered in the constructor reads that flag after every data change and keeps the view pinned
 * to the newest message only when the user was already at the bottom. Rows are recycled through a
 * ChatHolder stored as the view tag.
 */
package com.valrolin.hoot.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.valrolin.hoot.R;
import com.valrolin.hoot.utilities.Utils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatAdapter extends ArrayAdapter implements AbsListView.OnScrollListener {
	private Context mContext;
	private int mResource;
	private ArrayList<JSONObject> mChatData;
	private ListView mChatList;
	private DataSetObserver mChatObserver;
	/**
	 * Written by onScroll and read by the data observer; it is false until the first onScroll
	 * call, so no auto-scroll happens before the list has reported its position.
	 */
	private boolean mListAtBottom;
	//Primary Constructor
	public ChatAdapter(Context context, int resource,
			ArrayList<JSONObject> chatData, ListView listView) {
		super(context, resource, chatData);
		// ArrayAdapter keeps this same list reference, so messages the caller appends become
		// visible to getView once notifyDataSetChanged runs.
		mChatData = chatData;
		mResource = resource;
		mContext = context;
		mChatList = listView; //A reference to the list view so I can scroll it down
		// AbsListView holds a single scroll listener, so this replaces any listener set on the
		// ListView before the adapter was built.
		mChatList.setOnScrollListener(this);
		
		mChatObserver = new DataSetObserver() {
			@Override
			public void onChanged() {
				super.onChanged();
				//Scroll the chat list down to the last item
				//if the scroll is already at the bottom
				if(mListAtBottom){
					// Selecting the last index scrolls it into view; with 20 messages this selects
					// index 19.
					mChatList.setSelection(getCount() - 1);
				}
			}
		};
		// Registered on the adapter itself, so the observer fires on every notifyDataSetChanged,
		// including the one the caller triggers after adding a message.
		registerDataSetObserver(mChatObserver);
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {	
	}
	
	@Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) { 
        // Only the view with id chat_list updates the flag; scroll events from any other view
        // leave it unchanged.
        switch(view.getId()) 
        { 
            case R.id.chat_list: 
                final int lastItem = firstVisibleItem + visibleItemCount; 
                // With firstVisibleItem 5 and 4 visible rows out of 9, lastItem is 9, which equals
                // the total, so the last row is on screen.
                if(lastItem == totalItemCount) 
                {
                	mListAtBottom = true; //The list is at the bottom so 
                	//set this flag so that if the widget gets resized(keyboard appears),
                	//we can keep the list scrolled down
                } 
                else{
                	mListAtBottom = false;
                }
        } 
    } 
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = convertView;
        final ChatHolder holder;

        // A null convertView means no recycled row is available, so the layout is inflated and its
        // child views are looked up once and cached in a holder that recycled rows reuse.
        if(row == null)
        {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            row = inflater.inflate(mResource, parent, false);

            holder = new ChatHolder();
            holder.messageImage = (ImageView)row.findViewById(R.id.chat_message_image);
            holder.messageText = (TextView)row.findViewById(R.id.chat_message_text);

            row.setTag(holder);
        }
        else
        {
            holder = (ChatHolder)row.getTag();
        }

        JSONObject chatData = mChatData.get(position); //Get the chat message at the specified position
        
        String fullName = "";
		String message = "";
		String profileImageUrl = "";
		String username = "";
		
		// The keys are read in order and the first missing one throws, so it and every later field
		// keep their empty defaults; a missing username, for example, still shows the full name
		// but no image or message.
		try {
			fullName = chatData.getString("full_name");
			username = chatData.getString("username");
			profileImageUrl = chatData.getString("profile_image_url");
			message = chatData.getString("message");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		//Set all of the text in the textview
		String text = "<b>"+TextUtils.htmlEncode(fullName)+ " @" + TextUtils.htmlEncode(username)+":  </b>"+TextUtils.htmlEncode(message);
		// Each part is HTML-escaped before being wrapped in bold tags, so angle brackets or
		// ampersands in a name or message show as text instead of being parsed as markup by
		// Html.fromHtml.
		holder.messageText.setText(Html.fromHtml(text));

		ImageLoader il = ImageLoader.getInstance();
		// Once the image has loaded, the listener swaps the displayed bitmap for the one returned
		// by Utils.squareImageToCircle, writing to the holder captured for this call.
		il.displayImage(profileImageUrl, holder.messageImage, new SimpleImageLoadingListener(){
			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {
				super.onLoadingComplete(imageUri, view, loadedImage);
				holder.messageImage.setImageBitmap(Utils.squareImageToCircle(loadedImage));
			}
		});
		

        return row;
    }
	
	/**
    * Holder pattern.  Speeds up loading and scrolling performance.
    */
    static class ChatHolder {
    	ImageView messageImage;
    	TextView messageText;
    }
}
