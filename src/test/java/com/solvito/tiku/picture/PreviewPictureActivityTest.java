/*
 * Drives PreviewPictureActivity under Robolectric. It checks that the application set up the image
 * loader, and that a PNG written to a temporary folder loads into the photo view. It also checks
 * that a double tap zooms and writes the matrix text, that a tap beside the zoomed picture
 * finishes with the slide-out animation, and that a missing file leaves the screen open. open()
 * starts the activity with the previewURL extra; waitUntil and tap pump the main looper so loader
 * callbacks and gesture timeouts run.
 */
package com.solvito.tiku.picture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvito.newer.tiku.ExamApplication;
import com.solvito.zikao.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PreviewPictureActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void appStartSetsUpTheImageLoader() {
        // Robolectric creates the application class declared in the manifest, so this also shows
        // that its onCreate initialised the static loader.
        assertTrue(RuntimeEnvironment.getApplication() instanceof ExamApplication);
        assertTrue(ExamApplication.imageLoader.isInited());
    }

    @Test
    public void showsThePictureZoomsAndClosesOnTap() throws Exception {
        File picture = folder.newFile("photo.png");
        // A blank 40x20 image is enough, since only the arrival of a drawable is checked.
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", picture);
        ActivityController<PreviewPictureActivity> controller = open("file://" + picture.getAbsolutePath());
        PreviewPictureActivity activity = controller.get();
        ImageView photo = activity.findViewById(R.id.iv_photo);
        // The loader decodes on its own threads, so the test polls instead of idling once.
        waitUntil(() -> photo.getDrawable() != null);
        assertNotNull(photo.getDrawable());

        // a double tap zooms in; each matrix change is written out
        TextView matrix = activity.findViewById(R.id.tv_current_matrix);
        tap(photo, 160, 300);
        tap(photo, 160, 300);
        // Advances the virtual clock one second so that delayed work posted by the double tap,
        // such as the zoom, runs before the matrix text is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(matrix.getText().toString(), matrix.getText().toString().startsWith("RectF("));
        assertFalse(activity.isFinishing());

        // a single tap beside the zoomed picture closes the screen
        tap(photo, 5, 5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.isFinishing());
        // The exit animation is the one passed to overridePendingTransition as the screen closes.
        assertEquals(R.anim.animation_right_out, shadowOf(activity).getPendingTransitionExitAnimationResourceId());
        controller.pause().stop().destroy();
    }

    @Test
    public void aPictureThatFailsLeavesTheScreenOpen() throws Exception {
        ActivityController<PreviewPictureActivity> controller = open("file://" + folder.getRoot() + "/missing.png");
        PreviewPictureActivity activity = controller.get();
        ImageView photo = activity.findViewById(R.id.iv_photo);
        // A condition that is never true makes this run the full five seconds, giving the failed
        // load every chance to post a result before the null check.
        waitUntil(() -> false);
        assertNull(photo.getDrawable());
        tap(photo, 5, 5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(activity.isFinishing());
        // The matrix text stays empty because no picture was ever shown to change it.
        assertEquals("", ((TextView) activity.findViewById(R.id.tv_current_matrix)).getText().toString());
        controller.newIntent(new Intent()); // reported to the analytics hook
        controller.pause().stop().destroy();
    }

    private static ActivityController<PreviewPictureActivity> open(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreviewPictureActivity.class)
                .putExtra("previewURL", url);
        return Robolectric.buildActivity(PreviewPictureActivity.class, intent).setup();
    }

    /** Gives the image loader's threads up to five seconds, running what they post to the main thread. */
    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // 250 rounds of 20 ms make up the five seconds. The loop stops early once done returns
        // true and never fails by itself, so callers assert afterwards.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the same point make a tap. The 100 ms idle runs what the
        // touch handling posts right away, leaving longer timeouts to the caller.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
