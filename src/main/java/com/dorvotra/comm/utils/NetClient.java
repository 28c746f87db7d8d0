/*
 * Sends one HTTP POST with a UTF-8 string body and appends the UTF-8 response text to the caller's
 * buffer, turning failures into project exceptions. Each call opens and closes its own HttpClient.
 */
package com.dorvotra.comm.utils;

import com.dorvotra.comm.exception.ApusException;
import com.dorvotra.comm.exception.ApusNetConnectTimeoutException;
import com.dorvotra.comm.exception.ApusNetReadTimeoutException;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Map;

import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * http客户端
 */
public class NetClient {

	/**
	 * 以UTF-8编码POST数据，返回内容追加到sbRet
	 * @param url      地址
	 * @param mapHeader 请求头
	 * @param data     发送的数据
	 * @param nTimeout 连接及读取的超时时间(毫秒)
	 * @param sbRet    返回内容
	 */
	public void doPost(String url, Map<String, String> mapHeader, String data, int nTimeout, StringBuffer sbRet) {
		HttpPost httpPost = new HttpPost(url);
		// The one timeout bounds connecting and each wait for data, not the whole request: 5000
		// allows 5 seconds per gap between packets.
		httpPost.setConfig(RequestConfig.custom().setConnectTimeout(nTimeout).setSocketTimeout(nTimeout).build());
		if (mapHeader != null) {
			for (Map.Entry<String, String> header : mapHeader.entrySet()) {
				httpPost.setHeader(header.getKey(), header.getValue());
			}
		}
		httpPost.setEntity(new StringEntity(data, "UTF-8"));
		// Resources close in reverse order, response then client, after the body has been read.
		try (CloseableHttpClient httpclient = HttpClients.createDefault();
				CloseableHttpResponse response = httpclient.execute(httpPost)) {
			int statusCode = response.getStatusLine().getStatusCode();
			// Any status other than 200, even 201 or 204, is an error, and sbRet is left
			// unchanged.
			if (statusCode != HttpStatus.SC_OK) {
				throw new ApusException("HTTP_STATUS_CODE:" + statusCode + "," + response.getStatusLine().getReasonPhrase());
			}
			sbRet.append(EntityUtils.toString(response.getEntity(), "UTF-8"));
		} catch (ConnectTimeoutException e) {
			throw new ApusNetConnectTimeoutException("连接超时:" + url, e);
		} catch (SocketTimeoutException e) {
			throw new ApusNetReadTimeoutException("读取超时:" + url, e);
		} catch (IOException e) {
			throw new ApusException("远程调用出错:" + e.getMessage(), e);
		}
	}
}
