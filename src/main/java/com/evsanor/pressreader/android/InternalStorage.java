/*
 * Shows a single-row settings list holding one check box for the internal storage preference. The
 * box reflects the saved setting when the row is drawn, and each toggle writes the new value
 * straight to the user settings.
 */
package com.evsanor.pressreader.android;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

public class InternalStorage extends ListActivity {
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
		setTitle(R.string.pref_storage);
		setListAdapter(new DataAccessListAdapter());
    }
    
    public void onCheckboxClicked(View v) {
    	
    }
    
    /**
     * getCount fixes the list at one row, so getView only ever receives position 0. The default
     * branch configures nothing.
     */
    private class DataAccessListAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {

		@Override
		public int getCount() {
			return 1;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
	    	View v;
	    	// Reuses the recycled row when the list passes one, and inflates the layout only when
	    	// there is none.
	    	if (convertView == null) {
	    		v = LayoutInflater.from(InternalStorage.this).inflate(R.layout.dataaccess, parent, false);
	    	} else {
	    		v = convertView;
	    	}
			
			
			boolean isInternalStorageAvailable;
			
			switch (position) {
			case 0:
				isInternalStorageAvailable = GApp.sInstance.getUserSettings().isInternalStorageAvailable();
				CheckBox checkBox = (CheckBox) v.findViewById(R.id.data_access_check);
				checkBox.setText(R.string.pref_storage_caption);
				checkBox.setChecked(isInternalStorageAvailable);
				// The current value is set before the listener is attached, so setting it does not
				// fire a save.
				checkBox.setOnCheckedChangeListener(this);
				
				break;
			default:
				break;
			}
			
			return v;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			GApp.sInstance.getUserSettings().setInternalStorageAvailable(isChecked);
		}

    }
}
