package com.valrolin.hoot.widget;

import android.content.Context;

/**
 * Play / pause controls for VideoView: the platform's controller, which seeks only where the
 * player can.
 */
public class MediaController extends android.widget.MediaController {

    public MediaController(Context context) {
        super(context);
    }
}
