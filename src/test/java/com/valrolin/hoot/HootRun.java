package com.valrolin.hoot;

import android.widget.GridView;

import com.valrolin.hoot.activities.MainActivity;

import org.json.JSONObject;
import org.junit.Test;

/**
 * Starts Hoot from its launcher under Robolectric against the stand-in server and prints what
 * the main screen shows. Run: mvn test -Dtest=HootRun (see the README).
 */
public class HootRun extends HootTestBase {

    @Test
    public void run() throws Exception {
        MainActivity main = startApp();
        GridView grid = grid(main);
        System.out.println("Hoot: " + main.getTitle() + ", " + grid.getCount() + " streams in "
                + grid.getNumColumns() + " columns");
        for (int i = 0; i < grid.getCount(); i++) {
            JSONObject stream = (JSONObject) grid.getItemAtPosition(i);
            System.out.println("  " + stream.getString("full_name") + ": " + stream.getString("title")
                    + (stream.getBoolean("is_live") ? " [Live]" : "") + " (" + stream.getString("friendlytime")
                    + " - " + stream.getString("duration") + ")");
        }
    }
}
