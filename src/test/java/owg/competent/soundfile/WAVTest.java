/*
 * Tests WAV.prepare on RIFF data built in memory by Riff. The first test checks that prepare fills
 * the fmt fields and dataSize, skips unrelated chunks, and leaves the stream at the first sample
 * byte. The second test checks that bad tags, an odd fmt size and a misplaced data chunk are
 * refused by message, and that truncated input ends in EOFException.
 */
package owg.competent.soundfile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class WAVTest {

    @Test
    void prepareSkipsOtherChunksAndStopsAtTheFirstSample() throws IOException {
        // The LIST chunk between fmt and data must be skipped over by its declared length.
        InputStream in = new ByteArrayInputStream(Riff.file("RIFF", "WAVE",
                Riff.fmt(WAV.PCM_INT, 2, 44100, 16, 16),
                Riff.chunk("LIST", new byte[] {1, 2, 3, 4, 5, 6}),
                Riff.chunk("data", new byte[] {42, 43, 44, 45})));
        WAV wav = WAV.prepare(in);
        assertEquals(WAV.PCM_INT, wav.fmt.encoding);
        assertEquals(2, wav.fmt.channels);
        assertEquals(44100, wav.fmt.frameRate);
        // The byte rate is 44100 frames × 4 bytes per frame (2 channels × 16 bits / 8) = 176400.
        assertEquals(176400, wav.fmt.byteRate);
        assertEquals(4, wav.fmt.frameSize);
        assertEquals(16, wav.fmt.bitDepth);
        assertEquals(4, wav.dataSize);
        // Reading 42, the first data byte, proves that prepare consumed the headers and nothing
        // more.
        assertEquals(42, in.read());
    }

    @Test
    void prepareRefusesBadTagsChunksAndShortInput() {
        byte[] fmt = Riff.fmt(WAV.PCM_INT, 1, 8000, 8, 16);
        byte[] data = Riff.chunk("data", new byte[2]);
        assertRefused("RIFF", Riff.file("RIFX", "WAVE", fmt, data));
        assertRefused("WAVE", Riff.file("RIFF", "AVI ", fmt, data));
        // A 20-byte fmt chunk is refused, and its size appears in the message.
        assertRefused("got: 20", Riff.file("RIFF", "WAVE", Riff.chunk("fmt ", new byte[20]), data));
        assertRefused("before fmt", Riff.file("RIFF", "WAVE", data, fmt));
        // Ends after fmt, then inside a chunk that is skipped.
        byte[] noData = Riff.file("RIFF", "WAVE", fmt);
        byte[] cutChunk = Riff.file("RIFF", "WAVE", fmt, Riff.chunk("LIST", new byte[10]));
        // Cutting 5 bytes leaves the skipped LIST chunk short of its declared 10 bytes. Both cases
        // must raise EOFException rather than the other refusals.
        for (byte[] file : new byte[][] {noData, Arrays.copyOf(cutChunk, cutChunk.length - 5)})
            assertThrows(EOFException.class, () -> WAV.prepare(new ByteArrayInputStream(file)));
    }

    private static void assertRefused(String reason, byte[] file) {
        // The message only has to contain the reason, which allows a prefix or suffix around it.
        IOException e = assertThrows(IOException.class, () -> WAV.prepare(new ByteArrayInputStream(file)));
        assertTrue(e.getMessage().contains(reason), e.getMessage());
    }
}
