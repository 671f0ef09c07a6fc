package com.alvolor.sharedlibs.utils;

import androidx.annotation.Nullable;

import com.alvolor.sharedlibs.core.Error;
import com.alvolor.sharedlibs.kaServerUtils.KaServerUtils;

/**
 * Reads a platform server reply: null when it reports status ok, else the error it carries.
 */
public class ServerErrorBuilder {

    private final String response;

    public ServerErrorBuilder(String response) {
        this.response = response;
    }

    @Nullable
    public Error build() {
        KaServerUtils.KaPlatformErrorCode code = KaServerUtils.getErrorCode(response);
        if (code == KaServerUtils.KaPlatformErrorCode.NoError) {
            return null;
        }
        return new Error(code.ordinal(), String.valueOf(response));
    }
}
