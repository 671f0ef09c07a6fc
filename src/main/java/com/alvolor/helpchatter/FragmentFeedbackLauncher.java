package com.alvolor.helpchatter;

import androidx.fragment.app.FragmentManager;

/**
 * FeedbackLauncher for hosts with a FragmentManager.
 */
public class FragmentFeedbackLauncher {
    public static void launch(FragmentManager fragmentManager) {
        Helpchatter.openConversation();
    }
}
