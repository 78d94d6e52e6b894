/*
 * Encodes raw PCM audio into AAC with MediaCodec on its own thread and writes it to an MPEG-4 file
 * with MediaMuxer. The caller runs configure, then start, then repeatedly calls getBuffer to
 * borrow a codec input buffer, fills it, and hands it back with pushBuffer; signalEndOfStream ends
 * the stream. run() takes the wrappers from a small queue, queues them into the codec with a
 * presentation time derived from the bytes fed so far, and drains encoded output into the muxer.
 * The volatile state and flags are shared by the producer and encoder threads, and release,
 * getBuffer and the error path lock on this object.
 */
package com.meltatia.androidbridge.media;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;

import timber.log.Timber;
import com.meltatia.androidbridge.nio.SXBufferWrapper;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class SXMP4AudioEncoder extends Thread {

    /**
     * Both timeouts are in microseconds, as MediaCodec's dequeue calls take them; input waits up
     * to 10 ms and output polls up to 1 ms.
     */
    private final int DEQUEUE_INPUT_TIMEOUT_USEC = 10000;
    private final int DEQUEUE_OUTPUT_TIMEOUT_USEC = 1000;

    private static final int US_PER_SECOND = 1000000;
    /**
     * Each sample takes two bytes per channel, so byte counts are divided by nbChannels * 2 to
     * give frames; see computePresentationTimeUsec.
     */
    private static final int BYTE_PER_SAMPLE_PER_CHANNEL = 2;
    /**
     * pushBuffer waits while size - 1 exceeds this, that is while the queue holds four or more, so
     * the queue can grow to four entries.
     */
    private static final int FIFO_MAX_SIZE = 2;
    /**
     * Sleep in milliseconds between checks in getBuffer and pushBuffer.
     */
    private static final int FIFO_POLL_INTERVAL = 5;

    private static final String CODEC_MIME_TYPE = "audio/mp4a-latm";

    /**
     * The states are ordered, and configure, start and pushBuffer compare them with < and >=.
     */
    private static final int STATE_STOPPED = 0;
    private static final int STATE_CONFIGURED = 1;
    private static final int STATE_STARTED = 2;

    /**
     * Hands filled input buffers from the producer to run(); each wrapper carries a codec input
     * index, and one with a null ByteBuffer marks end of stream.
     */
    private ConcurrentLinkedQueue<SXBufferWrapper> fifo;

    /**
     * Written by both threads: start() sets STARTED and release() on the encoder thread sets
     * STOPPED, which ends the producer's waiting loops.
     */
    private volatile int state;

    private MediaFormat trackFormat;
    private MediaCodec.BufferInfo bufferInfo;
    private MediaCodec encoder;

    private MediaMuxer muxer;
    private int trackIndex;
    private boolean muxerIsStarted;

    private int bitRate;
    private int nbChannels;
    private int sampleRate;

    private volatile boolean gotEndOfStream;
    /**
     * Set when the codec outputs a buffer flagged end of stream; the final drain stops on it.
     */
    private boolean reachedEndOfStream;

    private volatile boolean gotCancelled;

    /**
     * True only between encoder.start() in setupEncoder and the stop in releaseEncoder; getBuffer
     * waits for it before touching the codec.
     */
    private volatile boolean encoderIsStarted;

    /**
     * Sums buffer.limit(), so it counts bytes; it sets the presentation time of the next queued
     * buffer.
     */
    private long nbQueuedSamples;
    /**
     * Data buffers queued into the codec, not counting the end-of-stream buffer; the final drain
     * waits until nbEncodedFrames matches it.
     */
    private int nbQueuedFrames;
    private long nbEncodedFrames;

    private String outputPath;

    private Exception lastException;

    public SXMP4AudioEncoder(){
        state = STATE_STOPPED;
    }

    public void configure(int nbChannels, int sampleRate, int bitRate, String outputPath) {
        // configure is allowed only when stopped; a thread runs once, so start() then refuses an
        // encoder that has already run.
        if (state > STATE_STOPPED) {
            throw new RuntimeException("Invalid state");
        }

        this.nbChannels = nbChannels;
        this.sampleRate = sampleRate;
        this.bitRate = bitRate;

        this.nbQueuedSamples = 0;
        this.nbQueuedFrames = 0;
        this.nbEncodedFrames = 0;

        this.outputPath = outputPath;
        this.gotEndOfStream = false;
        this.gotCancelled = false;
        this.lastException = null;

        this.fifo = new ConcurrentLinkedQueue<SXBufferWrapper>();

        state = STATE_CONFIGURED;
    }

    @Override
    public void start() {
        // Needs a configured encoder whose thread has never run; state turns STARTED before
        // super.start() so getBuffer and pushBuffer accept calls as soon as this returns.
        if (state < STATE_CONFIGURED || getState() != State.NEW) {
            throw new RuntimeException("Invalid state");
        }
        state = STATE_STARTED;
        super.start();
    }

    @Override
    public void run() {
        try {
            // Setup starts the codec, which lets getBuffer leave its wait; a failure here goes to
            // the catch block.
            setup();

            encodeLoop:
            while (!gotEndOfStream && !gotCancelled) {
                // Draining on every pass keeps output moving so the codec can hand out more input
                // buffers; poll does not block, so the loop repeats while the queue is empty.
                drainEncoder(false);

                SXBufferWrapper wrapper = fifo.poll();
                if (wrapper != null) {
                    ByteBuffer buffer = wrapper.getByteBuffer();
                    if (buffer == null) {
                        // End of stream
                        gotEndOfStream = true;
                        // Retries until the codec gives an input buffer, then queues it empty with
                        // the end-of-stream flag and leaves the outer loop, skipping the data path
                        // below.
                        while (true) {
                            drainEncoder(false);
                            int inputBufIndex = encoder.dequeueInputBuffer(DEQUEUE_INPUT_TIMEOUT_USEC);
                            if (inputBufIndex >= 0) {
                                boolean rendered = render(inputBufIndex, null, true);
                                if (rendered) {
                                    break encodeLoop;
                                }
                            } else if (inputBufIndex != MediaCodec.INFO_TRY_AGAIN_LATER &&
                                    inputBufIndex != MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED &&
                                    inputBufIndex != MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                                throw new RuntimeException("MediaCodec failed to dequeue input buffer at end of stream");
                            }
                        }
                    }

                    // The wrapper carries the input index that getBuffer dequeued; the producer
                    // has already written its data into that codec buffer.
                    int index = (int) wrapper.getNativePtr();
                    boolean rendered = render(index, buffer, false);
                    if (rendered) {
                        nbQueuedFrames += 1;
                        // Counted after queuing, so a buffer's presentation time reflects only the
                        // bytes before it; for example, after 4096 stereo bytes the next buffer
                        // starts at 1024 frames.
                        nbQueuedSamples += buffer.limit();
                        wrapper.release();
                    }
                }
            }

            // Ensure the last encoded samples are written to the file
            drainEncoder(true);

            // Reached after the loop and a final drain that, with endOfStream true, keeps polling
            // until the output count matches the queued count, end of stream appears, or cancel is
            // set.
            release();
        } catch (Throwable th){
            Timber.d(th, th.getMessage());
            // Locked so the error path cannot release the codec while getBuffer holds it in a
            // dequeue.
            synchronized (this) {
                // An Error is wrapped, so release still runs.
                lastException = th instanceof Exception ? (Exception) th : new RuntimeException(th);
                release();
            }
        }
    }

    /**
     * Goes through pushBuffer like data, so it waits for room and fails once the encoder has
     * stopped.
     */
    public void signalEndOfStream() {
        pushBuffer(SXBufferWrapper.wrapByteBuffer(null));
    }

    public SXBufferWrapper getBuffer() {
        if (state != STATE_STARTED) {
            throwLastExceptionOrInvalidState();
        }

        // Waits for the encoder thread to start the codec; a stored exception is only printed on
        // each pass, and the loop ends once state leaves STARTED.
        while (state == STATE_STARTED && !encoderIsStarted) {
            if (lastException != null) {
                try {
                    throw lastException;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                Thread.sleep(FIFO_POLL_INTERVAL);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Called from the producer thread: it dequeues an input buffer straight from the codec,
        // and the index travels back to run() through the fifo. Locked with release(), which
        // frees the codec only between two tries.
        while (state == STATE_STARTED && encoderIsStarted) {
            synchronized (this) {
                if (state != STATE_STARTED) {
                    break;
                }
                int inputBufIndex = encoder.dequeueInputBuffer(DEQUEUE_INPUT_TIMEOUT_USEC);
                if (inputBufIndex >= 0) {
                    ByteBuffer inputBuf = encoder.getInputBuffers()[inputBufIndex];
                    return SXBufferWrapper.wrapMediaCodecBuffer(inputBufIndex, inputBuf);
                } else if (inputBufIndex != MediaCodec.INFO_TRY_AGAIN_LATER &&
                        inputBufIndex != MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED &&
                        inputBufIndex != MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    Timber.d("MediaCodec failed to dequeue an input buffer: " + inputBufIndex);
                    break;
                }
            }
        }

        // Reached when the encoder has stopped or the dequeue failed; this always throws.
        throwLastExceptionOrInvalidState();
        return null;
    }

    public void pushBuffer(SXBufferWrapper audioBuffer) {
        // Back-pressure: blocks the producer while the queue is full and the encoder is still
        // running.
        while (fifo.size() - 1 > FIFO_MAX_SIZE && state >= STATE_STARTED) {
            try {
                sleep(FIFO_POLL_INTERVAL);
            } catch (InterruptedException e) {
            }
        }
        if (state == STATE_STARTED) {
            fifo.add(audioBuffer);
        } else {
            throwLastExceptionOrInvalidState();
        }
    }

    /**
     * Prints the stored exception's stack trace, if any, and then always throws a RuntimeException
     * with the message Invalid state.
     */
    private void throwLastExceptionOrInvalidState() {
        synchronized (this) {
            if (lastException != null) {
                try {
                    throw lastException;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            throw new RuntimeException("Invalid state");
        }
    }

    /**
     * Only sets a flag; run() and drainEncoder check it and stop at their next test, and release
     * then runs as usual.
     */
    public void cancel() {
        gotCancelled = true;
    }

    private void setup() {
        setupEncoder();
        setupMuxer(this.outputPath);
    }

    private void setupEncoder() {
        bufferInfo = new MediaCodec.BufferInfo();

        MediaFormat outputAudioFormat = MediaFormat.createAudioFormat(
                CODEC_MIME_TYPE, sampleRate, nbChannels);
        outputAudioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE,
                MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        outputAudioFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        outputAudioFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 8192);
        outputAudioFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);

        try {
            encoder = MediaCodec.createEncoderByType(CODEC_MIME_TYPE);
        } catch (IOException e) {
            throw new RuntimeException("MediaCodec creation failed", e);
        }

        encoder.configure(outputAudioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        encoder.start();

        // Set only after start() returns, so getBuffer never dequeues from a codec that is not
        // running.
        encoderIsStarted = true;
    }

    private void setupMuxer(String outputPath) {
        try {
            muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // The track index stays -1 until drainEncoder adds the track once the output format is
            // known.
            trackIndex = -1;
            muxerIsStarted = false;
        } catch (Throwable t) {
            throw new RuntimeException("MediaMuxer creation failed", t);
        }
    }

    private void drainEncoder(boolean endOfStream) {
        ByteBuffer[] encoderOutputBuffers = encoder.getOutputBuffers();
        while (true) {
            int encoderStatus = encoder.dequeueOutputBuffer(bufferInfo, DEQUEUE_OUTPUT_TIMEOUT_USEC);
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // No output available yet
                if (!endOfStream) {
                    break;      // out of while
                } else {
                    if (endOfStream && nbEncodedFrames == nbQueuedFrames || gotCancelled) {
                        break;      // out of while
                    }
                }
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // not expected for an encoder
                encoderOutputBuffers = encoder.getOutputBuffers();
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // should happen before receiving buffers, and should only happen once
                if (muxerIsStarted) {
                    throw new RuntimeException("Format changed twice");
                }
                trackFormat = encoder.getOutputFormat();
                trackIndex = muxer.addTrack(trackFormat);
                muxer.start();

                muxerIsStarted = true;
            } else if (encoderStatus < 0) {
                Timber.d("Got buffer with negative index %d, ignoring", encoderStatus);
            } else { // encoderStatus >= 0
                ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
                if (encodedData == null) {
                    throw new RuntimeException("Got null output buffer at index " + encoderStatus);
                }

                if (trackFormat != null && !muxerIsStarted) {
                    // Format known but muxer not started yet
                    trackIndex = muxer.addTrack(trackFormat);
                    muxer.start();
                    muxerIsStarted = true;
                }

                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // The codec config data was pulled out and fed to the muxer when we got
                    // the INFO_OUTPUT_FORMAT_CHANGED status.  Ignore it.
                    bufferInfo.size = 0;
                }

                // A config buffer, zeroed above, is neither written nor counted in
                // nbEncodedFrames, which the final drain compares with nbQueuedFrames.
                if (bufferInfo.size != 0) {
                    if (!muxerIsStarted) {
                        throw new RuntimeException("MediaMuxer was not started");
                    }

                    ((Buffer) encodedData).position(bufferInfo.offset);
                    ((Buffer) encodedData).limit(bufferInfo.offset + bufferInfo.size);

                    muxer.writeSampleData(trackIndex, encodedData, bufferInfo);
                    nbEncodedFrames += 1;
                }

                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    // reached EOS
                    reachedEndOfStream = true;
                }
                encoder.releaseOutputBuffer(encoderStatus, false);
                if (endOfStream && reachedEndOfStream) {
                    break;      // out of while
                }
                if (gotCancelled) {
                    break;
                }
            }
        }
    }

    private boolean render(int inputBufIndex, ByteBuffer buffer, boolean endOfStream) {
        if (inputBufIndex < 0) return false;

        int flags = endOfStream ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0;

        encoder.queueInputBuffer(inputBufIndex, 0, buffer != null ? buffer.limit() : 0, computePresentationTimeUsec(nbQueuedSamples), flags);

        return true;
    }

    private long computePresentationTimeUsec(long nbSamples) {
        // Bytes become frames, then microseconds: 176400 bytes of stereo at 44100 Hz is 176400 / 4
        // = 44100 frames, times 1e6 / 44100, giving 1000000.
        return (long) ((double) nbSamples / (nbChannels * BYTE_PER_SAMPLE_PER_CHANNEL) * ((double) US_PER_SECOND / sampleRate));
    }

    /**
     * STOPPED is set first so the producer's loops end, and the lock keeps getBuffer out while the
     * codec is released; leftover wrappers are released before the codec.
     */
    private synchronized void release() {
        state = STATE_STOPPED;

        releaseFifo();
        releaseEncoder();
        releaseMuxer();
    }

    private void releaseFifo() {
        while (true) {
            SXBufferWrapper buffer = fifo.poll();
            if (buffer == null) {
                break;
            } else {
                buffer.release();
            }
        }
    }

    private void releaseEncoder() {
        if (encoder != null) {
            if (encoderIsStarted) {
                encoder.stop();
                encoderIsStarted = false;
            }
            encoder.release();
            encoder = null;
        }
    }

    private void releaseMuxer() {
        if (muxer != null) {
            if (muxerIsStarted) {
                muxer.stop();
                muxerIsStarted = false;
            }
            muxer.release();
            muxer = null;
        }
    }
}
