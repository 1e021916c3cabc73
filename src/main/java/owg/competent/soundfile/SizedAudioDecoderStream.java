/*
 * Adds a getSize method to the decoder stream, for formats whose decoded data length is known up
 * front.
 */
package owg.competent.soundfile;

import java.io.InputStream;

    public abstract class SizedAudioDecoderStream extends AudioDecoderStream {
        protected SizedAudioDecoderStream(InputStream in) {
            super(in);
        }
        public abstract int getSize();
    }
