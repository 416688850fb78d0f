/*
 * Boots the application under Robolectric and checks that the shared pieces exist before any
 * screen opens: the application object is an App, and both App.http() and PlayHistory.get() return
 * instances. Then it builds the launcher activity and checks its tab strip.
 */
package cn.wg.app.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import cn.wg.app.mobile.ui.MainActivity;
import cn.wg.app.mobile.util.PlayHistory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherShowsFiveTabsWithRecommendSelected() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        assertNotNull(App.http());
        assertNotNull(PlayHistory.get());

        // setup() runs create, start and resume, so the tab container is inflated and filled
        // before it is read.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        LinearLayout tabs = a.findViewById(R.id.tab_container);
        String[] want = {"推荐", "电影", "剧集", "综艺", "动漫"};
        assertEquals(want.length, tabs.getChildCount());
        for (int i = 0; i < want.length; i++) {
            TextView tv = (TextView) tabs.getChildAt(i);
            assertEquals(want[i], tv.getText().toString());
            // Only the first tab may report selected; every later index must not.
            assertEquals(i == 0, tv.isSelected());
        }
    }
}
