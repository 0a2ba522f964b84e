/*
 * Describes one recorded endpoint: its method and uri, plus the content type and charset of a
 * sample response.
 */
package cn.fenverel.phone.api;

import io.netty.handler.codec.http.HttpResponse;

import java.nio.charset.Charset;

public interface Api {

    String getMethod();

    String getUri();

    String getRspContentType();

    void bindSampleResponse(HttpResponse response);

    Charset getRspContentDecodingCharset();
}
