/*
 * Forwards Firebase Cloud Messaging events to Helpchatter: each incoming message's data map goes
 * to Helpchatter.handleFirebaseMessage with the application context, and each new registration
 * token goes to Helpchatter.setFirebaseToken.
 */
package com.alvolor.shared.service;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.alvolor.helpchatter.Helpchatter;

import java.util.Map;

public class KaFirebaseMessagingService extends FirebaseMessagingService
{
	@Override
	public void onMessageReceived(@NonNull RemoteMessage remoteMessage)
	{
		super.onMessageReceived(remoteMessage);
		Map<String,String> data = remoteMessage.getData();
		Helpchatter.handleFirebaseMessage(getApplicationContext(), data);
	}
	
	@Override
	public void onNewToken(String token) {	
		super.onNewToken(token);
		Helpchatter.setFirebaseToken(token);
		Log.d("test", "token received");
	}
}
