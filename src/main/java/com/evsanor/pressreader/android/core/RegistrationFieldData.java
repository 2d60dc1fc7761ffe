/*
 * Describes one registration form field by its view id, its error code, whether it is required,
 * and the XML entry it fills. readFieldValue reads the field's current value from a view tree, and
 * the XML entry value is stored separately through its setter.
 */
package com.evsanor.pressreader.android.core;

import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.evsanor.pressreader.android.R;

public class RegistrationFieldData {
	private int mId;
	private int mErrorCode;
	private boolean mNotEmpty;
	private String mXmlEntryName;
	private String mXmlEntryValue;

	public RegistrationFieldData(int id, int errorCode, boolean notEmpty, String xmlEntryName) {
		mId = id;
		mErrorCode = errorCode;
		mNotEmpty = notEmpty;
		mXmlEntryName = xmlEntryName;
		
		// A required field with error code 0 is only logged; the object is still built.
		if (mNotEmpty && errorCode == 0)
			Log.e("RegistrationFieldData", "Unknown error code for " + xmlEntryName);
	}

	public int getId() {
		return mId;
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	public boolean isNotEmpty() {
		return mNotEmpty;
	}
	
	public String getXmlEntryName() {
		return mXmlEntryName;
	}
	
	/**
	 * Returns null when the id finds no view, when the view is none of the three handled types, or
	 * for the confirm-password field.
	 */
	public String readFieldValue(View rootView) {
		
		String value = null;

		View childView = rootView.findViewById(mId);
		if (childView instanceof EditText) {
			
			if (mId != R.id.user_confrim_pwd)
				value = ((EditText)childView).getText().toString();
		} else if (childView instanceof Spinner) {
			// The country value joins the shown item and the entry of country_iso at the same
			// position with ";". The month value is the item id plus one, so the first entry gives
			// "1".
			if (mId == R.id.user_credit_card_country)
				value =	 
						((Spinner)childView).getSelectedItem() + ";" +
						rootView.getResources().getStringArray(R.array.country_iso)[((Spinner)childView).getSelectedItemPosition()];
			else if (mId == R.id.payment_credit_card_expire_month)
				value = String.valueOf((int) ((Spinner)childView).getSelectedItemId() + 1);
			else
				value = ((Spinner)childView).getSelectedItem().toString();
			
		} else if (childView instanceof CheckBox) {
			// Gives "true" or "false".
			value = String.valueOf(((CheckBox)childView).isChecked());
		}
		
		return value;
	}

	public void setXmlEntryValue(String xmlEntryValue) {
		mXmlEntryValue = xmlEntryValue;
	}
	
	public String getXmlEntryValue() {
		return mXmlEntryValue;
	}
}
