/*
 * Robolectric tests that run NetIntentService once per device id against a local HTTP stub portal
 * and check what it posts and schedules. Setup fills the stub's per-device notices and points the
 * service at the stub through the portal_url preference. Each poll checks that the service is
 * rescheduled 6 hours later, and returns notification 1's text, or null if none was posted.
 */
package com.alrolin.reapersreloaded;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.alrolin.reapersreloaded.services.NetIntentService;
import com.sun.net.httpserver.HttpServer;

import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class NetIntentServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Properties notices = new Properties();
    private HttpServer portal;

    @Before
    public void setUp() throws Exception {
        notices.setProperty("dev1", "Raid at dawn");
        notices.setProperty("dev2", "ok");
        portal = rrportal.PortalStub.start(notices);
        // The URL uses the port the stub actually bound, so each test reaches its own server.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("portal_url",
                "http://127.0.0.1:" + portal.getAddress().getPort() + "/webportal/rr_notification.asp").commit();
    }

    @After
    public void tearDown() {
        portal.stop(0);
    }

    /** Runs the service for a device, checks the 6-hour alarm, and returns notification 1's text. */
    private CharSequence poll(String androidId, Intent intent) {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        long start = System.currentTimeMillis();
        Robolectric.buildIntentService(NetIntentService.class, intent).create().handleIntent();
        ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(NetIntentService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // Start is read before the service runs, so the trigger must land 21,600,000 ms later,
        // give or take 5,000 ms.
        assertEquals(6 * 60 * 60 * 1000, alarm.triggerAtTime - start, 5000);
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        // Null means the service posted no notification on this poll; the alarm has already been
        // checked either way.
        if (n == null) return null;
        assertEquals(FullscreenActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        return n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    @Test
    public void launchPollsPortalNotifiesAndReschedules() {
        Robolectric.buildActivity(FullscreenActivity.class).setup();
        // The activity's onCreate started this intent, so the test runs the service with that
        // exact intent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NetIntentService.class.getName(), started.getComponent().getClassName());
        assertEquals("Raid at dawn", poll("dev1", started).toString());
    }

    @Test
    public void unknownDeviceShortNoticeOrPortalDownShowNothingButReschedule() {
        Intent intent = new Intent(app, NetIntentService.class);
        // dev3 has no notice, so the stub answers "false".
        assertNull(poll("dev3", intent));
        assertNull(poll("dev2", intent));
        portal.stop(0);
        // dev3 now has a notice, so the null below can only come from the stopped portal.
        notices.setProperty("dev3", "Raid at dawn");
        assertNull(poll("dev3", intent));
    }
}
