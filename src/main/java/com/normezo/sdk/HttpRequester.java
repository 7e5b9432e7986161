/*
 * Sends Request objects through a Transport chosen by API level and retries failed sends. Above
 * API 8 it uses UrlConnectionTransport, at 8 an ApacheTransport over AndroidHttpClient, and below
 * 8 an ApacheTransport over a DefaultHttpClient built here. One ByteArrayPool capped at 2048 bytes
 * is passed to every send. send starts at attempt 1, and a failed status or an IOException leads
 * to a sleep and a recursive attempt while the request is enabled and the count is under 3.
 */
package com.normezo.sdk;

import android.annotation.TargetApi;
import android.net.http.AndroidHttpClient;
import android.os.Build;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

class HttpRequester {
	
	private ByteArrayPool bufferPool;
	private Transport transport;
	
	private static int bufferSize = 2048;	
	
	@TargetApi(8)
	HttpRequester() {
		if (Build.VERSION.SDK_INT > 8) {
			this.transport = new UrlConnectionTransport();
		} else if (Build.VERSION.SDK_INT == 8) {
			this.transport = new ApacheTransport(AndroidHttpClient.newInstance("normezo/0"));
		} else {				
			// 30-second connect and read timeouts, redirects off, and only the http scheme
			// registered on port 80.
			final BasicHttpParams params = new BasicHttpParams();
			HttpConnectionParams.setStaleCheckingEnabled(params, false);
			HttpConnectionParams.setConnectionTimeout(params, 30000);
			HttpConnectionParams.setSoTimeout(params, 30000);
			HttpConnectionParams.setSocketBufferSize(params, 8192);
			HttpClientParams.setRedirecting(params, false);
			HttpProtocolParams.setUserAgent(params, "normezo/0");
			final SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			HttpClientParams.setRedirecting(params, false);
			
			final ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(params, registry);
			final DefaultHttpClient client = new DefaultHttpClient(manager, params);
			this.transport = new ApacheTransport(client);
		}
		
		// bufferSize is the pool's total budget, so no array longer than 2048 bytes is ever kept.
		this.bufferPool = new ByteArrayPool(HttpRequester.bufferSize);
	}	
	
	Response send(final Request request) {
		return sendWithRetry(request, 1);
	}

	private Response sendWithRetry(final Request request, int retryCount) {
		Response response = null;
		try {
			response = transport.send(request, bufferPool);

			if (response == null) {
				// A null from the transport becomes an empty Response and is not retried.
				response = new Response();
			} else if (!response.isSuccess()) {
				// At most three attempts: it sleeps 1 s after attempt 1 and 2 s after attempt 2,
				// and a failed attempt 3 is only reported.
				if (retryCount < 3 && request.enabled) {
					try {
						if (NormeZoLog.isEnabled()) {
							NormeZoLog.logInfoError(new StringBuilder().append(response.getStatusCode()).append('-').append(request.buildUrl()).append(", going to sleep on retry ").append(retryCount).toString(), null);
						}
						Thread.sleep(retryCount * 1000);
						response = sendWithRetry(request, retryCount + 1);
					} catch (InterruptedException ex) {
						// An interrupted sleep returns null instead of the failed response.
						response = null;
					}
				} else {
					NormeZoLog.reportWarning(new StringBuilder().append(response.getStatusCode()).append('-').append(request.buildUrl()).toString());
				}
			}
		} catch (MalformedURLException muex) {
			NormeZoLog.reportWarningWithCause(request.buildUrl(), muex);
		} catch (Throwable sock) {
			if (sock instanceof IOException) {
				if (retryCount < 3 && request.enabled) {
					// Cleared first, so an interrupted sleep also ends with null.
					response = null;
					try {
						NormeZoLog.logInfoError(new StringBuilder().append(sock.getClass().getName()).append('-').append(request.buildUrl()).append(", retry ").append(retryCount).append(" going to sleep").toString(), null);
						Thread.sleep(retryCount * 1000);
						response = sendWithRetry(request, retryCount + 1);
					} catch (InterruptedException iex) {
						// interrupted while waiting, give up
					}

				} else if (sock instanceof UnknownHostException || sock instanceof SocketTimeoutException || sock instanceof ConnectTimeoutException) {
					NormeZoLog.logThrowable(sock);
				} else if (sock instanceof SocketException) {
					NormeZoLog.reportWarningWithCause(new StringBuilder().append(sock.getClass().getName()).append('-').append(sock.getMessage()).append('-').append(request.buildUrl()).toString(), null);
				} else if (sock instanceof SSLException) {
					NormeZoLog.reportWarningWithCause(new StringBuilder().append(sock.getClass().getName()).append('-').append(sock.getMessage()).append('-').append(request.buildUrl()).toString(), null);
				} else {
					NormeZoLog.reportWarningWithCause(new StringBuilder().append(sock.getClass().getName()).append('-').append(request.buildUrl()).toString(), sock);
				}
			} else {
				NormeZoLog.reportWarningWithCause(request.buildUrl(), sock);
			}
		}

		return response;
	}
	
	void shutdown() {
		transport.close();
	}
}
