/*
 * Makes a button whose click listener fires only when every collected ValidatedEditText is valid.
 * After construction, a posted task climbs the button's ancestors to the nearest
 * ValidatedLinearLayout, or else to the topmost reachable ViewGroup. It then collects the visible
 * ValidatedEditText views under it, and setOnClickListener checks each of them before passing the
 * click on. Until that task runs, the list is empty, so clicks pass straight through.
 */
package br.com.sybedor.formvalidation.views;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

/**
 * Simple button to be used when there is {@link ValidatedEditText} on your layout. It gets
 * {@link View.OnClickListener} to {@code this} and then pass to the listener (that you set's it)
 * just if all {@link ValidatedEditText} inside it's parent ({@link ValidatedLinearLayout})
 * are satisfied with the rules on them.
 */
public class ValidatedButton extends Button {

    /**
     * Filled once by findViewInsideViewGroup. When it is empty, every click reaches the listener.
     */
    private List<ValidatedEditText> mEditTexts = new ArrayList<>();

    public ValidatedButton(Context context) {
        super(context);
        init();
    }

    public ValidatedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ValidatedButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public ValidatedButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public void init() {
        // Deferred with post so the search runs once the view has been added to its parent; inside
        // a constructor getParent() still returns null.
        post(new Runnable() {
            @Override
            public void run() {
                findAllValidateEditTexts();
            }
        });

    }

    @Override
    public void setOnClickListener(@Nullable final OnClickListener listener) {
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean anyOneInvalid = false;

                // The loop does not stop at the first failure, so each field runs isFieldValid and
                // updates its own error tint and icon.
                for (int i = 0; i < mEditTexts.size(); i++) {
                    boolean validField = mEditTexts.get(i).isFieldValid();
                    if (!validField) {
                        anyOneInvalid = true;
                    }
                }

                if (!anyOneInvalid) {
                    if (listener != null)
                        listener.onClick(ValidatedButton.this);
                }
            }
        });
    }

    private void findAllValidateEditTexts() {

        ViewParent parentOfButton = getParent();
        // Stops at the first ValidatedLinearLayout. Otherwise it climbs while a grandparent
        // exists.
        while (parentOfButton != null && parentOfButton.getParent() != null) {
            if (parentOfButton instanceof ViewGroup && parentOfButton instanceof ValidatedLinearLayout) {
                break;
            }

            parentOfButton = parentOfButton.getParent();
            // Also stops at a ViewGroup whose own parent is not a ViewGroup, such as the window's
            // root holder, so the search covers the top-level view.
            if (parentOfButton instanceof ViewGroup && parentOfButton.getParent() != null && !(parentOfButton.getParent() instanceof ViewGroup))
                break;
        }

        // A button with no parent collects nothing.
        if (parentOfButton instanceof ViewGroup) {
            findViewInsideViewGroup((ViewGroup) parentOfButton);
        }
    }

    private void findViewInsideViewGroup(@NonNull ViewGroup parent) {
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            if (child instanceof ValidatedEditText) {
                // Fields that are INVISIBLE or GONE when collected are left out, and so are whole
                // hidden groups below.
                if (child.getVisibility() == View.VISIBLE)
                    mEditTexts.add((ValidatedEditText) child);
            } else {
                if (child instanceof ViewGroup && child.getVisibility() == View.VISIBLE) {
                    findViewInsideViewGroup((ViewGroup) child);
                }
            }
        }
    }
}
