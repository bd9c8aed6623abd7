/*
 * Shows the six library tabs in a drag-sortable list, where each row has a switch that sets
 * whether that tab is shown. The adapter builds its list once, asking TabPreferences which tab is
 * stored at each index through findTabAtIndex. RecyclerViewDragDropManager wraps the adapter and
 * drives the drag callbacks: onCheckCanStartDrag, then onMoveItem, then onItemDragStarted and
 * onItemDragFinished. Each move rewrites the stored index of every tab, and each switch change
 * writes the visibility of whichever tab's stored index equals the bound row position. Both paths
 * set GlobalVariable.isChangeTabOnSetting, and rows read the stored preferences again on every
 * bind, so list order and stored indices must stay in step.
 */
package com.melsatro.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;
import com.melsatro.Constant;
import com.melsatro.GlobalVariable;
import com.melsatro.R;
import com.melsatro.preferences.TabPreferences;
import com.melsatro.utils.DrawableUtils;
import com.melsatro.utils.ViewUtils;

import java.util.ArrayList;

/**
 * Hosts a toolbar with up navigation above the draggable tab list, and logs one analytics event
 * each time it is created.
 */
public class RearrangeTabActivity extends AppCompatActivity {

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_rearrange_tab);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The RecyclerView is given the manager's wrapped adapter, not the plain one, so the
        // library can see touches and move rows. The manager is attached only after that adapter
        // is set.
        final RecyclerViewDragDropManager manager = new RecyclerViewDragDropManager();
        final RecyclerView recyclerView = findViewById(R.id.recycleList);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        final RearrangeTabAdapter dragRearrangeTabAdapter = new RearrangeTabAdapter(this);
        RecyclerView.Adapter wrappedAdapter = manager.createWrappedAdapter(dragRearrangeTabAdapter);
        recyclerView.setAdapter(wrappedAdapter);
        manager.attachRecyclerView(recyclerView);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // The event name is the class's simple name, "RearrangeTabActivity", and it is logged with
        // no parameters.
        mFirebaseAnalytics.logEvent(this.getClass().getSimpleName(), null);
    }

    /**
     * Holds the tabs in display order and maps each row back to its tab's stored index and
     * visibility in TabPreferences.
     */
    static class RearrangeTabAdapter extends RecyclerView.Adapter<RearrangeTabAdapter.ViewHolder>
            implements DraggableItemAdapter<RearrangeTabAdapter.ViewHolder> {
        private Context context;
        /**
         * getItemCount returns this constant, not tabList.size(), so the constructor must add
         * exactly this many items.
         */
        private static final int TAB_SIZE = 6;
        private ArrayList<TabItem> tabList = new ArrayList<>(TAB_SIZE);

        public RearrangeTabAdapter(Context context) {
            // Stable IDs are the tab constants from TabItem.getId, so a tab keeps its ID while its
            // position changes during a drag. This is set in the constructor, before the adapter
            // is wrapped.
            setHasStableIds(true);
            this.context = context;
            // Each slot gets the tab whose stored index equals that slot. A slot that matches none
            // of the first five stored indices becomes the folder tab.
            tabList.add(0, findTabAtIndex(0));
            tabList.add(1, findTabAtIndex(1));
            tabList.add(2, findTabAtIndex(2));
            tabList.add(3, findTabAtIndex(3));
            tabList.add(4, findTabAtIndex(4));
            tabList.add(5, findTabAtIndex(5));
        }

        @Override
        public long getItemId(int position) {
            // The ID of a row is the constant of the tab it holds, for example Constant.TRACK_ID,
            // not its position.
            return tabList.get(position).getId();
        }

        @Override
        public RearrangeTabAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            final LayoutInflater inflater = LayoutInflater.from(context);
            final View v = inflater.inflate(R.layout.list_item_tab, viewGroup, false);
            return new RearrangeTabAdapter.ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RearrangeTabAdapter.ViewHolder viewHolder, int position) {
            // Passing the position ties the row's switch to whichever tab has this stored index at
            // bind time, not to the TabItem itself.
            viewHolder.setData(tabList.get(position).getTabName(), position);
            // set background resource (target view ID: container)
            final int dragState = viewHolder.getDragStateFlags();
            if ((dragState & Draggable.STATE_FLAG_IS_UPDATED) != 0) {
                int bgResId;
                if ((dragState & Draggable.STATE_FLAG_IS_ACTIVE) != 0) {
                    bgResId = R.drawable.queue_list_dragging_active_state;
                    // need to clear drawable state here to get correct appearance of the dragging item.
                    DrawableUtils.clearState(viewHolder.container.getForeground());
                } else {
                    bgResId = R.drawable.queue_list_normal_state;
                }
                viewHolder.container.setBackgroundResource(bgResId);
            }
        }

        @Override
        public boolean onCheckCanStartDrag(RearrangeTabAdapter.ViewHolder viewHolder, int position, int x, int y) {
            final View containerView = viewHolder.container;
            final View dragHandleView = viewHolder.dragView;
            // Turns the touch point from RecyclerView coordinates into container-local
            // coordinates, rounding the translation by adding 0.5 before truncating. For example,
            // left 0 with translationX 10.6 gives (int) 11.1 = 11. Because the hit test runs
            // against the drag handle view, touches elsewhere on the row do not start a drag.
            final int offsetX = containerView.getLeft() + (int) (containerView.getTranslationX() + 0.5f);
            final int offsetY = containerView.getTop() + (int) (containerView.getTranslationY() + 0.5f);
            return ViewUtils.hitTest(dragHandleView, x - offsetX, y - offsetY);
        }

        @Override
        public ItemDraggableRange onGetItemDraggableRange(RearrangeTabAdapter.ViewHolder viewHolder, int position) {
            // Returning null puts no range limit on where a row may be dragged.
            return null;
        }

        @Override
        public void onMoveItem(int oldPos, int newPos) {
            // Dropping a row where it started needs no store write and no notify.
            if (oldPos == newPos) {
                return;
            }
            // Removing and then inserting shifts the rows in between. For example, moving 0 to 2
            // in [A,B,C,D] gives [B,C,D] after removal and [B,C,A,D] after the insert.
            final TabItem removedItem = this.tabList.remove(oldPos);
            this.tabList.add(newPos, removedItem);
            // Every tab's index is rewritten, not just the moved one's, because all rows between
            // oldPos and newPos change position.
            for (int i = 0; i < tabList.size(); i++) {
                TabItem tabItem = tabList.get(i);
                if (tabItem.getId() == Constant.TRACK_ID) { // save track tab position
                    TabPreferences.getInstance().setTrackIndex(context, i);
                } else if (tabItem.getId() == Constant.ALBUM_ID) { // save album tab position
                    TabPreferences.getInstance().setAlbumIndex(context, i);
                } else if (tabItem.getId() == Constant.ARTIST_ID) { // save artist tab position
                    TabPreferences.getInstance().setArtistIndex(context, i);
                } else if (tabItem.getId() == Constant.GENRE_ID) { // save genre tab position
                    TabPreferences.getInstance().setGenreIndex(context, i);
                } else if (tabItem.getId() == Constant.PLAYLIST_ID) { // save playlist tab position
                    TabPreferences.getInstance().setPlaylistIndex(context, i);
                } else if (tabItem.getId() == Constant.FOLDER_ID) { // save folder tab position
                    TabPreferences.getInstance().setFolderIndex(context, i);
                }
            }
            // The adapter is notified only after the list and stored indices are updated. The
            // global flag tells other screens that tab order changed.
            notifyItemMoved(oldPos, newPos);
            GlobalVariable.isChangeTabOnSetting = true;
        }

        @Override
        public boolean onCheckCanDrop(int draggingPosition, int dropPosition) {
            // Any drop target is accepted.
            return true;
        }

        @Override
        public void onItemDragStarted(int position) {
            // Rebinding every row redraws the drag-state backgrounds and remaps each switch to the
            // tab stored at its position.
            notifyDataSetChanged();
        }

        /**
         * A full rebind after the drop makes each row's switch reflect the indices written in
         * onMoveItem during the drag.
         */
        @Override
        public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return TAB_SIZE;
        }

        /**
         * An inner (non-static) class, so it can read the adapter's context when it looks up
         * preferences.
         */
        class ViewHolder extends AbstractDraggableItemViewHolder {
            private ImageView dragView;
            private TextView textTitle;
            private SwitchCompat switchCompat;
            private FrameLayout container;

            ViewHolder(View itemView) {
                super(itemView);
                dragView = itemView.findViewById(R.id.dragView);
                textTitle = itemView.findViewById(R.id.textTitle);
                container = itemView.findViewById(R.id.container);
                switchCompat = itemView.findViewById(R.id.switchWidget);
            }

            /**
             * The listener keeps the bind-time position, but it looks up the stored indices again
             * when clicked. A move must therefore rebind rows before their switches are used.
             */
            void setData(final String title, final int position) {
                textTitle.setText(title);
                // drop the listener of a previous binding so it does not fire on setChecked
                switchCompat.setOnCheckedChangeListener(null);
                // set checked status for switch before add listener
                if (position == TabPreferences.getInstance().loadTrackIndex(context)) {
                    switchCompat.setChecked(TabPreferences.getInstance().isTrackOpen(context));
                } else if (position == TabPreferences.getInstance().loadAlbumIndex(context)) {
                    switchCompat.setChecked(TabPreferences.getInstance().isAlbumOpen(context));
                } else if (position == TabPreferences.getInstance().loadArtistIndex(context)) {
                    switchCompat.setChecked(TabPreferences.getInstance().isArtistOpen(context));
                } else if (position == TabPreferences.getInstance().loadGenreIndex(context)) {
                    switchCompat.setChecked(TabPreferences.getInstance().isGenreOpen(context));
                } else if (position == TabPreferences.getInstance().loadPlaylistIndex(context)) {
                    switchCompat.setChecked(TabPreferences.getInstance().isPlaylistOpen(context));
                } else if (position == TabPreferences.getInstance().loadFolderIndex(context)) {
                    switchCompat.setChecked(TabPreferences.getInstance().isFolderOpen(context));
                }

                // save status if user click on switch
                switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        Log.d(RearrangeTabActivity.class.getSimpleName(), "Position: " + position + ", Title: " + title);
                        // With two or fewer tabs stored as open, turning one off is undone. For
                        // example, 3 open gives a count of 3, so the change is allowed and leaves
                        // 2; at 2 open it is refused. The setChecked(true) call runs this listener
                        // again with isChecked true, which takes the else branch and stores the
                        // tab as open.
                        if (!isChecked && getVisibleTabSize() <= 2) { // keep at least two tabs visible
                            Toast.makeText(context, context.getString(R.string.pref_disable_tab_warning), Toast.LENGTH_SHORT).show();
                            switchCompat.setChecked(true);
                        } else {
                            // Finds the tab now stored at this row's position and saves its new
                            // visibility.
                            if (position == TabPreferences.getInstance().loadTrackIndex(context)) {
                                Log.d(RearrangeTabActivity.class.getSimpleName(), "Track: " + isChecked);
                                TabPreferences.getInstance().setTrackOpen(context, isChecked); // save track tab visibility
                            } else if (position == TabPreferences.getInstance().loadAlbumIndex(context)) {
                                Log.d(RearrangeTabActivity.class.getSimpleName(), "Album: " + isChecked);
                                TabPreferences.getInstance().setAlbumOpen(context, isChecked); // save album tab visibility
                            } else if (position == TabPreferences.getInstance().loadArtistIndex(context)) {
                                Log.d(RearrangeTabActivity.class.getSimpleName(), "Artist: " + isChecked);
                                TabPreferences.getInstance().setArtistOpen(context, isChecked); // save artist tab visibility
                            } else if (position == TabPreferences.getInstance().loadGenreIndex(context)) {
                                Log.d(RearrangeTabActivity.class.getSimpleName(), "Genre: " + isChecked);
                                TabPreferences.getInstance().setGenreOpen(context, isChecked); // save genre tab visibility
                            } else if (position == TabPreferences.getInstance().loadPlaylistIndex(context)) {
                                Log.d(RearrangeTabActivity.class.getSimpleName(), "Playlist: " + isChecked);
                                TabPreferences.getInstance().setPlaylistOpen(context, isChecked); // save playlist tab visibility
                            } else if (position == TabPreferences.getInstance().loadFolderIndex(context)) {
                                Log.d(RearrangeTabActivity.class.getSimpleName(), "Folder: " + isChecked);
                                TabPreferences.getInstance().setFolderOpen(context, isChecked); // save folder tab visibility
                            }
                            GlobalVariable.isChangeTabOnSetting = true;
                        }
                    }
                });
            }

            /**
             * Counts the open flags in TabPreferences, not the switches, giving 0 to 6. The
             * listener calls it before saving, so the count does not yet include the change being
             * made.
             */
            private short getVisibleTabSize() {
                short total = 0;
                if (TabPreferences.getInstance().isTrackOpen(context)) {
                    total++;
                }
                if (TabPreferences.getInstance().isAlbumOpen(context)) {
                    total++;
                }
                if (TabPreferences.getInstance().isArtistOpen(context)) {
                    total++;
                }
                if (TabPreferences.getInstance().isGenreOpen(context)) {
                    total++;
                }
                if (TabPreferences.getInstance().isPlaylistOpen(context)) {
                    total++;
                }
                if (TabPreferences.getInstance().isFolderOpen(context)) {
                    total++;
                }
                return total;
            }
        }

        /**
         * Lets the adapter refer to the library's drag-state flag constants by a short name.
         */
        private interface Draggable extends DraggableItemConstants {}

        /**
         * Pairs a tab constant, used as the stable row ID, with its display name.
         */
        private static class TabItem {
            private int id;
            private String tabName;

            public TabItem(int id, String tabName) {
                this.id = id;
                this.tabName = tabName;
            }

            public int getId() {
                return id;
            }

            public String getTabName() {
                return tabName;
            }
        }

        /**
         * Checks the stored indices of five tabs in order and returns the first match. The folder
         * tab is the fallback for any other index. For example, with track=2, album=0, artist=1,
         * genre=3 and playlist=4, index 5 matches none and yields the folder tab.
         */
        private TabItem findTabAtIndex(int index) {
            int trackTabIndex = TabPreferences.getInstance().loadTrackIndex(context);
            int albumTabIndex = TabPreferences.getInstance().loadAlbumIndex(context);
            int artistTabIndex = TabPreferences.getInstance().loadArtistIndex(context);
            int genreTabIndex = TabPreferences.getInstance().loadGenreIndex(context);
            int playlistTabIndex = TabPreferences.getInstance().loadPlaylistIndex(context);

            if (index == trackTabIndex) {
                return new TabItem(Constant.TRACK_ID, context.getString(R.string.tab_tracks));
            } else if (index == albumTabIndex) {
                return new TabItem(Constant.ALBUM_ID, context.getString(R.string.tab_albums));
            } else if (index == artistTabIndex) {
                return new TabItem(Constant.ARTIST_ID, context.getString(R.string.tab_artists));
            } else if (index == genreTabIndex) {
                return new TabItem(Constant.GENRE_ID, context.getString(R.string.tab_genres));
            } else if (index == playlistTabIndex) {
                return new TabItem(Constant.PLAYLIST_ID, context.getString(R.string.tab_playlists));
            } else {
                return new TabItem(Constant.FOLDER_ID, context.getString(R.string.tab_folders));
            }
        }
    }
}
