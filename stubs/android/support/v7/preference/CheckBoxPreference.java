package android.support.v7.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.TextView;

/**
 * Replacement for preference-v7's CheckBoxPreference (the library is not served): it reads
 * android:title and android:defaultValue and binds them to the row's title and checkbox.
 */
public class CheckBoxPreference {
    private static final int[] ATTRS = { android.R.attr.title, android.R.attr.defaultValue };

    private CharSequence title;
    private boolean checked;

    public CheckBoxPreference(Context context) {
        this(context, null);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray array = context.obtainStyledAttributes(attrs, ATTRS, defStyleAttr, defStyleRes);
        title = array.getText(0);
        // This stub takes the check only from android:defaultValue; the library preference instead
        // restores a value saved in SharedPreferences when one exists.
        checked = array.getBoolean(1, false);
        array.recycle();
    }

    public void onBindViewHolder(PreferenceViewHolder holder) {
        TextView titleView = (TextView) holder.findViewById(android.R.id.title);
        if (titleView != null) {
            titleView.setText(title);
        }
        Checkable checkbox = (Checkable) holder.findViewById(android.R.id.checkbox);
        if (checkbox != null) {
            checkbox.setChecked(checked);
        }
    }
}
