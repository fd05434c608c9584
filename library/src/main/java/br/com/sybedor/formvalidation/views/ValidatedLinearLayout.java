package br.com.sybedor.formvalidation.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Simple ViewGroup that should be used as a layout type. Every {@link ValidatedEditText}
 * needs this layout as parent for it's layout rearrangement.
 */
public class ValidatedLinearLayout extends LinearLayout {

    /**
     * Holds no logic of its own. ValidatedEditText and ValidatedButton look for it by type.
     */
    public ValidatedLinearLayout(Context context) {
        super(context);
    }

    public ValidatedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ValidatedLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Calls a LinearLayout constructor available only from API 21.
     */
    public ValidatedLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

}
