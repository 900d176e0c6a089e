/*
 * Takes the recognised text and the picture path from intent extras. A save shows a toast and
 * stops when the name is empty. Otherwise it writes the file, and only if the write succeeds does
 * it broadcast and finish; a failed write shows a toast and keeps the screen open.
 */
package com.example.jianghe.DeepOCR;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Shows the recognised text and its picture. Saving under the typed name writes the text to
 * NAME.txt in the external files directory, refreshes the file list and closes ImageActivity.
 */
public class resultActivity extends FragmentActivity implements View.OnClickListener {
    /**
     * Kept from the intent, so onClick saves the text that was received rather than reading it
     * back from the view.
     */
    private String _text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);
        _text = getIntent().getStringExtra("text");
        ((TextView) findViewById(R.id.result_text)).setText(_text);
        ImageView imageView = findViewById(R.id.result_img);
        // decodeFile gives null for a missing or unreadable path, which leaves the image view
        // empty.
        imageView.setImageBitmap(BitmapFactory.decodeFile(getIntent().getStringExtra("path")));
        findViewById(R.id.id_save).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        String name = ((EditText) findViewById(R.id.result_name)).getText().toString();
        // Without this check, an empty name would be saved as a file named ".txt".
        if (name.length() == 0) {
            Toast.makeText(this, "文件名不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            FileFragment.writeExternal(this, name + ".txt", _text);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "保存失败", Toast.LENGTH_SHORT).show();
            return;
        }
        // 刷新文件列表并关闭ImageActivity
        sendBroadcast(new Intent("update_file"));
        sendBroadcast(new Intent("exit"));
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Lets ImageActivity's buttons work again however this screen closes.
        ImageActivity.click_btn_enable = true;
    }
}
