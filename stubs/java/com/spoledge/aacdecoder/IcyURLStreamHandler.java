/*
 * Stand-in for the AAC decoder library's icy:// handler (the library is not served): an icy://
 * address is opened as the same address over HTTP.
 */
package com.spoledge.aacdecoder;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class IcyURLStreamHandler extends URLStreamHandler {

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        return new URL("http", url.getHost(), url.getPort(), url.getFile()).openConnection();
    }
}
