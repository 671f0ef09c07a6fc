/*
 * Forwards Firebase messaging callbacks to Helpchatter: each received message's data map, with the
 * application context, and each refreshed token, after the base class has run its own handling.
 */
package com.alvolor.services;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.alvolor.helpchatter.Helpchatter;

public class PianoTilesTwoFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // Only the key-value data payload is handed on; any notification part of the message is
        // not forwarded.
        Helpchatter.handleFirebaseMessage(getApplicationContext(), remoteMessage.getData());
    }

    @Override
    public void onNewToken(String newToken) {
        super.onNewToken(newToken);
        Helpchatter.setFirebaseToken(newToken);
    }
}
