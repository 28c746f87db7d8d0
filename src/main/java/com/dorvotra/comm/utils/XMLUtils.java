/*
 * Converts between XML strings and nested maps. xml2map parses with external entities off and
 * walks a fixed depth below the root, turning leaf elements into trimmed text, row containers into
 * lists of maps and field groups into maps. map2xml builds a dom4j document and hands the tree to
 * the recursive createE, which names list items by the formate code. The static bToLower flag is
 * shared by all callers and, when set, lowercases every key xml2map produces; transMarkupChar
 * escapes or restores the five XML special characters.
 */
package com.dorvotra.comm.utils;

import com.google.gson.Gson;
import com.dorvotra.comm.bean.BaseBean;
import com.dorvotra.comm.exception.ApusException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.springframework.util.CollectionUtils;
import org.xml.sax.SAXException;

public class XMLUtils {
	/**
	 * Read on every put in xml2map, so changing it affects all threads and every later call.
	 */
	private static boolean bToLower = false;

	// 解析时禁用外部实体，防止XXE
	static Document parseText(String xml) throws DocumentException {
		SAXReader reader = new SAXReader();
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException ex) {
			throw new DocumentException(ex.getMessage(), ex);
		}
		return reader.read(new StringReader(xml));
	}

	public static Map xml2map(String xml) throws DocumentException{
		if(StringUtils.isBlank(xml)){
			// Null or blank input gives null, not an empty map.
			return null;
		}

		// LinkedHashMap keeps document order; a repeated element name overwrites the earlier value
		// but keeps the earlier position.
		Map retMap = new LinkedHashMap();
		Document document = parseText(xml);
		Element rootE = document.getRootElement();
		List<Element> secondEs = rootE.elements();
		for(Element secondE : secondEs)
		{
			//第二层
			Object value = null;
			List<Element> thirdEs = secondE.elements();
			// Second-level leaves become trimmed text; elements with children are split below into
			// leaf fields (valueMap) and row elements (valueList).
			if(!CollectionUtils.isEmpty(thirdEs)){
				Map valueMap = new LinkedHashMap();
				List<Map> valueList = new ArrayList();
				for(Element thirdE : thirdEs)
				{
					//第三层
					List<Element> fourthEs = thirdE.elements();
					if(!CollectionUtils.isEmpty(fourthEs)){
						Map map = new LinkedHashMap();
						for(Element fourthE : fourthEs)
						{
							//第四层
							List<Element> fiveEs = fourthE.elements();
							// A fourth-level element with children becomes a list of maps, one per
							// fifth-level child, holding the trimmed text of each sixth-level
							// element.
							if(!CollectionUtils.isEmpty(fiveEs)){
								List<Map> valuesList = new ArrayList();
								for(Element fiveE : fiveEs)
								{
									//第5层
									Map maps = new LinkedHashMap();
									List<Element> sixEs = fiveE.elements();
									for(Element sixE : sixEs)
									{
										if(isbToLower()){
											maps.put(sixE.getName().toLowerCase(),sixE.getText().trim());
										}else {
											maps.put(sixE.getName(), sixE.getText().trim());
										}
									}

									valuesList.add(maps);
								}
								if(isbToLower()){
									map.put(fourthE.getName().toLowerCase(), valuesList);
								}else {
									map.put(fourthE.getName(), valuesList);
								}
							}else {
								if(isbToLower()){
									map.put(fourthE.getName().toLowerCase(), fourthE.getText().trim());
								}else {
									map.put(fourthE.getName(), fourthE.getText().trim());
								}
							}
						}
						valueList.add(map);
					}else {
						if(isbToLower()){
							valueMap.put(thirdE.getName().toLowerCase(), thirdE.getText().trim());
						}else {
							valueMap.put(thirdE.getName(), thirdE.getText().trim());
						}
					}
				}
				// If any third-level child was a leaf, the leaf map is used and the rows are
				// dropped. In main, ryxx has row1 and row2, both with children, so it becomes a
				// list of two maps, and row2's fyxx becomes a list of its two row maps.
				if(!CollectionUtils.isEmpty(valueMap)){
					value =  valueMap;
				}else{
					value =  valueList;
				}
			}else {
				value =  secondE.getText().trim();
			}
			if(isbToLower()){
				retMap.put(secondE.getName().toLowerCase(), value);
			}else {
				retMap.put(secondE.getName(), value);
			}
		}
		return retMap;
	}

	public static String map2xml(Map xmlMap, String rootEStr, String formate) {
		return map2xml(xmlMap, rootEStr, formate, "utf-8");
	}

	public static String map2xml(Map xmlMap, String rootEStr, String formate, String encode) {
		if(CollectionUtils.isEmpty(xmlMap)) return StringUtils.EMPTY;
		// An empty or null map gives an empty string rather than a bare root element.
		if(StringUtils.isBlank(rootEStr)) rootEStr = "Program";

		Document document = DocumentHelper.createDocument();
		Element rootE = document.addElement(rootEStr);
		createE(rootE, xmlMap, formate);

		//设置编码
		document.setXMLEncoding(encode);

		// The encoding only goes into the XML declaration; the result is still a Java String.
		return document.asXML();
	}

	public static Element createE(Element e, Map xmlMap,String formate){
		for (Object xmlMapKey : xmlMap.keySet()) {
			String xmlMapKeyStr = xmlMapKey.toString();

			Element secondE = e.addElement(xmlMapKeyStr);
			Object value = xmlMap.get(xmlMapKey);
			if(value instanceof List){
				int i = 1;
				// Every list item must be a Map; the cast is unchecked, so an item of another type
				// throws ClassCastException when the loop reaches it.
				List<Map> valueList = (List<Map>)value;
				for(Map map : valueList){
					// Names each list item element. "yb" gives row1, row2 and so on; "yb2" gives
					// plain "row"; any other value strips a trailing "s" from the key, e.g. "items"
					// becomes "item".
					String thirdEName = "yb".equals(formate) ? "row" + (i++) : "yb2".equals(formate) ? "row" : xmlMapKeyStr.replaceAll("s$", "");
					Element thirdE = secondE.addElement(thirdEName);
					createE(thirdE, map, formate);
				}
			} else if(value instanceof Map){
				createE(secondE, (Map) value, formate);
			} else if(value instanceof BaseBean){
				//如果是对象，转换为map
				try {
					// describe turns the bean's readable properties into a map of strings, which
					// is then written like any nested map.
					Map m = BeanUtils.describe(value);
					createE(secondE, m, formate);
				} catch (Exception e1) {
					throw new ApusException("对象翻译map失败：" + ((BaseBean) value).toJson(), e1);
				}

			} else {
				// A null value still leaves an empty element named after the key.
				if(value != null){
					secondE.setText(value.toString());
				}
			}
		}

		return e;
	}

	/**
	 * xml转义字符的带入/带出
	 *
	 * iFlag为1时实现带入（转义），否则实现带出的转义还原
	 * */
	public static StringBuilder transMarkupChar(String strValue, int iFlag) {
		// 若空值，则直接返回
		if (strValue == null) {
			return new StringBuilder("");
		}
		// 转义后字符串
		String strTransString = "";
		// 转义前字符
		String[] strMarkupCharArray = {"&", ">", "<", "\"", "'"};
		// 转义后字符
		String[] strEntityCharArray = {"&amp;", "&gt;", "&lt;", "&quot;", "&apos;"};
		// 中间字符
		String strMarkupChar = "";
		String strEntityChar = "";

		strTransString = strValue;
		// 带入(转义)
		if (iFlag == 1) {
			// Ampersand is replaced first so the ampersands of entities added later are not
			// escaped again: < becomes &lt;, not &amp;lt;.
			for (int i = 0; i < strMarkupCharArray.length; i++) {
				strMarkupChar = strMarkupCharArray[i];
				strEntityChar = strEntityCharArray[i];
				strTransString = strTransString.replaceAll(strMarkupChar,
						strEntityChar);
			}
		}
		// 带出（还原）
		else {
			// 为防止 &--》& ; lt;--》<;出现这种情况，所以要进行倒序替换
			for (int i = strMarkupCharArray.length - 1; i >= 0; i--) {
				strMarkupChar = strMarkupCharArray[i];
				strEntityChar = strEntityCharArray[i];
				// Because &amp; is restored last, &amp;lt; becomes &lt; rather than <.
				strTransString = strTransString.replaceAll(strEntityChar,
						strMarkupChar);
			}
		}
		return new StringBuilder(strTransString);
	}

	public static void main(String[] args) throws IOException, DocumentException {
		// Prints the parsed sample as JSON to show the list and map shapes xml2map produces.
		String str = "<Program><ryxx><row1><usr>test_user</usr></row1><row2><usr>test_userssssssss</usr><fyxx><row1><aab034>430602</aab034><aac012>011</aac012></row1><row2><aab034>430602ssss</aab034><aac012>011ssssss</aac012><aac0dsa12>011ssssssssssssssssssssssssssss</aac0dsa12></row2></fyxx></row2></ryxx></Program>";
		Map m = xml2map(str);
		System.out.println(new Gson().toJson(m));
	}

	public static boolean isbToLower() {
		return XMLUtils.bToLower;
	}

	/**
	 * The flag stays in force for every later xml2map call in the JVM until it is reset.
	 */
	public static void setbToLower(boolean bToLower) {
		XMLUtils.bToLower = bToLower;
	}
}
