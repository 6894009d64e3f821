/*
 * Builds a MIME message in memory from headers and raw bytes written part by part, and sends it to
 * the wrapped stream only when finish completes the top level. The constructor sets up either a
 * multipart root, whose preamble is collected first, or a single-part root whose body is written
 * directly. For a multipart root, each putNextPart closes the previous part, adds a body part to
 * the current multipart and opens a byte buffer for its content. A multipart part becomes the
 * current container; finish climbs back one level per call and, at the root, saves and writes the
 * whole message.
 */
package org.pelvatro.io.mime;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParameterList;
import javax.mail.internet.ParseException;

/**
 * Nothing reaches the wrapped stream before finish, and close does not call finish.
 */
public class MimeOutputStream
	extends FilterOutputStream
{
	private boolean closed = false;
	/**
	 * Root message; set to null once finish has written it, which is how a repeated finish is
	 * detected.
	 */
	private MimeMessage top;
	/**
	 * The container putNextPart adds to; it moves into nested multiparts and back out through
	 * finish, and is null for single-part content or after finish.
	 */
	private MimeMultipart multipart;
	/**
	 * Null while openedStream collects a preamble, which is how closePart tells a preamble from a
	 * part body.
	 */
	private MimePart openedPart;
	private OutputStream openedStream;

    public MimeOutputStream(OutputStream out) {
        this(out, "multipart", "mixed", null);
    }

    public MimeOutputStream(OutputStream out, String primaryType, String subType, ParameterList params) {
        this(out, new ContentType(primaryType, subType, params), null);
    }

    public MimeOutputStream(OutputStream out, ContentType ctype, InternetHeaders headers) {
        super(out);
        top = new MimeMessage((Session)null);
        try {
        	if (headers != null) {
        	    // Content-Type is excluded because the type comes from ctype.
        	    Enumeration<Header> eh = headers.getNonMatchingHeaders(
        	        new String[] { "Content-Type", "Content-Transfer-Encoding" });
        	    while(eh.hasMoreElements()) {
        	    	Header h = eh.nextElement();
        	    	top.addHeader(h.getName(), h.getValue());
        	    }
        	}
	        // A multipart root has no current part, only a buffer for its preamble.
	        if (ctype.match("multipart/*")) {
	        	multipart = new MimeMultipart(ctype.getSubType());
	        	top.setContent(multipart);
	        	openedPart = null;
	        	openedStream = new ByteArrayOutputStream();//empty preamble
	        } else {
	        	// Otherwise the root itself is the single part being written, and putNextPart is
	        	// refused.
	        	multipart = null;
	        	openedPart = top;
	    	    String name = openedPart.getFileName();
	        	// The body lives in a ByteArrayDataSource with a 32-byte initial buffer, named
	        	// after any file name already in the headers.
	        	openedPart.setDataHandler(new DataHandler(
	        	    new ByteArrayDataSource(ctype.toString(), name, 32)));
	        	// setDataHandler removed the Content-Type header; the open part keeps the given type.
	        	openedPart.setHeader("Content-Type", ctype.toString());
	    	    // DataHandler.getOutputStream hands back the data source's own buffer, so writes
	    	    // land where writeTo later reads them.
	    	    openedStream = openedPart.getDataHandler().getOutputStream();
	        }
	    }
        catch (MessagingException ex) {throw new RuntimeException(ex);}
        catch (IOException ex) {throw new RuntimeException(ex);}
    }

    private void ensureOpen() throws IOException {
        if (closed) throw new IOException("stream closed");
    }

    public void putNextPart() throws IOException {
    	this.putNextPart(new InternetHeaders());
    }

    public void putNextPart(InputStream in) throws IOException {
    	// InternetHeaders reads header lines up to the blank line that ends them; an IOException
    	// wrapped in the MessagingException is rethrown unchanged.
    	try { this.putNextPart(new InternetHeaders(in)); }
    	catch (MessagingException ex) {
    		Throwable cause = ex.getCause();
    		if (cause instanceof IOException) throw (IOException)cause;
    		throw new RuntimeException(ex);
    	}
    }

    public void putNextPart(Enumeration<Header> headers) throws IOException {
    	InternetHeaders ih = new InternetHeaders();
	    // addHeader appends, so repeated names stay as separate header lines.
	    while (headers.hasMoreElements()) {
    		Header h = headers.nextElement();
    		ih.addHeader(h.getName(), h.getValue());
    	}
    	this.putNextPart(ih);
    }

    public void putNextPart(Header[] headers) throws IOException {
    	InternetHeaders ih = new InternetHeaders();
    	for (int i=0; i<headers.length; i++) {
    		Header h = headers[i];
    		ih.addHeader(h.getName(), h.getValue());
    	}
    	this.putNextPart(ih);
    }

    public void putNextPart(InternetHeaders headers) throws IOException {
    	this.putNextPart(headers, -1);
    }

    public void putNextPart(InternetHeaders headers, int bufferSize) throws IOException {
    	ensureOpen();
    	if (multipart == null)
    		throw new IOException("not multipart content");
    	// Closing first stores any pending preamble on the current multipart before the container
    	// can change.
    	this.closePart();
    	// bufferSize is only the initial buffer capacity and is raised to at least 32; the -1
    	// passed by the one-argument form becomes 32.
    	if (bufferSize < 32) bufferSize = 32;
    	try {
	        openedPart = new MimeBodyPart(headers, null);
	        String type = openedPart.getContentType();
	        ContentType ctype;
	        // A multipart type makes a nested container: the part is added at once, the nested
	        // multipart becomes current and a preamble buffer opens, so later parts go inside it
	        // until finish is called.
	        if (type != null &&
	            (ctype = new ContentType(type)).match("multipart/*")
	        ) {
	        	MimeMultipart content = new MimeMultipart(ctype.getSubType());
	        	openedPart.setContent(content);
	        	multipart.addBodyPart((MimeBodyPart)openedPart);
	        	openedPart = null;
	        	openedStream = new ByteArrayOutputStream();//empty preamble
	        	multipart = content;
	        } else {
	    	    // Any file name in the headers becomes the data source name.
	    	    String name = openedPart.getFileName();
	    	    boolean typed = openedPart.getHeader("Content-Type") != null;
	        	openedPart.setDataHandler(new DataHandler(
	        	    new ByteArrayDataSource(type, name, bufferSize)));
	        	// setDataHandler removed the Content-Type header; a part given one keeps it.
	        	if (typed) openedPart.setHeader("Content-Type", type);
	    	    // The part is added before any body bytes are written; its buffer fills as write
	    	    // is called.
	    	    multipart.addBodyPart((MimeBodyPart)openedPart);
	    	    openedStream = openedPart.getDataHandler().getOutputStream();
	        }
    	} catch (MessagingException ex) {throw new RuntimeException(ex);}
    }

    //Adds a prepared body part; a multipart part becomes the current container.
    public void putNextPart(MimeBodyPart part) throws IOException {
    	ensureOpen();
    	if (multipart == null)
    		throw new IOException("not multipart content");
    	// No stream is opened for a prepared part, so write throws until the next putNextPart.
    	this.closePart();
    	try {
        	multipart.addBodyPart(part);
        	Object content = part.getContent();
        	// A multipart content becomes the container, so later parts go inside it until finish;
        	// no preamble buffer is opened for it.
        	if (content instanceof MimeMultipart)
        		multipart = (MimeMultipart)content;
    	} catch (MessagingException ex) {throw new RuntimeException(ex);}
    }

    public String getCharset() throws IOException {
        ensureOpen();
        // Throws while a preamble is being collected, since no part is current.
        if (openedPart == null) throw new IOException("no current part");
        return MimeInputStream.getCharset(openedPart);
    }

    //A null charset removes the parameter.
    //Charset name is converted to MIME name before writing.
    public void setCharset(String charset) throws IOException {
        ensureOpen();
        if (openedPart == null) throw new IOException("no current part");
	    try {
	    	ContentType ctype = new ContentType(openedPart.getContentType());
	    	// Only text types take a charset here; the xml types that getCharset reads are
	    	// refused.
	    	if (!ctype.match("text/*"))
	    		throw new IOException("charset parameter not supported: "+ctype.toString());
	    	String cc = ctype.getParameter("charset");
	        if (charset == null) {
	        	if (cc != null) {
	        		ctype.getParameterList().remove("charset");
		        	openedPart.setHeader("Content-Type", ctype.toString());
	        	}
	        } else {
	        	charset = MimeUtility.mimeCharset(charset);
	        	// The header is rewritten only when the converted name differs from the current
	        	// parameter, compared case-sensitively.
	        	if (!charset.equals(cc)) {
		        	ctype.setParameter("charset", charset);
		        	openedPart.setHeader("Content-Type", ctype.toString());
	        	}
	        }
        } catch (ParseException ex) {
        	IOException ex2 = new IOException();
        	ex2.initCause(ex);
        	throw ex2;
        } catch (MessagingException ex) {throw new RuntimeException(ex);}
    }

    public void closePart() throws IOException {
        ensureOpen();
        if (openedStream != null) {
            // Closing a ByteArrayOutputStream keeps its bytes, so they can still be read below.
            openedStream.flush();
            openedStream.close();
            if (openedPart == null) {//the stream collected a preamble
	            try {
	                // ISO-8859-1 maps each byte to one char, so the preamble bytes pass through
	                // unchanged. multipart is still the container this preamble was opened for,
	                // because putNextPart and finish both call closePart before moving it.
	                multipart.setPreamble(new String(((ByteArrayOutputStream)openedStream).toByteArray(), "ISO-8859-1"));
	            } catch (MessagingException ex) {throw new RuntimeException(ex);}
            }
            openedStream = null;
        }
        openedPart = null;
    }

	/**
	 * After closePart, finish or putNextPart(MimeBodyPart) there is no buffer and write throws.
	 */
	public void write(int b) throws IOException {
        ensureOpen();
        if (openedStream == null) throw new IOException("no current stream");
        openedStream.write(b);
	}

	public void write(byte[] b, int off, int len) throws IOException, IndexOutOfBoundsException {
        ensureOpen();
        if (off < 0 || len < 0 || off > b.length - len)
            throw new IndexOutOfBoundsException();
        if (len == 0) return;
        if (openedStream == null) throw new IOException("no current stream");
        openedStream.write(b, off, len);
	}

    public void finish() throws IOException {
        ensureOpen();
        // top is null only after the root has been written, so a repeated finish fails here.
        if (top == null) throw new IOException("already finished");
	    this.closePart();
	    // A multipart nested in a body part is only closed: the container moves to the enclosing
	    // multipart and nothing is written. Example: a mixed root holding an alternative part
	    // needs one finish to return to mixed and a second to write the message.
	    if (multipart != null) {
		    MimePart part = (MimePart)multipart.getParent();
		    if (part instanceof MimeBodyPart) {
		        multipart = (MimeMultipart)((MimeBodyPart)part).getParent();
		        return;
		    }
		    else assert(part == top);
	    }
	    // saveChanges brings the headers up to date with the content before it is written.
	    try {top.saveChanges();}
	    catch (MessagingException ex) {throw new RuntimeException(ex);}
	    try { top.writeTo(out); }
	    catch (MessagingException ex) {
	    	Throwable cause = ex.getCause();
	    	if (cause instanceof IOException) throw (IOException)cause;
	    	IOException ex2 = new IOException();
	    	ex2.initCause(ex);
	    	throw ex2;
	    }
	    out.flush();
	    // With both cleared, a later finish throws and putNextPart is refused.
	    top = null;
	    multipart = null;
    }

    /**
     * Only the in-memory part buffer is flushed; the wrapped stream gets data only in finish.
     */
    public void flush() throws IOException {
        ensureOpen();
        if (openedStream != null) openedStream.flush();
    }

    public void close() throws IOException {
        if (!closed) {
            // Closing the part stores any pending preamble; the message itself is written only if
            // finish has run.
            closePart();
            super.close();
            closed = true;
        }
    }

    /**
     * In-memory DataSource whose getOutputStream returns the same buffer on every call.
     * getInputStream returns a copy of the bytes written so far, and that copy is what writing the
     * message reads.
     */
    static class ByteArrayDataSource implements DataSource {
    	private ByteArrayOutputStream bytes;
    	private String ctype, name;

    	public ByteArrayDataSource(String mimetype, String filename, int buffSize) {
    		ctype = mimetype; name = filename;
    		bytes = new ByteArrayOutputStream(buffSize);
    	}

		public String getContentType() {return ctype;}

		public InputStream getInputStream() throws IOException {
			return new ByteArrayInputStream(bytes.toByteArray());
		}

		public String getName() {return name;}

		public OutputStream getOutputStream() throws IOException {return bytes;}
    }

}
