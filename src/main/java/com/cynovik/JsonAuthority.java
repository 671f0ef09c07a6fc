package com.cynovik;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The charset of JSON text sent and received.
 */
public class JsonAuthority {
    public static final Charset ENCODING = StandardCharsets.UTF_8;
}
