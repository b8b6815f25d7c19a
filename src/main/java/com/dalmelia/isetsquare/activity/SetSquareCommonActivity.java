/*
 * Adds a pair of translucent toggle buttons and a black fade overlay on top of the activity's
 * content, and switches the window between fullscreen and normal system UI. A button click runs
 * toggleFullscreen, which calls setToFullScreen or setToNormalScreen. A system UI visibility
 * listener then calls updateButtonState, so the visible button follows the actual window state.
 * regularVisibility is saved on entering fullscreen and restored on leaving it. On tablets,
 * lockOrientation fixes the current orientation after a delay and rebuilds the buttons, because
 * their placement depends on orientation. addFullscreenButtons must set the parent before any
 * rebuild.
 */
package com.dalmelia.isetsquare.activity;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.dalmelia.android.AndroidApplication;
import com.dalmelia.android.ApplicationGLActivity;
import com.dalmelia.isetsquare.R;

public class SetSquareCommonActivity extends ApplicationGLActivity {
	public final String TAG = SetSquareCommonActivity.class.getName();

	public SetSquareCommonActivity() {
		super(0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The buttons go into the window's content frame so they sit above the activity's own
		// view; lockOrientation runs afterwards because, on tablets, it rebuilds these buttons
		// once the orientation is fixed.
		addFullscreenButtons((ViewGroup) findViewById(android.R.id.content));
		lockOrientation();
	}

	protected void lockOrientation() {
		// Runs only on tablets at API 9 or later; the one-second delay lets the display rotation
		// and configuration settle before they are read.
		if (AndroidApplication.isTablet && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			new Handler().postDelayed(new Runnable() {
				@SuppressLint("InlinedApi")
				public void run() {
					// HACK: if the right edge of the screen is the natural
					// orientation is chosen we have to switch inverse
					// portrait/landscape
					switch (AndroidApplication.defaultDisplay.getRotation()) {
					// The outer switch reads the display rotation and the inner switch the current
					// orientation, and together they request the matching fixed orientation, e.g.
					// rotation 90 with a portrait configuration gives reverse portrait; any other
					// orientation value requests nothing.
					case Surface.ROTATION_0:
						switch (getResources().getConfiguration().orientation) {
						case Configuration.ORIENTATION_PORTRAIT:
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
							break;
						case Configuration.ORIENTATION_LANDSCAPE:
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
							break;
						}

						break;
					case Surface.ROTATION_90:
						switch (getResources().getConfiguration().orientation) {
						case Configuration.ORIENTATION_PORTRAIT:
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
							break;
						case Configuration.ORIENTATION_LANDSCAPE:
							// For landscape at rotation 90 or 270, devices reporting this
							// manufacturer get the opposite landscape variant from all others.
							if (Build.MANUFACTURER.equals("Amazon"))
								setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
							else
								setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
							break;
						}

						break;
					case Surface.ROTATION_180:
						switch (getResources().getConfiguration().orientation) {
						case Configuration.ORIENTATION_PORTRAIT:
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
							break;
						case Configuration.ORIENTATION_LANDSCAPE:
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
							break;
						}
						break;
					case Surface.ROTATION_270:
						switch (getResources().getConfiguration().orientation) {
						case Configuration.ORIENTATION_PORTRAIT:
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
							break;
						case Configuration.ORIENTATION_LANDSCAPE:
							if (Build.MANUFACTURER.equals("Amazon"))
								setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
							else
								setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
							break;
						}
						break;
					}

					// The buttons are rebuilt because their side and rotation are chosen from the
					// orientation at build time.
					reAddFullscreenButtons();
				}
			}, 1000);
		}
	}

	/**
	 * Holds the decor view flags from just before fullscreen was entered; every branch of
	 * setToNormalScreen restores exactly this value.
	 */
	private int regularVisibility;

	@SuppressLint("NewApi")
	private void setToFullScreen() {
		View decorView = getWindow().getDecorView();
		// Saved before any flag changes, so the restore returns the pre-fullscreen state.
		regularVisibility = decorView.getSystemUiVisibility();

		// From KitKat on, immersive sticky mode hides both bars, and a swipe shows them only
		// briefly before they hide again.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// Kitkat...
			decorView
					.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
							| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
							| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_FULLSCREEN
							| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
							| View.SYSTEM_UI_FLAG_LOW_PROFILE);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// Jelly Bean...
			decorView
					.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
							| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
							| View.SYSTEM_UI_FLAG_FULLSCREEN
							| View.SYSTEM_UI_FLAG_LOW_PROFILE);

			// Below Jelly Bean MR2 the action bar is also hidden explicitly; the window fullscreen
			// flag is set only for the one manufacturer.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
				getSupportActionBar().hide();

			if (Build.MANUFACTURER.equals("Amazon")) {
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		} else {
			// Ice Cream Sandwich...
			decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.STATUS_BAR_HIDDEN);

			// The ICS branch can only hide the status bar through flags, so it also hides the
			// action bar and sets the window fullscreen flag.
			getSupportActionBar().hide();

			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	@SuppressLint("NewApi")
	private void setToNormalScreen() {
		View decorView = getWindow().getDecorView();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// Kitkat...
			decorView.setSystemUiVisibility(regularVisibility);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// Jelly Bean
			decorView.setSystemUiVisibility(regularVisibility);

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
				getSupportActionBar().show();

			if (Build.MANUFACTURER.equals("Amazon"))
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			// Ice Cream Sandwich...
			decorView.setSystemUiVisibility(regularVisibility);

			getSupportActionBar().show();
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	@SuppressLint("NewApi")
	private boolean isFullscreen() {
		// Counts the window as fullscreen if either the low-profile or the fullscreen flag is set;
		// the ICS branch's STATUS_BAR_HIDDEN has the same value as SYSTEM_UI_FLAG_LOW_PROFILE, so
		// that mode is detected too.
		return ((getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LOW_PROFILE) != 0) ||
			((getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
	}

	// black overlay shown while toggling fullscreen, then faded out
	View toggleOverlayView;

	@SuppressLint("NewApi")
	private void toggleFullscreen() {
		Log.d(TAG, "toggleFullscreen");

		// The overlay turns opaque at once, so the 200 ms wait and the mode switch behind it are
		// hidden.
		toggleOverlayView.setAlpha(1.f);

		final long duration = 500;

		new Handler().postDelayed(new Runnable() {
			public void run() {
				if (!isFullscreen()) {
					setToFullScreen();
				} else {
					setToNormalScreen();
				}

				Animation myFadeOutAnimation = new AlphaAnimation(1.f, 0.f);
				myFadeOutAnimation.setDuration(duration);
				// The fade starts one duration from now, so the overlay stays black for 500 ms and
				// then fades over another 500 ms.
				myFadeOutAnimation
						.setStartTime(AnimationUtils.currentAnimationTimeMillis() + duration);
				myFadeOutAnimation.setAnimationListener(new AnimationListener() {
					@Override
					public void onAnimationEnd(Animation animation) {
						// An AlphaAnimation does not change the view's own alpha, so the overlay
						// would turn opaque again after the animation without this line.
						toggleOverlayView.setAlpha(0.f);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationStart(Animation animation) {
					}

				});

				toggleOverlayView.startAnimation(myFadeOutAnimation);

			}
		}, 200);

	}

	/**
	 * A preference key for whether the buttons were chosen to be hidden; it is passed as is to
	 * AndroidApplication.
	 */
	public static final long PREF_HIDE_BUTTONS = -6680169532109272524L;

	ImageButton fullButton;
	ImageButton normalButton;

	@SuppressLint("NewApi")
	private void updateButtonState() {
		// In fullscreen only the restore button shows, and not at all for the one manufacturer;
		// otherwise the window is forced back to normal, and the hide preference is cleared.
		if (isFullscreen()) {
			fullButton.setVisibility(View.INVISIBLE);

			if (!Build.MANUFACTURER.equals("Amazon"))
				normalButton.setVisibility(View.VISIBLE);
		} else {
			fullButton.setVisibility(View.VISIBLE);
			normalButton.setVisibility(View.INVISIBLE);

			// Reached from the visibility listener when the system leaves fullscreen by itself, so
			// the saved flags and action bar are restored too.
			setToNormalScreen();
			AndroidApplication.setPreference(PREF_HIDE_BUTTONS, false);
		}
	}

	@SuppressLint("NewApi")
	private void reAddFullscreenButtons() {
		// The previous layout is removed first, so a rebuild after the orientation lock does not
		// stack a second set of buttons; toggleFullButtonParent must already be set.
		if ( toggleFullButtonLayout != null ) toggleFullButtonParent.removeView(toggleFullButtonLayout);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// add fullscreen buttons
			getWindow().getDecorView().setBackgroundColor(Color.BLACK);
			// Each system UI change re-syncs the buttons; below ICS no buttons or overlay are
			// built, so these fields stay null.
			getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
					new View.OnSystemUiVisibilityChangeListener() {
						@Override
						public void onSystemUiVisibilityChange(int visibility) {
							updateButtonState();
						}
					});

			final RelativeLayout rl = new RelativeLayout(this);
			toggleFullButtonLayout = rl;

			toggleFullButtonParent.addView(rl);

			// fullscreen button
			ImageButton button;

			this.fullButton = button = new ImageButton(this);

			button.setAlpha(0.5f);
			button.setBackgroundColor(Color.TRANSPARENT);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The first click in fullscreen only records the hide preference; any other
					// click clears it and toggles the mode.
					if (isFullscreen()
							&& !AndroidApplication.getPreference(PREF_HIDE_BUTTONS, false)) {
						AndroidApplication.setPreference(PREF_HIDE_BUTTONS, true);

						updateButtonState();
					} else {
						AndroidApplication.setPreference(PREF_HIDE_BUTTONS, false);

						toggleFullscreen();
					}
				}
			});

			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.WRAP_CONTENT);

			button.setImageResource(R.drawable.up);
			// The padding widens the touch area around the small image: 25 px on each side, -7 on
			// top and 57 below; the second button mirrors the top and bottom values.
			button.setPadding(25, 0 - 7, 25, 65 - 8);

			// On a tablet in landscape the buttons are turned -90 degrees and placed on the left
			// and right edges; otherwise they go at the top and bottom, centred.
			if (AndroidApplication.isTablet
					&& getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				button.setRotation(-90);

				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
			} else {
				layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			}

			rl.addView(button, layoutParams);

			// normal button
			ImageButton button2;

			this.normalButton = button2 = new ImageButton(this);

			button2.setAlpha(0.5f);
			button2.setBackgroundColor(Color.TRANSPARENT);
			button2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AndroidApplication.setPreference(PREF_HIDE_BUTTONS, false);

					if (isFullscreen()) {
						AndroidApplication.setPreference(PREF_HIDE_BUTTONS, false);

						toggleFullscreen();
					}
				}
			});

			layoutParams = new RelativeLayout.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.WRAP_CONTENT);

			button2.setImageResource(R.drawable.up);
			button2.setPadding(25, 65 - 8, 25, 0 - 7);

			if (AndroidApplication.isTablet
					&& getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				button2.setRotation(-90);

				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
			} else {
				layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			}

			rl.addView(button2, layoutParams);

			// Added last so it draws above both buttons; alpha 0 keeps it invisible until a
			// toggle.
			View overlayView = this.toggleOverlayView = new View(this);
			overlayView.setBackgroundColor(Color.BLACK);
			overlayView.setAlpha(0.0f);

			rl.addView(overlayView);

			// initial button state
			updateButtonState();
		}
	}

	RelativeLayout toggleFullButtonLayout;
	ViewGroup toggleFullButtonParent;
	/**
	 * Entry point for building the buttons: the parent is stored so later rebuilds can remove and
	 * re-add the layout there.
	 */
	protected void addFullscreenButtons(ViewGroup vg ) {
		this.toggleFullButtonParent = vg;
		
		reAddFullscreenButtons();
	}
}
