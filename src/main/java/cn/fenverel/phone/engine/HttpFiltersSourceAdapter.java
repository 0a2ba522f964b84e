/*
 * Bridges the engine's HttpFilters into LittleProxy by building, for each incoming request, a
 * LittleProxy filter that calls the engine hooks in order. The session id is computed when the
 * request heads to the server. It is kept in a per-exchange field, so the response hook caches
 * cookies under the same session. The original request's Host header is captured once and handed
 * to both response hooks as the preferred host.
 */
package cn.fenverel.phone.engine;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpObject;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;

import org.apache.commons.lang3.StringUtils;

/** hands the engine's filters to LittleProxy, which does the proxying */
public class HttpFiltersSourceAdapter extends org.littleshoot.proxy.HttpFiltersSourceAdapter {

    /**
     * Subclasses override this to supply their own hooks; the default does nothing.
     */
    public HttpFilters filterRequest(ChannelHandlerContext ctx) {
        return new HttpFiltersAdapter();
    }

    @Override
    public org.littleshoot.proxy.HttpFilters filterRequest(HttpRequest originalRequest, ChannelHandlerContext ctx) {
        final HttpFilters filters = filterRequest(ctx);
        final String preferredHost = originalRequest.headers().get(HttpHeaderNames.HOST);
        return new org.littleshoot.proxy.HttpFiltersAdapter(originalRequest, ctx) {

            private String sessionId;

            @Override
            public HttpResponse proxyToServerRequest(HttpObject httpObject) {
                // Only the request head carries headers, so body chunks pass through untouched.
                if (httpObject instanceof HttpRequest) {
                    sessionId = filters.getSessionIdFromRequestAfterProxyToServerRequest(originalRequest);
                    filters.doCacheCookieFromAndAttachCookieToHttpRequestAfterProxyToServerRequest(sessionId, (HttpRequest) httpObject, StringUtils.isNotEmpty(sessionId));
                }
                // Returning null lets LittleProxy forward the request instead of answering it
                // directly with a response.
                return null;
            }

            @Override
            public HttpObject serverToProxyResponse(HttpObject httpObject) {
                if (httpObject instanceof HttpResponse) {
                    filters.cacheCookieFromHttpResponseBeforeServerToProxyResponse(sessionId, originalRequest.uri(), preferredHost, (HttpResponse) httpObject);
                }
                return httpObject;
            }

            @Override
            public HttpObject proxyToClientResponse(HttpObject httpObject) {
                return filters.proxyToClientResponse(httpObject, originalRequest, preferredHost);
            }
        };
    }

    @Override
    public int getMaximumResponseBufferSizeInBytes() {
        // Makes LittleProxy aggregate responses of up to 16 MiB into full responses, which the
        // html rewriting needs because it acts only on a FullHttpResponse.
        return 16 * 1024 * 1024;
    }
}
