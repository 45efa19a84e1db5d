/*
 * Sends form-encoded POSTs and reachability checks to a host using HttpURLConnection and
 * InetAddress. PostParamsToServer builds the body, writes it with a fixed length, and reads the
 * whole reply as text in the same encoding. Every failure path, including a non-200 status, ends
 * in an empty string.
 */
package cn.com.quadarix.corelib.NetModule;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * HTTP calls to the update server.
 */
public class HttpRequest {
    private static final String TAG = "HttpRequest";
    /**
     * Milliseconds, applied separately to the connect timeout and the read timeout, and used as
     * the reachability wait.
     */
    private static final int TIMEOUT = 5000;

    /**
     * POSTs the params form-encoded and returns the response body, or "" on any failure.
     */
    public static String PostParamsToServer(String url, Map<String, String> params, String encoding) {
        HttpURLConnection connection = null;
        try {
            StringBuilder form = new StringBuilder();
            // Pairs are joined in map iteration order; with URLEncoder a map {q: "a b", n: "1"}
            // gives q=a+b&n=1, and an empty map gives an empty body.
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (form.length() > 0) form.append('&');
                form.append(URLEncoder.encode(param.getKey(), encoding)).append('=')
                        .append(URLEncoder.encode(param.getValue(), encoding));
            }
            byte[] body = form.toString().getBytes(encoding);
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + encoding);
            // The body length is known up front, so the request goes out with a Content-Length
            // header and the connection does not buffer it.
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
            // A non-200 answer gives the same empty string as an empty body, so callers cannot
            // tell the two apart.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "";
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                result.write(buffer, 0, n);
            }
            in.close();
            return result.toString(encoding);
        } catch (IOException e) {
            Log.e(TAG, "PostParamsToServer " + url, e);
            return "";
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Whether the host answers.
     */
    public static boolean IsConnect(String ip) {
        try {
            return InetAddress.getByName(ip).isReachable(TIMEOUT);
        } catch (IOException e) {
            return false;
        }
    }
}
