/*
 * Main screen: it puts the tab fragment in a drawer layout, starts the analytics and ad SDKs, and
 * handles the drawer menu. When the activity is opened with a VIEW intent, it turns the link into
 * a file path, finds the song for that path, and stores it as a one-song list. It then sends the
 * playback service a song-selected command after a delay. onResume reads and clears shared
 * GlobalVariable flags that other screens set, and uses them to rebuild or refresh the tab
 * fragment. The fragment is found by its simple class name. It is committed under that tag in
 * setUpLayout and again on each Library choice in the drawer.
 */
package com.melsatro.activity;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.ads.AdSettings;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.MobileAds;
import com.melsatro.Constant;
import com.melsatro.GlobalVariable;
import com.melsatro.R;
import com.melsatro.abstract_class.PlaybackActivity;
import com.melsatro.dialog.SleepTimerDialog;
import com.melsatro.fragment.TabFragment;
import com.melsatro.helper.ListHelper;
import com.melsatro.helper.PermissionHelper;
import com.melsatro.helper.RateHelper;
import com.melsatro.model.Song;
import com.melsatro.preferences.Preferences;
import com.melsatro.utils.Utils;

import java.io.File;
import java.util.ArrayList;

public class MainActivity extends PlaybackActivity
{
    private DrawerLayout mDrawerLayout;
    private NavigationView mNavigationView;

    private FragmentManager fragmentManager;
    /**
     * Reused for every fragment swap. A committed transaction can't be committed again, so each
     * swap assigns a new one from fragmentManager.
     */
    private FragmentTransaction fragmentTransaction;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // These run on every creation, including the one that recreate() in onResume triggers.
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);

        // The test device id and the ad app id both come from string resources.
        AdSettings.addTestDevice(getString(R.string.fb_test_device));
        MobileAds.initialize(this, getString(R.string.admob_app_id));

        setContentView(R.layout.activity_main);

        // Order matters: setUpListener sets the listener on mNavigationView, which
        // initNecessaryVariable must find first. setUpLayout adds the TabFragment under the tag
        // that the later lookups use.
        initNecessaryVariable();
        setUpLayout();
        setUpListener();

        Utils.showDeviceDetail(this);



        //If open files
        if (Intent.ACTION_VIEW.equals(getIntent().getAction()))
        {
            // For a file link the URI's own path is the file path. It is only replaced below for
            // content links.
            Uri uri = getIntent().getData();
            String path = uri.getPath();
            // A content link names no file; the provider's data column gives the file's path.
            if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Audio.Media.DATA}, null, null, null);
                if (cursor != null) {
                    int dataColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
                    // If the cursor has no row or no data column, path stays as the URI's path.
                    if (cursor.moveToFirst() && dataColumn != -1)
                        path = cursor.getString(dataColumn);
                    cursor.close();
                }
            }
            File file = new File(path);

            final Song song = ListHelper.getInstance().getSongFromPath(this, file.getPath());

            // No song matches this path, so nothing is queued or played and the screen opens as
            // usual.
            if (song == null)
                return;

            final ArrayList<Song> newList = new ArrayList<>();
            newList.add(song);

            // The flags mark a new list and start play at index 0, the only song in newList.
            final Bundle args = new Bundle();
            args.putBoolean(Constant.LIST_CHANGE_KEY, true);
            args.putInt(Constant.SONG_INDEX_KEY, 0);

            // The one-song list is saved before the command is sent a second later.
            Preferences.getInstance().storeCurrentList(this, newList);

            // The one-second delay gives the media controller time to connect. If it is still null
            // when the runnable runs, the command is dropped and nothing plays.
            new Handler().postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {

                            if (MediaControllerCompat.getMediaController(MainActivity.this) != null)
                                MediaControllerCompat.getMediaController(MainActivity.this).sendCommand(Constant.COMMAND_SONG_SELECTED, args, null);
                        }
                    }
            , 1000);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // The flag is cleared before recreate(), so the rebuilt activity's own onResume doesn't
        // recreate it again.
        if (GlobalVariable.isChangeTabOnSetting)
        {
            GlobalVariable.isChangeTabOnSetting = false;
            recreate();
        }

        // A full refresh also covers playlists, so the playlist flag is cleared too. This skips
        // the separate updatePlaylist call below.
        if (GlobalVariable.isShouldRefreshAllList)
        {
            GlobalVariable.isShouldRefreshAllList = false;
            GlobalVariable.isShouldRefreshPlaylist = false;
            ((TabFragment)getSupportFragmentManager().findFragmentByTag(TabFragment.class.getSimpleName())).update("");
        }

        if (GlobalVariable.isShouldRefreshPlaylist)
        {
            GlobalVariable.isShouldRefreshPlaylist = false;
            ((TabFragment)getSupportFragmentManager().findFragmentByTag(TabFragment.class.getSimpleName())).updatePlaylist();
        }

        // From Android M on, storage read is a runtime permission, so the rate dialog is only
        // offered once it is granted. Earlier versions grant it at install.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                RateHelper.showRateDialogIfNecessary(this);
        }
        else
        {
            RateHelper.showRateDialogIfNecessary(this);
        }
    }



    @Override
    public void onBackPressed()
    {
        // Back closes an open drawer first and only leaves the screen when the drawer is shut.
        if (mDrawerLayout.isDrawerOpen(Gravity.START))
            mDrawerLayout.closeDrawer(Gravity.START);
        else
            super.onBackPressed();
    }

    private void initNecessaryVariable()
    {
        mDrawerLayout = findViewById(R.id.drawerLayout);
        mNavigationView = findViewById(R.id.navView);
    }

    @SuppressLint("CommitTransaction")
    private void setUpLayout()
    {
        // The manager is kept in a field so the drawer's Library item can replace the fragment
        // again later. replace keeps one TabFragment in the container.
        fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.containerView, new TabFragment(), TabFragment.class.getSimpleName());
        fragmentTransaction.commit();
    }

    private void setUpListener()
    {
        mNavigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            @SuppressLint("CommitTransaction")
            public boolean onNavigationItemSelected(@NonNull MenuItem menuItem)
            {
                // Each action is posted 250 ms later, so the drawer starts closing before the new
                // fragment, screen or dialog appears.
                mDrawerLayout.closeDrawers();

                if (menuItem.getItemId() == R.id.nav_library)
                {
                    new Handler().postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {

                                // The library item builds a fresh TabFragment each time, so its
                                // tabs load again from scratch.
                                fragmentTransaction = fragmentManager.beginTransaction();
                                fragmentTransaction.replace(R.id.containerView, new TabFragment(), TabFragment.class.getSimpleName()).commit();
                            }
                        }
                    , 250);

                } else if (menuItem.getItemId() == R.id.nav_play_queue)
                {
                    // Queue, sleep timer and equalizer all need storage write permission. Without
                    // it a toast is shown and nothing opens, though the drawer has already closed.
                    if (!PermissionHelper.isHasWriteExternalStorage(MainActivity.this)) {
                        Toast.makeText(MainActivity.this, getString(R.string.permission_allow_storage_warning_message), Toast.LENGTH_SHORT).show();
                        return false;
                    }

                    new Handler().postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {

                                    Intent intent = new Intent(MainActivity.this, QueueActivity.class);
                                    startActivity(intent);
                                }
                            }
                            , 250);

                } else if (menuItem.getItemId() == R.id.nav_sleep_timer)
                {
                    if (!PermissionHelper.isHasWriteExternalStorage(MainActivity.this)) {
                        Toast.makeText(MainActivity.this, getString(R.string.permission_allow_storage_warning_message), Toast.LENGTH_SHORT).show();
                        return false;
                    }

                    new Handler().postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {

                                    new SleepTimerDialog().showSleepTimerDialog(MainActivity.this);
                                }
                            }
                            , 250);

                } else if (menuItem.getItemId() == R.id.nav_equalizer)
                {
                    if (!PermissionHelper.isHasWriteExternalStorage(MainActivity.this)) {
                        Toast.makeText(MainActivity.this, getString(R.string.permission_allow_storage_warning_message), Toast.LENGTH_SHORT).show();
                        return false;
                    }

                    new Handler().postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {

                                // The equalizer command goes out only if a media controller is
                                // attached when the runnable runs.
                                if (MediaControllerCompat.getMediaController(MainActivity.this) != null)
                                    MediaControllerCompat.getMediaController(MainActivity.this).sendCommand(Constant.COMMAND_START_EQUALIZER, null, null);
                                }
                            }
                            , 250);

                } else if (menuItem.getItemId() == R.id.nav_settings)
                {
                    new Handler().postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {

                                    Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                                    startActivity(intent);
                                }
                            }
                            , 250);
                }

                // Returning false means the tapped item is never shown as selected in the drawer.
                return false;
            }
        });
    }

    /**
     * After a song is added to a playlist from the playback controls, the tab fragment's playlist
     * view is reloaded.
     */
    @Override
    protected void onAddSongToPlaylistInPlayback() {
        super.onAddSongToPlaylistInPlayback();
        ((TabFragment)getSupportFragmentManager().findFragmentByTag(TabFragment.class.getSimpleName())).updatePlaylist();
    }


}
