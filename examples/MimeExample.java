import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import javax.mail.internet.MimePart;

import org.pelvatro.io.mime.MimeInputStream;
import org.pelvatro.io.mime.MimeOutputStream;

/**
 * Lists the parts of the MIME message in the file args[0], one line each, and writes the parts
 * that are not multipart, with their own headers, as one multipart/mixed message to args[1].
 */
public class MimeExample {
    public static void main(String[] args) throws Exception {
        try (MimeInputStream in = new MimeInputStream(new FileInputStream(args[0]));
             MimeOutputStream out = new MimeOutputStream(new FileOutputStream(args[1]))) {
            MimePart part;
            while ((part = in.getNextPart()) != null) {
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer, 0, buffer.length)) > 0; )
                    content.write(buffer, 0, n);
                System.out.println(part.getContentType().replaceAll("\\s+", " ") + " | "
                    + in.getCharset() + " | " + content.size() + " bytes");
                if (part.isMimeType("multipart/*")) continue;
                out.putNextPart(part.getAllHeaders());
                out.write(content.toByteArray());
            }
            out.finish();
        }
    }
}
