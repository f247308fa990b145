/*
 * Sends an HTTP GET to a host and port with query parameters and returns the response body as a
 * string.
 */
package engine.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * HTTP 请求工具
 */
public class HttpUtil {

    /**
     * 以 GET 方式请求 http://host:port/?k=v&...，参数值按 UTF-8 编码，返回应答正文
     */
    public static String httpGetRequest(String host, int port, Map<String, String> params) throws IOException {
        StringBuilder url = new StringBuilder("http://").append(host).append(":").append(port).append("/");
        char sep = '?';
        for (Map.Entry<String, String> e : params.entrySet()) {
            url.append(sep).append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=');
            // A null value still emits the key with an empty value, as k=.
            if (e.getValue() != null) {
                url.append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
            sep = '&';
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url.toString()).openConnection();
        try {
            // For an error status, HttpURLConnection throws IOException here; the outer finally
            // still disconnects.
            InputStream in = conn.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                // Decoded as UTF-8 whatever charset the response declares.
                return new String(out.toByteArray(), "UTF-8");
            } finally {
                in.close();
            }
        } finally {
            conn.disconnect();
        }
    }

}
