/*
 * Writes a multipart/form-data POST body by hand: the constructor opens the connection and its
 * stream, each part method writes one boundary-delimited part, and finish writes the closing
 * delimiter, reads the answer and disconnects. Calls must come in that order, with finish once and
 * last, because it closes the writer.
 */
package ru.e2.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * multipart/form-data POST request
 */
public class MultipartUtility {

    /**
     * CRLF, which multipart needs after each boundary and header line and between headers and
     * content.
     */
    private static final String LINE = "\r\n";
    private final String boundary = "----" + System.currentTimeMillis();
    private final String charset;
    private final HttpURLConnection connection;
    private final OutputStream out;
    private final PrintWriter writer;

    public MultipartUtility(String url, String charset) throws IOException {
        this.charset = charset;
        connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // Getting the output stream connects, so an unreachable host already fails in the
        // constructor.
        out = connection.getOutputStream();
        // Autoflush acts only on println and format, not on append, hence the explicit flush
        // calls.
        writer = new PrintWriter(new OutputStreamWriter(out, charset), true);
    }

    public void addFormField(String name, String value) {
        writer.append("--").append(boundary).append(LINE)
                .append("Content-Disposition: form-data; name=\"").append(name).append("\"").append(LINE).append(LINE)
                .append(value).append(LINE).flush();
    }

    public void addFilePart(String name, File file) throws IOException {
        writer.append("--").append(boundary).append(LINE)
                .append("Content-Disposition: form-data; name=\"").append(name)
                .append("\"; filename=\"").append(file.getName()).append("\"").append(LINE)
                .append("Content-Type: application/octet-stream").append(LINE).append(LINE).flush();
        // File bytes go to the raw stream, past the writer's charset; the writer was flushed first
        // so the headers come before them, and out is flushed before the trailing CRLF.
        Files.copy(file.toPath(), out);
        out.flush();
        writer.append(LINE).flush();
    }

    /**
     * Ends the request
     *
     * @return the lines of the server's answer
     */
    public List<String> finish() throws IOException {
        // Closing the writer also closes out and ends the body; the last delimiter has "--" on
        // both sides of the boundary.
        writer.append("--").append(boundary).append("--").append(LINE).close();
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), charset))) {
            for (String line; (line = reader.readLine()) != null; ) {
                lines.add(line);
            }
        } finally {
            connection.disconnect();
        }
        return lines;
    }
}
