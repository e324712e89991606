/*
 * Fills one row per Recording, showing recordingName in txtTitle and recStart's toString in
 * txtDetail. A newly inflated row gets a RecordingHolder stored as its tag, holding the two
 * TextViews. A recycled convertView reuses that holder instead of looking the views up again.
 */
package net.ixtarix.android.paranormalrecorder;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * One recording_row per recording, showing its name and its start date.
 */
public class RecordingsAdapter extends ArrayAdapter<Recording> {
    
    int layoutResourceId;    
    
    public RecordingsAdapter(Context context, int layoutResourceId, ArrayList<Recording> objects) {
        super(context, layoutResourceId, objects);
        
        this.layoutResourceId = layoutResourceId;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        RecordingHolder holder = null;
        
        if(row == null)
        {
            // The cast requires that the adapter was built with an Activity as its context.
            LayoutInflater inflater = ((Activity)getContext()).getLayoutInflater();
            // false leaves attaching the row to the ListView.
            row = inflater.inflate(layoutResourceId, parent, false);
            
            holder = new RecordingHolder();
            holder.txtTitle = (TextView)row.findViewById(R.id.txtTitle);
            holder.txtDetail = (TextView)row.findViewById(R.id.txtDetail);
            
            row.setTag(holder);
        }
        else
        {
            holder = (RecordingHolder)row.getTag();
        }
        
        Recording recording = getItem(position);
        holder.txtTitle.setText(recording.recordingName);
        // recStart must be non-null.
        holder.txtDetail.setText(recording.recStart.toString());
        
        return row;
    }
    
    static class RecordingHolder
    {
        TextView txtTitle;
        TextView txtDetail;
    }
}
