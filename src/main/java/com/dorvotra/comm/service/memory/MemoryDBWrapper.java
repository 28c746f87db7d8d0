/*
 * Supplies a MemoryDB once init has run: either the Spring bean named memoryDB, or a Redis-backed
 * store loaded from a config file in a platform-dependent directory.
 */
package com.dorvotra.comm.service.memory;

import com.dorvotra.comm.utils.SysUtils;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class MemoryDBWrapper implements ApplicationContextAware {
	
	private MemoryDB memoryDB = null;
	
	private String configFileName = "";
	
	private ApplicationContext mContext = null;
	
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException{
		mContext = applicationContext;
	}	
	
	public void init(){
		// A second call to init returns here and keeps the existing store.
		if(getMemoryDB()!= null) return;
		
		String systemName = SysUtils.getPlatform();
		// On an unmatched platform the path stays empty, so the config file name is used as given.
		String filePath = "";
		if("WINDOWS".equals(systemName)){
			filePath = "c:/dorvotra/";
		}
		else if("LINUX".equals(systemName)){
			filePath = "/etc/dorvotra/";
		}else if("MAC".equals(systemName)){
			filePath = "/Users/devuser/Documents/dev/pcloud_conf/";
		}
		
		// A blank file name, which is the default, selects the container bean, so
		// setApplicationContext must have run before init.
		if(StringUtils.isBlank(getConfigFileName())){
			memoryDB = (MemoryDB)mContext.getBean("memoryDB");
			return;
		}

		memoryDB = new MemoryDB_redis(filePath+getConfigFileName());
	}
	
	public MemoryDB getMemoryDB(){
		return this.memoryDB;
	}

	public String getConfigFileName() {
		return configFileName;
	}

	public void setConfigFileName(String configFileName) {
		this.configFileName = configFileName;
	}	
}
