/*
 * Sends the complete action as a reminder's notification would, through a broadcast PendingIntent,
 * then reads the recorded completions through the Completions plugin. Completions recorded before
 * the page launches are still there when it drains. drain returns entries without removing them,
 * and ack removes the listed reminder ids. Completing cancels only the notification whose id came
 * with the action, an empty reminder id records nothing, and completing a reminder again leaves
 * the list unchanged.
 */
package ir.elderio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CompletionsTest {

    /** The complete action a reminder's notification carries. */
    private static void complete(String reminderId, int notificationId) throws Exception {
        Intent intent = new Intent(Page.context(), CompletionReceiver.class)
                .setAction(CompletionReceiver.ACTION_COMPLETE)
                .putExtra(CompletionReceiver.EXTRA_REMINDER_ID, reminderId)
                .putExtra(CompletionReceiver.EXTRA_NOTIFICATION_ID, notificationId);
        // The notification id doubles as the PendingIntent request code, so broadcasts for
        // different notifications stay distinct; settle lets the receiver run.
        PendingIntent.getBroadcast(Page.context(), notificationId, intent, PendingIntent.FLAG_IMMUTABLE).send();
        Page.settle();
    }

    @Test
    public void completeActionRecordsTheCompletionOnceAndDismissesTheNotification() throws Exception {
        NotificationManager manager = Page.context().getSystemService(NotificationManager.class);
        // Posting two notifications lets the test see that only the completed one is cancelled.
        manager.createNotificationChannel(new NotificationChannel("reminders", "یادآوری", NotificationManager.IMPORTANCE_HIGH));
        manager.notify(7, new Notification.Builder(Page.context(), "reminders")
                .setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle("دارو").build());
        manager.notify(8, new Notification.Builder(Page.context(), "reminders")
                .setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle("آب").build());

        complete("pill@3", 7);
        assertNull(shadowOf(manager).getNotification(7));
        assertNotNull(shadowOf(manager).getNotification(8));
        Page page = Page.launch();
        JSONArray first = page.ok("Completions", "drain", "{}").optJSONArray("completions");
        assertEquals(1, first.length());
        assertEquals("pill@3", first.optJSONObject(0).optString("reminderId"));

        // An empty reminder id is ignored: nothing is recorded and notification 8 stays up.
        complete("", 8);
        assertNotNull(shadowOf(manager).getNotification(8));
        // Completing the same reminder again, even from another notification, adds no second
        // entry.
        complete("pill@3", 8);
        JSONArray again = page.ok("Completions", "drain", "{}").optJSONArray("completions");
        assertEquals(first.toString(), again.toString());
    }

    @Test
    public void drainKeepsCompletionsUntilTheyAreAcked() throws Exception {
        complete("a@1", 1);
        complete("b", 2);
        Page page = Page.launch();
        assertEquals(2, page.ok("Completions", "drain", "{}").optJSONArray("completions").length());
        // ack without reminderIds is rejected.
        assertEquals("reminderIds is required", page.no("Completions", "ack", "{}"));
        // The number and the unknown id are accepted without error; only a@1 matches a recorded
        // completion.
        page.ok("Completions", "ack", "{\"reminderIds\":[\"a@1\",5,\"unknown\"]}");
        // b survives the earlier drain calls, showing that only ack removes an entry.
        JSONObject left = page.ok("Completions", "drain", "{}").optJSONArray("completions").optJSONObject(0);
        assertEquals("b", left.optString("reminderId"));
    }
}
