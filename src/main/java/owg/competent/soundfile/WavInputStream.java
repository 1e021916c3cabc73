/*
 * Streams the sample bytes of a WAV file, with WAV.prepare consuming the header so that only the
 * data subchunk is exposed. The constructor maps the fmt encoding and bit depth to a SampleFormat
 * and throws for any other combination. readBytes counts the bytes handed out, and available,
 * which is the data size minus that count, caps every read and skip so that nothing past the data
 * chunk is returned.
 */
package owg.competent.soundfile;

import java.io.IOException;
import java.io.InputStream;

import owg.competent.SampleFormat;

    public class WavInputStream extends SizedAudioDecoderStream {

        protected WAV wav;
        protected SampleFormat sampleFormat;
        protected int readBytes = 0;

        public WavInputStream(InputStream in) throws IOException {
            super(in);
            wav = WAV.prepare(in);
            // Float data is accepted only at 32 bits, and integer data at 8, 16, 24 or 32 bits,
            // with 8-bit samples mapped to an unsigned format.
            if (wav.fmt.encoding == WAV.PCM_FLOAT) {
                if (wav.fmt.bitDepth != 32)
                    throw new IOException("Unsupported floating point format bit depth: "+wav.fmt.bitDepth);
                sampleFormat = SampleFormat.FLOAT32;
            } else if (wav.fmt.encoding == WAV.PCM_INT) {
                if (wav.fmt.bitDepth == 32)
                    sampleFormat = SampleFormat.INT32;
                else if (wav.fmt.bitDepth == 24)
                    sampleFormat = SampleFormat.INT24;
                else if (wav.fmt.bitDepth == 16)
                    sampleFormat = SampleFormat.INT16;
                else if (wav.fmt.bitDepth == 8)
                    sampleFormat = SampleFormat.UINT8;
                else
                    throw new IOException("Unsupported integer format bit depth: "+wav.fmt.bitDepth);
            } else {
                throw new IOException("Unsupported WAV encoding: "+wav.fmt.encoding);
            }
        }

        @Override
        public double getSampleRate() {
            return wav.fmt.frameRate;
        }

        @Override
        public int getChannelCount() {
            return wav.fmt.channels;
        }

        @Override
        public SampleFormat getSampleFormat() {
            return sampleFormat;
        }

        @Override
        public boolean isLittleEndian() {
            return true;
        }

        @Override
        public int getSize() {
            return wav.dataSize;
        }

        @Override
        public int read() throws IOException {
            // Once readBytes reaches dataSize, this reports end of stream even if the underlying
            // stream holds more bytes.
            if (available() <= 0) {
                return -1;
            }
            int r = in.read();
            if (r >= 0)
                readBytes++;
            return r;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (available() <=0) {
                return -1;
            }
            // len is clamped to the bytes left in the data chunk; with 10 bytes left, a request
            // for 4096 asks the underlying stream for 10.
            return increment(in.read(b, off, Math.min(len, available())));
        }
        protected int increment(int r) {
            // Only positive counts are added, so a -1 end marker passes through without changing
            // readBytes.
            if (r > 0)
                readBytes+=r;
            return r;
        }

        @Override
        public long skip(long n) throws IOException {
            // n is capped at the remaining data so the skip stays inside the data chunk, and the
            // count actually skipped is added to readBytes.
            return increment((int)in.skip(Math.min(n, available())));
        }

        @Override
        public int available() throws IOException {
            return wav.dataSize - readBytes;
        }
    }
