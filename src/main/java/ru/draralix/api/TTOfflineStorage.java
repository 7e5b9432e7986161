/*
 * Keeps an in-memory catalog of songs stored for offline play and serves paged lists and counts
 * through the CommonUtils interface. The constructor loads it once from a JSON array in the file
 * "offline" under the cache directory, keeping only songs whose mp3 exists; AddSong extends it
 * later, in memory only. The ordered songs list gives paging order and songsTable maps each id to
 * its song, so both must change together. It also decides whether the network counts as usable,
 * combining system connectivity, a manual offline switch and a probe of the server.
 */
package ru.draralix.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.draralix.common.CommonHandler;
import ru.draralix.common.RequestUtils;
import ru.draralix.common.TTAudioTrack;
import ru.draralix.entities.TTEntity;
import ru.draralix.entities.TTSong;

public class TTOfflineStorage extends CommonUtils {

	@Override
	protected String utilEntity() {
		return null;
	}

	@Override
	protected String utilClass() {
		return null;
	}
	
	/**
	 * True only when an active network exists, manual offline is off and hostReachable succeeds;
	 * the probe runs only when the first two pass, and it blocks for up to its timeouts.
	 */
	public boolean isNetworkAvailable( Context context ) {
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE );
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    return activeNetworkInfo != null && !isManualOffline && hostReachable();
	}
	
	// Checks the server by requesting the current user's info with the auth cookie
	public boolean hostReachable()
	{
		try {
			// With an empty auth cookie the server counts as reachable without any request.
			if ( "".equals( RequestUtils.getInstance().getAuthCookie() ) ){
				return true;
			}
			else{
				URL url = new URL( "https://music-service.example/api/users/info" );
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				// Both the connect and the read are limited to 3 s.
				connection.setConnectTimeout( 3000 );
				connection.setReadTimeout( 3000 );
				connection.setUseCaches(false); 
				connection.setInstanceFollowRedirects(false);
				String cookie = RequestUtils.getInstance().getAuthCookie();
				connection.setRequestProperty( "Cookie", cookie );
				connection.connect();
				InputStream in = connection.getInputStream();
				String rawData = "";
				byte[] buffer = new byte[1024];
				while ( in.read(buffer) != -1 ){
					rawData += new String( buffer );
				}
				// The server counts as reachable when the response body contains "id".
				return rawData.contains("id");
			}
		}
		catch ( MalformedURLException e ) {
			e.printStackTrace();
		}
		catch ( IOException e ) {
			e.printStackTrace();
		}
		// Any MalformedURLException or IOException, which includes timeouts, ends here and gives
		// false.
		return false;
	}
	
	public static int lookupHost( String hostname )
	{
	    InetAddress inetAddress;
	    try {
	        inetAddress = InetAddress.getByName( hostname );
	    }
	    catch ( UnknownHostException e ) {
	        return -1;
	    }
	    byte[] addrBytes;
	    int addr;
	    addrBytes = inetAddress.getAddress();
	    addr = ( ( addrBytes[3] & 0xff ) << 24 )
	            | ( ( addrBytes[2] & 0xff ) << 16 )
	            | ( ( addrBytes[1] & 0xff ) << 8 )
	            |   ( addrBytes[0] & 0xff );
	    return addr;
	}
	
	public boolean isManualOffline() {
		return isManualOffline;
	}

	public void setIsManualOffline(boolean isManualOffline) {
		this.isManualOffline = isManualOffline;
	}
	
	/**
	 * When true, isNetworkAvailable reports false whatever the connection state.
	 */
	private boolean isManualOffline = false;
	/**
	 * Song ids in the order they were loaded or added; paging walks this list.
	 */
	private ArrayList<String> songs;
	private Hashtable<String, TTSong> songsTable;
	
	private static TTOfflineStorage sharedInstance = null;
	
	public static CommonUtils getSharedInstance(){
		return TTOfflineStorage.getSharedInstance_2();
	}

	public static TTOfflineStorage getSharedInstance_2() {
		if (sharedInstance == null){
			sharedInstance = new TTOfflineStorage();
		}
		return sharedInstance;
	}
	
	/**
	 * "rw" mode creates the file if absent, and readUTF expects a two-byte length prefix as
	 * written by writeUTF; an empty file skips parsing. On an exception the stack trace is printed
	 * and songs added before it stay loaded.
	 */
	public TTOfflineStorage(){
		File newFile = new File( TTAudioTrack.cachedDirPath, "offline" );
		songsTable = new Hashtable<String, TTSong>();
		songs = new ArrayList<String>();
		int offlineFileSize = (int)newFile.length();
		if (TTAudioTrack.isCanCache()) {
			RandomAccessFile rafOffline;
			JSONArray array = null;
			try {
				rafOffline = new RandomAccessFile(newFile, "rw");
				if (offlineFileSize != 0) {
					String jsonString = rafOffline.readUTF();
					array = new JSONArray( jsonString );
				}
				// songs stays empty when caching is disabled or opening the file fails.
				if ( array != null )
					for (int i = 0; i < array.length(); ++i)
					{
						TTSong song = new TTSong();
						JSONObject obj = new JSONObject( array.getString(i) );
						// Each element is parsed into a new TTSong, whose id then names the cached
						// mp3 to check.
						TTSong.fromJSON( obj, song );
						
						File songFile = new File( 
								TTAudioTrack.cachedDirPath, song.song_id + ".mp3" );
						if ( songFile.exists() )
						{
							songsTable.put( song.song_id, song );
							songs.add( song.song_id );
						}
					}
				rafOffline.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public Type entityType() {
		return null;
	}

	/**
	 * Takes ids from start up to start+limit or the end of the list, e.g. 5 songs with start 3 and
	 * limit 10 gives indices 3 and 4; sort arguments are ignored and the callback runs before this
	 * method returns.
	 */
	public void Songs( int start, int limit, String sort, 
					   String sortDir, CommonHandler.CommonHandlerCallback onSongsGet ) {
		ArrayList<TTEntity> result = new ArrayList<TTEntity>();
		int i = start;
		while (	( i < songs.size() ) && ( i != start + limit ) ){
			result.add( songsTable.get( songs.get(i) ) );
			++i;
		}
		onSongsGet.handlerCompleted( result );
	}

	/**
	 * Returns null for an id that is not stored.
	 */
	public TTSong Song( String songId ) {
		return ( songsTable.containsKey( songId ) ) ? 
								songsTable.get( songId ) : null;
	}
	
	public void AddSong( TTSong song ) {
		// AddSong updates both the table and the ordered songs list, keeping them in step.
		if ( !songsTable.containsKey( song.song_id ) )
			songs.add( song.song_id );
		// For an id already present only the stored object is replaced, and its place in the order
		// is kept.
		songsTable.put( song.song_id, song );
	}
	
	@Override
	public void Values( int start, int limit, String sort, String sortDir,
						CommonHandler.CommonHandlerCallback onValuesGet ) {
		Songs( start, limit, sort, sortDir, onValuesGet );
	}

	@Override
	public void Count( OnCountGet onCountGet ) {
		// The table size matches the songs list, since both are filled only by the constructor and
		// AddSong.
		onCountGet.success( songsTable.size() );
		
	}
}
