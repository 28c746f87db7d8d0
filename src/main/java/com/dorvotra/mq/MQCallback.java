package com.dorvotra.mq;

/**
 * MQ队列的回调接口
 */
public interface MQCallback {
	/** 
	 * 从MQ接收到消息
	 * @param queue      队列名称
	 * @param message    传递的消息
	 */
	void onMessageArrived(String queue,Object message);
}
