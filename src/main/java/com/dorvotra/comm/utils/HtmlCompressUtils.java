/*
 * Walks a file or directory tree and posts the text of each file whose name ends with a given
 * suffix to a remote HTML tool endpoint as form fields code and operate. When the JSON reply has a
 * true status, the file is overwritten with the returned text. The one-argument compress applies
 * the .html suffix and the compress operation and turns IOException into ApusException. Files are
 * handled one after another on a single client and request object per call.
 */
package com.dorvotra.comm.utils;

import com.dorvotra.comm.exception.ApusException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 项目Html页面压缩工具类
 * Html在线压缩：http://tool.lu/html/
 *
 */
public class HtmlCompressUtils {
	private final static Logger logger = LoggerFactory.getLogger(HtmlCompressUtils.class);
	
	/**
	 * 压缩某个路径下所有.html文件
	 * @param dir
	 */
	public static void compress(File dir){
		try {
			// Wraps the checked IOException in the unchecked ApusException so callers need no
			// throws clause.
			compress(dir, ".html", "compress");
		} catch (IOException e) {
			e.printStackTrace();
			throw new ApusException("压缩文件失败", e);
		}
	}
	
	/**
	 * Html在线压缩：http://tool.lu/html/
	 */
	@SuppressWarnings({ "resource", "rawtypes" })
	public static void compress(File dir,String endWith,String operate) throws ClientProtocolException, IOException{
		// A null or missing path prints a message and returns without throwing.
		if(dir==null || !dir.exists()){
			System.out.println("文件不存在！");
			return;
		}
		// Each call, including each recursive call for a subdirectory, makes its own client and
		// shuts it down at the end.
		HttpClient httpclient = new DefaultHttpClient();
		//URL: http://tool.lu/html/ajax.html
		//Method: POST
		//Param: code=(文件内容)&operate=compress
		//return object 
		HttpPost httpPost = new HttpPost("http://tool.lu/html/ajax.html");
		File[] fileArr = null;
		if(!dir.isDirectory()){
			// A single file is wrapped as a one-element array so it goes through the same suffix
			// check.
			fileArr = new File[]{dir};
		}else{
			fileArr = dir.listFiles();
		}
		
		for (File file : fileArr) {
			if(file.isDirectory()){
				// Subdirectories are handled by a recursive call with the same suffix and
				// operation.
				compress(file, endWith, operate);
			}
			if(file.getName().endsWith(endWith)){
				String filePath = file.getAbsolutePath();
				BufferedReader br = new BufferedReader(new FileReader(file));
				String result = null;
				StringBuffer fileBuffer = new StringBuffer();
				while((result=br.readLine())!=null){
					// readLine strips line endings, so each line is sent followed by a line break.
					fileBuffer.append(result).append("\n");
				}
				br.close();
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
	            nvps.add(new BasicNameValuePair("code", fileBuffer.toString()));
	            nvps.add(new BasicNameValuePair("operate", operate));
	            // The one HttpPost is reused for every file, and its entity is replaced with the
	            // current file's content each time.
	            httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
	            HttpResponse response = httpclient.execute(httpPost);
	            int statusCode = response.getStatusLine().getStatusCode();
	            if (statusCode == HttpStatus.SC_OK) {
	            	BufferedWriter bw = null;
	            	HttpEntity entity = response.getEntity();
					br = new BufferedReader(new InputStreamReader(
							entity.getContent(), "utf-8"));
					result = null;
					fileBuffer = new StringBuffer();
					while ((result = br.readLine()) != null) {
						// Reply lines are joined without separators before being parsed as JSON.
						fileBuffer.append(result);
					}
					int flen = fileBuffer.length();
					if (flen > 0) {
						// The reply is expected to hold a boolean "status" and the processed HTML
						// in "text".
						Map map = (Map) ToolUtil.strJson2Obj(fileBuffer.toString(), Map.class);
						if ((Boolean) map.get("status")) {
							//只有压缩成功才覆盖原文件
							bw = new BufferedWriter(new FileWriter(file));
							bw.write(map.get("text") + "");
						}
					} else {
						// An empty reply body is only logged; the file keeps its content.
						logger.error("文件处理失败:" + filePath);
					}

					if (bw != null) {
						bw.close();
					}
				} else {
					// Consuming the body releases the connection before the next file's request on
					// the same client.
					EntityUtils.consume(response.getEntity());
					logger.error("文件处理失败:" + filePath);
				}
				br.close();
			}
		}
		// Shutting down the connection manager releases the connections this call's client holds.
		httpclient.getConnectionManager().shutdown();
	}
	
	public static void main(String[] args) {
		String path = "/Volumes/BOOTCAMP/del/html";
		File dir = new File(path);
		// Runs the default .html compression on the fixed directory above.
		compress(dir);
	}
}
