package com.miterix;

/**
 * What LogQueue does with its logs when a send cannot be made or fails. DEFAULT has no flag: the
 * logs stay queued for the next attempt.
 */
public enum EgressFailurePolicy {
    FAILURE_POLICY_DEFAULT(0),
    FAILURE_POLICY_RELEASE_FROM_QUEUE(1),
    FAILURE_POLICY_BLIT_TO_DISK(2);

    private final int flags;

    EgressFailurePolicy(int flags) {
        this.flags = flags;
    }

    public boolean hasFlag(EgressFailurePolicy flag) {
        return flag.flags != 0 && (flags & flag.flags) == flag.flags;
    }
}
