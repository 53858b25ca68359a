package app.web;

import java.io.IOException;

import app.net.HttpPostClient;

/**
 * Sends GET requests to the API over HTTPS through HttpPostClient's request.
 */
public class HttpGetClient {

    /**
     * @param token The bearer token; no Authorization header is sent when it is null or empty.
     * @return A String array containing the response code at index 0 and the response body at index 1.
     */
    public String[] get(String url, String token) throws IOException {
        return new HttpPostClient().request("GET", url, null, token);
    }
}
