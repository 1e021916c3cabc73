/*
 * Parses the RIFF/WAVE header of a stream up to the start of its sample data. prepare checks the
 * 12-byte RIFF header, then walks the subchunks: it reads fmt into a Fmt record, skips unknown
 * chunks and stops at data, recording its size and leaving the stream on the first sample byte.
 * One 64-byte little-endian buffer is shared by fill and skip for every read.
 */
package owg.competent.soundfile;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

    public class WAV {
        /**
         * Values of the fmt encoding field: integer PCM and IEEE float.
         */
        public static int PCM_INT=1;
        public static int PCM_FLOAT=3;

        /**
         * Fields of the fmt subchunk in file order; frameRate is samples per second per channel,
         * and frameSize is the bytes in one sample across all channels.
         */
        public static class Fmt {
            public short encoding;
            public short channels;
            public int frameRate;
            public int byteRate;
            public short frameSize;
            public short bitDepth;
        }

        public int RIFF;
        public int fileSize;
        public int WAVE;
        public transient Fmt fmt;
        public transient int dataSize;

        public static WAV prepare(InputStream fin) throws IOException {
            // The 64-byte buffer covers the largest fill here, the 18-byte fmt body.
            ByteBuffer buf = ByteBuffer.allocate(64).order(
                    ByteOrder.LITTLE_ENDIAN);
            // Header
            fill(buf, fin, 12);
            WAV wav = new WAV();
            wav.RIFF = buf.getInt();
            wav.fileSize = buf.getInt();
            wav.WAVE = buf.getInt();
            // fill expects position 0, so each run of relative gets is followed by a rewind.
            buf.rewind();
            // Tags are compared as ints: the four ASCII bytes read little-endian give the same int
            // as the tag read from the file.
            ass("RIFF", wav.RIFF, ByteBuffer.wrap("RIFF".getBytes()).order(
                    ByteOrder.LITTLE_ENDIAN).getInt(0));
            ass("WAVE", wav.WAVE, ByteBuffer.wrap("WAVE".getBytes()).order(
                    ByteOrder.LITTLE_ENDIAN).getInt(0));
            while (true) {
                fill(buf, fin, 8);
                // Absolute gets leave the position at 0, so the next fill needs no rewind.
                int id = buf.getInt(0);
                int sz = buf.getInt(4);
                if (id
                        == ByteBuffer.wrap("fmt ".getBytes()).order(
                        ByteOrder.LITTLE_ENDIAN).getInt(0)) {
                    if (sz != 16 && sz != 18)
                        throw new IOException(
                                "Expected fmt subchunk size to be either 16 or 18, got: "
                                        + sz);
                    fill(buf, fin, sz);
                    wav.fmt = new Fmt();
                    wav.fmt.encoding = buf.getShort();
                    wav.fmt.channels = buf.getShort();
                    wav.fmt.frameRate = buf.getInt();
                    wav.fmt.byteRate = buf.getInt();
                    wav.fmt.frameSize = buf.getShort();
                    wav.fmt.bitDepth = buf.getShort();
                    if (sz == 18) {
                        // Skip extra bytes
                        int cbSize = buf.getShort();
                        skip(buf, fin, cbSize, id);
                    }
                    buf.rewind();
                } else if (id
                        == ByteBuffer.wrap("data".getBytes()).order(
                        ByteOrder.LITTLE_ENDIAN).getInt(0)) {
                    if (wav.fmt == null) {
                        throw new IOException(
                                "data subchunk appeared before fmt subchunk");
                    }
                    // Returning here leaves the stream at the first data byte, so nothing after
                    // the data chunk is read.
                    wav.dataSize = sz;
                    return wav;
                } else {
                    skip(buf, fin, sz, id);
                }
            }
        }

        protected static void skip(ByteBuffer buf, InputStream fin, int sz,
                                   int chunkID)
                throws IOException {
            int r;
            while (sz > 0) {
                // Reads at most the buffer's capacity at a time into its array without moving
                // position or limit; skipping 100 bytes takes reads of 64 then 36 when full counts
                // come back.
                r = fin.read(buf.array(), 0, Math.min(sz, buf.capacity()));
                if (r <= 0)
                    throw new EOFException(
                            "Unexpected end of WAV file inside subchunk "
                                    + chunkID + ", size=" + sz);
                sz -= r;
            }
        }

        protected static void fill(ByteBuffer buf, InputStream fin, int sz)
                throws IOException {
            // Fills exactly sz bytes from position 0, looping because a read may return fewer than
            // asked; sz must not exceed the 64-byte capacity.
            buf.limit(sz);
            while (buf.hasRemaining()) {
                int r = fin.read(buf.array(), buf.position(), buf.remaining());
                if (r <= 0)
                    throw new EOFException(
                            "Unexpected end of WAV file before data subchunk");
                buf.position(buf.position() + r);
            }
            // flip sets the limit to the bytes read and the position back to 0, ready for gets.
            buf.flip();
        }

        protected static void ass(String name, int actual, int expect)
                throws IOException {
            // The message shows both values as ints, not as text tags.
            if (actual != expect) {
                throw new IOException("Expected " + name + " to be " + expect
                        + ", got: " + actual);
            }
        }
    }
