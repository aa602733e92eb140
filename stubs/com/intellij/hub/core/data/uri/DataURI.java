// Stand-in for the Hub client library's data URI (data:<mime>;base64,<bytes>).
package com.intellij.hub.core.data.uri;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class DataURI {
    private final String mimeType;
    private final byte[] content;

    public DataURI(String uri) {
        int comma = uri == null ? -1 : uri.indexOf(',');
        if (comma < 0 || !uri.regionMatches(true, 0, "data:", 0, 5)) throw new IllegalArgumentException("Not a data URI: " + uri);
        String header = uri.substring(5, comma);
        String data = uri.substring(comma + 1);
        boolean base64 = header.endsWith(";base64");
        String mime = (base64 ? header.substring(0, header.length() - 7) : header).split(";")[0];
        mimeType = mime.isEmpty() ? "text/plain" : mime;
        try {
            content = base64 ? Base64.getMimeDecoder().decode(data) : URLDecoder.decode(data, StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Malformed data URI: " + e.getMessage(), e);
        }
    }

    public DataURI(String mimeType, InputStream content) {
        this.mimeType = mimeType;
        try (InputStream in = content) {
            this.content = in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String getMimeType() { return mimeType; }
    public byte[] getContent() { return content; }
    public String getDataURI() { return "data:" + mimeType + ";base64," + Base64.getEncoder().encodeToString(content); }

    @Override
    public String toString() { return getDataURI(); }
}
