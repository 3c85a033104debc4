/*
 * An ImageView under its own class name that adds no drawing or behaviour of its own.
 */
package org.velridex.newrock.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/** A contact's picture. */
public class AvatarWithShadow extends ImageView {
	public AvatarWithShadow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
