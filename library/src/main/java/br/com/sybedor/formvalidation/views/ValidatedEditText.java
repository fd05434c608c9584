package br.com.sybedor.formvalidation.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Parcelable;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.sybedor.formvalidation.R;
import br.com.sybedor.formvalidation.views.utils.SybedorTextUtils;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.HashSet;
import java.util.Set;

/**
 * Validates its text by field_type on every change, tints the border and shows an icon with a
 * message popup while invalid. It must have a ValidatedLinearLayout ancestor, where it wraps
 * itself in a RelativeLayout. An unknown field_type validates nothing and always passes.
 */
public class ValidatedEditText extends AppCompatEditText {

    // Type
    private static final int TYPE_NON_EMPTY_TEXT = 0;
    private static final int TYPE_PASSWORD = 1;
    private static final int TYPE_EMAIL = 2;
    private static final int TYPE_PHONE_NUMBER = 3;
    private static final int TYPE_PASSWORD_CONFIRMATION = 4;
    private static final int TYPE_CREDIT_CARD_NUMBER = 5;
    private static final int TYPE_CREDIT_CARD_HOLDER = 6;
    private static final int TYPE_CREDIT_CARD_MONTH = 7;
    private static final int TYPE_CREDIT_CARD_YEAR = 8;
    private static final int TYPE_CREDIT_CARD_CVV = 9;
    private static final int TYPE_CEP = 10;
    private static final int TYPE_CPF = 11;
    private static final int TYPE_BORN_DATE = 12;
    private static final int TYPE_CNPJ = 13;
    private static final int TYPE_CURRENCY = 14;

    // Default padding
    private static final int DEFAULT_PADDING = 25;

    // Views
    private ValidatedLinearLayout mDarthVader; // My father
    private RelativeLayout mLukeSkywalker; // The parent of this editText

    @Nullable
    private ImageButton mValidateMessageView; // The custom view

    // Styles set
    private int mFieldType = TYPE_NON_EMPTY_TEXT;
    @Nullable
    private String mFieldValidateMessage = ""; // Message to print on tapping in the custom view
    @DrawableRes
    private int mFieldValidateIcon; // Icon to print inside the custom view
    @IdRes
    private int mValidateConfirmPasswordResId; // The link EditText to compare his text with our
    // text
    @Nullable
    private EditText mValidateConfirmPasswordText; // The link EditText to compare his text with our
    // text
    private int mFieldValidateColor; // Color to use when in the error state
    private int mFieldValidateNormalColor; // Color to use when in a normal state

    @Nullable
    private String mFieldValidateMask; //Mask for text input

    /**
     * Ignores its arguments and always re-reads getText(), which is why isFieldValid can call it
     * with an empty string.
     */
    private TextWatcher mValidatingWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            textHasChanged();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private PopupWindow mPopupWindow;
    private boolean isPopVisible = false;
    /**
     * Starts false, so the field reports invalid until its text changes or isFieldValid runs.
     */
    private boolean isTextValid = false;


    public ValidatedEditText(Context context) {
        super(context);

        // Initialize all
        init(null);
    }

    public ValidatedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Initialize all
        init(attrs);
    }

    public ValidatedEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Initialize all
        init(attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resolved on attach rather than in init so the linked field exists by then. The search
        // starts at the root view, so it need not be a sibling.
        if (mValidateConfirmPasswordResId != 0) {
            mValidateConfirmPasswordText = getRootView().findViewById(mValidateConfirmPasswordResId);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Nulling the popup makes the next tap rebuild it against the current window.
        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
            mPopupWindow = null;
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        return super.onSaveInstanceState();
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Without attrs, the colours and icon stay 0 and the type stays non-empty text.
     */
    private void init(@Nullable AttributeSet attrs) {

        // Get the styles
        if (attrs != null) {
            TypedArray arrayAttrs = getContext().obtainStyledAttributes(attrs, R.styleable.ValidatedEditText, 0, 0);
            try {

                // Get the arrayAttrs and assign to vars
                mFieldType = arrayAttrs.getInteger(R.styleable.ValidatedEditText_field_type, TYPE_NON_EMPTY_TEXT);

                // getString gives null when the attribute is absent, replacing the initial "".
                mFieldValidateMessage = arrayAttrs.getString(R.styleable.ValidatedEditText_field_validate_message);

                mFieldValidateIcon = arrayAttrs.getResourceId(R.styleable.ValidatedEditText_field_validate_icon, R.drawable.ic_info_black_24dp);

                mFieldValidateColor = arrayAttrs.getColor(R.styleable.ValidatedEditText_field_validate_color, ContextCompat.getColor(getContext(), R.color.softRed));

                mValidateConfirmPasswordResId = arrayAttrs.getResourceId(R.styleable.ValidatedEditText_field_validate_password, 0);

                mFieldValidateMask = arrayAttrs.getString(R.styleable.ValidatedEditText_field_validate_mask);

                mFieldValidateNormalColor = ContextCompat.getColor(getContext(), R.color.moreSoftGray);

            } finally {
                // Always recycle the attr when done with it
                arrayAttrs.recycle();
            }
        }

        // Run the rest after this view has been added to its parent
        post(new Runnable() {
            // The exception is thrown from the posted task on the main thread, not from the
            // constructor.
            @Override
            public void run() {

                // Get our father
                mDarthVader = findMyFatherPlease();

                // If our parent is not ValidatedLinearLayout, throw an exception
                if (mDarthVader == null)
                    throw new NullPointerException("The parent of this EditText must be a " +
                            "br.com.sybedor.formvalidation.views.ValidatedLinearLayout");

                // Adding our TextWatcher that listen for text changes
                if (!isInEditMode()) {

                    // Registered before any mask watcher, so it runs first. The mask's setText
                    // then triggers it again with the final text.
                    addTextChangedListener(mValidatingWatcher);

                    addMaskIfNeeded();

                    // Creating new layout and adding the original view inside it
                    mLukeSkywalker = new RelativeLayout(getContext());

                    // The cast relies on the parent handing out margin-aware params, as
                    // LinearLayout does.
                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)
                            getLayoutParams();

                    ViewGroup.MarginLayoutParams newLayoutParams =
                            new ViewGroup.MarginLayoutParams(layoutParams);
                    // The margins move to the wrapper, so it keeps the original spacing and the
                    // field sits flush inside it.
                    newLayoutParams.topMargin = layoutParams.topMargin;
                    newLayoutParams.bottomMargin = layoutParams.bottomMargin;
                    newLayoutParams.leftMargin = layoutParams.leftMargin;
                    newLayoutParams.rightMargin = layoutParams.rightMargin;

                    mLukeSkywalker.setLayoutParams(newLayoutParams);

                    layoutParams.topMargin = 0;
                    layoutParams.leftMargin = 0;
                    layoutParams.rightMargin = 0;
                    layoutParams.bottomMargin = 0;

                    // The wrapper takes this view's index before this view is removed, so form
                    // order holds. For example, at index 2 the wrapper goes to 2 and this view
                    // shifts to 3, then is removed.
                    setLayoutParams(layoutParams);

                    // Add the new layout in the index of the TextView, inside its own parent,
                    // which may sit deeper than my father.
                    ViewGroup parent = (ViewGroup) getParent();
                    parent.addView(mLukeSkywalker, parent.indexOfChild(ValidatedEditText.this));

                    // Remove the EditText from its parent
                    parent.removeView(ValidatedEditText.this);


                    // Add the EditText inside the layout
                    mLukeSkywalker.addView(ValidatedEditText.this);

                }
            }
        });

    }

    @Nullable
    private ValidatedLinearLayout findMyFatherPlease() {
        // Checks every ancestor, so the layout need not be the direct parent. The nearest one
        // wins.
        for (ViewParent parent = getParent(); parent != null; parent = parent.getParent()) {
            if (parent instanceof ViewGroup) {
                if (parent instanceof ValidatedLinearLayout)
                    return (ValidatedLinearLayout) parent;
            }
        }
        return null;
    }

    /**
     * A valid field_validate_mask is added on top of any type mask, so both listeners rewrite the
     * text.
     */
    private void addMaskIfNeeded() {
        switch (mFieldType) {
            case TYPE_PHONE_NUMBER:
                // Mask used for celular number that has 11 digits
                String mask = "(##)#####-####";
                // Each '#' is a digit slot. Every other character is a literal that the listener
                // strips before re-masking.
                addTextChangedListener(new MaskEditTextChangedListener(mask, this));
                break;
            case TYPE_CPF:
                String cpfMask = "###.###.###-##";
                addTextChangedListener(new MaskEditTextChangedListener(cpfMask, this));
                break;
            case TYPE_CNPJ:
                String cnpjMask = "##.###.###/####-##";
                addTextChangedListener(new MaskEditTextChangedListener(cnpjMask, this));
                break;
            case TYPE_BORN_DATE:
                String bornDateMask = "##/##/####";
                addTextChangedListener(new MaskEditTextChangedListener(bornDateMask, this));
                break;
            case TYPE_CEP:
                String cepMask = "#####-###";
                addTextChangedListener(new MaskEditTextChangedListener(cepMask, this));
                break;
            case TYPE_CURRENCY:
                addTextChangedListener(new MoneyTextWatcher(this));
                break;
            default:
                break;
        }

        if (SybedorTextUtils.isMaskValid(mFieldValidateMask)) {
            addTextChangedListener(new MaskEditTextChangedListener(mFieldValidateMask, this));
        }
    }

    /**
     * This method is called every time the text change, it validate the content based on the
     * SybedorTextUtils class and set fields to {@link #toggleIsInvalidView(boolean)} based on this
     * validation.
     */
    private void textHasChanged() {
        // Trimmed, so whitespace-only input counts as empty for the length rules.
        String contentText = getText().toString().trim();

        boolean hasToShowInvalidView = false;

        // Based on the type, we use the methods from {@link SybedorTextUtils} to verify the text
        // format
        switch (mFieldType) {
            case TYPE_NON_EMPTY_TEXT:
                hasToShowInvalidView = contentText.length() < 1;
                break;
            case TYPE_PASSWORD:
                boolean isPasswordValid = SybedorTextUtils.isPasswordValid(contentText);
                hasToShowInvalidView = !isPasswordValid;
                break;
            case TYPE_EMAIL:
                boolean isEmailValid = SybedorTextUtils.isEmailValid(contentText);
                hasToShowInvalidView = !isEmailValid;
                break;
            case TYPE_PHONE_NUMBER:
                String phoneNumberOnly = SybedorTextUtils.onlyDigitFromString(contentText);
                int phoneNumberLength = phoneNumberOnly.length();
                // 10 or 11 numbers can be saved on Brazilian phone number
                hasToShowInvalidView = !(phoneNumberLength == 10 || phoneNumberLength == 11);
                break;
            case TYPE_PASSWORD_CONFIRMATION:
                if (mValidateConfirmPasswordText == null)
                    throw new NullPointerException("You must provide a linked EditText to compare" +
                            " both password by setting the item field_validate_password on XML!");

                // We check if this field is equals to the correct one
                hasToShowInvalidView =
                        !SybedorTextUtils.isPasswordValid(contentText) ||
                                !contentText.equals(mValidateConfirmPasswordText
                                        .getText().toString());
                break;
            case TYPE_CREDIT_CARD_NUMBER:
                String creditCardNumberNumbersOnly = SybedorTextUtils.onlyDigitFromString(contentText);
                // Needs at least 12 digits, with no upper bound and no checksum.
                hasToShowInvalidView = !(creditCardNumberNumbersOnly.length() >= 12);
                break;
            case TYPE_CREDIT_CARD_HOLDER:
                hasToShowInvalidView = contentText.length() < 1;
                break;
            case TYPE_CREDIT_CARD_MONTH:
                // Month, year and CVV are checked only by length, so "13" passes as a month.
                hasToShowInvalidView = contentText.length() < 2;
                break;
            case TYPE_CREDIT_CARD_YEAR:
                hasToShowInvalidView = contentText.length() < 2;
                break;
            case TYPE_CREDIT_CARD_CVV:
                hasToShowInvalidView = contentText.length() < 3;
                break;
            case TYPE_CEP:
                String cep = SybedorTextUtils.onlyDigitFromString(contentText);
                hasToShowInvalidView = cep.length() != 8;
                break;
            case TYPE_CPF:
                String cpf = SybedorTextUtils.onlyDigitFromString(contentText);
                hasToShowInvalidView = !SybedorTextUtils.isValidCPF(cpf);
                break;
            case TYPE_BORN_DATE:
                String bornDate = SybedorTextUtils.onlyDigitFromString(contentText);
                // Only the digit count is checked. "31/12/1999" gives 31121999, 8 digits, and the
                // date itself is not tested.
                hasToShowInvalidView = bornDate.length() != 8;
                break;
            case TYPE_CNPJ:
                String cnpj = SybedorTextUtils.onlyDigitFromString(contentText);
                hasToShowInvalidView = !SybedorTextUtils.isValidCNPJ(cnpj);
                break;
            case TYPE_CURRENCY:
                // A zero amount (only zero digits) is invalid
                hasToShowInvalidView = (contentText.length() == 0) ||
                        SybedorTextUtils.onlyDigitFromString(contentText).matches("0*");
                break;
            default:
                // Do nothing
        }

        // A custom mask overrides the type result. Each '#' becomes \d and the whole text must
        // match, so "##-##" accepts "12-34". Empty text passes, so a masked field may stay blank.
        if (SybedorTextUtils.isMaskValid(mFieldValidateMask)) {
            String mask = mFieldValidateMask.replace("#", "\\d");
            hasToShowInvalidView = contentText.length() > 0 && !contentText.matches(mask);
        }

        isTextValid = !hasToShowInvalidView;

        // Calling the method to set visibilities
        toggleIsInvalidView(hasToShowInvalidView);
    }

    /**
     * This method is responsible to call all modify views and methods when when in an invalid
     * state and in a valid state.
     *
     * @param hasToShowInvalidView if true, it means that the error threshold was found
     */
    private void toggleIsInvalidView(boolean hasToShowInvalidView) {
        // The tint applies at once, but the icon change is posted and follows in order.
        if (hasToShowInvalidView) {

            // Tint background
            tintBackgroundBorderColor(mFieldValidateColor);

            showIsInvalidView();
        } else {

            // Tint background
            tintBackgroundBorderColor(mFieldValidateNormalColor);

            hideIsInvalidView();
        }
    }

    private void showIsInvalidView() {
        // Posted so the field is laid out and wrapped before createMessageView measures it and
        // adds to mLukeSkywalker.
        post(new Runnable() {
            @Override
            public void run() {
                if (mValidateMessageView == null) {
                    createMessageView();
                }

                mValidateMessageView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void hideIsInvalidView() {
        post(new Runnable() {
            @Override
            public void run() {
                // Created even when valid, so the icon already exists and is only hidden.
                if (mValidateMessageView == null) {
                    createMessageView();
                }

                mValidateMessageView.setVisibility(GONE);
            }
        });
    }

    /**
     * Builds a square icon button as tall as the visible part of the field and pins it to the
     * field's right edge inside the wrapper.
     */
    private void createMessageView() {
        // Get local visible rect of the EditText
        Rect contentRect = new Rect();
        getLocalVisibleRect(contentRect);

        mValidateMessageView = new ImageButton(getContext());

        // A field 120 px tall gives a 120×120 button. With 25 px padding per side, 70 px remain
        // for the icon.
        int size = contentRect.height();
        mValidateMessageView.setLayoutParams(new ViewGroup.LayoutParams(size, size));
        mValidateMessageView.setImageResource(mFieldValidateIcon);
        mValidateMessageView.setColorFilter(mFieldValidateColor);
        mValidateMessageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        mValidateMessageView.setPadding(DEFAULT_PADDING, DEFAULT_PADDING, DEFAULT_PADDING, DEFAULT_PADDING);

        mValidateMessageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Built on the first tap and reused afterwards. The message and colour are read
                // only here.
                if (mPopupWindow == null) {
                    // initialize a pop up window type
                    LayoutInflater layoutInflater
                            = (LayoutInflater) getContext()
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    View popupView = layoutInflater.inflate(R.layout.item_menu_validated, null);
                    mPopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // Outside touches dismiss the popup. Focusable, it takes that touch, so a tap
                    // on the icon that closes it does not open it again. The dismiss listener
                    // resets isPopVisible so the next tap shows it again.
                    mPopupWindow.setOutsideTouchable(true);
                    mPopupWindow.setFocusable(true);
                    mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            isPopVisible = false;
                        }
                    });

                    TextView textValidated = popupView.findViewById(R.id.textValidated);
                    textValidated.setText(mFieldValidateMessage);

                    View wrapperValidated = popupView.findViewById(R.id.wrapperValidated);
                    wrapperValidated.setBackgroundColor(mFieldValidateColor);
                }

                // A second tap on the icon closes the open popup.
                if (isPopVisible) {
                    mPopupWindow.dismiss();
                    return;
                }
                mPopupWindow.showAsDropDown(mValidateMessageView);
                isPopVisible = true;
            }
        });

        // Resolve the selectableItemBackground attribute from the theme
        TypedValue typedValue = new TypedValue();
        getContext().getTheme()
                .resolveAttribute(
                        R.attr.selectableItemBackground,
                        typedValue,
                        true
                );

        // Setting a transparent background with an effect when touched
        mValidateMessageView.setBackgroundResource(typedValue.resourceId);

        // Add the MessageView to the RelativeLayout
        mLukeSkywalker.addView(mValidateMessageView);
        mValidateMessageView.invalidate();

        // Creating a position like I'm position inside the RelativeLayout.
        Rect fromRect = new Rect();
        getDrawingRect(fromRect);
        mLukeSkywalker.offsetDescendantRectToMyCoords(this, fromRect);

        // Set the custom view position
        mValidateMessageView.setY(fromRect.top - mLukeSkywalker.getPaddingTop());
        // Right-aligned: a 600 px wide field with a 120 px icon places it at x = 480.
        mValidateMessageView.setX(getMeasuredWidth() - size);
        mValidateMessageView.invalidate();
    }

    /**
     * Tint the background with the correct color
     */
    private void tintBackgroundBorderColor(@ColorInt int color) {
        Drawable background = getBackground();
        if (background != null) {
            // Mutated so fields that share a drawable resource are tinted one by one.
            background = background.mutate();
            // Only these three drawable types are tinted. Any other background keeps its colour.
            if (background instanceof ShapeDrawable) {
                ShapeDrawable backgroundShape = (ShapeDrawable) background;
                backgroundShape.getPaint().setColor(color);
            } else if (background instanceof GradientDrawable) {
                GradientDrawable gradientBackground = (GradientDrawable) background;
                gradientBackground.setStroke(getResources().getDimensionPixelSize(R.dimen.just_one_dp), color);
            } else if (background instanceof ColorDrawable) {
                ((ColorDrawable) background).setColor(color);
            }
        }
    }

    /**
     * Check if the EditText is valid. It means that, if it's on error state, it will return false.
     * If it's on success state, it will return true.
     *
     * @return true if valid
     */
    public boolean isFieldValid() {
        // This method will update the value on 'isTextValid' property
        mValidatingWatcher.onTextChanged("", 0, 0, 0);

        // Forces a fresh validation, including the view update, so the result matches the current
        // text even without a change event.
        return isTextValid;
    }

    /**
     * setText inside onTextChanged re-enters this listener. isUpdating makes that nested call only
     * record the unmasked text in old.
     */
    public class MaskEditTextChangedListener implements TextWatcher {
        private boolean isUpdating;
        private String mMask;
        private String old = "";
        private EditText mEditText;
        private Set<String> symbolMask = new HashSet<>();

        MaskEditTextChangedListener(String mask, EditText editText) {
            this.mMask = mask;
            this.mEditText = editText;
            initSymbolMask();
        }

        private void initSymbolMask() {
            for (int i = 0; i < mMask.length(); i++) {
                char ch = mMask.charAt(i);
                if (ch != '#') {
                    symbolMask.add(String.valueOf(ch));
                }
            }
        }


        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String str = SybedorTextUtils.unmask(s.toString(), symbolMask);
            String mascara = "";

            if (isUpdating) {
                old = str;
                isUpdating = false;
                return;
            }

            // Re-masks only when digits were added. On deletion the text is kept as typed so
            // literals are not re-inserted.
            if (str.length() > old.length()) {
                mascara = SybedorTextUtils.mask(mMask, str);
            } else {
                mascara = s.toString();
            }

            isUpdating = true;
            mEditText.setText(mascara);
            // The cursor always moves to the end after a rewrite.
            mEditText.setSelection(mascara.length());
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    public class MoneyTextWatcher implements TextWatcher {

        private final WeakReference<EditText> editTextWeakReference;

        MoneyTextWatcher(@NonNull EditText editText) {
            editTextWeakReference = new WeakReference<>(editText);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            EditText editText = editTextWeakReference.get();
            if (editText == null) return;
            String s = editable.toString();
            // Removed while rewriting so setText does not re-enter, and re-added on both exits,
            // including the empty one.
            editText.removeTextChangedListener(this);
            // Only the digits and a sign are kept, read as cents: "$12.34" or "R$ 12,34" becomes
            // "1234", whatever the default locale's symbol and separators.
            String cleanString = s.replaceAll("[^\\d-]", "");
            // Leave a cleared field empty
            if (cleanString.isEmpty()) {
                editText.addTextChangedListener(this);
                return;
            }
            // Scale 2 is set before the floor division, so 1234.00 / 100 gives 12.34.
            BigDecimal parsed = new BigDecimal(cleanString)
                    .setScale(2, BigDecimal.ROUND_FLOOR)
                    .divide(new BigDecimal(100), BigDecimal.ROUND_FLOOR);
            String formatted = NumberFormat.getCurrencyInstance().format(parsed);
            editText.setText(formatted);
            editText.setSelection(formatted.length());
            editText.addTextChangedListener(this);
        }

    }
}
