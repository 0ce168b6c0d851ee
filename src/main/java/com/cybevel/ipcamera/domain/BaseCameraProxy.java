/*
 * Abstract base for camera proxies, holding a CameraConfig and the CameraHttpClient that init
 * builds from it. init also installs two interceptors: a response interceptor saves a Digest
 * challenge in the HttpContext under "wwwAuthValue", and a request interceptor uses that challenge
 * to sign requests with Digest, or falls back to Basic credentials. initCamera runs on a
 * background thread. For a few relay domains it first probes for a 302 redirect, which getHost and
 * getPort then report, and afterwards it calls setupCamera. init must run before initCamera,
 * validateConfig, getRTSPUrl or any request, since all of them read config or client. The feature
 * methods near the end default to false, null, empty strings or NotImplementException, and
 * camera-specific subclasses override them.
 */
package com.cybevel.ipcamera.domain;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.cybevel.ipcamera.DebugLog;
import com.cybevel.ipcamera.http.CameraHttpClient;
import com.cybevel.ipcamera.http.ResponseCallback;
import com.cybevel.ipcamera.stream.AudioStreamFactory;
import com.cybevel.ipcamera.stream.ProtocolUtils;
import com.cybevel.ipcamera.stream.StreamFactory;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

public abstract class BaseCameraProxy implements ICameraProxy {

    /**
     * redirectedHost and redirectedPort are set only by initCamera after a 302 reply; while they
     * are null, getHost and getPort fall back to config.host and config.port.
     */
    protected String redirectedHost;
    protected String redirectedPort;
    protected CameraHttpClient client;
    protected CameraConfig config;

    /**
     * UI handler registered through setUIHandler; updatePresetPanel sends nothing while it is
     * null.
     */
    Handler handle;

    protected long getAsyncSleepTime() { return 1000; }
    public void asyncCommand(final Runnable runnable)
    {
        // new Handler() binds to the calling thread's Looper, so asyncCommand must be called from
        // a thread that has one, such as the main thread; the runnable then runs on that thread
        // after getAsyncSleepTime milliseconds.
        new Handler().postDelayed(runnable, getAsyncSleepTime());
    }

    protected void updatePresetPanel()
    {
        if (handle != null)
        {
            Message msg = new Message();
            msg.what = 3;
            handle.sendMessage(msg);
        }
    }

    public void setUIHandler(Handler handle)
    {
        this.handle = handle;
    }

    @Override
    public void initCamera(final OnCameraSetupListener setupListener)
    {
        // The probe does blocking network I/O, which Android rejects on the main thread, so the
        // work runs here; as a result setupCamera and the listener's callbacks run on this
        // background thread, not the UI thread.
        new Thread(){
            @Override
            public void run(){
                String lowerHost = config.host.toLowerCase();
                // Matching uses the lowercased host, so case does not matter; any other host skips
                // the probe and keeps config.host and config.port unchanged.
                if (lowerHost.contains(".nwsvr1.com") || lowerHost.contains(".nwsvr.com") || lowerHost.contains(".easyn.hk") || lowerHost.contains(".mytenvis.com") || lowerHost.contains(".gocam.so")) // hosts that may answer with an http 302 redirect
                {
                    // The probe always uses plain http on port 80, whatever config.port or
                    // config.useSSL say; the literal int 80 is below 1000, so MessageFormat adds
                    // no grouping separator.
                    String url = MessageFormat.format("http://{0}:{1}/", config.host, 80);
                    try
                    {
                        HttpClient httpClient = new DefaultHttpClient();
                        // With redirects off, the 302 reply itself is returned, so its Location
                        // header can be read.
                        HttpClientParams.setRedirecting(httpClient.getParams(), false); // disables the client from redirecting
                        HttpGet request = new HttpGet(URI.create(url));
                        HttpResponse response = httpClient.execute(request);
                        // A 302 switches getHost and getPort to the Location target; a Location
                        // without an explicit port gets its scheme's default port.
                        if (response.getStatusLine().getStatusCode() == 302)
                        {
                            Header locationHeader = response.getFirstHeader("Location");
                            URI location = URI.create(locationHeader.getValue());
                            redirectedHost = location.getHost();
                            redirectedPort = Integer.toString(location.getPort() != -1 ? location.getPort() : location.toURL().getDefaultPort());
                            // Credentials are registered again for the redirected host, as init
                            // did for config.host, so that credential lookups for the new target
                            // find them.
                            config.setHttpAuth(client.getHttpClient(), redirectedHost);

                            DebugLog.log("redirectedHost:"+redirectedHost+",port="+redirectedPort);
                        }
                    }
                    catch (MalformedURLException ex)
                    {
                        ex.printStackTrace();
                    }
                    catch (IOException ex)
                    {
                        ex.printStackTrace();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                // Reached whether the probe was skipped, succeeded or failed; failures are only
                // printed, so setup still continues with the configured host and port.
                setupCamera(setupListener);
            }

        }.start();
    }

    /**
     * The default setup only refreshes the preset panel and reports success; when reached from
     * initCamera it runs on that method's worker thread.
     */
    public void setupCamera(OnCameraSetupListener setupListener)
    {
        updatePresetPanel();
        setupListener.onSuccess();
    }

    public BaseCameraProxy(){
    }

    /**
     * Must run before any request, because it creates client and registers credentials for
     * config.host. The authMustAtTheEnd and rtspDigest hooks are read once here, so subclass
     * overrides take effect only through this call.
     */
    public void init(CameraConfig config){
        this.config=config;

        client = new CameraHttpClient(config.useSSL);
        config.setHttpAuth(client.getHttpClient(), config.host);

        PreemptiveAuth preemptiveAuth = new PreemptiveAuth();
        preemptiveAuth.authMustAtTheEnd = authMustAtTheEnd();
        preemptiveAuth.RTSPDigest = rtspDigest();

        // Inserted at position 0 so the preemptive header is set before the client's other request
        // interceptors run.
        client.getHttpClient().addRequestInterceptor(preemptiveAuth, 0);
        client.getHttpClient().addResponseInterceptor(new PersistentDigest());
    }

    /**
     * getHost and getPort prefer the redirect target found by initCamera; before that, or without
     * a redirect, they return the configured values.
     */
    public String getHost() { return redirectedHost == null ? this.config.host : redirectedHost; }
    public String getPort() { return redirectedPort == null ? this.config.port : redirectedPort; }

    protected boolean authMustAtTheEnd() { return false; }
    protected boolean rtspDigest() { return false; }

    protected String getRTSPUrl(String port)
    {
        String url;
        if (TextUtils.isEmpty(config.user) && TextUtils.isEmpty(config.password))
            url = MessageFormat.format("rtsp://{0}:{1}", getHost(), port);
        else if (TextUtils.isEmpty(config.user) && !TextUtils.isEmpty(config.password))
            url = MessageFormat.format("rtsp://{2}@{0}:{1}", getHost(), port, config.getEncUser());
        else
            url = MessageFormat.format("rtsp://{2}:{3}@{0}:{1}", getHost(), port, config.getEncUser(), config.getEncPassword());

        return url;
    }

    /**
     * Adds an Authorization header before each request, but only when the credentials provider has
     * credentials for the exact target host and port. With a Digest challenge saved by
     * PersistentDigest, it computes a Digest response for this request's method and URI; without
     * one, it uses Basic.
     */
    class PreemptiveAuth implements HttpRequestInterceptor {

        /**
         * authMustAtTheEnd puts Basic into the AuthState instead of writing the header directly,
         * and RTSPDigest picks buildDigestAuth over the qop variant, buildDigestAuthQop.
         */
        public boolean authMustAtTheEnd;
        public boolean RTSPDigest;

        @Override
        public void process(final HttpRequest request, final HttpContext context) {

            AuthState authState = (AuthState) context.getAttribute(ClientContext.TARGET_AUTH_STATE);

            if (authState == null) {
                authState = new AuthState();
            }

            CredentialsProvider credsProvider = (CredentialsProvider) context
                    .getAttribute(ClientContext.CREDS_PROVIDER);
            HttpHost targetHost = (HttpHost) context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);

            // With no credentials for this host and port, the request goes out without any
            // Authorization header from this interceptor.
            Credentials creds = credsProvider.getCredentials(new AuthScope(
                    targetHost.getHostName(), targetHost.getPort()));

            if (creds != null) {
                // The challenge lives in the HttpContext, so it carries over to later requests
                // only when the same context is reused for them.
                String wwwAuthValue = (String)context.getAttribute("wwwAuthValue");
                if (!TextUtils.isEmpty(wwwAuthValue))
                {
                    DebugLog.log("base http digest preem:" + wwwAuthValue);
                    DebugLog.log("base http digest method :" + request.getRequestLine().getMethod());
                    DebugLog.log("base http digest uri:" + request.getRequestLine().getUri());
                    DebugLog.log("base http digest rtsp version? " + RTSPDigest);

                    String digestResp;
                    if (RTSPDigest)
                        digestResp = ProtocolUtils.buildDigestAuth(wwwAuthValue, request.getRequestLine().getMethod(), request.getRequestLine().getUri(), config.user, config.password);
                    else
                        digestResp = ProtocolUtils.buildDigestAuthQop(wwwAuthValue, request.getRequestLine().getMethod(), request.getRequestLine().getUri(), config.user, config.password);

                    request.setHeader("Authorization", digestResp);
                    DebugLog.log("base http digest resp :" + digestResp);
                }
                else // no digest challenge saved yet; use basic auth
                {
                    DebugLog.log("base http wwwauth is null");
                    if (authMustAtTheEnd)
                    {
                        authState.setAuthScheme(new BasicScheme());
                        authState.setCredentials(creds);
                    }
                    else {
                        // A Basic header is added only when at least one of user and password is
                        // non-empty.
                        if (!TextUtils.isEmpty(config.user) || !TextUtils.isEmpty(config.password)) {
                            request.setHeader("Authorization", config.getBasicAuthStr());
                        }
                    }
                }
            }
        }
    }

    /**
     * Saves each Digest challenge from a WWW-Authenticate header, so that PreemptiveAuth can
     * answer the next request without waiting for a 401. Non-Digest challenges are never saved,
     * and replies without the header leave any saved challenge in place.
     */
    class PersistentDigest implements HttpResponseInterceptor {

        @Override
        public void process(HttpResponse response, HttpContext context) {

            int statusCode = response.getStatusLine().getStatusCode();
            String wwwAuthValue = (String)context.getAttribute("wwwAuthValue");
            Log.d("base http status=", response.getStatusLine().getStatusCode() + ", wwwauth=" + wwwAuthValue );
            boolean exitflag = false;
            // A 401 that arrives while a challenge is already saved means the Digest answer built
            // from it failed, so the saved challenge is dropped.
            if (!TextUtils.isEmpty(wwwAuthValue) && statusCode == 401)
            {
                context.removeAttribute("wwwAuthValue");
                exitflag=true;
                DebugLog.log("base http digest: this is retry already, exit");
            }

            Header wwwAuthHeader = response.getFirstHeader("WWW-Authenticate");
            if (wwwAuthHeader != null)
            {
                String wwwAuthStr = wwwAuthHeader.getValue();
                if (wwwAuthStr.startsWith("Digest "))
                {
                    Map<String, String> authParams = ProtocolUtils.parseAuthParams(wwwAuthStr);

                    String stale = authParams.get("stale");
                    // Example: a challenge is saved, and the next reply is a 401 with stale=false
                    // or no stale parameter. The challenge stays removed, so later requests fall
                    // back to Basic. With stale=true, meaning an expired nonce, the new challenge
                    // is saved and tried.
                    if (exitflag && (stale == null || stale.toLowerCase().equals("false")))
                    {
                        DebugLog.log("base http digest: no stale or stale is false");
                        return;
                    }

                    context.setAttribute("wwwAuthValue", wwwAuthStr); // save

                    DebugLog.log("base http digest: auth = " + wwwAuthHeader.getValue());
                }
            }
        }
    }

    @Override
    public CameraConfig getConfig()
    {
        return config;
    }

    public CameraHttpClient getClient(){ return client;}

    public void postAction(String url, String data)
    {
        try {
            // The reply is only logged. Any exception thrown while building the entity or sending
            // the request is printed and swallowed, so callers get no sign of failure.
            client.post(null, url, null, new StringEntity(data), null, new ResponseCallback() {
                @Override
                public void onSuccess(String res) {
                    Log.d("IPCamProxy", res + " | " + url);
                }
            });
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    public void callProxyUrl(String url)
    {
        try {
            // "Connection: close" asks the server to close the connection after its reply, so it
            // is not kept alive for reuse.
            BasicHeader close = new BasicHeader("Connection", "close");
            client.get(null, url, new Header[] {close}, null, new ResponseCallback() {
                @Override
                public void onSuccess(String res) {
                    Log.d("IPCamProxy", res + " | " + url);
                }
            });
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    // defaults, overridden by camera-specific subclasses
    @Override public boolean supportLEDSwitch() { return false; }
    @Override public void LEDSwitch(Context context) throws NotImplementException { throw new NotImplementException();}
    @Override public boolean supportInfraredSwitch() { return false; }
    @Override public void infraredSwitch(Context context)  throws NotImplementException { throw new NotImplementException();}
    @Override public boolean supportAlarmSwitch() { return false; }
    @Override public void alarmSwitch(Context context)  throws NotImplementException { throw new NotImplementException();}
    @Override public boolean supportAutoPatrol() { return false; }
    @Override public void autoPatrol(Context context)  throws NotImplementException { throw new NotImplementException();}
    @Override public boolean supportSetPreset() { return false; }
    @Override public void setPreset(Context context)  throws NotImplementException { throw new NotImplementException();}
    @Override public boolean supportDeletePreset() { return false; }
    @Override public void deletePreset(Context context)  throws NotImplementException { throw new NotImplementException();}
    @Override public boolean supportReboot() { return false; }
    @Override public void reboot()  throws NotImplementException { throw new NotImplementException();}
    @Override public boolean supportMicVolume() { return false; }
    @Override public void adjustMicVolume(Context context)  throws NotImplementException { throw new NotImplementException();}
    @Override public boolean supportVideoSettings() { return false; }
    @Override public void adjustVideoSettings(Context context)  throws NotImplementException { throw new NotImplementException();}
    @Override public boolean supportViewLog() { return false; }
    @Override public void viewLog(Context context)  throws NotImplementException { throw new NotImplementException();}

    @Override public boolean supportH264() { return false; }
    @Override public String getH264StreamUrl()  throws NotImplementException { throw new NotImplementException();}
    /**
     * The transport defaults to RTSP even though supportH264 defaults to false, so it matters only
     * once a subclass enables H.264.
     */
    @Override public StreamFactory.H264Transport getH264Type() { return StreamFactory.H264Transport.RTSP; }
    public AudioStreamFactory.AudioStreamType getAudioStreamType() { return null; }
    public AudioStreamFactory.CameraVendor getTalkStreamType() { return null; }

    @Override public boolean supportTalk() { return false; }
    @Override public String getTalkUrl() throws NotImplementException{ throw new NotImplementException();}
    @Override public boolean supportAudio()  { return false;  }
    @Override public String getAudioUrl() throws NotImplementException{ throw new NotImplementException();}
    /**
     * The audio sample rate defaults to 8000 Hz unless a subclass overrides it.
     */
    public int getAudioSampleRate()  {return 8000; }
    @Override public SupportedCodec getAudioFormat() { return SupportedCodec.NULL; }
    @Override public boolean requireRtspPort() { return false; }

    /**
     * Ten preset slots are offered by default.
     */
    @Override public int getPresetNumber() { return 10; }
    @Override public void onPreset(int presetNum)  throws NotImplementException { throw new NotImplementException();}
    @Override public boolean isPresetEnabled(int presetNum)  throws NotImplementException { throw new NotImplementException();}
    @Override public boolean allowEnableToggle(ToggleType toggleType)  throws NotImplementException { throw new NotImplementException();}
    @Override public boolean allowDisableToggle(ToggleType toggleType)  throws NotImplementException { throw new NotImplementException();}
    @Override public boolean enableToggle(ToggleType toggleType)  throws NotImplementException { throw new NotImplementException();}
    @Override public boolean disableToggle(ToggleType toggleType)  throws NotImplementException { throw new NotImplementException();}

    @Override public void closeCamera() {}
    @Override
    public void onCameraAction(CameraAction cameraAction) throws NotImplementException{
        throw new NotImplementException();
    }
    /**
     * A tap picks a cell of a 3x3 grid, and each diagonal becomes two single-axis moves,
     * horizontal first. The centre cell passes CameraAction.NULL through the default branch.
     * onCameraAction throws NotImplementException unless a subclass overrides it, so this method
     * does too.
     */
    @Override public void onMoveTo(Point point, int width, int height)  throws NotImplementException {
        CameraAction cameraAction = getMovetoCommand(point, width, height);
        switch (cameraAction){
            case MOVE_UPLEFT:
                onCameraAction(CameraAction.MOVE_LEFT);
                onCameraAction(CameraAction.MOVE_UP);
                break;
            case MOVE_UPRIGHT:
                onCameraAction(CameraAction.MOVE_RIGHT);
                onCameraAction(CameraAction.MOVE_UP);
                break;
            case MOVE_DOWNLEFT:
                onCameraAction(CameraAction.MOVE_LEFT);
                onCameraAction(CameraAction.MOVE_DOWN);
                break;
            case MOVE_DOWNRIGHT:
                onCameraAction(CameraAction.MOVE_RIGHT);
                onCameraAction(CameraAction.MOVE_DOWN);
                break;
            default:
                onCameraAction(cameraAction);
                break;
        }
    }

    @Override
    public String getCameraProductToken()
    {
        return null;
    }

    @Override
    public String getCameraProductDesc()
    {
        return null;
    }

    public String getTapToCenterDesc()
    {
        return "TAP TO CENTER";
    }

    public byte[] filterImageData(byte[] inputdata)
    {
        return inputdata;
    }

    public void validateConfig() throws CameraConfigValidateException
    {
        if (TextUtils.isEmpty(config.host))
            throw new CameraConfigValidateException("Invalid host");

        if (TextUtils.isEmpty(config.port) || !TextUtils.isDigitsOnly(config.port))
            throw new CameraConfigValidateException("Invalid port");

        try
        {
            if (this.getClass().getSimpleName().startsWith("Generic"))
                return;

            String location = String.format("http://%s:%s", config.host, config.port);
            URI uri = new URI(location);
            if (uri.getHost() == null || uri.getPort() == -1)
                throw new URISyntaxException(uri.toString(), "URI must have host and port parts");
        }
        catch (URISyntaxException ex)
        {
            throw new CameraConfigValidateException("Invalid host or port");
        }
    }

    protected CameraAction getMovetoCommand(Point point, int width, int height){
        CameraAction[][] moveTo = new CameraAction[][]{
                {CameraAction.MOVE_UPLEFT, CameraAction.MOVE_UP, CameraAction.MOVE_UPRIGHT},
                {CameraAction.MOVE_LEFT, CameraAction.NULL, CameraAction.MOVE_RIGHT},
                {CameraAction.MOVE_DOWNLEFT, CameraAction.MOVE_DOWN, CameraAction.MOVE_DOWNRIGHT}};
        // Example: on a 640x480 view, a tap at (600, 100) gives row 300/480 = 0 and column
        // 1800/640 = 2, which is MOVE_UPRIGHT. The point must satisfy 0 <= x < width and 0 <= y <
        // height; x equal to width gives index 3 and throws ArrayIndexOutOfBoundsException.
        return moveTo[3 * point.y / height][3 * point.x / width];
    }

    @Override
    public boolean SwapVertical() { return false; }
    @Override
    public boolean SwapHorizontal() { return false; }

    public String getBasicAuthStr()
    {
        return config.getBasicAuthStr();
    }
    public String getCameraSizeStr()
    {
        String cameraSize = "";
        // config.cameraSize must be non-null, because switching on a null enum throws
        // NullPointerException; any value outside the three cases returns an empty string.
        switch (config.cameraSize)
        {
            case Small:
                cameraSize = SmallResolution();
                break;
            case Medium:
                cameraSize = MediumResolution();
                break;
            case Large:
                cameraSize = LargeResolution();
                break;
        }

        return cameraSize;
    }
    public String getCameraQualityStr()
    {
        String cameraQuality = "";
        // As with size, config.cameraQuality must be non-null, and unmatched values return an
        // empty string.
        switch (config.cameraQuality)
        {
            case Motion:
                cameraQuality = MotionQuality();
                break;
            case Standard:
                cameraQuality = StandardQuality();
                break;
            case Clarity:
                cameraQuality = ClarityQuality();
                break;
        }

        return cameraQuality;
    }

    /**
     * These hooks return an empty string unless a subclass overrides them, which makes
     * getCameraSizeStr and getCameraQualityStr empty by default.
     */
    public String LargeResolution() { return ""; }
    public String MediumResolution() { return ""; }
    public String SmallResolution() { return ""; }
    public String MotionQuality() { return ""; }
    public String StandardQuality() { return ""; }
    public String ClarityQuality() { return ""; }

    // throws the checked NotImplementException without declaring it
    public String getSnapshotUrl() {
        try {
            throw new NotImplementException();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }
    public String getPrsetCaption(int presetNum) throws NotImplementException { throw new NotImplementException();}

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
