/*
 * Forwards user-acquisition event points to native code. Each UAEventType carries a fixed int
 * code, and triggerEventPoint passes only that code to NativeUtil.triggerUALogging.
 */
package com.alvolor.sharedlibs.kaAnalytics;

import com.ixvotec.util.NativeUtil;

public class KaUALoggingHelper {

    public static void triggerEventPoint(UAEventType type) {
           NativeUtil.triggerUALogging(type.getValue());
    }

    public enum UAEventType {
        UNSET( 0 ),

        // Engagement
        GAME_COMPLETED( 1 ),
        SCORE_ACHIEVED( 2),

        // Monetization
        RV_COUNT(3),
        USER_ENGAGED(4),
        PLAY_PASS_LAUNCH(5),
        SUBSCRIPTION_SIGN_UP(6),
        FREE_TRIAL(7);

        private final int value;

        UAEventType( int value ) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * Scans the constants in order. A code with no match, such as 9, yields UNSET rather than
         * null or an exception.
         */
        public static UAEventType fromValue( int value ) {
            for ( UAEventType type : values() ) {
                if ( type.getValue() == value ) {
                    return type;
                }
            }

            return UAEventType.UNSET;
        }
    }
}
