/*
 * Wraps a ByteBuffer with a tag saying who allocated its memory, so release() knows whether native
 * memory must be freed. The factory methods store Java and MediaCodec buffers as given, while
 * malloc and OSG buffers are built in native code from a pointer. After release() the wrapper
 * holds no buffer and is tagged as Java-allocated.
 */
package com.meltatia.androidbridge.nio;

import java.nio.ByteBuffer;

public class SXBufferWrapper {
    /**
     * release() switches on these tags, so a new allocator kind needs a case there as well.
     */
    public final static int MEMORY_ALLOCATOR_JAVA = 0;
    public final static int MEMORY_ALLOCATOR_MALLOC = 1;
    public final static int MEMORY_ALLOCATOR_OSG = 2;
    public final static int MEMORY_ALLOCATOR_MEDIACODEC = 3;

    private ByteBuffer buffer;
    private long nativePtr;
    private int allocator;

    private SXBufferWrapper () {}

    public static SXBufferWrapper wrapByteBuffer(ByteBuffer buffer) {
        SXBufferWrapper ret = new SXBufferWrapper();
        ret.allocator = MEMORY_ALLOCATOR_JAVA;
        ret.buffer = buffer;

        return ret;
    }

    public static SXBufferWrapper wrapMallocBuffer(long nativePtr,
                                                   long capacity) {
        SXBufferWrapper ret = new SXBufferWrapper();
        ret.nativePtr = nativePtr;
        ret.allocator = MEMORY_ALLOCATOR_MALLOC;
        // The ByteBuffer is created natively over the given pointer and capacity; the pointer is
        // kept so release() can free it.
        ret.buffer = ret.nativeNewMallocByteBuffer(nativePtr, capacity);

        return ret;
    }

    public static SXBufferWrapper wrapOSGBuffer(long nativePtr) {
        SXBufferWrapper ret = new SXBufferWrapper();
        ret.nativePtr = nativePtr;
        ret.allocator = MEMORY_ALLOCATOR_OSG;
        ret.buffer = ret.nativeNewOSGByteBuffer(nativePtr);

        return ret;
    }

    public static SXBufferWrapper wrapMediaCodecBuffer(long nativePtr, ByteBuffer buffer) {
        SXBufferWrapper ret = new SXBufferWrapper();
        ret.nativePtr = nativePtr;
        ret.allocator = MEMORY_ALLOCATOR_MEDIACODEC;
        ret.buffer = buffer;

        return ret;
    }

    public ByteBuffer getByteBuffer() { return buffer; }
    public long getNativePtr() {
        return nativePtr;
    }
    public int getAllocator() { return allocator; }

    /**
     * Only malloc and OSG buffers are freed here; Java and MediaCodec buffers are simply dropped
     * from the wrapper.
     */
    public void release() {
        switch(allocator) {
            case MEMORY_ALLOCATOR_JAVA:
                break;
            case MEMORY_ALLOCATOR_MALLOC:
                nativeReleaseMallocByteBuffer(nativePtr);
                break;
            case MEMORY_ALLOCATOR_OSG:
                nativeReleaseOSGByteBuffer(nativePtr);
                break;
            case MEMORY_ALLOCATOR_MEDIACODEC:
                break;
            default:
                throw new RuntimeException("Unsupported buffer allocator");
        }

        // Resetting to the Java tag with a zero pointer makes a second release() call do nothing.
        nativePtr = 0;
        allocator = MEMORY_ALLOCATOR_JAVA;
        buffer = null;
    }

    private native ByteBuffer nativeNewMallocByteBuffer(long pointer,
                                                       long size);
    private native void nativeReleaseMallocByteBuffer(long pointer);

    private native ByteBuffer nativeNewOSGByteBuffer(long pointer);
    private native void nativeReleaseOSGByteBuffer(long pointer);
}
