/*
 * Tests MimeOutputStream by writing into the buffer out and parsing the result back with
 * MimeInputStream through readBack. Most cases therefore assert the list of parts, and only some
 * check exact header lines. The cases cover the default multipart/mixed top, a single-part message
 * built from a type, headers given in several forms, nested multiparts closed by finish, charset
 * handling, and the calls that fail after finish or close.
 */
package org.pelvatro.io.mime;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.mail.Header;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;
import javax.mail.internet.ParameterList;

import org.junit.Test;

public class MimeOutputStreamTest {

    /**
     * Some tests replace this buffer before calling readBack, which always parses the current one.
     */
    ByteArrayOutputStream out = new ByteArrayOutputStream();

    /**
     * Builds a header set holding only Content-Type, to pass to putNextPart.
     */
    static InternetHeaders headers(String contentType) {
        InternetHeaders h = new InternetHeaders();
        h.addHeader("Content-Type", contentType);
        return h;
    }

    /**
     * Writes with ISO-8859-1 so each char is one byte, matching the decoding in readAll.
     */
    void write(MimeOutputStream mime, String text) throws IOException {
        mime.write(text.getBytes("ISO-8859-1"));
    }

    /** Reads out back: one "base type: content" entry per part, depth first. */
    List<String> readBack() throws IOException {
        // Wraps a snapshot of the bytes written so far.
        MimeInputStream in = new MimeInputStream(new ByteArrayInputStream(out.toByteArray()));
        List<String> parts = new ArrayList<String>();
        MimePart part;
        while ((part = in.getNextPart()) != null) {
            try {
                // The base type drops parameters such as boundary and charset, so entries compare
                // by type alone.
                String type = new ContentType(part.getContentType()).getBaseType();
                // For a multipart entry the content is its preamble, which is empty when none was
                // written, giving for example "multipart/mixed: ".
                parts.add(type + ": " + MimeInputStreamTest.readAll(in).trim());
            } catch (Exception ex) { throw new IOException(ex); }
        }
        return parts;
    }

    @Test
    public void writesMultipartMessage() throws Exception {
        // Without a type the top part is multipart/mixed, and bytes written before the first
        // putNextPart become its preamble.
        MimeOutputStream mime = new MimeOutputStream(out);
        write(mime, "preamble");
        // With no headers given, the part is read back as text/plain.
        mime.putNextPart();
        write(mime, "first");
        mime.putNextPart(headers("text/html"));
        write(mime, "<p>second</p>");
        mime.putNextPart(headers("application/octet-stream"), 4);
        mime.write(new byte[] { 0, (byte)0xff, 'x', 'y', 'z' }, 1, 3);
        mime.finish();
        assertEquals(Arrays.asList("multipart/mixed: preamble", "text/plain: first",
            "text/html: <p>second</p>", "application/octet-stream: \u00ffxy"), readBack());
    }

    @Test
    public void writesSinglePartMessage() throws Exception {
        ParameterList params = new ParameterList();
        params.set("charset", "ISO-8859-1");
        // A message built from a type, subtype and parameters has a single part, so putNextPart is
        // refused with the message checked below.
        MimeOutputStream mime = new MimeOutputStream(out, "text", "plain", params);
        write(mime, "caf\u00e9");
        try {
            mime.putNextPart();
            fail("expected IOException");
        } catch (IOException expected) {
            assertEquals("not multipart content", expected.getMessage());
        }
        mime.finish();
        assertEquals(Arrays.asList("text/plain: caf\u00e9"), readBack());
        assertTrue(out.toString("ISO-8859-1").contains("charset=ISO-8859-1"));
    }

    @Test
    public void topHeadersExceptTypeAndEncodingAreWritten() throws Exception {
        InternetHeaders h = headers("text/html");
        h.addHeader("Content-Transfer-Encoding", "base64");
        h.addHeader("Subject", "greetings");
        h.addHeader("From", "a@example.org");
        // The written type comes from the ContentType argument (text/plain), not from the header's
        // text/html.
        MimeOutputStream mime = new MimeOutputStream(out, new ContentType("text/plain"), h);
        write(mime, "hello");
        mime.finish();
        String written = out.toString("ISO-8859-1");
        assertTrue(written.contains("Subject: greetings\r\n"));
        assertTrue(written.contains("From: a@example.org\r\n"));
        // The given Content-Transfer-Encoding is not copied, while Subject and From are.
        assertFalse(written.contains("base64"));
        assertEquals(Arrays.asList("text/plain: hello"), readBack());
    }

    @Test
    public void nestedMultipartIsClosedByFinish() throws Exception {
        MimeOutputStream mime = new MimeOutputStream(out);
        // A multipart type opens a nested multipart, so the next write is its preamble and the
        // next part goes inside it.
        mime.putNextPart(headers("multipart/alternative"));
        write(mime, "inner preamble");
        mime.putNextPart();
        write(mime, "inside");
        // This finish closes only the nested multipart, and out still holds no bytes afterwards.
        mime.finish();
        assertEquals(0, out.size());
        // The next part goes into the outer multipart again, and the second finish ends the top
        // message.
        mime.putNextPart();
        write(mime, "after");
        mime.finish();
        assertTrue(out.size() > 0);
        try {
            // Once the top message is finished, another finish throws IOException.
            mime.finish();
            fail("expected IOException");
        } catch (IOException expected) {}
        assertEquals(Arrays.asList("multipart/mixed: ",
            "multipart/alternative: inner preamble", "text/plain: inside", "text/plain: after"),
            readBack());
    }

    @Test
    public void partsFromOtherFormsOfHeaders() throws Exception {
        MimeOutputStream mime = new MimeOutputStream(out);
        // The headers are parsed from a stream, where a blank line ends the header block.
        mime.putNextPart(new ByteArrayInputStream("Content-Type: text/csv\r\n\r\n".getBytes()));
        write(mime, "a,b");
        mime.putNextPart(new Header[] { new Header("Content-Type", "text/xml") });
        write(mime, "<x/>");
        MimeBodyPart prepared = new MimeBodyPart();
        prepared.setText("prepared");
        // A prepared body part brings its own content, so nothing is written for it.
        mime.putNextPart(prepared);
        MimeMultipart preparedMultipart = new MimeMultipart("related");
        MimeBodyPart container = new MimeBodyPart();
        container.setContent(preparedMultipart);
        // A body part whose content is a MimeMultipart opens a nested multipart/related, and the
        // following part goes inside it.
        mime.putNextPart(container);
        mime.putNextPart();
        write(mime, "in related");
        mime.finish();
        // The first finish closes the related level and the second ends the top message.
        mime.finish();
        List<String> expected = Arrays.asList("multipart/mixed: ", "text/csv: a,b",
            "text/xml: <x/>", "text/plain: prepared", "multipart/related: ",
            "text/plain: in related");
        assertEquals(expected, readBack());

        // A message copied part by part with each part's own headers.
        MimeInputStream in = new MimeInputStream(new ByteArrayInputStream(out.toByteArray()));
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        MimeOutputStream copier = new MimeOutputStream(copy);
        MimePart part;
        while ((part = in.getNextPart()) != null) {
            // Containers are skipped, so the leaves are flattened into the copier's default
            // multipart/mixed and the related level disappears.
            if (part.isMimeType("multipart/*")) continue;
            copier.putNextPart(part.getAllHeaders());
            write(copier, MimeInputStreamTest.readAll(in));
        }
        copier.finish();
        // Switches out to the copy so readBack parses the copied message.
        out = copy;
        assertEquals(Arrays.asList("multipart/mixed: ", "text/csv: a,b",
            "text/xml: <x/>", "text/plain: prepared", "text/plain: in related"), readBack());
    }

    @Test
    public void charsetOfTheOpenPart() throws Exception {
        ParameterList params = new ParameterList();
        params.set("charset", "UTF-8");
        MimeOutputStream single = new MimeOutputStream(out, "application", "xml", params);
        assertEquals("UTF-8", single.getCharset());
        // For a single-part message the charset is fixed by the constructor's parameters, so
        // setCharset throws.
        try { single.setCharset("UTF-16"); fail(); } catch (IOException expected) {}
        write(single, "<a/>");
        single.finish();
        assertTrue(out.toString("ISO-8859-1").contains("Content-Type: application/xml; charset=UTF-8\r\n"));

        out = new ByteArrayOutputStream();
        MimeOutputStream mime = new MimeOutputStream(out);
        // Before any part is open there is no charset to get or set.
        try { mime.getCharset(); fail(); } catch (IOException expected) {}
        try { mime.setCharset("UTF-8"); fail(); } catch (IOException expected) {}
        mime.putNextPart(headers("text/html; charset=UTF-8"));
        assertEquals("UTF-8", mime.getCharset());
        // The charset name is stored in its canonical form, here ISO-8859-1, and written into that
        // part's Content-Type.
        mime.setCharset("ISO8859_1");
        assertEquals("ISO-8859-1", mime.getCharset());
        mime.putNextPart(headers("text/plain; charset=UTF-8"));
        // Null removes the charset parameter, so the Content-Type line is written bare.
        mime.setCharset(null);
        assertNull(mime.getCharset());
        mime.finish();
        String written = out.toString("ISO-8859-1");
        assertTrue(written.contains("Content-Type: text/html; charset=ISO-8859-1\r\n"));
        assertTrue(written.contains("Content-Type: text/plain\r\n"));
    }

    @Test
    public void endsWithoutFinishOrPart() throws Exception {
        MimeOutputStream mime = new MimeOutputStream(out);
        MimeBodyPart prepared = new MimeBodyPart();
        prepared.setText("prepared");
        mime.putNextPart(prepared);
        // A prepared part already holds its content, so writing bytes to it throws.
        try { mime.write('x'); fail(); } catch (IOException expected) {}
        mime.close();
        mime.close();
        // Closing without finish has written nothing, and a second close is accepted.
        assertEquals(0, out.size());
        try { mime.putNextPart(); fail(); } catch (IOException expected) {}
        // After close, both putNextPart and finish throw IOException.
        try { mime.finish(); fail(); } catch (IOException expected) {}

        mime = new MimeOutputStream(new ByteArrayOutputStream());
        mime.putNextPart();
        mime.finish();
        // After the final finish, writing throws IOException.
        try { mime.write('x'); fail(); } catch (IOException expected) {}
    }
}
