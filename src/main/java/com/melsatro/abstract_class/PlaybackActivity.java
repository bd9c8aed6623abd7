/*
 * Drives a music player's sliding playback panel through a media controller: a collapsed mini
 * panel and an expanded full panel show the same title, artist, progress and play state, and
 * cross-fade as the panel slides. The BaseActivity hooks (serviceConnected, queueChanged,
 * metadataChanged, playbackStateChanged) pull the session's queue, metadata and state into the
 * views. Most of the panel's data is read from Preferences: song index, song id array, shuffle and
 * repeat modes, and the current Song. An album-art ViewPager mirrors the queue from the stored
 * song id array, and a user swipe on it turns into skip-next or skip-previous. A one-second
 * Handler loop moves the progress bars forward between playback-state updates.
 */
package com.melsatro.abstract_class;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.melsatro.Constant;
import com.melsatro.R;
import com.melsatro.activity.AlbumDetailActivity;
import com.melsatro.activity.ArtistDetailActivity;
import com.melsatro.activity.QueueActivity;
import com.melsatro.dialog.DialogManager;
import com.melsatro.helper.ListHelper;
import com.melsatro.model.Playlist;
import com.melsatro.model.Song;
import com.melsatro.preferences.Preferences;
import com.melsatro.utils.MusicPlayerUtils;
import com.melsatro.utils.PlaylistUtils;
import com.melsatro.utils.SongUtils;
import com.melsatro.utils.TypeFaceProvider;
import com.melsatro.utils.Utils;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PlaybackActivity extends BaseActivity {
    /**
     * Tag for every Log call in this activity and its listeners.
     */
    private String TAG = "PlaybackActivity";

    /**
     * Alpha for the shuffle and repeat icons when their mode is on; the off value below dims the
     * same drawable, so no separate "off" images are needed.
     */
    private float ACTIVE_ICON_ALPHA = 1f;
    private float IN_ACTIVE_ICON_ALPHA = .38f;
    /**
     * Runs the self-reposting progress runnable from setProgressBar; its callbacks are cleared on
     * stop, when playback is not playing, and before each new loop starts.
     */
    private Handler handlerSongProgressBar = new Handler();

    private SlidingUpPanelLayout slidingUpPanelLayout;

    // mini panel
    private RelativeLayout rlMiniPanel;
    private ImageView btnPlay;
    private TextView textTitle;
    private TextView textArtist;
    private SeekBar songProgressBarMini;
    private ImageView imgAddToPlaylist;
    private ImageView imgPlayQueue;
    private ImageView imgMenu;
    private ImageView imgBottomPlaybackAlbumArt;
    private ImageView btnNext;
    private ImageView btnPrevious;

    // top panel
    private ImageView imgCollapse;
    protected RelativeLayout rlTopPanel;

    private ViewPager pagerAlbumArt;

    private ImageView btnPlayFull;
    private SeekBar songProgressBarFull;
    private TextView textTitleFull;
    private TextView textArtistFull;
    private TextView textDurationNow;
    private TextView textDurationMax;
    private ImageView imgShuffle;
    private ImageView imgRepeat;
    private ImageView imgNextFull;
    private ImageView imgPreviousFull;

    private AlbumArtAdapter albumArtAdapter;
    /**
     * Last pager position seen by onPageSelected; a newly selected page is compared to it to
     * decide between skipping forward and back.
     */
    private int activeSongIndex;
    /**
     * True only from the moment the user starts dragging the pager until it goes idle. This keeps
     * setCurrentItem calls made by this class from triggering skips.
     */
    private boolean isUserScroll = false;

    /**
     * Subclasses call setContentView with a layout that must contain every view id looked up
     * below. The three steps run in this order because the layout and listener setup need the
     * views already bound.
     */
    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        super.setContentView(layoutResID);

        initNecessaryVariable();
        setUpLayout();
        setUpListener();
    }

    /**
     * Stops the progress runnable from reposting itself while the activity is not visible.
     */
    @Override
    public void onStop() {
        super.onStop();
        handlerSongProgressBar.removeCallbacksAndMessages(null);
    }

    /**
     * Back first shrinks an expanded or anchored panel to the mini panel; only from another state
     * does it leave the activity.
     */
    @Override
    public void onBackPressed() {
        if (slidingUpPanelLayout != null &&
                (slidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED ||
                        slidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED)) {
            slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Binds the views of both panels. findViewById returns null for an id missing from the layout,
     * and the typeface calls at the end would then throw.
     */
    private void initNecessaryVariable() {
        slidingUpPanelLayout = findViewById(R.id.sliding_layout);

        rlMiniPanel = findViewById(R.id.miniPanel);
        btnPlay = findViewById(R.id.btnPlay);
        textTitle = findViewById(R.id.textTitle);
        textArtist = findViewById(R.id.textSubtitle);
        songProgressBarMini = findViewById(R.id.songProgressBar);
        imgAddToPlaylist = findViewById(R.id.imgAddToPlaylist);
        imgPlayQueue = findViewById(R.id.imgPlayQueue);
        imgMenu = findViewById(R.id.btnMenu);
        imgBottomPlaybackAlbumArt = findViewById(R.id.imgBottomPlaybackAlbumArt);
        btnNext = findViewById(R.id.btnNext);
        btnPrevious = findViewById(R.id.btnPrevious);

        imgCollapse = findViewById(R.id.imgCollapse);
        rlTopPanel = findViewById(R.id.rlTopPanel);

        pagerAlbumArt = findViewById(R.id.pager_album_art);

        btnPlayFull = findViewById(R.id.btnPlayFull);
        songProgressBarFull = findViewById(R.id.songFullProgressBar);
        textTitleFull = findViewById(R.id.textTitleFull);
        textArtistFull = findViewById(R.id.textArtistFull);
        textDurationNow = findViewById(R.id.textDurationNow);
        textDurationMax = findViewById(R.id.textDurationFull);
        imgShuffle = findViewById(R.id.btnShuffle);
        imgRepeat = findViewById(R.id.btnRepeat);
        imgNextFull = findViewById(R.id.btnNextFull);
        imgPreviousFull = findViewById(R.id.btnPreviousFull);

        textTitle.setTypeface(TypeFaceProvider.getTypeFace(this, "Roboto-Light"));
        textArtist.setTypeface(TypeFaceProvider.getTypeFace(this, "Roboto-Light"));
        textTitleFull.setTypeface(TypeFaceProvider.getTypeFace(this, "Roboto-Regular"));
        textArtistFull.setTypeface(TypeFaceProvider.getTypeFace(this, "Roboto-Regular"));
        textDurationNow.setTypeface(TypeFaceProvider.getTypeFace(this, "Roboto-Regular"));
        textDurationMax.setTypeface(TypeFaceProvider.getTypeFace(this, "Roboto-Regular"));
    }

    /**
     * Sets up the window, the pager adapter, the initial icon states and the panel layering; it
     * runs once, after the views are bound.
     */
    @SuppressLint("CommitTransaction")
    private void setUpLayout() {
        // On Lollipop and newer the status bar is translucent, so the top panel is pushed down by
        // the status bar height to keep its controls from sitting under it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // adjust layout
            Window w = getWindow();
            w.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            int height = (int) getResources().getDimension(R.dimen.sliding_panel_height);
            RelativeLayout.LayoutParams params =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
            params.setMargins(0, Utils.getStatusBarHeight(this), 0, 0);
            rlTopPanel.setLayoutParams(params);
        }

        // set up album art adapter
        albumArtAdapter = new AlbumArtAdapter(this, getSupportFragmentManager());
        pagerAlbumArt.setAdapter(albumArtAdapter);
        // Keeps up to three pages on each side of the current one alive, so swiping between nearby
        // songs does not reload their art. The panel is then hidden until metadataChanged shows
        // it.
        pagerAlbumArt.setOffscreenPageLimit(3);

        // set up miniPanel layout
        slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);

        // The shuffle icon starts from the stored setting; queueChanged and shuffleClick later
        // keep it in sync.
        if (Preferences.getInstance().loadShuffle(this)) {
            imgShuffle.setAlpha(ACTIVE_ICON_ALPHA);
        } else {
            imgShuffle.setAlpha(IN_ACTIVE_ICON_ALPHA);
        }
        // repeat modes: 0 = off, 1 = all, 2 = one
        switch (Preferences.getInstance().loadRepeat(this)) {
            // A stored repeat value matching none of the three cases leaves the layout's default
            // icon and alpha unchanged.
            case Constant.NO_REPEAT:
                imgRepeat.setImageResource(R.drawable.play_btn_repeat);
                imgRepeat.setAlpha(IN_ACTIVE_ICON_ALPHA);
                break;
            case Constant.REPEAT_ALL_SONG:
                imgRepeat.setImageResource(R.drawable.play_btn_repeat);
                imgRepeat.setAlpha(ACTIVE_ICON_ALPHA);
                break;
            case Constant.REPEAT_THIS_SONG:
                imgRepeat.setImageResource(R.drawable.play_btn_repeat_one);
                imgRepeat.setAlpha(ACTIVE_ICON_ALPHA);
                break;
        }

        // The mini panel starts on top and fully visible, while the top panel is transparent until
        // the slide listener fades it in.
        rlMiniPanel.bringToFront();
        rlTopPanel.setAlpha(0);

        // The full bar keeps 16 dp of bottom padding; the mini bar has none so it sits flush.
        songProgressBarMini.setPadding(0, 0, 0, 0);
        songProgressBarFull.setPadding(0, 0, 0, Utils.dpToPx(16));
    }

    private void setUpListener() {
        // set up miniPanel listener
        slidingUpPanelLayout.addPanelSlideListener(panelSlideListener);

        // The slide listener cross-fades the panels, and the page listener turns user swipes into
        // skips.
        pagerAlbumArt.addOnPageChangeListener(onPageChangeListener);

        // Progress is in milliseconds, because metadataChanged sets the bar max to the track
        // duration in ms.
        songProgressBarFull.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // A seek is sent only when the finger lifts, so dragging does not issue a seek for
                // every progress step.
                MediaControllerCompat.getMediaController(PlaybackActivity.this).getTransportControls()
                        .seekTo(seekBar.getProgress());
            }
        });

        // The overflow menu is built each time it is clicked; every action it offers works on the
        // song stored in Preferences, not on the media metadata.
        imgMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final PopupMenu menu = new PopupMenu(PlaybackActivity.this, view);
                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.menu_go_to_artist:
                                gotoArtist();
                                break;
                            case R.id.menu_go_to_album:
                                gotoAlbum();
                                break;
                            case R.id.menu_set_as_ringtone:
                                setAsRingtone();
                                break;
                            case R.id.menu_share:
                                share();
                                break;
                            case R.id.menu_add_to_playlist:
                                addSongToPlaylist();
                                break;
                        }
                        return false;
                    }
                });
                menu.inflate(R.menu.song_in_playback_menu);
                menu.show();
            }
        });

        imgAddToPlaylist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addSongToPlaylist();
            }
        });

        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playClick();
            }
        });

        btnPlayFull.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playClick();
            }
        });

        imgShuffle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shuffleClick();
            }
        });

        imgRepeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                repeatClick();
            }
        });

        imgCollapse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                collapseClick();
            }
        });

        imgPlayQueue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCurrentListClick();
            }
        });

        imgNextFull.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nextClick();
            }
        });

        imgPreviousFull.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                previousClick();
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nextClick();
            }
        });

        btnPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                previousClick();
            }
        });
    }

    /**
     * Does nothing until a first playback state has arrived. Otherwise it toggles: a playing
     * session is paused, and any other state, including stopped or error, gets play.
     */
    public void playClick() {
        if (mLastPlaybackState == null) return;

        if (mLastPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
            MediaControllerCompat.getMediaController(this).getTransportControls().pause();
        } else {
            MediaControllerCompat.getMediaController(this).getTransportControls().play();
        }
    }

    /**
     * Both next buttons and a forward pager swipe end up sending this same transport command.
     */
    public void nextClick() {
        MediaControllerCompat.getMediaController(this).getTransportControls().skipToNext();
    }

    public void previousClick() {
        MediaControllerCompat.getMediaController(this).getTransportControls().skipToPrevious();
    }

    /**
     * The stored preference is the source of truth: it is flipped first, then the icon is updated
     * and the matching custom command is sent to the session.
     */
    public void shuffleClick() {
        if (Preferences.getInstance().loadShuffle(this)) {
            // shuffle all on, turn indicator off
            Preferences.getInstance().storeShuffle(this, false);
            imgShuffle.setAlpha(IN_ACTIVE_ICON_ALPHA);
            MediaControllerCompat.getMediaController(this).sendCommand(Constant.COMMAND_SHUFFLE_OFF, null, null);
        } else {
            // shuffle all off, turn indicator on
            Preferences.getInstance().storeShuffle(this, true);
            imgShuffle.setAlpha(ACTIVE_ICON_ALPHA);
            MediaControllerCompat.getMediaController(this).sendCommand(Constant.COMMAND_SHUFFLE_ON, null, null);
        }
    }

    /**
     * Cycles the stored mode from off to all, from all to one, and from one back to off. Each step
     * writes Preferences and sets the icon, and no command is sent to the controller here.
     */
    public void repeatClick() {
        switch (Preferences.getInstance().loadRepeat(this)) {
            case Constant.NO_REPEAT:
                // change to repeat all
                Preferences.getInstance().storeRepeat(this, Constant.REPEAT_ALL_SONG);

                // update image button
                imgRepeat.setImageResource(R.drawable.play_btn_repeat);
                imgRepeat.setAlpha(ACTIVE_ICON_ALPHA);
                break;
            case Constant.REPEAT_ALL_SONG:
                // change to repeat one
                Preferences.getInstance().storeRepeat(this, Constant.REPEAT_THIS_SONG);

                // update image button
                imgRepeat.setImageResource(R.drawable.play_btn_repeat_one);
                imgRepeat.setAlpha(ACTIVE_ICON_ALPHA);
                break;
            case Constant.REPEAT_THIS_SONG:
                // change to repeat off
                Preferences.getInstance().storeRepeat(this, Constant.NO_REPEAT);

                // update image button
                imgRepeat.setImageResource(R.drawable.play_btn_repeat);
                imgRepeat.setAlpha(IN_ACTIVE_ICON_ALPHA);
                break;
        }
    }

    /**
     * The View parameter suits an android:onClick layout attribute; the panel is expanded only
     * from the collapsed state, so clicks at other times do nothing.
     */
    public void miniPanelClick(View view) {
        if (slidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED) {
            slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        }
    }

    /**
     * Toggles the panel: expanded goes to collapsed, and any other state (collapsed, anchored,
     * even hidden) goes to expanded.
     */
    public void collapseClick() {
        if (slidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else {
            slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        }
    }

    public void showCurrentListClick() {
        startActivity(new Intent(this, QueueActivity.class));
    }

    /**
     * Shares the current song's file as an audio stream through the system chooser. Any exception
     * from building the URI or starting the chooser is only printed, so the action then does
     * nothing visible.
     */
    private void share() {
        Song activeSong = Preferences.getInstance().loadSongObject(this);
        if (activeSong == null) return;
        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("audio/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(activeSong.getPath())));
            startActivity(Intent.createChooser(shareIntent, "Share"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens album details from the stored song's album id and name, and does nothing when no song
     * is stored.
     */
    private void gotoAlbum() {
        final Song activeSong = Preferences.getInstance().loadSongObject(this);
        if (activeSong == null) return;
        Intent intent = new Intent(this, AlbumDetailActivity.class);
        intent.putExtra(Constant.ALBUM_ID_KEY, activeSong.getAlbumId());
        intent.putExtra(Constant.ALBUM_NAME_KEY, activeSong.getAlbumName());
        startActivity(intent);
    }

    /**
     * Opens artist details from the stored song's artist id and name, and does nothing when no
     * song is stored.
     */
    private void gotoArtist() {
        Song activeSong = Preferences.getInstance().loadSongObject(this);
        if (activeSong == null) return;
        Intent intent = new Intent(this, ArtistDetailActivity.class);
        intent.putExtra(Constant.ARTIST_ID_KEY, activeSong.getArtistId());
        intent.putExtra(Constant.ARTIST_NAME_KEY, activeSong.getArtistName());
        startActivity(intent);
    }

    /**
     * Adds the current song to a playlist the user picks from a dialog, or to a newly created one.
     */
    private void addSongToPlaylist() {
        final Song activeSong = Preferences.getInstance().loadSongObject(this);
        if (activeSong == null) return;
        final ArrayList<Playlist> playlistArrayList = ListHelper.getInstance().getPlayList(this, true);
        // first entry opens the "create new playlist" dialog
        playlistArrayList.add(0, new Playlist(-101L,
                getString(R.string.dg_create_new_playlist_item), 0));

        // Because the placeholder is inserted at index 0, the dialog index maps directly onto the
        // list. For example, a tap on the third row gives which = 2, and get(2) is the second real
        // playlist.
        DialogManager.showAddSongToPlaylistDialog(this, playlistArrayList, new MaterialDialog.ListCallback() {
            @Override
            public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                if (which == 0) {
                    DialogManager.showAddNewPlaylistDialog(PlaybackActivity.this, new MaterialDialog.InputCallback() {
                        @Override
                        public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                            // Creates a playlist with the entered name and adds the song to it.
                            long playlistId = PlaylistUtils.addNewPlaylist(PlaybackActivity.this, input.toString());
                            // An id of -1 from playlist creation skips adding the song, but the
                            // hook below is still called.
                            if (playlistId != -1)
                                PlaylistUtils.addSongToPlaylist(PlaybackActivity.this, activeSong.getSongId(), playlistId);
                            onAddSongToPlaylistInPlayback();
                        }
                    });
                } else {
                    PlaylistUtils.addSongToPlaylist(PlaybackActivity.this,
                            activeSong.getSongId(),
                            playlistArrayList.get(which).getPlaylistId());
                    onAddSongToPlaylistInPlayback();
                }
            }
        });
    }

    /**
     * Empty hook that subclasses can override; it runs after every add attempt from
     * addSongToPlaylist, whether or not the song was actually added.
     */
    protected void onAddSongToPlaylistInPlayback() {
    }

    /**
     * Does nothing when no song is stored; otherwise hands the stored song to SongUtils.
     */
    private void setAsRingtone() {
        Song song = Preferences.getInstance().loadSongObject(this);
        if (song == null) return;
        SongUtils.setAsRingtone(this, song);
    }

    /**
     * Maps user swipes on the album-art pager onto queue skips. The skip happens only while
     * isUserScroll is set.
     */
    private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            Log.d(TAG, "onPageSelected call");
            // Example: if activeSongIndex is 4, a swipe to page 5 sends skipToNext, a swipe to 3
            // sends skipToPrevious, and landing back on 4 sends nothing.
            if (isUserScroll) {
                Log.d(TAG, "play new song after onPageSelected call");
                // play new song
                if (activeSongIndex < position) {
                    // play next song
                    MediaControllerCompat.getMediaController(PlaybackActivity.this).getTransportControls().skipToNext();
                } else if (activeSongIndex > position) {
                    // play previous
                    MediaControllerCompat.getMediaController(PlaybackActivity.this).getTransportControls()
                            .skipToPrevious();
                }
            }

            // Recorded for every selection, including programmatic ones, so the next comparison
            // starts from the page actually shown.
            activeSongIndex = position;
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            Log.d(TAG, "onPageScrollStateChanged call: " + state);
            // Only dragging sets the flag. A smooth setCurrentItem starts in the settling state
            // and leaves it false, while a drag that settles onto a page stays true until idle.
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                isUserScroll = false;
            } else if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                isUserScroll = true;
            }
        }
    };

    /**
     * Cross-fades the two panels while sliding and hands taps to the one in front once the slide
     * ends.
     */
    private SlidingUpPanelLayout.PanelSlideListener panelSlideListener = new SlidingUpPanelLayout.PanelSlideListener() {
        @Override
        public void onPanelSlide(View panel, float slideOffset) {
            // slideOffset runs from 0 when collapsed to 1 when expanded. For example, 0.25 gives
            // the mini panel alpha 0.75 and the top panel 0.25.
            rlMiniPanel.setAlpha(1.0f - slideOffset);
            rlTopPanel.setAlpha(slideOffset);
        }

        @Override
        public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
            // The visible panel is brought to the front and made clickable, and the other stops
            // taking clicks, so taps do not reach the faded-out layer. Intermediate states change
            // neither.
            if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                rlTopPanel.bringToFront();
                rlTopPanel.setClickable(true);
                rlMiniPanel.setClickable(false);
            }
            if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                rlMiniPanel.bringToFront();
                rlTopPanel.setClickable(false);
                rlMiniPanel.setClickable(true);
            }
        }
    };

    /**
     * Initial sync after the controller connects: the queue comes first so the pager has pages
     * before metadataChanged selects one, and then the state starts the progress loop.
     */
    @Override
    protected void serviceConnected(MediaControllerCompat mediaController) {
        queueChanged(null);
        metadataChanged(mediaController.getMetadata());
        playbackStateChanged(mediaController.getPlaybackState());
    }

    /**
     * Null metadata means nothing is loaded, so the whole panel is hidden.
     */
    @Override
    protected void metadataChanged(MediaMetadataCompat metadata) {
        if (metadata == null) {
            Log.d(TAG, "Metadata is null");
            // turn panel off
            if (slidingUpPanelLayout.getPanelState() != SlidingUpPanelLayout.PanelState.HIDDEN) {
                slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
            }
            return;
        }

        Log.d(TAG, "Metadata changed");
        // turn panel on
        if (slidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.HIDDEN) {
            slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }

        // update active item in album art pager
        int currentPagerItem = pagerAlbumArt.getCurrentItem();
        // Moves the pager to the stored playing index with a smooth scroll. Because that scroll
        // never passes through dragging, onPageSelected does not send another skip.
        int activePlayingIndex = Preferences.getInstance().loadSongIndex(this);
        if (currentPagerItem != activePlayingIndex) {
            pagerAlbumArt.setCurrentItem(activePlayingIndex, true);
        }

        String title = metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE);
        String artist = metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE);

        // The duration is in milliseconds and becomes the max of both seek bars, so their progress
        // values are also milliseconds.
        int maxSongDuration = (int) metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);

        textTitle.setText(title);
        textTitleFull.setText(title);

        textArtist.setText(artist);
        textArtistFull.setText(artist);

        songProgressBarMini.setMax(maxSongDuration);
        songProgressBarFull.setMax(maxSongDuration);

        textDurationMax.setText(Utils.milliSecondsToTimer(maxSongDuration));

        String artUrl = metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI);

        int size = (int) getResources().getDimension(R.dimen.bottom_playback_image_size);
        // The signature is tied to the stored modified time, so Glide reuses cached art until that
        // time changes. Default art shows while loading and on failure.
        Glide.with(this)
                .loadFromMediaStore(Uri.parse(artUrl))
                .signature(new MediaStoreSignature("", Preferences.getInstance().loadTimeModified(this), 0))
                .error(R.drawable.default_art)
                .placeholder(R.drawable.default_art)
                .override(size, size)
                .centerCrop()
                .into(imgBottomPlaybackAlbumArt);
    }

    /**
     * Last non-null state from the session; it stays null until the first state arrives, and
     * playClick and setProgressBar do nothing until then.
     */
    private PlaybackStateCompat mLastPlaybackState;

    /**
     * Null states are ignored so the last known state stays in effect.
     */
    @Override
    protected void playbackStateChanged(PlaybackStateCompat state) {
        if (state == null) {
            Log.d(TAG, "State is null");
            return;
        }
        Log.d(TAG, "State changed");

        mLastPlaybackState = state;

        // The progress loop is started first for every state. For a state that is not playing, its
        // repeat is then cancelled below, so the bars show one fixed position.
        setProgressBar();
        if (mLastPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
            btnPlay.setImageResource(R.drawable.btn_paused);
            btnPlayFull.setImageResource(R.drawable.play_btn_paused);
        } else {
            btnPlay.setImageResource(R.drawable.btn_play);
            btnPlayFull.setImageResource(R.drawable.play_btn_play);
            handlerSongProgressBar.removeCallbacksAndMessages(null);
        }
    }

    /**
     * After the base handling, rebuilds the album-art pages from the stored id array, moves to the
     * stored index, and refreshes the shuffle icon, since the queue order can follow the shuffle
     * mode.
     */
    @Override
    protected void queueChanged(List<MediaSessionCompat.QueueItem> queue) {
        super.queueChanged(queue);
        albumArtAdapter.update();

        // update active item in album art pager
        if (pagerAlbumArt.getCurrentItem() != Preferences.getInstance().loadSongIndex(this)) {
            pagerAlbumArt.setCurrentItem(Preferences.getInstance().loadSongIndex(this), true);
        }

        // update shuffle mode button
        if (Preferences.getInstance().loadShuffle(this)) {
            imgShuffle.setAlpha(ACTIVE_ICON_ALPHA);
        } else {
            imgShuffle.setAlpha(IN_ACTIVE_ICON_ALPHA);
        }
    }

    /**
     * Extrapolates the playback position once a second between session updates. Old callbacks are
     * removed first so repeated calls never stack loops.
     */
    private void setProgressBar() {
        if (mLastPlaybackState == null) return;
        handlerSongProgressBar.removeCallbacksAndMessages(null);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each tick re-reads mLastPlaybackState, so a newer state stored by
                // playbackStateChanged is picked up by the running loop.
                long currentPosition = mLastPlaybackState.getPosition();
                if (mLastPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
                    // While playing, the position is the last reported one plus elapsed time times
                    // speed. For example, 30000 ms reported at elapsed time 100000, read at 102500
                    // with speed 1.0, gives 32500 ms.
                    int timeDelta = (int) (SystemClock.elapsedRealtime() -
                            mLastPlaybackState.getLastPositionUpdateTime());
                    currentPosition += timeDelta * mLastPlaybackState.getPlaybackSpeed();

                } else if (mLastPlaybackState.getState() == PlaybackStateCompat.STATE_ERROR) {
                    // The error state resets the bars to the start; paused and other states keep
                    // the reported position.
                    currentPosition = 0;
                }
                songProgressBarMini.setProgress((int) currentPosition);
                songProgressBarFull.setProgress((int) currentPosition);

                textDurationNow.setText(Utils.milliSecondsToTimer((int) currentPosition));

                // Re-posts itself every second until its callbacks are removed on stop, on a state
                // that is not playing, or by the next setProgressBar call.
                handlerSongProgressBar.postDelayed(this, 1000);
            }
        });
    }

    /**
     * factory fragment
     * usage: create instance of fragment
     */
    public static class AlbumArtFragment extends Fragment {
        /**
         * Id of the song whose art this page shows; it is read from the fragment arguments on each
         * creation.
         */
        private long songId;

        /**
         * The id is stored in the argument Bundle, so it survives when the fragment manager
         * recreates the fragment.
         */
        static AlbumArtFragment init(long songId) {
            AlbumArtFragment fragment = new AlbumArtFragment();
            Bundle args = new Bundle();
            args.putLong(Constant.SONG_ID_KEY, songId);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Falls back to song id 1 when the fragment has no arguments.
            songId = getArguments() != null ? getArguments().getLong(Constant.SONG_ID_KEY) : 1;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Inflate the layout containing the album art image.
            View v = inflater.inflate(R.layout.pager_album_art, container, false);
            ImageView imageView = v.findViewById(R.id.imgPagerAlbumArt);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The page fills the pager, so the art is loaded at the pager's measured size.
            imageView.measure(View.MeasureSpec.makeMeasureSpec(container.getMeasuredWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(container.getMeasuredHeight(), View.MeasureSpec.EXACTLY));
            // These are the container's measured sizes, used as Glide's override size so the
            // loaded bitmap matches the page.
            int width = imageView.getMeasuredWidth();
            int height = imageView.getMeasuredHeight();
            Log.d("AlbumArtFragment", "Width: " + width + ", Height: " + height);
            Glide.with(getActivity())
                    .loadFromMediaStore(MusicPlayerUtils.getAlbumArtUriFromSongId(getActivity(), songId))
                    .signature(new MediaStoreSignature("", Preferences.getInstance().loadTimeModified(getActivity()), 0))
                    .override(width, height)
                    .dontAnimate()
                    .centerCrop()
                    .placeholder(R.drawable.default_art)
                    .into(imageView);
            return v;
        }
    }

    /**
     * Builds one art fragment per id in the stored song id array; the pager stays empty until
     * update() has loaded the array.
     */
    private static class AlbumArtAdapter extends FragmentStatePagerAdapter {
        private long[] songIdArray;
        private Context context;

        private AlbumArtAdapter(Context context, FragmentManager fragmentManager) {
            super(fragmentManager);
            this.context = context;
        }

        @Override
        public int getCount() {
            // Before the first update() the array is null, so the pager shows no pages.
            if (songIdArray == null) return 0;
            return songIdArray.length;
        }

        @Override
        public Fragment getItem(int position) {
            // position indexes the array loaded by the last update(); a fresh fragment is built
            // for each request.
            return AlbumArtFragment.init(songIdArray[position]);
        }

        /**
         * Reloads the song id array from Preferences and tells the pager to rebuild.
         */
        public void update() {
            songIdArray = Preferences.getInstance().loadCurrentSongIdArray(context);
            notifyDataSetChanged();
        }

        @Override
        public int getItemPosition(Object object) {
            // Every existing page is reported as gone, so each notifyDataSetChanged recreates all
            // pages, and a reordered queue shows the right art at every position.
            return POSITION_NONE;
        }
    }
}
