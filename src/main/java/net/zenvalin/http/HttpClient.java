/*
 * Sends one HTTP or HTTPS request to a fixed URL and returns the reply as a string, a byte array
 * or a wrapped stream. Every request method asks openConnection for a configured connection, then
 * picks a body: multipart form data when any file fields exist, else the raw body text as a POST,
 * else no body and the default GET. The fields, form and file maps and body are shared by all
 * three methods. The failed flag is reset at the start of each call and set on any error or on a
 * status of 400 or more.
 */
package net.zenvalin.http;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import app.archive.TextUtil;

public class HttpClient {
    private String url = "";
    private String requestEncoding = "";
    private String responseEncoding = "";
    private StringBuilder body = new StringBuilder();
    /**
     * Holds the outcome of the most recent request only, since each request method clears it
     * first; read it through isFailed after the call returns.
     */
    private boolean failed = false;
    /**
     * Raw maps whose values are turned to text with String.valueOf; form values become part bodies
     * and file values are treated as local file paths.
     */
    private HashMap formFields = new HashMap();
    private HashMap fileFields = new HashMap();

    /**
     * Marks the start of each multipart part and, with a trailing "--", the end of the whole body;
     * the same constant goes into the Content-Type header so the server can split the parts.
     */
    private final static String boundary = "dklilkmkli909382xfzzttlal*****xtvsskffsklflkillimmnkqqdabsjlkda";

    /**
     * Each argument passes through TextUtil.nonNullOrDefault with an empty default; an empty
     * encoding later makes the readers and writers use the platform default charset.
     */
    public HttpClient(String url_, String requestEncoding_, String responseEncoding_) {
        url = TextUtil.nonNullOrDefault(url_,"",true);
        requestEncoding = TextUtil.nonNullOrDefault(requestEncoding_,"",true);
        responseEncoding = TextUtil.nonNullOrDefault(responseEncoding_,"",true);
    }

    /**
     * Builds the connection and sets the shared headers, choosing the Content-Type from whether
     * any file fields exist, so the multipart header and the body written later agree.
     */
    private HttpURLConnection openConnection() {
        HttpURLConnection conn;
        try {
            URL u = new URL(url);
            // Both branches end up with an HttpURLConnection, since HttpsURLConnection extends it;
            // the https branch only casts to the subclass.
            if (u.getProtocol().toLowerCase().equals("https")) {
                HttpsURLConnection httpsConn = (HttpsURLConnection) u.openConnection();
                conn = httpsConn;
            } else {
                conn = (HttpURLConnection) u.openConnection();
            }
            try {
                conn.setDoInput(true);
                // A 15 second default; the callers replace it only when their timeout argument is
                // 0 or more, so passing -1 keeps 15000 ms.
                conn.setConnectTimeout(15000);
                conn.setUseCaches(false);
                conn.setAllowUserInteraction(true);
                conn.setRequestProperty("Accept", "*/*");
                if (fileFields.size() > 0) {
                    conn.setRequestProperty("Connection", "Keep-Alive");
                    conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                } else {
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                }
                // On success the connection is returned with failed untouched; if setting a
                // property throws, control falls past the inner catch, failed is set and the
                // connection is still returned.
                return conn;
            } catch (Exception ex) {
            }
        } catch (Exception ex) {
            // Only a bad URL or a failure to open yields null, which each caller checks before
            // using the connection.
            conn = null;
        }
        failed = true;
        return conn;
    }

    /**
     * A negative timeout keeps the existing value: 15000 ms for connecting and the library default
     * for reading. Returns the whole reply decoded with responseEncoding, or an empty string on
     * failure, so callers must check isFailed to tell an empty reply from an error.
     */
    public String requestString(int connectionTimeoutMs, int readTimeoutMs) {
        HttpURLConnection conn;
        PrintWriter writer;
        BufferedReader reader;
        writer = null;
        reader = null;
        failed = false;
        conn = openConnection();
        if (conn == null) return "";
        try {
            if (connectionTimeoutMs >= 0) conn.setConnectTimeout(connectionTimeoutMs);
            if (readTimeoutMs >= 0) conn.setReadTimeout(readTimeoutMs);
            // File fields take priority: when any exist, the body text is not sent at all and the
            // request is multipart.
            if (fileFields.size() > 0) {
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
                if (requestEncoding == null || requestEncoding.isEmpty()) {
                    writer = new PrintWriter(new OutputStreamWriter(dos));
                }
                else {
                    writer = new PrintWriter(new OutputStreamWriter(dos, requestEncoding));
                }
                // Form fields are written as text parts through the encoding writer, each headed
                // by a boundary line and a blank line before its value.
                for (String key : (Set<String>)formFields.keySet()) {
                    writer.write("--" + boundary+"\r\n");
                    writer.write("Content-Disposition: form-data; name=\"" + key + "\"\r\n");
                    writer.write("\r\n");
                    writer.write(String.valueOf(formFields.get(key)));
                    writer.write("\r\n");
                }
                // The writer buffers characters, so it must be flushed before raw file bytes go to
                // dos directly, or the header text would land after the file content.
                writer.flush();
                byte[] buffer = new byte[1024];
                for (String key : (Set<String>)fileFields.keySet()) {
                    String temp = String.valueOf(fileFields.get(key));
                    FileInputStream fin = null;
                    try {
                        fin = new FileInputStream(temp);
                    }
                    catch (Exception ex) {
                        // A file that cannot be opened is left out entirely, with no part and no
                        // boundary written for it.
                        continue;
                    }
                    try {
                        writer.write("--" + boundary + "\r\n");
                        // The filename sent is the full local path string as stored in the map.
                        writer.write("Content-Disposition: form-data; name=\"" + key + "\";filename=\"" + temp + "\"\r\n");
                        writer.write("\r\n");
                        writer.flush();
                        // Reads in pieces of at most 1024 bytes, sized by what available reports;
                        // the loop stops when a read returns 0 or less.
                        int available = fin.available();
                        int bufSize = buffer.length;
                        int bytesAvailable = Math.min(available, bufSize);
                        int bytesRead = fin.read(buffer, 0, bytesAvailable);
                        while (bytesRead > 0) {
                            dos.write(buffer, 0, bytesAvailable);
                            available = fin.available();
                            bytesAvailable = Math.min(available, bufSize);
                            bytesRead = fin.read(buffer, 0, bytesAvailable);
                        }
                        // Ends the file part with a line break before the next boundary line.
                        dos.writeBytes("\r\n");
                        dos.flush();
                    } catch (Exception ex) {
                        // a file that fails to upload is skipped
                    } finally {
                        try {
                            fin.close();
                        } catch (Exception ex) {
                        }
                    }
                }
                // The closing boundary ends the multipart body; it is written even if every file
                // was skipped.
                dos.writeBytes("--" + boundary + "--\r\n");
                dos.flush();
            } else if (body.length() > 0) {
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                if (requestEncoding == null || requestEncoding.isEmpty()) {
                    writer = new PrintWriter(new OutputStreamWriter(conn.getOutputStream()));
                }
                else {
                    writer = new PrintWriter(new OutputStreamWriter(conn.getOutputStream(), requestEncoding));
                }
                writer.write(body.toString());
                writer.flush();
            }
            // getResponseCode sends the request and waits for the status; on 400 or more the body
            // is not read and an empty string is returned.
            if (conn.getResponseCode() >= 400) {
                failed = true;
            }
            else {
                String line;
                if (responseEncoding == null || responseEncoding.isEmpty()) {
                    reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                } else {
                    reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), responseEncoding));
                }
                // Reads 4096 characters at a time until end of stream, so the whole reply is held
                // in memory.
                StringBuilder sb = new StringBuilder();
                char[] chars = new char[4096];
                int n;
                while ((n = reader.read(chars)) != -1) sb.append(chars, 0, n);
                return sb.toString();
            }
        } catch (Exception ex) {
                failed=true;
        } finally {
            // Runs on every path, including the early return of the reply, so the connection is
            // disconnected and the writer and reader closed in all cases.
            if (conn != null) conn.disconnect();
            if (writer != null) writer.close();
            if (reader != null) try { reader.close(); } catch (Exception ex) { }
        }
        return "";
    }

    /**
     * Reports whether the last request method call failed; it reflects only the newest call on
     * this instance.
     */
    public boolean isFailed() {
        return failed;
    }

    /**
     * Same request steps as requestString but without a read timeout, returning raw reply bytes;
     * on failure or a status of 400 or more it returns an empty array and sets failed.
     */
    public byte[] requestBytes(int connectionTimeoutMs) {
        HttpURLConnection conn;
        PrintWriter writer;
        InputStream reader;
        byte[] buffer;
        failed = false;
        writer = null;
        reader = null;
        buffer = null;
        conn = openConnection();
        if (conn == null) return new byte[0];
        try {
            if (connectionTimeoutMs >= 0) conn.setConnectTimeout(connectionTimeoutMs);
            if (fileFields.size() > 0) {
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
                if (requestEncoding == null || requestEncoding.isEmpty()) {
                    writer = new PrintWriter(new OutputStreamWriter(dos));
                }
                else {
                    writer = new PrintWriter(new OutputStreamWriter(dos, requestEncoding));
                }
                for (String key : (Set<String>)formFields.keySet()) {
                    writer.write("--" + boundary+"\r\n");
                    writer.write("Content-Disposition: form-data; name=\"" + key + "\"\r\n");
                    writer.write("\r\n");
                    writer.write(String.valueOf(formFields.get(key)));
                    writer.write("\r\n");
                }
                writer.flush();
                byte[] tempBuffer = new byte[1024];
                for (String key : (Set<String>)fileFields.keySet()) {
                    String temp = String.valueOf(fileFields.get(key));
                    FileInputStream fin = null;
                    try {
                        fin = new FileInputStream(temp);
                    }
                    catch (Exception ex) {
                        continue;
                    }
                    try {
                        writer.write("--" + boundary + "\r\n");
                        writer.write("Content-Disposition: form-data; name=\"" + key + "\";filename=\"" + temp + "\"\r\n");
                        writer.write("\r\n");
                        writer.flush();
                        int available = fin.available();
                        int bufSize = tempBuffer.length;
                        int bytesAvailable = Math.min(available, bufSize);
                        int bytesRead = fin.read(tempBuffer, 0, bytesAvailable);
                        while (bytesRead > 0) {
                            dos.write(tempBuffer, 0, bytesAvailable);
                            available = fin.available();
                            bytesAvailable = Math.min(available, bufSize);
                            bytesRead = fin.read(tempBuffer, 0, bytesAvailable);
                        }
                        dos.writeBytes("\r\n");
                        dos.flush();
                    } catch (Exception ex) {
                        // a file that fails to upload is skipped
                    } finally {
                        try {
                            fin.close();
                        } catch (Exception ex) {
                        }
                    }
                }
                dos.writeBytes("--" + boundary + "--\r\n");
                dos.flush();
            } else if (body.length() > 0) {
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                if (requestEncoding == null || requestEncoding.isEmpty()) {
                    writer = new PrintWriter(new OutputStreamWriter(conn.getOutputStream()));
                }
                else {
                    writer = new PrintWriter(new OutputStreamWriter(conn.getOutputStream(), requestEncoding));
                }
                writer.write(body.toString());
                writer.flush();
            }
            if (conn.getResponseCode() >= 400) {
                buffer = new byte[0];
                failed = true;
            } else {
                // The array is sized from Content-Length. Without the header (a chunked reply, or
                // one that ends when the server closes) the length is -1 and the body is read to
                // the end of the stream.
                int length = conn.getContentLength();
                buffer = new byte[Math.max(length, 0)];
                reader = conn.getInputStream();
                if (length < 0) {
                    ByteArrayOutputStream received = new ByteArrayOutputStream();
                    byte[] chunk = new byte[4096];
                    int n;
                    while ((n = reader.read(chunk)) != -1) received.write(chunk, 0, n);
                    buffer = received.toByteArray();
                }
                // Fills the array until it is full or a read returns 0 or less. For example, with
                // a Content-Length of 10000 and the stream ending after 8000 bytes, the array
                // still has length 10000 and its last 2000 bytes stay zero. After the read-to-end
                // branch the stream is already exhausted, so this loop stops at once.
                int bytesRead = 0;
                while (bytesRead < buffer.length) {
                    int recent = reader.read(buffer, bytesRead, buffer.length - bytesRead);
                    if (recent > 0) {
                        bytesRead += recent;
                    } else {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, including during the upload, discards partial data and returns an
            // empty array.
            buffer = new byte[0];
            failed = true;
        } finally {
            if (conn != null) conn.disconnect();
            if (writer != null) writer.close();
            if (reader != null) try { reader.close(); } catch (Exception ex) {}
        }
        return buffer;
    }

    /**
     * Same request steps as requestBytes, but hands the reply back unread inside an
     * HttpInputStream along with this client and the connection; this method neither disconnects
     * the connection nor closes the writer.
     */
    public HttpInputStream requestResponse(int connectionTimeoutMs) {
        HttpURLConnection conn;
        PrintWriter writer;
        failed = false;
        conn = openConnection();
        // When no connection could be opened, both the stream and the connection passed on are
        // null.
        if (conn == null) return new HttpInputStream(this, null, null);
        try {
            if (connectionTimeoutMs >= 0) conn.setConnectTimeout(connectionTimeoutMs);
            if (fileFields.size() > 0) {
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
                if (requestEncoding == null || requestEncoding.isEmpty()) {
                    writer = new PrintWriter(new OutputStreamWriter(dos));
                }
                else {
                    writer = new PrintWriter(new OutputStreamWriter(dos, requestEncoding));
                }
                    for (String key : (Set<String>)formFields.keySet()) {
                        writer.write("--" + boundary+"\r\n");
                        writer.write("Content-Disposition: form-data; name=\"" + key + "\"\r\n");
                        writer.write("\r\n");
                        writer.write(String.valueOf(formFields.get(key)));
                        writer.write("\r\n");
                    }
                    writer.flush();
                    byte[] tempBuffer = new byte[1024];
                    for (String key : (Set<String>)fileFields.keySet()) {
                        String temp = String.valueOf(fileFields.get(key));
                        FileInputStream fin = null;
                        try {
                            fin = new FileInputStream(temp);
                        }
                        catch (Exception ex) {
                            continue;
                        }
                        try {
                            writer.write("--" + boundary + "\r\n");
                            writer.write("Content-Disposition: form-data; name=\"" + key + "\";filename=\"" + temp + "\"\r\n");
                            writer.write("\r\n");
                            writer.flush();
                            int available = fin.available();
                            int bufSize = tempBuffer.length;
                            int bytesAvailable = Math.min(available, bufSize);
                            int bytesRead = fin.read(tempBuffer, 0, bytesAvailable);
                            while (bytesRead > 0) {
                                dos.write(tempBuffer, 0, bytesAvailable);
                                available = fin.available();
                                bytesAvailable = Math.min(available, bufSize);
                                bytesRead = fin.read(tempBuffer, 0, bytesAvailable);
                            }
                            dos.writeBytes("\r\n");
                            dos.flush();
                        } catch (Exception ex) {
                            // a file that fails to upload is skipped
                        } finally {
                            try {
                                fin.close();
                            } catch (Exception ex) {
                            }
                        }
                    }
                    dos.writeBytes("--" + boundary + "--\r\n");
                    dos.flush();
            } else if (body.length() > 0) {
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                if (requestEncoding == null || requestEncoding.isEmpty()) {
                    writer = new PrintWriter(new OutputStreamWriter(conn.getOutputStream()));
                }
                else {
                    writer = new PrintWriter(new OutputStreamWriter(conn.getOutputStream(), requestEncoding));
                }
                writer.write(body.toString());
                writer.flush();
            }
            // On an error status the connection is still passed on but the stream is null, and
            // failed is already set.
            if (conn.getResponseCode() >= 400) {
                failed = true;
                return new HttpInputStream(this, null, conn);
            }
            return new HttpInputStream(this, conn.getInputStream(), conn);
        }
        catch (Exception ex) {
            failed = true;
        }
        // Reached only after an exception; the connection, which may be partly used, is passed on
        // with a null stream.
        return new HttpInputStream(this, null, conn);
    }
}
