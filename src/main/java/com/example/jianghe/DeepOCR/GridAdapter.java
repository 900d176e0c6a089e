/*
 * Binds each GridItem to a cell inflated from the layout resource passed in, and reuses
 * convertView when the grid hands one back.
 */
package com.example.jianghe.DeepOCR;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Grid cells for photos: the decoded thumbnail over the file name.
 */
public class GridAdapter extends ArrayAdapter<GridItem> {
    /**
     * Layout resource for a cell. It is also passed to ArrayAdapter, but getView is overridden, so
     * it is inflated here.
     */
    private int _id;
    public GridAdapter(Context _context, int res, List<GridItem> list) {
        super(_context, res, list);
        _id = res;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GridItem item = getItem(position);
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(_id, parent, false);
        }
        // Both views are set on every call, so a recycled cell never keeps the previous item's
        // picture or name.
        ImageView imageView = view.findViewById(R.id.grid_image);
        TextView textView = view.findViewById(R.id.grid_name);
        imageView.setImageBitmap(item.getBitmap());
        textView.setText(item.getName());
        return view;
    }
}
