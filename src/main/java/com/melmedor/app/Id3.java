/*
 * Prepends an ID3v2.3 tag holding title, artist and front-cover frames to an MP3 file. tag builds
 * the frames with textFrame and apicFrame, each wrapped by frame, writes header, frames and the
 * original audio to a sibling temp file, then renames it over the original. All failures are
 * swallowed, leaving the file untagged.
 */
package com.melmedor.app;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

final class Id3 {
    private Id3() {
    }

    static void tag(File mp3, String title, String artist, byte[] coverJpeg) {
        try {
            ByteArrayOutputStream frames = new ByteArrayOutputStream();
            if (title != null && !title.isEmpty()) {
                frames.write(textFrame("TIT2", title));
            }
            if (artist != null && !artist.isEmpty()) {
                frames.write(textFrame("TPE1", artist));
            }
            if (coverJpeg != null && coverJpeg.length > 0) {
                frames.write(apicFrame(coverJpeg));
            }
            // With no frame to write, the file is left untouched.
            if (frames.size() == 0) {
                return;
            }
            byte[] body = frames.toByteArray();
            File tmp = new File(mp3.getParentFile(), mp3.getName() + ".tagged");

            try (FileOutputStream fos = new FileOutputStream(tmp)) {
                // "ID3", major version 3, revision 0, no flags; the size that follows counts only
                // the frames, not this 10-byte header.
                fos.write(new byte[]{'I', 'D', '3', 3, 0, 0});
                fos.write(syncsafe(body.length));
                fos.write(body);
                try (FileInputStream fis = new FileInputStream(mp3)) {
                    byte[] buf = new byte[65536];
                    int n;
                    while ((n = fis.read(buf)) > 0) {
                        fos.write(buf, 0, n);
                    }
                }
            }
            // A complete copy is always longer than the original because the frames are non-empty,
            // so an equal or shorter temp file means the copy failed; that or a failed rename
            // deletes the temp and keeps the original.
            if (tmp.length() <= mp3.length() || !tmp.renameTo(mp3)) {
                tmp.delete();
            }
        } catch (Throwable th) {
        }
    }

    private static byte[] textFrame(String id, String text) throws Exception {
        byte[] data = text.getBytes("UTF-16LE");
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // Encoding byte 1 means UTF-16 with a byte order mark; FF FE marks little-endian to match
        // the encoded text, and the two zero bytes end the string.
        o.write(1);
        o.write(new byte[]{(byte) 0xFF, (byte) 0xFE});
        o.write(data);
        o.write(new byte[]{0, 0});
        return frame(id, o.toByteArray());
    }

    private static byte[] apicFrame(byte[] jpeg) throws Exception {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // Layout: encoding 0 (ISO-8859-1), the MIME type and its terminator, picture type 3 (front
        // cover), an empty description ended by a zero, then the image bytes.
        o.write(0);
        o.write("image/jpeg".getBytes("ISO-8859-1"));
        o.write(0);
        o.write(3);
        o.write(0);
        o.write(jpeg);
        return frame("APIC", o.toByteArray());
    }

    private static byte[] frame(String id, byte[] payload) throws Exception {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(id.getBytes("ISO-8859-1"));
        int n = payload.length;
        // The frame size is a plain big-endian 32-bit payload length, e.g. 300 gives 00 00 01 2C;
        // the two zero bytes after it are the frame flags.
        o.write(new byte[]{(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n});
        o.write(new byte[]{0, 0});
        o.write(payload);
        return o.toByteArray();
    }

    private static byte[] syncsafe(int n) {
        // The tag header size packs 7 bits per byte with the high bit clear, e.g. 300 = 2*128 + 44
        // gives 00 00 02 2C.
        return new byte[]{(byte) ((n >> 21) & 0x7F), (byte) ((n >> 14) & 0x7F), (byte) ((n >> 7) & 0x7F), (byte) (n & 0x7F)};
    }
}
