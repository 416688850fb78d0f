/*
 * Exercises ApiClient's asynchronous calls end to end. Each call is handed a TestUtil.Result as
 * its callback, and the test blocks in await() while the main looper runs, then reads data or err.
 * The first test uses a VodApiStub server for well-formed replies. The second queues hand-made
 * MockWebServer bodies in a fixed order to check three things: lenient parsing, the request path
 * each call builds, and which bodies become errors.
 */
package cn.wg.app.mobile.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.wg.app.mobile.TestUtil;
import cn.wg.app.mobile.TestUtil.Result;
import cn.wg.app.mobile.model.Vod;

import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.VodApiStub;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    @Test
    public void parsesListsAndDetailsWithActorsAsArrayOrString() throws Exception {
        VodApiStub api = TestUtil.startApi();
        try {
            Result<ApiClient.ListResult> list = new Result<>();
            ApiClient.getList(1, 2, list);
            assertEquals(2, list.await().list.size());
            assertEquals(14, list.data.total);
            assertEquals(2, list.data.pagecount);

            // The test name says vod 14 and vod 15 send their actors in two shapes, array and
            // string; both must come out comma-joined in vod_actor_string.
            Result<Vod> arr = new Result<>();
            ApiClient.getDetail(14, arr);
            assertEquals("演员14A,演员14B", arr.await().vod_actor_string);
            Result<Vod> str = new Result<>();
            ApiClient.getDetail(15, str);
            assertEquals("演员15A,演员15B", str.await().vod_actor_string);
            assertEquals(13, str.data.type_id);

            // An unknown id is not an error: the callback still fires, with both data and err
            // null, so a caller has to handle a null Vod.
            Result<Vod> none = new Result<>();
            ApiClient.getDetail(999, none);
            none.await();
            assertNull(none.err);
            assertNull(none.data);
        } finally {
            api.stop();
        }
    }

    @Test
    public void oddBodiesParseLeniently() throws Exception {
        MockWebServer server = new MockWebServer();
        // The four bodies are served in queue order, one per call below, so the calls must keep
        // this order.
        server.enqueue(new MockResponse().setBody("{\"vod_id\":3,\"vod_actor\":[\"A\",{},\"B\"]}"));
        server.enqueue(new MockResponse().setBody("{\"list\":[{\"vod_id\":1}],\"total\":\"x\",\"pagecount\":4}"));
        server.enqueue(new MockResponse().setBody("not json"));
        server.enqueue(new MockResponse().setBody("[1]"));
        server.start();
        System.setProperty(ApiClient.API_BASE_PROPERTY, server.url("/api").toString());
        try {
            Result<Vod> d = new Result<>();
            ApiClient.getDetail(3, d);
            // The {} element in the actor array becomes an empty slot instead of a failure, so
            // three elements give "A,,B".
            assertEquals("A,,B", d.await().vod_actor_string);
            // takeRequest returns requests in arrival order, so each path check matches the call
            // just made; the query is appended straight to the base path.
            assertEquals("/api?do=detail&id=3", server.takeRequest().getPath());

            Result<ApiClient.ListResult> l = new Result<>();
            ApiClient.search("星 A", 1, l);
            assertEquals(1, l.await().list.size());
            // A non-numeric total is left at 0, while the list and pagecount of the same body are
            // still read.
            assertEquals("bad total is skipped", 0, l.data.total);
            assertEquals(4, l.data.pagecount);
            // The search word is percent-encoded as UTF-8, with the space sent as %20.
            assertEquals("/api?do=search&wd=%E6%98%9F%20A&page=1", server.takeRequest().getPath());

            Result<List<Vod>> s = new Result<>();
            ApiClient.getSection(1, 10, s);
            s.await();
            assertTrue("a body that is not JSON is an error", s.err != null);

            Result<Object> c = new Result<>();
            // The raw cast lets one Result<Object> take whatever type getClasses delivers; only
            // err is checked.
            ApiClient.getClasses((ApiClient.Callback2) c);
            c.await();
            assertTrue("a body of the wrong shape is an error", c.err != null);
        } finally {
            server.shutdown();
        }
    }
}
