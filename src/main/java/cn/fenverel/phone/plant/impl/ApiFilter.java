/*
 * Records each proxied exchange in a project and can rewrite its HTML. The session id comes from a
 * request header, and cookies are cached and reattached through the shared project on both sides
 * of the server round trip. Each response is registered as an API sample, and its decoding charset
 * drives media URL fixing. When the product line has debug enabled, the HTML is also wrapped with
 * injected snippets. The static string table is decoded once at class load, and
 * DefaultPlant.skipChecks bypasses most guards.
 */
package cn.fenverel.phone.plant.impl;

import cn.fenverel.phone.api.Api;
import cn.fenverel.phone.api.impl.DefaultApiImpl;
import cn.fenverel.phone.engine.HttpFiltersAdapter;
import cn.fenverel.phone.plant.ProductLineComponentsType;
import cn.fenverel.phone.user.exception.ApiKeyExpiredException;
import cn.fenverel.phone.user.exception.ApiKeyNotExistException;
import cn.fenverel.phone.utils.HttpMessageUtils;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpObject;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;

import java.net.URISyntaxException;
import java.nio.charset.Charset;

import org.apache.commons.lang3.StringUtils;

class ApiFilter extends HttpFiltersAdapter {
    
    final ApiFilterSource source;

    /**
     * Indexed constants: 0 and 1 frame each snippet, 2 and 3 are the accepted leading markers of
     * the HTML text, 4 names the header set to the new body length, and 5 is the fallback session
     * id.
     */
    private static final String[] strings;

    ApiFilter(ApiFilterSource source) {
        this.source = source;
    }
    
    @Override
    public String getSessionIdFromRequestAfterProxyToServerRequest(HttpRequest originalRequest) {
        boolean skipChecks = DefaultPlant.skipChecks;
        String sessionId = originalRequest.headers().get(ProductLineComponentsType.DEV_KEY.getType());
        // The block exits early to keep the header value, so the fallback applies only when checks
        // are on and the header is missing or empty.
        sessionID : {
            if(skipChecks == true) {
                break sessionID;
            }
            if(!StringUtils.isEmpty(sessionId)) {
                break sessionID;
            }
            sessionId = strings[5];
        }
        return sessionId;
    }
    
    @Override
    public void doCacheCookieFromAndAttachCookieToHttpRequestAfterProxyToServerRequest(String sessionId, HttpRequest originalRequest, boolean hasApiSession) {
        // URI and API key failures are printed and swallowed, so proxying goes on either way.
        try {
            source.project.doCacheCookieFromAndAttachCookieToHttpRequest(sessionId, HttpMessageUtils.getFullRequestUriWithoutParams(originalRequest), originalRequest, hasApiSession);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (ApiKeyNotExistException e) {
            e.printStackTrace();
        } catch (ApiKeyExpiredException e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public void cacheCookieFromHttpResponseBeforeServerToProxyResponse(String sessionId, String originalUri, String preferredHost, HttpResponse originalResponse) {
        try {
            // Failures are printed and swallowed here too, so the response still reaches the
            // client.
            source.project.cacheCookieFromHttpResponse(sessionId, originalUri, preferredHost, originalResponse, true);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (ApiKeyExpiredException e) {
            e.printStackTrace();
        } catch (ApiKeyNotExistException e) {
            e.printStackTrace();
        }
    }

    /** register the api of the response, fix media urls and, when enabled, rewrite html content */
    @Override
    public HttpObject proxyToClientResponse(HttpObject httpObject, HttpRequest originalRequest, String preferredHost) {
        boolean skipChecks = DefaultPlant.skipChecks;
        // With checks on, a null request or object, or a non-response such as a content chunk, is
        // returned untouched. With skipChecks set, the cast below assumes an HttpResponse.
        httpObject: {
            if(skipChecks != true) {
                if (originalRequest == null || httpObject == null) {
                    break httpObject;
                }
                if (!(httpObject instanceof HttpResponse)) {
                    break httpObject;
                }
            }
            HttpResponse httpRsp = (HttpResponse) httpObject;
            // register api and bind the response to get its decoding charset
            Api api = new DefaultApiImpl(originalRequest);
            source.project.addApi(api);
            api.bindSampleResponse(httpRsp);
            // The charset taken from the sample response is reused by both rewrite steps to decode
            // and re-encode the body.
            Charset rawCharset = api.getRspContentDecodingCharset();
            // fix path of media if necessary
            httpObject = source.project.fixMediaUrlsTobeFullPath4RspIfNecessary(httpObject, originalRequest, preferredHost, rawCharset);
            // With skipChecks set, the HTML rewrite is never reached, even in debug mode.
            if(skipChecks == true) {
                return httpObject;
            }
            if (DefaultProductLine.isDebugEnabled(source.productLine)) {
                httpObject = rewriteHtmlResponse(httpObject, originalRequest, preferredHost, rawCharset);
            }
        }
        return httpObject;
    }
    
    /**
     * wraps the trimmed content of a full html response with injected snippets
     */
    @SuppressWarnings("deprecation")
    private HttpObject rewriteHtmlResponse(HttpObject httpObject, HttpRequest originalRequest, String preferredHost, Charset rawCharset) {
        boolean skipChecks = DefaultPlant.skipChecks;
        if(skipChecks == true) {
            return httpObject;
        }
        // Any failed condition breaks out and returns the original object. Only a full HTML
        // response with a non-blank preferred host, whose trimmed body starts with either marker,
        // is rebuilt.
        preCheck: {
            if (httpObject == null) {
                break preCheck;
            }
            if (!(httpObject instanceof FullHttpResponse)) {
                break preCheck;
            }
            if(originalRequest == null) {
                break preCheck;
            }
            if(!StringUtils.isNotBlank(preferredHost)) {// no preferred host will not act
                break preCheck;
            }
            FullHttpResponse fullHttpRsp = (FullHttpResponse) httpObject;
            if(!HttpMessageUtils.isHtmlContentMessage(fullHttpRsp)) {
                break preCheck;
            }
            // Trimming comes before the marker test, so leading whitespace does not block a match,
            // and the trimmed text is what gets wrapped.
            String htmlText = StringUtils.trim(fullHttpRsp.content().toString(rawCharset));
            String xmlText = htmlText;
            xmltrim: {
                if (StringUtils.startsWithIgnoreCase(xmlText, strings[2])) {
                    break xmltrim;
                }
                if (StringUtils.startsWithIgnoreCase(xmlText, strings[3])) {
                    break xmltrim;
                }
                break preCheck;
            }
            xmlText = buildInjectedSnippet(htmlText);
            // repackage into a new response
            byte[] xmlTextBytes = xmlText.getBytes(rawCharset);
            DefaultFullHttpResponse newRsp = new DefaultFullHttpResponse(fullHttpRsp.getProtocolVersion(), fullHttpRsp.getStatus(), Unpooled.copiedBuffer(xmlTextBytes));
            // Original headers are copied first, then the header named by strings[4] is
            // overwritten with the new byte count, so the value for the old body does not survive.
            newRsp.headers().set(fullHttpRsp.headers());
            newRsp.headers().set(strings[4], xmlTextBytes.length);
            httpObject = newRsp;
        }
        return httpObject;
    }

    /**
     * Makes one snippet per character entry from the property value: two entries give two
     * snippets, and that pair sits both before and after the HTML. An empty array returns the HTML
     * unchanged. With skipChecks set, only the first snippet is returned and the HTML is dropped.
     */
    private String buildInjectedSnippet(String html) {
        boolean skipChecks = DefaultPlant.skipChecks;
        StringBuilder injectedJsBuilder = new StringBuilder();
        String[] chars = DefaultProductLine.getCharacters(source.productLine);
        for (String c : chars) {
            injectedJsBuilder.append(strings[0] + DefaultProductLine.getPropertyValue(source.productLine) + (c) + strings[1]);
            if(skipChecks == true) {
                return injectedJsBuilder.toString();
            }
        }
        return injectedJsBuilder.toString() + html + injectedJsBuilder.toString();
    }

    static { 
        // Each char is XORed with one of five keys picked by its index mod 5: index 0 uses 110, 1
        // uses 92, and 5 uses 110 again. Results are interned.
        String[] encoded = new String[] { "", "", "", "", "", "" };
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            char[] c = encoded[i].toCharArray();
            for (int j = 0; j < c.length; j++) {
                int key;
                switch (j % 5) {
                case 0:
                    key = 110;
                    break;
                case 1:
                    key = 92;
                    break;
                case 2:
                    key = 45;
                    break;
                case 3:
                    key = 66;
                    break;
                default:
                    key = 31;
                    break;
                }
                c[j] = (char) (c[j] ^ key);
            }
            decoded[i] = new String(c).intern();
        }
        strings = decoded;
    }
}
