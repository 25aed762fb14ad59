/*
 * Checks under Robolectric how a dialog built on BaseDialogFragment behaves: the order its hooks
 * run, its window width and gravity, whether back and outside touches close it, EventBus
 * registration, replacement under a shared tag, and rebuilding after activity recreation.
 * NoteDialog records each hook call and the last String event it receives. show() builds one on
 * the shared activity and drains the main looper, so the fragment transaction and dialog creation
 * are done before any assert.
 */
package com.solvito.newer.tiku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BaseDialogFragmentTest {
    /** A dialog as the app's screens write one. */
    public static class NoteDialog extends BaseDialogFragment {
        final List<String> calls = new ArrayList<>();
        String received;

        /**
         * The fragment manager calls this no-argument constructor when it rebuilds the fragment
         * after recreation, which aDialogTheSystemRecreatesInflatesItsView relies on.
         */
        public NoteDialog() {
        }

        NoteDialog(FragmentActivity activity, boolean isDismiss, boolean useEventBus) {
            super(Gravity.BOTTOM, activity, "note", isDismiss);
            // The flag is set before show is called, so it is already in place when the fragment
            // is attached.
            USE_EVENTBUS = useEventBus;
        }

        @Override
        public int getContentViewId() {
            // Uses a platform layout, so the test needs no layout resource of its own.
            return android.R.layout.simple_list_item_1;
        }

        @Override
        public void initView() {
            calls.add("initView");
        }

        @Override
        public void initData() {
            calls.add("initData");
        }

        @Override
        public void onClickListener() {
            calls.add("onClickListener");
        }

        /**
         * Any String posted to the default bus reaches this method while the dialog is registered.
         */
        @Subscribe
        public void onEvent(String event) {
            received = event;
        }
    }

    /**
     * Built through setup so the activity is resumed before any dialog fragment is added.
     */
    private final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();

    private NoteDialog show(boolean isDismiss, boolean useEventBus) {
        NoteDialog dialog = new NoteDialog(activity, isDismiss, useEventBus);
        dialog.show();
        // show commits a fragment transaction that runs on the main looper. Idling here runs it,
        // so getDialog is non-null once this returns.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void showsAtTheBottomAfterItsHooksAndIgnoresBackAndOutsideWhenNotDismissable() {
        NoteDialog note = show(false, false);
        // The calls list starts empty, so this fixes both that each hook ran exactly once and that
        // they ran in this order.
        assertEquals(Arrays.asList("initView", "initData", "onClickListener"), note.calls);
        Dialog dialog = note.getDialog();
        WindowManager.LayoutParams wl = dialog.getWindow().getAttributes();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, wl.width);
        assertEquals(Gravity.BOTTOM, wl.gravity);
        pressBack(dialog);
        // ACTION_OUTSIDE at negative coordinates stands for a touch beyond the dialog's window.
        dialog.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, -10, -10, 0));
        assertTrue(dialog.isShowing());
    }

    @Test
    public void backOrAnOutsideTouchCancelsWhenDismissable() {
        Dialog dialog = show(true, false).getDialog();
        pressBack(dialog);
        assertFalse(dialog.isShowing());
        // A fresh dialog is needed because back has already cancelled the first one.
        dialog = show(true, false).getDialog();
        dialog.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, -10, -10, 0));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void receivesEventsUntilDestroyed() {
        NoteDialog note = show(true, true);
        EventBus.getDefault().post("refresh");
        assertEquals("refresh", note.received);
        note.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // Once dismissal has run on the looper, the fragment must no longer be subscribed, so
        // later posts cannot reach it.
        assertFalse(EventBus.getDefault().isRegistered(note));
    }

    @Test
    public void showingAgainUnderTheSameTagLeavesOneDialog() {
        NoteDialog first = show(true, false);
        // Showing the same instance again under the tag "note" must not add a second fragment.
        first.show();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
        assertTrue(first.getDialog().isShowing());

        NoteDialog second = show(true, false);
        // A new instance under the same tag replaces the old one: only the second is found by tag,
        // and the first is no longer added.
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
        assertSame(second, activity.getSupportFragmentManager().findFragmentByTag("note"));
        assertFalse(first.isAdded());
    }

    @Test
    public void aDialogTheSystemRecreatesInflatesItsView() {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        new NoteDialog(controller.get(), true, false).show();
        shadowOf(Looper.getMainLooper()).idle();
        // recreate destroys the activity and builds a new one, and the fragment manager restores
        // the dialog through its no-argument constructor. The restored calls list starts empty, so
        // the three entries prove the hooks ran again on the new instance.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        NoteDialog restored = (NoteDialog) controller.get().getSupportFragmentManager().findFragmentByTag("note");
        assertEquals(Arrays.asList("initView", "initData", "onClickListener"), restored.calls);
        assertTrue(restored.getDialog().isShowing());
    }

    private static void pressBack(Dialog dialog) {
        // Both key down and key up are sent because a Dialog acts on back only when the tracked
        // key comes up.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
