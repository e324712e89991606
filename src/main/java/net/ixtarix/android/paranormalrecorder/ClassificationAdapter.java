/*
 * Fills a list of classification labels, one row per string, and marks with a checked image the
 * row whose position equals the current Disruption's classification value. Rows are recycled
 * through a holder stored in each view's tag, so the view lookups happen once per inflated row.
 * The context must be an Activity, because its layout inflater is used to build rows.
 */
package net.ixtarix.android.paranormalrecorder;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class ClassificationAdapter extends ArrayAdapter<String> {
    
    Context context; 
    int layoutResourceId;    
    ArrayList<String> objects = null;
	private Disruption curDisruption;
    
    public ClassificationAdapter(Context context, int layoutResourceId, ArrayList<String> objects, Disruption d) {
        super(context, layoutResourceId, objects);
        
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.objects = objects;
        // The disruption decides which row is checked; it can be swapped later through
        // setCurDisruption.
        this.curDisruption = d;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ClassificationHolder holder = null;
        
        if(row == null)
        {
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            
            holder = new ClassificationHolder();
            holder.checkbox = (ImageView)row.findViewById(R.id.classificationCheck);
            holder.txtTitle = (TextView)row.findViewById(R.id.classificationLabel);
            
            row.setTag(holder);
        }
        else
        {
            holder = (ClassificationHolder)row.getTag();
        }
        
        Disruption d = getCurDisruption();
        holder.txtTitle.setText(d.date.toString());
        
        
        
		// Check the row matching the disruption's current classification
		if (d.classification == position){
			holder.checkbox.setImageResource(R.drawable.checked);
		} else {
			holder.checkbox.setImageResource(R.drawable.unchecked);
		}
        
		String s = objects.get(position);
		// The label string is what finally appears in the title view.
		holder.txtTitle.setText(s);
		
       
        return row;
    }
    
    static class ClassificationHolder
    {
        ImageView checkbox;
        TextView txtTitle;
    }

	public Disruption getCurDisruption() {
		return curDisruption;
	}

	public void setCurDisruption(Disruption curDisruption) {
		this.curDisruption = curDisruption;
	}
}
