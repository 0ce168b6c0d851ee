/*
 * Stand-in for com.dropcam.android.media.H264Decoder (a native video decoder that no registry here
 * serves): the members the stream classes call, handing on to the pure-Java
 * decoders of org.jcodec:jcodec:0.2.5. Input is Annex-B units (start codes) from position 0 of a
 * heap or direct buffer.
 * H.264 (codecType 0): SPS and PPS are kept as they come; the slices of a picture are gathered and
 * decoded together, and a decoded picture makes a frame ready.
 * MPEG-4 part 2 (codecType 2): each call is one frame for jcodec's MPEG4Decoder; the VOL header
 * must come in band once (it is then put before each later VOP).
 * Whatever jcodec cannot decode leaves the frame unready; jcodec runs on a worker thread so that a
 * cut-off unit, on which it can loop for ever, costs one picture and a fresh jcodec decoder.
 * Output is RGB565 in native byte order, what Bitmap.copyPixelsFromBuffer expects of an RGB_565
 * bitmap.
 */
package com.dropcam.android.media;

import android.util.Log;

import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.io.model.SeqParameterSet;
import org.jcodec.codecs.mpeg4.MPEG4Decoder;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class H264Decoder {
    private static final String TAG = "H264Decoder";
    private static final int CODEC_MPEG4 = 2;
    /** Larger pictures (a broken SPS) are not decoded: 4096 x 4096. */
    private static final long MAX_PIXELS = 4096L * 4096L;

    /** jcodec can loop for ever on a cut-off unit, so it decodes on a worker, this long at most. */
    private static final long DECODE_TIMEOUT_MS = 3000;

    private final int codecType;
    private org.jcodec.codecs.h264.H264Decoder h264;
    private MPEG4Decoder mpeg4;
    /** The parameter sets seen, handed again to a fresh jcodec decoder after a hang. */
    private final List<ByteBuffer> spsSeen = new ArrayList<ByteBuffer>();
    private final List<ByteBuffer> ppsSeen = new ArrayList<ByteBuffer>();
    private ExecutorService worker;
    private Thread workerThread;

    /** Coded (macroblock-aligned) size the plane buffers are made for. */
    private int codedWidth, codedHeight;
    private Picture picture;
    private boolean frameReady;
    private int width, height;

    /** colorFormat: the callers always ask for 1 (RGB565), the only output made. */
    public H264Decoder(int colorFormat, int codecType) {
        this.codecType = codecType;
        newJcodecDecoder();
    }

    private void newJcodecDecoder() {
        if (codecType == CODEC_MPEG4) {
            mpeg4 = new MPEG4Decoder();
            return;
        }
        h264 = new org.jcodec.codecs.h264.H264Decoder();
        try {
            // one thread: then a hang is all on the worker, which can be stopped
            Field threaded = h264.getClass().getDeclaredField("threaded");
            threaded.setAccessible(true);
            threaded.setBoolean(h264, false);
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.w(TAG, "jcodec stays multi-threaded: " + e);
        }
        if (!spsSeen.isEmpty()) {
            h264.addSps(spsSeen);
        }
        if (!ppsSeen.isEmpty()) {
            h264.addPps(ppsSeen);
        }
    }

    /** Runs a jcodec decode on the worker; after DECODE_TIMEOUT_MS the worker and decoder go. */
    @SuppressWarnings({"deprecation", "removal"})
    private Picture runJcodec(Callable<Picture> decode) {
        if (worker == null) {
            ThreadPoolExecutor pool = new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "H264Decoder-jcodec");
                    t.setDaemon(true);
                    workerThread = t;
                    return t;
                }
            });
            pool.allowCoreThreadTimeOut(true); // no idle thread stays behind a dropped decoder
            worker = pool;
        }
        Future<Picture> job = worker.submit(decode);
        try {
            return job.get(DECODE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            Log.w(TAG, "jcodec hangs on this input: it is stopped, and a new decoder waits for the next picture");
            worker.shutdownNow();
            try {
                workerThread.stop();
            } catch (Throwable t) {
                // a JVM without Thread.stop: the daemon thread is left to itself
            }
            worker = null;
            pending.clear();
            newJcodecDecoder();
        } catch (ExecutionException e) {
            Log.w(TAG, "jcodec could not decode: " + e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return null;
    }

    /** Takes len bytes from position 0 of data; returns len. */
    public synchronized int consumeNalUnitsFromDirectBuffer(ByteBuffer data, int len, long timestamp) {
        ByteBuffer src = data.duplicate();
        src.clear();
        len = Math.max(0, Math.min(len, src.capacity()));
        byte[] copy = new byte[len];
        src.get(copy);
        Picture decoded = null;
        try {
            decoded = codecType == CODEC_MPEG4 ? decodeMpeg4(ByteBuffer.wrap(copy)) : decodeH264(ByteBuffer.wrap(copy));
        } catch (RuntimeException e) {
            Log.w(TAG, "jcodec could not decode: " + e);
        }
        if (decoded != null) {
            picture = decoded;
            width = decoded.getCroppedWidth();
            height = decoded.getCroppedHeight();
            frameReady = true;
        }
        return len;
    }

    /*
     * A picture may come as several slices, one per call, and jcodec decodes a picture from all its
     * slices at once. A slice starting at macroblock 0, or a parameter set, SEI or access unit
     * delimiter, ends the picture before it. Once the number of slices per picture is known, a
     * picture is decoded as soon as its last slice arrives, so single-slice streams show each frame
     * at once.
     */
    private final List<ByteBuffer> pending = new ArrayList<ByteBuffer>();
    private int slicesPerPicture; // 0 until one whole picture has been seen
    private int slicesSeen;       // slices of the current picture so far
    private boolean decodedEarly; // the current picture was decoded at slicesPerPicture

    private Picture decodeH264(ByteBuffer annexB) {
        Picture result = null;
        ByteBuffer nal;
        while ((nal = H264Utils.nextNALUnit(annexB)) != null) {
            if (nal.remaining() < 2) {
                continue;
            }
            int type = nal.get(nal.position()) & 0x1f;
            if (type == 1 || type == 5) {
                if (firstMbInSlice(nal) == 0) {
                    result = finishPicture(result);
                    slicesSeen = 0;
                    decodedEarly = false;
                }
                slicesSeen++;
                if (decodedEarly) {
                    // more slices than learned: this picture is gone, the next ones wait for all
                    slicesPerPicture = Math.max(slicesPerPicture, slicesSeen);
                    continue;
                }
                pending.add(nal);
                if (slicesPerPicture > 0 && slicesSeen >= slicesPerPicture) {
                    result = decodePending(result);
                    decodedEarly = true;
                }
            } else if (type >= 6 && type <= 9) {
                result = finishPicture(result);
                if (type == 7 || type == 8) {
                    ByteBuffer body = nal.duplicate();
                    body.get(); // jcodec reads parameter sets from past the NAL header
                    if (type == 7) {
                        SeqParameterSet sps = H264Utils.readSPS(body);
                        long w = (sps.picWidthInMbsMinus1 + 1L) << 4;
                        long h = (long) SeqParameterSet.getPicHeightInMbs(sps) << 4;
                        if (w <= 0 || h <= 0 || w * h > MAX_PIXELS) {
                            Log.w(TAG, "SPS ignored, picture size " + w + "x" + h);
                            continue;
                        }
                        codedWidth = (int) w;
                        codedHeight = (int) h;
                        remember(spsSeen, body);
                        h264.addSps(Collections.singletonList(body));
                    } else {
                        remember(ppsSeen, body);
                        h264.addPps(Collections.singletonList(body));
                    }
                }
            }
        }
        return result;
    }

    private static void remember(List<ByteBuffer> seen, ByteBuffer body) {
        if (seen.size() >= 8) {
            seen.remove(0);
        }
        ByteBuffer copy = ByteBuffer.allocate(body.remaining());
        copy.put(body.duplicate()).flip();
        seen.add(copy);
    }

    /** The slices waiting are a whole picture: decode them and learn the slice count. */
    private Picture finishPicture(Picture result) {
        if (pending.isEmpty()) {
            return result;
        }
        slicesPerPicture = slicesSeen;
        return decodePending(result);
    }

    private Picture decodePending(Picture result) {
        final List<ByteBuffer> slices = new ArrayList<ByteBuffer>(pending);
        pending.clear();
        if (codedWidth == 0) {
            return result; // no SPS yet
        }
        final org.jcodec.codecs.h264.H264Decoder decoder = h264;
        final byte[][] planes = newPlanes();
        Picture decoded = runJcodec(new Callable<Picture>() {
            @Override
            public Picture call() {
                return decoder.decodeFrameFromNals(slices, planes);
            }
        });
        return decoded != null ? decoded : result;
    }

    /** first_mb_in_slice, the ue(v) right after the NAL header. */
    private static int firstMbInSlice(ByteBuffer nal) {
        int pos = nal.position() + 1;
        int bit = 0;
        int zeros = 0;
        while (pos < nal.limit() && zeros < 32) {
            if ((nal.get(pos) >> (7 - bit) & 1) != 0) {
                break;
            }
            zeros++;
            if (++bit == 8) {
                bit = 0;
                pos++;
            }
        }
        int value = 0;
        for (int i = 0; i <= zeros && pos < nal.limit(); i++) {
            value = (value << 1) | (nal.get(pos) >> (7 - bit) & 1);
            if (++bit == 8) {
                bit = 0;
                pos++;
            }
        }
        return value - 1;
    }

    /** The stream headers (VOS/VO/VOL) last seen: jcodec wants them before every VOP. */
    private byte[] mpeg4Headers;

    private Picture decodeMpeg4(ByteBuffer frame) {
        int vop = indexOfVop(frame);
        if (vop > 0) {
            mpeg4Headers = new byte[vop];
            frame.duplicate().get(mpeg4Headers);
            VideoCodecMeta meta = mpeg4.getCodecMeta(frame.duplicate());
            if (meta != null && meta.getSize() != null) {
                Size size = meta.getSize();
                long w = (size.getWidth() + 15) & ~15, h = (size.getHeight() + 15) & ~15;
                if (w > 0 && h > 0 && w * h <= MAX_PIXELS) {
                    codedWidth = (int) w;
                    codedHeight = (int) h;
                }
            }
        } else if (vop == 0 && mpeg4Headers != null) {
            ByteBuffer joined = ByteBuffer.allocate(mpeg4Headers.length + frame.remaining());
            joined.put(mpeg4Headers).put(frame).flip();
            frame = joined;
        }
        if (codedWidth == 0) {
            return null;
        }
        final MPEG4Decoder decoder = mpeg4;
        final ByteBuffer data = frame;
        final byte[][] planes = newPlanes();
        return runJcodec(new Callable<Picture>() {
            @Override
            public Picture call() {
                return decoder.decodeFrame(data, planes);
            }
        });
    }

    /** Offset of the first VOP start code 00 00 01 B6, or -1. */
    private static int indexOfVop(ByteBuffer b) {
        for (int i = b.position(); i + 3 < b.limit(); i++) {
            if (b.get(i) == 0 && b.get(i + 1) == 0 && b.get(i + 2) == 1 && (b.get(i + 3) & 0xff) == 0xb6) {
                return i - b.position();
            }
        }
        return -1;
    }

    /** A fresh picture buffer each time: jcodec may keep a decoded picture as a reference. */
    private byte[][] newPlanes() {
        return Picture.create(codedWidth, codedHeight, ColorSpace.YUV420).getData();
    }

    public synchronized boolean isFrameReady() {
        return frameReady;
    }

    public synchronized int getWidth() {
        return width;
    }

    public synchronized int getHeight() {
        return height;
    }

    public synchronized int getOutputByteSize() {
        return width * height * 2;
    }

    /**
     * Writes the ready frame as RGB565 (BT.601, video range) from position 0 of out, without
     * moving its position, as far as out holds it; returns the bytes written. The frame is then no
     * longer ready.
     */
    public synchronized int decodeFrameToDirectBuffer(ByteBuffer out) {
        if (!frameReady || picture == null) {
            return 0;
        }
        frameReady = false;
        ByteBuffer dup = out.duplicate();
        dup.clear();
        ShortBuffer dst = dup.order(ByteOrder.nativeOrder()).asShortBuffer();
        int pixels = Math.min(width * height, dst.capacity());

        byte[] yPlane = picture.getPlaneData(0);
        byte[] uPlane = picture.getPlaneData(1);
        byte[] vPlane = picture.getPlaneData(2);
        int yStride = picture.getPlaneWidth(0);
        int cStride = picture.getPlaneWidth(1);
        int x0 = picture.getStartX();
        int y0 = picture.getStartY();
        short[] row = new short[width];
        for (int j = 0, done = 0; j < height && done < pixels; j++) {
            int yRow = (y0 + j) * yStride;
            int cRow = ((y0 + j) >> 1) * cStride;
            for (int i = 0; i < width; i++) {
                int x = x0 + i;
                // jcodec keeps samples as signed bytes: value - 128
                int yy = yPlane[yRow + x] + 128 - 16;
                int u = uPlane[cRow + (x >> 1)];
                int v = vPlane[cRow + (x >> 1)];
                int c = 298 * yy + 128;
                int r = clamp((c + 409 * v) >> 8);
                int g = clamp((c - 100 * u - 208 * v) >> 8);
                int b = clamp((c + 516 * u) >> 8);
                row[i] = (short) (((r & 0xf8) << 8) | ((g & 0xfc) << 3) | (b >> 3));
            }
            int n = Math.min(width, pixels - done);
            dst.put(row, 0, n);
            done += n;
        }
        return pixels * 2;
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }
}
