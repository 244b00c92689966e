/*
 * Checks that a push message received by the messaging service becomes a system notification, and
 * only when notification permission is granted. posted() passes one message with a title and body
 * through onMessageReceived, then returns everything the NotificationManager shadow recorded. The
 * application is shared, but each test sets the permission before posting, so the outcome depends
 * only on that grant.
 */
package com.zenmenia.mobilecustomer;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import com.google.firebase.messaging.RemoteMessage;
import com.zenmenia.mobilesale.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationCustomServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * setupService creates the service and runs its onCreate before any message arrives.
     */
    private final NotificationCustomService service = Robolectric.setupService(NotificationCustomService.class);

    /**
     * The returned list is the manager's full record, so it is empty when nothing was posted.
     */
    private List<Notification> posted() {
        service.onMessageReceived(new RemoteMessage(new RemoteMessage.Notification("Offer", "New price list")));
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test public void messageBecomesANotificationOnTheAppChannel() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        List<Notification> posted = posted();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("Offer", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("New price list", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        // This is the channel id MainActivityTest expects onCreate to register, so the
        // notification lands on that channel.
        assertEquals("SHB_Finance_Sale_NormalNotification", notification.getChannelId());
        assertEquals(R.mipmap.ic_stat_onesignal_default, notification.getSmallIcon().getResId());
    }

    @Test public void withoutPermissionNothingIsPosted() {
        // With the permission denied, posted() must return normally and the manager must record
        // nothing.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(posted().isEmpty());
    }
}
