package com.normezo.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.sqlite.SQLiteStatement;

import java.lang.ref.WeakReference;

final class UpdateCountStatement extends DatabaseManager {

    protected UpdateCountStatement(final WeakReference<Context> applicationWeakReference) {
        super(applicationWeakReference);
    }

    // Runs the statement and warns when the number of changed rows differs from the expected count.
    @Override
    @TargetApi(11)
    protected void executeStatement(final SQLiteStatement sqLiteStatement, final int count) {
        // executeUpdateDelete needs API level 11, hence the annotation; the return value is the
        // number of rows changed.
        int changed = sqLiteStatement.executeUpdateDelete();
        // A mismatch is only reported as a warning; the changes stay in place and nothing is
        // thrown.
        if (changed != count) {
            NormeZoLog.reportWarning(sqLiteStatement.toString() + '-' + changed + "<>" + count);
        }
    }
}
