/*
 * Stand-in for android.net.http.AndroidHttpClient, which android-all 35 no longer ships: written
 * for this project's build, tests and start, not the platform class. It holds only the two static
 * helpers the app calls (lib/JiraRestClient, service/FileDownloadService): ask for a gzip response,
 * and unzip a response body the server sent gzip-encoded.
 */
package android.net.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;

/**
 * Only two static helpers; the platform class is also a client executing requests.
 */
public final class AndroidHttpClient {

    private AndroidHttpClient() {
    }

    /** Adds "Accept-Encoding: gzip" to the request. */
    public static void modifyRequestToAcceptGzipResponse(HttpRequest request) {
        request.addHeader("Accept-Encoding", "gzip");
    }

    /**
     * The entity's content, unzipped when its Content-Encoding names gzip; otherwise the content as
     * it is (null when the entity has none).
     */
    public static InputStream getUngzippedContent(HttpEntity entity) throws IOException {
        InputStream content = entity.getContent();
        if (content == null) return null;
        Header encoding = entity.getContentEncoding();
        if (encoding != null && encoding.getValue() != null && encoding.getValue().toLowerCase().contains("gzip")) {
            return new GZIPInputStream(content);
        }
        return content;
    }
}
