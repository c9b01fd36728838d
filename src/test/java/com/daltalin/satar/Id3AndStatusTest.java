package com.daltalin.satar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_16BE;
import static java.nio.charset.StandardCharsets.UTF_16LE;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/** The ID3v2 tags AudioTrackInfo reads and the Shoutcast status lines MetadataTask turns down. */
@RunWith(RobolectricTestRunner.class)
public class Id3AndStatusTest {
    private static final String LONG = "Très long titre ".repeat(12);

    @Test
    public void id3v23HasPlainFrameSizes() throws Exception {
        AudioTrackInfo info = AudioTrackInfo.read(tag(3,
            frame(3, "TIT2", 0, LONG, ISO_8859_1),
            frame(3, "COMM", 0, "skipped", ISO_8859_1),
            // UTF-16 with a little-endian byte order mark and a terminating null.
            frame(3, "TPE1", 1, "\uFEFFÅsa\u0000", UTF_16LE),
            frame(3, "TALB", 0, "Album", ISO_8859_1),
            frame(3, "TYER", 0, "1999", ISO_8859_1)));
        assertEquals(LONG, info.title);
        assertEquals("Åsa", info.artist);
        assertEquals("Album", info.album);
        assertEquals("1999", info.year);
    }

    @Test
    public void id3v24HasSyncsafeFrameSizes() throws Exception {
        AudioTrackInfo info = AudioTrackInfo.read(tag(4,
            frame(4, "TIT2", 3, LONG, UTF_8),
            frame(4, "TPE1", 2, "Ünal", UTF_16BE),
            frame(4, "TDRC", 0, "2019-05-01", ISO_8859_1)));
        assertEquals(LONG, info.title);
        assertEquals("Ünal", info.artist);
        assertNull(info.album);
        assertEquals("2019", info.year);
    }

    @Test
    public void aFileWithoutTagGivesNoInfo() throws Exception {
        assertNull(AudioTrackInfo.read(new ByteArrayInputStream(new byte[] { (byte)0xFF, (byte)0xFB, 0x50, 0, 0, 0,
            0, 0, 0, 0, 0, 0 })));
        assertNull(AudioTrackInfo.read(new ByteArrayInputStream(new byte[3])));
    }

    @Test
    public void aMalformedStatusPageGivesNoStatus() throws Exception {
        String[] pages = { "<html>Server offline</html>", "<body>1,1,5,50</body>", "<body>1,1,5,fifty,2,64,News</body>" };
        for (String page : pages) {
            try (TestServer server = new TestServer().serve("/7.html", "text/html", page.getBytes(UTF_8))) {
                assertSame(page, ShoutcastInfo.empty(), new MetadataTask(null).doInBackground(server.url("/stream")));
            }
        }
    }

    /** A text frame: the encoding byte, then the text; ID3v2.3 gives its size in 32 bits, 2.4 in syncsafe bytes. */
    private static byte[] frame(int version, String id, int encoding, String text, Charset charset) {
        byte[] data = text.getBytes(charset);
        int size = data.length + 1;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(id.getBytes(ISO_8859_1));
        out.writeBytes(version == 3 ? new byte[] { (byte)(size >>> 24), (byte)(size >>> 16), (byte)(size >>> 8),
            (byte)size } : syncsafe(size));
        out.writeBytes(new byte[] { 0, 0, (byte)encoding });
        out.writeBytes(data);
        return out.toByteArray();
    }

    /** The tag header, the frames, some padding and the start of the audio. */
    private static ByteArrayInputStream tag(int version, byte[]... frames) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] frame : frames)
            body.writeBytes(frame);
        body.writeBytes(new byte[64]);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] { 'I', 'D', '3', (byte)version, 0, 0 });
        out.writeBytes(syncsafe(body.size()));
        out.writeBytes(body.toByteArray());
        out.writeBytes(new byte[] { (byte)0xFF, (byte)0xFB, 0x50, 0 });
        return new ByteArrayInputStream(out.toByteArray());
    }

    private static byte[] syncsafe(int n) {
        return new byte[] { (byte)(n >>> 21 & 0x7f), (byte)(n >>> 14 & 0x7f), (byte)(n >>> 7 & 0x7f), (byte)(n & 0x7f) };
    }
}
