/*
 * Reads one HTTP/1.x response from the stream during construction and keeps the status code,
 * headers and body for the getters. readResponse reads the status line, then header lines up to
 * the first empty one, then a body sized by Content-Length or by chunked coding, with readLine
 * serving every line-oriented step.
 */
package com.bratalia.client.core;

import android.support.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses one HTTP/1.x response in the constructor. On IOException or a malformed number the
 * remaining fields keep their defaults: status -1 and an empty body.
 */
class HttpResponse2 {

    private static final Pattern HEADER_PATTERN = Pattern.compile("^([\\x20-\\x7E]*?):[\t ]*(.*)", Pattern.DOTALL);
    /**
     * "HTTP/1.1 404 Not Found" gives "HTTP/1.1", "404" and "Not Found"; with no space after the
     * three digits the line does not match.
     */
    private static final Pattern STATUS_LINE_PATTERN = Pattern.compile("^([\\x20-\\x7E]*?) (\\d{3}) (.*)", Pattern.DOTALL);
    /**
     * Matches any line; "1a;x=y" puts "1a" (26) in group 1, and a line without leading hex digits
     * leaves group 1 empty.
     */
    private static final Pattern CHUNK_SIZE_PATTERN = Pattern.compile("^([0-9a-fA-F]*)(.*)", Pattern.DOTALL);

    private String statusLine = null;
    private int statusCode = -1;
    private byte[] body = new byte[0];
    /**
     * Keys are lowercased field names; a repeated field keeps its last value.
     */
    private final LinkedHashMap<String, String> headers = new LinkedHashMap<>();

    private final DataInputStream input;


    HttpResponse2(@NonNull DataInputStream input) {
        this.input = input;

        readResponse();
    }

    byte[] getBody() {
        return body;
    }

    int getStatusCode() {
        return statusCode;
    }

    String getLocation() {
        return this.headers.get("location");
    } // RFC2616 で規定されているヘッダであるため、大文字小文字の区別は考慮しない


    private void readResponse() {
        try {
            statusLine = readLine();
            statusCode = parseStatusCode(statusLine);

            // The map is filled only after the whole header block is read, so a failure there
            // leaves it empty while statusCode is already set.
            this.headers.putAll(readHeaders());

            String contentLength = this.headers.get("content-length"); // RFC2616 で規定されているヘッダであるため、大文字小文字の区別は考慮しない
            // An empty Content-Length counts as missing; if Transfer-Encoding is not chunked
            // either, the body stays empty.
            if (contentLength == null || "".equals(contentLength)) {
                // Content-Lengthがないか空の場合は、Transfer-Encoding : Chunkedに対応します
                String transferEncoding = this.headers.get("transfer-encoding"); // RFC2616 で規定されているヘッダであるため、大文字小文字の区別は考慮しない
                // The whole value must equal chunked in any case, so "gzip, chunked" does not
                // match.
                if( transferEncoding != null && "chunked".equals(transferEncoding.toLowerCase()) ) { // RFC2616 で規定されている対応値であるため、小文字に統一して比較
                    this.body = readChunkedBody();
                }
            } else {
                // Content-Lengthが存在する場合はそれを使います。
                int length = Integer.parseInt(contentLength);
                // Zero or a negative length reads nothing.
                if (length > 0) {
                    this.body = readFixedBody(length);
                }
            }

        } catch (IOException | NumberFormatException ex) {
            // The error is logged, not rethrown; fields set before it keep their values.
            Logger.log("HTTP response:" + statusLine);
            Logger.log("HTTP parse fail:" + ex);
        }
    }

    private int readBytes(byte[] buf) throws IOException {
        return input.read(buf);
    }

    private int readBytesRange(byte[] buf, int offset, int maxLen) throws IOException {
        return input.read(buf, offset, maxLen);
    }

    /**
     * Returns the bytes before a CR LF pair, one char per byte; a lone LF stays in the line, and
     * at end of stream the text read so far is returned, possibly empty.
     */
    private String readLine() throws IOException {
        StringBuilder builder = new StringBuilder();
        int c;
        while (true) {
            c = input.read();
            if (c == '\n' && builder.length() > 0 && builder.charAt(builder.length() - 1) == '\r') {
                builder.deleteCharAt(builder.length() - 1);
                break;
            } else if (c == -1) {
                break;
            }
            builder.append((char) c);
        }
        return builder.toString();
    }

    /**
     * Any case is accepted for the protocol: "http/1.0 200 OK" gives 200; other protocols and
     * non-matching lines give -1.
     */
    private int parseStatusCode(String statusLine) throws NumberFormatException {
        if (statusLine == null) {
            return -1;
        }
        Matcher matcher = STATUS_LINE_PATTERN.matcher(statusLine);
        if (matcher.find()) {
            if (!matcher.group(1).toUpperCase().startsWith("HTTP/1.")) {
                return -1;
            }
            return Integer.valueOf(matcher.group(2));
        } else {
            return -1;
        }
    }

    /**
     * For length 5000 it asks for 4096 bytes and then up to 904 more; if the stream ends early the
     * shorter array is returned without error.
     */
    private byte[] readFixedBody(int length) throws IOException {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int readBytes;
        while ((readBytes = readBytesRange(buffer, 0, Math.min(buffer.length, length - byteStream.size()))) >= 0) {
            byteStream.write(buffer, 0, readBytes);
            if (length == byteStream.size()) {
                break;
            }
        }
        return byteStream.toByteArray();
    }

    /**
     * Reads a hex size line, that many bytes, then the line ending after them, until a zero size
     * or an empty line; trailer lines after the last chunk stay unread.
     */
    private byte[] readChunkedBody() throws IOException {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int readBytes;

        while (true) {

            // チャンクサイズを取得
            String line = readLine();
            if( "".equals(line) ) {
                // サイズ行の取得ならば、１度は取得に成功するはずだが、失敗した（例外なし）の場合は
                // 予期せぬサーバからの応答として処理する
                break;
            }

            Matcher matcher = CHUNK_SIZE_PATTERN.matcher(line);
            if (matcher.find()) {
                String strChunkSize = matcher.group(1); // これは16進数値の文字列
                // A value above 7fffffff or an empty group throws NumberFormatException to
                // readResponse.
                int chunkSize = Integer.parseInt(strChunkSize, 16); // 受け取った値を数値として扱うための変換 16進数
                if( chunkSize <= 0 ) {
                    // チャンクサイズが０の場合、データの終端を表している。
                    // 例外系の場合も、チャンクサイズが取得できないため、無限ループにならないように、終了とする。
                    break;
                } else {
                    int count = 0;
                    while(count < chunkSize) {
                        // チャンクのサイズをデータを取得
                        readBytes = readBytesRange(buffer, 0, Math.min(buffer.length, chunkSize-count)); // 取得すべきサイズは、残チャンク数とバッファサイズをリミットとする
                        if (readBytes < 0) {
                            throw new IOException("Unexpected end of stream in chunk");
                        }
                        count += readBytes;
                        Logger.log("chunk size =" + chunkSize + "[" + strChunkSize + "]");
                        Logger.log("read size =" + count);
                        byteStream.write(buffer, 0, readBytes);
                    }

                    readLine();
                    // チャンクの後ろに "\r\n" が付いているため、１行読み込んで捨てる ※ここで例外が出た場合は異常な応答のため、例外を通す

                }
            }
        }

        return byteStream.toByteArray();
    }

    /**
     * Lines with no colon, or with a non-printable character before it, are skipped; an empty line
     * or end of stream ends the block.
     */
    private Map<String, String> readHeaders() throws IOException {
        LinkedHashMap<String, String> headers = new LinkedHashMap<>();
        while (true) {
            String line = readLine();
            if (line.length() == 0) {
                break;
            }
            Matcher m = HEADER_PATTERN.matcher(line);
            if (m.find()) {
                String fieldName = m.group(1).toLowerCase();
                String fieldValue = m.group(2);
                headers.put(fieldName, fieldValue);
            }
        }
        return headers;
    }

}
