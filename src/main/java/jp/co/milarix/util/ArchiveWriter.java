package jp.co.milarix.util;

import android.support.annotation.NonNull;

import c.a.a.e.i;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ArchiveWriter {

    private final c.a.a.d.e_2 output;
    private final i params;

    private ArchiveWriter(c.a.a.d.e_2 output, i params) {
        this.output = output;
        this.params = params;
    }

    public static ArchiveWriter open(File file) throws IOException {
        return wrap(new FileOutputStream(file));
    }

    private static ArchiveWriter wrap(FileOutputStream output) {
        return new ArchiveWriter(
                new c.a.a.d.e_2(output, null),
                defaultParams());
    }

    private static i defaultParams() {
        i params = new i();
        params.a(8);
        params.c(6);
        return params;
    }

    public void finish() throws IOException, c.a.a.c.a_2 {
        output.b();
        output.close();
    }

    public EntryStream beginEntry(String entryName) throws c.a.a.c.a_2 {
        return new EntryStream(output, entryName, params);
    }

    public static class EntryStream extends OutputStream {

        private final c.a.a.d.e_2 output;

        private EntryStream(c.a.a.d.e_2 output, String entryName, i params)
                throws c.a.a.c.a_2 {
            this.output = output;
            params.b(true);
            params.a(entryName);
            output.a(null, params);
        }

        @Override
        public void write(int oneByte) throws IOException {
            output.write(oneByte);
        }

        @Override
        public void close() throws IOException {
            try {
                output.a();
            } catch (c.a.a.c.a_2 e) {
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
