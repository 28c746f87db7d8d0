/*
 * Parses an incoming payload into this map, choosing SOAP, XML, JSON or a pipe-delimited
 * DATAEXCHANGE format from its first characters and recording the choice in dataType. Callers read
 * fields through getValue and getList. DATAEXCHANGE fills the fixed keys FunctionID, usr, pwd,
 * HEADER and DATA, plus VERSION when present.
 */
package com.dorvotra.webservice;

import com.google.gson.Gson;
import com.dorvotra.comm.exception.ApusException;
import com.dorvotra.comm.utils.SoapUtils;
import com.dorvotra.comm.utils.XMLUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentException;

/**
 * webservice请求参数包装类
 */
public class WebServiceRequestParam extends HashMap
{	
	private String dataType;
	
	/**
	 * 构造函数
	 * @param xml webservice传入的参数
	 */
	@SuppressWarnings("unchecked")
	public WebServiceRequestParam(String xml)
	{

		// Only the first 50 characters are inspected, and shorter input drops its last character:
		// a 10-character payload checks characters 0 to 8, and an empty string makes substring
		// fail.
		int nLen=50;
		if (xml.length()<nLen+1) nLen=xml.length()-1;
		
		String strTmp=xml.substring(0, nLen);
		strTmp=strTmp.trim().toLowerCase();
		
		// The checks run in this order on a lower-cased prefix, so a soap tag wins over a program
		// tag and detection ignores case.
		if (strTmp.indexOf("<soap", 0)>=0)
		{
			dataType="SOAP";
			
			try
			{
				putAll(SoapUtils.soap2map(xml));
			}
			catch (DocumentException e)
			{
				throw new ApusException("非法的Soap字符串格式");
			}
		}
		else if (strTmp.indexOf("<program", 0)>=0)
		{
			dataType="XML";
			
			try
			{
				putAll(XMLUtils.xml2map(xml));
			}
			catch (DocumentException e)
			{
				throw new ApusException("非法的XML字符串格式");
			}
		}
		else if (strTmp.startsWith("{"))
		{
			dataType="JSON";
			
			try
			{
				Gson g=new Gson();
				putAll(g.fromJson(xml, Map.class));
			}
			catch (Exception e)
			{
				throw new ApusException("非法的JSON字符串格式");
			}
		}
		else if (strTmp.startsWith("<dataexchange>"))
		{
			dataType="DATAEXCHANGE";
			
			processWithDataExchange(xml);
		}
		else
		{
			throw new ApusException("无法识别的数据格式");
		}
		

	}
	private void processWithDataExchange(String strTmp)
	{
		// Parsing matches these upper-case markers exactly, unlike the lower-cased detection.
		String DATAEXCHANGE="<DATAEXCHANGE>";
		String VERSION="<VERSION>";
		String HEADER="<HEADER>";
		String DATA="<";
		//输入信息
		String s1,s2,s3;
		String sVersion;//版本号
		
		int nHeaderPos=strTmp.indexOf(HEADER);
		if (nHeaderPos<0)
			throw new ApusException("非法协议，原因：DATAEXCHANGE格式字符串无法找到<HEADER>标识");
		
		// The body starts at the first < after the header tag's own <, meaning the next tag; with
		// none, HEADER runs to the end and DATA is empty.
		int nDataPos=strTmp.indexOf(DATA,nHeaderPos+1);
		if (nDataPos<0)
			nDataPos=strTmp.length();
		
		s1=strTmp.substring(DATAEXCHANGE.length(),nHeaderPos);
		int pVer=s1.indexOf(VERSION);
		if (pVer>0) //格式中可以不带版本号
		{
			sVersion=s1.substring(pVer+VERSION.length(),s1.length());
			
			put("VERSION", sVersion);
			
			s1=s1.substring(0,pVer);
		}
		
		// Exactly three fields are required; String.split drops trailing empty strings, so a|b|
		// yields two fields and is rejected.
		String[] ss1=s1.split("\\|");
		if (ss1.length!=3)
			throw new ApusException("非法协议，原因：DATAEXCHANGE格式字符串头部字段数目错误，需要域数量为："+3+"，实际为："+ss1.length+", 实际值："+s1);
		
		put("FunctionID",ss1[0]);
		put("usr",ss1[1]);
		put("pwd",ss1[2]);
		
		//HEADER
		s2=strTmp.substring(nHeaderPos+HEADER.length(),nDataPos);
		
		// Twelve fields are required; they are stored as a String array, so read them with get,
		// not getValue.
		String ss2[]=s2.split("\\|");
		if (ss2.length != 12)
			throw new ApusException("非法协议，原因：HEADR部分格式字符串字段数目错误，需要域数量为："+12+"，实际为："+ss2.length);
		
		put("HEADER",ss2);
		
		s3=strTmp.substring(nDataPos);
		
		put("DATA",s3);
		
	}
	
	/** 
	 * 取得列表参数值
	 * @param key 调用参数的名称
	 * @return 返回Map形式的数据内容
	 */
	@SuppressWarnings("unchecked")
	public List<Map> getList(String key)
	{
		// Returns an empty immutable list when the key is missing or holds something other than a
		// list.
		Object obj=get(key);
		if (obj instanceof List)
			return (List)obj;
		else
			return Collections.EMPTY_LIST;
	}
	
	/**
	 * 取得参数域的属性值
	 * @param key  参数名称，比如入参FunctionID，会直接返回"FunctionID"对应的参数内容
	 * @return 返回FunctionID对应的具体值
	 */
	public String getValue(String key)
	{
		// Casts directly, so a non-string value such as the HEADER array throws
		// ClassCastException.
		return (String)get(key);
	}

	public static void main(String[] args)
	{
		
		String xml="<DATAEXCHANGE>\n1004-S-01|demo_user|PASSWORD_HASH_PLACEHOLDER\n<VERSION>\n1.0<HEADER>\nV1.0|43000000120161215000004094|430000601|430000000|430000601|43000000120161215000004094|017|1|20161215101115|20161215|101115|0\n<CARD>\n1||||H00000000|430000|\n<END>\n响应串：\n<HEADER>\nV1.0|43000000120161215000004094|017170313111512851|430000601|430000000|430000601|43000000120161215000004094|017|201703131112|0|2|0|远程调用出错:HTTP_STATUS_CODE:500,Internal Server Error\n<CARD>\n||||||||||||||\n<END>";        
		
		WebServiceRequestParam r =new WebServiceRequestParam(xml);
		System.out.println(r.keySet());
		System.out.println("VVVVV"+r.get("VERSION")+"SSSSSS");
	}
	public String getDataType()
	{
		return dataType;
	}
	public void setDataType(String dataType)
	{
		this.dataType = dataType;
	}
}
