/*
 * Builds a dialog whose message is the share text, made from the broadcast's full_name and a link
 * ending in its newshort. The positive button sends that text as plain text through the system's
 * share chooser. The broadcast reaches the dialog as a JSON string in the arguments, so the dialog
 * can be rebuilt from them when the fragment is re-created.
 */
package com.valrolin.hoot.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.valrolin.hoot.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Offers to share a broadcast: its broadcaster's name and a link that carries its newshort,
 * sent through the system's share chooser.
 */
public class ShareChooserDialogFragment extends DialogFragment {
    private static final String ARG_BROADCAST = "broadcast";

    public static ShareChooserDialogFragment newInstance(JSONObject broadcast) {
        ShareChooserDialogFragment fragment = new ShareChooserDialogFragment();
        Bundle args = new Bundle();
        // String.valueOf turns a null broadcast into "null". That string does not parse as a JSON
        // object later, so the share text stays empty.
        args.putString(ARG_BROADCAST, String.valueOf(broadcast));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The text stays empty if either field is missing, and the dialog then shows and shares an
        // empty message.
        String text = "";
        try {
            JSONObject broadcast = new JSONObject(getArguments().getString(ARG_BROADCAST));
            text = "Watch " + broadcast.getString("full_name") + " on Hoot: http://hoot.example/"
                    + broadcast.getString("newshort");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // It is copied into a final local so the anonymous click listener can capture it.
        final String shareText = text;
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.share)
                .setMessage(shareText)
                .setPositiveButton(R.string.share, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent send = new Intent(Intent.ACTION_SEND);
                        send.setType("text/plain");
                        send.putExtra(Intent.EXTRA_TEXT, shareText);
                        startActivity(Intent.createChooser(send, getString(R.string.share)));
                    }
                })
                .create();
    }
}
