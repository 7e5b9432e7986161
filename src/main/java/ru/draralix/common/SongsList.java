/*
 * Holds the playback queue: songs in list order plus idxArray, which maps each play position to a
 * song index. curIdx is a play position, so the current song is songs.get(idxArray[curIdx]). Every
 * change to the list or to shuffle rebuilds idxArray through shuffleIdx. Navigation moves curIdx
 * according to the repeat mode, and the repeat and shuffle settings are written to shared
 * preferences in background tasks. All public methods synchronize on the instance.
 */
package ru.draralix.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import ru.draralix.android.TTApplication;
import ru.draralix.entities.TTSong;

public class SongsList {
	private List<TTSong> songs = new ArrayList<TTSong>();
	private int idxArray[];
	
	public static enum RepeatType {
		NoRepeat,
		RepeatPlaylist,
		RepeatSong
	}
	
	private RepeatType repeatType = RepeatType.NoRepeat;
	
	private boolean isShuffle = false;
	private Random random = new Random();
	
	private int curIdx = -1;
	
	/**
	 * Starts from the identity mapping, then swaps every position except curIdx with a random
	 * other position that is also not curIdx. Position curIdx therefore keeps song curIdx, e.g.
	 * with 5 songs and curIdx 2, idxArray[2] stays 2, so callers set curIdx to the current song
	 * index first.
	 */
	private void shuffleIdx() {
		int sz = songs.size();
		idxArray = new int[sz];
		for (int i = 0; i < sz; i++) {
			idxArray[i] = i;
		}
		
		// With three or fewer songs the order stays unshuffled.
		if ((isShuffle) && (sz > 3)) {
			for (int i = 0; i < sz; i++) {
				if (i == curIdx) {
					continue;
				}
				
				int rndInt = Math.abs(random.nextInt()) % sz;
				// Retries until the partner is neither the slot itself nor the protected position;
				// with more than three songs such a value always exists.
				while ((i == rndInt) || (rndInt == curIdx)) {
					rndInt = Math.abs(random.nextInt()) % sz;					
				}
				
				int rndTemp = idxArray[i];
				idxArray[i] = idxArray[rndInt];
				idxArray[rndInt] = rndTemp;
			}			
		}
	}
	
	public synchronized void clear() { 
		songs.clear();
		curIdx = -1;
		
		repeatType = RepeatType.NoRepeat;
		isShuffle = false;
	}

	public synchronized TTSong getCurSong() {
		TTSong song = null;
		
		int index = getCurSongIdx();
		if (index != -1) {
			if (index < songs.size()) {
				song = songs.get(index);
			}
		}
		
		return song;
	}
	
	public synchronized boolean isNotEmpty() {
		return songs.size() > 0;
	}
	
	public synchronized int getCurIdx() {
		return curIdx;
	}
	
	public synchronized int getCurSongIdx() {
		// Returns -1 when there is no current position or idxArray is too short for it.
		return (curIdx > -1) && (idxArray != null) && (curIdx < idxArray.length) ? idxArray[curIdx] : -1;		
	}
	
	public synchronized int getSongsCount() {
		// An empty queue reports -1 rather than 0.
		return ((idxArray != null) && (idxArray.length > 0)) ? idxArray.length : -1;
	}
	
	public synchronized List<TTSong> getSongs() {
		return songs;
	}
	
	public synchronized void addSongs(List<TTSong> songs) {
		this.songs.addAll(songs);
		
		shuffleIdx();
	}
	
	public synchronized void setSongs(List<TTSong> songs, int currentIndex) {
		// The caller's list is kept by reference; because curIdx is protected in shuffleIdx,
		// playback starts on song currentIndex even when shuffled.
		this.songs = songs;
		this.curIdx = currentIndex;
		
		shuffleIdx();
	}
	
	public synchronized RepeatType getRepeatType() {
		return repeatType;
	}
	
	public synchronized void setRepeatType(RepeatType repeatType) {
		this.repeatType = repeatType;
		
		int repeat = Constants.P_REPEAT_NONE;
		
		switch (repeatType) {
		case NoRepeat:
			repeat = Constants.P_REPEAT_NONE;
			break;
		case RepeatPlaylist:
			repeat = Constants.P_REPEAT_PLAYLIST;
			break;
		case RepeatSong:
			repeat = Constants.P_REPEAT_SONG;
			break;
		}
				
		// Saving repeat type into preferences in non-blocking mode
		new ConcurrentAsyncTask<Integer, Void, Void>(){
			@Override
			protected Void doInBackground(Integer... param) {
				SharedPreferences mPrefs = TTApplication.getAppContext().getSharedPreferences(Constants.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
				SharedPreferences.Editor ed = mPrefs.edit();
				ed.putInt(Constants.P_REPEAT_TYPE, param[0]);
				ed.commit();
					
				return null;
			}			
		}.run(repeat);
	}
	
	public synchronized void shiftToNext() {
		if (!(songs.size() > 0)) {
			return;
		}
		
		switch (repeatType) {
		case NoRepeat:
			// NoRepeat and RepeatSong both stop at the last position; only RepeatPlaylist wraps,
			// e.g. size 4 and curIdx 3 gives 0.
			if (curIdx < (songs.size() - 1)) {
				curIdx++;
			}
			
			break;
		case RepeatPlaylist:
			curIdx = (curIdx + 1) % songs.size();
			
			break;
		case RepeatSong:
			if (curIdx < (songs.size() - 1)) {
				curIdx++;
			}
			
			break;
		}
	}
	
	public synchronized void shiftToPrev() {
		if (!(songs.size() > 0)) {
			return;
		}
		
		switch (repeatType) {
		case NoRepeat:
			if (curIdx > 0) {
				curIdx--;
			}
			
			break;
		case RepeatPlaylist:
			// Adding the size before taking the modulus keeps the result non-negative: curIdx 0
			// with 4 songs gives 3.
			curIdx = (curIdx + songs.size() - 1) % songs.size();
			
			break;
		case RepeatSong:
			if (curIdx > 0) {
				curIdx--;
			}
			
			break;
		}
	}
	
	public synchronized void shiftToPosition(int position) {
		// position is a song index; curIdx becomes the play position that holds it.
		curIdx = findShuffleIdx(position);		
	}
		
	public synchronized void dragAndDrop(int from, int to) {		
		TTSong dragSong = songs.get(from);		
		songs.remove(from);
		songs.add(to, dragSong);
		
		int curSongIdx = getCurSongIdx();
		
		// curIdx is set to the current song's new list index, which shuffleIdx then keeps in
		// place, e.g. moving song 5 to 1 while song 3 plays makes it 4.
		if (from == curSongIdx) {
			curIdx = to;
		} else if ((to <= curSongIdx) && (from > curSongIdx)) {
			curIdx = curSongIdx + 1;
		} else if ((to >= curSongIdx) && (from < curSongIdx)) {
			curIdx = curSongIdx - 1;
		}
		
		shuffleIdx();
	}
	
	public synchronized void remove(int which) {
		songs.remove(which);
		
		// The current song index comes from idxArray as it was before the removal; removing song 1
		// while song 3 plays gives 2, and removing the last song while it plays steps back one.
		int curSongIdx = getCurSongIdx();
		if (which < curSongIdx) {
			curIdx = curSongIdx - 1;
		} else if ((which == curSongIdx) && (which == (idxArray.length - 1))) {
			curIdx = curSongIdx - 1;
		} else {
			curIdx = curSongIdx;
		}
		
		shuffleIdx();
	}

	private int findShuffleIdx(int position) {
		int index = 0;
		
		// Linear search that yields idxArray.length when the song index is absent.
		for (; index < idxArray.length; index++) {						
			if (idxArray[index] == position) {
				break;				
			}			
		}
		
		return index;
	}
	
	public synchronized boolean getIsShuffle() {
		return isShuffle;
	}
	
	public synchronized void setIsShuffle(boolean isShuffle) {
		this.isShuffle = isShuffle;
		
		int curSongIdx = getCurSongIdx();
		// Turns the play position into the song index so the rebuilt mapping keeps the current
		// song where it is, e.g. position 4 holding song 7 becomes curIdx 7.
		if (curSongIdx != -1) {
			curIdx = curSongIdx;
		}
		
		shuffleIdx();
		
		// Saving shuffle type into preferences in non-blocking mode
		new ConcurrentAsyncTask<Boolean, Void, Void>(){
			@Override
			protected Void doInBackground(Boolean... param) {
				SharedPreferences mPrefs = TTApplication.getAppContext().getSharedPreferences(Constants.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
				SharedPreferences.Editor ed = mPrefs.edit();
				ed.putBoolean(Constants.P_IS_SHUFFLE, param[0]);
				ed.commit();
					
				return null;
			}			
		}.run(isShuffle);
	}

	public synchronized boolean isNextSongAvailable() {
		boolean isNextSongAvailable = false;
		
		if (repeatType == RepeatType.RepeatPlaylist) {
			isNextSongAvailable = songs.size() > 0;
		} else {
			isNextSongAvailable = curIdx < (songs.size() - 1);
		}
		
		return isNextSongAvailable;
	}

	public synchronized boolean isPrevSongAvailable() {
		boolean isPrevSongAvailable = false;
		
		if (repeatType == RepeatType.RepeatPlaylist) {
			isPrevSongAvailable = songs.size() > 0;
		} else {
			isPrevSongAvailable = curIdx > 0;
		}
				
		return isPrevSongAvailable;
	}
	
	public synchronized boolean isSongAvailable() {
		// curIdx is a play position, so it is bounded by the list size.
		return (songs.size() > 0) && (curIdx > -1) && (curIdx < songs.size());
	}
	
	public synchronized boolean isSongsListEmpty() {
		return (songs.size() == 0);
	}
}
