/*
 * Tests two OkHttp interceptors under Robolectric against a MockWebServer that each test starts
 * and shuts down. call runs one request through a fresh OkHttpClient that holds only the given
 * interceptor, and to builds a request for a path on that server. Each test queues replies in the
 * order the server must hand them out, makes its calls, then reads back with takeRequest what
 * reached the server, one request at a time in arrival order. TokenInterceptor is checked for
 * which paths carry the token header and for posting 401 on RxBus. S3UploadInterceptor is checked
 * for turning an upload into an authorization call plus a signed multipart form, and for passing
 * other requests through.
 */
package cn.belvavio.online.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import cn.belvavio.online.constants.RxBus;
import cn.belvavio.online.util.UserSession;
import com.bravirio.okhttptask.builder.PostFileBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import io.reactivex.subscribers.TestSubscriber;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InterceptorsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();

    @Before
    public void start() throws IOException {
        server.start();
        // Per OkHttpTask's EXAMPLE_BASE interceptor, requests its client sends to hosts ending in
        // ".example" are redirected to this server's scheme, host and port.
        System.setProperty("okhttptask.example.base", "http://127.0.0.1:" + server.getPort());
    }

    @After
    public void stop() throws IOException {
        server.shutdown();
    }

    /**
     * The client is built anew on every call, so no interceptor state carries over through a
     * shared client.
     */
    private Response call(Interceptor interceptor, Request.Builder request) throws IOException {
        return new OkHttpClient.Builder().addInterceptor(interceptor).build().newCall(request.build()).execute();
    }

    private Request.Builder to(String path) {
        return new Request.Builder().url(server.url(path));
    }

    @Test
    public void tokenGoesOnAllButWhitelistedAndUploadUrlsSetAfterConstructionAnd401IsPosted() throws Exception {
        TokenInterceptor interceptor = new TokenInterceptor(app);
        // Credentials are saved after the interceptor is built. A token on a later request
        // therefore shows that the session is read when each request is made.
        UserSession.INSTANCE.saveCredentials(app, "tok1", "im1");
        ServerConfig.fileUploadUrl = server.url("/upload/").toString(); // set after the interceptor was made
        // Subscribed before any call. assertValue(401) at the end passes only if exactly one
        // Integer, equal to 401, was posted.
        TestSubscriber<Integer> unauthorized = RxBus.INSTANCE.ofType(Integer.class).test();
        // MockWebServer hands out queued replies in order: the first three calls get an empty 200,
        // and the fourth gets 401.
        for (int i = 0; i < 3; i++) server.enqueue(new MockResponse());
        server.enqueue(new MockResponse().setResponseCode(401));

        // Each response is closed so its connection is released before the next call.
        call(interceptor, to("/stutask/info")).close();
        call(interceptor, to("/area/list")).close();
        call(interceptor, to("/upload/").post(RequestBody.create(null, "x"))).close();
        assertEquals(401, call(interceptor, to("/im/list")).code());

        // The requests come back in call order. /stutask/info carries the token, /area/list and
        // the upload URL carry none, and /im/list still carries it although its reply is the 401.
        assertEquals("tok1", server.takeRequest().getHeader("token"));
        assertNull(server.takeRequest().getHeader("token"));
        assertNull(server.takeRequest().getHeader("token"));
        assertEquals("tok1", server.takeRequest().getHeader("token"));
        unauthorized.assertValue(401);
    }

    /**
     * Queues the authorization reply, then the storage reply with the given code. It writes an
     * eight-byte temp file and names it only through the PostFileBuilder headers. The placeholder
     * body is not the file, so the form checked later must have been built from KEY_PATH.
     */
    private Response upload(int storageCode) throws IOException {
        ServerConfig.fileUploadUrl = server.url("/upload").toString();
        server.enqueue(new MockResponse().setBody(
                "{\"credential\":\"cred1\",\"date\":\"20260101T000000Z\",\"pol\":\"pol1\",\"sig\":\"sig1\",\"school_code\":\"sc1\"}"));
        server.enqueue(new MockResponse().setResponseCode(storageCode));
        File file = File.createTempFile("photo", ".jpg");
        try (FileWriter w = new FileWriter(file)) {
            w.write("JPEGDATA");
        }
        return call(new S3UploadInterceptor(app), to("/upload")
                .header(PostFileBuilder.KEY_NAME, "a.jpg")
                .header(PostFileBuilder.KEY_PATH, file.getPath())
                .post(RequestBody.create(MediaType.parse("text/plain"), "placeholder")));
    }

    @Test
    public void uploadIsSignedAsS3FormAndAnswered200WithItsKey() throws Exception {
        Response response = upload(204);

        // The storage answered 204, but the app sees 200 with a JSON body whose data holds the
        // key.
        assertEquals(200, response.code());
        JsonObject data = new JsonParser().parse(response.body().string()).getAsJsonObject().getAsJsonObject("data");
        String key = data.get("url").getAsString();
        // The key starts with the school_code from the authorization reply plus "/", and ends with
        // the KEY_NAME file name.
        assertTrue(key, key.startsWith("sc1/") && key.endsWith("a.jpg"));
        assertEquals(key, data.get("file_path").getAsString());
        // The authorization request reaches the server first; the form sent to storage comes
        // second.
        assertEquals("/sms/getauthorization", server.takeRequest().getPath());
        String form = server.takeRequest().getBody().readUtf8();
        // Each field must appear as one multipart part: its name, a Content-Length equal to the
        // value's length, a blank line, then the value. For example, "cred1" must be preceded by
        // "Content-Length: 5".
        String[][] parts = {{"x-amz-credential", "cred1"}, {"x-amz-signature", "sig1"}, {"policy", "pol1"}, {"key", key}};
        for (String[] part : parts) {
            assertTrue(part[0], form.contains("name=\"" + part[0] + "\"\r\nContent-Length: " + part[1].length() + "\r\n\r\n" + part[1]));
        }
        assertTrue(form.contains("filename=\"a.jpg\"") && form.contains("JPEGDATA"));
    }

    @Test
    public void storageRefusalReachesTheAppAs400AndOtherRequestsPassUntouched() throws Exception {
        // A 403 from storage reaches the caller as 400 with a fixed retry message in place of the
        // storage's own status.
        Response refused = upload(403);
        assertEquals(400, refused.code());
        assertEquals("请求失败，请重试", refused.message());

        server.enqueue(new MockResponse().setBody("plain"));
        // A path that is not the upload URL gets the server's body back unchanged.
        assertEquals("plain", call(new S3UploadInterceptor(app), to("/stutask/info")).body().string());
        // Three requests in all: the authorization call and the storage post from upload, plus
        // /stutask/info. The pass-through made no extra request.
        assertEquals(3, server.getRequestCount());
    }
}
