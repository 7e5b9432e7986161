/*
 * Shared entry point for HTTP work: each request method wraps a URL, an optional body and the
 * current auth cookie in a TTConnection and submits it to a pool of three low-priority threads. At
 * most three connections therefore run at once, and the rest wait in the executor's queue. The
 * auth cookie is kept in memory and in SharedPreferences under COOKIE_PREFS_NAME; the constructor
 * loads it once and setAuthCookie rewrites it. Resumable downloads are also remembered by URL so
 * they can be stopped later.
 */
package ru.draralix.common;

import android.content.SharedPreferences;
import android.os.Handler;

import java.io.RandomAccessFile;
import java.util.Date;
import java.util.Hashtable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class RequestUtils {
	public final String hostUrl = "https://music-service.example";
	final public static String COOKIE_PREFS_NAME = "AuthCookie";
	private static RequestUtils instance = null;
	private String authCookie;
	private Hashtable<String, TTConnection> downloadPool;
    private ExecutorService pool;
    public String getAuthCookie() {
        // Looks for a ';'-separated segment containing "Expires" and parses the rest with
        // Date(String); a cookie such as "sid=abc; Path=/" has no such segment and is returned
        // unchanged.
        if (!authCookie.equals("")){
            String[] subStr = authCookie.split(";");
            String exp = null;
            for (String str:subStr){
                 if(str.contains("Expires")){
                     exp = str.replaceAll("Expires=", "");
                     break;
                 }
            }
            // A cookie without an expiration date is kept as is
            if (exp == null){
                return authCookie;
            }
            try{
                Date expDate = new Date(exp);
                // A date equal to or later than now counts as valid; a past or unparsable date
                // clears only the in-memory value and leaves the stored preference as it was.
                if(new Date().compareTo(expDate)<=0){
                    return authCookie;
                }else{
                    authCookie = "";
                    return "";
                }
            } catch (Exception e){
                authCookie = "";
                e.printStackTrace();
                return "";
            }
        }
        else{
            return authCookie;
        }
	}
	public void setAuthCookie(String authCookie) {
		SharedPreferences settings = TTApplication.getAppContext().getSharedPreferences(
			COOKIE_PREFS_NAME, 0);
		this.authCookie = authCookie;
		SharedPreferences.Editor editor = settings.edit();
		// commit writes the preference synchronously before returning.
		editor.putString(COOKIE_PREFS_NAME, authCookie);
		editor.commit();
	}
	public static RequestUtils getInstance(){
		if (RequestUtils.instance == null){
			RequestUtils.instance = new RequestUtils();
		}
		return RequestUtils.instance;
	}
	
	public RequestUtils() {
		super();
		this.downloadPool = new Hashtable<String, TTConnection>();
		SharedPreferences settings = TTApplication.getAppContext().getSharedPreferences(
                COOKIE_PREFS_NAME, 0);
		// Falls back to an empty string when nothing was stored, which getAuthCookie treats as no
		// cookie.
		this.authCookie = settings.getString(COOKIE_PREFS_NAME, "");
        pool = Executors.newFixedThreadPool(3, new LowPriorityThreadFactory());

	}

    private void runConnection(TTConnection connection){
        pool.submit(connection);
    }

	public void getRequest (String url){
		TTConnection mConnection = new TTConnection(authCookie, false);
		mConnection.get(hostUrl + url);
        runConnection(mConnection);
	}
	public void getRequest (String url, Handler callback){
		TTConnection mConnection = new TTConnection(callback, authCookie, false);
		mConnection.get(hostUrl + url);
        runConnection(mConnection);
	}
	public void getCustomDownload(String url, Handler callback){
		TTConnection mConnection = new TTConnection(callback, authCookie, true);
		// The URL is used as given, without hostUrl, and reading starts at offset 0.
		mConnection.get(url);
		mConnection.setDownloadFrom(0);
		runConnection(mConnection);
	}
	public void getDownloadStart(String url, long from, RandomAccessFile dataFile, Handler callback){
		TTConnection mConnection = new TTConnection(callback, authCookie, true, dataFile);
		mConnection.get(hostUrl + url);
		mConnection.setDownloadFrom(from);
		runConnection(mConnection);
		// Keyed by the relative url, so getDownloadStop must be given the same string; starting
		// the same url again replaces the entry, and only the newest connection can then be
		// stopped.
		downloadPool.put(url, mConnection);
	}
	public void getDownloadStop(String url){
		TTConnection mConnection = downloadPool.get(url);
		// A url that was never started is ignored.
		if (mConnection != null){
			mConnection.stopConnection();
		}
	}
	public void postRequest (String url, String body, Handler callback){
		TTConnection mConnection = new TTConnection(callback, authCookie, false);
		mConnection.post(hostUrl + url, body);
        runConnection(mConnection);
	}
    class LowPriorityThreadFactory implements ThreadFactory {
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r);
            t.setPriority(Thread.MIN_PRIORITY);
            return t;
        }
    }
	public void postRequest (String url, String body){
		TTConnection mConnection = new TTConnection(authCookie, false);
		mConnection.post(hostUrl + url, body);
        runConnection(mConnection);
	}
}
