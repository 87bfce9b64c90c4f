/*
 * Turns an App Canvas XML layout into a flat, ordered list of MFormElements. Each visible control
 * becomes one element, and its current value is filled in from a task input map. parse hands the
 * root's first "object" child to parseObject, which dispatches on each object's type attribute.
 * Blocks, sections and fields recurse into their children, while leaf controls append one element.
 * State is carried through instance fields: currentSection tags every element with the latest
 * section name, currentField prefixes the ids of controls inside a generic field, and fieldTracker
 * lets consecutive radio buttons merge into one group. parse clears the element list at the start
 * of each call, but it never clears sections.
 */
package com.selnoto.mobi.util;

import com.selnoto.mobi.form.MDatePickerElement;
import com.selnoto.mobi.form.MFormElements;
import com.selnoto.mobi.form.MMultiValueElements;
import com.selnoto.mobi.form.MTextBoxElement;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility to parse App Canvas XML
 * 
 */

public class AppCanvasParser {

	private static final Logger LOG = LoggerFactory.getLogger(AppCanvasParser.class);
	/**
	 * True once a radio button has been parsed, and reset to false whenever a new Field begins, so
	 * a radio button only joins the previous group while still inside the same Field.
	 */
	private boolean fieldTracker=false;
	/**
	 * Name of the most recently opened section, copied onto every leaf element parsed after it; it
	 * stays "" until the first Section that has a strings child.
	 */
	private String currentSection="";
	/**
	 * jsxname of the enclosing generic field; while it is non-empty, leaf parsers build their id
	 * as "field:child", and textbox, select and datepicker clear it after one use.
	 */
	private String currentField="";
	private ArrayList<String> sections;
	private ArrayList<MFormElements> mFormElements;
	private Namespace canvas_ns;
	/**
	 * Values used to prefill fields, looked up by getValue; may be null, in which case every value
	 * is "".
	 */
	protected HashMap<String, String> task_input;

	public AppCanvasParser(HashMap<String, String> task_input) {
		sections=new ArrayList<String>();
		mFormElements = new ArrayList<MFormElements>();
		this.task_input = task_input;
	}

	/**
	 * Returns the same list the parser fills, so a later parse clears and refills what callers
	 * already hold.
	 */
	public ArrayList<MFormElements> getmFormElements() {
		return mFormElements;
	}

	/**
	 * Section names from every parse on this instance, since parse never clears this list.
	 */
	public ArrayList<String> getSections() {
		return sections;
	}

	// SAX builder that does not resolve external entities or DTDs
	private static SAXBuilder newSafeBuilder() {
		// A fresh builder with these three features off is used both for the canvas and for each
		// select's embedded jsxxml.
		SAXBuilder builder = new SAXBuilder();
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return builder;
	}

	/**
	 * Expects the XML declaration alone on the first line, because that line is consumed before
	 * parsing. Returns the same list as getmFormElements.
	 */
	public ArrayList<MFormElements> parse(BufferedReader reader)
			throws IOException, JDOMException {
		// Discard XML processing instruction
		 reader.readLine();
		 // Drops the results of an earlier parse so a reused parser does not append to them.
		 mFormElements.clear();
		 Element parent = newSafeBuilder().build(reader).getRootElement();
		 // Every later child lookup uses the root's namespace, so children in any other namespace
		 // are not seen.
		 canvas_ns = parent.getNamespace();
		Iterator<Element> itr = parent.getChildren("object", canvas_ns)
				.iterator();
		// Only the first top-level object is parsed; any further top-level objects are ignored.
		if (itr.hasNext()) {
			parseObject(itr.next(), null);
		}

		return (mFormElements);
	}

	/**
	 * label is the field caption passed down from parseField and is null for children of blocks
	 * and sections. Unknown types add nothing, and an object with no type attribute throws a
	 * NullPointerException. RadioButton reuses the multi-value parser with the type "radiobutton".
	 */
	private void parseObject(Element object, String label) throws JDOMException, IOException {
		String type = object.getAttributeValue("type");
		if (type.equals("jsx3.gui.Block")) {
			parseBlock(object);
		} else if (type.equals("com.selnoto.ria.Section")) {
			parseSection(object);
		} else if (type.equals("com.selnoto.ria.Field")) {
			parseField(object);
		} else if (type.equals("jsx3.gui.TextBox")) {
			parseTextBox(object,label);
		} else if (type.equals("jsx3.gui.CheckBox")) {
			parseCheckbox(object,label);
		} else if (type.equals("jsx3.gui.RadioButton")) {
			parseMultiValueElements(object,label,"radiobutton");
		} else if (type.equals("jsx3.gui.Select")) {
			parseSelect(object,label);
		} else if (type.equals("jsx3.gui.DatePicker")) {
			parseDatePicker(object,label);
		}
	}

	/**
	 * Adds a "formtitle" element when the block's strings have the class "form-title" and a
	 * jsxtext. This happens before the block recurses into its children, so the title comes ahead
	 * of the block's content in the list.
	 */
	@SuppressWarnings("unchecked")
	private void parseBlock(Element block) throws JDOMException, IOException {
		List<Element> objects = block.getChildren("object", canvas_ns);
		Element strings = block.getChild("strings", canvas_ns);
		if (strings != null) {
			String className = strings.getAttributeValue("jsxclassname");
			if (className != null && className.equals("form-title")) {
				String label = strings.getAttributeValue("jsxtext");
				if (label != null) {
					MFormElements element=new MFormElements();
					element.setLabel(label);
					element.setType("formtitle");
					mFormElements.add(element);
				}
			}
		}
		if (objects != null) {
			for (Element object : objects) {
				parseObject(object, null);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void parseSection(Element section) throws JDOMException, IOException {
		Element strings = section.getChild("strings", canvas_ns);
		if (strings != null) {
			String sec = strings.getAttributeValue("jsxname");
			// Duplicate names are made unique by populateSectionList. The chosen name becomes
			// current, so every later element carries it until the next section starts.
			populateSectionList(sec, 0);
		}
		List<Element> objects = section.getChildren("object", canvas_ns);
		if (objects != null) {
			for (Element object : objects) {
				parseObject(object, null);
			}
		}

	}


	/**
	 * Routes a Field by the suffix of its jsxname. Output, multiselect and label fields go to
	 * parsers that dig down to one fixed control. The listed input suffixes pass riaLabelText to
	 * each child object. Any other name is treated as a generic wrapper whose name is stored in
	 * currentField. A Field without strings, or without jsxname, throws a NullPointerException.
	 */
	@SuppressWarnings("unchecked")
	private void parseField(Element field) throws JDOMException, IOException {
		// Ends any radio group from an earlier field, so the first radio button here starts a new
		// group.
		fieldTracker=false;
		Element strings = field.getChild("strings", canvas_ns);
		String label = strings.getAttributeValue("riaLabelText");
		String name = strings.getAttributeValue("jsxname");
		// Sort out field types
		if (name.endsWith("text-output-field")) {
			parseOutputBox(field, label);
		}else if(name.endsWith("multiselect-field")){
			parseMultiSelect(field, label);
		}else if (name.endsWith("label-field")) {
			parseLabel(field, label);
		} else if (name.endsWith("checkbox-field")||name.endsWith("datepicker-field")||
				name.endsWith("password-field")||name.endsWith("radio-field")||
				name.endsWith("select-field")||name.endsWith("combo-field")||name.endsWith("textarea-field")||
				name.endsWith("textinput-field")) {
			List<Element> objects=field.getChildren("object", canvas_ns);
			for (Element object : objects) {
				parseObject(object, label);
			}
		} else {
			// Generic wrapper: child ids get this name as a prefix, and it is cleared afterwards
			// so it does not leak into the next field.
			currentField=name;
			// parse lowest element
			List<Element> objects=field.getChildren("object", canvas_ns);
			if (objects == null || objects.size() == 0) {
				currentField="";
			} else {
				// Only parsers that clear currentField stop later siblings from using it. For
				// example, two textboxes "a" and "b" in field "f" get the ids "f:a" and "b".
				if (objects.size() > 1) {
					for (Element object : objects) {
						parseObject(object, label);
					}
					currentField="";
				} else {
					// A lone checkbox is parsed directly; in both branches currentField is cleared
					// afterwards, because parseCheckbox does not clear it.
					String type=objects.get(0).getAttributeValue("type");
					if(type.equals("jsx3.gui.CheckBox")) {
						parseCheckbox(objects.get(0), label);
						currentField="";
					} else {
						parseObject(objects.get(0), label);
						currentField="";
					}
				}
			}
		}
	}
	
	/**
	 * A label field becomes a read-only textbox whose id is the jsxname of the field's first child
	 * object; it throws if the field has no child object.
	 */
	@SuppressWarnings("unchecked")
	private void parseLabel(Element element, String label) {
		Element object=(Element)element.getChildren("object", canvas_ns).get(0);
		Element strings = object.getChild("strings", canvas_ns);
		MTextBoxElement mField=new MTextBoxElement();
		mField.setLabel(label);
		mField.setType("textbox");
		mField.setId(strings.getAttributeValue("jsxname"));
		mField.setReadOnly(true);
		mField.setValue(getValue(mField.getId()));
		mField.setSection(currentSection);
		mFormElements.add(mField);
	}

	/**
	 * Descends through first children until it reaches a jsx3.gui.Block, whose jsxname becomes the
	 * id of an "outputbox" element. Each level passed must have an object child, or get(0) throws
	 * IndexOutOfBoundsException.
	 */
	@SuppressWarnings("unchecked")
	private void parseOutputBox(Element output, String label) {
		while(!output.getAttributeValue("type").equals("jsx3.gui.Block")) {
			List<Element> objects=output.getChildren("object", canvas_ns);
			output=objects.get(0);
		}
		Element strings = output.getChild("strings", canvas_ns);
		
		MFormElements mElements=new MFormElements();
		mElements.setLabel(label);
		mElements.setType("outputbox");
		mElements.setId(strings.getAttributeValue("jsxname"));
		mElements.setSection(currentSection);
		mElements.setValue(getValue(mElements.getId()));
		mFormElements.add(mElements);
	}

	/**
	 * Builds a "textarea" only when jsxname is exactly "textarea", and a "textbox" otherwise. Both
	 * strings and variants children are required. The flags are set only by the value "1" for
	 * jsxreadonly and jsxrequired, and by "2" for jsxtype, which marks a password.
	 */
	private void parseTextBox(Element textBox, String label) {
		String attribute = null;
		String pattern=null;
		// get id
		Element strings = textBox.getChild("strings", canvas_ns);
		Element variants = textBox.getChild("variants", canvas_ns);
		String jsxname = strings.getAttributeValue("jsxname");
		MTextBoxElement mField=new MTextBoxElement();
		mField.setLabel(label);
		if(jsxname.equals("textarea")){
			mField.setType("textarea");
		}else{
			mField.setType("textbox");
		}
		
		if(!currentField.equals("")){
			mField.setId(currentField+":"+jsxname);
			currentField="";
		}else{
			mField.setId(jsxname);
		}
		// Check if readonly
		attribute = variants.getAttributeValue("jsxreadonly");
		if (attribute != null && attribute.equals("1")) {
			mField.setReadOnly(true);
		}
		// Check if required
		attribute = variants.getAttributeValue("jsxrequired");
		if (attribute != null && attribute.equals("1")) {
			mField.setRequired(true);
		}
		// Check if password
		attribute = variants.getAttributeValue("jsxtype");
		if (attribute != null && attribute.equals("2")) {
			mField.setPasswordType(true);
		}

		// Validation type
		attribute = strings.getAttributeValue("jsxvalidationtype");
		// An unlisted validation type is stored as is with a null expression, and a missing one
		// leaves both null. For example, "uszip" accepts "12345" and "12345-6789".
		if (attribute != null) {
			if (attribute.equals("email")) {
				pattern = "^[\\w\\-]+(\\.[\\w\\-]+)*@([A-Za-z0-9-]+\\.)+[A-Za-z]{2,4}$";
			} else if (attribute.equals("number")) {
				pattern = "^\\d+$";
			} else if (attribute.equals("ssn")) {
				pattern = "^\\d{3}-\\d{2}-\\d{4}$";
			} else if (attribute.equals("phone")) {
				pattern = "^[0-9\\-\\(\\) ]+$";
			} else if (attribute.equals("letter")) {
				pattern = "^[a-zA-Z ,-\\.]+$";
			} else if (attribute.equals("uszip")) {
				pattern = "^\\d{5}(-\\d{4})?$";
			} else if (attribute.equals("money")) {
				pattern = "^\\d+\\.\\d\\d$";
			}
			
		}
		mField.setValidationType(attribute);
		mField.setValidationExpression(pattern);
		// getValue uses the part after the colon, so the id "f:a" reads the task_input key "a".
		mField.setValue(getValue(mField.getId()));
		mField.setSection(currentSection);
		mFormElements.add(mField);
	}

	/**
	 * A button joins the last element in the list when that element has the same type and a radio
	 * button was already parsed in this field. Otherwise a new element is added with this button's
	 * group name, label and id. Each button adds jsxtext→jsxvalue to the values map, so a repeated
	 * text overwrites the earlier value. For example, buttons "Yes" and "No" in group "answer"
	 * give one element "answer" with two options.
	 */
	@SuppressWarnings("unchecked")
	private void parseMultiValueElements(Element radioButton, String label,String type) {
		String attribute;
		MMultiValueElements mField=null;
		Element strings = radioButton.getChild("strings", canvas_ns);
		Element variants = radioButton.getChild("variants", canvas_ns);
		String id="";
		// currentField is not cleared here, so every button of a generic field gets the same
		// prefix.
		if (!currentField.equals("")) {
			id=currentField + ":" + strings.getAttributeValue("jsxgroupname");
		} else {
			id=strings.getAttributeValue("jsxgroupname");
		}
		// Reads the last element, if any. The group keeps the id and label of its first button; later
		// buttons only add options.
		MFormElements previousElement=mFormElements.isEmpty() ? null : mFormElements.get(mFormElements.size()-1);
		if (previousElement != null && previousElement.getType().equals(type) && fieldTracker) {
			mField=(MMultiValueElements)previousElement;
		} else {
			mField=new MMultiValueElements();
			mField.setLabel(label);
			mField.setType(type);
			mField.setId(id);
			mFormElements.add(mField);
		}
		HashMap<String, String> values = mField.getValues();
		if (values == null) {
			values=new HashMap<String, String>();
		}
		values.put(strings.getAttributeValue("jsxtext"), strings.getAttributeValue("jsxvalue"));
		mField.setValues(values);
		// Value and section are set again for each button; required turns true if any button is
		// required and is never set back to false.
		mField.setValue(getValue(mField.getId()));
		mField.setSection(currentSection);
		attribute = variants.getAttributeValue("jsxrequired");
		if (attribute != null && attribute.equals("1")) {
			mField.setRequired(true);
		}
		// Marks the last element as an open radio group for the next button in this field.
		fieldTracker=true;
	}

	/**
	 * Each checkbox is its own element. Its label is the checkbox's own jsxtext, not the field
	 * caption passed in as legend. currentField is used here but not cleared.
	 */
	private void parseCheckbox(Element checkBox, String legend) {
		String attribute;
		// get id
		Element strings = checkBox.getChild("strings", canvas_ns);
		Element variants = checkBox.getChild("variants", canvas_ns);
		
		String id="";
		// If there are more than 1 fields with the same Id (name)
		if (!currentField.equals("")) {
			id=currentField + ":" + strings.getAttributeValue("jsxname");
		} else {
			id=strings.getAttributeValue("jsxname");
		}
		// Get its legend value
		String label = strings.getAttributeValue("jsxtext");
		// get value
		String value = String.valueOf("1".equals(variants.getAttributeValue("jsxchecked")));
		MFormElements mField=new MFormElements();
		mField.setId(id);
		mField.setLabel(label);
		mField.setValue(getValue(id));
		mField.setType("checkbox");
		mField.setSection(currentSection);
		// check if required
		attribute = variants.getAttributeValue("jsxrequired");
		if (attribute != null && attribute.equals("1")) {
			mField.setRequired(true);
		}
		mFormElements.add(mField);
	}
	


	/**
	 * The options in jsxxml are themselves an XML string, parsed with a fresh builder; each child
	 * of its root becomes a jsxid→jsxtext entry. Malformed jsxxml throws a JDOMException, and
	 * without jsxxml the values keep the new element's default.
	 */
	@SuppressWarnings("unchecked")
	private void parseSelect(Element select, String label) throws JDOMException, IOException {
		String attribute;
		// get xml form elements
		Element strings = select.getChild("strings", canvas_ns);
		// get mandotory field
		Element variants = select.getChild("variants", canvas_ns);
		// value id
		MMultiValueElements mField=new MMultiValueElements();
		mField.setLabel(label);
		mField.setType("select");
		if (!currentField.equals("")) {
			mField.setId( currentField + ":" + strings.getAttributeValue("jsxname"));
			currentField = "";
		} else {
			mField.setId(strings.getAttributeValue("jsxname"));
		}
		mField.setValue(getValue(mField.getId()));
		// Select box values
		attribute = strings.getAttributeValue("jsxxml");
		// If attribute is null means select box only contains 1 value
		if (attribute != null) {
			Element values = newSafeBuilder().build(new StringReader(attribute)).getRootElement();
			mField.setValues(getElementsList(values.getChildren()));
		}
		mField.setSection(currentSection);
		// check if required
		attribute = variants.getAttributeValue("jsxrequired");
		if (attribute != null && attribute.equals("1")) {
			mField.setRequired(true);
		}
		mFormElements.add(mField);
	}
	

	/**
	 * Descends through first children to a jsx3.gui.Matrix, which supplies the options and the
	 * required flag. The id comes from the matrix's first child object, which must exist.
	 * currentField plays no part here.
	 */
	@SuppressWarnings("unchecked")
	private void parseMultiSelect(Element select, String label) throws JDOMException, IOException {
		String attribute;
		while(!select.getAttributeValue("type").equals("jsx3.gui.Matrix")) {
			List<Element> objects=select.getChildren("object", canvas_ns);
			select=objects.get(0);
		}
		// get xml form elements
		Element strings=select.getChild("strings", canvas_ns);
		// get mandotory field
		Element variants=select.getChild("variants", canvas_ns);
		
		MMultiValueElements mField=new MMultiValueElements();
		mField.setLabel(label);
		mField.setType("multiselect");
		attribute=strings.getAttributeValue("jsxxml");
		// If attribute is null means select box only contains 1 value
		if (attribute != null) {
			Element values = newSafeBuilder().build(new StringReader(attribute)).getRootElement();
			mField.setValues(getElementsList(values.getChildren()));
		}
		
		List<Element> objects=select.getChildren("object", canvas_ns);
		select=objects.get(0);
		strings=select.getChild("strings", canvas_ns);
		mField.setId(strings.getAttributeValue("jsxname"));
		mField.setValue(getValue(mField.getId()));
		mField.setSection(currentSection);
		
		// check if required
		attribute = variants.getAttributeValue("jsxrequired");
		if (attribute != null && attribute.equals("1")) {
			mField.setRequired(true);
		}
		
		mFormElements.add(mField);
	}
	

	/**
	 * Maps each row's jsxid to its jsxtext, and a repeated jsxid keeps the last row's text. For
	 * example, rows (1,"Red") and (2,"Blue") give {1=Red, 2=Blue}.
	 */
	@SuppressWarnings("rawtypes")
	private HashMap<String,String> getElementsList(List ls) {
		Iterator it = ls.iterator();
		HashMap<String,String> map_list = new HashMap<String,String>();
		Element row = null;
		while (it.hasNext()) {
			row = (Element) it.next();
			map_list.put(row.getAttributeValue("jsxid"),row.getAttributeValue("jsxtext"));
		}
		return map_list;
	}
	

	/**
	 * The jsxformat string is copied unchanged onto the element, and currentField is cleared once
	 * it has been used as a prefix.
	 */
	private void parseDatePicker(Element datePicker, String label) throws JDOMException, IOException {
		String attribute;
		// get xml form elements
		Element strings = datePicker.getChild("strings", canvas_ns);
		// get mandotory field
		Element variants = datePicker.getChild("variants", canvas_ns);
		// value id
		MDatePickerElement mField=new MDatePickerElement();
		mField.setLabel(label);
		mField.setType("datepicker");
		mField.setId(strings.getAttributeValue("jsxname"));
		if (!currentField.equals("")) {
			mField.setId(currentField + ":" + strings.getAttributeValue("jsxname"));
			currentField = "";
		} else {
			mField.setId(strings.getAttributeValue("jsxname"));
		}
		//Date format
		mField.setFormat(strings.getAttributeValue("jsxformat"));
		mField.setValue(getValue(mField.getId()));
		mField.setSection(currentSection);
		// check if required
		attribute = variants.getAttributeValue("jsxrequired");
		if (attribute != null && attribute.equals("1")) {
			mField.setRequired(true);
		}
		mFormElements.add(mField);
	}

	/**
	 * A two-part id uses its second part and any other id uses its first: "f:a" reads "a", "a"
	 * reads "a", and "x:y:z" reads "x". A missing key or a null map gives "".
	 */
	private String getValue(String name){
		String response="";
		String[] tempName=name.split(":");
		if (tempName.length == 2) {
			name=tempName[1];
		}else{
			name=tempName[0];
		}
		if(task_input!=null){
			if (task_input.containsKey(name)) {
				response=task_input.get(name);
			} 
		}
		return response;
	}
	
	/**
	 * Adds the name if it is new and makes it current; on a clash it retries with the counter
	 * appended and incremented. For example, a third "S" tries "S" and then "S0", both taken, and
	 * becomes "S01".
	 */
	private void populateSectionList(String section, int i) {
		if (sections.contains(section)) {
			populateSectionList(section + i, ++i);
		} else {
			sections.add(section);
			currentSection=section;
		}
	}

}
