/*
 * Reads a multipart stream of still images from the camera's HTTP stream and turns each part into
 * a Bitmap on demand. open() issues the request through the proxy's client and wraps the 200
 * response body in a reader, or reports the failure to the listener and returns null. Each
 * getSnapshot() call marks the buffered stream, scans ahead for the start marker, rewinds, reads
 * the part header to learn the frame size, then rewinds again and reads the frame itself. The
 * frame size comes from the header, or from a scan for the end marker when the header has none.
 * The stream position, contentLength and the last decoded Bitmap are shared between calls, so
 * calls must be made one at a time.
 */
package com.cybevel.ipcamera.stream;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.cybevel.ipcamera.domain.ICameraProxy;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.message.BasicHeader;

public class MjpegFrameReader extends DataInputStream implements FrameSource {
    /**
     * Marker bytes are signed Java bytes, so -1 here matches a stream byte of 0xFF once
     * indexOfMarker casts it back to byte.
     */
    private final byte[] softStartMarker = new byte[]{-1, -40};
    private final byte[] endMarker = new byte[]{-1, -39};
    private final String contentLengthKey = "Content-Length";
    /**
     * Holds the size of the current frame in bytes, or -1 when it is unknown.
     */
    private int contentLength;
    private StatusListener callback;
    private Bitmap lastBitmap;
    ICameraProxy proxy;

    public MjpegFrameReader(InputStream stream, ICameraProxy proxy, StatusListener callback) {
        // The buffer size matches the mark limit in getSnapshot and the scan limit in
        // indexOfMarker, so reset() can always return to the mark after a full-length scan.
        super(new BufferedInputStream(stream, 250100));
        contentLength = -1;
        setCallback(callback);
        this.proxy = proxy;
    }

    /**
     * Consumes bytes from the stream until the whole marker has been seen, and returns how many
     * bytes were read through its last byte. It returns -1 after 250100 bytes without a match, and
     * throws EOFException if the stream ends first.
     */
    private int indexOfMarker(DataInputStream stream, byte[] marker) throws IOException {
        int matched = 0;

        for (int i = 0; i < 250100; ++i) {
            // readUnsignedByte gives 0..255, and the cast folds it back into the signed range used
            // by the marker arrays.
            if ((byte) stream.readUnsignedByte() == marker[matched]) {
                ++matched;
                if (matched == marker.length) {
                    return i + 1;
                }
            } else {
                // A mismatch restarts matching from the first marker byte. The byte that broke the
                // match is not compared against marker[0] again.
                matched = 0;
            }
        }

        return -1;
    }

    /**
     * Lowercases the header text and loads it as a Properties file, which splits each line at the
     * first ':' and trims leading spaces from the value. A line "Content-Length: 5120" therefore
     * becomes the key "content-length" with the value "5120".
     */
    private int parseContentLength(byte[] headerBytes) throws IOException {
        Properties props = new Properties();
        ByteArrayInputStream headerIn = new ByteArrayInputStream(new String(headerBytes).toLowerCase().getBytes());
        props.load(headerIn);
        // When the header has no such line, getProperty returns null and parseInt throws
        // NumberFormatException, which getSnapshot turns into -1.
        return Integer.parseInt(props.getProperty("Content-Length".toLowerCase()));
    }

    /**
     * Converts the consumed-byte count into the offset of the marker's first byte. If the marker
     * ends after 62 bytes, the two-byte marker starts at offset 60, so 60 bytes of part header
     * precede it.
     */
    private int markerEndOffset(DataInputStream stream, byte[] marker) throws IOException {
        int offset = this.indexOfMarker(stream, marker);
        return offset < 0 ? -1 : offset - marker.length;
    }

    /**
     * Returns null for a 401 or 403 status, for any other non-200 status, and for any exception,
     * so the caller must check the result before reading frames.
     */
    public static FrameSource open(ICameraProxy proxy, StatusListener listener) {
        MjpegFrameReader mjpegReader = null;
        try {
            String streamUrl = proxy.getStreamUrl();
            Header[] headers = new Header[1];
            headers[0] = new BasicHeader("Authorization", proxy.getBasicAuthStr());
            HttpResponse res = proxy.getClient().execute(streamUrl, null, null);
            // Get HTTP response
            int statusCode = res.getStatusLine().getStatusCode();
            // Authorization failures are reported with code 2, and every other failure is reported
            // with code 1 and the status line text or exception message.
            if (statusCode == HttpStatus.SC_UNAUTHORIZED || statusCode == HttpStatus.SC_FORBIDDEN) {
                String str = statusCode + " - " + res.getStatusLine().getReasonPhrase();
                if (listener != null) {
                    listener.onStatus(2, str);
                }
            } else if (statusCode != HttpStatus.SC_OK) {
                String str = statusCode + " - " + res.getStatusLine().getReasonPhrase();
                if (listener != null) {
                    listener.onStatus(1, str);
                }
            } else {
                // The reader takes over the response body stream, and closing the reader through
                // release() closes that stream.
                mjpegReader = new MjpegFrameReader(res.getEntity().getContent(), proxy, listener);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onStatus(1, e.getMessage());
            }
        }

        return mjpegReader;
    }

    public void setCallback(StatusListener callback) {
        this.callback = callback;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public Bitmap getSnapshot() throws IOException {
        // The mark is set at the start of the part header, and both resets below return here.
        mark(250100);
        // Everything before the start marker is the part header. For example, startIndex is 60
        // when the marker begins at byte 60.
        int startIndex = markerEndOffset(this, softStartMarker);
        reset();
        byte[] headerBytes = new byte[startIndex];
        // Reading the header moves the stream to the start marker. An end-marker scan from this
        // point then counts bytes from the start marker through the end of the end marker.
        readFully(headerBytes);
        try {
            contentLength = parseContentLength(headerBytes);
        } catch (NumberFormatException e) {
            contentLength = -1;
        }
        // A missing, negative or oversized length falls back to scanning for the end marker, so
        // the frame spans from the start marker to the end of the end marker.
        if (contentLength < 0 || contentLength > 250100) {
            contentLength = indexOfMarker(this, endMarker);
        }
        // Returns to the mark so the header can be skipped and the frame read as one block.
        reset();
        byte[] frameBytes = new byte[contentLength];
        skipBytes(startIndex);
        readFully(frameBytes);
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inPreferredConfig = Bitmap.Config.RGB_565;
        // The decoder may reuse the previous Bitmap's memory, so inMutable keeps each result
        // reusable for the next call.
        o.inPurgeable = true;
        o.inInputShareable = true;
        o.inSampleSize = 1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            o.inMutable = true;
            if (lastBitmap != null && lastBitmap.isMutable()) {
                o.inBitmap = lastBitmap;
            }
        }
        // The proxy may rewrite the frame bytes before decoding. The result may be null if
        // decoding fails, and it is still stored as lastBitmap.
        Bitmap decodedBmp = BitmapFactory.decodeStream(new ByteArrayInputStream(proxy.filterImageData(frameBytes)), null, o);
        lastBitmap = decodedBmp;

        return decodedBmp;
    }

    @Override
    public void release() {
        // Clears the listener and closes the stream on a separate thread, so the caller does not
        // wait for the close. Any exception from close() is ignored.
        callback = null;

        new Thread() {
            @Override
            public void run() {
                try {
                    MjpegFrameReader.this.close();
                } catch (Exception e) {
                }
            }
        }.start();
    }
}
