/*
 * Names and routes per-thread message notifications. A random scope kept in the pairing
 * preferences goes into every tag and tap URI, and changePairing replaces it, so notifications and
 * links from an earlier pairing no longer match. validate accepts a tapped URI only in the exact
 * form that open builds.
 */
package icu.cicilc.codexpocket;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

final class ThreadNotifications {
    private static final String SCOPE="notification_scope",
        ACTION="icu.cicilc.codexpocket.OPEN_THREAD";
    static final int MESSAGE_ID=1;
    private static final Pattern UUID_TEXT=Pattern.compile(
        "[0-9a-fA-F]{8}(?:-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}");

    private ThreadNotifications() {}

    /**
     * Returns the lowercase id for a well-formed UUID and an empty string otherwise, including for
     * null.
     */
    static String threadId(String value) {
        return value!=null&&UUID_TEXT.matcher(value).matches()?
            value.toLowerCase(Locale.ROOT):"";
    }

    static String scope(Context context) {
        SharedPreferences preferences=context.getSharedPreferences("pairing",Context.MODE_PRIVATE);
        // The lock keeps two threads from each storing a different new scope; apply updates the
        // in-memory values at once, so the second thread sees the first one's value.
        synchronized(preferences) {
            String value=preferences.getString(SCOPE,"");
            if (!value.isEmpty()) return value;
            value=UUID.randomUUID().toString();
            preferences.edit().putString(SCOPE,value).apply();
            return value;
        }
    }

    /**
     * Takes effect only when the caller commits or applies the editor.
     */
    static void changePairing(SharedPreferences.Editor editor) {
        editor.putString(SCOPE,UUID.randomUUID().toString());
    }

    static String tag(String scope,String thread) {
        return "pocket-thread:"+scope+":"+thread;
    }

    static void clear(Context context,String thread) {
        thread=threadId(thread);
        if (!thread.isEmpty()) {
            context.getSystemService(NotificationManager.class)
                .cancel(tag(scope(context),thread),MESSAGE_ID);
        }
    }

    static PendingIntent open(Context context,String scope,String thread,long cursor) {
        Uri data=new Uri.Builder().scheme("pocket-notification").authority("thread")
            .appendPath(scope).appendPath(thread).appendPath(Long.toString(cursor)).build();
        Intent intent=new Intent(context,MainActivity.class).setAction(ACTION).setData(data)
            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP
                |Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(context,MESSAGE_ID+131,intent,
            PendingIntent.FLAG_IMMUTABLE);
    }

    static Uri target(Context context,Intent intent) {
        return intent!=null&&ACTION.equals(intent.getAction())?
            validate(context,intent.getData()):null;
    }

    static Uri validate(Context context,Uri value) {
        if (value==null||!"pocket-notification".equals(value.getScheme())||
                !"thread".equals(value.getAuthority())) return null;
        List<String> parts=value.getPathSegments();
        // The cursor must be a positive decimal of at most 19 digits with no leading zero, so 0 or
        // 007 fails, and the scope must be the current one.
        return parts.size()==3&&value.getQuery()==null&&value.getFragment()==null&&
            scope(context).equals(parts.get(0))&&!threadId(parts.get(1)).isEmpty()&&
            parts.get(2).matches("[1-9][0-9]{0,18}")?value:null;
    }
}
