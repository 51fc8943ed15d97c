/*
 * Runs on the thread that deliverDriveToken starts for a queued upload. It builds the whole
 * multipart body in memory: a JSON metadata part carrying the file name, then the content part,
 * then the closing delimiter. The body is POSTed to the Drive upload endpoint with the token as a
 * bearer credential. Only a 200 or 201 reply counts as success; any exception, including a null
 * name or content, counts as failure. Either way deliverDriveResult tells the page "1" or "0".
 */
package com.ixretia.stockpile;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Uploads a JSON file to the signed-in account's Drive as a multipart
 *  upload (a metadata part carrying the name, then the content), on its
 *  own thread. The page gets back whether it succeeded. */
final class DriveUploadRunner implements Runnable {
    /**
     * Marks the part edges both in the body and in the Content-Type header; the two must match.
     */
    private static final String BOUNDARY = "----IPDriveBoundary7f3a";

    private final MainActivity activity;
    private final String token;
    private final String name;
    private final String content;

    DriveUploadRunner(MainActivity activity, String token, String name, String content) {
        this.activity = activity;
        this.token = token;
        this.name = name;
        this.content = content;
    }

    @Override
    public void run() {
        boolean ok = false;
        HttpURLConnection conn = null;
        try {
            // the name sits inside a JSON string, so it is escaped first
            String safeName = name.replace("\\", "\\\\").replace("\"", "\\\"")
                    .replace("\n", "\\n").replace("\r", "\\r");
            // First part: Drive metadata naming the file and its type; then the opening of the
            // second part, whose body is the content.
            String head = "--" + BOUNDARY + "\r\nContent-Type: application/json; charset=UTF-8\r\n\r\n"
                    + "{\"name\":\"" + safeName + "\",\"mimeType\":\"application/json\"}\r\n"
                    + "--" + BOUNDARY + "\r\nContent-Type: application/json\r\n\r\n";
            // The closing delimiter adds a trailing "--" after the boundary.
            String tail = "\r\n--" + BOUNDARY + "--\r\n";
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            body.write(head.getBytes("UTF-8"));
            body.write(content.getBytes("UTF-8"));
            body.write(tail.getBytes("UTF-8"));
            byte[] bytes = body.toByteArray();
            conn = (HttpURLConnection)
                    new URL("https://www.googleapis.com/upload/drive/v3/files?uploadType=multipart")
                            .openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Authorization", "Bearer " + token);
            conn.setRequestProperty("Content-Type", "multipart/related; boundary=" + BOUNDARY);
            // The length is the UTF-8 byte count of the finished body, which is why the body is
            // built fully before connecting.
            conn.setFixedLengthStreamingMode(bytes.length);
            OutputStream os = conn.getOutputStream();
            os.write(bytes);
            os.close();
            int code = conn.getResponseCode();
            // Any other status, such as an auth failure, leaves ok false.
            if (code == 200 || code == 201) {
                ok = true;
            }
        } catch (Exception e) {
            ok = false;
        } finally {
            // Disconnecting on every path releases the socket even when writing or reading fails.
            if (conn != null) conn.disconnect();
        }
        // Reported on every path, so the page always hears back.
        activity.deliverDriveResult(ok);
    }
}
