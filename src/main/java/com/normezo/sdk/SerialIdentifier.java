/*
 * Appends the device build serial followed by "#" to the inherited builder. The serial is skipped
 * when it is null, empty or equal to Build.UNKNOWN.
 */
package com.normezo.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

final class SerialIdentifier extends AbstractIdentifier {

	SerialIdentifier(Context context) {
		super(context);
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
    @Override
    protected void appendIdentifier() {
		if(Build.SERIAL != null && Build.SERIAL.length() > 0 && !Build.UNKNOWN.equals(Build.SERIAL)){
			builder.append(Build.SERIAL).append("#");
		}
    }
}
