/*
 * Resolves a MIME type from a file's name: the extension after the last dot in the final path
 * segment is lowercased and EPUB is mapped directly. Any other extension goes to Android's
 * MimeTypeMap, which returns null when it knows no mapping.
 */
package jp.co.milarix.jsbv.helper;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Locale;

public class MimeTypeUtil {

    /**
     * 指定されたファイルのMIMEタイプを返します。
     * 
     * @param file ファイル
     * @return MIMEタイプ
     */
    @Nullable
    public static String getMimeType(@NonNull File file) {
        String extension = getFileExtension(file);
        String mimeType = getMimeTypeFromExtension2(extension);
        return mimeType;
    }

    /**
     * 指定されたファイルの拡張子からMIMEタイプを解決します。
     * 
     * @param extension 拡張子
     * @return MIMEタイプ
     */
    @Nullable
    private static String getMimeTypeFromExtension2(@NonNull String extension) {
        // Locale.US keeps lowercasing independent of the device locale, so e.g. "EPUB" always
        // becomes "epub".
        String extU = extension.toLowerCase(Locale.US);
        // EPUB拡張子は先に個別に対応。
        if ("epub".equals(extU)) {
            return "application/epub+zip";
        } else {
            // それ以外の拡張子は、MimeTypeMapで対応。
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extU);
        }
    }

    /**
     * ファイル名から拡張子を抽出します。
     *
     * @param filename ファイル名
     * @return 拡張子。ただし、拡張子部分が存在しない場合は空文字列。
     */
    public static String getExtension(String filename) {
        if (filename == null) {
            return "";
        }
        int idx = filename.lastIndexOf('.');
        int sep = filename.lastIndexOf('/');
        // Examples: "a/b.tar.gz" gives "gz"; "dir.v2/file" has its dot before the last '/', so it
        // gives ""; "file." gives "" because the index moves past the final character.
        if(idx != -1 && sep <= idx) {
            // .が最後の/より後ろにある。
            idx++;
        } else {
            // .が見つからないか、ディレクトリ部分にしかない。
            idx = -1;
        }
        final String td;
        if (idx == -1) {
            // ファイル名.拡張子形式でない場合
            td = "";
        } else {
            td = filename.substring(idx);
        }
        return td;
    }

    private static String getFileExtension(File file) {
        return getExtension(file.getName());
    }
}
