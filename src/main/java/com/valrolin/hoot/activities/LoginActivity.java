/*
 * Decides at launch whether to show the two sign-in buttons or to go on at once. With an id
 * already stored, it signs in again with the stored network. Sign-in posts a JSON request on a
 * background thread and stores the returned account's id, network flags and full info in
 * SessionManager. It then starts MainActivity and finishes this activity.
 */
package com.valrolin.hoot.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.valrolin.hoot.R;
import com.valrolin.hoot.global.HootApplication;
import com.valrolin.hoot.utilities.SessionManager;
import com.valrolin.hoot.utilities.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher: signs in with Twitter or Facebook when SessionManager holds no id, then opens
 * MainActivity. With an id stored it goes straight on, fetching that account's user info again.
 */
public class LoginActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "LoginActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HootApplication.setCurrentActivity(this, 3);
        SessionManager.getInstance(this);
        if (SessionManager.getID() != null) {
            signIn(SessionManager.isTwitterLogin());
        } else {
            setContentView(R.layout.activity_login);
            findViewById(R.id.twitter_login).setOnClickListener(this);
            findViewById(R.id.facebook_login).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // A click on anything other than the Twitter button, which here can only be the Facebook
        // one, signs in with Facebook.
        signIn(v.getId() == R.id.twitter_login);
    }

    private void signIn(final boolean isTwitter) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = new JSONObject();
                    json.put("action", "signIn");
                    json.put("network", isTwitter ? "twitter" : "facebook");
                    // The body is, for example, {"action":"signIn","network":"twitter"}. If the
                    // reply has no id, getString throws, the exception is only printed, and the
                    // app stays on this screen with nothing stored.
                    JSONObject account = new JSONObject(Utils.post("http://hoot.example/", json));
                    SessionManager.setID(account.getString("id"));
                    SessionManager.setIsTwitterLogin(isTwitter);
                    // The two flags are set as opposites, so exactly one network is recorded.
                    SessionManager.setIsFacebookLogin(!isTwitter);
                    SessionManager.setUserInfo(account);

                    startActivity(new Intent(getApplicationContext(), MainActivity.class));
                    finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, TAG).start();
    }
}
