package com.selnoto.mobi.form;

import java.util.HashMap;

/**
 * Radio group, select or multiselect of a form, with its options
 * 
 */

public class MMultiValueElements extends MFormElements {

	private HashMap<String, String> values;

	public HashMap<String, String> getValues() {
		return values;
	}

	public void setValues(HashMap<String, String> values) {
		this.values = values;
	}
}
