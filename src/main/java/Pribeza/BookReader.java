/*
 * Streams a packaged book resource into a byte buffer chunk by chunk, subtracting 49 from every
 * byte read. It also reads a total size and an index of named positions stored after a fixed
 * offset inside a.png. readChunk allocates the buffer and opens the stream when needed, then does
 * one of three things: reads a full buffer, keeps the latter half and appends to it, or reopens
 * the stream to go backwards. No method throws; each reports its outcome in the shared status
 * byte, which callers must check after every call. bufferSize must be set before allocBuffer or
 * the first readChunk.
 */
package Pribeza;

import java.io.IOException;
import java.io.InputStream;

public final class BookReader {

    static final byte STATUS_ERROR_NONE = 0;
    static final byte STATUS_ERROR_OPEN_BOOK = 1;
    static final byte STATUS_ERROR_CLOSE_BOOK = 2;
    static final byte STATUS_ERROR_READ_BOOK = 3;
    static final byte STATUS_ERROR_EOF = 4;

    /**
     * Decoded book bytes; after a successful readChunk, indexes 0 to chunkLength - 1 are valid.
     */
    public byte[] buffer = null;
    byte status = 0;

    short bufferSize = 0;

    short chunkLength = 0;
    short chunkOffset;
    int totalSize = 0;

    /**
     * Set by the caller to the wanted book position; readChunk rewrites it into the byte count to
     * skip from the stream's current position.
     */
    int filePos;
    /**
     * Book position that buffer[0] corresponds to after the last read.
     */
    int prevPos = 0;
    int readLength;

    InputStream stream;

    public final void allocBuffer() {
        if (buffer == null) buffer = new byte[bufferSize];
        status = STATUS_ERROR_NONE;
    }

    public final void openBook() {
        stream = null;
        stream = getClass().getResourceAsStream("book.chs");

        status = STATUS_ERROR_NONE;

        // Get total size
        if (stream == null) { status = STATUS_ERROR_OPEN_BOOK; return; }

        try {
            // The size follows a fixed-length block and then a variable-length field, whose length
            // is the next byte minus 128.
            InputStream tmp = this.getClass().getResourceAsStream("a.png");
            tmp.skip(2796);
            tmp.skip(tmp.read() - 129 + 1);

            byte[] sizeBuffer = {0, 0, 0};
            tmp.read(sizeBuffer, 0, 3);
            // Three big-endian bytes, each offset by 128; bytes -128, -127, -126 give 0 * 65536 +
            // 1 * 256 + 2 = 258.
            totalSize = (sizeBuffer[0] + 128) * 65536 + (sizeBuffer[1] + 128) * 256 + sizeBuffer[2] + 128;
            tmp.close();
        } catch (IOException e) {
            status = STATUS_ERROR_OPEN_BOOK;
        }
    }

    public final void closeBook() {
        if (stream != null) {
            try {
                stream.close();
                status = STATUS_ERROR_NONE;
            } catch (IOException e) { status = STATUS_ERROR_CLOSE_BOOK; }
        }
    }

    public final void readChunk() {
        if (buffer == null) buffer = new byte[bufferSize];

        if (stream == null) {
            openBook();
            if (status != STATUS_ERROR_NONE) return;
        }

        // A position past the recorded size returns EOF without touching the stream.
        if (totalSize < filePos) {
            status = STATUS_ERROR_EOF;
            return;
        }

        try {
            // First read since the buffer was empty: fill the whole buffer starting at filePos.
            if (chunkLength == 0) {
                prevPos = filePos;
                readLength = bufferSize;
                chunkOffset = 0;
            } else
            if (filePos > prevPos) {
                // Jump of more than half a buffer ahead: the stream is taken to sit at prevPos +
                // bufferSize, so only the gap is skipped before a full read.
                if (prevPos + bufferSize / 2 < filePos) {
                    readLength = filePos;
                    filePos -= (prevPos + bufferSize);
                    prevPos = readLength;

                    readLength = bufferSize;
                    chunkOffset = 0;
                } else {
                    // Short step forward: with bufferSize 1000 and prevPos 0, bytes 500..999 move
                    // to 0..499 and 500 new bytes are read into 500..999 without skipping.
                    chunkOffset = (short)(bufferSize / 2);
                    System.arraycopy(buffer, chunkOffset, buffer, 0, chunkOffset);
                    readLength = chunkOffset;
                    prevPos = filePos;
                    filePos = 0;
                }
            } else {
                // Going backwards needs a fresh stream, so that the skip below counts from the
                // start of the resource.
                prevPos = filePos;
                readLength = bufferSize;
                chunkOffset = 0;
                
                stream = null;
                stream = getClass().getResourceAsStream("book.chs");
            }

            stream.skip(filePos);
            chunkLength = (short)stream.read(buffer, chunkOffset, readLength);
            // read returns only the new bytes, so a full half-refill adds the kept half: 500 kept
            // plus 500 read gives 1000.
            chunkLength += (chunkOffset == readLength && chunkLength != -1 ? chunkOffset : 0);

            // Starts at chunkOffset so the kept half, already decoded, is not decoded twice.
            for (int i = chunkOffset; i < chunkLength; i++) buffer[i] -= 49;
            
            // Fall back on the recorded total size when read returns -1 too early:
            // only the half kept from the last chunk holds bytes that were read
            if (chunkLength == -1 && chunkOffset > 0 && totalSize > prevPos) {
                chunkLength = (short)(totalSize - prevPos);
            }

            if (chunkLength == -1) {
                status = STATUS_ERROR_EOF;
                return;
            }

            status = STATUS_ERROR_NONE;
        } catch (IOException e) {
            status = STATUS_ERROR_READ_BOOK;
        }
    }

    /**
     * Returns null and sets STATUS_ERROR_OPEN_BOOK on any exception, including a missing resource,
     * a negative count or a text length over 30 bytes.
     */
    public final TextEntry[] readEntries() {
        InputStream stream = this.getClass().getResourceAsStream("a.png");
        TextEntry[] entries = null;

        try {
            // Skip image data and header
            stream.skip(2796);
            // Skips the same variable-length field as openBook, plus the three size bytes that
            // openBook reads there.
            stream.skip(stream.read() - 125);

            byte entriesCount = (byte)(stream.read() - 128);
            byte[] sizeBuffer = {0, 0, 0};
            entries = new TextEntry[entriesCount];

            for (byte i = 0; i < entriesCount; i++) {
                entries[i] = new TextEntry();

                // Each record is a length byte offset by 128, that many text bytes, then a
                // three-byte position in the same form as the total size.
                entries[i].length = (byte)(stream.read() - 128);
                stream.read(entries[i].text, 0, entries[i].length);
                stream.read(sizeBuffer, 0, 3);
                entries[i].position = (sizeBuffer[0] + 128) * 65536 + 
                                      (sizeBuffer[1] + 128) * 256 + sizeBuffer[2] + 128;
            }
            
            stream.close();
            status = STATUS_ERROR_NONE;
        } catch (Exception e) {
            status = STATUS_ERROR_OPEN_BOOK;
            return null;
        }
                
        return entries;
    }

}
