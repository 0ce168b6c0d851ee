/*
 * Supplies still frames by polling a JPEG URL. Two FrameFetchTask workers, started 500 ms apart,
 * each repeatedly GET the image, decode it into an RGB_565 Bitmap, and publish it as lastBitmap
 * under lock, notifying one waiter. getSnapshot blocks until a frame is marked ready or fetching
 * stops, then returns the latest bitmap. HTTP failures are reported to the listener and stop both
 * workers through the shared stopped flag. release stops the workers and wakes a waiting caller.
 */
package com.cybevel.ipcamera.stream;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.os.Build;

import com.cybevel.ipcamera.DebugLog;
import com.cybevel.ipcamera.domain.ICameraProxy;
import com.cybevel.ipcamera.ui.AppUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AUTH;
import org.apache.http.message.BasicHeader;

public class JpegFrameSource implements FrameSource {  

	private Object lock = new Object();
	/**
	 * Set by a worker after each decoded frame and cleared by every getSnapshot call, so a second
	 * snapshot waits for a new frame.
	 */
	private volatile boolean frameReady = false; 
	private volatile boolean stopped = false;  
	private ScheduledExecutorService executor;
	private ICameraProxy camera;
	private Bitmap lastBitmap;
	private StatusListener listener;
	
	public JpegFrameSource(ICameraProxy camera, StatusListener listener) {
		executor = Executors.newScheduledThreadPool(2);
		setListener(listener);
		this.camera = camera;
		int workers = 2;
		for (int i = 0; i < workers; i++) {
			// The offset start times stagger the two workers' requests.
			executor.schedule(new FrameFetchTask(), i * 500, TimeUnit.MILLISECONDS);
		}
	}
	

	private void notifyError(int type, String msg){
		if (listener != null)
			listener.onStatus(type, msg);
	}
	
	public void setListener(StatusListener listener) {
		this.listener = listener;
	}

	class FrameFetchTask implements Runnable { 
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
       @Override 
       public void run() {
    	   	Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
           	final String url = camera.getStreamUrl(); 
           	while (!stopped) {
           		try{ 
           			// the header is built but the request is sent without it
           			Header authHeader = new BasicHeader(AUTH.WWW_AUTH_RESP, camera.getBasicAuthStr());
           			HttpResponse res = camera.getClient().doGet(url, null, null);
           			int code = res.getStatusLine().getStatusCode();
           			// 401 and 403 are reported as type 2, and any other non-200 code as type 1.
           			// Setting stopped ends this loop, and the other worker's loop at its next
           			// check.
           			if (code == HttpStatus.SC_UNAUTHORIZED ||
           				code == HttpStatus.SC_FORBIDDEN){
           				String errorStr = code+" - "+res.getStatusLine().getReasonPhrase();
           				notifyError(2, errorStr);
           				stopped = true;
           				continue;
           			}else if (code != HttpStatus.SC_OK){
           				String errorStr = code+" - "+res.getStatusLine().getReasonPhrase();
           				notifyError(1, errorStr);
           				stopped = true;
           				continue;
           			}
           			final byte[] bitmapData = AppUtils.readAllBytes(res.getEntity().getContent());
           			final Options opt = new Options();
           			opt.inPreferredConfig = Config.RGB_565;
           			opt.inPurgeable = true;
           	        opt.inInputShareable = true;
           			opt.inSampleSize = 1; 
           			// On Honeycomb and later, the decoder is asked to reuse the previous mutable
           			// bitmap's memory through inBitmap.
           			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
           				opt.inMutable= true;
           				if (lastBitmap != null && lastBitmap.isMutable())
           					opt.inBitmap = lastBitmap;
           			}
           			Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(
           					camera.filterImageData(bitmapData)), null, opt);
           			if (bitmap != null) {
           				frameReady = true;
           				synchronized(lock){
           					lastBitmap = bitmap;
           					lock.notify();
           				}
           			}
           		}catch (OutOfMemoryError e){
           			DebugLog.warn("OOM in JPegStreamSource");
           		}catch (Exception e) { 
           			if (e instanceof IOException)
               			notifyError(1, e.getMessage());
           			synchronized(lock){
       					lock.notify();
       				}
           			break;
           		}
           	}
       } 
    } 	
	
	@Override
	public Bitmap getSnapshot() throws IOException {
		try {
			synchronized(lock){
				// After an interrupt the condition is checked again and the wait resumes.
				while((!stopped && !frameReady)){
					try{
						lock.wait();	
					}catch(InterruptedException e){
						continue;
					}
					// one wake-up is enough, also when it came from release() or a fetch error
					break;
				}	
			}
			if (lastBitmap == null)
				throw new IOException("Frame not ready");
			return lastBitmap;
		} finally {
			// Cleared even when the IOException is thrown.
			frameReady = false;
		}
	}
	
	@Override
	public void release(){
		this.listener = null;
		stopped = true;
		synchronized(lock){
			lock.notify();
		}
		// shutdownNow interrupts workers that may be blocked in a request, and stopped ends their
		// loops.
		executor.shutdownNow();
	}			
}
