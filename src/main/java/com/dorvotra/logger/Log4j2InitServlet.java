/*
 * At web application start, reads the log4j2ConfigLocation context parameter, splits it on tabs
 * and newlines into candidate paths, and sets the log4j.configurationFile system property to the
 * first candidate whose file exists. Each entry names a prefix before its first colon: "file" for
 * a file system path, or one starting with "classpath" for a path under the context class loader's
 * root. Entries without a colon are skipped; an unknown prefix or other error is logged and the
 * next entry tried. If none matches, the property is left unset and the log reports classpath
 * log4j2.xml.
 */
package com.dorvotra.logger;

import java.io.File;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * title:Log4j2InitServlet
 * </p>
 * <p>
 * 功能: 初始化Log4j2的配置信息
 * 
 * </p>
 * 
 */
public class Log4j2InitServlet implements ServletContextListener {
	/** 保存读取的配置文件的位置 */
	public static final String LOG4J2_CONFIG_LOCATION_PARAM = "log4j2ConfigLocation";

	/**
	 * 关闭Application的时候调用的方法
	 * 
	 * @param sce
	 *            servletContextEvent
	 */
	public void contextDestroyed(ServletContextEvent sce) {
	}

	/**
	 * 初始化contextInitialized
	 * 
	 * @param scEvent
	 *            servletContextEvent
	 */
	public void contextInitialized(ServletContextEvent scEvent) {
		String log4j2ConfigLocation = scEvent.getServletContext()
				.getInitParameter(LOG4J2_CONFIG_LOCATION_PARAM);
		
		
		String[] paths = log4j2ConfigLocation.split("[\\t\\n]+");
		if(paths==null||paths.length==0) {
			return;
		}
		
		File file = null;
		Log logger = LogFactory.getLog(Log4j2InitServlet.class);
		
		String finallyPath = null;
		for(String path : paths) {
			try {
				if(StringUtils.isBlank(path)||path.indexOf(":")<0) {
					continue;
				} else {
					path = path.trim();
					// A limit of 2 keeps later colons in the path, e.g. "file:C:/a.xml" gives
					// ["file", "C:/a.xml"].
					String[] info = path.split(":",2);
					if ("file".equals(info[0])) {
						// A separator is prepended to a relative path, so "file:etc/log4j2.xml"
						// becomes "/etc/log4j2.xml" on Unix; "file:C:/a.xml" is kept on Windows.
						file = new File(info[1]).isAbsolute() ? new File(info[1]) : new File(File.separator+info[1]);
					} else if(info[0].startsWith("classpath")){
						// getResource("") gives the class loader's root; info[1] is appended to
						// that path as is, so "classpath:log4j2.xml" names log4j2.xml at the root.
						file = new File(Thread.currentThread().getContextClassLoader().getResource("").toURI().getPath()+info[1]);
					} else {
						throw new RuntimeException("前缀"+info[0]+"无法识别");
					}
					if(file.exists()) {
						// Only an existing file ends the loop; a missing one moves on to the next
						// candidate.
						finallyPath = path;
						System.setProperty("log4j.configurationFile", file.toURI().toString());
						break;
					} else {
						continue;
					}
				}
			} catch(Exception e) {
				finallyPath = null;
				logger.error("加载web.xml中log4j2ConfigLocation配置的配置文件路径:"+path+"失败", e);
			}
		}
		
		logger.info("最终加载的配置文件为:"+(finallyPath==null?"classpath下的log4j2.xml":finallyPath));
	}
}
