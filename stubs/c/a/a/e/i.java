// Stand-in for the zip library's entry parameters (decompiled name c.a.a.e.i), as ArchiveWriter calls them.
package c.a.a.e;

public class i {

    private int method = 8;
    private int level = -1;
    private boolean sourceExternalStream;
    private String fileNameInZip;

    /** compression method: 0 stored, 8 deflate */
    public void a(int method) {
        this.method = method;
    }

    /** compression level 0-9 */
    public void c(int level) {
        this.level = level;
    }

    /** true when the entry's data comes from the stream instead of a file */
    public void b(boolean sourceExternalStream) {
        this.sourceExternalStream = sourceExternalStream;
    }

    /** name of the entry in the zip */
    public void a(String fileNameInZip) {
        this.fileNameInZip = fileNameInZip;
    }

    public int getMethod() {
        return method;
    }

    public int getLevel() {
        return level;
    }

    public boolean isSourceExternalStream() {
        return sourceExternalStream;
    }

    public String getFileNameInZip() {
        return fileNameInZip;
    }
}
