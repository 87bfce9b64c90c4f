/*
 * Checks AppCanvasParser on the sample leave form read from stubs/forms, and on a small inline
 * canvas built to exercise its naming rules. Each test flattens the parsed elements to one string
 * through ids, so a single assertion fixes the order and the type, id and section of every
 * element. It then casts chosen elements to their subclass to check kind-specific fields. The
 * second test also passes an input map and reads back the section list the parser keeps.
 */
package com.selnoto.mobi.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selnoto.mobi.form.MFormElements;
import com.selnoto.mobi.form.MMultiValueElements;
import com.selnoto.mobi.form.MTextBoxElement;

import java.io.BufferedReader;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

public class AppCanvasParserTest {

    /**
     * Renders each element as type, id and section joined by spaces; a null field prints as the
     * word null, as the form title entry shows.
     */
    private static List<String> ids(List<MFormElements> elements) {
        List<String> ids = new ArrayList<String>();
        for (MFormElements element : elements) {
            ids.add(element.getType() + " " + element.getId() + " " + element.getSection());
        }
        return ids;
    }

    @Test
    public void sampleFormGivesAnElementOfEachKind() throws Exception {
        // Built with a null input map, so no element gets a value from input; the path is relative
        // to the working directory, so the test must run from the project root.
        List<MFormElements> elements = new AppCanvasParser(null).parse(
                Files.newBufferedReader(Paths.get("stubs/forms/leave/components/appCanvas.xml")));
        // The form title comes first with no id or section; the text boxes and output box belong
        // to employee and the remaining elements to leave.
        assertEquals("[formtitle null null, textbox name employee, textbox email employee, textbox pin employee, "
                + "textbox employeeId employee, outputbox balance employee, select kind leave, "
                + "datepicker start leave, radiobutton period leave, multiselect notify leave, checkbox paid leave, "
                + "textarea textarea leave]", ids(elements).toString());
        // Index 2 is the email box; because String.matches needs the whole string to match, the
        // expression must accept a full address and reject one cut off after the at sign.
        MTextBoxElement email = (MTextBoxElement) elements.get(2);
        assertTrue("bob@example.com".matches(email.getValidationExpression()));
        assertFalse("bob@".matches(email.getValidationExpression()));
        // Index 3 is the pin box and index 4 the employeeId box, as the list above orders them.
        assertTrue(((MTextBoxElement) elements.get(3)).isPasswordType());
        assertTrue(((MTextBoxElement) elements.get(4)).isReadOnly());
        // The radio group's map is keyed by its visible text, so Afternoon gives pm, while the
        // select is looked up by the key sick.
        assertEquals("Sick leave", ((MMultiValueElements) elements.get(6)).getValues().get("sick"));
        assertEquals("pm", ((MMultiValueElements) elements.get(8)).getValues().get("Afternoon"));
        // The multiselect keeps all three of its options in one element.
        assertEquals(3, ((MMultiValueElements) elements.get(9)).getValues().size());
        // With no input map, a text box's value comes back as an empty string, not null.
        assertEquals("", elements.get(1).getValue());
    }

    @Test
    public void fieldPrefixesSectionRenamingAndRadioGroups() throws Exception {
        // Two sections share the name info, and the field names end in -radio-field, -custom or
        // -checkbox-field, to show how the parser derives ids and section names.
        String canvas = """
                <?xml version="1.0"?>
                <serialization><object type="jsx3.gui.Block">
                 <object type="com.selnoto.ria.Section"><strings jsxname="info"/>
                  <object type="com.selnoto.ria.Field"><strings jsxname="a-radio-field" riaLabelText="A"/>
                   <object type="jsx3.gui.RadioButton"><strings jsxgroupname="a" jsxtext="Yes" jsxvalue="y"/><variants/></object>
                   <object type="jsx3.gui.RadioButton"><strings jsxgroupname="a" jsxtext="No" jsxvalue="n"/><variants/></object>
                  </object>
                  <object type="com.selnoto.ria.Field"><strings jsxname="address-custom" riaLabelText="Town"/>
                   <object type="jsx3.gui.TextBox"><strings jsxname="city" jsxvalidationtype="postcode"/><variants/></object>
                  </object>
                  <object type="com.selnoto.ria.Field"><strings jsxname="choice-custom" riaLabelText="C"/>
                   <object type="jsx3.gui.RadioButton"><strings jsxgroupname="c" jsxtext="Yes" jsxvalue="y"/><variants/></object>
                  </object>
                 </object>
                 <object type="com.selnoto.ria.Section"><strings jsxname="info"/>
                  <object type="com.selnoto.ria.Field"><strings jsxname="ok-checkbox-field" riaLabelText="OK"/>
                   <object type="jsx3.gui.CheckBox"><strings jsxname="ok" jsxtext="OK"/><variants/></object>
                  </object>
                  <object type="com.selnoto.ria.Field"><strings jsxname="b-radio-field" riaLabelText="B"/>
                   <object type="jsx3.gui.RadioButton"><strings jsxgroupname="b" jsxtext="Yes" jsxvalue="y"/><variants/></object>
                  </object>
                 </object>
                </object></serialization>
                """;
        // Only city has input, so only that text box should get a value.
        HashMap<String, String> input = new HashMap<String, String>();
        input.put("city", "Oslo");
        AppCanvasParser parser = new AppCanvasParser(input);
        List<MFormElements> elements = parser.parse(new BufferedReader(new StringReader(canvas)));
        // a-radio-field and b-radio-field give ids a and b. The -custom fields get the field name,
        // a colon and the inner name, as in address-custom:city. The checkbox takes its own
        // jsxname ok, and the second info section is renamed info0.
        assertEquals("[radiobutton a info, textbox address-custom:city info, radiobutton choice-custom:c info, "
                + "checkbox ok info0, radiobutton b info0]", ids(elements).toString());
        // getSections lists the section names after renaming, in document order, matching the
        // section of each element.
        assertEquals("[info, info0]", parser.getSections().toString());
        MTextBoxElement city = (MTextBoxElement) elements.get(1);
        // The input map is looked up by the inner name city, not by the prefixed id
        // address-custom:city.
        assertEquals("Oslo", city.getValue());
        assertEquals("postcode", city.getValidationType());
        // The validation type is kept as written and no expression is filled in for it.
        assertNull(city.getValidationExpression());
        // Both radio buttons of group a merge into one element with two options.
        assertEquals(2, ((MMultiValueElements) elements.get(0)).getValues().size());
    }
}
