/*
 * Covers the shared toolbar base activity, the wheel picker popup and the cache, time and URL
 * helpers in Robolectric. DrawerScreen is a small BaseToolBarActivity that keeps the avatar view
 * it saw before setContentView and counts toggleDrawer calls instead of opening a drawer. The
 * picker test opens a popup over that screen, drags its wheel with synthetic touch events and
 * reads the index passed to onConfirm. The helper tests call the static functions directly, after
 * first initialising the database or setting the file server address.
 */
package cn.belvavio.online;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import cn.belvavio.online.common.ServerConfig;
import cn.belvavio.online.db.helper.DbCore;
import cn.belvavio.online.util.AppInfoKt;
import cn.belvavio.online.util.CommonUtils;
import cn.belvavio.online.widget.wheel.WheelPickerPopup;
import cn.belvavio.online.widget.wheel.WheelView;
import cn.belvavio.online.widget.wheel.adapter.WheelAdapter;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    public static class DrawerScreen extends BaseToolBarActivity {
        /**
         * Counts toggleDrawer calls; each click on the right icon should add one.
         */
        int toggles;
        View avatarBeforeContent;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Taken after super.onCreate but before setContentView, so the test can show that the
            // toolbar views already exist then and are the same afterwards.
            avatarBeforeContent = avatarView;
            setContentView(R.layout.fragment_blank);
        }

        @Override
        public void toggleDrawer() {
            toggles++;
        }
    }

    @Test
    public void toolbarWrapsTheScreenAndItsRightIconTogglesTheDrawer() {
        DrawerScreen screen = Robolectric.buildActivity(DrawerScreen.class).setup().get();
        assertSame(screen.avatarView, screen.avatarBeforeContent);
        View child = screen.findView(R.id.tv_fragment_tag);
        // The layout's view may sit directly in toolbarContent or one level deeper; either way,
        // setContentView places the content inside the toolbar's container.
        assertTrue(((View) child.getParent()).getId() == R.id.toolbarContent || ((View) child.getParent().getParent()).getId() == R.id.toolbarContent);
        // Once the icon is set, two clicks on rightIconView must give two toggles.
        screen.setRightIcon("x");
        screen.rightIconView.performClick();
        screen.rightIconView.performClick();
        assertEquals(2, screen.toggles);
    }

    @Test
    public void wheelPickerConfirmsTheItemDraggedTo() {
        DrawerScreen screen = Robolectric.buildActivity(DrawerScreen.class).setup().get();
        final List<String> weeks = Arrays.asList("第1周", "第2周", "第3周", "第4周", "第5周", "第6周");
        final int[] confirmed = {-1};
        WheelPickerPopup<String> picker = new WheelPickerPopup.Builder<String>(screen)
                .setCurrentIndex(1)
                .setAdapter(new WheelAdapter<String>(screen, weeks) {
                    @Override
                    public CharSequence getItemText(int index) {
                        return getItem(index);
                    }
                })
                .setTitle("请选择周数")
                .setCallBack(new WheelPickerPopup.PickerCallback() {
                    @Override
                    public void onConfirm(int index) {
                        confirmed[0] = index;
                    }

                    @Override
                    public void onCancel() {
                    }
                })
                .build();
        picker.toggle(screen.getWindow().getDecorView());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        PopupWindow popup = shadowOf((Application) RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        WheelView wheel = popup.getContentView().findViewById(R.id.id_wheel);
        // The wheel opens at index 1 (第2周), the start index given to the builder.
        assertEquals(1, wheel.getCurrentItem());

        wheel.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Measured 480 px wide with free height; measured height / 8 is the row step the drag is
        // scaled by.
        float row = wheel.getMeasuredHeight() / 8f;
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 500, 0));
        // The finger moves up 1.2 rows and then 2.8 rows in total before release. Starting from
        // index 1, the assertion expects the wheel to settle on index 4, the item nearest 1 + 2.8.
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 500 - row * 1.2f, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 10, 500 - row * 2.8f, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 10, 500 - row * 2.8f, 0));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Confirming passes the wheel's index to onConfirm and closes the popup.
        popup.getContentView().findViewById(R.id.tv_confirm).performClick();
        assertEquals(4, confirmed[0]);
        assertFalse(picker.isShowing());
    }

    @Test
    public void cacheSizeCountsTheCacheFilesAndClearingRemovesThem() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // DbCore is initialised first, as the settings screen has it before it clears the cache.
        DbCore.init(app, "shell_test");
        File file = new File(app.getCacheDir(), "img/a.bin");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[3 * 1024]);
        }
        // 3 × 1024 bytes reads 3.00KB with two decimals; an empty cache reads 0K.
        assertEquals("3.00KB", AppInfoKt.getTotalCacheSize(app));
        AppInfoKt.clearAllCache(app);
        assertFalse(file.exists());
        assertEquals("0K", AppInfoKt.getTotalCacheSize(app));
    }

    @Test
    public void timesDatesAndFileUrlsAreFormatted() {
        long now = System.currentTimeMillis();
        // Thirty seconds ago reads 刚刚. The 5-minute and 3-hour cases are one second further back.
        // A 2019 time falls back to yyyy-MM-dd HH:mm.
        assertEquals("刚刚", CommonUtils.formatTimeAgo(String.valueOf(now - 30 * 1000L)));
        assertEquals("5分钟前", CommonUtils.formatTimeAgo(String.valueOf(now - 5 * 60 * 1000L - 1000)));
        assertEquals("3小时前", CommonUtils.formatTimeAgo(String.valueOf(now - 3 * 3600 * 1000L - 1000)));
        Calendar old = Calendar.getInstance();
        old.set(2019, Calendar.MARCH, 5, 8, 7);
        assertEquals("2019-03-05 08:07", CommonUtils.formatTimeAgo(String.valueOf(old.getTimeInMillis())));
        // formatDate accepts the Chinese long form with its weekday as well as an ISO date, and
        // returns yyyy-MM-dd for both.
        assertEquals("2018-03-05", CommonUtils.formatDate("2018年3月5日 星期一"));
        assertEquals("2018-03-05", CommonUtils.formatDate("2018-03-05"));

        // A relative path is joined onto fileServer, while a full http URL is returned unchanged.
        ServerConfig.fileServer = "http://127.0.0.1:1/files/";
        assertEquals("http://127.0.0.1:1/files/s1/a.jpg", CommonUtils.resolveUrl(RuntimeEnvironment.getApplication(), "s1/a.jpg"));
        assertEquals("http://127.0.0.1:2/b.jpg", CommonUtils.resolveUrl(RuntimeEnvironment.getApplication(), "http://127.0.0.1:2/b.jpg"));
    }
}
