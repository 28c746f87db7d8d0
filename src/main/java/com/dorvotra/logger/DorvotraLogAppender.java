/*
 * A log4j 1.x appender that turns each event into a LoggerParam record (app, module, host id,
 * level, message plus per-thread extra text, time) and sends it through a Redis-backed producer to
 * the queue named by mq. The first append runs init, which picks a properties file by platform,
 * reads redispath and assist_uuid, and builds the shared MemoryDB and producer. The init flags,
 * producer and serviceid are static, so every instance shares one configuration and one outcome;
 * after a failed init each event is only printed to standard output.
 */
package com.dorvotra.logger;

import com.dorvotra.comm.service.memory.MemoryDB;
import com.dorvotra.comm.service.memory.MemoryDB_redis;
import com.dorvotra.comm.utils.SysUtils;
import com.dorvotra.comm.utils.ToolUtil;
import com.dorvotra.mq.Producer_redis;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Powersi云计算平台统日志Appender
 * @brief DorvotraLogAppender
 */
public class DorvotraLogAppender extends AppenderSkeleton {

	/**
	 * 系统名称
	 */
	private String appname;
	/**
	 * 模块信息
	 */
	private String model;
	/**
	 * 编码
	 */
	private String encoding;
	
	/**
	 * 输出到何处
	 */
	private String mq = "DORVOTRA_LOGGER";
	/**
	 * 对应的serviceid
	 */
	private static String serviceid;

	private static MemoryDB memoryDB = null;

	private static Producer_redis producer = new Producer_redis();


	/**
	 * Set before loading, so init runs once per class even when loading then fails, and a failure
	 * is never retried.
	 */
	private static boolean mBInited  = false;
	private static boolean mBInitFailed = false;
	private synchronized void init(){
		if(mBInited) {
			return;
		}
		mBInited = true;
		String systemName = SysUtils.getPlatform();
		// On any other platform the path stays empty, opening it throws, and the catch marks init
		// as failed.
		String filePath = "";
		if("WINDOWS".equals(systemName)){
			filePath = "c:/dorvotra/pcloud_assist.properties";
		}else if ("LINUX".equals(systemName)){
			filePath = "/etc/dorvotra/pcloud_assist.properties";
		}else if("MAC".equals(systemName)){
			filePath = "/Users/devuser/Documents/dev/pcloud_conf/pcloud_assist.properties";
		}

		try {
			Properties prop = new Properties();
			try (InputStream in = new FileInputStream(filePath)) {
				prop.load(in);
			}
			String redisPath = prop.getProperty("redispath");
			if(StringUtils.isBlank(redisPath)) {
			    mBInitFailed = true;
				throw new RuntimeException("尚未配置日志使用的redis参数，无法记录日志");
			}
			// The null check keeps a single MemoryDB for the class once one has been built.
			if(memoryDB==null) {
				memoryDB = new MemoryDB_redis(redisPath);
				producer.setMemoryDB(memoryDB);
			}
			serviceid = prop.getProperty("assist_uuid");
			if(StringUtils.isBlank(serviceid)){
				System.out.println("尚未配置assist_uuid，记录的日志无法对应主机!");
			}
		} catch (Exception e) {
			System.out.println("读取Powerlogger配置发生异常: "+ToolUtil.getExceptionInfo(e));
			mBInitFailed = true;
		}
		
	}
	
	public DorvotraLogAppender() {
		super();
	}

	/**
	 * 关闭
	 * 
	 */
	public void close() {

	}

	/**
	 * 是否需要layout
	 * 
	 */
	public boolean requiresLayout() {
		return false;
	}

	/**
	 * 添加到缓存
	 * 
	 * @param event
	 *            LoggingEvent
	 */
	protected void append(LoggingEvent event) {
		// init is synchronized and returns at once after its first run, so later events only take
		// the lock.
		init();
		if(mBInitFailed) {
			System.out.println("因为初始化失败，无法记录日志，内容：\r\n"+event.getMessage().toString());
			return;
		}
		LoggerParam log = new LoggerParam();
		try {
			log.setApp(appname);
			log.setModule(model);
			if (StringUtils.isBlank(serviceid)) {
				System.out.println("尚未配置assist_uuid，记录的日志无法对应主机!");
				log.setServerid("未配置");
			}else{
				log.setServerid(serviceid);
			}
			log.setType(event.getLevel().toString());
			// Appends the extra text set for the current thread through DorvotraLogHelper, or
			// nothing when none is set.
			log.setDetail(event.getMessage().toString() + DorvotraLogHelper.getLogAddedInfo());
			log.setTime(new Date());

			// Exceptions while building or sending the record are caught and printed, so they
			// don't reach the code that logged.
			producer.send(mq, log);
		} catch (Exception e) {
			System.out.println("日志记录异常："+ToolUtil.getExceptionInfo(e));
		}
	}

	/**
	 * log4j 1.x fills appname, model and mq from appender properties through these bean setters.
	 */
	public void setAppname(String appname) {
		this.appname = appname;
	}

	public void setModel(String model) {
		this.model = model;
	}

    public static void main(String[] args) {
        System.out.println("000-----999".replace("-","1"));
    }

	public void setMq(String mq) {
		this.mq = mq;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}
}
