/*
 * Polls a portal over HTTP for a message tied to this device, shows the reply as a notification
 * when it qualifies, and then sets an alarm that starts the service again six hours later.
 * onHandleIntent runs on the IntentService worker thread. The blocking client runs the response
 * callbacks before the check that follows them, and onSuccess leaves the reply body in a
 * ResponseHolder for that check.
 */
package com.alrolin.reapersreloaded.services;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.alrolin.reapersreloaded.FullscreenActivity;
import com.alrolin.reapersreloaded.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;

import java.util.Calendar;

public class NetIntentService extends IntentService {

    public static final String LOG_TAG = "ExampleIntentService:IntentServiceSample";
    public static final String INTENT_URL = "INTENT_URL";
    public static final String INTENT_STATUS_CODE = "INTENT_STATUS_CODE";
    public static final String INTENT_HEADERS = "INTENT_HEADERS";
    public static final String INTENT_DATA = "INTENT_DATA";
    public static final String INTENT_THROWABLE = "INTENT_THROWABLE";
    /**
     * SyncHttpClient makes get block and run its callbacks on the calling thread, so
     * onHandleIntent can read the reply right after the call returns.
     */
    private final AsyncHttpClient aClient = new SyncHttpClient();
    public NetIntentService() {
        super("NetIntentService");
    }

    /**
     * Mutable holder, because the anonymous handler can only capture a final local; it starts
     * empty, so a failed request leaves "" and no notification is shown.
     */
    public class ResponseHolder{
        public String response="";
    }

    private void showNotification(Context context, String pResponse) {
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                new Intent(context, FullscreenActivity.class), 0);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle("RR Notifier")
                        .setContentText(pResponse);
        mBuilder.setContentIntent(contentIntent);
        mBuilder.setDefaults(Notification.DEFAULT_SOUND);
        mBuilder.setAutoCancel(true);

        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id 1 means each new notification replaces the previous one instead of adding
        // another.
        mNotificationManager.notify(1, mBuilder.build());
    }

    private void scheduleNextStart(Context pContext){
        Calendar cal = Calendar.getInstance();

        Intent intent = new Intent(pContext, NetIntentService.class);
        // The same intent, request code and flags give an equal PendingIntent on every run, so
        // setting the alarm again replaces the pending alarm rather than stacking a second one.
        PendingIntent pIntent = PendingIntent.getService(pContext, 0, intent, 0);

        // The offset 6*60*60*1000 = 21,600,000 ms is added to the current wall-clock time, and
        // RTC_WAKEUP wakes the device when the alarm fires.
        AlarmManager alarm = (AlarmManager)pContext.getSystemService(ALARM_SERVICE);

        // Schedule for 6 hours in the future
        alarm.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis() + (6 * 60 * 60 * 1000), pIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // The URL comes from the "portal_url" preference and falls back to the built-in address
        // when that key is unset.
        String portalUrl = PreferenceManager.getDefaultSharedPreferences(this).getString("portal_url", "https://rr-portal.example/webportal/rr_notification.asp");
        final ResponseHolder responseHolder = new ResponseHolder();

        // The device's ANDROID_ID is sent as the "androidid" query parameter.
        RequestParams lparams = new RequestParams("androidid", Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID));

        aClient.get(this, portalUrl, lparams, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                // called before request is started
                Log.d("service:request", "request started");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // called when response HTTP status is "200 OK"
                String responseText = new String(response);
                // The body is decoded with the platform default charset.
                responseHolder.response = responseText;
                Log.d("service:request", "request success " + responseText);

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                Log.d("service:request", "request failed "+ statusCode);

            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
                Log.d("service:request", "request retry "+ retryNo);
            }
        });

        // A notification appears only when the reply has no "false" anywhere and is longer than 2
        // characters; for example, "", "ok" and "not false" are skipped, while "Raid tonight" is
        // shown.
        if((responseHolder.response.indexOf("false") == -1) && (responseHolder.response.length()>2)){
            showNotification(this, responseHolder.response);
        }
        // This runs whatever the request outcome, so polling continues after failures.
        scheduleNextStart(this);
    }
}
