// Stand-in for the zip library's output stream (decompiled name c.a.a.d.e_2), as ArchiveWriter calls it;
// hands on to java.util.zip.ZipOutputStream.
package c.a.a.d;

import c.a.a.c.a_2;
import c.a.a.e.i;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class e_2 extends OutputStream {

    private final ZipOutputStream out;

    /** charset of the entry names; null means UTF-8 */
    public e_2(OutputStream output, Charset charset) {
        out = new ZipOutputStream(output, charset != null ? charset : StandardCharsets.UTF_8);
    }

    /** starts the next entry: from the stream when params say so (file may then be null), else named after file */
    public void a(File file, i params) throws a_2 {
        if (params == null) {
            throw new a_2("no zip parameters");
        }
        String name = params.isSourceExternalStream() ? params.getFileNameInZip()
                : file != null ? file.getName() : null;
        if (name == null || name.isEmpty()) {
            throw new a_2("no entry name");
        }
        ZipEntry entry = new ZipEntry(name);
        entry.setMethod(params.getMethod() == 0 ? ZipEntry.STORED : ZipEntry.DEFLATED);
        try {
            out.setLevel(params.getLevel());
            out.putNextEntry(entry);
        } catch (IOException | IllegalArgumentException e) {
            throw new a_2(e);
        }
    }

    /** closes the current entry */
    public void a() throws IOException, a_2 {
        try {
            out.closeEntry();
        } catch (java.util.zip.ZipException e) {
            throw new a_2(e);
        }
    }

    /** writes the central directory; the stream stays open */
    public void b() throws IOException, a_2 {
        try {
            out.finish();
        } catch (java.util.zip.ZipException e) {
            throw new a_2(e);
        }
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public void close() throws IOException {
        out.close();
    }
}
