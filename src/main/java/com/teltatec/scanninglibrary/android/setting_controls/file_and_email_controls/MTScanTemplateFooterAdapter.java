/*
 * Adapts a list of insertable template tokens into non-editable chips. Tapping a chip passes its
 * PathValues to activity.addSymbolToText and redraws the list. valueList is what is shown and
 * excludedValueList is what to hide. The three-argument constructor and removeValueFromList build
 * valueList in a fixed order through createPathValueList, and include DOCUMENT_NAME only for
 * non-file templates. The one-argument constructor, addValueToArray and refreshValues use enum
 * order through addValuesToList, which honours the city preference. The order and contents
 * therefore depend on which path ran last.
 */
package com.teltatec.scanninglibrary.android.setting_controls.file_and_email_controls;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.teltatec.jotnotscanner.android.R;

import java.util.ArrayList;

public class MTScanTemplateFooterAdapter extends RecyclerView.Adapter<MTScanTemplateFooterAdapter.TagViewHolder> {

	public ArrayList<MTScanCustomPathHelper.PathValues> valueList = new ArrayList<>();
	public ArrayList<MTScanCustomPathHelper.PathValues> excludedValueList = new ArrayList<>();
	public MTScanPathCreatorActivity activity;
	public boolean isFileNameTemplate = false;

	/**
	 * Excluded values are copied into this adapter's own list, so later changes here leave the
	 * caller's list untouched.
	 */
	public MTScanTemplateFooterAdapter(MTScanPathCreatorActivity activity, ArrayList<MTScanCustomPathHelper.PathValues> excludedValueList, boolean isFileTemplate){
		this.activity = activity;
		for(MTScanCustomPathHelper.PathValues value : excludedValueList){
			this.excludedValueList.add(value);
		}
		isFileNameTemplate = isFileTemplate;
		createPathValueList(isFileTemplate);
	}

	public MTScanTemplateFooterAdapter(MTScanPathCreatorActivity activity){
		this.activity = activity;
		addValuesToList();
	}

	private void addValuesToList(){
		MTScanCustomPathHelper.PathValues[] values = MTScanCustomPathHelper.PathValues.values();
		// show_city_value counts as true when unset, so CITY is shown by default.
		final boolean showCityPreference = activity.getSharedPreferences("preferences", Context.MODE_PRIVATE).getBoolean("show_city_value", true);
		for(MTScanCustomPathHelper.PathValues value : values){
			if(!excludedValueList.contains(value)){
				if(value == MTScanCustomPathHelper.PathValues.CITY){
					if(showCityPreference) valueList.add(value);
				}
				else if(value != MTScanCustomPathHelper.PathValues.FILENAME) valueList.add(value);
			}
		}
	}

	/**
	 * The order is fixed, and CITY is always added whatever the preference says. FILENAME is never
	 * added.
	 */
	private void createPathValueList(boolean isFileTemplate){
		valueList.clear();
		valueList.add(MTScanCustomPathHelper.PathValues.CITY);
		valueList.add(MTScanCustomPathHelper.PathValues.DATE);
		valueList.add(MTScanCustomPathHelper.PathValues.DAY);
		valueList.add(MTScanCustomPathHelper.PathValues.MONTH);
		valueList.add(MTScanCustomPathHelper.PathValues.YEAR);
		valueList.add(MTScanCustomPathHelper.PathValues.TIME);
		valueList.add(MTScanCustomPathHelper.PathValues.SECONDS);
		if(!isFileTemplate){
			valueList.add(MTScanCustomPathHelper.PathValues.DOCUMENT_NAME);
		}
		valueList.add(MTScanCustomPathHelper.PathValues.DEVICE_MODEL);
		for(MTScanCustomPathHelper.PathValues value : excludedValueList){
			// remove(Object) drops the matching enum value, not an index.
			valueList.remove(value);
		}
	}

	/**
	 * Un-excludes the value, then rebuilds in enum order through addValuesToList, which ignores
	 * isFileNameTemplate.
	 */
	public void addValueToArray(MTScanCustomPathHelper.PathValues value){
		excludedValueList.remove(value);
		refreshValues();
	}

	@Override
	public int getItemCount() {
		return valueList.size();
	}

	public void refreshValues(){
		valueList.clear();
		addValuesToList();
		notifyDataSetChanged();
	}

	/**
	 * Adds the value to the exclusions without duplicating it, then rebuilds in the fixed
	 * createPathValueList order.
	 */
	public void removeValueFromList(MTScanCustomPathHelper.PathValues value){
		if(valueList != null){
			if(!excludedValueList.contains(value)){
				excludedValueList.add(value);
			}
			createPathValueList(isFileNameTemplate);
			notifyDataSetChanged();
		}
	}

	@Override
	public void onBindViewHolder(final TagViewHolder holder, int position) {
		final MTScanCustomPathHelper.PathValues value = valueList.get(position);
		holder.tagEditText.setText(MTScanCustomPathHelper.getLabel(value, activity));
		holder.tagEditText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				holder.container.buildDrawingCache();
				activity.addSymbolToText(value);
				// Rebinds every row after the activity inserts the token.
				notifyDataSetChanged();
			}
		});
	}

	@Override
	public TagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LinearLayout tagLayout = (LinearLayout)activity.getLayoutInflater().inflate(R.layout.mtscan_chip_layout, parent, false);
		return new TagViewHolder(tagLayout, parent);
	}


	public class TagViewHolder extends RecyclerView.ViewHolder{

		public LinearLayout container;
		public EditText tagEditText;
		public ImageView deleteIcon;
		public ViewGroup parentView;

		/**
		 * The EditText serves as a tappable label: it is not focusable, shows no cursor, and the
		 * delete icon is hidden.
		 */
		public TagViewHolder(View itemView, final ViewGroup parent) {
			super(itemView);
			container = (LinearLayout) itemView.findViewById(R.id.tag_layout_container);
			tagEditText = (EditText) itemView.findViewById(R.id.tag_edit_text);
			deleteIcon = (ImageView) itemView.findViewById(R.id.tag_delete_icon);
			deleteIcon.setVisibility(View.GONE);
			tagEditText.setFocusable(false);
			tagEditText.setCursorVisible(false);
			parentView = parent;
		}
	}
}
