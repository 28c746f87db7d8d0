/*
 * Load-test driver that starts a set number of threads, each posting one fixed XML body with a
 * text/xml UTF-8 header to one endpoint 100 times in a row. Each round builds a fresh NetClient,
 * prints the response text gathered in a StringBuffer with the thread's request count, error count
 * and elapsed milliseconds, then pauses. Exceptions are counted and printed without ending the
 * loop.
 */
package com.dorvotra;

import com.dorvotra.comm.utils.NetClient;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * @Description 功能描述 部分测试并发http请求
 */
public class TestVisitURL extends Thread {
	
	/**
	 * Starts tCount threads that run on their own; main returns at once, and the non-daemon
	 * threads keep the JVM running until their loops finish.
	 */
	public static void main(String[] args) {
		int tCount = 1;//线程数
		for (int i = 0; i < tCount; i++) {
			TestVisitURL t = new TestVisitURL();
			t.start();
		}
	}

	/**
	 * Counters are local to each thread, so with several threads the output lines interleave, each
	 * line carrying its own thread's counts; nJsq counts every attempt, failed ones included.
	 */
	public void run() {
		int nJsq = 0, nErrCount = 0;
		//循环次数
		for (int times = 100; times > 0; times--) {
		try {
			// A new client per round; an exception while constructing it lands in the outer catch,
			// not the inner one.
			NetClient netclient = new NetClient();
			nJsq++;
			// Taken before the body and headers are built, so the printed time covers that setup
			// as well as the post.
			Date d1 = new Date();
			String data = "<Program><FunctionID>JSY.BIZC131201</FunctionID><parameters><aaa027>630199</aaa027><aab001>0</aab001><aac001>45850565</aac001><aac004>女</aac004><aac006>19850520</aac006><aae140>390</aae140><aaz218>4620170627000029</aaz218><aka130>12</aka130><akb020>6301991000546</akb020><akb021>示范诊所</akb021><baa027>630121</baa027><bka001>1</bka001><bka002>1</bka002><bka004>43</bka004><bka005>000</bka005><bka008>示例路1号</bka008><bka010>0</bka010><bka013>20170627</bka013><bka014>3a0546</bka014><bka015>示范诊所</bka015><bka016>0</bka016><bka017>20170617</bka017><bka019>0002</bka019><bka020>骨二科</bka020><bka021>3001</bka021><bka022>骨二科</bka022><bka023>3007-7</bka023><bka026>S61.902</bka026><bka032>20170617</bka032><bka036>0</bka036><bka037>0</bka037><bka039>0</bka039><bka041>0</bka041><bka044>1</bka044><bka245>5000.00</bka245><bka414>0</bka414><bka415>0</bka415><bka438>1</bka438><bka501>630199</bka501><bka502>3</bka502><bka503>0001</bka503><bkm364a>0</bkm364a><bkm374>0</bkm374><bkm375>0</bkm375><bkm376>0</bkm376><bkm377>0</bkm377><bkm378>0</bkm378><caa027>6399-jm</caa027><currentpage>1</currentpage><currentresult>0</currentresult><entityorfield>false</entityorfield><kcd1id>1538e559-a34a-4ceb-a35c-f65335919a46</kcd1id><pagesize>30</pagesize><totalpage>0</totalpage><totalresult>0</totalresult><aae030></aae030><aae031></aae031><jxyInvoke>bizh120001_mccc_factor</jxyInvoke><oper_distric>630199</oper_distric><oper_centerid>630199</oper_centerid><oper_hospitalid>3A0546</oper_hospitalid><bka003>120</bka003></parameters><user_info><row1><center_id>630199</center_id><center_list>630199</center_list><user_kind>3</user_kind></row1></user_info></Program>";
			Map<String,String> mapHeader=new HashMap<String,String>();
			mapHeader.put("Content-Type", "text/xml; charset=UTF-8");
			String url="http://sicp.example:8081/sicp3_qhcx/ProcessSicp";
			
			int nTime = 100;//睡眠时间
			try
			{
				// The response text is read from this buffer once doPost returns.
				StringBuffer sbRet=new StringBuffer();
				
				netclient.doPost(url, mapHeader,data, 600000, sbRet);
				System.out.println("结果：");
				System.out.println(sbRet.toString());
				// Elapsed time is end minus start in milliseconds, e.g. a start at 1000 and an end
				// at 1350 prints time: 350; err shows errors so far, not for this request.
				System.out.println("test: "+nJsq + ", err:" + nErrCount+ ", time: "+(new Date().getTime() - d1.getTime()));
				// Only the success path pauses; a failed round goes straight to the next attempt.
				Thread.sleep(nTime);
			}
			catch (Exception e)
			{
				nErrCount++;
				System.out.println("Tread: " + Thread.currentThread() +",test: " + nJsq + ", Exception" + e.getMessage());
				
			}
		} 
		catch (Exception ex) {
			nErrCount++;
			System.out.println("test: " + nJsq + ", Exception" + ex.getMessage());
			
		}
		}
	}
}
