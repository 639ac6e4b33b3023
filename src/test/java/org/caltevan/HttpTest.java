/*
 * Checks the app's HTTP client against a local server started for each test: setUp routes every
 * request to one handler that records the raw body, can delay or change the status according to
 * the path, and answers with a fixed UTF-8 text. Each test queues a POST built by request(),
 * either through addRequest or straight on the request queue, then calls await, which keeps
 * running the paused main looper until the listeners have recorded the expected number of results.
 * The listeners write to the shared lists only when called on the main thread, so the assertions
 * also check where results are delivered.
 */
package org.caltevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import org.android.volley.ClientError;
import org.android.volley.DefaultRetryPolicy;
import org.android.volley.Request;
import org.android.volley.ServerError;
import org.android.volley.VolleyError;
import org.android.volley.toolbox.StringRequest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HttpTest {

    private HttpServer server;
    private final List<String> bodies = new CopyOnWriteArrayList<>();
    private final List<Object> answers = new CopyOnWriteArrayList<>();
    private final List<VolleyError> errors = new CopyOnWriteArrayList<>();
    private Activity activity;

    /** Local server: /status/N answers status N, /slow/N after N ms. */
    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which request() reads back through
        // getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each exchange gets its own thread, so a retry can reach the handler while an earlier
        // timed-out attempt is still sleeping.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            // The body is recorded before any delay, so an attempt counts in bodies even if the
            // client gives up waiting for its answer.
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String path = exchange.getRequestURI().getPath();
            try {
                // "/slow/" is 6 characters long, so "/slow/500" sleeps 500 ms.
                Thread.sleep(path.startsWith("/slow/") ? Integer.parseInt(path.substring(6)) : 0);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            byte[] answer = "答复".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            // "/status/" is 8 characters long, so "/status/404" answers 404; the length is the
            // byte count, 6 bytes for the two characters in UTF-8.
            exchange.sendResponseHeaders(path.startsWith("/status/") ? Integer.parseInt(path.substring(8)) : 200,
                    answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private StringRequest request(String path, Map<String, String> params) {
        // A result that arrives off the main looper is stored as "off main" or null, which makes
        // the later equality or non-null check fail.
        return new StringRequest(Request.Method.POST, "http://127.0.0.1:" + server.getAddress().getPort() + path,
                response -> answers.add(Looper.myLooper() == Looper.getMainLooper() ? response : "off main"),
                error -> errors.add(Looper.myLooper() == Looper.getMainLooper() ? error : null)) {
            @Override
            protected Map<String, String> getParams() {
                // The map is returned as given, and the error tests pass null.
                return params;
            }
        };
    }

    /** Runs the main looper until `count` results arrived. */
    private void await(int count) throws InterruptedException {
        // Runs at most 1000 rounds of 10 ms (about 10 s), and each round runs the main-looper
        // tasks posted so far, which is where the client hands results to the listeners.
        for (int i = 0; i < 1000 && answers.size() + errors.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails both when the wait runs out and when more results arrived than expected.
        assertEquals(count, answers.size() + errors.size());
    }

    @Test
    public void postSendsEncodedParamsAndDeliversAnswerOnMainThread() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("name", "张 三");
        params.put("q", "a&b");
        HttpClientRequest.getInstance(activity).addRequest(request("/post", params), "tag");
        await(1);
        assertEquals("答复", answers.get(0));
        // The body must be form-encoded as UTF-8, with the space sent as '+' and '&' sent as %26
        // so it does not split the pair.
        assertTrue(bodies.get(0).contains("name=%E5%BC%A0+%E4%B8%89"));
        assertTrue(bodies.get(0).contains("q=a%26b"));
    }

    @Test
    public void postErrorStatusAndNoNetworkReachNoAnswer() throws Exception {
        HttpClientRequest.getInstance(activity).addRequest(request("/status/500", null), "tag");
        await(1);
        assertNotNull("error delivered on the main thread", errors.get(0));

        // With no active network, the test expects addRequest to show a toast and not send
        // anything.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        HttpClientRequest.getInstance(activity).addRequest(request("/post", null), "tag");
        for (int i = 0; i < 1000 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("网络不可用，请连接网络后重试！", ShadowToast.getTextOfLatestToast());
        // Only the first request reached the server and produced a result.
        assertEquals(1, bodies.size());
        assertEquals(1, answers.size() + errors.size());
    }

    @Test
    public void queueSendsRequestAndDeliversStringOnMainThread() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("q", "a&b");
        // The request goes onto the queue directly, without the tag or the network check used by
        // addRequest.
        HttpClientRequest.getInstance(activity).getRequestQueue().add(request("/queue", params));
        await(1);
        assertEquals("答复", answers.get(0));
        assertEquals("q=a%26b", bodies.get(0));
    }

    @Test
    public void cancelAllRequestsKeepsListenersSilent() throws Exception {
        HttpClientRequest client = HttpClientRequest.getInstance(activity);
        // The 500 ms delay makes sure the cancel happens before the server answers.
        client.getRequestQueue().add(request("/slow/500", null).setTag("page"));
        client.cancelAllRequests("page");
        // Waiting 800 ms gives the server time to answer, and idle() then runs any delivery that
        // might have been posted.
        Thread.sleep(800);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(answers.isEmpty() && errors.isEmpty());
    }

    @Test
    public void errorStatusesMapToClientAndServerErrors() throws Exception {
        HttpClientRequest.getInstance(activity).getRequestQueue().add(request("/status/404", null));
        await(1);
        HttpClientRequest.getInstance(activity).getRequestQueue().add(request("/status/500", null));
        await(2);
        assertTrue(errors.get(0) instanceof ClientError);
        assertEquals(404, errors.get(0).networkResponse.statusCode);
        assertTrue(errors.get(1) instanceof ServerError && !(errors.get(1) instanceof ClientError));
    }

    @Test
    public void timedOutRequestIsRetriedWithDoubledTimeout() throws Exception {
        HttpClientRequest.getInstance(activity).getRequestQueue()
                .add(request("/slow/1500", null).setRetryPolicy(new DefaultRetryPolicy(1000, 1, 1f)));
        await(1);
        assertEquals("答复", answers.get(0));
        assertEquals(2, bodies.size());
    }
}
