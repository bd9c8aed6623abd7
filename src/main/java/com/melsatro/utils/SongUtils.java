/*
 * Acts on one Song through MediaStore: it either sets the song as the default phone ringtone, or
 * removes its media row and then its file from disk.
 */
package com.melsatro.utils;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.melsatro.R;
import com.melsatro.model.Song;

import java.io.File;

public class SongUtils {

    public static void setAsRingtone(Context context, Song currentSong) {
        // From API 23, changing the system ringtone needs the user's write-settings grant; without
        // it the app's grant screen opens and the method returns, so nothing is set until it is
        // called again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(context)) {
            Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            settingsIntent.setData(Uri.parse("package:" + context.getPackageName()));
            // Needed because the passed context need not be an activity.
            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(settingsIntent);
            return;
        }
        String songPath = currentSong.getPath();
        File songFile = new File(songPath);
        Log.d("Utils", "Song path: " + songFile);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, songFile.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, currentSong.getTitle());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
        String strSongId = String.valueOf(currentSong.getSongId());
        // Flags the existing media row with this song's id as a ringtone; the id is passed as a
        // bound selection argument.
        context.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values, MediaStore.MediaColumns._ID + " = ?", new String[] { strSongId });
        // Builds the content URI for that same row, which is what the system then stores as the
        // default ringtone.
        Uri ringtoneUri = Uri.parse(String.format("content://media/external/audio/media/%1$s", strSongId));
        Log.d("Utils", "New uri: " + ringtoneUri);
        RingtoneManager.setActualDefaultRingtoneUri(context.getApplicationContext(), RingtoneManager.TYPE_RINGTONE, ringtoneUri);
        Toast.makeText(context, context.getString(R.string.set_song_as_ringtone_success_message, currentSong.getTitle()), Toast.LENGTH_SHORT).show();
    }

    public static void deleteSong(Context context, Song currentSong) {
        Uri songUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, currentSong.getSongId());
        String songPath = currentSong.getPath();
        Log.d("Utils", "song path: " + songPath);
        context.getContentResolver().delete(songUri, null, null);
        File songFile = new File(songPath);
        try {
            // The media row is already deleted by this point; a failed or refused file deletion is
            // only logged, so the file can remain on disk with no index entry.
            if (!songFile.delete()) {
                Log.e("Utils", "Failed to delete file " + songPath);
            }
        } catch (SecurityException e) {
            Log.e("Utils", e.toString());
        }
    }
}
