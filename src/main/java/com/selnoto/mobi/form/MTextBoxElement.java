/*
 * Adds read-only, password and validation settings to the common element properties; both flags
 * default to false and both strings to null.
 */
package com.selnoto.mobi.form;

/**
 * Text box, text area or label of a form
 * 
 */

public class MTextBoxElement extends MFormElements {

	private boolean readOnly;
	private boolean passwordType;
	private String validationType;
	/**
	 * Set independently of validationType: the parser test gets type postcode with this left null,
	 * and in another case String.matches uses it as a whole-value regex.
	 */
	private String validationExpression;

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public boolean isPasswordType() {
		return passwordType;
	}

	public void setPasswordType(boolean passwordType) {
		this.passwordType = passwordType;
	}

	public String getValidationType() {
		return validationType;
	}

	public void setValidationType(String validationType) {
		this.validationType = validationType;
	}

	public String getValidationExpression() {
		return validationExpression;
	}

	public void setValidationExpression(String validationExpression) {
		this.validationExpression = validationExpression;
	}
}
