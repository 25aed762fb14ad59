/*
 * A base dialog fragment: each subclass gives a layout id and three setup hooks through
 * BaseDialogInterface. onCreateView inflates the layout. onViewCreated registers with EventBus if
 * asked, then runs initView, initData and onClickListener in that order. onStart sizes and places
 * the window from the stored gravity and applies the isDismiss flag to outside touches, cancelling
 * and the back key. show() posts a runnable to the UI thread that removes any fragment with the
 * same tag, shows this one, and falls back to a state-loss-tolerant add when the normal show
 * throws IllegalStateException.
 */
package com.solvito.newer.tiku;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;

public abstract class BaseDialogFragment extends DialogFragment implements BaseDialogInterface {
    /**
     * Only Gravity.BOTTOM, CENTER and TOP change the layout in onStart; any other value, such as
     * the 0 left by the no-arg constructor, keeps the window's own width and gravity.
     */
    private int gravity;
    protected FragmentActivity activity;
    /**
     * Used both to find an existing fragment and as the tag of the new one, so a second show()
     * with the same tag replaces the first dialog.
     */
    private String tag;
    /**
     * Also decides whether the dialog is cancelable and whether back closes it; it defaults to
     * false, so the no-arg constructor gives a dialog the user cannot dismiss.
     */
    private boolean isDismiss;//是否点击外边取消

    /**
     * Subclasses set this before onViewCreated and keep it unchanged until onDestroy, so that
     * register and unregister pair up.
     */
    protected boolean USE_EVENTBUS = false;
    /**
     * Null until onCreateView runs.
     */
    protected View mView;

    public BaseDialogFragment() {

    }

    /**
     * This constructor sets activity; onCreateView and show() both use it. A dialog that the system
     * recreates takes it from getActivity() in onCreateView.
     */
    public BaseDialogFragment(int gravity, FragmentActivity activity, String tag
            , boolean isDismiss) {
        this.gravity = gravity;
        this.activity = activity;
        this.tag = tag;
        this.isDismiss = isDismiss;
    }

    /**
     * 点击外边是否取消
     *
     * @param dismiss 是否
     */
    public void setDismiss(boolean dismiss) {
        // Read in onCreateDialog and onStart, so a change made while the dialog is showing takes
        // effect at the next onStart.
        this.isDismiss = dismiss;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates through the stored activity, not the inflater passed in.
        if (activity == null) {
            activity = getActivity();
        }
        mView = LayoutInflater.from(activity).inflate(getContentViewId(), container, false);
        return mView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        if (USE_EVENTBUS) {//如果使用eventbus 则注册
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
        }
        // The hooks run after registration, so subscriber methods can already receive events while
        // they run.
        initView();
        initData();
        onClickListener();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // onStart sets this again, together with cancelable and the back key.
        dialog.setCanceledOnTouchOutside(isDismiss);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = Objects.requireNonNull(getDialog()).getWindow();
        // A BitmapDrawable with no bitmap draws nothing, so only the inflated layout is visible.
        window.setBackgroundDrawable(new BitmapDrawable());

        //设置dialog的位置和宽高
        if (window != null) {
            WindowManager.LayoutParams wl = window.getAttributes();
            if (gravity == Gravity.BOTTOM) {
                wl.width = ViewGroup.LayoutParams.MATCH_PARENT;
                wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                wl.gravity = Gravity.BOTTOM;
            } else if (gravity == Gravity.CENTER) {
                // For CENTER and TOP the height is not set, so it keeps the value the window
                // attributes already hold.
                wl.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                wl.gravity = Gravity.CENTER;
            } else if (gravity == Gravity.TOP) {
                wl.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                wl.gravity = Gravity.TOP;
            }
            wl.alpha = 1f;
            wl.dimAmount = 0.5f;
            window.setAttributes(wl);
        }
        getDialog().setCancelable(isDismiss);
        getDialog().setCanceledOnTouchOutside(isDismiss);//点击外边是否取消
        if (!isDismiss) {//如果点击外边不能取消那么点击返回键也不能取消
            super.getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Returning true for back consumes the key so the dialog stays open; other
                    // keys go on to default handling.
                    return keyCode == KeyEvent.KEYCODE_BACK;
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (USE_EVENTBUS) {//如果使用eventbus 则取消注册
            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this);
            }
        }
    }

    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // show() may run this after the activity is gone; showing then would fail, so it
            // returns without doing anything.
            if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
                return;
            }
            FragmentManager manager = activity.getSupportFragmentManager();
            Fragment fragment = manager.findFragmentByTag(tag);
            if (fragment != null) {
                // Removed synchronously so the old dialog with this tag is gone before the new one
                // is added.
                manager.beginTransaction().remove(fragment).commitNowAllowingStateLoss();
            }
            try {
                BaseDialogFragment.super.show(manager, tag);
            } catch (IllegalStateException e) {
                // super.show throws IllegalStateException once the activity state is saved; this
                // path adds the fragment anyway and accepts that the state may be lost.
                showAllowingStateLoss(manager, tag);
            }
        }
    };

    public void show() {
        // Requires activity from the four-argument constructor or from an earlier onCreateView; if
        // it is null, this call throws NullPointerException.
        activity.runOnUiThread(runnable);
    }

    public void showAllowingStateLoss(FragmentManager manager, String tag) {
        try {
            // Sets DialogFragment's private flags by name, as super.show would, so the dialog
            // counts as shown by this fragment. If a field is missing, the trace is printed and
            // the add still runs.
            Field dismissed = DialogFragment.class.getDeclaredField("mDismissed");
            dismissed.setAccessible(true);
            dismissed.set(this, false);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
        }
        try {
            Field shownByMe = DialogFragment.class.getDeclaredField("mShownByMe");
            shownByMe.setAccessible(true);
            shownByMe.set(this, true);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
        }

        FragmentTransaction ft = manager.beginTransaction();
        // Added with no container view, so the layout appears only in the dialog window.
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
    }
}
