/*
 * Turns the array of explicit share intents into grid cells that show each target's icon and
 * label. A recycled view is reused when one is given. The icon and label are looked up through
 * LLSharingActivity.instance's PackageManager, so that instance must be set while the grid is
 * drawn.
 */
package com.beldavel.LLSharingManager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class LLSharingGridAdapter extends BaseAdapter {
    private Context context;
    private Intent[] intents;

    public LLSharingGridAdapter(Context context, Intent[] intents) {
        this.context = context;

        this.intents = intents;
    }

    private LayoutInflater inflater;

    public int getCount() {
        return intents.length;
    }

    public Object getItem(int position) {
        return intents[position];
    }

    /**
     * The array position doubles as the item id.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        // A layout is inflated only when no recycled cell is given.
        if (view == null) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.gridcell_layout, null);
        }

        final ImageView iconView = view.findViewById(R.id.appIcon);
        final TextView textView = view.findViewById(R.id.appNameText);

        // Resolving an explicit intent gives its target activity's info, from which the icon and
        // label are loaded.
        ResolveInfo info = LLSharingActivity.instance.getPackageManager().resolveActivity(intents[position], 0);
        iconView.setImageDrawable(info.loadIcon(LLSharingActivity.instance.getPackageManager()));
        textView.setText(info.loadLabel(LLSharingActivity.instance.getPackageManager()));

        return view;
    }
}
