/*
 * Common properties of one parsed form element, extended by the text box, date picker and
 * multi-value element classes. Strings start null and required starts false. The parser tests show
 * type holding names such as textbox or radiobutton. They show section holding the enclosing
 * section's name, possibly with a suffix as in info0.
 */
package com.selnoto.mobi.form;

/**
 * One element of a form as the mobile view draws it
 * 
 */

public class MFormElements {

	private String id;
	private String label;
	private String type;
	private String value;
	private String section;
	private boolean required;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getSection() {
		return section;
	}

	public void setSection(String section) {
		this.section = section;
	}

	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}
}
