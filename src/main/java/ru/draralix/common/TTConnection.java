/*
 * Runs one HTTP GET or POST and reports the outcome to an Android Handler, or for GET can return
 * the body synchronously. Callers construct it, optionally call setDownloadFrom, then call get,
 * post or create before run or getRunSynchronous. run opens the connection with 30-second timeouts
 * and the cookie, hands it to getRun or postRun by method, and posts DID_SUCCEED with the string
 * or DID_ERROR. getRun either buffers the body in memory or, with willCache, writes it into the
 * supplied RandomAccessFile, resuming from downloadFrom with a Range header. Another thread can
 * end any read loop through stopConnection.
 */
package ru.draralix.common;

import android.os.Handler;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class TTConnection implements Runnable {

	/**
	 * Values of Message.what sent to the handler: DID_START and IS_DOWNLOADING carry a byte count
	 * in arg1, DID_SUCCEED carries the response string in obj, and DID_ERROR carries an exception
	 * in obj.
	 */
	public final static int DID_START     = 0;
	public final static int DID_ERROR     = 1;
	public final static int DID_SUCCEED   = 2;
	public final static int IS_UPLOADING  = 3;
	public final static int IS_DOWNLOADING= 4;
	public final static int IS_CACHING    = 5;
	public final static int DID_JSON      = 6;

	/**
	 * Each read takes at most 50*1024 = 51200 bytes.
	 */
	private final static int MAX_BUFFER_SIZE = 50*1024;

	/**
	 * Values for create; because they are private, outside code selects them through get and post.
	 */
	private final static int GET = 0;
	private final static int POST = 1;

	private Handler handler;
	private int method;
	private String url;
	private String data;
	private String authCookie;
	private boolean willCache;
	private boolean shouldStop;
	private boolean failed;

	private long downloadFrom;
	private int size;
	/**
	 * Counts only the bytes read in this run, so progress adds downloadFrom to it.
	 */
	private int downloaded;

	/**
	 * Must be non-null when willCache is true and a GET runs, because bytes are written at the
	 * file's current pointer.
	 */
	private RandomAccessFile raf;
	
	/**
	 * With no handler no messages are sent, so the result is seen only through getRunSynchronous.
	 */
	public TTConnection(String authCookie, boolean willCache){
		this(null, authCookie, willCache);
	}
	
	public TTConnection(Handler handler, String authCookie, boolean willCache){
		this(handler, authCookie, willCache, null);
	}

	public TTConnection(Handler handler, String authCookie, boolean willCache, RandomAccessFile raf){
		this.handler = handler;
		this.authCookie = authCookie;
		this.willCache = willCache;
		downloadFrom = 0;
		this.raf = raf;
	}

	/**
	 * A nonzero offset adds a Range header, e.g. 1000 gives "bytes=1000-", and progress is then
	 * reported as downloaded + 1000.
	 */
	public void setDownloadFrom(long downloadFrom){
		this.downloadFrom = downloadFrom;
	}

	public void stopConnection(){
		shouldStop = true;
	}

	/**
	 * Must be called before run; a method other than GET or POST runs neither branch, so run
	 * reports DID_ERROR unless willCache.
	 */
	public void create(int method, String url, String data) {
		this.method = method;
		this.url = url;
		this.data = data;
	}

	public void get(String url) {
		this.create(GET, url, "");
	}

	public void post(String url, String data) {
		this.create(POST, url, data);
	}

	private String getRun(HttpURLConnection connection){
		String response = "";
		try{
			// Requests to other hosts carry no cookie (null), as in run().
			if(authCookie != null && !authCookie.equals(""))
				connection.setRequestProperty("Cookie", authCookie);

			if(downloadFrom != 0){
				connection.setRequestProperty("Range", "bytes="+downloadFrom+"-");
			}
			
			connection.setRequestMethod("GET");
	
			connection.connect();
	
			int response_code = connection.getResponseCode();
	
			// Status 200, 206 and 307 are all read as a body.
			if(response_code == HttpURLConnection.HTTP_OK || response_code == HttpURLConnection.HTTP_PARTIAL || 
				//fk redirection. :)
				response_code == 307
				
				){
				
				// try to get the size. yes, im paranoid.
				int gotSize = connection.getContentLength();
				// arg1 is the raw content length, which getContentLength gives as -1 when unknown.
				if(handler!=null)handler.sendMessage(Message.obtain(handler, DID_START, gotSize,0));
				
				// if unknown size, we treat that as if we need 1 byte from unlimited bytes. 
				// thats what downloader do. beautiful isnt it?
				if(gotSize < 1) gotSize = 1;
				
				if(size==-1)size = gotSize;
				
				InputStream in = connection.getInputStream();
	
				byte[] buf = new byte[MAX_BUFFER_SIZE];
				ByteArrayOutputStream result = new ByteArrayOutputStream();
				int read = 0;
				// shouldStop is checked before every read, so a stop keeps the bytes read so far
				// and the request still counts as finished.
				while(!shouldStop && (read = in.read(buf)) != -1){
					downloaded += read;
					if(!willCache) {
						//if we have no file, lets get the data
						result.write(buf, 0, read);
					}else{
						//if none we have somewhere to save our data, lets do that
						try {
							raf.write(buf, 0, read);
						} catch (IOException e) {
							Utils.reportError(e, false);
							e.printStackTrace();
						}
						if(handler!=null)handler.sendMessage(Message.obtain(handler, IS_CACHING, null));
					}
					if(handler!=null)handler.sendMessage(Message.obtain(handler, IS_DOWNLOADING, (int)(downloaded + downloadFrom),0));
				}

				// When caching, result is never written, so this yields "" and the data is only in
				// raf.
				response = result.toString();
			}
			
			// 416 - range request not satisfiable. 
			// most likely means that we already have all of the data. 
			// so treat this as it complete.
			else if(response_code == 416){
				// Reporting exactly downloadFrom tells the handler the file is already complete.
				if(handler!=null)handler.sendMessage(Message.obtain(handler, IS_DOWNLOADING, (int)downloadFrom,0));
			}
			else{
				// Any other status sets failed, which makes run send DID_ERROR.
				failed = true;
			}
			
		}catch(Exception e){
			failed = true;
			Utils.reportError(e, false);
			e.printStackTrace();
			try {
				response="";
			} catch (Exception e1) {}
		}
		return response;
	}
	
	/**
	 * Sends data as a UTF-8 body. On 200 it returns the body, unless a Set-Cookie value starting
	 * with "tentracksauth" is present, in which case that value is returned instead. On any other
	 * status it returns only that cookie, or "". On an exception it returns "" without setting
	 * failed.
	 */
	private String postRun(HttpURLConnection connection){
		String response = "";
		try{
			// lets encode and prepare all what we want to say
			byte[] data_bytes = data.getBytes("UTF-8");
	
			// set up some headers
			connection.setRequestProperty("Content-Length", "" + data_bytes.length);
			connection.setDoOutput(true);
	
			// send it
			connection.connect();
			
			// Unlike getRun, this start message carries no size.
			if(handler!=null)handler.sendMessage(Message.obtain(handler, DID_START));
			// write the request body
			OutputStream out = connection.getOutputStream();
			out.write(data_bytes);
			
			String res="";
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				BufferedInputStream in = new BufferedInputStream(connection.getInputStream());
				ByteArrayOutputStream result = new ByteArrayOutputStream();
				byte[] buf = new byte[MAX_BUFFER_SIZE];
				int read = 0;
				while(!shouldStop && (read = in.read(buf)) != -1)
					result.write(buf, 0, read);
	
				res = result.toString();
				
				//get cookie
				boolean hasAuthCookie = connection.getHeaderFields().containsKey("set-cookie");
				if(hasAuthCookie){
					List<String> list = connection.getHeaderFields().get("set-cookie");
					for(String s : list){
						if(s.startsWith("tentracksauth")){
							res = s;
							break;
						}
					}
				}
				
				return res;
			}
			else{
				boolean hasAuthCookie = connection.getHeaderFields().containsKey("set-cookie");
				if(hasAuthCookie){
					List<String> list = connection.getHeaderFields().get("set-cookie");
					for(String s : list){
						if(s.startsWith("tentracksauth")){
							res = s;
							break;
						}
					}
				}
				return res;
			}
		}catch(Exception e){
			Utils.reportError(e, false);
			e.printStackTrace();
			try {
				response="";
			} catch (Exception e1) {}	
			return response;
		}		
	}
	
	/**
	 * Any exception thrown while opening the connection bypasses both branches and goes straight
	 * to DID_ERROR with that exception.
	 */
	public void run(){
		String response = "";
		try {
			URL url_data = new URL(url);			
			HttpURLConnection connection = (HttpURLConnection)url_data.openConnection();
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);

			connection.setUseCaches(false);
			connection.setDoInput(true);
			if(authCookie!=null && authCookie.length() > 0)
				connection.setRequestProperty("Cookie", authCookie);

			switch(method){
			case GET:
				response = getRun(connection);
				break;
			case POST:
				response = postRun(connection);
				break;
			}

			// A failed request is an error; an empty reply counts as an error only without caching;
			// when caching, the data is in raf, so an empty string is normal.
			if(failed || (response.equals("") && !willCache)){
				if(handler!=null)handler.sendMessage(Message.obtain(handler, DID_ERROR, new Exception("Empty response. seems somthing is wrong")));
			}else{
				if(handler!=null)handler.sendMessage(Message.obtain(handler, DID_SUCCEED, response));
			}

		} catch (Exception e) {
			Utils.reportError(e, false);
			e.printStackTrace();
			if(handler!=null)handler.sendMessage(Message.obtain(handler, DID_ERROR, e));
		}
	}

	/**
	 * Always runs a GET whatever create set. It returns null only if building or opening the URL
	 * throws; if getRun fails it returns "". Handler messages are still sent when a handler is
	 * set.
	 */
	public String getRunSynchronous(){
		String response = null;
		try {
			URL url_data = new URL(url);			
			HttpURLConnection connection = (HttpURLConnection)url_data.openConnection();
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);

			connection.setUseCaches(false);
			connection.setDoInput(true);
			if(authCookie!=null && authCookie.length() > 0)
				connection.setRequestProperty("Cookie", authCookie);
			response = getRun(connection);
		} catch (Exception e) {
			Utils.reportError(e, false);
			e.printStackTrace();
		}
		return response;
	}
	
}
