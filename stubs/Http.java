// Stand-in for the HTTP helper of the SMS billing SDK, which cannot be had here.
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class Http {

    private Http() {
    }

    // Reads a resource as UTF-8 text; "" when it is missing or unreadable.
    static String readResource(String path) {
        String result = "";
        try {
            InputStream in = Http.class.getResourceAsStream(path);
            if (in != null) {
                result = new String(readAll(in), "UTF-8");
                in.close();
            }
        } catch (Exception e) {
        }
        return result;
    }

    // Plain HTTP GET of http://host/path (RefreshTask passes the path without
    // its leading '/'); returns the body as UTF-8 text.
    static String fetch(String host, String path) throws IOException {
        String url = "http://" + host + (path.startsWith("/") ? "" : "/") + path;
        HttpConnection conn = null;
        InputStream in = null;
        try {
            conn = (HttpConnection) Connector.open(url);
            conn.setRequestMethod(HttpConnection.GET);
            int status = conn.getResponseCode();
            if (status != HttpConnection.HTTP_OK) {
                throw new IOException("HTTP " + status);
            }
            in = conn.openInputStream();
            return new String(readAll(in), "UTF-8");
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
