/*
 * Tests WavInputStream on WAV files built by Riff. The tests check the format it reports from the
 * fmt chunk and that reads and skips stop at the end of the data chunk, so later chunks never
 * appear as samples. They also check how encoding and bit depth map to SampleFormat, and that the
 * constructor throws IOException for unsupported combinations.
 */
package owg.competent.soundfile;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

import owg.competent.SampleFormat;

class WavInputStreamTest {

    @Test
    void decodesOnlyTheDataChunk() throws IOException {
        byte[] samples = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
        byte[] file = Riff.file("RIFF", "WAVE", Riff.fmt(WAV.PCM_INT, 2, 22050, 16, 16),
                Riff.chunk("data", samples), Riff.chunk("LIST", new byte[8]));
        WavInputStream in = new WavInputStream(new ByteArrayInputStream(file));
        assertEquals(22050, in.getSampleRate());
        assertEquals(2, in.getChannelCount());
        assertEquals(SampleFormat.INT16, in.getSampleFormat());
        assertTrue(in.isLittleEndian());
        assertEquals(12, in.getSize());
        assertArrayEquals(samples, in.readAllBytes());
        // The data is exhausted here, so -1 comes back even though the 16 bytes of the LIST chunk
        // are still unread.
        assertEquals(-1, in.read(new byte[4]));

        in = new WavInputStream(new ByteArrayInputStream(file));
        assertEquals(1, in.read());
        // After one byte, skip(100) is capped at the 11 bytes left in the data chunk.
        assertEquals(11, in.skip(100));
        assertEquals(-1, in.read());
        // At the end of the data, skip returns 0 rather than -1.
        assertEquals(0, in.skip(1));
    }

    @Test
    void mapsEncodingAndDepthToSampleFormat() throws IOException {
        // The 8-bit integer depth maps to the unsigned format, while 24 and 32 map to signed ones.
        assertEquals(SampleFormat.UINT8, open(WAV.PCM_INT, 8, 16).getSampleFormat());
        assertEquals(SampleFormat.INT24, open(WAV.PCM_INT, 24, 16).getSampleFormat());
        assertEquals(SampleFormat.INT32, open(WAV.PCM_INT, 32, 16).getSampleFormat());
        // The float case uses the 18-byte fmt chunk with a zero cbSize, while the integer cases
        // use 16 bytes.
        assertEquals(SampleFormat.FLOAT32, open(WAV.PCM_FLOAT, 32, 18).getSampleFormat());
    }

    @Test
    void refusesOtherEncodingsAndDepths() {
        assertRefused("floating point format bit depth: 64", WAV.PCM_FLOAT, 64);
        assertRefused("integer format bit depth: 12", WAV.PCM_INT, 12);
        // Encoding 2 matches neither WAV.PCM_INT nor WAV.PCM_FLOAT.
        assertRefused("WAV encoding: 2", 2, 16);
    }

    private static WavInputStream open(int encoding, int bits, int fmtSize) throws IOException {
        return new WavInputStream(new ByteArrayInputStream(Riff.file("RIFF", "WAVE",
                Riff.fmt(encoding, 1, 8000, bits, fmtSize), Riff.chunk("data", new byte[12]))));
    }

    private static void assertRefused(String reason, int encoding, int bits) {
        IOException e = assertThrows(IOException.class, () -> open(encoding, bits, 16));
        // endsWith is stricter than the contains check in WAVTest, so the reason must be the
        // message's tail.
        assertTrue(e.getMessage().endsWith(reason), e.getMessage());
    }
}
