package owg.competent;

/**
 * Encoding of one PCM sample as returned by an AudioDecoderStream.
 */
public enum SampleFormat {
    /**
     * Only the 8-bit format is unsigned, matching 8-bit WAV PCM.
     */
    UINT8,
    INT16,
    INT24,
    INT32,
    FLOAT32
}
