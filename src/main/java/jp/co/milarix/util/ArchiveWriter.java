/*
 * Writes a zip archive to a file through zip4j, one entry at a time. open builds the stream and a
 * single ZipParameters set to deflate at level 6. beginEntry starts an entry and returns a stream
 * whose writes go straight into the archive. Each entry stream must be closed before the next
 * beginEntry, and finish comes last to write the archive's closing data and close the file.
 */
package jp.co.milarix.util;

import android.support.annotation.NonNull;

import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ArchiveWriter {

    private final ZipOutputStream output;
    /**
     * Shared by every entry; each beginEntry overwrites its entry name, so any other setting
     * changed on it carries into later entries.
     */
    private final ZipParameters params;

    private ArchiveWriter(ZipOutputStream output, ZipParameters params) {
        this.output = output;
        this.params = params;
    }

    public static ArchiveWriter open(File file) throws IOException {
        return wrap(new FileOutputStream(file));
    }

    private static ArchiveWriter wrap(FileOutputStream output) {
        return new ArchiveWriter(
                new ZipOutputStream(output, null),
                defaultParams());
    }

    private static ZipParameters defaultParams() {
        ZipParameters params = new ZipParameters();
        params.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
        params.setCompressionLevel(6);
        return params;
    }

    public void finish() throws IOException, ZipException {
        output.finish();
        output.close();
    }

    public EntryStream beginEntry(String entryName) throws ZipException {
        return new EntryStream(output, entryName, params);
    }

    public static class EntryStream extends OutputStream {

        private final ZipOutputStream output;

        private EntryStream(ZipOutputStream output, String entryName, ZipParameters params)
                throws ZipException {
            this.output = output;
            // Entry bytes come from the caller's writes, not a source file, which is why
            // putNextEntry receives null for the file.
            params.setSourceExternalStream(true);
            params.setFileNameInZip(entryName);
            output.putNextEntry(null, params);
        }

        @Override
        public void write(int oneByte) throws IOException {
            output.write(oneByte);
        }

        /**
         * Closes only the current entry, not the archive, and wraps ZipException because
         * OutputStream.close may throw only IOException.
         */
        @Override
        public void close() throws IOException {
            try {
                output.closeEntry();
            } catch (ZipException e) {
                throw new IOException(e);
            }
        }

        @Override
        public void flush() throws IOException {
            output.flush();
        }

        @Override
        public void write(@NonNull byte[] buffer, int offset, int count) throws IOException {
            output.write(buffer, offset, count);
        }

        @Override
        public void write(@NonNull byte[] buffer) throws IOException {
            output.write(buffer);
        }
    }

}
