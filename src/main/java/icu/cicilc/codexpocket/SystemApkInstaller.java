/*
 * Hands a downloaded APK to the system installer through a content URI from UpdateApkProvider,
 * granting read access by flag and ClipData, then finishes the activity and removes its task.
 */
package icu.cicilc.codexpocket;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

final class SystemApkInstaller {
    static void open(Activity activity, File apk) throws IOException {
        Uri uri=UpdateApkProvider.uri(activity,apk);
        Intent intent=new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri,UpdateApkProvider.MIME)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setClipData(ClipData.newRawUri("Pocket update",uri));
        activity.startActivity(intent);
        activity.finishAndRemoveTask();
    }

    private SystemApkInstaller() {}
}
