/*
 * Shows a list of strings in a spinner, using the spinner_item layout both for the closed
 * selection and for each drop-down row.
 */
package com.calvovex.ecm.display.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.calvovex.ecm.display.R;

import java.util.ArrayList;

/**
 * 套餐下拉框的适配器，每项使用spinner_item布局
 */
public class spinnerAdapter extends ArrayAdapter<String> {

	public spinnerAdapter(Context context, ArrayList<String> items) {
		super(context, R.layout.spinner_item, items);
		setDropDownViewResource(R.layout.spinner_item);
	}
}
