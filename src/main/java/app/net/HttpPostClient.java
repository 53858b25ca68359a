package app.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import app.handlers.ApiUtils;

import org.json.JSONObject;

/**
 * Sends JSON requests to the API over HTTPS and returns the response code and body, like
 * HttpServiceHandler.request.
 */
public class HttpPostClient {

    /**
     * POSTs the body as JSON.
     *
     * @param token The bearer token; no Authorization header is sent when it is null or empty.
     * @return A String array containing the response code at index 0 and the response body at index 1.
     */
    public String[] post(String url, JSONObject body, String token) throws IOException {
        return request("POST", url, body, token);
    }

    /**
     * Sends a request with the given method; a null body sends none. The body of a 2xx response is
     * read from the input stream, any other from the error stream.
     */
    public String[] request(String method, String url, JSONObject body, String token) throws IOException {
        String[] response = {"", ""};

        HttpsURLConnection conn = (HttpsURLConnection) new URL(url).openConnection();
        try {
            conn.setReadTimeout(30000);
            conn.setConnectTimeout(30000);
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setRequestMethod(method);
            conn.setRequestProperty("Accept", "application/json");

            if (token != null && token.length() > 0) {
                conn.setRequestProperty("Authorization", "Bearer " + token);
            }

            if (body != null) {
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
            }

            int code = conn.getResponseCode();
            response[0] = code + "";
            ApiUtils.log("HttpClient", method + " " + url + " Response Code:" + response[0]);

            InputStream in = (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream();
            if (in != null) {
                Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
                try {
                    StringBuilder text = new StringBuilder();
                    char[] buffer = new char[4096];
                    int count;
                    while ((count = reader.read(buffer)) != -1) {
                        text.append(buffer, 0, count);
                    }
                    response[1] = text.toString();
                } finally {
                    reader.close();
                }
            }
        } finally {
            conn.disconnect();
        }

        return response;
    }
}
