/*
 * Hooks the app into Firebase Cloud Messaging delivery; onMessageReceived takes each incoming
 * message and returns without reading it.
 */
package com.jalvovan.fonebalance.services;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
    }

}
