package com.renvanor.avc;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/**
 * <p>An extension of the LinearLayout that loads a fade animation and hides itself when its exit animation ends.</p>
 */
public class SlidingPanel extends LinearLayout {
	private int duration = 300;
	private boolean collapsed = false;
	private Animation fadeAnimation = null;
	
	/**
	 * <p>Creates a new instance of the SlidingPanel, reading the duration from the styled attributes.</p>
	 * @param context A reference to the current context.
	 * @param attrs A reference to all defined attributes.
	 */
	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray ta = context.obtainStyledAttributes(attrs, ViewAttributes.Styleable.SlidingPanel,0,0);
		// Index 0 is the first attribute in the SlidingPanel styleable array. The 300 fallback
		// matches the field default, so an unset attribute leaves the duration unchanged.
		this.duration = ta.getInt(0, 300);
		// The TypedArray is read before recycling because it must not be used after recycle.
		ta.recycle();
		this.fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}
	
	/**
	 * <p>Animation listener for the exit (collapse) animation.</p>
	 */
	Animation.AnimationListener hideAnimationListener = new Animation.AnimationListener() {
		@Override public void onAnimationStart(Animation animation) {}
		@Override public void onAnimationEnd(Animation animation) {
			// Hiding happens only at the end of the animation, so the panel stays visible while it
			// fades out.
			setVisibility(View.GONE);
		}
		@Override public void onAnimationRepeat(Animation animation) {}
	};
	
	/**
	 * Parcel order must match: the superclass state comes first, then savedValue, in both the
	 * constructor and writeToParcel.
	 */
	static class SavedState extends BaseSavedState {
		int savedValue;

		private SavedState(Parcel in) {
			super(in);
			this.savedValue = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(savedValue);
		}

		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
	        @Override
	        public SavedState createFromParcel(Parcel in) { 
	            return new SavedState(in);
	        }

	        @Override
	        public SavedState[] newArray(int size) {
	            return new SavedState[size];
	        }
	    };
	}	
}
