/*
 * Base class for input streams that deliver decoded PCM bytes, where each subclass reports the
 * sample rate, channel count, sample format and byte order of those bytes.
 */
package owg.competent.soundfile;

import java.io.FilterInputStream;
import java.io.InputStream;

import owg.competent.SampleFormat;

public abstract class AudioDecoderStream extends FilterInputStream {

    protected AudioDecoderStream(InputStream in) {
        super(in);
    }

    public abstract double getSampleRate();
    public abstract int getChannelCount();
    public abstract SampleFormat getSampleFormat();
    public abstract boolean isLittleEndian();
}
