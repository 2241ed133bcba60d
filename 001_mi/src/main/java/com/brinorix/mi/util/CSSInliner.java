package com.brinorix.mi.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Copies the rules of the style sheets of an HTML document into the style attributes of the
 * elements they select, for mail readers that ignore style sheets. Rules are applied in the order
 * they are written; a declaration already in an element's style attribute wins. At-rules (media
 * queries ...) and selectors that cannot be matched on a static document (:hover ...) are left to
 * the style sheet.
 */
public class CSSInliner
{
	private static final Logger logger = Logger.getLogger(CSSInliner.class);

	private static final Pattern COMMENT = Pattern.compile("/\\*.*?\\*/", Pattern.DOTALL);
	private static final Pattern RULE = Pattern.compile("([^{}]+)\\{([^{}]*)\\}");

	private CSSInliner()
	{
	}

	/**
	 * @param html the document
	 * @return the document with the styles inlined; the document as given when it cannot be read
	 */
	public static String inlineStyles(String html)
	{
		if (html == null || html.indexOf("<style") < 0)
			return html;
		try
		{
			Document doc = Jsoup.parse(html);
			Map<Element, Map<String, String>> applied = new LinkedHashMap<Element, Map<String, String>>();
			for (Element style : doc.select("style"))
			{
				String css = COMMENT.matcher(style.data()).replaceAll("");
				css = removeAtRules(css);
				Matcher m = RULE.matcher(css);
				while (m.find())
				{
					Map<String, String> declarations = declarations(m.group(2));
					if (declarations.isEmpty())
						continue;
					for (String selector : m.group(1).split(","))
					{
						selector = selector.trim();
						if (selector.length() == 0 || selector.indexOf(':') >= 0)
							continue;
						Elements elements;
						try
						{
							elements = doc.select(selector);
						}
						catch (RuntimeException e)
						{
							continue;
						}
						for (Element element : elements)
						{
							Map<String, String> current = applied.get(element);
							if (current == null)
							{
								current = new LinkedHashMap<String, String>();
								applied.put(element, current);
							}
							current.putAll(declarations);
						}
					}
				}
			}
			for (Map.Entry<Element, Map<String, String>> entry : applied.entrySet())
			{
				Element element = entry.getKey();
				Map<String, String> style = new LinkedHashMap<String, String>(entry.getValue());
				style.putAll(declarations(element.attr("style")));
				StringBuilder text = new StringBuilder();
				for (Map.Entry<String, String> d : style.entrySet())
				{
					if (text.length() > 0)
						text.append(' ');
					text.append(d.getKey()).append(": ").append(d.getValue()).append(';');
				}
				element.attr("style", text.toString());
			}
			return doc.outerHtml();
		}
		catch (RuntimeException e)
		{
			logger.warn("Styles not inlined: " + e);
			return html;
		}
	}

	/**
	 * @return the CSS without its at-rules (and the blocks they own)
	 */
	private static String removeAtRules(String css)
	{
		StringBuilder out = new StringBuilder();
		int i = 0;
		while (i < css.length())
		{
			char c = css.charAt(i);
			if (c == '@')
			{
				int depth = 0;
				while (i < css.length())
				{
					char d = css.charAt(i++);
					if (d == ';' && depth == 0)
						break;
					if (d == '{')
						depth++;
					else if (d == '}')
					{
						depth--;
						if (depth <= 0)
							break;
					}
				}
				continue;
			}
			out.append(c);
			i++;
		}
		return out.toString();
	}

	private static Map<String, String> declarations(String block)
	{
		Map<String, String> result = new LinkedHashMap<String, String>();
		if (block == null)
			return result;
		for (String declaration : block.split(";"))
		{
			int colon = declaration.indexOf(':');
			if (colon <= 0)
				continue;
			String name = declaration.substring(0, colon).trim().toLowerCase();
			String value = declaration.substring(colon + 1).trim();
			if (name.length() > 0 && value.length() > 0)
				result.put(name, value);
		}
		return result;
	}
}
