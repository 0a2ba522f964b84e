/*
 * Backs a project with a folder. Api keys of the form "METHOD uri" are loaded from
 * apis.properties, new apis collect in memory, and save merges them in and rewrites the file. Each
 * session id gets its own CookieManager, so cookies the client sends or the server sets are stored
 * and replayed per session. Root-relative src attributes in buffered html responses are rewritten
 * into absolute urls on the client's Host.
 */
package cn.fenverel.phone.project.impl;

import cn.fenverel.phone.api.Api;
import cn.fenverel.phone.project.ControlledProject;
import cn.fenverel.phone.utils.HttpMessageUtils;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpObject;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.cookie.Cookie;
import io.netty.handler.codec.http.cookie.ServerCookieDecoder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

/** a project folder: the apis recorded into apis.properties, and a cookie store per session */
public class DefaultProject implements ControlledProject {

    static final String APIS_FILE = "apis.properties";

    private final File folder;

    /**
     * Holds the entries loaded from disk plus those merged in by save; keys are "METHOD uri" and
     * values are response content types.
     */
    private final Properties apis = new Properties();

    /**
     * Uses the same key as apis, so a later api with the same method and uri replaces the earlier
     * one.
     */
    private final Map<String, Api> addedApis = new ConcurrentHashMap<>();

    /**
     * Every null session id is mapped to one shared key, so all requests without a session share a
     * single cookie store.
     */
    private final Map<String, CookieManager> sessions = new ConcurrentHashMap<>();

    public DefaultProject(File folder) {
        this.folder = folder;
        File apisFile = new File(folder, APIS_FILE);
        // A missing file leaves the project with no apis, so a fresh project starts empty.
        if (apisFile.exists()) {
            try (InputStream in = Files.newInputStream(apisFile.toPath())) {
                apis.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    @Override
    public String getProjectSourceLoc() {
        return folder.getAbsolutePath();
    }

    @Override
    public void addApi(Api api) {
        addedApis.put(api.getMethod() + " " + api.getUri(), api);
    }

    public synchronized void save() {
        addedApis.forEach((key, api) -> apis.setProperty(key, StringUtils.defaultString(api.getRspContentType())));
        // Creates the folder on first save, so a line disposed without any traffic still writes
        // apis.properties.
        folder.mkdirs();
        try (OutputStream out = Files.newOutputStream(new File(folder, APIS_FILE).toPath())) {
            apis.store(out, null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private CookieManager session(String sessionId) {
        return sessions.computeIfAbsent(StringUtils.defaultString(sessionId), id -> new CookieManager());
    }

    @Override
    public void doCacheCookieFromAndAttachCookieToHttpRequest(String sessionId, String uri, HttpRequest request, boolean hasApiSession) {
        CookieManager session = session(sessionId);
        URI target = URI.create(uri);
        String cookieHeader = request.headers().get(HttpHeaderNames.COOKIE);
        if (cookieHeader != null) {
            // The LAX decoder is lenient about cookie syntax.
            for (Cookie cookie : ServerCookieDecoder.LAX.decode(cookieHeader)) {
                HttpCookie httpCookie = new HttpCookie(cookie.name(), cookie.value());
                // Path / makes the cookie apply to every path on the host, not just the path it
                // arrived on.
                httpCookie.setPath("/");
                session.getCookieStore().add(target, httpCookie);
            }
        }
        // Cookies the client sent are cached even without a session, but stored cookies are
        // attached only to a request that has a session.
        if (!hasApiSession) {
            return;
        }
        try {
            // CookieManager.get returns the cookies matching by domain, path and expiry under the
            // "Cookie" key, as name=value strings such as sid=abc.
            List<String> cookies = session.get(target, Collections.emptyMap()).get("Cookie");
            if (cookies != null && !cookies.isEmpty()) {
                // The header is replaced as a whole; the cookies the client sent were added to the
                // store above, so they reappear in the joined list.
                request.headers().set(HttpHeaderNames.COOKIE, String.join("; ", cookies));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void cacheCookieFromHttpResponse(String sessionId, String uri, String preferredHost, HttpResponse response, boolean hasApiSession) throws URISyntaxException {
        // getAll gives an empty list when there is no Set-Cookie header, and then nothing is
        // stored; the default CookieManager policy accepts only cookies whose domain matches the
        // uri's host.
        List<String> setCookies = response.headers().getAll(HttpHeaderNames.SET_COOKIE);
        try {
            session(sessionId).put(new URI(uri), Collections.singletonMap("Set-Cookie", setCookies));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** in a full html response, root-relative src urls become full urls on the preferred host */
    @Override
    public HttpObject fixMediaUrlsTobeFullPath4RspIfNecessary(HttpObject httpObject, HttpRequest request, String preferredHost, Charset charset) {
        // Only buffered full responses can be rewritten; streamed chunks, a blank Host and
        // non-html content pass through unchanged.
        if (!(httpObject instanceof FullHttpResponse) || StringUtils.isBlank(preferredHost) || !HttpMessageUtils.isHtmlContentMessage((FullHttpResponse) httpObject)) {
            return httpObject;
        }
        FullHttpResponse rsp = (FullHttpResponse) httpObject;
        String html = rsp.content().toString(charset);
        String fixed = html.replaceAll("src=\"/(?!/)", "src=\"http://" + preferredHost + "/");
        // Html with nothing to rewrite returns the original object, which avoids copying the body.
        if (fixed.equals(html)) {
            return httpObject;
        }
        byte[] bytes = fixed.getBytes(charset);
        FullHttpResponse newRsp = rsp.replace(Unpooled.wrappedBuffer(bytes));
        // The body length changes with the rewrite, so Content-Length must be reset, or clients
        // would read the wrong number of bytes.
        HttpUtil.setContentLength(newRsp, bytes.length);
        return newRsp;
    }
}
