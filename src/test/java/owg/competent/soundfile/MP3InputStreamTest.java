package owg.competent.soundfile;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import owg.competent.SampleFormat;

/** tone.mp3 is 0.2 s of a 1000 Hz sine, stereo at 44100 Hz (see the README). */
class MP3InputStreamTest {

    @Test
    void decodesToneToLittleEndianShorts() throws IOException {
        MP3InputStream in = tone();
        assertEquals(44100, in.getSampleRate());
        assertEquals(2, in.getChannelCount());
        assertEquals(SampleFormat.INT16, in.getSampleFormat());
        assertTrue(in.isLittleEndian());
        byte[] pcm = in.readAllBytes();
        // Whole layer III frames: 1152 samples of two channels of two bytes.
        assertTrue(pcm.length > 0 && pcm.length % (1152 * 2 * 2) == 0, "length " + pcm.length);

        // Rising zero crossings of the left channel over 0.1 s well inside the tone.
        ShortBuffer shorts = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        // Samples are interleaved left, right, so frame f's left sample is at index 2f and the
        // previous left sample is at 2f-2. Over 4410 frames at 44100 Hz (0.1 s), a 1000 Hz tone
        // gives 100 rising crossings.
        int crossings = 0;
        for (int frame = 3000; frame < 3000 + 4410; frame++)
            if (shorts.get(2 * frame - 2) < 0 && shorts.get(2 * frame) >= 0)
                crossings++;
        // The three ints resolve to the float overload with a delta, so 98 to 102 crossings pass.
        assertEquals(100, crossings, 2);
    }

    @Test
    void readByteByByteMatchesReadIntoArray() throws IOException {
        byte[] whole = tone().readAllBytes();
        MP3InputStream in = tone();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // read() returns 0 to 255 or -1, and write(int) keeps the low byte, so the bytes come
        // through unchanged.
        for (int b; (b = in.read()) != -1; )
            bytes.write(b);
        assertArrayEquals(whole, bytes.toByteArray());
    }

    @Test
    void decodesLaterFrameLongerThanTheFirst() throws IOException {
        byte[] whole = tone().readAllBytes();
        // A silent layer I frame (448 kbit/s, 44100 Hz, stereo, no allocation) of 384 samples,
        // then tone.mp3's layer III frames of 1152.
        ByteArrayOutputStream mp3 = new ByteArrayOutputStream();
        mp3.write(new byte[] {(byte)0xFF, (byte)0xFF, (byte)0xE0, 0});
        mp3.write(new byte[480]);
        mp3.write(MP3InputStreamTest.class.getResourceAsStream("/tone.mp3").readAllBytes());
        byte[] pcm = new MP3InputStream(new ByteArrayInputStream(mp3.toByteArray())).readAllBytes();
        assertEquals(384 * 2 * 2 + whole.length, pcm.length);
        // The tone's PCM must match a separate decode exactly, even after a frame with fewer
        // samples.
        assertArrayEquals(whole, Arrays.copyOfRange(pcm, 384 * 2 * 2, pcm.length));
    }

    @Test
    void refusesInputWithoutFrames() {
        byte[] text = "not an mp3 file".getBytes(StandardCharsets.US_ASCII);
        // The constructor itself throws, so a stream with no frames is refused before any read.
        assertThrows(IOException.class, () -> new MP3InputStream(new ByteArrayInputStream(text)));
    }

    private static MP3InputStream tone() throws IOException {
        return new MP3InputStream(MP3InputStreamTest.class.getResourceAsStream("/tone.mp3"));
    }
}
