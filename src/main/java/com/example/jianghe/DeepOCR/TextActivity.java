/*
 * Displays a saved text file and, when closed, re-enables the taps that launch such screens.
 */
package com.example.jianghe.DeepOCR;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import java.io.IOException;

/**
 * Shows the text of the file named by the "name" extra in the external files directory.
 */
public class TextActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text);
        TextView textView = findViewById(R.id.text_view);
        try {
            // If reading fails, only a stack trace is printed and the text view keeps what the
            // layout gives it.
            textView.setText(FileFragment.readExternal(this, getIntent().getStringExtra("name")));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // FileFragment cleared this to block a second launch.
        MainActivity.click_album_enable = true;
    }
}
