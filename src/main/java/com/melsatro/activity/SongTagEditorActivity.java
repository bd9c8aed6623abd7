/*
 * Edits the title, album, artist, genre, track and year tags of one audio file using jaudiotagger,
 * with the file path taken from an intent extra. onCreate reads the file and its tag, adding an
 * empty ID3v2.3 tag when there is none, keeps the original values in fields, and fills the edit
 * boxes. The menu's check action calls save. Save skips writing when nothing changed; otherwise it
 * sets the fields, commits the file, asks the media scanner to rescan it, and finishes. If reading
 * fails, audioFile or tag is left null, and save then only shows an error and closes.
 */
package com.melsatro.activity;

import android.app.ProgressDialog;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.melsatro.Constant;
import com.melsatro.GlobalVariable;
import com.melsatro.R;
import com.melsatro.abstract_class.BaseActivity;
import com.melsatro.utils.StringUtils;

import java.io.File;
import java.io.IOException;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.FieldDataInvalidException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;
import org.jaudiotagger.tag.id3.ID3v23Tag;

public class SongTagEditorActivity extends BaseActivity {
    private EditText editTextTitle;
    private EditText editTextAlbum;
    private EditText editTextArtist;
    private EditText editTextGenre;
    private EditText editTextTrack;
    private EditText editTextYear;
    /**
     * This path is used both to open the file and as the single entry passed to the media scanner
     * after a write.
     */
    private String songPath;
    private AudioFile audioFile;
    private Tag tag;
    /**
     * These fields hold the tag values read at load time, and save compares the edit boxes against
     * them to detect changes.
     */
    private String title;
    private String album;
    private String artist;
    private String genre;
    private String track;
    private String year;

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_song_tag_editor);
        editTextTitle = findViewById(R.id.editTextTitle);
        editTextAlbum = findViewById(R.id.editTextAlbum);
        editTextArtist = findViewById(R.id.editTextArtist);
        editTextGenre = findViewById(R.id.editTextGenre);
        editTextTrack = findViewById(R.id.editTextTrack);
        editTextYear = findViewById(R.id.editTextYear);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        songPath = getIntent().getStringExtra(Constant.SONG_PATH_KEY);
        File file = new File(songPath);
        try {
            audioFile = AudioFileIO.read(file);
            tag = audioFile.getTag();
            // A file with no tag gets a new ID3v23Tag. The tag is then fetched from the audio
            // file, so later setField calls change the tag that commit writes.
            if (tag == null) {
                audioFile.setTag(new ID3v23Tag());
                tag = audioFile.getTag();
            }
            // getFirst returns the first value stored for each field.
            title = tag.getFirst(FieldKey.TITLE);
            album = tag.getFirst(FieldKey.ALBUM);
            artist = tag.getFirst(FieldKey.ARTIST);
            genre = tag.getFirst(FieldKey.GENRE);
            track = tag.getFirst(FieldKey.TRACK);
            year = tag.getFirst(FieldKey.YEAR);
        } catch (CannotReadException | IOException | ReadOnlyFileException | TagException | InvalidAudioFrameException e) {
            e.printStackTrace();
        }

        // set default text from original tag.
        editTextTitle.setText(title);
        editTextAlbum.setText(album);
        editTextArtist.setText(artist);
        editTextGenre.setText(genre);
        editTextTrack.setText(track);
        editTextYear.setText(year);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.logEvent(this.getClass().getSimpleName(), null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.tag_editor_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Home closes the screen without saving, and the check action saves.
        switch (id) {
            case android.R.id.home:
                finish();
                return true;

            case R.id.action_check:
                save();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void save() {
        // The dialog cannot be cancelled, so the user cannot leave during the write. Every exit
        // path below dismisses it.
        final ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.et_saving_progress));
        pd.setCancelable(false);
        pd.show();

        // Both are non-null only when reading in onCreate succeeded.
        if (tag != null && audioFile != null) {
            // check if nothing change, it not need to write
            if (editTextTitle.getText().toString().equals(title)
                    && editTextAlbum.getText().toString().equals(album)
                    && editTextArtist.getText().toString().equals(artist)
                    && editTextGenre.getText().toString().equals(genre)
                    && editTextYear.getText().toString().equals(year)
                    && editTextTrack.getText().toString().equals(track)) {
                Toast.makeText(this, getString(R.string.et_no_song_update_message), Toast.LENGTH_LONG).show();
                pd.dismiss();
                finish();
                return;
            }

            try {
                tag.setField(FieldKey.TITLE, editTextTitle.getText().toString());
                tag.setField(FieldKey.ALBUM, editTextAlbum.getText().toString());
                tag.setField(FieldKey.ARTIST, editTextArtist.getText().toString());
                tag.setField(FieldKey.GENRE, editTextGenre.getText().toString());
                tag.setField(FieldKey.YEAR, editTextYear.getText().toString());
                // An empty track box, or text that StringUtils.isNumber rejects, is written as
                // "0".
                if (!StringUtils.isEmptyString(editTextTrack.getText().toString())) {
                    if (!StringUtils.isNumber(editTextTrack.getText().toString())) {
                        tag.setField(FieldKey.TRACK, "0");
                    } else {
                        tag.setField(FieldKey.TRACK, editTextTrack.getText().toString());
                    }
                } else {
                    tag.setField(FieldKey.TRACK, "0");
                }
            } catch (FieldDataInvalidException e) {
                e.printStackTrace();
                Toast.makeText(this, getString(R.string.et_write_tag_error_message), Toast.LENGTH_LONG).show();
                pd.dismiss();
                finish();
                return;
            }

            try {
                // commit writes the changed tag to the file on disk. If the write fails, the user
                // gets the same error message, and the screen closes.
                audioFile.commit();
            } catch (CannotWriteException e) {
                e.printStackTrace();
                Toast.makeText(this, getString(R.string.et_write_tag_error_message), Toast.LENGTH_LONG).show();
                pd.dismiss();
                finish();
                return;
            }

            // Tell the media scanner about the updated file so that the
            // new tags are picked up.
            MediaScannerConnection.scanFile(this, new String[]{songPath}, null, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    Log.d("Scan", "Finished scanning " + path);

                    SongTagEditorActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Show the tag updated message.
                            String message = SongTagEditorActivity.this.getResources().getQuantityString(R.plurals.et_song_tag_updated_message, 1, 1);
                            Toast.makeText(SongTagEditorActivity.this.getApplicationContext(), message, Toast.LENGTH_LONG).show();
                            pd.dismiss();
                        }
                    });
                    // The global flag asks other lists to reload the updated tags. finish is
                    // called from the callback itself, without waiting for the posted runnable.
                    GlobalVariable.isShouldRefreshAllList = true;
                    SongTagEditorActivity.this.finish();
                }
            });

        } else {
            // Reached when reading failed in onCreate, so there is no tag to write.
            Toast.makeText(this, getString(R.string.et_write_tag_error_message), Toast.LENGTH_LONG).show();
            pd.dismiss();
            finish();
        }
    }
}
