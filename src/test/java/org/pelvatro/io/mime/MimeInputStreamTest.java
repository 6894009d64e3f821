/*
 * Tests MimeInputStream on a fixed nested multipart message. getNextPart is expected to walk the
 * parts depth first, and read to return the current part's decoded content. The returned MimePart
 * is a view that refuses changes and direct content access. Further tests cover charset reporting,
 * the InputStream contract and parse errors. The open helper wraps a string's bytes, and readAll
 * drains the current part.
 */
package org.pelvatro.io.mime;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;

import org.junit.Test;

public class MimeInputStreamTest {

    /**
     * The five parts in depth-first order are the top multipart/mixed, a base64 text part, a
     * quoted-printable part, the multipart/alternative and its one octet-stream part.
     */
    static final String MESSAGE =
        "Subject: test\r\n" +
        "MIME-Version: 1.0\r\n" +
        "Content-Type: multipart/mixed; boundary=\"outer\"\r\n\r\n" +
        "the preamble\r\n" +
        "--outer\r\n" +
        "Content-Type: text/plain; charset=ISO-8859-1\r\n" +
        "Content-Transfer-Encoding: base64\r\n\r\n" +
        "aGVsbG8gd29ybGQ=\r\n" +
        "--outer\r\n" +
        "Content-Type: application/atom+xml; charset=UTF-8\r\n" +
        "Content-Transfer-Encoding: quoted-printable\r\n\r\n" +
        "a=3Db\r\n" +
        "--outer\r\n" +
        "Content-Type: multipart/alternative; boundary=\"inner\"\r\n\r\n" +
        "--inner\r\n" +
        "Content-Type: application/octet-stream\r\n\r\n" +
        "raw data\r\n" +
        "--inner--\r\n" +
        "--outer--\r\n";

    static MimeInputStream open(String message) throws IOException {
        // ISO-8859-1 maps each char to one byte, so the string becomes exactly these message
        // bytes.
        return new MimeInputStream(new ByteArrayInputStream(message.getBytes("ISO-8859-1")));
    }

    static String readAll(MimeInputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // A 4-byte buffer spreads content over several reads; for example "hello world" comes back
        // as 4, 4 and 3 bytes.
        byte[] buf = new byte[4];
        int n;
        while ((n = in.read(buf, 0, buf.length)) > 0) b.write(buf, 0, n);
        return b.toString("ISO-8859-1");
    }

    @Test
    public void readsPartsDepthFirstWithDecodedContent() throws Exception {
        MimeInputStream in = open(MESSAGE);
        assertTrue(in.getNextPart().isMimeType("multipart/mixed"));
        // A multipart part's content is its preamble, and trim drops the line break before the
        // first boundary.
        assertEquals("the preamble", readAll(in).trim());
        assertTrue(in.getNextPart().isMimeType("text/plain"));
        // The expected plain text shows that read returns decoded bytes, not the base64 body.
        assertEquals("hello world", readAll(in));
        assertTrue(in.getNextPart().isMimeType("application/atom+xml"));
        assertEquals("a=b", readAll(in));
        assertTrue(in.getNextPart().isMimeType("multipart/alternative"));
        // The nested multipart has no preamble, so its first read already signals the end of the
        // part with -1.
        assertEquals(-1, in.read());
        assertTrue(in.getNextPart().isMimeType("application/octet-stream"));
        // Only one byte of the last part is read, yet the next call still returns null, so unread
        // content is passed over.
        assertEquals('r', in.read());
        assertNull(in.getNextPart());
        // Past the end, repeated calls keep returning null and read keeps returning -1 rather than
        // throwing.
        assertNull(in.getNextPart());
        assertEquals(-1, in.read());
    }

    @Test
    public void partViewIsReadOnly() throws Exception {
        MimeInputStream in = open(MESSAGE);
        MimePart message = in.getNextPart();
        assertEquals("test", message.getHeader("Subject")[0]);
        Multipart content = (Multipart)message.getContent();
        // The count is 3 because only the outer multipart's direct children are counted.
        assertEquals(3, content.getCount());
        assertEquals("the preamble", ((MimeMultipart)content).getPreamble().trim());
        assertEquals("test", ((MimePart)content.getParent()).getHeader("Subject", null));
        // Child parts are reached only through getNextPart, so getBodyPart is refused.
        assertUnsupported(() -> content.getBodyPart(0));
        assertUnsupported(() -> content.addBodyPart(new MimeBodyPart()));
        assertUnsupported(() -> message.setHeader("Subject", "changed"));
        // Content is read through the MimeInputStream itself, so the part's own stream and
        // DataHandler are refused.
        assertUnsupported(() -> message.getInputStream());
        assertUnsupported(() -> message.getDataHandler());
        MimePart text = in.getNextPart();
        assertEquals("base64", text.getEncoding());
        assertUnsupported(() -> text.getContent());
        assertUnsupported(() -> text.setText("changed"));
    }

    /**
     * Lets lambdas that throw checked exceptions, such as getContent, be passed to
     * assertUnsupported.
     */
    interface Call { void run() throws Exception; }

    /**
     * Passes only on UnsupportedOperationException; any other exception propagates and fails the
     * test.
     */
    static void assertUnsupported(Call call) throws Exception {
        try {
            call.run();
            fail("expected UnsupportedOperationException");
        } catch (UnsupportedOperationException expected) {}
    }

    @Test
    public void charsetFollowsTheContentType() throws Exception {
        MimeInputStream in = open(MESSAGE);
        try {
            // Before the first getNextPart there is no current part, so getCharset throws
            // IOException.
            in.getCharset();
            fail("no current part");
        } catch (IOException expected) {}
        // Declared charsets are reported as given, the two multiparts without one report US-ASCII,
        // and the octet-stream part reports null.
        String[] charsets = { "US-ASCII", "ISO-8859-1", "UTF-8", "US-ASCII", null };
        for (String charset : charsets) {
            in.getNextPart();
            assertEquals(charset, in.getCharset());
        }
        in = open("Content-Type: application/xml; charset=UTF-16\r\n\r\n<a/>\r\n");
        in.getNextPart();
        assertEquals("UTF-16", in.getCharset());
    }

    @Test
    public void streamBehaviour() throws Exception {
        MimeInputStream in = open(MESSAGE);
        for (int i = 0; i < 5; i++) in.getNextPart();
        // Skipping 4 bytes of "raw data" leaves "data", so available reports the 4 remaining
        // bytes.
        assertEquals(4, in.skip(4));
        assertEquals(4, in.available());
        assertEquals("data", readAll(in));
        assertEquals(0, in.available());
        byte[] buf = new byte[4];
        // An offset of 2 plus a length of 3 exceeds the 4-byte array, and the bounds are checked
        // even at the end of the part.
        try { in.read(buf, 2, 3); fail(); } catch (IndexOutOfBoundsException expected) {}
        try { in.read(buf, -1, 1); fail(); } catch (IndexOutOfBoundsException expected) {}
        try { in.skip(-1); fail(); } catch (IllegalArgumentException expected) {}
        assertFalse(in.markSupported());
        try { in.reset(); fail(); } catch (IOException expected) {}
        in.close();
        // A second close is accepted, but afterwards both read and getNextPart throw IOException.
        in.close();
        try { in.read(); fail(); } catch (IOException expected) {}
        try { in.getNextPart(); fail(); } catch (IOException expected) {}
    }

    @Test
    public void unparsableInputGivesIOExceptionWithCause() throws Exception {
        // Boundary "b" never occurs, and the parse failure must surface as an IOException whose
        // cause is a MessagingException.
        MimeInputStream in = open(
            "Content-Type: multipart/mixed; boundary=\"b\"\r\n\r\nno boundary here\r\n");
        try {
            in.getNextPart();
            fail("expected IOException");
        } catch (IOException expected) {
            assertTrue(expected.getCause() instanceof MessagingException);
        }
    }
}
