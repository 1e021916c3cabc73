package owg.competent.soundfile;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Builds WAV input in memory: a RIFF header with the given tags, followed by chunks.
 */
class Riff {

    static byte[] file(String riff, String wave, byte[]... chunks) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.writeBytes(wave.getBytes(StandardCharsets.US_ASCII));
        for (byte[] chunk : chunks)
            body.writeBytes(chunk);
        // The RIFF size counts the form tag and every chunk, but not its own id and size field.
        return chunk(riff, body.toByteArray());
    }

    static byte[] chunk(String id, byte[] body) {
        return ByteBuffer.allocate(8 + body.length).order(ByteOrder.LITTLE_ENDIAN)
                .put(id.getBytes(StandardCharsets.US_ASCII)).putInt(body.length).put(body).array();
    }

    /** A fmt chunk of the given size; an 18-byte one ends with a zero cbSize. */
    static byte[] fmt(int encoding, int channels, int rate, int bits, int size) {
        // Two 16-bit channels give a 4-byte frame and, at 44100 Hz, 176400 bytes per second.
        int frameSize = channels * bits / 8;
        // A size under 16 throws BufferOverflowException. Bytes past the 16 stay zero.
        return chunk("fmt ", ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short)encoding).putShort((short)channels).putInt(rate)
                .putInt(rate * frameSize).putShort((short)frameSize).putShort((short)bits).array());
    }
}
