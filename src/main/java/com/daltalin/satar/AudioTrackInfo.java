package com.daltalin.satar;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The text an MP3 file's ID3v2 tag gives; a field is null when the tag lacks its frame.
 */
public class AudioTrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;

    /**
     * Reads an ID3v2.3 or 2.4 tag from the start of the stream (frames TIT2, TPE1, TALB, TYER and
     * TDRC); returns null when the stream does not start with one. Only the tag is read, other
     * frames are skipped, not kept.
     */
    public static AudioTrackInfo read(InputStream input) throws IOException {
        DataInputStream in = new DataInputStream(input);
        byte[] header = new byte[10];
        try {
            in.readFully(header);
        }
        catch (EOFException ex) {
            return null;
        }
        if (header[0] != 'I' || header[1] != 'D' || header[2] != '3')
            return null;
        int version = header[3];
        if (version != 3 && version != 4)
            return null;
        int flags = header[5];
        // The tag size leaves out the 10 byte header.
        int remaining = syncsafe(header, 6);

        AudioTrackInfo info = new AudioTrackInfo();

        if ((flags & 0x40) != 0) {
            // Extended header: its 2.3 size leaves out the 4 size bytes, its 2.4 size (syncsafe)
            // holds them.
            byte[] sizeBytes = new byte[4];
            in.readFully(sizeBytes);
            int extendedSize = version == 3 ? int32(sizeBytes, 0) + 4 : syncsafe(sizeBytes, 0);
            if (extendedSize < 4 || extendedSize > remaining)
                return info;
            skipFully(in, extendedSize - 4);
            remaining -= extendedSize;
        }

        byte[] frameHeader = new byte[10];
        while (remaining >= 10) {
            in.readFully(frameHeader);
            remaining -= 10;
            // A zero byte where a frame id should be starts the padding.
            if (frameHeader[0] == 0)
                break;
            String id = new String(frameHeader, 0, 4, StandardCharsets.ISO_8859_1);
            int size = version == 3 ? int32(frameHeader, 4) : syncsafe(frameHeader, 4);
            if (size < 0 || size > remaining)
                break;
            remaining -= size;

            switch (id) {
                case "TIT2":
                    info.title = readText(in, size);
                    break;
                case "TPE1":
                    info.artist = readText(in, size);
                    break;
                case "TALB":
                    info.album = readText(in, size);
                    break;
                case "TYER":
                    info.year = readText(in, size);
                    break;
                case "TDRC": {
                    // A recording time such as "2019-05-01": the year is its first 4 characters.
                    String time = readText(in, size);
                    info.year = time.length() > 4 ? time.substring(0, 4) : time;
                    break;
                }
                default:
                    skipFully(in, size);
                    break;
            }
        }

        return info;
    }

    /** A text frame: an encoding byte, then the text. */
    private static String readText(DataInputStream in, int size) throws IOException {
        if (size == 0)
            return "";
        byte[] data = new byte[size];
        in.readFully(data);

        Charset charset;
        switch (data[0]) {
            case 1:
                // UTF-16 with a byte order mark.
                charset = StandardCharsets.UTF_16;
                break;
            case 2:
                charset = StandardCharsets.UTF_16BE;
                break;
            case 3:
                charset = StandardCharsets.UTF_8;
                break;
            default:
                charset = StandardCharsets.ISO_8859_1;
                break;
        }

        String text = new String(data, 1, size - 1, charset);
        int end = text.length();
        while (end > 0 && text.charAt(end - 1) == '\u0000')
            end--;
        return text.substring(0, end);
    }

    /** Four bytes of 7 bits each. */
    private static int syncsafe(byte[] b, int offset) {
        return ((b[offset] & 0x7f) << 21) | ((b[offset + 1] & 0x7f) << 14)
            | ((b[offset + 2] & 0x7f) << 7) | (b[offset + 3] & 0x7f);
    }

    private static int int32(byte[] b, int offset) {
        return ((b[offset] & 0xff) << 24) | ((b[offset + 1] & 0xff) << 16)
            | ((b[offset + 2] & 0xff) << 8) | (b[offset + 3] & 0xff);
    }

    private static void skipFully(DataInputStream in, int count) throws IOException {
        while (count > 0) {
            int skipped = in.skipBytes(count);
            if (skipped <= 0) {
                // skipBytes gives 0 at the end of the stream; readByte then throws EOFException.
                in.readByte();
                skipped = 1;
            }
            count -= skipped;
        }
    }
}
