/*
 * Decodes a WAV or MP3 file into raw PCM bytes and then prints the format needed to read those
 * bytes. Input ending in ".mp3" in any letter case goes to MP3InputStream, and every other name
 * goes to WavInputStream.
 */
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import owg.competent.soundfile.AudioDecoderStream;
import owg.competent.soundfile.MP3InputStream;
import owg.competent.soundfile.WavInputStream;

/**
 * Example caller: decodes the .wav or .mp3 file named first to raw PCM in the file named second,
 * and prints the format needed to read it.
 */
public class Decode {
    public static void main(String[] args) throws Exception {
        // The program exits with status 2 unless exactly an input and an output path are given.
        if (args.length != 2) {
            System.err.println("usage: Decode <in.wav|in.mp3> <out.pcm>");
            System.exit(2);
        }
        // The try block closes resources in reverse order: out, then the decoder, then the file it
        // wraps.
        try (InputStream file = new FileInputStream(args[0]);
             AudioDecoderStream in = args[0].toLowerCase().endsWith(".mp3")
                     ? new MP3InputStream(file) : new WavInputStream(file);
             OutputStream out = new FileOutputStream(args[1])) {
            // transferTo copies until read returns -1 and reports the count as a long.
            long written = in.transferTo(out);
            System.out.println("sample rate:   " + in.getSampleRate());
            System.out.println("channels:      " + in.getChannelCount());
            System.out.println("sample format: " + in.getSampleFormat());
            System.out.println("byte order:    " + (in.isLittleEndian() ? "little-endian" : "big-endian"));
            // Only WavInputStream exposes getSize, so MP3 input prints no size line.
            if (in instanceof WavInputStream)
                System.out.println("size:          " + ((WavInputStream)in).getSize());
            System.out.println("bytes written: " + written);
        }
    }
}
