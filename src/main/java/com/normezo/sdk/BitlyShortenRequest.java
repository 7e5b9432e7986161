/*
 * Builds the GET URL for a Bitly v3 shorten call: scheme from forceHttp, host and path from
 * Request, then the token from KeyHolder.key, the URL-encoded long URL and a JSON format flag.
 */
package com.normezo.sdk;

import java.net.URLEncoder;

final class BitlyShortenRequest extends Request {
	
	private String longUrl = null;
	
	BitlyShortenRequest(final String longUrl) {
		super((byte) 2, "api-ssl.bitly.com", "/v3/shorten?");
		this.longUrl = longUrl;
		// With enabled false, HttpRequester makes one attempt and never retries this request.
		this.enabled = false;
	}
	
	String buildUrl() {
		String builtUrl = null;
		try {
			final StringBuilder urlBuilder = new StringBuilder((this.forceHttp ? "http://" : "https://"));
			urlBuilder.append(this.host);
			urlBuilder.append(this.path);
			urlBuilder.append("access_token=").append(new String(KeyHolder.key)).append('&');
			urlBuilder.append("longUrl=").append(URLEncoder.encode(longUrl, "UTF-8")).append('&');
			urlBuilder.append("format=json");
			builtUrl = urlBuilder.toString();
		}catch(Throwable th) {
			NormeZoLog.logErrorThrowable(th);
		}
		
		return builtUrl;
	}
}
