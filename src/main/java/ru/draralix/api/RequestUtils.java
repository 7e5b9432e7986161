/*
 * Sends HTTP requests to the music service and holds the session cookie they carry. A lazily
 * created single instance loads the stored cookie when it is constructed. setAuthCookie pulls the
 * tentracksauth pair out of a cookie header into the field that every later request uses, and it
 * also persists the header. Asynchronous calls build a TTConnection, configure it with get or
 * post, and submit it to a three-thread low-priority pool; results go to the caller's Handler when
 * one is given. Downloads are also recorded by URL so that getDownloadStop can find them, and
 * getRequestSynchronous runs a connection on the calling thread.
 */
package ru.draralix.api;

import android.content.SharedPreferences;
import android.os.Handler;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.draralix.android.TTApplication;
import ru.draralix.common.Constants;
import ru.draralix.common.TTConnection;
import ru.draralix.common.Utils;

public class RequestUtils {
    private static RequestUtils instance = null;

    /**
     * Hashes the bytes of s in the platform default charset and returns 32 lowercase hex digits;
     * if MD5 is unavailable, the error is reported and "" comes back.
     */
    public static String md5 (final String s) {
        try {
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte[] messageDigest = digest.digest(); 
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                String h = Integer.toHexString(0xFF & aMessageDigest);
                // Pads single-digit bytes: byte 10 gives "a", which is stored as "0a", while byte
                // -1 masks to 255 and gives "ff".
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            Utils.reportError(e, false);
            e.printStackTrace();
        }
        return "";
    }
    
    /**
     * Integer division truncates, so 1999 ms reads as "1".
     */
    public static String getCurrentTimeSeconds() {
        return Long.toString(System.currentTimeMillis() / 1000);
    }
    
    /**
     * Random alphanumeric string generator. 
     * @param length of generated string.
     * @return random string.
     */    
    public static String getRandomAlphanumeric(int length) {
        if (length < 1) throw new IllegalArgumentException("length < 1: " + length);
        StringBuilder buffer = new StringBuilder();
        // Each character is drawn on its own, uniformly, from Constants.ALPHANUMERIC_SYMBOLS.
        Random random = new SecureRandom();
        int symbolsSize = Constants.ALPHANUMERIC_SYMBOLS.length();
        for (int i = 0; i < length; i++) {
            buffer.append(Constants.ALPHANUMERIC_SYMBOLS.charAt(random.nextInt(symbolsSize)));
        }
        return buffer.toString();
    }
    

    /**
     * Gives today's local date in the device's default time zone, as year, month and day joined by
     * hyphens.
     */
    public static String getDate() {
	  SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	  return sdf.format(new Date());
    }

    public final static String COOKIE_PREFS_NAME = "AuthCookie";
	private String authCookie = "";
	
	public String getAuthCookie() {
		return authCookie;
	}
	
	/**
	 * Returns the first tentracksauth="..." pair, with its name and quotes, or "" for null, empty
	 * or unmatched input; for example, a=1; tentracksauth="xyz"; b=2 yields tentracksauth="xyz".
	 */
	private String processAuthCookie(String cookies){
		if (cookies == null || cookies.equals("")) {
			return "";
		}
		String authCookie = "";
		Pattern p = Pattern.compile("tentracksauth=\"[^\"]*\"");
		Matcher m = p.matcher(cookies);
		
		if (!m.find()) {
			authCookie = "";
		}
		else {
			if (m.group() != null && m.group().length() < 1) {
				authCookie = "";
			}
			else {
				authCookie = m.group(0);
			}
		}
		return authCookie;
	}
	
	public void setAuthCookie(String authCookie) {
		SharedPreferences settings = TTApplication.getAppContext().getSharedPreferences(COOKIE_PREFS_NAME, 0);
		
		// The field gets only the extracted pair, while the preference keeps the parameter as it
		// was passed; the constructor runs processAuthCookie again on load, so both paths end with
		// the same cookie.
		this.authCookie = processAuthCookie(authCookie);
		SharedPreferences.Editor editor = settings.edit();
		  editor.putString("AuthCookie", authCookie);
		  editor.commit();	    	
	}
	
	
    /**
     * Keyed by URL, so a second download of the same URL replaces the earlier entry; this class
     * never removes entries.
     */
    private Hashtable<String, TTConnection> downloadPool = new Hashtable<String, TTConnection>();
    
	private ExecutorService pool;
	
	class LowPriorityThreadFactory implements ThreadFactory {
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r);
            thread.setPriority(Thread.MIN_PRIORITY);
            return thread;
        }
	}
	
    public static RequestUtils getInstance() {
        if (instance == null) {
            instance = new RequestUtils();
        }
        return instance;
    }
    
	public RequestUtils(){
		SharedPreferences settings = TTApplication.getAppContext().getSharedPreferences(COOKIE_PREFS_NAME, 0);
		String defaultAuthCookie = "";
		
		defaultAuthCookie = settings.getString("AuthCookie", "");
		authCookie = processAuthCookie(defaultAuthCookie);
        // At most three connections run at once; further submissions wait in the pool's queue.
        pool = Executors.newFixedThreadPool(3, new LowPriorityThreadFactory());
	}
		
    private void runConnection(TTConnection connection){
        pool.submit(connection);
    }
	
    public void getRequest(String url) {
        TTConnection tcc = new TTConnection(authCookie, false);
        // The path is appended to the service base address, so it is given with a leading slash,
        // as in ShareUtils' /api/music/songs/share.
        tcc.get("http://music-service.example" + url);
        
        runConnection(tcc);
    }
	
    public void getRequest(String url, Handler mHandler) {
        TTConnection tcc = new TTConnection(mHandler, authCookie, false);
        tcc.get("http://music-service.example" + url);
        
        runConnection(tcc);
    }
    
    public void getRequestCustom(String url, Handler mHandler) {
        // Takes a full URL and sends an empty cookie, unlike getRequest.
        TTConnection tcc = new TTConnection(mHandler, "", false);
        tcc.get(url);
        
        runConnection(tcc);
    }
    
    public void getCustomDownload(String url, Handler mHandler) {
        TTConnection tcc = new TTConnection(mHandler, authCookie, true);
        tcc.get(url);
        // The connection is registered before it is submitted, so getDownloadStop can reach it as
        // soon as it starts; it is built with the true flag and setDownloadFrom is given 0.
        tcc.setDownloadFrom(0L);
        downloadPool.put(url, tcc);
        // Fork to parallel thread
        runConnection(tcc);
    }

    public void getDownloadStop(String url) {
            TTConnection connection = downloadPool.get(url);
            // Unknown URLs are ignored, and the entry stays in downloadPool after it is stopped.
            if (connection != null) connection.stopConnection();
    }
	
    public void postRequest(String url, String content) {
        TTConnection tcc = new TTConnection(authCookie, false);
        tcc.post("http://music-service.example" + url, content);
        
        runConnection(tcc);
    }
	
    public void postRequest(String url, String content,
            Handler mHandler) {
        TTConnection tcc = new TTConnection(mHandler, authCookie, false);
        tcc.post("http://music-service.example" + url, content);
        
        runConnection(tcc);
    }
    
    public String getRequestSynchronous(String url) {
        TTConnection tcc;
        // The session cookie is sent only to URLs that contain the service address; all others get
        // a null cookie.
        if (url.contains("http://music-service.example")) {
            tcc = new TTConnection(authCookie, false);
        } else {
            tcc = new TTConnection(null, false);
        }
        tcc.create(0, url, null);
        // Blocks the calling thread until the connection returns its result.
        return tcc.getRunSynchronous();
    }
}
