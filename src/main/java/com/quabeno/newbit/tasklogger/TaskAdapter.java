/*
 * Binds each TaskItem in a list to a row inflated from the layout resource given at construction,
 * reusing the recycled row when the list passes one in. Each row's title view gets the item's
 * title, and its total view gets the item's duration split into hours and minutes.
 */
package com.quabeno.newbit.tasklogger;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class TaskAdapter extends ArrayAdapter<TaskItem> {

    private int layoutResource;

    public TaskAdapter(Context context, int layoutResource, List<TaskItem> items){
        super(context, layoutResource,items);
        this.layoutResource = layoutResource;
    }

    @Override
    public View getView(int position, View convertView , ViewGroup parent) {

        View view = convertView;
        if (view == null){
            LayoutInflater layoutInflater = LayoutInflater.from(getContext());
            view = layoutInflater.inflate(layoutResource,null);
        }


        TaskItem item=getItem(position);

        if (item!=null) {
            TextView subject_text = view.findViewById(R.id.subject_title);
            TextView total_text = view.findViewById(R.id.total_time);

            if (subject_text != null) {
                subject_text.setText(item.getTitle());
            }

            if (total_text != null) {
                // Duration is read as minutes, so 135 gives 135/60 = 2 and 135%60 = 15, shown as
                // "2 h , 15 min", the same shape finalizeTimer in TaskTimer parses.
                total_text.setText((item.getDuration()/60) + " h , " + (item.getDuration()%60) + " min");
            }
        }


        return view;

    }


}
