/*
 * Tests push end to end: pairing, opening a relay session and sending a reply, then enabling push
 * through its confirmation dialog and starting PushService from the intent the activity queued. It
 * checks the thread notification the service posts, the tap that opens the thread, and how a new
 * pairing makes old taps useless. Other cases cover a refused token turning push off, a denied
 * notification permission, the exact form of tapped links, and PushPolicy's retry, unseen and
 * truncation rules.
 */
package icu.cicilc.codexpocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

public class PushTest extends Harness {
    /**
     * Fixed thread id used in the reply body, the notification tag and the tapped link.
     */
    static final String THREAD = "7a6b5c4d-3e2f-4a1b-8c9d-0e1f2a3b4c5d";

    /**
     * Takes started services off the queue, skipping others, until it reaches the PushService
     * intent. It then builds the service from that intent and delivers one start command, and
     * fails if none was queued.
     */
    private ServiceController<PushService> startedService(MainActivity activity) {
        Intent started;
        do started = shadowOf(activity.getApplication()).getNextStartedService();
        while (started != null && !started.getComponent().getClassName().equals(PushService.class.getName()));
        assertNotNull(started);
        return Robolectric.buildService(PushService.class, started).create().startCommand(0, 1);
    }

    /**
     * Sends push.configure, confirms the dialog with its positive button, then idles the main
     * looper so work posted by the click runs before the test continues.
     */
    private static void enablePush(MainActivity activity) throws Exception {
        command(activity, "push.configure", "{}");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void anEventBecomesAThreadNotificationThatOpensTheThread() throws Exception {
        MainActivity activity = launch(null);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        pair(activity, TOKEN);
        String session = new JSONObject(command(activity, "relay", "{\"path\":\"session\",\"method\":\"POST\"}")
                .getJSONObject(1).getString("body")).getString("session");
        // The notification later reports this reply on THREAD, since its text echoes the reply
        // text.
        command(activity, "relay", new JSONObject().put("path", "reply").put("method", "POST")
                .put("headers", new JSONObject().put("X-Pocket-Session", session))
                .put("body", "{\"thread_id\":\"" + THREAD + "\",\"text\":\"推送\"}").toString());
        enablePush(activity);
        assertTrue(PushStore.prefs(activity).getBoolean("enabled", false));
        ServiceController<PushService> service = startedService(activity);
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // Notifications are tagged by scope and thread, so the lookup must use the current
        // pairing's scope with MESSAGE_ID.
        String tag = ThreadNotifications.tag(ThreadNotifications.scope(activity), THREAD);
        await(() -> shadowOf(manager).getNotification(tag, ThreadNotifications.MESSAGE_ID) != null);
        var posted = shadowOf(manager).getNotification(tag, ThreadNotifications.MESSAGE_ID);
        assertEquals("已收到：推送", posted.extras.getString("android.text"));
        service.destroy();
        // This is the intent the notification's PendingIntent would deliver. Handing it to the
        // activity must tell the page to open THREAD and must clear the notification.
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        controller.newIntent(tap);
        await(() -> scriptSeen("pocket.event(\"thread\",{\"thread\":\"" + THREAD + "\"}"));
        assertNull(shadowOf(manager).getNotification(tag, ThreadNotifications.MESSAGE_ID));
        // A second pairing changes the scope, so the old tap no longer opens anything.
        pair(activity, TOKEN);
        assertNull(ThreadNotifications.target(activity, tap));
    }

    @Test public void aRefusedPairingTurnsPushOffAndStopsTheService() throws Exception {
        MainActivity activity = launch(null);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // This token gets a 401 from the server, as RelayTest shows, so the service must stop
        // itself, clear enabled and store the re-pair message as status.
        pair(activity, "refused-token-abcdefghijklmnopqrstuvwxyz");
        enablePush(activity);
        ServiceController<PushService> service = startedService(activity);
        await(() -> shadowOf(service.get()).isStoppedBySelf());
        // The default of true means false proves the flag was written.
        assertFalse(PushStore.prefs(activity).getBoolean("enabled", true));
        assertEquals("电脑配对已失效，请重新配对", PushStore.prefs(activity).getString("status", ""));
    }

    @Test public void aDeniedPermissionKeepsPushOff() throws Exception {
        MainActivity activity = launch(null);
        pair(activity, TOKEN);
        enablePush(activity);
        // Enabling without the permission requests it with PushFeature.PERMISSION. Answering -1,
        // which is PackageManager.PERMISSION_DENIED, must leave enabled false.
        assertEquals(PushFeature.PERMISSION, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(PushFeature.PERMISSION,
                new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {-1});
        assertFalse(PushStore.prefs(activity).getBoolean("enabled", true));
    }

    @Test public void tappedLinksMustHaveTheExactFormAndCurrentScope() throws Exception {
        MainActivity activity = launch(null);
        String scope = ThreadNotifications.scope(activity);
        String base = "pocket-notification://thread/" + scope + "/" + THREAD + "/";
        assertNotNull(ThreadNotifications.validate(activity, android.net.Uri.parse(base + "42")));
        // Each bad link breaks one rule: a zero or zero-padded number, a query, an extra segment,
        // a foreign scope, or a thread that is not an id.
        for (String bad : new String[] {base + "0", base + "042", base + "42?x=1", base + "42/more",
                "pocket-notification://thread/other/" + THREAD + "/42", "pocket-notification://thread/" + scope + "/nope/42"})
            assertNull(bad, ThreadNotifications.validate(activity, android.net.Uri.parse(bad)));
        // target returns null for a plain ACTION_VIEW intent carrying a link that validate
        // accepts, unlike the tap intent taken from the notification.
        assertNull(ThreadNotifications.target(activity, new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(base + "42"))));
    }

    @Test public void pushPolicyRules() {
        // retryDelay starts at one minute and reaches four minutes at 2, as doubling would give.
        // It caps at fifteen minutes for 30 and treats a negative count like 0.
        assertEquals(60_000, PushPolicy.retryDelay(0));
        assertEquals(4 * 60_000, PushPolicy.retryDelay(2));
        assertEquals(15 * 60_000, PushPolicy.retryDelay(30));
        assertEquals(60_000, PushPolicy.retryDelay(-3));
        // 5 over 4 counts as unseen, an equal id does not, and 0 does not count even against -1.
        assertTrue(PushPolicy.unseen(5, 4));
        assertFalse(PushPolicy.unseen(4, 4));
        assertFalse(PushPolicy.unseen(0, -1));
        // bounded keeps the first n characters and adds an ellipsis only when it cut something.
        assertEquals("abc…", PushPolicy.bounded("abcdef", 3));
        assertEquals("abc", PushPolicy.bounded("abc", 3));
    }
}
