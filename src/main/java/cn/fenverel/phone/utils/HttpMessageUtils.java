/*
 * Static helpers that build an api's identity from a request and detect html messages.
 */
package cn.fenverel.phone.utils;

import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMessage;
import io.netty.handler.codec.http.HttpRequest;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.lang3.StringUtils;

public final class HttpMessageUtils {

    private HttpMessageUtils() {
    }

    /** scheme, host and path of the request; the host comes from the Host header when the uri is relative */
    public static String getFullRequestUriWithoutParams(HttpRequest request) throws URISyntaxException {
        URI uri = new URI(request.uri());
        String scheme = uri.getScheme() == null ? "http" : uri.getScheme();
        String host = uri.getRawAuthority() == null ? request.headers().get(HttpHeaderNames.HOST) : uri.getRawAuthority();
        return scheme + "://" + host + uri.getRawPath();
    }

    public static boolean isHtmlContentMessage(HttpMessage message) {
        // Matches any Content-Type that contains text/html, ignoring case, such as "Text/HTML;
        // charset=utf-8"; a missing header gives false.
        return StringUtils.containsIgnoreCase(message.headers().get(HttpHeaderNames.CONTENT_TYPE), "text/html");
    }
}
