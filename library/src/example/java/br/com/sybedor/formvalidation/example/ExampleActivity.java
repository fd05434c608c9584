/*
 * Shows the example form from its layout and gives the send button a click listener that pops a
 * short form-sent toast, which the Robolectric tests look for to tell whether a click got through.
 */
package br.com.sybedor.formvalidation.example;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import br.com.sybedor.formvalidation.R;

/**
 * Example form: the button's listener runs only when every visible field is valid.
 */
public class ExampleActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_example);

        findViewById(R.id.sendButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(ExampleActivity.this, R.string.form_sent, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
