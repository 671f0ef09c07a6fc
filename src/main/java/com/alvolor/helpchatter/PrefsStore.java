package com.alvolor.helpchatter;

/**
 * The same store as SharedPrefs, under the name PermissionHelper and FaqContentActivity use.
 */
public class PrefsStore extends SharedPrefs {
}
