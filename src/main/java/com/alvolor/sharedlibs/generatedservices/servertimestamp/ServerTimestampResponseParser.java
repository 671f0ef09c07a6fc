/*
 * Turns the raw bytes of a server timestamp reply into a Long. A reply that ServerErrorBuilder
 * recognises as an error is thrown as that Error; otherwise the number after the first "=" in the
 * second ";;;"-separated segment is parsed and returned.
 */
package com.alvolor.sharedlibs.generatedservices.servertimestamp;

import androidx.annotation.NonNull;

import com.alvolor.sharedlibs.CompletionListener;
import com.alvolor.sharedlibs.core.ServerResponseParser;
import com.alvolor.sharedlibs.utils.ServerErrorBuilder;

import org.json.JSONObject;

public class ServerTimestampResponseParser extends ServerResponseParser<Long> {
    public ServerTimestampResponseParser(@NonNull byte[] data) {
        super(data);
    }

    @NonNull
    @Override
    public Long getResponse() throws Throwable {

        // The bytes are decoded with the platform default charset.
        String dataString = new String(data);

        com.alvolor.sharedlibs.core.Error error = new ServerErrorBuilder(dataString).build();
        if (error != null) {
            throw error;
        }

        long resultTimeStamp = parseTimestamp(dataString);

        return new Long(resultTimeStamp);
    }

    @Override
    public void getResponse(@NonNull CompletionListener<JSONObject> listener) throws Throwable {

    }

    // Response looks like "...;;;key=<timestamp>..."
    private Long parseTimestamp(String response){
        String splitedString[] = response.split(";;;");

        // For "a;;;t=42" the split gives ["a", "t=42"], and the second split yields "42", so 42 is
        // returned. A reply with no ";;;" or no "=" throws ArrayIndexOutOfBoundsException, and
        // non-numeric text throws NumberFormatException.
        return Long.parseLong(splitedString[1].split("=")[1]);
    }
}
