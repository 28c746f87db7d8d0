package com.dorvotra.mq;

/**
 * 队列生产者
 */
public interface Producer {
	/** 
	 * 发送队列数据
	 * @param queueName    队列名称
	 * @param obj      数据对象，需要实现序列化的类	 
	 */
	void send(String queueName,Object obj);
}
