/*
 * Event that carries an arbitrary payload object, which is passed to the Event base and also kept
 * for getData; its id is the string resource for a registered notification token.
 */
package com.alvolor.sharedlibs.models.events;

import com.ixvotec.tiles2.R;
import com.alvolor.sharedlibs.event.Event;

public class NotificationFirebaseTokenRegisteredEvent extends Event<Object, Object>  {

    private Object mData = new Object();

    public NotificationFirebaseTokenRegisteredEvent(Object source, Object data) {
        super(source, data);
        mData = data;
    }

    public Object getData() {
        return mData;
    }

    @Override
    public int getId() {
        return R.string.event_notification_firebase_token_registered;
    }
}
