/*
 * Reads the device's audio library from Android MediaStore and turns cursor rows into Album,
 * Artist, Genre, Folder, Playlist and Song lists. A query method builds a content URI, a
 * projection and a selection, queries through the context's ContentResolver, copies each row into
 * a model object, and closes the cursor before returning. Several list methods then sort in memory
 * by a mode read from SortPreferences, and reverse the list when the stored sort type is 2.
 * Private helpers run extra count queries per genre, folder or playlist, and a shared time-window
 * selection backs a synthetic recently-added playlist. The class holds one lazily created instance
 * and no other state.
 */
package com.melsatro.helper;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Audio.Albums;
import android.provider.MediaStore.Audio.ArtistColumns;
import android.provider.MediaStore.Audio.Genres;
import android.provider.MediaStore.Audio.Media;
import android.provider.MediaStore.Audio.Playlists;

import com.melsatro.Constant;
import com.melsatro.R;
import com.melsatro.model.Album;
import com.melsatro.model.Artist;
import com.melsatro.model.Folder;
import com.melsatro.model.Genre;
import com.melsatro.model.Playlist;
import com.melsatro.model.Song;
import com.melsatro.preferences.SortPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Apart from the shared instance, it holds no fields, so every result depends only on the Context
 * argument, the MediaStore contents and the stored sort preferences at call time.
 */
public class ListHelper {
	/**
	 * Null until the first getInstance call; after that it is set and never cleared.
	 */
	private static ListHelper instance;

	private ListHelper() {

	}

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static ListHelper getInstance() {
		if (instance == null) {
			instance = new ListHelper();
		}
		return instance;
	}

	/*
	 * get all album list
	 */
	public ArrayList<Album> getAlbumList(Context context) {
		// When the storage permission check fails, it returns an empty list rather than null, so
		// callers can iterate the result without a null check.
		ArrayList<Album> albumList = new ArrayList<Album>();
		if (!PermissionHelper.isHasWriteExternalStorage(context)) {
			return albumList;
		}
		// the Mediastore Album table
		Uri mediaStoreAlbumUri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
		// The trailing numbers mark projection positions, but each row is read through
		// getColumnIndex by name, so reordering this array does not change what is read.
		String[] projection = { Albums._ID, // 0
				Albums.ALBUM, // 1
				Albums.ARTIST, // 2
				Albums.NUMBER_OF_SONGS // 3
		};
		// No selection and no sort order are passed, so every album row comes back and the order
		// is set by the in-memory sort below.
		Cursor cursor = context.getContentResolver().query(mediaStoreAlbumUri,
				projection, null, null, null);

		if (cursor != null) {
			// moveToFirst returns false for an empty result, which skips the do-while entirely;
			// without it, the first getLong would run on an invalid cursor position.
			if (cursor.moveToFirst()) {
				do {
					long id = cursor.getLong(cursor.getColumnIndex(Albums._ID));
					String name = cursor.getString(cursor
							.getColumnIndex(Albums.ALBUM));
					String artist = cursor.getString(cursor
							.getColumnIndex(Albums.ARTIST));
					// The song count is read as a string and parsed, so a value that is not a
					// decimal integer, including null, makes Integer.parseInt throw
					// NumberFormatException out of this method.
					int numberOfSong = Integer.parseInt(cursor
							.getString(cursor
									.getColumnIndex(Albums.NUMBER_OF_SONGS)));
					Album album = new Album(id, name, artist, numberOfSong);
					albumList.add(album);
				} while (cursor.moveToNext());
			}
		}

		// Sorting runs only when rows were read, so an empty library never touches the sort
		// preferences.
		if (albumList.size() > 0) {
			// Mode 0 sorts by album name, 1 by artist name and 2 by song count, and any other
			// stored value falls back to album name. The value is final so that the anonymous
			// comparator can capture it.
			final int sortMode = SortPreferences.getInstance()
					.getAlbumSort(context);
			Collections.sort(albumList, new Comparator<Album>() {
				@Override
				public int compare(Album lhs, Album rhs) {
					switch (sortMode) {
					case 0:
						// String.compareTo is case-sensitive and compares UTF-16 code units, so
						// "Zoo" sorts before "apple" because 'Z' (90) is less than 'a' (97).
						return lhs.getAlbumName().compareTo(rhs.getAlbumName());
					case 1:
						return lhs.getArtistName().compareTo(
								rhs.getArtistName());
					case 2:
						// The subtraction gives ascending order. For 12 songs against 9 the result
						// is 3, so the 12-song album sorts after the 9-song one.
						return lhs.getNumberOfSong() - rhs.getNumberOfSong();
					default:
						return lhs.getAlbumName().compareTo(rhs.getAlbumName());
					}
				}
			});
			// sort type 2 means descending
			if (SortPreferences.getInstance().getAlbumSortType(context) == 2) {
				Collections.reverse(albumList);

			}
		}

		// The cursor is closed only after every row has been copied into an Album, and the
		// returned list keeps no reference to it.
		if (cursor != null) {
			cursor.close();
		}
		return albumList;
	}

	/*
	 * get all artist list
	 */
	public ArrayList<Artist> getArtistList(Context context) {
		ArrayList<Artist> artistList = new ArrayList<Artist>();
		if (!PermissionHelper.isHasWriteExternalStorage(context)) {
			return artistList;
		}
		Uri mediaStoreArtistUri = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
		// The track and album counts come straight from MediaStore's artist table, so no
		// per-artist count query is needed.
		String[] projection = { MediaStore.Audio.Artists._ID, // 0
				ArtistColumns.ARTIST, // 1
				ArtistColumns.NUMBER_OF_TRACKS, // 2
				ArtistColumns.NUMBER_OF_ALBUMS // 3
		};
		// The query is unordered, and the final order comes only from the in-memory sort.
		Cursor cursor = context.getContentResolver().query(mediaStoreArtistUri,
				projection, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					long id = cursor.getLong(cursor
							.getColumnIndex(MediaStore.Audio.Artists._ID));
					String name = cursor.getString(cursor
							.getColumnIndex(ArtistColumns.ARTIST));
					int noTrack = cursor
							.getInt(cursor
									.getColumnIndex(ArtistColumns.NUMBER_OF_TRACKS));
					int noAlbums = cursor.getInt(cursor
							.getColumnIndex(ArtistColumns.NUMBER_OF_ALBUMS));
					Artist artist = new Artist(id, name, noTrack, noAlbums);
					artistList.add(artist);
				} while (cursor.moveToNext());
			}
		}

		if (artistList.size() > 0) {
			// Mode 0 sorts by artist name and mode 1 by track count. Every other value, including
			// 2, falls back to name, so the album count read above never affects the order.
			final int sortMode = SortPreferences.getInstance()
					.getArtistSort(context);
			Collections.sort(artistList, new Comparator<Artist>() {
				@Override
				public int compare(Artist lhs, Artist rhs) {
					switch (sortMode) {
					case 0:
						return lhs.getArtistName().compareTo(rhs.getArtistName());
					case 1:
						// For 30 tracks against 45 the difference is -15, so the 30-track artist
						// comes first before any reversal.
						return lhs.getNumberOfTrack()
								- rhs.getNumberOfTrack();
					default:
						return lhs.getArtistName().compareTo(rhs.getArtistName());
					}
				}
			});
			// Sort type 2 reverses the ascending result to give descending order, as for albums.
			if (SortPreferences.getInstance().getArtistSortType(context) == 2) {
				Collections.reverse(artistList);
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return artistList;
	}

	/*
	 * get all genres list
	 */
	public ArrayList<Genre> getGenresList(Context context) {
		ArrayList<Genre> genresList = new ArrayList<Genre>();
		if (!PermissionHelper.isHasWriteExternalStorage(context)) {
			return genresList;
		}
		Uri mediaStoreGenresUri = MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI;
		String[] projection = { Genres._ID,
				Genres.NAME };
		// Genres are ordered by name in SQL, and no in-memory sort or preference is applied to
		// them.
		Cursor cursor = context.getContentResolver().query(mediaStoreGenresUri,
				projection, null, null, Genres.NAME + " ASC");

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					long id = cursor.getLong(cursor
							.getColumnIndex(Genres._ID));
					String name = cursor.getString(cursor
							.getColumnIndex(Genres.NAME));
					// This runs one extra member query for each genre row, so the cost grows with
					// the number of genres.
					int noOfSong = countSongInGenres(context, id);
					// Genres with no music members are left out. In a do-while loop, continue
					// jumps to the moveToNext condition, so the cursor still advances and the loop
					// cannot stay on the same row.
					if (noOfSong == 0) {
						continue;
					}
					Genre genres = new Genre(id, name, noOfSong);
					genresList.add(genres);
				} while (cursor.moveToNext());
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return genresList;
	}

	/*
	 * get all folder list
	 */
	public ArrayList<Folder> getFolderList(Context context) {
		ArrayList<Folder> folderList = new ArrayList<Folder>();
		if (!PermissionHelper.isHasWriteExternalStorage(context)) {
			return folderList;
		}
		// Folders are derived from the paths of all music files rather than queried from
		// MediaStore, and this call also returns an empty list when the permission check fails.
		ArrayList<String> songPathList = getAllSongPath(context);
		if (songPathList != null && songPathList.size() > 0) {
			// Each path yields the folder that directly contains the file. A folder already in
			// folderList is not added again, so the result has one entry per distinct containing
			// folder.
			for (int j = 0; j < songPathList.size(); j++) {
				boolean isExist = false;
				String path = songPathList.get(j);

				// String.split keeps the leading empty string of an absolute path. For
				// "/storage/emulated/0/Music/a.mp3" the pieces are "", "storage", "emulated", "0",
				// "Music" and "a.mp3", so countSlash is 6 and nameOfRootFolder is piece 4,
				// "Music".
				String[] splitPath = path.split("/");
				int countSlash = splitPath.length;
				String nameOfRootFolder = "";
				if (countSlash > 1) {
					nameOfRootFolder = path.split("/")[countSlash - 2];
				} else {
					// A path with no slash splits into a single piece, so the folder name becomes
					// the whole path and the parent path becomes that same string plus a slash.
					nameOfRootFolder = path.split("/")[0];
				}
				String parentFolderPath = "";
				if (countSlash > 1) {
					// This joins pieces 0 to countSlash-3, each followed by a slash. For the
					// example, the parent path grows as "/", "/storage/", "/storage/emulated/" and
					// finally "/storage/emulated/0/".
					for (int i = 0; i < countSlash - 2; i++) {
						parentFolderPath = parentFolderPath
								+ path.split("/")[i] + "/";
					}
				} else {
					parentFolderPath = path.split("/")[0] + "/";
				}

				// Duplicates are found by comparing parent path plus name
				// ("/storage/emulated/0/Music" in the example) against each folder found so far,
				// which is a linear scan for every song path.
				for (int k = 0; k < folderList.size(); k++) {
					if ((folderList.get(k).getRootFolderPath()
							+ folderList.get(k).getRootFolderName())
							.equals(parentFolderPath + nameOfRootFolder)) {
						isExist = true;
						break;
					}
				}
				if (!isExist) {
					// The count is given the full folder path without a trailing slash, which is
					// the form the LIKE patterns in countSongInFolder expect, and it costs one
					// query per new folder.
					int songInFolder = countSongInFolder(context,
							parentFolderPath + nameOfRootFolder);
					Folder folder = new Folder(nameOfRootFolder,
							parentFolderPath, songInFolder);
					folderList.add(folder);
				}
			}
		}
		// Folders are sorted by folder name ascending and case-sensitively, without consulting any
		// sort preference. Folders with the same name under different parents keep their discovery
		// order, because the sort is stable.
		Collections.sort(folderList, new Comparator<Folder>() {
			@Override
			public int compare(Folder lhs, Folder rhs) {
				return lhs.getRootFolderName().compareTo(rhs.getRootFolderName());
			}
		});
		return folderList;
	}

	/*
	 * get all playlist list
	 */
	public ArrayList<Playlist> getPlayList(Context context, boolean isRemoveAutoPlaylist) {
		ArrayList<Playlist> playList = new ArrayList<Playlist>();
		if (!PermissionHelper.isHasWriteExternalStorage(context)) {
			return playList;
		}
		// When isRemoveAutoPlaylist is false, a synthetic recently-added entry with
		// Constant.RECENTLY_ADDED_PLAYLIST_ID is placed first, ahead of the MediaStore playlists.
		// getSongInPlaylist recognises that id and sends it to the date-based query.
		if (!isRemoveAutoPlaylist) {
			playList.add(new Playlist(Constant.RECENTLY_ADDED_PLAYLIST_ID, context
					.getString(R.string.recently_added_playlist),
					countSongInRecentlyAddedPlaylist(context)));
		}
		Uri mediaStorePlaylistUri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
		String[] projection = { Playlists._ID, // 0
				Playlists.NAME // 1
		};
		// MediaStore playlists are ordered by name in SQL and are not sorted again in memory.
		Cursor cursor = context.getContentResolver().query(
				mediaStorePlaylistUri, projection, null, null,
				Playlists.NAME + " ASC");
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					long id = cursor.getLong(cursor
							.getColumnIndex(Playlists._ID));
					String name = cursor.getString(cursor
							.getColumnIndex(Playlists.NAME));

					// This is one members query per playlist, and only music rows are counted. A
					// playlist with no music still appears with a count of 0, unlike genres, which
					// are dropped when empty.
					int numberOfSong = countSongInPlaylist(context, id);
					Playlist playlist = new Playlist(id, name, numberOfSong);
					playList.add(playlist);
				} while (cursor.moveToNext());
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return playList;
	}

	/*
	 * get album list of 1 artist
	 */
	public ArrayList<Album> getAlbumInArtist(Context context, long artistId) {
		ArrayList<Album> albumList = new ArrayList<Album>();
		if (!PermissionHelper.isHasWriteExternalStorage(context)) {
			return albumList;
		}
		// the Mediastore Album table
		Uri mediaStoreAlbumUri = MediaStore.Audio.Artists.Albums
				.getContentUri("external", artistId);
		// The same album columns are read as in getAlbumList, but through the per-artist albums
		// URI built from artistId.
		String[] projection = { Albums._ID,
				Albums.ALBUM,
				Albums.ARTIST,
				Albums.NUMBER_OF_SONGS
		};
		// Rows are ordered by album name in SQL, and the album sort preference used by
		// getAlbumList is not applied here.
		Cursor cursor = context.getContentResolver().query(mediaStoreAlbumUri,
				projection, null, null, Albums.ALBUM + " ASC");

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					long id = cursor.getLong(cursor.getColumnIndex(Albums._ID));
					String name = cursor.getString(cursor
							.getColumnIndex(Albums.ALBUM));
					String artist = cursor.getString(cursor
							.getColumnIndex(Albums.ARTIST));
					// The song count is parsed the same way as in getAlbumList, so a non-numeric
					// value throws the same NumberFormatException.
					int numberOfSong = Integer.parseInt(cursor
							.getString(cursor
									.getColumnIndex(Albums.NUMBER_OF_SONGS)));
					Album album = new Album(id, name, artist, numberOfSong);
					albumList.add(album);
				} while (cursor.moveToNext());
			}
		}

		if (cursor != null) {
			cursor.close();
		}
		return albumList;
	}

	/**
	 * Looks up the MediaStore row whose DATA column equals path exactly. It returns null when the
	 * permission check fails or when no row matches.
	 */
	public Song getSongFromPath(Context context, String path) {
		if (!PermissionHelper.isHasWriteExternalStorage(context)) {
			return null;
		}
		Song song = null;
		// The path is bound to the ? placeholder rather than concatenated, so its characters are
		// not parsed as SQL.
		String[] selectionArgs = { path };
		Uri mediaStoreSongUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		String selection = MediaStore.Audio.Media.DATA + "=?";
		// A null projection requests every column, although only seven are read below.
		Cursor cursor = context.getContentResolver().query(mediaStoreSongUri,
				null, selection, selectionArgs, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int titleColumn = cursor.getColumnIndex(Audio.Media.TITLE);
				int idColumn = cursor.getColumnIndex(Audio.Media._ID);
				int artistIdColumn = cursor
						.getColumnIndex(Audio.Media.ARTIST_ID);
				int artistColumn = cursor.getColumnIndex(Audio.Media.ARTIST);
				int albumIdColumn = cursor.getColumnIndex(Audio.Media.ALBUM_ID);
				int albumColumn = cursor.getColumnIndex(Audio.Media.ALBUM);
				int durationColumn = cursor
						.getColumnIndex(Audio.Media.DURATION);

				// If several rows share the path, each pass overwrites song, so the last row read
				// is the one returned.
				do {
					long thisId = cursor.getLong(idColumn);
					String thisTitle = cursor.getString(titleColumn);
					long thisArtistId = cursor.getLong(artistIdColumn);
					String thisArtist = cursor.getString(artistColumn);
					long thisAlbumId = cursor.getLong(albumIdColumn);
					String thisAlbum = cursor.getString(albumColumn);
					int thisDuration = cursor.getInt(durationColumn);
					// The Song stores the path argument rather than the DATA column, and the
					// selection makes the two equal.
					song = new Song(thisId, thisTitle, thisArtistId,
							thisArtist, thisAlbumId, thisAlbum, thisDuration,
							path);
				} while (cursor.moveToNext());
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return song;
	}

	/*
	 * get all song list
	 */
	public ArrayList<Song> getAllSongList(Context context) {
		ArrayList<Song> songList = new ArrayList<Song>();
		if (!PermissionHelper.isHasWriteExternalStorage(context)) {
			return songList;
		}
		Uri mediaStoreSongUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		String[] projection = { Media.TITLE, Media._ID, Media.ARTIST_ID,
				Media.ARTIST, Media.ALBUM_ID, Media.ALBUM, Media.DURATION,
				Media.DATA };
		// The IS_MUSIC != 0 selection leaves out audio rows that MediaStore does not flag as
		// music.
		Cursor cursor = context.getContentResolver().query(mediaStoreSongUri,
				projection, Audio.Media.IS_MUSIC + " != 0", null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				// Column indexes are looked up once before the loop, not once per row as in the
				// album and artist readers.
				int titleColumn = cursor.getColumnIndex(Audio.Media.TITLE);
				int idColumn = cursor.getColumnIndex(Audio.Media._ID);
				int artistIdColumn = cursor
						.getColumnIndex(Audio.Media.ARTIST_ID);
				int artistColumn = cursor.getColumnIndex(Audio.Media.ARTIST);
				int albumIdColumn = cursor.getColumnIndex(Audio.Media.ALBUM_ID);
				int albumColumn = cursor.getColumnIndex(Audio.Media.ALBUM);
				int durationColumn = cursor
						.getColumnIndex(Audio.Media.DURATION);
				int dataColumn = cursor.getColumnIndex(Audio.Media.DATA);

				do {
					long thisId = cursor.getLong(idColumn);
					String thisTitle = cursor.getString(titleColumn);
					long thisArtistId = cursor.getLong(artistIdColumn);
					String thisArtist = cursor.getString(artistColumn);
					long thisAlbumId = cursor.getLong(albumIdColumn);
					String thisAlbum = cursor.getString(albumColumn);
					int thisDuration = cursor.getInt(durationColumn);
					String thisPath = cursor.getString(dataColumn);
					Song song = new Song(thisId, thisTitle, thisArtistId,
							thisArtist, thisAlbumId, thisAlbum, thisDuration,
							thisPath);
					songList.add(song);
				} while (cursor.moveToNext());
			}
		}

		if (songList.size() > 0) {
			// Mode 0 sorts by title, 1 by artist name and 2 by duration, and any other value falls
			// back to title.
			final int sortMode = SortPreferences.getInstance()
					.getSongSort(context);
			Collections.sort(songList, new Comparator<Song>() {
				@Override
				public int compare(Song lhs, Song rhs) {
					switch (sortMode) {
					case 0:
						return lhs.getTitle().compareTo(rhs.getTitle());
					case 1:
						return lhs.getArtistName().compareTo(
								rhs.getArtistName());
					case 2:
						// Durations are compared by subtraction. For 180000 against 240000 the
						// result is -60000, so the shorter song sorts first.
						return lhs.getDuration() - rhs.getDuration();
					default:
						return lhs.getTitle().compareTo(rhs.getTitle());
					}
				}
			});
			// Sort type 2 reverses the ascending result to give descending order.
			if (SortPreferences.getInstance().getSongSortType(context) == 2) {
				Collections.reverse(songList);
			}
		}

		if (cursor != null) {
			cursor.close();
		}
		return songList;
	}

	public ArrayList<Song> getSongInAlbum(Context context, long albumId) {
		ArrayList<Song> songList = new ArrayList<Song>();
		String selection = Audio.Media.IS_MUSIC + " != 0";
		// An albumId of 0 or less adds no album filter, so the method then returns every music
		// track, sorted by the in-album preference.
		if (albumId > 0) {
			// The id is a long, so concatenation puts only digits into the SQL. An albumId of 42
			// gives "is_music != 0 and album_id = 42".
			selection += " and " + Audio.Media.ALBUM_ID + " = " + albumId;
		}
		Uri mediaStoreSongUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		String[] projection = { Media.TITLE, Media._ID, Media.ARTIST_ID,
				Media.ARTIST, Media.ALBUM_ID, Media.ALBUM, Media.DURATION,
				Media.DATA };
		Cursor cursor = context.getContentResolver().query(mediaStoreSongUri,
				projection, selection, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int titleColumn = cursor.getColumnIndex(Audio.Media.TITLE);
				int idColumn = cursor.getColumnIndex(Audio.Media._ID);
				int artistIdColumn = cursor
						.getColumnIndex(Audio.Media.ARTIST_ID);
				int artistColumn = cursor.getColumnIndex(Audio.Media.ARTIST);
				int albumIdColumn = cursor.getColumnIndex(Audio.Media.ALBUM_ID);
				int albumColumn = cursor.getColumnIndex(Audio.Media.ALBUM);
				int durationColumn = cursor
						.getColumnIndex(Audio.Media.DURATION);
				int dataColumn = cursor.getColumnIndex(Audio.Media.DATA);

				do {
					long thisId = cursor.getLong(idColumn);
					String thisTitle = cursor.getString(titleColumn);
					long thisArtistId = cursor.getLong(artistIdColumn);
					String thisArtist = cursor.getString(artistColumn);
					long thisAlbumId = cursor.getLong(albumIdColumn);
					String thisAlbum = cursor.getString(albumColumn);
					int thisDuration = cursor.getInt(durationColumn);
					String thisPath = cursor.getString(dataColumn);
					Song song = new Song(thisId, thisTitle, thisArtistId,
							thisArtist, thisAlbumId, thisAlbum, thisDuration,
							thisPath);
					songList.add(song);
				} while (cursor.moveToNext());
			}
		}

		if (songList.size() > 0) {
			// This reads the in-album sort keys, which are separate from the all-songs keys, with
			// the same mode meanings: 0 for title, 1 for artist and 2 for duration.
			final int sortMode = SortPreferences.getInstance()
					.getSongInAlbumSort(context);
			Collections.sort(songList, new Comparator<Song>() {
				@Override
				public int compare(Song lhs, Song rhs) {
					switch (sortMode) {
					case 0:
						return lhs.getTitle().compareTo(rhs.getTitle());
					case 1:
						return lhs.getArtistName().compareTo(
								rhs.getArtistName());
					case 2:
						return lhs.getDuration() - rhs.getDuration();
					default:
						return lhs.getTitle().compareTo(rhs.getTitle());
					}
				}
			});
			if (SortPreferences.getInstance().getSongInAlbumSortType(context) == 2) {
				Collections.reverse(songList);
			}
		}

		if (cursor != null) {
			cursor.close();
		}
		return songList;
	}

	public ArrayList<Song> getSongInArtist(Context context, long artistId) {
		ArrayList<Song> songList = new ArrayList<Song>();
		String selection = Audio.Media.IS_MUSIC + " != 0";

		// An artistId of 0 or less adds no artist filter, as with albums.
		if (artistId > 0) {
			selection += " and " + Audio.Media.ARTIST_ID + " = " + artistId;
		}
		Uri mediaStoreSongUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		String[] projection = { Media.TITLE, Media._ID, Media.ARTIST_ID,
				Media.ARTIST, Media.ALBUM_ID, Media.ALBUM, Media.DURATION,
				Media.DATA };
		Cursor cursor = context.getContentResolver().query(mediaStoreSongUri,
				projection, selection, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int titleColumn = cursor.getColumnIndex(Audio.Media.TITLE);
				int idColumn = cursor.getColumnIndex(Audio.Media._ID);
				int artistIdColumn = cursor
						.getColumnIndex(Audio.Media.ARTIST_ID);
				int artistColumn = cursor.getColumnIndex(Audio.Media.ARTIST);
				int albumIdColumn = cursor.getColumnIndex(Audio.Media.ALBUM_ID);
				int albumColumn = cursor.getColumnIndex(Audio.Media.ALBUM);
				int durationColumn = cursor
						.getColumnIndex(Audio.Media.DURATION);
				int dataColumn = cursor.getColumnIndex(Audio.Media.DATA);

				do {
					long thisId = cursor.getLong(idColumn);
					String thisTitle = cursor.getString(titleColumn);
					long thisArtistId = cursor.getLong(artistIdColumn);
					String thisArtist = cursor.getString(artistColumn);
					long thisAlbumId = cursor.getLong(albumIdColumn);
					String thisAlbum = cursor.getString(albumColumn);
					int thisDuration = cursor.getInt(durationColumn);
					String thisPath = cursor.getString(dataColumn);
					Song song = new Song(thisId, thisTitle, thisArtistId,
							thisArtist, thisAlbumId, thisAlbum, thisDuration,
							thisPath);
					songList.add(song);
				} while (cursor.moveToNext());
			}
		}

		if (songList.size() > 0) {
			// This reads the in-artist sort keys. With an artist filter set, mode 1 mostly
			// compares equal names, and those rows keep the order the query returned, because the
			// sort is stable.
			final int sortMode = SortPreferences.getInstance()
					.getSongInArtistSort(context);
			Collections.sort(songList, new Comparator<Song>() {
				@Override
				public int compare(Song lhs, Song rhs) {
					switch (sortMode) {
					case 0:
						return lhs.getTitle().compareTo(rhs.getTitle());
					case 1:
						return lhs.getArtistName().compareTo(
								rhs.getArtistName());
					case 2:
						return lhs.getDuration() - rhs.getDuration();
					default:
						return lhs.getTitle().compareTo(rhs.getTitle());
					}
				}
			});
			if (SortPreferences.getInstance().getSongInArtistSortType(context) == 2) {
				Collections.reverse(songList);
			}
		}

		if (cursor != null) {
			cursor.close();
		}
		return songList;
	}

	public ArrayList<Song> getSongInGenres(Context context, long genresId) {
		ArrayList<Song> songList = new ArrayList<Song>();
		// The genre id is part of the members URI, so the selection needs no id filter.
		Uri mediaStoreSongUri = MediaStore.Audio.Genres.Members
				.getContentUri("external", genresId);
		String selection = Audio.Media.IS_MUSIC + " != 0";
		String[] projection = { Media.TITLE,
				Media._ID,
				Media.ARTIST_ID,
				Media.ARTIST,
				Media.ALBUM_ID,
				Media.ALBUM,
				Media.DURATION,
				Media.DATA
		};
		Cursor cursor = context.getContentResolver().query(mediaStoreSongUri,
				projection, selection, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int titleColumn = cursor.getColumnIndex(Audio.Media.TITLE);
				int idColumn = cursor.getColumnIndex(Audio.Media._ID);
				int artistIdColumn = cursor
						.getColumnIndex(Audio.Media.ARTIST_ID);
				int artistColumn = cursor.getColumnIndex(Audio.Media.ARTIST);
				int albumIdColumn = cursor.getColumnIndex(Audio.Media.ALBUM_ID);
				int albumColumn = cursor.getColumnIndex(Audio.Media.ALBUM);
				int durationColumn = cursor
						.getColumnIndex(Audio.Media.DURATION);
				int dataColumn = cursor.getColumnIndex(Audio.Media.DATA);

				do {
					long thisId = cursor.getLong(idColumn);
					String thisTitle = cursor.getString(titleColumn);
					long thisArtistId = cursor.getLong(artistIdColumn);
					String thisArtist = cursor.getString(artistColumn);
					long thisAlbumId = cursor.getLong(albumIdColumn);
					String thisAlbum = cursor.getString(albumColumn);
					int thisDuration = cursor.getInt(durationColumn);
					String thisPath = cursor.getString(dataColumn);
					Song song = new Song(thisId, thisTitle, thisArtistId,
							thisArtist, thisAlbumId, thisAlbum, thisDuration,
							thisPath);
					songList.add(song);
				} while (cursor.moveToNext());
			}
		}

		if (songList.size() > 0) {
			// The comparator is the same as in the other song lists, driven here by the in-genre
			// sort keys.
			final int sortMode = SortPreferences.getInstance()
					.getSongInGenresSort(context);
			Collections.sort(songList, new Comparator<Song>() {
				@Override
				public int compare(Song lhs, Song rhs) {
					switch (sortMode) {
					case 0:
						return lhs.getTitle().compareTo(rhs.getTitle());
					case 1:
						return lhs.getArtistName().compareTo(
								rhs.getArtistName());
					case 2:
						return lhs.getDuration() - rhs.getDuration();
					default:
						return lhs.getTitle().compareTo(rhs.getTitle());
					}
				}
			});
			if (SortPreferences.getInstance().getSongInGenresSortType(context) == 2) {
				Collections.reverse(songList);
			}
		}

		if (cursor != null) {
			cursor.close();
		}

		return songList;
	}

	/*
	 * get song list in 1 folder
	 */
	public ArrayList<Song> getSongFromFolder(Context context, String folderPath) {
		ArrayList<Song> songList = new ArrayList<Song>();
		if (!PermissionHelper.isHasWriteExternalStorage(context)) {
			return songList;
		}
		// These are the same two LIKE patterns as in countSongInFolder, so this list and the
		// folder's displayed count select the same rows. A folderPath ending in a slash would make
		// the first pattern require "//" in the path.
		String[] selectionArgs = new String[] { "%" + folderPath + "/%",
				"%" + folderPath + "/%/%" };
		Uri mediaStoreSongUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

		String selectionSong = Audio.Media.DATA
				+ " LIKE ? AND " + Audio.Media.DATA
				+ " NOT LIKE ? " + " AND " + Audio.Media.IS_MUSIC + " != 0";
		String[] projection = { Media.TITLE,
				Media._ID,
				Media.ARTIST_ID,
				Media.ARTIST,
				Media.ALBUM_ID,
				Media.ALBUM,
				Media.DURATION,
				Media.DATA
		};
		Cursor cursor = context.getContentResolver().query(mediaStoreSongUri,
				projection, selectionSong, selectionArgs, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int titleColumn = cursor.getColumnIndex(Audio.Media.TITLE);
				int idColumn = cursor.getColumnIndex(Audio.Media._ID);
				int artistIdColumn = cursor
						.getColumnIndex(Audio.Media.ARTIST_ID);
				int artistColumn = cursor.getColumnIndex(Audio.Media.ARTIST);
				int albumIdColumn = cursor.getColumnIndex(Audio.Media.ALBUM_ID);
				int albumColumn = cursor.getColumnIndex(Audio.Media.ALBUM);
				int durationColumn = cursor
						.getColumnIndex(Audio.Media.DURATION);
				int dataColumn = cursor.getColumnIndex(Audio.Media.DATA);

				do {
					long thisId = cursor.getLong(idColumn);
					String thisTitle = cursor.getString(titleColumn);
					long thisArtistId = cursor.getLong(artistIdColumn);
					String thisArtist = cursor.getString(artistColumn);
					long thisAlbumId = cursor.getLong(albumIdColumn);
					String thisAlbum = cursor.getString(albumColumn);
					int thisDuration = cursor.getInt(durationColumn);
					String thisPath = cursor.getString(dataColumn);
					Song song = new Song(thisId, thisTitle, thisArtistId,
							thisArtist, thisAlbumId, thisAlbum, thisDuration,
							thisPath);
					songList.add(song);
				} while (cursor.moveToNext());
			}
		}

		if (songList.size() > 0) {
			// Songs are ordered by the in-folder sort keys, with type 2 reversing them.
			final int sortMode = SortPreferences.getInstance()
					.getSongInFolderSort(context);
			Collections.sort(songList, new Comparator<Song>() {
				@Override
				public int compare(Song lhs, Song rhs) {
					switch (sortMode) {
					case 0:
						return lhs.getTitle().compareTo(rhs.getTitle());
					case 1:
						return lhs.getArtistName().compareTo(
								rhs.getArtistName());
					case 2:
						return lhs.getDuration() - rhs.getDuration();
					default:
						return lhs.getTitle().compareTo(rhs.getTitle());
					}
				}
			});
			if (SortPreferences.getInstance().getSongInFolderSortType(context) == 2) {
				Collections.reverse(songList);
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return songList;
	}

	/*
	 * get song list in 1 playlist
	 */
	public ArrayList<Song> getSongInPlaylist(Context context, long playlistId) {
		// The synthetic recently-added id is sent to the date-based query before any playlist URI
		// is built, so that id never reaches MediaStore as a playlist id.
		if (playlistId == Constant.RECENTLY_ADDED_PLAYLIST_ID) {
			return getRecentlyAddedSongList(context);
		}
		ArrayList<Song> songList = new ArrayList<Song>();
		Uri mediaStoreSongUri = MediaStore.Audio.Playlists.Members
				.getContentUri("external", playlistId);
		String selection = Audio.Media.IS_MUSIC + " != 0";
		// Member rows expose AUDIO_ID, the song's own id, and that is what goes into Song; the
		// member table's own _id is not read.
		String[] projection = { Playlists.Members.TITLE,
				Playlists.Members.AUDIO_ID,
				Playlists.Members.ARTIST_ID,
				Playlists.Members.ARTIST,
				Playlists.Members.ALBUM_ID,
				Playlists.Members.ALBUM,
				Playlists.Members.DURATION,
				Playlists.Members.DATA
		};
		// Rows are ordered by PLAY_ORDER, each member's stored position in the playlist, and no
		// in-memory sort follows, so that order is kept.
		Cursor cursor = context.getContentResolver().query(mediaStoreSongUri,
				projection, selection, null, Playlists.Members.PLAY_ORDER);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int titleColumn = cursor.getColumnIndex(Playlists.Members.TITLE);
				int idColumn = cursor
						.getColumnIndex(Playlists.Members.AUDIO_ID);
				int artistIdColumn = cursor
						.getColumnIndex(Playlists.Members.ARTIST_ID);
				int artistColumn = cursor
						.getColumnIndex(Playlists.Members.ARTIST);
				int albumIdColumn = cursor
						.getColumnIndex(Playlists.Members.ALBUM_ID);
				int albumColumn = cursor.getColumnIndex(Playlists.Members.ALBUM);
				int durationColumn = cursor
						.getColumnIndex(Playlists.Members.DURATION);
				int dataColumn = cursor.getColumnIndex(Playlists.Members.DATA);

				do {
					long thisId = cursor.getLong(idColumn);
					String thisTitle = cursor.getString(titleColumn);
					long thisArtistId = cursor.getLong(artistIdColumn);
					String thisArtist = cursor.getString(artistColumn);
					long thisAlbumId = cursor.getLong(albumIdColumn);
					String thisAlbum = cursor.getString(albumColumn);
					int thisDuration = cursor.getInt(durationColumn);
					String thisPath = cursor.getString(dataColumn);
					Song song = new Song(thisId, thisTitle, thisArtistId,
							thisArtist, thisAlbumId, thisAlbum, thisDuration,
							thisPath);
					songList.add(song);
				} while (cursor.moveToNext());
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return songList;
	}

	/**
	 * Lists music added within the last four weeks, newest first by DATE_ADDED, and no
	 * preference-based sort is applied.
	 */
	private ArrayList<Song> getRecentlyAddedSongList(Context context) {
		ArrayList<Song> arrayList = new ArrayList<Song>();

		// The selection is rebuilt on every call, so the cutoff moves with the clock. The count
		// shown by getPlayList comes from a separate call and can differ if songs cross the cutoff
		// between the two calls.
		StringBuilder where = getRecentlyAddedSelection();

		String[] projection = { Audio.Media.TITLE,
				Audio.Media._ID,
				Audio.Media.ARTIST_ID,
				Audio.Media.ARTIST,
				Audio.Media.ALBUM_ID,
				Audio.Media.ALBUM,
				Audio.Media.DURATION,
				Audio.Media.DATA
		};

		Cursor cursor = context.getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
				where.toString(), null, Media.DATE_ADDED + " DESC");
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int titleColumn = cursor.getColumnIndex(Audio.Media.TITLE);
				int idColumn = cursor.getColumnIndex(Audio.Media._ID);
				int artistIdColumn = cursor
						.getColumnIndex(Audio.Media.ARTIST_ID);
				int artistColumn = cursor.getColumnIndex(Audio.Media.ARTIST);
				int albumIdColumn = cursor.getColumnIndex(Audio.Media.ALBUM_ID);
				int albumColumn = cursor.getColumnIndex(Audio.Media.ALBUM);
				int durationColumn = cursor
						.getColumnIndex(Audio.Media.DURATION);
				int dataColumn = cursor.getColumnIndex(Audio.Media.DATA);

				do {
					long thisId = cursor.getLong(idColumn);
					String thisTitle = cursor.getString(titleColumn);
					long thisArtistId = cursor.getLong(artistIdColumn);
					String thisArtist = cursor.getString(artistColumn);
					long thisAlbumId = cursor.getLong(albumIdColumn);
					String thisAlbum = cursor.getString(albumColumn);
					int thisDuration = cursor.getInt(durationColumn);
					String thisPath = cursor.getString(dataColumn);
					Song song = new Song(thisId, thisTitle, thisArtistId,
							thisArtist, thisAlbumId, thisAlbum, thisDuration,
							thisPath);
					arrayList.add(song);
				} while (cursor.moveToNext());
			}
		}

		if (cursor != null) {
			cursor.close();
		}

		return arrayList;

	}

	// ############## private function ##################

	private ArrayList<String> getAllSongPath(Context context) {
		// Returns one DATA path per music row, in MediaStore's default order, and getFolderList
		// relies on these paths to find folders.
		ArrayList<String> songPathList = new ArrayList<String>();
		if (!PermissionHelper.isHasWriteExternalStorage(context)) {
			return songPathList;
		}
		String[] projection = { Audio.Media.DATA };
		Uri mediaStoreSongUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		Cursor cursor = context.getContentResolver().query(mediaStoreSongUri,
				projection, Audio.Media.IS_MUSIC + " != 0", null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int dataColumn = cursor.getColumnIndex(Audio.Media.DATA);
				do {
					String thisPath = cursor.getString(dataColumn);
					songPathList.add(thisPath);
				} while (cursor.moveToNext());
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return songPathList;
	}
	
	// ##############COUNTING NO. SONG FUNCTION##################
	
	private int countSongInGenres(Context context, long genresId) {
		// Counts only the genre members flagged as music; DISPLAY_NAME is the single projected
		// column, since only the row count is used.
		Uri mediaStoreSongUri = MediaStore.Audio.Genres.Members
				.getContentUri("external", genresId);
		String[] projection = { Audio.Media.DISPLAY_NAME };
		String selection = Audio.Media.IS_MUSIC + " != 0";
		int nrSongs = 0;
		Cursor musicCursor = context.getContentResolver().query(
				mediaStoreSongUri, projection, selection, null, null);
		// The count is taken only when a first row exists, so an empty or null cursor leaves it at
		// 0.
		if (musicCursor != null && musicCursor.moveToFirst()) {
			nrSongs = musicCursor.getCount();
		}
		if (musicCursor != null) {
			musicCursor.close();
		}
		return nrSongs;
	}

	private int countSongInFolder(Context context, String folderPath) {
		int noSongInFolder = 0;
		// The first pattern keeps paths inside the folder path, not those of a sibling folder whose
		// name only starts with it. The second drops paths with at least two more segments after
		// it, which are files in subfolders. For
		// "/storage/emulated/0/Music", ".../Music/a.mp3" is counted and ".../Music/Live/b.mp3" is
		// not.
		String[] selectionArgs = new String[] { "%" + folderPath + "/%",
				"%" + folderPath + "/%/%" };
		Uri mediaStoreSongUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		String selectionSong = Audio.Media.DATA
				+ " LIKE ? AND " + Audio.Media.DATA
				+ " NOT LIKE ? " + " AND " + Audio.Media.IS_MUSIC + " != 0";
		// Only the row count matters, so a single column is projected.
		String[] projectionSong = { Media.TITLE };
		Cursor cursor = context.getContentResolver().query(mediaStoreSongUri,
				projectionSong, selectionSong, selectionArgs, null);
		if (cursor != null) {
			// getCount gives the number of files directly inside the folder, the same rows
			// getSongFromFolder would return.
			noSongInFolder = cursor.getCount();
			cursor.close();
		}
		return noSongInFolder;
	}

	/**
	 * Counts the music members of the playlist, using the same URI and selection that
	 * getSongInPlaylist reads for that id.
	 */
	private int countSongInPlaylist(Context context, long playlistId) {
		int count = 0;
		Uri mediaStoreSongUri = MediaStore.Audio.Playlists.Members
				.getContentUri("external", playlistId);
		String selection = Audio.Media.IS_MUSIC + " != 0";
		String[] projection = { Playlists.Members.TITLE };
		Cursor cursor = context.getContentResolver().query(mediaStoreSongUri,
				projection, selection, null, null);
		if (cursor != null) {
			count = cursor.getCount();
			cursor.close();
		}
		return count;
	}

	/**
	 * Counts the same rows that getRecentlyAddedSongList lists; the DESC order has no effect on
	 * the count.
	 */
	private int countSongInRecentlyAddedPlaylist(Context context) {
		int count = 0;
		StringBuilder where = getRecentlyAddedSelection();
		String[] projection = { Audio.Media.TITLE };
		Cursor musicCursor = context.getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
				where.toString(), null, Media.DATE_ADDED + " DESC");

		if (musicCursor != null) {
			count = musicCursor.getCount();
			musicCursor.close();
		}

		return count;
	}

	/**
	 * Builds the shared recently-added filter: music rows with a non-empty title whose DATE_ADDED,
	 * in seconds, is later than four weeks before now.
	 */
	private StringBuilder getRecentlyAddedSelection() {
		// 4 × 7 × 24 × 3600 is 2,419,200 seconds, which fits easily in an int.
		int fourWeeks = 4 * 7 * 24 * 3600;
		// currentTimeMillis is divided by 1000 because DATE_ADDED holds seconds. If now is
		// 3,000,000 s, cutOff is 580,800, and only rows with a DATE_ADDED above that match.
		long cutOff = (System.currentTimeMillis() / 1000) - fourWeeks;
		StringBuilder where = new StringBuilder();
		where.append(Audio.Media.IS_MUSIC + "=1");
		where.append(" AND " + Audio.Media.TITLE + " != ''");
		where.append(" AND " + Audio.Media.DATE_ADDED + ">" + cutOff);
		// The filter is returned as a StringBuilder, and both callers convert it with toString
		// before querying.
		return where;
	}
}
