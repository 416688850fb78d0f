/*
 * Drives DetailActivity against a VodApiStub server that is started once for the class. Each test
 * opens the page with an "id" extra and runs the main looper until loading shows. It then reads
 * the views and takes the started intents from Robolectric's shadow queue, so the started
 * activities are only built when openNext asks for them. open() is also used by PlayActivityTest
 * to build real play intents.
 */
package cn.wg.app.mobile.ui;

import static cn.wg.app.mobile.TestUtil.clickItem;
import static cn.wg.app.mobile.TestUtil.count;
import static cn.wg.app.mobile.TestUtil.openNext;
import static cn.wg.app.mobile.TestUtil.text;
import static cn.wg.app.mobile.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.wg.app.mobile.R;
import cn.wg.app.mobile.TestUtil;

import java.util.ArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.VodApiStub;

@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {
    private static VodApiStub api;

    @BeforeClass public static void up() throws Exception { api = TestUtil.startApi(); }
    @AfterClass public static void down() { api.stop(); }

    static DetailActivity open(int id) {
        Intent in = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class).putExtra("id", id);
        DetailActivity a = Robolectric.buildActivity(DetailActivity.class, in).setup().get();
        // The related title turning visible is taken as the sign that both the detail and the
        // related list have arrived.
        waitFor("detail and related", () -> a.findViewById(R.id.related_title).getVisibility() == View.VISIBLE);
        return a;
    }

    @Test
    public void detailShowsFieldsM3u8EpisodesRelatedAndOpensPlay() {
        DetailActivity a = open(15);
        assertEquals("长安星夜", text(a, R.id.title));
        assertEquals("title 15", text(a, R.id.subtitle));
        assertEquals("国产剧 / 长安星夜", text(a, R.id.breadcrumb));
        assertEquals("导演：导演15\n主演：演员15A,演员15B\n年份：2020\n地区：日本\n", text(a, R.id.meta_grid));
        assertEquals("长安星夜的故事简介。", text(a, R.id.synopsis));
        LinearLayout tags = a.findViewById(R.id.tags_bar);
        // Four tags, the last being the episode count, "全3集" for the three episodes.
        assertEquals(4, tags.getChildCount());
        assertEquals("全3集", ((TextView) tags.getChildAt(3)).getText().toString());
        assertEquals(a.getString(R.string.btn_play), text(a, R.id.btn_play));

        RecyclerView eps = a.findViewById(R.id.ep_grid);
        assertEquals(3, count(eps));
        RecyclerView related = a.findViewById(R.id.related_grid);
        // Related titles share vod 15's type but leave out vod 15 itself, giving 3.
        assertEquals("same type without itself", 3, count(related));

        // The play button starts the first episode: index 0, its name, and its URL, with every
        // episode attached as a Bundle whose "u" key holds the URL.
        a.findViewById(R.id.btn_play).performClick();
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(0, play.getIntExtra("epIdx", -1));
        assertEquals("第01集", play.getStringExtra("epName"));
        // The URL must end in the HLS playlist path, which shows the m3u8 source was the one
        // chosen.
        assertTrue("m3u8 source picked", play.getStringExtra("playUrl").endsWith("/media/hls/index.m3u8?v=15&e=1"));
        ArrayList<Parcelable> list = play.getParcelableArrayListExtra("eps");
        assertEquals(3, list.size());
        assertEquals(play.getStringExtra("playUrl"), ((Bundle) list.get(0)).getString("u"));

        // getNextStartedActivity already removed the earlier intent, so this reads the one started
        // by the third episode card, epIdx 2.
        clickItem(eps, 2);
        assertEquals(2, shadowOf(a).getNextStartedActivity().getIntExtra("epIdx", -1));

        clickItem(related, 0);
        DetailActivity next = openNext(a, DetailActivity.class).get();
        assertTrue(next.getIntent().getIntExtra("id", 0) != 15);
        // Opening a related title starts a new detail page and finishes the current one.
        assertTrue(a.isFinishing());
    }

    @Test
    public void unknownIdShowsLoadFailure() {
        Intent in = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class).putExtra("id", 999);
        DetailActivity a = Robolectric.buildActivity(DetailActivity.class, in).setup().get();
        // For an unknown id the breadcrumb shows the failure text, and the play button must then
        // start nothing.
        waitFor("failure", () -> "加载失败".equals(text(a, R.id.breadcrumb)));
        a.findViewById(R.id.btn_play).performClick();
        assertEquals(null, shadowOf(a).getNextStartedActivity());
    }
}
