package com.mellelia.eng.alwayshome.client.device;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.mellelia.eng.alwayshome.R;
import com.mellelia.eng.alwayshome.client.main.MainActivity;

public class AppFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "AppFirebaseMsgService";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            scheduleJob();

        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {

            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            sendNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody());

        }
    }

    /**
     * There are two scenarios when onNewToken is called:
     * 1) When a new token is generated on initial app startup
     * 2) Whenever an existing token is changed
     * Under #2, there are three scenarios when the existing token is changed:
     * A) App is restored to a new device
     * B) User uninstalls/reinstalls the app
     * C) User clears app data
     */
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);

        sendRegistrationToServer(token);
    }

    private void scheduleJob() {
    }

    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }

    /**
     * Hands the refreshed FCM token to MainActivity.
     *
     * @param token The new token.
     */

    private void sendRegistrationToServer(String token) {
        // The token is handed to MainActivity through a static setter. This runs on the messaging
        // service's thread, not the UI thread.
        MainActivity.setFCMToken(token);
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     * A body of the form "text~link" opens the link when tapped.
     *
     * @param messageBody FCM message body received.
     */

    private void sendNotification(String notification_title, String messageBody) {
        Intent intent = new Intent();
        Uri content_url;
        String[] bodyPart = null;
        String msgBody = null;
        if (messageBody != null) {
            bodyPart = messageBody.split("~");
        }

        if (bodyPart != null && bodyPart.length == 2) {
            msgBody = bodyPart[0];
            intent.setAction(Intent.ACTION_VIEW);
            content_url = Uri.parse(bodyPart[1]);
            intent.setData(content_url);

            Log.d(TAG, "notification title: " + bodyPart[0]);
            Log.d(TAG, "notification link: " + bodyPart[1]);
        } else {
            msgBody = messageBody;
        }

        // Request code 0 with FLAG_ONE_SHOT means the tap intent can fire only once. A new
        // notification reuses the same request code.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.mipmap.ic_launcher_thundersurf)
                        .setContentTitle(notification_title == null ? getString(R.string.fcm_message) : notification_title)
                        .setContentText(msgBody == null ? "" : msgBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    "ThunderSurf title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // The fixed id 0 makes each new notification replace the one still showing instead of
        // stacking.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
