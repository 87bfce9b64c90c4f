/*
 * Helpers for the mobile task views. They wrap tasks in TaskView objects, rebuild submitted form
 * data as a FormModel XML document, and flatten a task's XML into a name→value map for prefilling
 * forms. They also read a named property and the request scheme. createInputXml works with
 * addSection to group colon-separated keys into section elements, relying on TreeMap order to keep
 * each section's keys together, while xmlName and escapeXml keep names and text from breaking that
 * XML.
 */
package com.selnoto.mobi.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.selnoto.tempo.security.Property;
import org.selnoto.tempo.workflow.task.Notification;
import org.selnoto.tempo.workflow.task.PATask;
import org.selnoto.tempo.workflow.task.Task;
import org.selnoto.tempo.workflow.task.xml.XmlTooling;
import org.selnoto.tempo.workflow.tmp.model.TaskMetaDataType;
import org.jdom.JDOMException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * Utility class for mobile management
 * 
 */

public class MobileUtil {
	
	private static final Logger LOG = LoggerFactory.getLogger(MobileUtil.class);

	// XML NCName: form field and section names become element names
	private static final Pattern XML_NAME = Pattern.compile("[\\p{L}_][\\p{L}\\p{N}\\p{M}_.\\-\\u00B7]*");

	/**
	 * Produces one TaskView per task, in array order, all with the same type string.
	 */
	public static ArrayList<TaskView> getTaskView(Task[] tasks, String type){
		ArrayList<TaskView> taskvs = new ArrayList<TaskView>();
		for(Task task:tasks){
			taskvs.add(new TaskView(task,type));
		}
		return taskvs;
	}

	/**
	 * Keys take the form "name", "section:name" or "section:group:name". For example, {"s:a"=1,
	 * "s:g:b"=2, "c"=3} sorts as c, s:a, s:g:b and yields <c>3</c><s><a>1</a><g><b>2</b></g></s>
	 * inside the FormModel. A value equal to "null" is written as an empty element, and a null
	 * value throws a NullPointerException.
	 */
	public static Document createInputXml(Map<String, Object> formData, String namespace) {
		TreeMap<String,Object> sortedmap=new TreeMap<String,Object>();
		sortedmap.putAll(formData);
		StringBuilder sb = new StringBuilder();
		String currentSec=null;
		sb.append("<mobns:FormModel xmlns:mobns=\""+namespace+"\">");

		for (String key : sortedmap.keySet()) {
			String [] tempArray=key.split(":");
			// For section tracking a three-part key counts as "section:name", so its group does
			// not start a new section.
			if (tempArray.length == 3) {
				String tempKey=tempArray[0]+":"+tempArray[2];
				currentSec=addSection(sb, currentSec, tempKey);
			} else {
				currentSec=addSection(sb, currentSec, key);
			}
			Object value = sortedmap.get(key);
			if (tempArray.length == 3) {
				key=xmlName(tempArray[2]);
				sb.append("<"+xmlName(tempArray[1])+">");
			}else{
				key=xmlName(tempArray.length == 2 ? tempArray[1] :tempArray[0]);
			}
			// A list value repeats the same element once per item.
			if (value instanceof ArrayList) {
				@SuppressWarnings("unchecked")
				ArrayList<String> values = (ArrayList<String>) value;
				for (String val : values) {
					sb.append("<" + key + ">" + (val.equals("null") ? "" : escapeXml(val))
							+ "</" + key + ">");
				}
			} else {
				sb.append("<" + key + ">"
						+ (value.equals("null") ? "" : escapeXml(value)) + "</" + key + ">");
			}
			if (tempArray.length == 3) {
				sb.append("</"+tempArray[1]+">");
			}
		}
		// Closes whichever section is still open before the root closes.
		addSection(sb, currentSec, null);
		sb.append("</mobns:FormModel>");
		return XmlTooling.deserializeDocument(sb.toString());
	}

	// Escapes text content so form values cannot alter the XML structure
	private static String escapeXml(Object text) {
		return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	// Checks that a form field or section name is a valid XML element name
	private static String xmlName(String name) {
		// Colons and leading digits are rejected, so "first-name" passes and "1st" throws.
		if (name == null || !XML_NAME.matcher(name).matches()) {
			throw new IllegalArgumentException("Invalid element name: " + name);
		}
		return name;
	}

	/**
	 * Returns the section now open; a one-part key closes it, as its element belongs to the form model.
	 */
	private static String addSection(StringBuilder sb, String currentSec,
			String key) {
		if (key != null) {
			String [] section=key.split(":");
			if (section.length == 2) {
				section[0]=xmlName(section[0]);
				if (currentSec == null) {
					sb.append("<" + section[0] + ">");
					return section[0];
				} else if (!currentSec.equals(section[0])) {
					sb.append("</" + currentSec + ">");
					sb.append("<" + section[0] + ">");
					return section[0];
				}
			} else if (section.length == 1 && currentSec != null) {
				sb.append("</" + currentSec + ">");
				return null;
			}
		} else if (currentSec != null) {
			sb.append("</" + currentSec + ">");
			return currentSec;
		}
		return currentSec;
	}

	/**
	 * A PATask is read from its output when present and from its input otherwise, and a
	 * Notification from its input. Any other task type yields an empty map.
	 */
	public static HashMap<String, String> getInputElement(Task task) throws JDOMException, IOException {
		HashMap<String, String> dataMap = new HashMap<String, String>();
		org.w3c.dom.Document inputXml=null;
		if (task instanceof PATask) {
			inputXml=((PATask)task).getOutput();
			if (inputXml == null) {
				inputXml=((PATask)task).getInput();
			}
		}else if(task instanceof Notification) {
			inputXml=((Notification)task).getInput();
		}
		if (inputXml != null) {
			org.w3c.dom.NodeList nodes=inputXml.getChildNodes();
			populateMapFromNode(dataMap, nodes);
		}		
		return dataMap;
	}
	
	/**
	 * Walks the DOM recursively and keys each node with a non-null value by its parent's name
	 * after the last colon. Values are trimmed and blank ones are skipped. Repeated names are
	 * joined with a comma, newest first: "a" then "b" gives "b,a".
	 */
	public static void populateMapFromNode(HashMap<String, String> map,
			org.w3c.dom.NodeList nodes) {
		for (int i=0; i < nodes.getLength(); i++) {
			org.w3c.dom.Node node = nodes.item(i);
			String value = node.getNodeValue();
			if (value != null) {
				String name = node.getParentNode().getNodeName();
				// Checking if there is a namespace in the name
					name=parseName(name);
					value=value.trim();
				if (!value.equals("")) {
					if (map.containsKey(name)) {
						map.put(name, value + "," + map.get(name));
					} else {
						map.put(name, value);
					}
				}
			}
			org.w3c.dom.NodeList nlist = node.getChildNodes();
			if (nlist != null) {
				populateMapFromNode(map, nlist);
			}
		}
	}

	/**
	 * For example, "ns:field" gives "field", and a name without a colon is returned unchanged.
	 */
	private static String parseName(String name) {
		String [] names=name.split(":");
		return names[names.length - 1];
	}

	/**
	 * Returns the first property with a matching name, or null if none matches; a value that is
	 * not a String throws a ClassCastException.
	 */
	public static String extractProperty(String propName, Property[] props) {
		for (Property prop:props) {
			if (propName.equals(prop.getName())) {
				return (String)prop.getValue();
			}
		}
		return null;
	}
	
	// Get Meta Data for a task
	public static void getTaskMetaData(TaskMetaDataType tmd, PATask task) {
		tmd.setTaskId(task.getID());
	}
	
	public static String getProtocol(HttpServletRequest request) {
		String protocol=request.getScheme().toLowerCase();
		if(protocol.contains("https")){
			protocol="https://";
		}else{
			protocol="http://";
		}
		return protocol;
	}


}
