/*
 * Creates a plain new thread for each task, with no naming, daemon or priority setting.
 */
package com.dorvotra.asyn.core.callback;

import java.util.concurrent.ThreadFactory;

public class CallBackThreadFactory implements ThreadFactory {
	
	public Thread newThread(Runnable r) {
		return new Thread(r);
	}

}
