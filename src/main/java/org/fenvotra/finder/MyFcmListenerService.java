/*
 * Turns each incoming Firebase message into a status-bar notification that opens MainActivity when
 * tapped. onMessageReceived passes the message's data map to sendNotification. sendNotification
 * puts the app name as the title and uses the optional "title" entry as the content text and
 * "message" as the sub-text.
 */
package org.fenvotra.finder;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import groovy.json.JsonException;

import java.util.Map;

public class MyFcmListenerService extends FirebaseMessagingService {


    private static final String LOG_TAG = "MyFcmListenerService";
    /**
     * A fixed id, so each new message replaces the previous notification rather than adding
     * another one.
     */
    private static final int NOTIFICATION_ID = 1;

    @Override
    public void onMessageReceived(final RemoteMessage message) {
        sendNotification(message.getData());
    }

    /**
     * Create and show a simple notification from the received message data.
     *
     * @param body data of the received message.
     */
    private void sendNotification(final Map body) {
        try {
            if (body != null) {
                NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

                Intent intent = new Intent(this, MainActivity.class);
                PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);

                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(this)
                                .setSmallIcon(R.drawable.notification_icon)
                                .setContentTitle(getResources().getString(R.string.app_name));

                // Keys missing from the data simply leave that line off the notification.
                if (body.containsKey("title"))
                    mBuilder.setContentText(body.get("title").toString());
                if (body.containsKey("message"))
                    mBuilder.setSubText(body.get("message").toString());
                mBuilder.setContentIntent(contentIntent);
                // Removes the notification from the status bar once the user taps it.
                mBuilder.setAutoCancel(true);
                mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
            } else Log.d(LOG_TAG, "json == null");
        } catch (JsonException e) {
            Log.d(LOG_TAG, "invalid json: ");
        }
    }
}
