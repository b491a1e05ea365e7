/*
 * Puts a BroadcastFragment over the whole window and passes chat, viewer and heart payloads
 * straight on to it. The activity registers itself with HootApplication under code 2, the code
 * HootApplication lists for BroadcastActivity, so that code reading the current screen can reach
 * these forwarding methods.
 */
package com.valrolin.hoot.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.valrolin.hoot.fragments.BroadcastFragment;
import com.valrolin.hoot.global.HootApplication;

import org.json.JSONObject;

/**
 * Hosts BroadcastFragment and hands the room's events from SocketHandler on to it.
 */
public class BroadcastActivity extends FragmentActivity {
    private BroadcastFragment mBroadcastFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HootApplication.setCurrentActivity(this, 2);
        // The three forwarding methods use this field, so they work only after onCreate has run.
        mBroadcastFragment = new BroadcastFragment();
        getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, mBroadcastFragment).commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering again on resume points the record back here after another screen has taken
        // it over.
        HootApplication.setCurrentActivity(this, 2);
    }

    public void loadNewChatInfo(JSONObject obj) {
        mBroadcastFragment.loadNewChatInfo(obj);
    }

    public void loadNewViewerInfo(JSONObject obj) {
        mBroadcastFragment.loadNewViewerInfo(obj);
    }

    public void receiveHeart(JSONObject obj) {
        mBroadcastFragment.receiveHeart(obj);
    }
}
