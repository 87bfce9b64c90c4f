package com.selnoto.mobi.form;

/**
 * Date picker of a form, with its date format
 * 
 */

public class MDatePickerElement extends MFormElements {

	private String format;

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}
}
