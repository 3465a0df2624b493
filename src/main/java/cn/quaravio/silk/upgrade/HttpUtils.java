/*
 * Performs a blocking HTTP GET and returns the whole response body as one string, or null if any
 * step throws.
 */
package cn.quaravio.silk.upgrade;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {
    public static String get(String urlStr) {
        HttpURLConnection urlConnection = null;
        BufferedReader reader = null;
        InputStream inputStream = null;
        String result = null;
        try {
            URL url = new URL(urlStr);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            inputStream = urlConnection.getInputStream();
            // The reader decodes bytes with the platform default charset.
            reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder builder = new StringBuilder();
            String tmp;
            // readLine drops line terminators, so lines are joined with nothing between them: a
            // body of "a\nb" comes back as "ab".
            while ((tmp = reader.readLine()) != null) {
                builder.append(tmp);
            }
            result = builder.toString();
        } catch (Exception e) {
        } finally {
            // Each resource is closed on its own, so a failed close does not stop the later ones
            // or the disconnect.
            if (reader != null)
                try {
                    reader.close();
                } catch (IOException e) {
                }
            if (inputStream != null)
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        return result;
    }
}
