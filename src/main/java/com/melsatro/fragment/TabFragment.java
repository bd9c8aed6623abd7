package com.melsatro.fragment;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melsatro.Constant;
import com.melsatro.R;
import com.melsatro.helper.PermissionHelper;
import com.melsatro.preferences.TabPreferences;

import java.util.ArrayList;

/**
 * Library screen inside MainActivity: the toolbar that opens the drawer and the open tabs in the
 * order TabPreferences keeps. A change of tabs recreates MainActivity, and so this fragment.
 */
public class TabFragment extends Fragment {

    /**
     * Tab titles by tab id (Constant.TRACK_ID .. FOLDER_ID).
     */
    private static final int[] TAB_TITLES = {R.string.tab_tracks, R.string.tab_albums,
            R.string.tab_artists, R.string.tab_genres, R.string.tab_playlists, R.string.tab_folders};

    /**
     * Ids of the open tabs in display order.
     */
    private ArrayList<Integer> tabIds;
    /**
     * The tab fragments by position, kept from instantiateItem. An entry is null until its page
     * is created.
     */
    private BaseListFragment[] tabFragments;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every list is empty without storage access; the lists reload once it is granted.
        if (!PermissionHelper.isHasWriteExternalStorage(getActivity())) {
            PermissionHelper.requestWriteExternalStorage(this);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tab, container, false);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        // Set after setSupportActionBar, which installs its own navigation listener.
        toolbar.setNavigationIcon(new DrawerArrowDrawable(toolbar.getContext()));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DrawerLayout drawerLayout = getActivity().findViewById(R.id.drawerLayout);
                drawerLayout.openDrawer(GravityCompat.START);
            }
        });

        tabIds = loadOpenTabs(getActivity());
        tabFragments = new BaseListFragment[tabIds.size()];

        ViewPager viewPager = view.findViewById(R.id.viewPager);
        // Every tab stays alive, so update() reaches all of them.
        viewPager.setOffscreenPageLimit(tabIds.size());
        viewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return newTab(tabIds.get(position));
            }

            @Override
            public int getCount() {
                return tabIds.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(TAB_TITLES[tabIds.get(position)]);
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                tabFragments[position] = (BaseListFragment) super.instantiateItem(container, position);
                return tabFragments[position];
            }
        });

        TabLayout tabLayout = view.findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager);
        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PermissionHelper.REQUEST_WRITE_EXTERNAL_STORAGE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            update("");
        }
    }

    /**
     * Reloads every tab whose class simple name is not in skipNames, a concatenation of names;
     * "" reloads all. Callers name the tab they have already changed themselves.
     */
    public void update(String skipNames) {
        if (tabFragments == null)
            return;
        for (BaseListFragment fragment : tabFragments) {
            if (fragment != null && !skipNames.contains(fragment.getClass().getSimpleName()))
                fragment.update();
        }
    }

    public void updatePlaylist() {
        updateTab(PlaylistFragment.class);
    }

    public void updateAlbum() {
        updateTab(AlbumFragment.class);
    }

    private void updateTab(Class<? extends BaseListFragment> tabClass) {
        if (tabFragments == null)
            return;
        for (BaseListFragment fragment : tabFragments) {
            if (tabClass.isInstance(fragment))
                fragment.update();
        }
    }

    /**
     * For each position 0 to 5, the tab whose saved index is that position, kept when it is open.
     * The precedence on equal indices is RearrangeTabActivity's: track, album, artist, genre,
     * playlist, else folder.
     */
    private static ArrayList<Integer> loadOpenTabs(Context context) {
        TabPreferences pref = TabPreferences.getInstance();
        ArrayList<Integer> tabs = new ArrayList<>();
        for (int position = 0; position < TAB_TITLES.length; position++) {
            int id;
            boolean open;
            if (position == pref.loadTrackIndex(context)) {
                id = Constant.TRACK_ID;
                open = pref.isTrackOpen(context);
            } else if (position == pref.loadAlbumIndex(context)) {
                id = Constant.ALBUM_ID;
                open = pref.isAlbumOpen(context);
            } else if (position == pref.loadArtistIndex(context)) {
                id = Constant.ARTIST_ID;
                open = pref.isArtistOpen(context);
            } else if (position == pref.loadGenreIndex(context)) {
                id = Constant.GENRE_ID;
                open = pref.isGenreOpen(context);
            } else if (position == pref.loadPlaylistIndex(context)) {
                id = Constant.PLAYLIST_ID;
                open = pref.isPlaylistOpen(context);
            } else {
                id = Constant.FOLDER_ID;
                open = pref.isFolderOpen(context);
            }
            if (open)
                tabs.add(id);
        }
        return tabs;
    }

    private static Fragment newTab(int id) {
        switch (id) {
            case Constant.TRACK_ID:
                return new TrackFragment();
            case Constant.ALBUM_ID:
                return new AlbumFragment();
            case Constant.ARTIST_ID:
                return new ArtistFragment();
            case Constant.GENRE_ID:
                return new GenresFragment();
            case Constant.PLAYLIST_ID:
                return new PlaylistFragment();
            default:
                return new FolderFragment();
        }
    }
}
