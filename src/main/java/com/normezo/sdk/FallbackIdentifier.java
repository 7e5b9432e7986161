/*
 * An identifier variant whose append step adds nothing to the inherited builder.
 */
package com.normezo.sdk;

import android.content.Context;

final class FallbackIdentifier extends AbstractIdentifier {

	FallbackIdentifier(Context context) {
		super(context);
	}

    @Override
    protected void appendIdentifier() {
    }
}
