package com.alvolor.sharedlibs.userConsent;

/**
 * A network that follows the user's consent choice.
 */
public interface KaUserConsent {
    void updateUserDidProvideConsent(boolean didProvide);
}
