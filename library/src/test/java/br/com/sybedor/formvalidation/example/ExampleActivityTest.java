/*
 * Robolectric tests that drive the example form as a user would: text is set on the
 * ValidatedEditText fields and the send button is clicked, with the main looper idled after each
 * step so posted work has run before any check. A click counts as passed when the form-sent toast
 * shows, and invalid fields are seen through the icon that sits next to each field in its wrapper.
 */
package br.com.sybedor.formvalidation.example;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import br.com.sybedor.formvalidation.R;
import br.com.sybedor.formvalidation.views.ValidatedEditText;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExampleActivityTest {

    private ExampleActivity activity;

    private ValidatedEditText field(int id) {
        return activity.findViewById(id);
    }

    private void type(int id, String text) {
        field(id).setText(text);
        shadowOf(getMainLooper()).idle();
    }

    private void clickSend() {
        activity.findViewById(R.id.sendButton).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Sets each field's valid text except for the ids given, so a test can leave chosen fields
     * empty; ids and texts are matched by position, and 12345678909 passes the CPF check digits 0
     * and 9.
     */
    private void fillAllBut(Integer... skippedIds) {
        int[] ids = {R.id.name, R.id.email, R.id.cpf, R.id.phone, R.id.password, R.id.passwordConfirmation};
        String[] texts = {"Ana", "ana@mail.com", "12345678909", "11987654321", "secret1", "secret1"};
        for (int i = 0; i < ids.length; i++) {
            if (!Arrays.asList(skippedIds).contains(ids[i]))
                type(ids[i], texts[i]);
        }
    }

    private View icon(int id) {
        // Child 1 of the layout wrapping a field is its warning icon.
        return ((ViewGroup) field(id).getParent()).getChildAt(1);
    }

    @Test
    public void theButtonPassesTheClickOnOnlyWhenEveryFieldIsValid() {
        activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        fillAllBut(R.id.name, R.id.email);

        clickSend();
        // No toast at all means the listener never ran.
        assertNull(ShadowToast.getLatestToast());
        assertEquals(View.VISIBLE, icon(R.id.name).getVisibility());
        assertEquals(View.VISIBLE, icon(R.id.email).getVisibility());
        assertEquals(View.GONE, icon(R.id.cpf).getVisibility());
        // The fields share the border resource, yet the valid one keeps its own tint
        assertNotSame(field(R.id.name).getBackground().getConstantState(),
                field(R.id.cpf).getBackground().getConstantState());

        type(R.id.name, "Ana");
        type(R.id.email, "ana@mail.com");
        clickSend();
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.form_sent)));
    }

    @Test
    public void aFieldGoneBeforeTheFormIsAttachedDoesNotBlockTheClick() {
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).create();
        activity = controller.get();
        // Hidden after create but before start, resume and visible, so the field is already gone
        // before the form is attached to the window.
        field(R.id.cpf).setVisibility(View.GONE);
        controller.start().resume().visible();
        shadowOf(getMainLooper()).idle();
        fillAllBut(R.id.cpf);

        clickSend();
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.form_sent)));
    }

    @Test
    public void theConfirmationIsComparedWithThePasswordAsItIsNow() {
        activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        type(R.id.password, "secret1");
        type(R.id.passwordConfirmation, "secret1");
        assertTrue(field(R.id.passwordConfirmation).isFieldValid());

        type(R.id.password, "secret2");
        // The confirmation went invalid without being typed into again, so it reads the password
        // field's current text each time.
        assertFalse(field(R.id.passwordConfirmation).isFieldValid());
    }
}
