package com.rennoria.zip;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Parses one central directory record and leaves the caller's buffer at the start of the next
 * record.
 */
public final class CentralDirectoryEntry implements ZipConstants, Cloneable {
    String name;
    String comment;
    long crc;
    long compressedSize;
    long size;
    int compressionMethod;
    int time;
    int modDate;
    byte[] extra;
    int nameLength;
    long headerOffset;

    public static final int STORED = 0;

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public Object clone() {
        try {
            CentralDirectoryEntry result = (CentralDirectoryEntry) super.clone();
            // Copies extra so a clone never shares the array with its source. The string fields
            // are immutable.
            result.extra = extra != null ? extra.clone() : null;
            return result;
        } catch (CloneNotSupportedException e) {
            // Cannot happen, because the class implements Cloneable.
            throw new AssertionError(e);
        }
    }

    CentralDirectoryEntry(ByteBuffer centralDirectoryBuffer, boolean skipDir) throws IOException {
        crc = -1L;
        compressedSize = -1L;
        size = -1L;
        compressionMethod = -1;
        time = -1;
        modDate = -1;
        nameLength = -1;
        headerOffset = -1L;
        // Fixed-size header view; the variable-length parts are read from the main buffer.
        ByteBuffer buffer = (ByteBuffer) centralDirectoryBuffer.slice().order(ByteOrder.LITTLE_ENDIAN).limit(CENTRAL_HEADER_LENGTH);

        // Moves the caller's buffer past the fixed 46-byte header to the name. The slice keeps its
        // own position.
        ZipUtil.skip(centralDirectoryBuffer, CENTRAL_HEADER_LENGTH);
        int sig = buffer.getInt();

        if (sig != CENTRAL_HEADER_SIGNATURE) {
            ZipUtil.badSignature("Central Directory Entry", sig);
        }
        // Offset 8 skips the signature and the two 2-byte version fields.
        buffer.position(8);
        int gpbf = buffer.getShort() & 0xffff;
        compressionMethod = buffer.getShort() & 0xffff;
        time = buffer.getShort() & 0xffff;
        modDate = buffer.getShort() & 0xffff;
        // Masking reads these as unsigned 32-bit values, so 0xFFFFFFFF becomes 4294967295 rather
        // than -1.
        crc = buffer.getInt() & 0xffffffffL;
        compressedSize = buffer.getInt() & 0xffffffffL;
        size = buffer.getInt() & 0xffffffffL;
        nameLength = buffer.getShort() & 0xffff;
        int extraLength = buffer.getShort() & 0xffff;
        int commentByteCount = buffer.getShort() & 0xffff;

        // Offset 42 skips disk start, internal attributes and external attributes.
        buffer.position(42);
        headerOffset = buffer.getInt() & 0xffffffffL;

        byte[] nameBytes = new byte[nameLength];
        centralDirectoryBuffer.get(nameBytes);

        name = new String(nameBytes, 0, nameBytes.length, StandardCharsets.UTF_8);
        if (extraLength > 0) {
            // With skipDir the bytes are still consumed so the buffer stays aligned. In that case
            // extra and comment remain null.
            if (skipDir) {
                ZipUtil.skip(centralDirectoryBuffer, extraLength);
            } else {
                extra = new byte[extraLength];
                centralDirectoryBuffer.get(extra);
            }
        }
        if (commentByteCount > 0) {
            if (skipDir) {
                ZipUtil.skip(centralDirectoryBuffer, commentByteCount);
            } else {
                byte[] commentBytes = new byte[commentByteCount];
                centralDirectoryBuffer.get(commentBytes);
                comment = new String(commentBytes, 0, commentBytes.length, StandardCharsets.UTF_8);
            }
        }
    }
}
