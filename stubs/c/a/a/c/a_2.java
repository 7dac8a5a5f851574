// Stand-in for the zip library's checked exception (decompiled name c.a.a.c.a_2), as ArchiveWriter and
// SearchUploadService call it.
package c.a.a.c;

public class a_2 extends Exception {

    public a_2(String message) {
        super(message);
    }

    public a_2(Throwable cause) {
        super(cause);
    }
}
