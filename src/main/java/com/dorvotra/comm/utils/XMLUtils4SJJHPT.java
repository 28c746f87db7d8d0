/*
 * Performs the same XML and map conversion as XMLUtils, with its own bToLower flag and its own
 * parser setup, but createE here can lowercase element names. The forceLower flag passes down to
 * nested maps. It is always switched on for the contents of list items and off for bean
 * properties, so rows come out with lowercase field names while the keys above them keep their
 * case. map2xml starts with lowercasing off.
 */
package com.dorvotra.comm.utils;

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

public class XMLUtils4SJJHPT {
	/**
	 * Independent of the XMLUtils flag; setting one does not change the other.
	 */
	private static boolean bToLower = false;

	// 解析时禁用外部实体，防止XXE
	private static Document parseText(String xml) throws DocumentException {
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
			// Null or blank input returns null rather than an empty map.
			return null;
		}

		Map retMap = new LinkedHashMap();
		Document document = parseText(xml);
		Element rootE = document.getRootElement();
		List<Element> secondEs = rootE.elements();
		for(Element secondE : secondEs)
		{
			//第二层
			Object value = null;
			List<Element> thirdEs = secondE.elements();
			// A second-level element without children maps to its trimmed text.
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
							// Fourth-level elements with children become a list of maps built from
							// the sixth level's trimmed text.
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
				// A single leaf among the third-level children makes the whole entry a map of
				// leaves and discards any rows beside it, e.g. <a><x>1</x><row><y>2</y></row></a>
				// gives a -> {x=1}.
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
		// An empty or null map yields an empty string, and a blank root name falls back to
		// Program.
		if(CollectionUtils.isEmpty(xmlMap)) return StringUtils.EMPTY;
		if(StringUtils.isBlank(rootEStr)) rootEStr = "Program";

		Document document = DocumentHelper.createDocument();
		Element rootE = document.addElement(rootEStr);
		createE(rootE, xmlMap, formate);

		//设置编码
		document.setXMLEncoding(encode);

		return document.asXML();
	}

	public static Element createE(Element e, Map xmlMap,String formate){
		// Entry point with lowercasing off, so keys at this level keep their case.
		return createE(e, xmlMap, formate,false);
	}
	
	public static Element createE(Element e, Map xmlMap,String formate, boolean forceLower){
		for (Object xmlMapKey : xmlMap.keySet()) {
			String xmlMapKeyStr = xmlMapKey.toString();
			// The key is lowercased before the list item name is derived, so the trailing-s rule
			// also sees the lowercase key.
			if(forceLower) {
				xmlMapKeyStr = xmlMapKeyStr.toLowerCase();
			}
			
			Element secondE = e.addElement(xmlMapKeyStr);
			Object value = xmlMap.get(xmlMapKey);
			if(value instanceof List){
				int i = 1;
				// List items must be Maps; anything else fails with ClassCastException in the
				// loop.
				List<Map> valueList = (List<Map>)value;
				for(Map map : valueList){
					// "yb" gives row1, row2 and so on; "yb2" gives plain "row"; any other value
					// strips a trailing "s" from the key.
					String thirdEName = "yb".equals(formate) ? "row" + (i++) : "yb2".equals(formate) ? "row" : xmlMapKeyStr.replaceAll("s$", "");
					Element thirdE = secondE.addElement(thirdEName);
					// Rows always recurse with lowercasing on. In main, resultinfo keeps its case,
					// its item is named row1 by the yb rule, and AAZ049 inside it is written as
					// aaz049.
					createE(thirdE, map, formate,true);
				}
			} else if(value instanceof Map){
				// Nested maps inherit the caller's flag, so a map inside a row stays lowercase.
				createE(secondE, (Map) value, formate,forceLower);
			} else if(value instanceof BaseBean){
				//如果是对象，转换为map
				try {
					Map m = BeanUtils.describe(value);
					// Bean properties go through the three-argument overload, which turns
					// lowercasing off even inside a row.
					createE(secondE, m, formate);
				} catch (Exception e1) {
					throw new ApusException("对象翻译map失败：" + ((BaseBean) value).toJson(), e1);
				}

			} else {
				// A null value leaves an empty element named after the key.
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
			// Ampersand goes first so entities added later are not escaped twice: < becomes &lt;,
			// not &amp;lt;.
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
				// Restoring &amp; last keeps &amp;lt; as &lt; instead of turning it into <.
				strTransString = strTransString.replaceAll(strEntityChar,
						strMarkupChar);
			}
		}
		return new StringBuilder(strTransString);
	}

	public static void main(String[] args) throws IOException, DocumentException {
		String  xml = "<Program><ErrorNo>1</ErrorNo><ErrorMessage></ErrorMessage><ErrorType>0</ErrorType><parameters><issuccess>1</issuccess></parameters><resultinfo><row1><AAZ049>EB1077F59C8DABDA3660DD93DD025004</AAZ049></row1></resultinfo></Program>";
		// Parses with XMLUtils.xml2map, then prints the map rebuilt by this class's map2xml with
		// yb row naming.
		Map xml2map = XMLUtils.xml2map(xml);
		System.out.println(map2xml(xml2map, "Program", "yb"));
	}

	public static boolean isbToLower() {
		return XMLUtils4SJJHPT.bToLower;
	}

	/**
	 * The flag stays set for all later xml2map calls on this class until it is reset.
	 */
	public static void setbToLower(boolean bToLower) {
		XMLUtils4SJJHPT.bToLower = bToLower;
	}
}
