/*
 * Base for the HTTP requests in this package: it parses the target address once in the
 * constructor, exposes its host, port, scheme and path through the HTTPRequest interface, and
 * holds the decoded result. Subclasses read the body in their decodeEntity, usually through the
 * static decodeString helper, and store what they get with setResult.
 */
package com.norridex.net;

import com.util.download.HTTPRequest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("WeakerAccess")
public abstract class AbstractHttpRequest<T> implements HTTPRequest<T> {
    @Nullable
    private T result;
    @NotNull
    private URL url;

    public AbstractHttpRequest(@NotNull String url) {
        try {
            this.url = new URL(url);
        } catch (MalformedURLException e) {
            // A malformed address fails construction at once, so url is never null once an
            // instance exists.
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    @Override
    public String getDestinationHost() {
        return url.getHost();
    }

    @Override
    public Integer getDestinationPort() {
        // URL.getPort returns -1 when the address names no explicit port, so callers see -1 rather
        // than the scheme's default.
        return url.getPort();
    }

    @Override
    public String getDestinationScheme() {
        return url.getProtocol();
    }

    @Override
    public String getDestinationPath() {
        return url.getPath();
    }

    @Override
    @Nullable
    public T getResult() {
        return result;
    }

    protected void setResult(@Nullable T result) {
        this.result = result;
    }

    @NotNull
    protected URL getUrl() {
        return url;
    }

    public static String decodeString(HttpEntity e) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(e.getContent(),
                "UTF-8"));
        StringBuilder str = new StringBuilder();
        String line;
        // readLine strips line terminators and they are not added back, so a multi-line body comes
        // back joined into a single line.
        while ((line = in.readLine()) != null) {
            str.append(line);
        }
        return str.toString();
    }
}
