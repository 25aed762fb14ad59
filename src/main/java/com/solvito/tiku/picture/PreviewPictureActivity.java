/*
 * Shows one image, named by the "previewURL" intent extra, full screen without a title bar. Once
 * the image loader has finished, a PhotoViewAttacher is bound to the image view so the picture can
 * be zoomed and panned. Tapping the view closes the screen with a slide-out animation, and each
 * matrix change writes the displayed rectangle into a text view. The attacher is cleaned up in
 * onDestroy.
 */
package com.solvito.tiku.picture;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solvito.newer.tiku.ExamApplication;
import com.solvito.tiku.util.Utils;
import com.solvito.zikao.R;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 预览图片Activity
 */
public class PreviewPictureActivity extends Activity {

	private ImageView mImageView;
	private TextView mBack;
	private TextView mCurrMatrixTv;
	private Toast mCurrentToast;
	private PhotoViewAttacher mAttacher;

	static final String PHOTO_TAP_TOAST_STRING = "Photo Tap! X: %.2f %% Y:%.2f %%";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The title feature must be requested before setContentView; it is placed even before
		// super.onCreate so the window is set up first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFormat(PixelFormat.TRANSPARENT);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preview_picture);
		findViewById();
		initData();
	}

	private void findViewById() {
		mImageView = findViewById(R.id.iv_photo);
		mCurrMatrixTv = findViewById(R.id.tv_current_matrix);
	}

	private void initData() {
		// getExtras returns null when the intent carries no extras, so callers must start this
		// screen with the "previewURL" extra.
		Bundle extras = getIntent().getExtras();
		String previewURL = extras.getString("previewURL");//预览图片地址
		ExamApplication.imageLoader.displayImage(previewURL, mImageView, Utils.options, new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				// The attacher is created only after a successful load. On failure or cancel,
				// mAttacher stays null, the image stays static and a tap does not close the
				// screen.
				mAttacher = new PhotoViewAttacher(mImageView);
				mAttacher.setOnViewTapListener(new ViewTapListener());
				mAttacher.setOnMatrixChangeListener(new MatrixChangeListener());
				mAttacher.setOnPhotoTapListener(new PhotoTapListener());
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
			}
		});
	}

	private class PhotoTapListener implements PhotoViewAttacher.OnPhotoTapListener {

		@Override
		public void onPhotoTap(View view, float x, float y) {
			// Only cancels a toast already held in mCurrentToast; no new toast is shown here.
			if (mCurrentToast != null) {
				mCurrentToast.cancel();
			}
		}
	}

	private class ViewTapListener implements PhotoViewAttacher.OnViewTapListener {
		@Override
		public void onViewTap(View view, float x, float y) {
			// finish runs first and the transition override right after it, which replaces the
			// default exit animation for this close.
			finish();
			overridePendingTransition(R.anim.animation, R.anim.animation_right_out);
		}
	}

	private class MatrixChangeListener implements PhotoViewAttacher.OnMatrixChangedListener {

		@Override
		public void onMatrixChanged(RectF rect) {
			// Shows the RectF's own string form of the current display rectangle after each zoom
			// or pan.
			mCurrMatrixTv.setText(rect.toString());
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// mAttacher is null when the image never finished loading, hence the check.
		if (null != mAttacher) {
			mAttacher.cleanup();
		}

	}
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Passes the new intent on to the push tracking helper.
		PushAutoTrackHelper.onNewIntent(this, intent);
	}
}
