/*
 * Holds the data source key per thread in a ThreadLocal, so concurrent threads route
 * independently; a key left unremoved stays with a reused thread.
 */
package com.dorvotra.datasource;

//保存上下文，即存数据
public class DataSourceContextHolder {
	
	private static final ThreadLocal<String> contextHolder = new ThreadLocal<String>();
	
	//将数据源类型放进contextHolder
	public static void setDataSourceType(String dataSourceID){
		contextHolder.set(dataSourceID);
	}

	//获取数据源类型
	public static String getDataSourceID(){
		return contextHolder.get();
	}
	
	//完成数据操作后清空当前操作数据源类型
	public static void clearDataSourceType() {
		contextHolder.remove();
	}
}
