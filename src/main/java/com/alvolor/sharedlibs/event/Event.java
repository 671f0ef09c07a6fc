/*
 * Base for typed events, where subclasses supply an id and any source and user-info values are
 * stored as Object and cast back to S and U when read.
 */
package com.alvolor.sharedlibs.event;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public abstract class Event<S, U> {
    final private Object source;
    final private Object userInfo;

    /**
     * This form leaves both the source and the user info null.
     */
    public Event() {
        source = null;
        userInfo = null;
    }
    public @NonNull abstract int getId();
    public @Nullable S getSource() {
        return (S)source;
    }
    public @Nullable U getUserInfo() {
        return (U)userInfo;
    }

    public Event(@Nullable S source, @Nullable U userInfo) {
        this.source = source;
        this.userInfo = userInfo;
    }
}
