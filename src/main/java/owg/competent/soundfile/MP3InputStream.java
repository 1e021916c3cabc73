/*
 * Decodes an MP3 stream one frame at a time and serves the decoded 16-bit little-endian samples as
 * plain bytes. The constructor reads and decodes the first frame, so input with no frame fails
 * early, and takes the output rate and channel count from that frame. Decoded shorts are written
 * through a short view into a shared byte buffer, and the byte buffer's limit then marks where the
 * frame's bytes end. read hands out bytes from that buffer and calls rebuffer as soon as it
 * empties, so read treats an empty buffer as the end of the stream.
 */
package owg.competent.soundfile;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.DecoderException;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

import owg.competent.SampleFormat;

    public class MP3InputStream extends AudioDecoderStream {

        protected final Bitstream bitstream;
        protected final Decoder decoder;
        /**
         * Holds the current frame's output in little-endian order; its position is the next byte
         * to hand out and its limit is the frame's length in bytes.
         */
        ByteBuffer sampleBytes;
        /**
         * Short view over the same memory as sampleBytes, used only to write decoded samples; its
         * position and limit are kept apart from the byte side's.
         */
        ShortBuffer sampleShorts;

        protected int sampleRate;
        protected int channelCount;
        /**
         * One-byte scratch array that lets the single-byte read reuse the array read.
         */
        protected byte[] dummy;

        public MP3InputStream(InputStream in) throws IOException {
            super(in);
            bitstream = new Bitstream(in);
            decoder = new Decoder();
            Header header;
            try {
                header = bitstream.readFrame();
                if (header == null)
                    throw new IOException("Failed to find mp3 header");
            } catch (BitstreamException e) {
                throw new IOException("Failed to read mp3 header", e);
            }
            SampleBuffer buffer;
            try {
                buffer = (SampleBuffer)decoder.decodeFrame(header, bitstream);
            } catch (DecoderException e) {
                throw new IOException("Failed to decode mp3 frame", e);
            }
            // Allocated once at two bytes per short of the decoder's output block size; rebuffer
            // writes every later frame into this same memory.
            sampleBytes = ByteBuffer.allocate(decoder.getOutputBlockSize() * 2);
            // The order must be set before asShortBuffer, because the view takes the byte order
            // the buffer has when the view is created.
            sampleBytes.order(ByteOrder.LITTLE_ENDIAN);
            sampleShorts = sampleBytes.asShortBuffer();
            sampleShorts.put(buffer.getBuffer(), 0, buffer.getBufferLength());
            sampleShorts.flip();
            // The view and the byte buffer have separate limits, so the byte limit is set to twice
            // the short count; 2304 shorts give a limit of 4608 bytes.
            sampleBytes.limit(sampleShorts.limit() * 2);
            // Rate and channel count come from the first frame only; later frames do not update
            // them.
            sampleRate = decoder.getOutputFrequency();
            channelCount = decoder.getOutputChannels();
            bitstream.closeFrame();
            dummy = new byte[1];
        }

        /**
         * Called only once sampleBytes is drained; sampleShorts is then flipped, so its limit is
         * the last frame's length.
         */
        protected void rebuffer() throws IOException {
            try {
                Header header = bitstream.readFrame();
                if (header == null) {
                    // EOF!
                    sampleShorts.rewind();
                    // Zero limits make hasRemaining false, which read reports as -1 on this and
                    // every later call.
                    sampleShorts.limit(0);
                    sampleBytes.rewind();
                    sampleBytes.limit(0);
                    return;
                }
                SampleBuffer buffer = (SampleBuffer)decoder.decodeFrame(header, bitstream);
                // Cleared first, so the put starts at position 0 with the whole buffer free even
                // when this frame is longer than the last one.
                sampleShorts.clear();
                sampleShorts.put(buffer.getBuffer(), 0, buffer.getBufferLength());
                sampleShorts.flip();
                sampleBytes.rewind();
                sampleBytes.limit(sampleShorts.limit() * 2);
                bitstream.closeFrame();
            } catch (BitstreamException e) {
                throw new IOException("Failed to read mp3 header", e);
            } catch (DecoderException e) {
                throw new IOException("Failed to decode mp3 frame", e);
            }
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (!sampleBytes.hasRemaining())
                return -1;
            // Copies at most what is left of the current frame, so one call never spans two frames
            // and may return fewer bytes than len.
            int read = Math.min(len, sampleBytes.remaining());
            sampleBytes.get(b, off, read);
            // Refilling right after the buffer drains keeps the check at the top of read a correct
            // end-of-stream test.
            if (!sampleBytes.hasRemaining())
                rebuffer();
            return read;
        }

        @Override
        public int read(byte[] b) throws IOException {
            return read(b, 0, b.length);
        }

        @Override
        public int read() throws IOException {
            int rd = read(dummy, 0, 1);
            if (rd == -1)
                return -1;
            // Masks the signed byte to the 0 to 255 range, so a 0xFF byte is not confused with the
            // -1 end marker.
            return dummy[0] & 0xFF;
        }

        @Override
        public int available() throws IOException {
            // Counts only the bytes left in the frame already decoded.
            return sampleBytes.remaining();
        }

        @Override
        public boolean markSupported() {
            return false;
        }

        @Override
        public synchronized void mark(int readlimit) {
            throw new UnsupportedOperationException();
        }

        @Override
        public synchronized void reset() throws IOException {
            throw new UnsupportedOperationException();
        }

        @Override
        public long skip(long n) throws IOException {
            // Skips by reading into a scratch array of at most 4096 bytes, so one call may skip
            // less than n, and never past a frame boundary.
            byte[] skip = new byte[(int)Math.min(n, 4096)];
            return read(skip);
        }

        @Override
        public double getSampleRate() {
            return sampleRate;
        }

        @Override
        public int getChannelCount() {
            return channelCount;
        }

        @Override
        public SampleFormat getSampleFormat() {
            return SampleFormat.INT16;
        }

        @Override
        public boolean isLittleEndian() {
            return true;
        }
    }
