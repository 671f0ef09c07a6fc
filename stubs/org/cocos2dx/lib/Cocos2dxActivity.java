// Stand-in for the old engine's activity (org.cocos2dx.lib): the program's running game activity
// is the main engine's, so getContext() answers with it.
package org.cocos2dx.lib;

import android.content.Context;

import dev.norvanex.lib.NorvanexActivity;

public class Cocos2dxActivity {
    public static Context getContext() {
        return NorvanexActivity.getContext();
    }
}
