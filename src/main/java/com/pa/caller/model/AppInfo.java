/*
 * Holder for one custom_apps row. CallerDatabase fills id, package name and selected flag. Icon
 * and label are set separately and are not stored in the table.
 */
package com.pa.caller.model;

import android.graphics.drawable.Drawable;

public class AppInfo {

	private int id;
	private String packageName;
	private Drawable icon;
	private boolean selected = false;
	private String label;
	
	
	
	public Drawable getIcon() {
		return icon;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	public boolean isSelected() {
		return selected;
	}

}
