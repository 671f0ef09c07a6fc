/*
 * Exposes one permission name as a compile-time string constant.
 */
package com.ixvotec.tiles2;

public final class Manifest {
    public static final class permission {
        /**
         * Callers compile this literal into their own classes.
         */
        public static final String DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION=
                "com.alvolor.pianotiles2gp.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
    }
}
