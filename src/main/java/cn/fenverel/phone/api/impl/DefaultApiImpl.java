/*
 * Builds an api record from a proxied request, keyed by method and the full uri without
 * parameters. The response content type is learned later from a sample response, and the decoding
 * charset is read from that content type.
 */
package cn.fenverel.phone.api.impl;

import cn.fenverel.phone.api.Api;
import cn.fenverel.phone.utils.HttpMessageUtils;

import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpUtil;

import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** an api: the request's method and its full uri without parameters */
public class DefaultApiImpl implements Api {

    private final String method;

    private final String uri;

    /**
     * Null until bindSampleResponse runs, and it stays null if the sample response has no
     * Content-Type header.
     */
    private String rspContentType;

    public DefaultApiImpl(HttpRequest request) {
        this.method = request.method().name();
        try {
            this.uri = HttpMessageUtils.getFullRequestUriWithoutParams(request);
        } catch (URISyntaxException e) {
            // A request uri that java.net.URI cannot parse means no api can be built for it.
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public String getMethod() {
        return method;
    }

    @Override
    public String getUri() {
        return uri;
    }

    @Override
    public String getRspContentType() {
        return rspContentType;
    }

    @Override
    public void bindSampleResponse(HttpResponse response) {
        rspContentType = response.headers().get(HttpHeaderNames.CONTENT_TYPE);
    }

    @Override
    public Charset getRspContentDecodingCharset() {
        // Falls back to UTF-8 when the content type is null or names no charset: "text/html" gives
        // UTF-8, while "text/html; charset=GBK" gives GBK.
        return HttpUtil.getCharset(rspContentType, StandardCharsets.UTF_8);
    }
}
