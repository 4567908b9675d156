/*
 * Builds a title-sorted list of MP3 files from the device's music media store at construction and
 * plays them with a single reused MediaPlayer. songs and SongName are parallel lists filled
 * together, and play_num is the shared cursor into both. Paging wraps at either end, and the
 * completion listener advances to the next track, so playback cycles through the list.
 * Construction depends on MainActivity.activity already being set.
 */
package com.Prisavo.Movar;

import android.content.ContentResolver;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

public class PlayMp3 {

	int play_num = -1;
	ArrayList<File> songs = new ArrayList<File>();
	ArrayList<String> SongName = new ArrayList<String>();
	/**
	 * Accepts any name containing ".mp3", case-sensitive, so "a.mp3.bak" also passes.
	 */
	FilenameFilter mediafilefilter = new FilenameFilter() {
		private String filter = ".mp3";

		public boolean accept(File dir, String filename) {
			return filename.indexOf(filter) != -1;
		}
	};
	private MediaPlayer mediaPlayer = new MediaPlayer();

	public PlayMp3() {
		play_num = 0;
		this.SearchAllMp3File();
	}

	int GetSongNumber() {
		if (songs != null)
			return songs.size();
		else
			return 0;
	}

	/**
	 * Plays nothing; only rewinds the cursor and reports whether any songs were found.
	 */
	boolean start() {
		boolean play_ret = false;
		if (songs.size() > 0) {
			play_num = 0;
			play_ret = true;
		}
		return play_ret;
	}

	/**
	 * Always starts from the first track, not the current cursor.
	 */
	boolean play() {
		boolean play_ret = false;
		if (mediaPlayer != null) {
			if (songs.size() == 0) {
			} else {
				play_num = 0;
				String path = songs.get(play_num).getPath();
				play(path);
				play_ret = true;
			}
		}
		return play_ret;
	}

	/**
	 * Requests at or beyond the list size are ignored.
	 */
	void PlayNumber(int num) {
		if (num < songs.size()) {
			play_num = num;
			String path = songs.get(play_num).getPath();
			play(path);
		} else {
		}
	}

	void pause() {
		if (mediaPlayer != null) {
			mediaPlayer.pause();
		}
	}

	void resume() {
		if (mediaPlayer != null) {
			mediaPlayer.start();
		}
	}

	void stop() {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
		}
	}

	/**
	 * Wraps backward, e.g. with three songs, 0 becomes -1 and then 2.
	 */
	void page_up() {
		if (songs.size() == 0)
			return;
		play_num--;
		if (play_num < 0)
			play_num = songs.size() - 1;
		String path = songs.get(play_num).getPath();
		play(path);
	}

	/**
	 * Wraps forward, e.g. with three songs, 2 becomes 3 and then 0.
	 */
	void page_down() {
		if (songs.size() == 0)
			return;
		play_num++;
		if (play_num >= songs.size())
			play_num = 0;
		String path = songs.get(play_num).getPath();
		play(path);
	}

	String GetPath() {
		return songs.get(play_num).getPath();
	}

	String GetPath2(int n) {
		return songs.get(n).getPath();
	}

	/**
	 * reset returns the player to idle so a new source can be set, and prepare blocks until it is
	 * ready. Any exception is printed and swallowed.
	 */
	void play(String path) {
		try {
			mediaPlayer.reset();
			mediaPlayer.setDataSource(path);
			mediaPlayer.prepare();
			mediaPlayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						public void onCompletion(MediaPlayer mp) {
							page_down();
						}
					});
			mediaPlayer.setVolume(0, valume);
			mediaPlayer.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	float valume = 0.5f;

	void SetValume(float val) {
		valume = val;
		if (mediaPlayer != null) {
			mediaPlayer.setVolume(0, valume);
		}
	}

	String GetName() {
		return SongName.get(play_num);
	}

	String GetName2(int num) {
		return SongName.get(num);
	}

	/**
	 * Keeps only rows whose path ends in lowercase ".mp3". Duplicates are judged by file name
	 * alone, so of two same-named files in different folders only the first in title order is
	 * kept. The cursor is closed after the scan.
	 */
	void SearchAllMp3File() {
		songs.clear();
		SongName.clear();

		ContentResolver cr = MainActivity.activity.getContentResolver();
		Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		String selection = MediaStore.Audio.Media.IS_MUSIC + "!= 0";
		String sortOrder = MediaStore.Audio.Media.TITLE + " ASC";
		Cursor cur = cr.query(uri, null,
				selection, null, sortOrder);

		if (cur == null) {
			// query failed, nothing to list
		} else {
			while (cur.moveToNext()) {

				String data = cur.getString(cur
						.getColumnIndex(MediaStore.Audio.Media.DATA));
				boolean is_mp3 = false;
				char[] tab = data.toCharArray();
				int len = tab.length;
				if (tab[len - 1] == '3' && tab[len - 2] == 'p'
						&& tab[len - 3] == 'm' && tab[len - 4] == '.') {
					is_mp3 = true;
				}
				if (is_mp3) {
					File mediaFile = new File(data);
					String name = mediaFile.getName();
					if (!SongName.contains(name)) {
						SongName.add(name);
						songs.add(mediaFile);
					}
				}
			} // end while (cur.moveToNext())
			cur.close();
		}
	}

	/**
	 * For each subdirectory it recurses first, then collects that subdirectory's matches; files
	 * directly in the starting directory are not collected.
	 */
	void ToSearchFiles(File file) {
		File[] the_Files = file.listFiles();
		if (the_Files != null) {
			for (File tempF : the_Files) {
				if (tempF.isDirectory()) {
					ToSearchFiles(tempF);
					check_file_type(tempF, mediafilefilter);

				}
			}
		}
	}

	/**
	 * Applies the same name-based duplicate check as the media-store scan.
	 */
	void check_file_type(File file, FilenameFilter mediafilefilter) {
		File[] mediaInDir = file.listFiles(mediafilefilter);
		for (int i = 0; i < mediaInDir.length; i++) {
			String name = mediaInDir[i].getName();
			if (!SongName.contains(name)) {
				SongName.add(name);
				songs.add(mediaInDir[i]);
			}
		}
	}
}
