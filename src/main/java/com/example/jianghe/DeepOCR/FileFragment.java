/*
 * Lists the ordinary files in the app's external files directory and offers actions on them. Two
 * camera scratch files are left out of the list. The list is filled only once the list view has a
 * nonzero height: a pre-draw listener records the height and posts a message, and the handler
 * builds the adapter with rows one sixth of that height. Tapping a .txt row opens TextActivity
 * with the file name. A row's button reads the file and opens a dialog for delete, two
 * package-targeted shares, or mail. init_flag survives view recreation, so later onCreateView
 * calls rebind the existing adapter. updateFiles rescans the directory and rebuilds the adapter.
 */
package com.example.jianghe.DeepOCR;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class FileFragment extends Fragment {
    /**
     * Click positions index straight into this list, so it must be the same list the adapter
     * holds; updateFiles replaces both together.
     */
    private List<FileItem> file_item_list = new ArrayList<FileItem>();
    /**
     * This stays false until the first nonzero height is measured. After that, onCreateView
     * rebinds instead of rescanning.
     */
    boolean init_flag = false;
    /**
     * This holds the measured height in pixels; for example, 1200 gives rows 200 tall.
     */
    private int _listview_height = 0;
    private FileAdapter _adapter = null;
    private Context _ctx;
    private ListView _listview;

    /**
     * The no-argument Handler binds to the creating thread's Looper. Posting a message moves
     * installAdapter out of the onPreDraw callback and runs it afterwards.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.d("file:", "recieve list view height:" + _listview_height);
            installAdapter();
        }
    };
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The context is kept for the casts to Activity. It is null after detach, so initData,
        // installAdapter and the click handlers must run while attached.
        _ctx = context;
    }
    @Override
    public void onDetach() {
        super.onDetach();
        _ctx = null;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.tab3, container,false);
        if (init_flag == false) {
            Log.d("file:", "init_flag is false");
        } else {
            Log.d("file:", "init_flag is true");
        }
        _listview = view.findViewById(R.id.list_view);
        // The directory is scanned only on first creation; a recreated view reuses file_item_list.
        if (init_flag == false) {
            initData();
        }
        if (init_flag == false) {
            _listview= view.findViewById(R.id.list_view);
            // The listener stays registered and fires before every draw, but only the first
            // nonzero height triggers installation because init_flag flips. Returning true lets
            // the draw go ahead.
            _listview.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            _listview_height = _listview.getHeight();
                            if (_listview_height != 0 && init_flag == false) {
                                Log.d("file:", "send list view height:" + _listview_height);
                                init_flag = true;
                                Message msg = Message.obtain();
                                handler.sendMessage(msg);
                            }
                            return true;
                        }
                    });
        } else {
            // Rebinding assumes _adapter is already non-null, which holds because init_flag turns
            // true only as the first install is posted.
            bindAdapter();
        }
        TextView text = view.findViewById(R.id.top_title);
        text.setText("文件");
        return view;
    }
    /**
     * Dropping _adapter is required because installAdapter does nothing while one exists. The new
     * adapter reuses the last measured height.
     */
    public void updateFiles() {
        Log.d("update", "call updateFiles");
        file_item_list = new ArrayList<>();
        initData();
        _adapter = null;
        installAdapter();
    }
    private void installAdapter() {
        if (_adapter == null) {
            Log.d("file:", "_adapter is null");
            Activity m_activity = (Activity)_ctx;
            _adapter = new FileAdapter(m_activity, R.layout.list_item, file_item_list);
            // Integer division happens before the float conversion, so a height of 1000 gives rows
            // of 166.
            _adapter.setHeight(_listview_height / 6);
            bindAdapter();
        }
    }
    private void bindAdapter() {
        _listview.setAdapter(_adapter);
        _listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id){
                // The shared flag gates opening: it is cleared before TextActivity starts, and
                // later taps do nothing until something sets it true again.
                if (MainActivity.click_album_enable) {
                    Activity m_activity = (Activity) _ctx;
                    FileItem item = file_item_list.get(position);
                    Intent intent = new Intent(m_activity, TextActivity.class);
                    String fileName = item.getName();
                    Log.d("file:", "onItemClick: " + fileName);
                    // The suffix is whatever follows the last dot, so "a.b.txt" gives "txt". A
                    // name without a dot yields the whole name because lastIndexOf returns -1. The
                    // match is case-sensitive, so "TXT" does not open.
                    String suffix = fileName.substring(fileName.lastIndexOf(".") + 1);
                    Log.d("file:", "onItemClick: " + fileName + ",suffix is " + suffix);
                    if (suffix.equals("txt")) {
                        MainActivity.click_album_enable = false;
                        intent.putExtra("name", fileName);
                        startActivity(intent);
                    } else if (suffix.equals("jpeg") || suffix.equals("jpg") || suffix.equals("png")) {

                    } else if (suffix.equals("bmp")) {

                    }
                }
            }
        });
        // The row button reads the file's text first, then opens the action dialog.
        _adapter.setOnItemActionClickListener(new FileAdapter.onItemActionListener() {
            @Override
            public void onActionClick(int i) {
                Log.d("click", "onActionClick: ");
                String fileName = file_item_list.get(i).getName();
                Activity m_activity = (Activity) _ctx;
                try {
                    // The name is resolved against the same directory that initData scans. If the
                    // read throws, the path field keeps the previous selection and no dialog
                    // opens.
                    _select_file_content = readExternal(m_activity.getApplicationContext(), fileName);
                    _select_file_path = file_item_list.get(i).getPath();
                    proc_select_file();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }
    /**
     * These fields pass the selection to the dialog buttons: mail uses the content, while delete
     * and both shares use the path.
     */
    private String  _select_file_content;
    private String  _select_file_path;
    /**
     * The dialog is kept in a field so each button can dismiss it before starting its follow-up
     * action.
     */
    private AlertDialog _alertDialog;
    private void proc_select_file() {
        Activity m_activity = (Activity)_ctx;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(m_activity);
        View view = LayoutInflater.from(m_activity).inflate(R.layout.edit_select_file_dialog, null);
        alertDialogBuilder.setView(view);
        Button dialog_delete_btn = view.findViewById(R.id.dialog_delete);
        dialog_delete_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("click", "onClick: 1");
                _alertDialog.dismiss();
                Activity m_activity = (Activity)_ctx;
                AlertDialog.Builder dialog_delete_builder = new AlertDialog.Builder(m_activity);
                dialog_delete_builder.setTitle("");
                dialog_delete_builder.setMessage("请问是否删除文件?");
                // Confirming deletes the file if it exists, then rescans whatever the delete
                // returned, so the list reflects the disk.
                dialog_delete_builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        File file = new File(_select_file_path);
                        if (file.exists()) {
                            file.delete();
                        }
                        updateFiles();
                    }
                });
                dialog_delete_builder.setNegativeButton("关闭", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
                dialog_delete_builder.show();
            }
        });
        Button dialog_share_btn = view.findViewById(R.id.dialog_share);
        dialog_share_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("click", "onClick: 2");
                _alertDialog.dismiss();
                Intent intent = null;
                Activity m_activity = (Activity)_ctx;
                File file = new File(_select_file_path);
                Uri uri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                {
                    uri = FileProvider.getUriForFile(m_activity,"com.example.jianghe.DeepOCR.provider",file);
                } else
                {
                    uri = Uri.fromFile(file);
                }
                intent = new Intent();
                // The share is restricted to one fixed package and sends the file itself as a
                // stream typed text/plain.
                intent.setPackage("com.tencent.mobileqq");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, "分享识别文字");
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                Intent chooser = Intent.createChooser(intent, "分享识别文字");
                startActivity(chooser);
            }
        });
        Button dialog_tr_btn = view.findViewById(R.id.dialog_tr);
        dialog_tr_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("click", "onClick: 3");
                _alertDialog.dismiss();

                File file = new File(_select_file_path);
                Uri uri;
                Activity m_activity = (Activity)_ctx;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                {
                    uri = FileProvider.getUriForFile(m_activity,"com.example.jianghe.DeepOCR.provider",file);
                } else
                {
                    uri = Uri.fromFile(file);
                }
                Intent intent = new Intent();
                // This is the same file share, aimed at a different fixed package.
                intent.setPackage("com.tencent.mm");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, "分享识别文字");
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                Intent chooser = Intent.createChooser(intent, "分享识别文字");
                startActivity(chooser);
            }
        });
        Button dialog_mail_btn = view.findViewById(R.id.dialog_mail);
        dialog_mail_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("click", "onClick: 4");
                _alertDialog.dismiss();
                // Mail sends the text read when the button was pressed as the body, not the file.
                // The message/rfc822 type steers the chooser toward mail apps.
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("message/rfc822");
                intent.putExtra(Intent.EXTRA_SUBJECT, "分享识别文字");
                intent.putExtra(Intent.EXTRA_TEXT, _select_file_content);
                Intent chooser = Intent.createChooser(intent, "分享识别文字");
                startActivity(chooser);
            }
        });
        // show() builds and displays the dialog, and the result is stored for the button listeners
        // to dismiss.
        _alertDialog = alertDialogBuilder.show();

    }
    /**
     * This appends without clearing, so callers must start from an empty list (updateFiles does)
     * or rows repeat. Directories are skipped.
     */
    public void initData() {

        Activity m_activity = (Activity)_ctx;
        String file_path = m_activity.getApplicationContext().getExternalFilesDir("").getAbsolutePath();

        File root = new File(file_path);


        File[] filesAll = root.listFiles();
        for (int i = 0;i < filesAll.length;i++)
        {
            if (!filesAll[i].isDirectory())
            {
                String fileName = filesAll[i].getName();
                String _path = filesAll[i].getPath();
                if (!fileName.equals("_tmp_camera.jpeg") && !fileName.equals("_ocr_camera.jpeg"))
                {
                    FileItem _item = new FileItem(fileName, _path, R.drawable.file_icon);
                    file_item_list.add(_item);
                    Log.d("update", _path);
                }
            }
        }

    }
    /**
     * The text is encoded with the platform default charset and replaces any existing file of that
     * name. When storage is not mounted, it only logs.
     */
    public static void writeExternal(Context ctx,String fileName,String msg) throws IOException{
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            String fullName = ctx.getExternalFilesDir("").getAbsolutePath()+ File.separator+fileName;
            Log.d("file", "writeExternal: "+fullName);
            FileOutputStream fout = new FileOutputStream(fullName);
            byte [] bytes = msg.getBytes();
            fout.write(bytes);
            fout.close();
        }
        else
        {
            Log.d("file", "No SD Card ");
        }
    }
    /**
     * Reads in 1024-character chunks. Returns an empty string when storage is not mounted, and an empty
     * file also gives "".
     */
    public static String  readExternal(Context ctx,String fileName) throws IOException{
        StringBuilder sb = new StringBuilder("");
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            String fullName = ctx.getExternalFilesDir("").getAbsolutePath()+ File.separator+fileName;
            // The reader uses the platform default charset, matching the getBytes call in
            // writeExternal.
            InputStreamReader fin = new InputStreamReader(new FileInputStream(fullName));
            int length = 1024;
            char [] chars = new char[length];
            length = fin.read(chars);
            // read returns -1 at end of stream, which ends the loop.
            while(length > 0)
            {
                String str = new String(chars,0,length);
                sb.append(str);
                length = fin.read(chars);
            }
            fin.close();
        }
        return sb.toString();
    }
}
