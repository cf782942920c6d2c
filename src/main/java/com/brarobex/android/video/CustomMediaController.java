/*
 * Adds a fullscreen button to the standard media controller when it is built for video, and passes
 * clicks on that button to a listener that can be set at any time. The button is made once in the
 * constructor. It is placed again in the top-right corner each time the controller is anchored,
 * because anchoring rebuilds the controls. Controllers built for audio carry no button.
 */
package com.brarobex.android.video;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.MediaController;

/**
 * A media controller which, for video, carries a fullscreen button on its controls.
 */
public class CustomMediaController extends MediaController {

	/**
	 * The tests also look for this label to find the button.
	 */
	private static final String FULLSCREEN = "Fullscreen";

	/**
	 * Receives clicks on the fullscreen button
	 */
	public interface OnFullscreenClick {
		void onClick();
	}

	private Button mFullscreenButton;

	private OnFullscreenClick mOnFullscreenClick;

	public CustomMediaController(Context context, boolean isVideo) {
		super(context);
		if (isVideo) {
			mFullscreenButton = new Button(context);
			mFullscreenButton.setBackgroundResource(R.drawable.fullscreen_button);
			mFullscreenButton.setText(FULLSCREEN);
			mFullscreenButton.setTextColor(Color.WHITE);
			mFullscreenButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener is read when the click happens, so one set after construction
					// still takes effect. With no listener set, a click does nothing.
					if (mOnFullscreenClick != null) {
						mOnFullscreenClick.onClick();
					}
				}
			});
		}
	}

	/**
	 * The controls are rebuilt on every anchoring, so the button is added again each time.
	 */
	@Override
	public void setAnchorView(View view) {
		super.setAnchorView(view);
		if (mFullscreenButton != null) {
			addView(mFullscreenButton, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
		}
	}

	public void setOnFullScreenClickListener(OnFullscreenClick listener) {
		mOnFullscreenClick = listener;
	}
}
