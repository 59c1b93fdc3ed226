// Stand-in for the native LAME wrapper (com.teltevan.lame): the same static calls, handed on to the
// pure-Java LAME port de.sciss:jump3r. One encoder at a time, as in the native library.
package com.teltevan.lame;

import de.sciss.jump3r.lowlevel.LameEncoder;

import javax.sound.sampled.AudioFormat;

public final class LameControl {
    private static LameEncoder encoder;
    private static int channelCount;
    private static byte[] pcmBytes;
    private static byte[] mp3Part;

    private LameControl() {
    }

    /** The port takes no separate output rate: it encodes at the input rate. */
    public static void init(int inSampleRate, int channels, int outSampleRate, int kbps, int quality) {
        channelCount = channels;
        encoder = new LameEncoder(new AudioFormat(inSampleRate, 16, channels, true, false), kbps,
                channels == 1 ? LameEncoder.CHANNEL_MODE_MONO : LameEncoder.CHANNEL_MODE_JOINT_STEREO, quality, false);
        pcmBytes = new byte[encoder.getPCMBufferSize()];
        mp3Part = new byte[encoder.getMP3BufferSize()];
    }

    /** Encodes interleaved 16-bit samples; returns the MP3 bytes written into mp3. */
    public static int encodeInterleaved(short[] pcm, int frames, byte[] mp3) {
        int samples = frames * channelCount;
        int written = 0;
        for (int i = 0; i < samples; ) {
            int n = 0;
            for (; i < samples && n + 1 < pcmBytes.length; i++) {
                pcmBytes[n++] = (byte) pcm[i];
                pcmBytes[n++] = (byte) (pcm[i] >> 8);
            }
            written += put(encoder.encodeBuffer(pcmBytes, 0, n, mp3Part), mp3, written);
        }
        return written;
    }

    public static int flush(byte[] mp3) {
        return put(encoder.encodeFinish(mp3Part), mp3, 0);
    }

    public static void close() {
        encoder.close();
        encoder = null;
    }

    private static int put(int n, byte[] mp3, int at) {
        System.arraycopy(mp3Part, 0, mp3, at, n);
        return n;
    }
}
