/*
 * Adapts a list of FileItem objects to rows inflated from the layout passed to the constructor,
 * filling the icon and the name. The row height from setHeight is applied only when a row is first
 * inflated, so it must be set before the list draws. Each bind attaches a fresh button listener
 * that forwards the row's position to the registered action listener.
 */
package com.example.jianghe.DeepOCR;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * List rows for files: an icon, a name and a per-row button that reports its position to the
 * action listener.
 */
public class FileAdapter extends ArrayAdapter<FileItem> {
    /**
     * This is the layout resource inflated for every row.
     */
    private int _id;
    /**
     * The height is in pixels and stays 0 until setHeight is called. It is truncated to int when
     * applied.
     */
    private float item_height;
    public FileAdapter(Context _context, int res, List<FileItem> list) {
        super(_context, res, list);
        _id = res;
    }
    public void setHeight(float h) {
        item_height = h;
    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        FileItem item = getItem(position);
        View view;
        if (convertView == null) {
            view = LayoutInflater.from(getContext()).inflate(_id, parent, false);
            // Recycled rows keep the height they were given when inflated.
            AbsListView.LayoutParams listParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(item_height));
            view.setLayoutParams(listParams);

        } else {
            view = convertView;
        }
        ImageView imageView = view.findViewById(R.id.file_image);
        TextView textView = view.findViewById(R.id.file_name);
        Button action_button = view.findViewById(R.id.item_btn);
        imageView.setImageResource(item.getImageID());
        textView.setText(item.getName());
        // A new listener replaces the old one on every bind, so a recycled row's button reports
        // the position it currently shows, not the one it was inflated for.
        action_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener must already be set through setOnItemActionClickListener.
                mOnItemActionListener.onActionClick(position);
            }
        });
        return view;
    }
    private FileAdapter.onItemActionListener mOnItemActionListener;
    public void setOnItemActionClickListener(onItemActionListener mOnItemActionListener) {
        this.mOnItemActionListener = mOnItemActionListener;
    }
    /**
     * The callback receives the adapter position of the row whose button was pressed.
     */
    public interface onItemActionListener {
        void onActionClick(int i);
    }
}
