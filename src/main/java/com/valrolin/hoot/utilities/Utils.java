package com.valrolin.hoot.utilities;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import com.valrolin.hoot.R;
import com.valrolin.hoot.global.HootApplication;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
	public static final String TAG = "Utils";

    // OkHttp JSON MediaType
    public static final MediaType JSON = MediaType
            .parse("application/json; charset=utf-8");

    /**
     * Gets a JSON from the given url with the specified timeout.
     * @param url Target URL to query
     * @param timeout Timeout to wait for
     * @return JSON String retrieved from the API endpoint, an empty String on errors (which
     * fails to parse as JSON, as any bad answer does).
     */
    public static String getJSON(String url, int timeout) {
    	HttpURLConnection c = null;
    	try {
    		URL u = new URL(url);
    		c = (HttpURLConnection) u.openConnection();
    		c.setRequestMethod("GET");
    		c.setRequestProperty("Content-length", "0");
    		c.setUseCaches(false);
    		c.setAllowUserInteraction(false);
    		c.setConnectTimeout(timeout);
    		c.setReadTimeout(timeout);
    		c.connect();
    		int status = c.getResponseCode();

    		switch (status) {
	    		case 200:
	    		case 201:
	    		    BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream()));
	    		    StringBuilder sb = new StringBuilder();
	    		    String line;
	    		    while ((line = br.readLine()) != null) {
	    		        sb.append(line+"\n");
	    		    }
	    		    br.close();
	    		    return sb.toString();
    		}

    	} catch (MalformedURLException ex) {
    		return "";
    	} catch (IOException ex) {
    		return "";
    	} finally {
    		if (c != null) {
    			try {
    				c.disconnect();
    			} catch (Exception ex) {
                }
    		}
    	}
        return "";
    }

    /**
     * Creates a comma-separated String containing all the "full_names" of each JSON in
     * the given ArrayList.
     * @param usernames the array list containing all the viewer objects
     * @return The comma-separated String of user full names
     */
    public static String jsonArrayToFirendlyString(ArrayList<JSONObject> usernames) {
        String userList = "";
        if (null == usernames) {
            userList = "ArrayList is null";
        } else if (usernames.isEmpty()) {
            userList = "ArrayList is empty";
        } else {
            for (JSONObject jsonObject : usernames) {
                try {
                    userList += (userList.isEmpty() ? "" : ", ") + jsonObject.getString("full_name");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return userList;
    }

    /**
	 * Convert the given square bitmap to a circular one.
	 * @param source The source bitmap to be converted
	 * @return The circular bitmap
	 */
	public static Bitmap squareImageToCircle(Bitmap source) {
        Bitmap output;
		if (source == null) {
			Context context = HootApplication.getCurrentActivity().getApplicationContext();
			Drawable temp = context.getResources().getDrawable(R.drawable.hoot_login2);
	        output = ((BitmapDrawable) temp).getBitmap();
		} else {
			output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
	        Canvas canvas = new Canvas(output);

	        final Paint paint = new Paint();
	        final Rect rect = new Rect(0, 0, source.getWidth(), source.getHeight());

	        paint.setAntiAlias(true);
	        canvas.drawARGB(0, 0, 0, 0);
	        canvas.drawCircle(source.getWidth() / 2, source.getHeight() / 2,
	                          source.getWidth() / 2, paint);
	        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	        canvas.drawBitmap(source, rect, rect, paint);
		}
        return output;
	}

    /**
     * Convert the given drawable to a bitmap.
     * @param drawable The drawable to be converted
     * @return The bitmap
     */
	public static Bitmap drawableToBitmap (Drawable drawable) {
		Bitmap bitmap;

	    if (drawable instanceof BitmapDrawable) {
	        BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;

	        // Have a bitmap
	        if (bitmapDrawable.getBitmap() != null) {
	            bitmap = bitmapDrawable.getBitmap();
	            return bitmap;
	        }
	    }

	    if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
	        // Single color bitmap (probably)
	        bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
	    } else {
	        // Any other type of Drawable
	        bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
	                                     Bitmap.Config.ARGB_8888);
	    }

	    Canvas canvas = new Canvas(bitmap);
	    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
	    drawable.draw(canvas);
	    return bitmap;
	}

	public static String post(String url, JSONObject json) {
        Log.d(TAG, "post to url=" + url + ", json=" + json);
		OkHttpClient client;
		Activity ctx = HootApplication.getCurrentActivity();
        Log.d(TAG, "got activity context=" + ctx);

		client = new OkHttpClient();

        Log.d(TAG, "created new OkHttpClient" + client);

		String id = "";
		SessionManager sessionManager = SessionManager.getInstance(ctx);
        Log.d(TAG, "got session manager");
		if (sessionManager.isTwitterLogin()) {
			id = "twitter_id";
		} else if (sessionManager.isFacebookLogin()) {
			id = "facebook_id";
		}
        Log.d(TAG, "id_type=" + id + ", id=" + sessionManager.getID());
		try {
			json.put(id, sessionManager.getID());
		} catch (JSONException e2) {
			e2.printStackTrace();
		}

		try {
			json.put("platform", "android");
			json.put("os_version", System.getProperty("os.version"));
			json.put("api_level", android.os.Build.VERSION.SDK_INT);
			json.put("device", android.os.Build.DEVICE);
			json.put("model", android.os.Build.MODEL);
            Log.d(TAG, "Model: " + android.os.Build.MODEL);
			json.put("product", android.os.Build.PRODUCT);
		} catch (JSONException e) {
			e.printStackTrace();
		}
        Log.e(TAG, String.valueOf(json));
		RequestBody body = RequestBody.create(JSON, json.toString());
		Request request = new Request.Builder()
		.url(url)
		.post(body)
		.build();
		Response response;
        // an empty answer when the request fails: it fails to parse as JSON, as any bad answer does
        String jsonResponse = "";
		try {
			response = client.newCall(request).execute();
            Log.d(TAG, "response=" + response);
			jsonResponse = response.body().string();
            Log.d(TAG, "jsonResponse=" + jsonResponse);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return jsonResponse;
	}

    /**
     * Log the Supported Camera Settings to LogCat.
     * @param camera camera to be checked
     */
    public static void logSupportedCameraSettings(Camera camera) {
        Log.i(TAG, "Logging Supported Camera Settings");

        Camera.Parameters currentParams = camera.getParameters();

        // Supported Preview Sizes
        List<Camera.Size> previewSizes = currentParams.getSupportedPreviewSizes();
        Log.i(TAG, "* Supported Preview Sizes:");
        for (int i = 0; i < previewSizes.size(); ++i) {
            Log.i(TAG, ">>> " + previewSizes.get(i).width + "x" + previewSizes.get(i).height);
        }

        // Preferred Preview Size for Video
        Camera.Size preferredSize = currentParams.getPreferredPreviewSizeForVideo();
        if (preferredSize != null) {
            Log.i(TAG, "* Preferred Preview Size: " + preferredSize.width + "x" + preferredSize.height);
        }
    }

    /**
     * Removes the view from its parent once the animation has ended, so that views that only
     * play it, such as hearts, do not pile up.
     */
    public static void removeViewAfterAnimation(Animation animation, final ViewGroup parent, final View view) {
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // not while the parent is drawing its children
                parent.post(new Runnable() {
                    @Override
                    public void run() {
                        parent.removeView(view);
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    public static int randomColorBasedOnString(String string) {
        int hash = string.hashCode();
        int r = (hash >> 16) & 0xFF;
        int g = (hash >> 8) & 0xFF;
        int b = hash & 0xFF;
        return Color.rgb(r, g, b);
    }
}
