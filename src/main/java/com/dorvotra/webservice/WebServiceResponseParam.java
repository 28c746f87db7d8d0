package com.dorvotra.webservice;

import com.google.gson.Gson;
import com.dorvotra.comm.utils.XMLUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * webservice响应参数包装类
 */
public class WebServiceResponseParam extends HashMap
{
	/**
	 * Passed to XMLUtils as the output format name; null unless setFormate is called.
	 */
	private String formate;
	private String rootName;
	
	/** 
	 * 返回参数对应的xml字符串
	 * @return 返回XML字符串
	 */
	public String toXml()
	{
		return XMLUtils.map2xml(this,rootName,formate);
	}
	
	/** 
	 * 返回参数对应的json字符串
	 * @return 返回json字符串
	 */
	public String toJson()
	{
		// Serializes only the map entries; formate and rootName are not written.
		return new Gson().toJson(this);
	}
	
	/** 
	 * 设置生成xml时使用的格式
	 * @param formate      格式名称
	 */
	public void setFormate(String formate)
	{
		this.formate=formate;
	}
	
	/**
	 * 设置参数域的属性值
	 * @param key    参数名称
	 * @param value  参数值
	 */
	public void setValue(String key,Object value)
	{
		put(key,value);
	}
	
	/** 
	 * 存入列表参数值
	 * @param listName  函数接收的参数名称
	 * @param listValue 传出的列表内容对象
	 */
	@SuppressWarnings("unchecked")
	public void setList(String listName,List<Map> listValue)
	{
		put(listName,listValue);
	}
	
	/** 
	 * 取得列表参数值
	 * @param listName 调用参数的名称
	 * @return 返回Map形式的数据内容
	 */
	@SuppressWarnings("unchecked")
	public List<Map> getList(String listName)
	{
		// Unlike the request class, a non-list value here fails with ClassCastException, and a
		// missing key gives null.
		return (List)get(listName);
	}
	
	/** 
	 * 取得参数域的属性值
	 * @param key 调用参数的名称
	 * @return 返回参数对应的字符串值
	 */
	@SuppressWarnings("unchecked")
	public String getValue(String key)
	{
		// A non-string value fails with ClassCastException.
		return (String)get(key);
	}
	
	/** 
	 * 设置xml根节点名称，该属性通过服务处理处理后进行设置，如果是非xml类型，则设置无用
	 * @param rootName              xml根节点名称
	 */
	public void setRootName(String rootName)
	{
		this.rootName=rootName;
	}
	
	
	public static void main(String[] args)
	{
		WebServiceResponseParam m=new WebServiceResponseParam();
		m.setValue("ErrorNo", "1");
		m.setValue("ErrorMessage", "");
		Map parameters=new HashMap();
		parameters.put("issuccess", "1");
		m.setValue("parameters", parameters);
		List list=new ArrayList();
		Map row1=new HashMap();
		row1.put("aac004", "女");
		row1.put("aac040", 570.7);
		row1.put("aab069", "示例单位(聘用)");
		list.add(row1);
		m.setValue("resultinfo", list);
		
		m.setFormate("yb");
		
		System.out.println(m.toXml());
		
	}
}
