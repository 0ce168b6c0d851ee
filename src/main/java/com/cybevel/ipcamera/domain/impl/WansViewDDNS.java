/*
 * Resolves a WansView camera reached through a DDNS address, then serves MJPEG from
 * videostream.cgi and snapshots from /tmpfs/auto.jpg. setupCamera must finish before the stream or
 * snapshot URL is built, because it may rewrite config.host and config.port, which both URL
 * methods read.
 */
package com.cybevel.ipcamera.domain.impl;

import com.cybevel.ipcamera.domain.ICameraProxy;
import com.cybevel.ipcamera.stream.StreamFactory.StreamType;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.text.MessageFormat;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

public class WansViewDDNS extends WansView {
	
    @Override
    public StreamType getCameraStreamType() {
        return StreamType.MJPEG;
    }

    @Override
    public String getSnapshotUrl() {
        return MessageFormat.format("http://{0}:{1}/tmpfs/auto.jpg", config.host, config.port);
    }

    @Override
    public String getStreamUrl() {
        return MessageFormat.format("http://{0}:{1}/videostream.cgi?rate={2}", config.host, config.port,
                getCameraQualityStr());
    }
    
    @Override
    public void setupCamera(final ICameraProxy.OnCameraSetupListener listener) {
        // The blocking request runs on a new thread, so the listener is called from that thread,
        // with onSuccess or with onFailed.
        new Thread() {
            @Override
            public void run() {
                String url = MessageFormat.format("http://{0}:{1}/", config.host, config.port);
                try {
                    HttpClient httpClient = new DefaultHttpClient();
                    HttpParams params = httpClient.getParams();
                    // Redirects are turned off so a 302 reaches the check below instead of being
                    // followed.
                    HttpClientParams.setRedirecting(params, false); 
                    HttpGet get = new HttpGet(URI.create(url));
                    HttpResponse response = httpClient.execute(get);
                    // A DDNS address answers with a redirect to the camera's real host and port
                    if(response.getStatusLine().getStatusCode() == 302) {
                        // A 302 without a Location header makes this throw, and the last catch
                        // turns that into onFailed.
                        url = response.getFirstHeader("Location").getValue();
                        URI uri = URI.create(url);
                        config.host = uri.getHost();
                        // A Location that names a port, such as 8080, gives port "8080"; one
                        // without a port gets -1 from getPort, so the scheme's default port from
                        // URL is used, 80 for http.
                        config.port = Integer.toString(uri.getPort() != -1 ? uri.getPort() : uri.toURL().getDefaultPort());
                        config.setHttpAuth(getClient().getHttpClient(), config.host);
                    }
                    // Any status other than 302 also counts as success and leaves the config
                    // unchanged.
                    listener.onSuccess();
                    return;
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                listener.onFailed();
            }
            
        }.start();
    }

}
