/*
 * Robolectric tests for ValidatedEditText inside a ValidatedLinearLayout built in code. Each field
 * is made from an attribute set as a layout would give it and added to the form. It is only
 * checked after setContentView and a looper idle, since the field's setup runs as a posted task
 * that wraps it in a RelativeLayout holding the field and, at index 1, its icon. Tests then set
 * text and idle again before reading validity, border tint, icon visibility, the popup or the
 * masked text.
 */
package br.com.sybedor.formvalidation.views;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.AttributeSetBuilder;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;

import br.com.sybedor.formvalidation.R;
import br.com.sybedor.formvalidation.example.ExampleActivity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ValidatedEditTextTest {

    private Activity activity;
    private ValidatedLinearLayout form;

    @Before
    public void setUp() {
        // The example activity only supplies a context with the library's resources and a window;
        // the form under test replaces its content in show.
        activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        form = new ValidatedLinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
    }

    /** Adds a field made from attributes as a layout gives them: name, value, name, value... */
    private ValidatedEditText addField(ViewGroup parent, String... attributes) {
        AttributeSetBuilder builder = Robolectric.buildAttributeSet();
        for (int i = 0; i < attributes.length; i += 2) {
            // Attribute names are turned into the library's attr ids, so the pairs read like the
            // XML items, such as field_type and non_empty_text.
            builder.addAttribute(activity.getResources().getIdentifier(attributes[i], "attr",
                    activity.getPackageName()), attributes[i + 1]);
        }
        ValidatedEditText field = new ValidatedEditText(activity, builder.build());
        parent.addView(field);
        return field;
    }

    /** A field of each case's type, the type first in each case. */
    private ValidatedEditText[] addFields(String[][] cases) {
        ValidatedEditText[] fields = new ValidatedEditText[cases.length];
        for (int i = 0; i < cases.length; i++) {
            // Only the type is read here; the other entries of each case are texts for the test.
            fields[i] = addField(form, "field_type", cases[i][0]);
        }
        return fields;
    }

    private void show(View content) {
        activity.setContentView(content);
        shadowOf(getMainLooper()).idle();
    }

    private void type(ValidatedEditText field, String text) {
        field.setText(text);
        shadowOf(getMainLooper()).idle();
    }

    private View icon(ValidatedEditText field) {
        return ((ViewGroup) field.getParent()).getChildAt(1);
    }

    @Test
    public void wrapsItselfInARelativeLayoutAtItsIndexWithItsMargins() {
        // The TextView puts the field at index 1, and the row nests a second field between two
        // siblings inside a plain LinearLayout.
        form.addView(new TextView(activity));
        ValidatedEditText field = addField(form, "field_type", "non_empty_text");
        ((LinearLayout.LayoutParams) field.getLayoutParams()).setMargins(1, 2, 3, 4);
        LinearLayout row = new LinearLayout(activity);
        row.addView(new TextView(activity));
        ValidatedEditText nested = addField(row, "field_type", "non_empty_text");
        row.addView(new TextView(activity));
        form.addView(row);

        show(form);

        View wrapper = form.getChildAt(1);
        assertTrue(wrapper instanceof RelativeLayout);
        assertSame(wrapper, field.getParent());
        ViewGroup.MarginLayoutParams moved = (ViewGroup.MarginLayoutParams) wrapper.getLayoutParams();
        ViewGroup.MarginLayoutParams own = (ViewGroup.MarginLayoutParams) field.getLayoutParams();
        // The field's margins move to the wrapper and the field's own are zeroed, so the field
        // keeps its place on screen.
        assertEquals("1 2 3 4 / 0 0 0 0", moved.leftMargin + " " + moved.topMargin + " " + moved.rightMargin
                + " " + moved.bottomMargin + " / " + own.leftMargin + " " + own.topMargin + " "
                + own.rightMargin + " " + own.bottomMargin);

        // The wrapper takes the field's slot, so the row keeps three children, and the nested
        // field still gets a working icon.
        assertEquals(3, row.getChildCount());
        assertTrue(row.getChildAt(1) instanceof RelativeLayout);
        assertSame(row.getChildAt(1), nested.getParent());
        type(nested, "");
        assertEquals(View.VISIBLE, icon(nested).getVisibility());
    }

    @Test
    public void withoutValidatedLinearLayoutThePostedTaskThrows() {
        FrameLayout frame = new FrameLayout(activity);
        addField(frame, "field_type", "non_empty_text");
        activity.setContentView(frame);

        // Setting the content does not fail; the posted setup fails once the looper runs, because
        // the parent is not a ValidatedLinearLayout.
        NullPointerException thrown = assertThrows(NullPointerException.class,
                () -> shadowOf(getMainLooper()).idle());
        assertEquals("The parent of this EditText must be a "
                + "br.com.sybedor.formvalidation.views.ValidatedLinearLayout", thrown.getMessage());
    }

    @Test
    public void tintsTheBorderAndShowsTheIconWhileInvalid() {
        ValidatedEditText field = addField(form, "field_type", "non_empty_text",
                "field_validate_color", "#FF0000FF");
        // A GradientDrawable lets the test read the stroke color that the field tints.
        GradientDrawable border = new GradientDrawable();
        field.setBackground(border);
        show(form);

        type(field, "");
        assertEquals(0xFF0000FF, shadowOf(border).getStrokeColor());
        assertEquals(View.VISIBLE, icon(field).getVisibility());

        type(field, "Ana");
        // A valid value puts the stroke back to moreSoftGray and hides the icon.
        assertEquals(ContextCompat.getColor(activity, R.color.moreSoftGray), shadowOf(border).getStrokeColor());
        assertEquals(View.GONE, icon(field).getVisibility());
    }

    @Test
    public void aTapOnTheIconTogglesThePopupWithTheMessage() {
        ValidatedEditText field = addField(form, "field_type", "email",
                "field_validate_message", "Type a valid e-mail", "field_validate_color", "#FF00AA00");
        show(form);
        type(field, "ana@");

        icon(field).performClick();
        // Robolectric keeps the latest popup on the application shadow.
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        View content = popup.getContentView();
        assertEquals("Type a valid e-mail", ((TextView) content.findViewById(R.id.textValidated)).getText().toString());
        // The message and the validate color both reach the popup's layout, the color as its
        // background.
        assertEquals(0xFF00AA00, ((ColorDrawable) content.findViewById(R.id.wrapperValidated).getBackground()).getColor());

        icon(field).performClick();
        assertFalse(popup.isShowing());
    }

    @Test
    public void validatesByFieldType() {
        // Each case is a type, a text that must fail and a text that must pass; the CNPJ pair
        // differs only in the last digit, whose weighted sum over 1122233300018 is 120, rest 10,
        // so the check digit is 11 - 10 = 1.
        String[][] cases = {
                {"non_empty_text", "  ", "Ana"},
                {"password", "12345", "123456"},
                {"email", "ana@mail", "ana@mail.com"},
                {"phone_number", "119876543", "1198765432"},
                {"phone_number", "119876543", "11987654321"},
                {"credit_card_number", "12345678901", "123456789012"},
                {"credit_card_month", "1", "12"},
                {"credit_card_year", "6", "26"},
                {"credit_card_cvv", "12", "123"},
                {"cep", "0131010", "01310100"},
                {"cpf", "12345678900", "12345678909"},
                {"born_date", "3112199", "31121999"},
                {"cnpj", "11222333000182", "11222333000181"},
                {"currency", "0", "1234"},
        };
        ValidatedEditText[] fields = addFields(cases);
        show(form);

        for (int i = 0; i < cases.length; i++) {
            type(fields[i], cases[i][1]);
            assertFalse(cases[i][0] + " " + cases[i][1], fields[i].isFieldValid());
            // Emptied between the two texts so each is typed into a blank field.
            type(fields[i], "");
            type(fields[i], cases[i][2]);
            assertTrue(cases[i][0] + " " + cases[i][2], fields[i].isFieldValid());
        }
    }

    @Test
    public void passwordConfirmationWithoutItsLinkThrows() {
        ValidatedEditText confirmation = addField(form, "field_type", "password_confirmation");
        show(form);

        // A password_confirmation field without field_validate_password fails only when its
        // validity is asked, not when shown.
        NullPointerException thrown = assertThrows(NullPointerException.class, confirmation::isFieldValid);
        assertEquals("You must provide a linked EditText to compare both password by setting the item"
                + " field_validate_password on XML!", thrown.getMessage());
    }

    @Test
    public void masksWhatIsTyped() {
        String[][] cases = {
                {"cpf", "12345678909", "123.456.789-09"},
                {"cnpj", "11222333000181", "11.222.333/0001-81"},
                {"phone_number", "11987654321", "(11)98765-4321"},
                {"born_date", "31121999", "31/12/1999"},
                {"cep", "01310100", "01310-100"},
        };
        ValidatedEditText[] fields = addFields(cases);
        ValidatedEditText currency = addField(form, "field_type", "currency");
        // The custom field has only a mask attribute and no field_type.
        ValidatedEditText custom = addField(form, "field_validate_mask", "##-##");
        show(form);

        for (int i = 0; i < cases.length; i++) {
            type(fields[i], cases[i][1]);
            assertEquals(cases[i][2], fields[i].getText().toString());
        }
        type(currency, "1234");
        // Typed digits are read as cents, so 1234 shows as 12.34 in the default locale's currency
        // format.
        assertEquals(NumberFormat.getCurrencyInstance().format(new BigDecimal("12.34")), currency.getText().toString());
        Locale.setDefault(new Locale("pt", "BR"));
        type(currency, "1234");
        // After the locale changes, an appended digit shifts into the cents: 12.34 followed by 5
        // becomes 123.45.
        currency.append("5");
        assertEquals(NumberFormat.getCurrencyInstance().format(new BigDecimal("123.45")), currency.getText().toString());
        type(custom, "1234");
        assertEquals("12-34", custom.getText().toString());
        // The custom mask fills its two slot pairs around the dash, and the full pattern is valid.
        assertTrue(custom.isFieldValid());
    }
}
