/*
 * Checks MobileUtil's building of an input document from flat form data, the scheme prefix taken
 * from a request, the refusal of keys that are not valid XML names, and the reading of child
 * elements back into a map.
 */
package com.selnoto.mobi.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.selnoto.tempo.workflow.task.xml.XmlTooling;
import org.springframework.mock.web.MockHttpServletRequest;

public class MobileUtilTest {

    @Test
    public void createInputXmlNestsSectionsGroupsAndLists() {
        Map<String, Object> formData = new HashMap<String, Object>();
        formData.put("employee:name", "A & <B>");
        formData.put("employee:pin", "null");
        formData.put("leave:notify", new ArrayList<String>(Arrays.asList("team", "hr")));
        formData.put("leave:period:when", "am");
        formData.put("remarks", "none");
        // Keys split on colons into nested elements, so employee:name and employee:pin share one
        // employee element and leave:period:when nests two levels. A list repeats its element once
        // per item in list order, the string null becomes an empty element, and markup characters
        // are escaped.
        assertEquals("<mobns:FormModel xmlns:mobns=\"urn:leave\">"
                + "<employee><name>A &amp; &lt;B&gt;</name><pin/></employee>"
                + "<leave><notify>team</notify><notify>hr</notify><period><when>am</when></period></leave>"
                + "<remarks>none</remarks></mobns:FormModel>",
                XmlTooling.serializeDocument(MobileUtil.createInputXml(formData, "urn:leave")));
    }

    @Test
    public void getProtocolFollowsTheScheme() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setScheme("https");
        assertEquals("https://", MobileUtil.getProtocol(request));
    }

    @Test(expected = IllegalArgumentException.class)
    public void createInputXmlRefusesAnInvalidElementName() {
        // 1st cannot start an XML element name, so the key is refused.
        MobileUtil.createInputXml(Map.<String, Object>of("employee:1st", "x"), "urn:leave");
    }

    @Test
    public void populateMapFromNodeKeysTextByLocalNameNewestFirst() {
        HashMap<String, String> map = new HashMap<String, String>();
        // x holds only whitespace and is left out, p:z is keyed by its local name z, and the two y
        // elements join with a comma, later text first, giving 2,1.
        MobileUtil.populateMapFromNode(map, XmlTooling.deserializeDocument(
                "<a><x> </x><y>1</y><y>2</y><p:z xmlns:p=\"urn:p\">3</p:z></a>").getChildNodes());
        // A TreeMap sorts the keys so the comparison does not depend on HashMap order.
        assertEquals("{y=2,1, z=3}", new TreeMap<String, String>(map).toString());
    }
}
