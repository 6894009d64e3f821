/*
 * Reads a MIME message as a sequence of parts through one byte stream. The constructor parses the
 * message from the wrapped stream, and MimePartCursor then walks the resulting part tree
 * depth-first, starting with the message itself. Each getNextPart call closes the previous part's
 * stream and advances the cursor. The new part's decoded body, or the preamble of a multipart, is
 * then what read, skip and available serve until the next call. Callers get only read-only views
 * of each part, so a part's bytes are reached through this stream or by writing the part out.
 */
package org.pelvatro.io.mime;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.LinkedList;

import javax.activation.DataHandler;
import javax.mail.BodyPart;
import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;

/**
 * A -1 from read ends only the current part; getNextPart returning null ends the message.
 */
public class MimeInputStream
	extends FilterInputStream
{
    /**
     * Set once by close; after that, ensureOpen makes the reading and part methods throw.
     */
    private boolean closed = false;
    private MimeMessage message;
    /**
     * One cursor serves the whole life of the stream and is never rewound.
     */
    private MimePartCursor cursor;
    /**
     * Both fields are null before the first getNextPart, after closePart and after the last part;
     * openedStream is also null for a multipart with no preamble.
     */
    private MimePart openedPart;
    private InputStream openedStream;

    public MimeInputStream(InputStream inputstream) throws IOException {
        super(inputstream);
        // The MimeMessage constructor reads the headers and body from the wrapped stream here,
        // with a null session.
        try { message = new MimeMessage(null, inputstream); }
        catch (MessagingException ex) {
        	// The MessagingException becomes the cause of a plain IOException, the pattern used
        	// throughout, so callers see only the stream's checked exception.
        	IOException ex2 = new IOException();
        	ex2.initCause(ex);
        	throw ex2;
        }
        // The cursor starts before the root, so the first getNextPart returns the message itself.
        cursor = new MimePartCursor(message);
    }

    private void ensureOpen() throws IOException {
        if (closed) throw new IOException("Stream closed");
    }

    //Moves to the next part; a multipart part is read as its preamble.
    public MimePart getNextPart() throws IOException {
        ensureOpen();
        // Closing first releases the previous part even when the cursor is exhausted, so after the
        // last part read returns -1.
        closePart();
        MimePart part = cursor.next();
        // Null means every part has been visited; openedPart stays null, so getCharset then
        // throws.
        if (part == null) return null;
        else openedPart = part;
        try {
            Object content = openedPart.getContent();
            // A multipart has no body of its own, so its preamble is served as US-ASCII bytes,
            // matching what getCharset reports for multipart types; its children follow as
            // separate parts.
            if (content instanceof MimeMultipart) {
                String preamble = ((MimeMultipart)content).getPreamble();
                // A null preamble gives an empty part: read returns -1 at once.
                if (preamble != null)
                    openedStream = new ByteArrayInputStream(
                        preamble.getBytes("US-ASCII"));
                else openedStream = null;
            } else openedStream = part.getInputStream();
        } catch (MessagingException ex) {
        	IOException ex2 = new IOException();
        	ex2.initCause(ex);
        	throw ex2;
        }
        // Each call builds a fresh wrapper; the real part stays private in openedPart.
        return new UnmodifiableMimePart(part);
    }

    //Closes the stream of the current part.
    //The underlying stream stays open.
    public void closePart() throws IOException {
        ensureOpen();
        // The cursor position is unchanged, so the next getNextPart continues after the closed
        // part rather than reopening it.
        if (openedStream != null) {
            openedStream.close();
            openedStream = null;
        }
        openedPart = null;
    }

    public String getCharset() throws IOException {
        ensureOpen();
        if (openedPart == null) throw new IOException("no opened Part");
        return getCharset(openedPart);
    }

    //Shared with the output stream.
    static String getCharset(MimePart part) throws IOException {
        try {
            ContentType contentType = new ContentType(part.getContentType());
            String primaryType = contentType.getPrimaryType().toLowerCase();
            if (primaryType.equals("text"))
                return contentType.getParameter("charset");
            if (primaryType.equals("multipart")) return "US-ASCII";
            String subType;
            // subType is assigned inside the condition only when the primary type is application,
            // by short-circuit evaluation; application/atom+xml, for example, matches by its
            // suffix.
            if (primaryType.equals("application") &&
                ((subType = contentType.getSubType().toLowerCase()).equals("xml") ||
                subType.endsWith("+xml")))
                return contentType.getParameter("charset");
        } catch (MessagingException ex) {
        	IOException ex2 = new IOException();
        	ex2.initCause(ex);
        	throw ex2;
        }
        return null;
    }

    public int read() throws IOException {
        ensureOpen();
        // With no open part the stream reports end of data instead of reading the wrapped stream.
        if (openedStream == null) return -1;
        return openedStream.read();
    }

    public int read(byte[] buffer, int offset, int readLen) throws IOException {
        ensureOpen();
        // Bounds are checked before the open-part test, so bad arguments throw even with no part
        // open. Subtracting from the length avoids int overflow: with length 10, offset 8 and
        // readLen 3, 8 > 7 throws.
        if (offset < 0 || readLen < 0 || offset > buffer.length - readLen)
            throw new IndexOutOfBoundsException();
        // A zero-length request returns 0 even with no part open, as InputStream requires.
        if (readLen == 0) return 0;
        if (openedStream == null) return -1;
        return openedStream.read(buffer, offset, readLen);
    }

    public long skip(long skipLen) throws IOException {
        ensureOpen();
        if (skipLen < 0) {
            throw new IllegalArgumentException("negative skip length");
        }
        // With no open part nothing is skipped.
        if (openedStream == null) return 0L;
        return openedStream.skip(skipLen);
    }

    public int available() throws IOException {
        ensureOpen();
        if (openedStream == null) return 0;
        return openedStream.available();
    }

    /**
     * Mark is ignored rather than passed to the wrapped stream, because reads come from per-part
     * streams and not from the wrapped one.
     */
    public void mark(int readlimit) { }

    public void reset() throws IOException {
        throw new IOException("mark/reset not supported");
    }

    public boolean markSupported() {
        return false;
    }

    public void close() throws IOException {
        if (!closed) {
            // super.close closes the wrapped stream; the flag makes later close calls do nothing.
            super.close();
            closed = true;
        }
    }

    /**
     * Depth-first, pre-order walk over a part tree. cursors is the index path: its first entry is
     * the root's slot (-1 until the root is returned, then 0), and each further entry is the child
     * index at one nesting level. Example: the root holds A (multipart with A1 and A2) and B. The
     * walk gives root [0], A [0,0], A1 [0,0,0], A2 [0,0,1], B [0,1], then null with the list
     * emptied.
     */
    static class MimePartCursor {
        private LinkedList<Integer> cursors;
        /**
         * The part returned last; it becomes null when the walk ends, and later calls then return
         * null.
         */
        private MimePart last;

        public MimePartCursor(MimePart start) {
            last = start;
            cursors = new LinkedList<Integer>(); cursors.add(-1);
        }

        public MimePart next() throws IOException {
            // Checked before getFirst because the list is empty once the walk ends, where getFirst
            // would throw NoSuchElementException.
            if (last == null) return null;
            if (cursors.getFirst() < 0) {
                cursors.set(0, 0); return last;
            }
            try {last = next(last, cursors, false);
            } catch (MessagingException ex) {
            	IOException ex2 = new IOException();
            	ex2.initCause(ex);
            	throw ex2;
            }
            return last;
        }

        /**
         * With noChild false, the walk first descends into a multipart with at least one part; a
         * multipart with zero parts is treated like a leaf. Otherwise it moves to the next
         * sibling. After a last child it pops one level and retries from the parent with noChild
         * true, so that parent's children are not visited again.
         */
        private static MimePart next(MimePart part, LinkedList<Integer> cursors, boolean noChild)
            throws IOException, MessagingException
        {
            if (!noChild) {
                Object content = part.getContent();
                if (content instanceof MimeMultipart)
                    if (((MimeMultipart)content).getCount() > 0) {
                        cursors.add(0);
                        return (MimeBodyPart)((MimeMultipart)content).getBodyPart(0);
                    }
            }
            // Only body parts sit inside a parent multipart; the root message is not a
            // MimeBodyPart, so climbing back to it ends the walk.
            if (part instanceof MimeBodyPart) {
                MimeMultipart sibs =
                    (MimeMultipart)((MimeBodyPart)part).getParent();
                if (sibs != null) {
                    int countSibs = sibs.getCount();
                    // The last list entry is the index of part within sibs.
                    int lastInd = cursors.getLast();
                    if (countSibs > (lastInd+1)) {
                        cursors.set(cursors.size()-1, lastInd+1);
                        return (MimeBodyPart)sibs.getBodyPart(lastInd+1);
                    }
                    cursors.removeLast();
                    // The multipart's parent is the part that contains it, one level up.
                    MimePart up = (MimePart)sibs.getParent();
                    return next(up, cursors, true);
                }
            }
            // At the root this removes its slot and empties the list; returning null ends the
            // walk.
            cursors.removeLast();
            return null;
        }
    }

    /**
     * Read-only view handed out by getNextPart. Header and metadata getters and writeTo forward to
     * the wrapped part. Every setter, add and remove method, as well as getInputStream and
     * getDataHandler, throws UnsupportedOperationException.
     */
    static class UnmodifiableMimePart
        implements MimePart
    {
        private MimePart in;

        public UnmodifiableMimePart(MimePart part) {
            in = part;
        }

        public void addHeaderLine(String line)
            throws MessagingException
        {throw new UnsupportedOperationException();}

        public Enumeration<String>
            getAllHeaderLines()
            throws MessagingException
        {return in.getAllHeaderLines();}

        public String getContentID()
            throws MessagingException
        {return in.getContentID();}

        public String[] getContentLanguage()
            throws MessagingException
        {return in.getContentLanguage();}

        public String getContentMD5()
            throws MessagingException
        {return in.getContentMD5();}

        public String getEncoding()
            throws MessagingException
        {return in.getEncoding();}

        public String getHeader(String name, String delimiter)
            throws MessagingException
        {return in.getHeader(name, delimiter);}

        public Enumeration<String>
            getMatchingHeaderLines(String names[])
            throws MessagingException
        {return in.getMatchingHeaderLines(names);}

        public Enumeration<String>
            getNonMatchingHeaderLines(String names[])
            throws MessagingException
        {return in.getNonMatchingHeaderLines(names);}

        public void setContentLanguage(String languages[])
            throws MessagingException
        {throw new UnsupportedOperationException();}

        public void setContentMD5(String md5)
            throws MessagingException
        {throw new UnsupportedOperationException();}

        public void setText(String text)
            throws MessagingException
        {throw new UnsupportedOperationException();}

        public void setText(String text, String charset)
            throws MessagingException
        {throw new UnsupportedOperationException();}

        public void setText(String text, String charset, String subtype)
            throws MessagingException
        {throw new UnsupportedOperationException();}

        public void addHeader(String header_name, String header_value)
            throws MessagingException
        {throw new UnsupportedOperationException();}

        public Enumeration<Header>
            getAllHeaders()
            throws MessagingException
        {return in.getAllHeaders();}

        /**
         * Only multipart content is returned, wrapped so its children cannot be fetched or
         * changed; any other content throws, as getInputStream does.
         */
        public Object getContent()
            throws IOException, MessagingException
        {
            Object content = in.getContent();
            if (content instanceof MimeMultipart)
                return new UnmodifiableMimeMultipart((MimeMultipart)content);
            else throw new UnsupportedOperationException();
        }

        public String getContentType()
            throws MessagingException
        {return in.getContentType();}

        public DataHandler getDataHandler()
            throws MessagingException
        {throw new UnsupportedOperationException();}

        public String getDescription()
            throws MessagingException
        {return in.getDescription();}

        public String getDisposition()
            throws MessagingException
        {return in.getDisposition();}

        public String getFileName()
            throws MessagingException
        {return in.getFileName();}

        public String[] getHeader(String header_name)
            throws MessagingException
        {return in.getHeader(header_name);}

        public InputStream getInputStream()
            throws IOException, MessagingException
        {throw new UnsupportedOperationException();}

        public int getLineCount()
            throws MessagingException
        {return in.getLineCount();}

        public Enumeration<Header>
            getMatchingHeaders(String header_names[])
            throws MessagingException
        {return in.getMatchingHeaders(header_names);}

        public Enumeration<Header>
            getNonMatchingHeaders(String header_names[])
            throws MessagingException
        {return in.getNonMatchingHeaders(header_names);}

        public int getSize()
            throws MessagingException
        {return in.getSize();}

        public boolean isMimeType(String mimeType)
            throws MessagingException
        {return in.isMimeType(mimeType);}

        public void removeHeader(String header_name)
            throws MessagingException
        {throw new UnsupportedOperationException();}

        public void setContent(Multipart multipart)
            throws MessagingException
        {throw new UnsupportedOperationException();}

        public void setContent(Object obj, String type)
            throws MessagingException
        {throw new UnsupportedOperationException();}

        public void setDataHandler(DataHandler datahandler)
            throws MessagingException
        {throw new UnsupportedOperationException();}

        public void setDescription(String description)
            throws MessagingException
        {throw new UnsupportedOperationException();}

        public void setDisposition(String disposition)
            throws MessagingException
        {throw new UnsupportedOperationException();}

        public void setFileName(String filename)
            throws MessagingException
        {throw new UnsupportedOperationException();}

        public void setHeader(String header_name, String header_value)
            throws MessagingException
        {throw new UnsupportedOperationException();}

        /**
         * Forwarding lets the whole wrapped part, headers and body, still be serialized.
         */
        public void writeTo(OutputStream outputstream)
            throws IOException, MessagingException
        {in.writeTo(outputstream);}
    }

    /**
     * Read-only view of a multipart. Count, type, preamble, completeness and writeTo are
     * forwarded. Both getBodyPart forms and every mutator throw, so children are visited only
     * through getNextPart. An inherited method that is not overridden works on this object's own
     * MimeMultipart state, not on in.
     */
    static class UnmodifiableMimeMultipart
        extends MimeMultipart
    {
        private MimeMultipart in;

        public UnmodifiableMimeMultipart(MimeMultipart multipart) {
            in = multipart;
        }

        public String getContentType() {
            return in.getContentType();
        }

        public int getCount() throws MessagingException {
            return in.getCount();
        }

        /**
         * The parent is wrapped too, so climbing up from the multipart still yields a read-only
         * part; null stays null.
         */
        public Part getParent() {
            Part parent = in.getParent();
            if (parent != null)
                parent = new UnmodifiableMimePart((MimePart)parent);
            return parent;
        }

        public void setParent(Part part) {
            throw new UnsupportedOperationException();
        }

        public void setSubType(String subtype)
            throws MessagingException
        {throw new UnsupportedOperationException();}

        public BodyPart getBodyPart(int index)
            throws MessagingException
        {throw new UnsupportedOperationException();}

        public BodyPart getBodyPart(String CID)
            throws MessagingException
        {throw new UnsupportedOperationException();}

        public boolean removeBodyPart(BodyPart bodypart)
            throws MessagingException
        {throw new UnsupportedOperationException();}

        public void removeBodyPart(int index)
            throws MessagingException
        {throw new UnsupportedOperationException();}

        public void addBodyPart(BodyPart bodypart)
            throws MessagingException
        {throw new UnsupportedOperationException();}

        public void addBodyPart(BodyPart bodypart, int index)
            throws MessagingException
        {throw new UnsupportedOperationException();}

        public boolean isComplete()
            throws MessagingException
        {return in.isComplete();}

        public String getPreamble()
            throws MessagingException
        {return in.getPreamble();}

        public void setPreamble(String preamble)
            throws MessagingException
        {throw new UnsupportedOperationException();}

        public void writeTo(OutputStream outputstream)
            throws IOException, MessagingException
        {in.writeTo(outputstream);}
    }

}
