package com.alvolor.helpchatter;

import android.app.Activity;

/**
 * Feedback after a shake goes to the help chat.
 */
public class FeedbackLauncher {
    public static void launch(Activity activity) {
        Helpchatter.openConversation();
    }

    /** The chat is a screen of its own, so there is nothing to close. */
    public static void dismiss() {
    }
}
