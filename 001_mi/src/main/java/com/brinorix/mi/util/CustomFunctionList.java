package com.brinorix.mi.util;

import com.brinorix.pool.DBType;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Category;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The custom functions (formula templates) the application offers, read once from the resource
 * customfunctions.xml on the class path:
 *
 * <pre>
 * &lt;functions&gt;
 *   &lt;function name="NAME" returnType="NUMERIC" aggregates="SUM,AVG"&gt;
 *     &lt;sql&gt;SQL for every database, with $1, $2 ...&lt;/sql&gt;
 *     &lt;sql dbType="ORACLE"&gt;SQL for one type of database&lt;/sql&gt;
 *     &lt;argument index="1" name="Value" datatype="NUMERIC"/&gt;
 *   &lt;/function&gt;
 * &lt;/functions&gt;
 * </pre>
 *
 * The dbType is the name of a DBType. A function is offered for a type of database when it has
 * SQL for every database or for that type. Names are matched without regard to case.
 */
public class CustomFunctionList {

	private static final Category log = Category.getInstance(CustomFunctionList.class.getName());

	/** The resource the functions are read from. */
	public static final String RESOURCE = "/customfunctions.xml";

	private static CustomFunctionList instance = null;

	/** upper-case name -> the function with its SQL for every database */
	private final Map<String, CustomFunction> functions = new LinkedHashMap<String, CustomFunction>();
	/** type of database -> upper-case name -> the function with its SQL for that type */
	private final Map<DBType, Map<String, CustomFunction>> functionsByType = new HashMap<DBType, Map<String, CustomFunction>>();

	private CustomFunctionList() {
		InputStream in = CustomFunctionList.class.getResourceAsStream(RESOURCE);
		if (in == null) {
			log.info("No custom functions: " + RESOURCE + " is not on the class path");
			return;
		}
		try {
			load(in);
		} catch (Exception e) {
			log.error("Cannot read the custom functions from " + RESOURCE + ": " + e, e);
		} finally {
			try {
				in.close();
			} catch (Exception e) {
				log.error(e);
			}
		}
	}

	public static synchronized CustomFunctionList getInstance() {
		if (instance == null) instance = new CustomFunctionList();
		return instance;
	}

	private void load(InputStream in) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		NodeList functionNodes = doc.getDocumentElement().getElementsByTagName("function");
		for (int i = 0; i < functionNodes.getLength(); i++) {
			Element function = (Element) functionNodes.item(i);
			String name = function.getAttribute("name");
			CustomFunction.DataType returnType = CustomFunction.DataType.valueOf(function.getAttribute("returnType").trim().toUpperCase());

			List<String> aggregates = new ArrayList<String>();
			for (String aggregate : function.getAttribute("aggregates").split(",")) {
				if (aggregate.trim().length() > 0) aggregates.add(aggregate.trim().toUpperCase());
			}

			List<CustomFunction.Argument> arguments = new ArrayList<CustomFunction.Argument>();
			NodeList argumentNodes = function.getElementsByTagName("argument");
			for (int a = 0; a < argumentNodes.getLength(); a++) {
				Element argument = (Element) argumentNodes.item(a);
				arguments.add(new CustomFunction.Argument(Integer.parseInt(argument.getAttribute("index").trim()),
						argument.getAttribute("name"),
						CustomFunction.DataType.valueOf(argument.getAttribute("datatype").trim().toUpperCase())));
			}

			String key = name.toUpperCase();
			NodeList sqlNodes = function.getElementsByTagName("sql");
			for (int s = 0; s < sqlNodes.getLength(); s++) {
				Element sql = (Element) sqlNodes.item(s);
				CustomFunction cf = new CustomFunction(name, sql.getTextContent().trim(), returnType, arguments, aggregates);
				String dbType = sql.getAttribute("dbType").trim();
				if (dbType.length() == 0) {
					functions.put(key, cf);
				} else {
					DBType type = DBType.valueOf(dbType.toUpperCase());
					Map<String, CustomFunction> typeFunctions = functionsByType.get(type);
					if (typeFunctions == null) {
						typeFunctions = new LinkedHashMap<String, CustomFunction>();
						functionsByType.put(type, typeFunctions);
					}
					typeFunctions.put(key, cf);
				}
			}
		}
		log.info(functions.size() + " custom functions read from " + RESOURCE);
	}

	/**
	 * The function with the given name, with its SQL for every database (or, when it has none, its
	 * SQL for the first type of database that has it); null when there is no such function.
	 */
	public CustomFunction getFunction(String name) {
		if (name == null) return null;
		String key = name.toUpperCase();
		CustomFunction cf = functions.get(key);
		if (cf == null) {
			for (Map<String, CustomFunction> typeFunctions : functionsByType.values()) {
				cf = typeFunctions.get(key);
				if (cf != null) break;
			}
		}
		return cf;
	}

	/**
	 * The functions offered for a type of database, by upper-case name, each with its SQL for that
	 * type where it has one.
	 */
	public Map<String, CustomFunction> getFunctions(DBType dbType) {
		Map<String, CustomFunction> result = new LinkedHashMap<String, CustomFunction>(functions);
		Map<String, CustomFunction> typeFunctions = functionsByType.get(dbType);
		if (typeFunctions != null) {
			result.putAll(typeFunctions);
		}
		return Collections.unmodifiableMap(result);
	}
}
