/*
 * Picks a Base64 implementation by platform level: API 7 gets the Base64Util helper called with
 * flag 2, and every other level uses android.util.Base64 without line wraps.
 */
package com.normezo.sdk;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Base64;

abstract class Base64Codec {

	static Base64Codec create() {
		// Only level 7 takes the legacy codec, because android.util.Base64 first appears in API 8.
		return Build.VERSION.SDK_INT == 7 ? new LegacyBase64Codec() : new NativeBase64Codec();
	}

	abstract String encode(byte[] data);
	abstract byte[] decode(byte[] data);

	static final class LegacyBase64Codec extends Base64Codec {

		String encode(byte[] data) {
			return Base64Util.encode(data, 2);
		}

		byte[] decode(byte[] data) {
			return Base64Util.decode(data, 2);
		}
	}

	@TargetApi(8)
	static final class NativeBase64Codec extends Base64Codec {

		String encode(byte[] data) {
			return Base64.encodeToString(data, Base64.NO_WRAP);
		}

		byte[] decode(byte[] data) {
			return Base64.decode(data, Base64.NO_WRAP);
		}
	}
}
