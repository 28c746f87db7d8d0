package com.dorvotra.mq;

/** 
 * 队列接受者
 *    由接受者在初始化时自行开启1个或者多个（由用户确定数量）线程，来监听队列数据并获取数据
 */
public interface Consumer {
	/** 
	 * 创建消费者
	 * @param queue    监听的队列名称
	 * @param callback 监听到队列数据后的回调函数
	 */
	void createConsumer(String queue,MQCallback callback);
	
	/** 
	 * 移除消费者
	 * @param queue    移除的队列名称
	 */
	void removeComsumber(String queue);
}
