/*
 * Builds one Apache DefaultHttpClient per camera over a pooled connection manager, choosing once,
 * in the constructor, whether every connection is plain or TLS. All requests pass through
 * execute(HttpUriRequest), which gives each a fresh context whose non-http.* attributes live in
 * sharedAttributes, so authentication state saved by one request is seen by the next. The
 * asynchronous path builds the request on the static commandExecutor, adds a read timeout, runs it
 * through that same execute and reads the body into a String before handing it to
 * ResponseCallback.deliver. The reuse and authentication strategies set in the constructor change
 * httpclient's defaults for long-lived streams and for Digest answered outside httpclient.
 */
package com.cybevel.ipcamera.http;

import android.content.Context;

import com.cybevel.ipcamera.DebugLog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScheme;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeLayeredSocketFactory;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.TargetAuthenticationStrategy;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * The HTTP client of one camera. Its video, audio, JPEG workers and PTZ commands use it at the
 * same time, so connections come from a thread-safe pool. The blocking calls return the response
 * with its content unread; the asynchronous ones read the body as text on a small shared executor
 * and hand it to a ResponseCallback. The headers/params arguments may be null.
 */
public class CameraHttpClient {

    /**
     * One client serves one camera, so its requests usually share one route; an open stream keeps
     * its connection leased until released, and a request beyond the 16th concurrent one to that
     * route waits for a free connection.
     */
    private static final int MAX_CONNECTIONS_PER_ROUTE = 16;
    private static final int MAX_CONNECTIONS = 32;
    /**
     * Set on the client's params, so it bounds the connect step of every request, streams
     * included.
     */
    private static final int CONNECT_TIMEOUT_MS = 10000;
    /**
     * Read timeout of the asynchronous commands only. Streams get none: a camera may be silent for
     * a while inside a long-lived MJPEG or audio response.
     */
    private static final int COMMAND_SOCKET_TIMEOUT_MS = 15000;

    /**
     * Static, so all clients share these four threads: at most four asynchronous commands run at
     * once across every camera and the rest queue. Daemon threads do not keep the process alive.
     */
    private static final ExecutorService commandExecutor = Executors.newFixedThreadPool(4, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "CameraHttpClient");
            t.setDaemon(true);
            return t;
        }
    });

    private final DefaultHttpClient httpClient;
    /**
     * Context attributes outside the "http." namespace, kept for the life of the client. This is
     * how the Digest challenge that BaseCameraProxy's interceptors save ("wwwAuthValue") reaches
     * the following requests; the http.* attributes stay with their own request.
     */
    private final Map<String, Object> sharedAttributes = new ConcurrentHashMap<>();

    /**
     * @param useSSL the camera speaks TLS with a certificate nothing vouches for (self-signed):
     *               any certificate and host name is accepted. Camera URLs are written as
     *               http://, so with this set both http and https connections use TLS.
     */
    public CameraHttpClient(boolean useSSL) {
        // Maps each scheme name to a socket factory and default port; the connection manager looks
        // the request URL's scheme up here.
        SchemeRegistry schemes = new SchemeRegistry();
        if (useSSL) {
            TrustAllSocketFactory tls;
            try {
                tls = new TrustAllSocketFactory();
            } catch (GeneralSecurityException e) {
                // Unchecked because the constructor declares no checked exception; a platform
                // without TLS fails here.
                throw new IllegalStateException(e);
            }
            schemes.register(new Scheme("http", 80, tls));
            schemes.register(new Scheme("https", 443, tls));
        } else {
            schemes.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
            // At run time org.apache.http.conn.ssl.SSLSocketFactory is the Android platform's copy
            // (android-all on Robolectric, the boot class path on a device), not httpclient's. It
            // has only the old SocketFactory interface, hence this Scheme constructor.
            schemes.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        }

        PoolingClientConnectionManager connections = new PoolingClientConnectionManager(schemes);
        connections.setDefaultMaxPerRoute(MAX_CONNECTIONS_PER_ROUTE);
        connections.setMaxTotal(MAX_CONNECTIONS);

        HttpParams params = new BasicHttpParams();
        // Fills in httpclient's defaults (protocol version, charsets, user agent) before the
        // connect timeout is laid over them; no socket timeout is set, so client-level reads wait
        // without limit.
        DefaultHttpClient.setDefaultHttpParams(params);
        HttpConnectionParams.setConnectionTimeout(params, CONNECT_TIMEOUT_MS);

        httpClient = new DefaultHttpClient(connections, params);
        // A connection is reused only after a response of known length. Closing an unfinished
        // chunked stream (a released MJPEG or audio source) would otherwise read it to its end,
        // which never comes; unreused connections are simply closed.
        httpClient.setReuseStrategy(new DefaultConnectionReuseStrategy() {
            @Override
            public boolean keepAlive(HttpResponse response, HttpContext context) {
                // Example: an MJPEG answer sent chunked has no Content-Length and its connection
                // is closed on release; a 200 with Content-Length 120 and keep-alive goes back to
                // the pool.
                return response.containsHeader(HTTP.CONTENT_LEN) && super.keepAlive(response, context);
            }
        });
        // BaseCameraProxy's interceptor answers a Digest challenge itself, so httpclient's retry
        // carries no scheme of its own; reporting that null scheme as a success would throw.
        httpClient.setTargetAuthenticationStrategy(new TargetAuthenticationStrategy() {
            @Override
            public void authSucceeded(HttpHost host, AuthScheme scheme, HttpContext context) {
                // A non-null scheme, from httpclient's own authentication, is still recorded as
                // usual.
                if (scheme != null) {
                    super.authSucceeded(host, scheme, context);
                }
            }
        });
    }

    public DefaultHttpClient getHttpClient() {
        return httpClient;
    }

    public void setUserAgent(String userAgent) {
        // Written into the client's params, so it applies to every later request, asynchronous
        // ones too.
        HttpProtocolParams.setUserAgent(httpClient.getParams(), userAgent);
    }

    /** Blocking GET. */
    public HttpResponse execute(String url, Header[] headers, List<NameValuePair> params) throws IOException {
        HttpGet request = new HttpGet(withParams(url, params));
        if (headers != null) {
            request.setHeaders(headers);
        }
        return execute(request);
    }

    /** Blocking GET, the same as execute(url, headers, params). */
    public HttpResponse doGet(String url, Header[] headers, List<NameValuePair> params) throws IOException {
        return execute(url, headers, params);
    }

    /** Blocking GET, the same as execute(url, headers, params). */
    public HttpResponse get(String url, Header[] headers, List<NameValuePair> params) throws IOException {
        return execute(url, headers, params);
    }

    /**
     * Blocking request. The body of a non-2xx answer is read at once, so its connection goes back
     * to the pool even when the caller only looks at the status.
     */
    public HttpResponse execute(HttpUriRequest request) throws IOException {
        // newContext gives this request its own http.* attributes while sharing the rest.
        HttpResponse response = httpClient.execute(request, newContext());
        HttpEntity entity = response.getEntity();
        // 3xx, 4xx and 5xx all qualify; BufferedHttpEntity holds the body in memory, and reading
        // the original to its end frees the connection.
        if (entity != null && response.getStatusLine().getStatusCode() >= 300) {
            response.setEntity(new BufferedHttpEntity(entity));
        }
        return response;
    }

    /** Asynchronous GET. */
    public void get(String url, ResponseCallback callback) {
        get(null, url, null, null, callback);
    }

    /** Asynchronous GET; the context is not used. */
    public void get(Context context, final String url, Header[] headers, final List<NameValuePair> params, ResponseCallback callback) {
        sendAsync(new Callable<HttpRequestBase>() {
            @Override
            public HttpRequestBase call() {
                return new HttpGet(withParams(url, params));
            }
        }, headers, null, callback);
    }

    /** Asynchronous GET, the same as get(context, url, headers, params, callback). */
    public void requestAsync(Context context, String url, Header[] headers, List<NameValuePair> params, ResponseCallback callback) {
        get(context, url, headers, params, callback);
    }

    /**
     * Asynchronous POST; the context is not used. Without a contentType the entity's own content
     * type is sent.
     */
    public void post(Context context, final String url, Header[] headers, final HttpEntity entity, String contentType, ResponseCallback callback) {
        sendAsync(new Callable<HttpRequestBase>() {
            @Override
            public HttpRequestBase call() {
                HttpPost post = new HttpPost(url);
                post.setEntity(entity);
                return post;
            }
        }, headers, contentType, callback);
    }

    /**
     * The request is built on the executor too, so a malformed URL is logged like any other
     * failure instead of reaching the caller.
     */
    private void sendAsync(final Callable<HttpRequestBase> requestFactory, final Header[] headers, final String contentType, final ResponseCallback callback) {
        commandExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Stays null until the factory succeeds, so the failure log shows a URL only when
                // one was built.
                HttpRequestBase request = null;
                try {
                    request = requestFactory.call();
                    if (headers != null) {
                        // setHeaders replaces whatever the request had; contentType is set
                        // afterwards so it wins over a Content-Type in headers.
                        request.setHeaders(headers);
                    }
                    if (contentType != null) {
                        request.setHeader(HTTP.CONTENT_TYPE, contentType);
                    }
                    // On the request's own params, so only this request gets the read timeout and
                    // the streams sharing the client's params keep none.
                    HttpConnectionParams.setSoTimeout(request.getParams(), COMMAND_SOCKET_TIMEOUT_MS);
                    // The blocking execute, so a non-2xx body is already buffered by the time it
                    // is read below.
                    HttpResponse response = execute(request);
                    HttpEntity entity = response.getEntity();
                    // Reads the whole body and so frees the connection; without a charset in
                    // Content-Type, EntityUtils decodes as ISO-8859-1.
                    String body = entity == null ? "" : EntityUtils.toString(entity);
                    int status = response.getStatusLine().getStatusCode();
                    if (status >= 200 && status < 300) {
                        callback.deliver(body);
                    } else {
                        // The callback hears nothing of a non-2xx answer; only the log records it.
                        DebugLog.warn("http " + response.getStatusLine() + " | " + request.getURI());
                    }
                } catch (Exception e) {
                    DebugLog.error("http request failed | " + (request == null ? "" : request.getURI()), e);
                }
            }
        });
    }

    private static String withParams(String url, List<NameValuePair> params) {
        if (params == null || params.isEmpty()) {
            return url;
        }
        return url + (url.contains("?") ? "&" : "?") + URLEncodedUtils.format(params, "UTF-8");
    }

    /** A context for one request that shares the non-http.* attributes with the client's others. */
    private HttpContext newContext() {
        return new BasicHttpContext() {
            @Override
            public Object getAttribute(String id) {
                // Example: "wwwAuthValue" is read from the shared map, while an "http.auth..." key
                // stays in this request's context.
                return isShared(id) ? sharedAttributes.get(id) : super.getAttribute(id);
            }

            @Override
            public void setAttribute(String id, Object obj) {
                if (!isShared(id)) {
                    super.setAttribute(id, obj);
                } else if (obj == null) {
                    sharedAttributes.remove(id);
                } else {
                    sharedAttributes.put(id, obj);
                }
            }

            @Override
            public Object removeAttribute(String id) {
                return isShared(id) ? sharedAttributes.remove(id) : super.removeAttribute(id);
            }
        };
    }

    private static boolean isShared(String id) {
        // A null id is never shared and goes to BasicHttpContext's own handling.
        return id != null && !id.startsWith("http.");
    }

    /**
     * TLS that accepts any certificate and host name. Written against httpclient's own
     * SchemeLayeredSocketFactory because the platform's SSLSocketFactory, which replaces
     * httpclient's at run time, has no trust-all constructor.
     */
    private static class TrustAllSocketFactory implements SchemeLayeredSocketFactory {

        private final javax.net.ssl.SSLSocketFactory tls;

        TrustAllSocketFactory() throws GeneralSecurityException {
            SSLContext context = SSLContext.getInstance("TLS");
            // The empty check methods accept every chain; null key managers send no client
            // certificate and a null SecureRandom takes the default.
            context.init(null, new TrustManager[]{new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }}, null);
            tls = context.getSocketFactory();
        }

        @Override
        public Socket createSocket(HttpParams params) {
            // Unconnected and plain; connectSocket connects it first and only then wraps it in
            // TLS.
            return new Socket();
        }

        @Override
        public Socket connectSocket(Socket socket, InetSocketAddress remote, InetSocketAddress local, HttpParams params) throws IOException {
            // Uses the socket from createSocket when given one.
            Socket plain = socket != null ? socket : new Socket();
            if (local != null) {
                plain.bind(local);
            }
            // The connection timeout comes from the client's params, 10 s.
            plain.connect(remote, HttpConnectionParams.getConnectionTimeout(params));
            // getHostString avoids a reverse DNS lookup; the host name is passed on for the TLS
            // session, and nothing in this factory checks it against the certificate.
            return createLayeredSocket(plain, remote.getHostString(), remote.getPort(), params);
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpParams params) throws IOException {
            // autoClose true: closing the TLS socket also closes the plain one under it.
            SSLSocket ssl = (SSLSocket) tls.createSocket(socket, target, port, true);
            // 15 s for asynchronous commands, 0 (no limit) for streams, whose params carry none.
            ssl.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
            // Handshaking here makes a TLS failure surface while connecting, not at the first
            // read.
            ssl.startHandshake();
            return ssl;
        }

        @Override
        public boolean isSecure(Socket socket) {
            return true;
        }
    }
}
