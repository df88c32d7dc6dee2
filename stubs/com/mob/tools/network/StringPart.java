/*
 * Stand-in for the tools library's text body of a request.
 */
package com.mob.tools.network;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class StringPart {
    private final StringBuilder text = new StringBuilder();

    public StringPart append(String s) {
        text.append(s);
        return this;
    }

    public InputStream toInputStream() {
        return new ByteArrayInputStream(text.toString().getBytes(StandardCharsets.UTF_8));
    }
}
