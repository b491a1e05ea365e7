/*
 * Gives the main screen's pager a single page: a two-column grid that shares MainActivity's
 * thumbnail adapter. Tapping a cell opens that stream's broadcast by its newshort. Scrolling to
 * the last row asks MainActivity to load more streams. The fragment casts its host to
 * MainActivity, so it must be attached to one.
 */
package com.valrolin.hoot.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import com.valrolin.hoot.activities.MainActivity;

import org.json.JSONException;

/**
 * The main screen's pages: one grid of the live streams, bound to MainActivity's
 * ThumbnailGridAdapter.
 */
public class SectionsPagerAdapter extends FragmentPagerAdapter {

    public SectionsPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls getItem only when it holds no fragment for a position, and
        // there is just position 0, so position is ignored.
        return new StreamsGridFragment();
    }

    @Override
    public int getCount() {
        return 1;
    }

    public static class StreamsGridFragment extends Fragment {
        /**
         * This is the item count at which the last load was requested. Starting at -1 means the
         * first time the grid reaches its end always triggers a load.
         */
        private int mLoadedMoreAt = -1;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final MainActivity activity = (MainActivity) getActivity();
            final ThumbnailGridAdapter adapter = activity.getThumbnailGridAdapter();
            GridView grid = new GridView(activity);
            grid.setNumColumns(2);
            grid.setAdapter(adapter);
            grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // A row without newshort throws JSONException, which is only printed, so
                        // nothing opens.
                        activity.openBroadcast(adapter.getItem(position).getString("newshort"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            grid.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // at the grid's end, load the next page once for each length the grid reaches
                    if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount
                            && totalItemCount != mLoadedMoreAt) {
                        // The count is recorded before loading, so further onScroll calls at the
                        // same length (for example 20 items while still at the bottom) do not ask
                        // again. Only when new items raise the total, say to 40, can reaching the
                        // end trigger another load.
                        mLoadedMoreAt = totalItemCount;
                        activity.newLoadStreamsAsyncTaskInstance(false);
                    }
                }
            });
            return grid;
        }
    }
}
