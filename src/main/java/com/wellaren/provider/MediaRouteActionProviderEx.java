/*
 * Tints the cast route button's remote indicator with the app's primary color. Both ways the
 * button is obtained pass it through styleRemoteIndicator. That method reloads the indicator
 * drawable from the MediaRouter button style, tints it, and reapplies the button's current
 * drawable state.
 */
package com.wellaren.provider;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import androidx.annotation.Nullable;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.mediarouter.R;
import androidx.mediarouter.app.MediaRouteActionProvider;
import androidx.mediarouter.app.MediaRouteButton;

public class MediaRouteActionProviderEx extends MediaRouteActionProvider {

	public MediaRouteActionProviderEx(Context context) {
		super(context);
	}

	@Override
	@Nullable
	public MediaRouteButton getMediaRouteButton() {
		MediaRouteButton mediaRouteButton = super.getMediaRouteButton();
		styleRemoteIndicator(mediaRouteButton);
		return mediaRouteButton;
	}

	@Override
	public MediaRouteButton onCreateMediaRouteButton() {
		MediaRouteButton mediaRouteButton = super.onCreateMediaRouteButton();
		styleRemoteIndicator(mediaRouteButton);
		return mediaRouteButton;
	}

	public final void styleRemoteIndicator(MediaRouteButton mediaRouteButton){
		// getMediaRouteButton is nullable, so a missing button is skipped.
		if (mediaRouteButton == null) {
			return;
		}
		int routerThemeId = R.style.Theme_MediaRouter;
		Context context = getContext();
		int defStyleAttr = R.attr.mediaRouteButtonStyle;
		// Wrapping the context in Theme_MediaRouter makes mediaRouteButtonStyle resolve against
		// the MediaRouter theme rather than only the host context's theme.
		ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(
				context,
				routerThemeId
		);
		TypedArray a = contextThemeWrapper.obtainStyledAttributes(
				null,
				R.styleable.MediaRouteButton,
				defStyleAttr,
				0
		);
		Drawable remoteIndicatorDrawable = a.getDrawable(R.styleable.MediaRouteButton_externalRouteEnabledDrawable);
		// The drawable is read before recycle, because the TypedArray must not be used after
		// recycling.
		a.recycle();
		DrawableCompat.setTint(remoteIndicatorDrawable, getContext().getResources().getColor(com.udemy.free.study.courses.R.color.primary));
		// A freshly loaded drawable carries no state, so the button's current state is copied onto
		// it before it replaces the indicator.
		remoteIndicatorDrawable.setState(mediaRouteButton.getDrawableState());
		mediaRouteButton.setRemoteIndicatorDrawable(remoteIndicatorDrawable);
	}
}
