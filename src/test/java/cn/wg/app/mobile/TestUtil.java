package cn.wg.app.mobile;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.wg.app.mobile.api.ApiClient;
import cn.wg.app.mobile.util.CastManager;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubs.VodApiStub;

/** Shared steps of the tests: the API stand-in, waiting on the main looper, opening activities. */
public final class TestUtil {
    private TestUtil() {}

    /** Starts the VOD API stand-in on a free loopback port and points ApiClient at it. */
    public static VodApiStub startApi() throws Exception {
        VodApiStub stub = VodApiStub.start(0);
        System.setProperty(ApiClient.API_BASE_PROPERTY, stub.base());
        return stub;
    }

    /** Runs the main looper (advancing the clock a little each round) until cond holds. */
    public static void waitFor(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (cond.getAsBoolean()) return;
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        fail("timed out waiting for " + what);
    }

    /** Collects the one callback of an ApiClient or CastManager call. */
    public static class Result<T> implements ApiClient.Callback2<T>, CastManager.Callback2<T> {
        public volatile boolean done;
        public T data;
        public Exception err;
        public void onSuccess(T d) { data = d; done = true; }
        public void onError(Exception e) { err = e; done = true; }
        public T await() { waitFor("callback", () -> done); return data; }
    }

    /** Opens the activity that the given one started last, as Android would. */
    public static <T extends Activity> ActivityController<T> openNext(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !type.getName().equals(next.getComponent().getClassName())) {
            fail("expected " + type.getSimpleName() + " to be started, got " + next);
        }
        return Robolectric.buildActivity(type, next).setup();
    }

    public static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    public static int count(RecyclerView rv) {
        return rv.getAdapter() == null ? 0 : rv.getAdapter().getItemCount();
    }

    /** Clicks the card at the position, laying the list out first. */
    public static void clickItem(RecyclerView rv, int pos) {
        rv.scrollToPosition(pos);
        layout(rv);
        View v = rv.findViewHolderForAdapterPosition(pos).itemView;
        v.performClick();
    }

    public static void layout(View v) {
        View root = v.getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth() > 0 ? root.getWidth() : 480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight() > 0 ? root.getHeight() : 800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
    }
}
