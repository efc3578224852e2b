/*
 * Fetches an HTTP resource as a string or into a file, optionally through an HTTP proxy and with
 * extra request headers. The static methods run synchronously and report failure by returning null
 * or false. Each Async call starts its own thread, which runs the static method and then fires a
 * completion event through the inherited FireEvent. Listeners therefore run on that worker thread
 * and select events by the argument's class simple name.
 */
package com.galvotec.products.utils;

import io.vov.vitamio.utils.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.Map;

public class TTommHttpDownloader  extends TTommEventObject {
    /**
     * Caller-chosen value. Listeners receive this downloader as sender and can read the value back
     * with GetTag.
     */
    private Object FTag = null;
    
	public void SetTag(Object tag) {
		FTag = tag;
	}
	
	public Object GetTag() {
		return FTag;
	}
	
	public class TOnDownloadFileComplete extends TTommEventArg {
		private Exception FError = null;
		private boolean FIsSuccess = false;
		public TOnDownloadFileComplete(Object source,Exception error,boolean success) {
			super(source);
			FError = error;
			FIsSuccess = success;
		} 
		
		public Exception GetError() {
			return FError;
		}
		
		public boolean IsSucess() {
			return FIsSuccess;
		}
	}
	
	public class TOnDownloadStringComplete extends TTommEventArg {
		private String FResult = null;
		private Exception FError = null;
		private boolean FIsSuccess = false;
		public TOnDownloadStringComplete(Object source,String result,Exception error,boolean success) {
			super(source);
			FResult = result;
			FError = error;
			FIsSuccess = success;
		} 
		
		public String GetResult() {
			return FResult;
		}
		
		public Exception GetError() {
			return FError;
		}
		
		public boolean IsSuccess() {
			return FIsSuccess;
		}
	}
	
	/**
	 * Returns at once with no handle to the thread; completion is known only through the fired
	 * event.
	 */
	public void DownloadFileAsync(String url,String file,TTommProxy proxy,Map<String,String> headers) {
		TThreadFileDownloader downloader = new TThreadFileDownloader(url, file, proxy,headers);
		new Thread(downloader).start();
	}
	/**
	 * 一个异步下载器父类。
	 *
	 */
	public abstract class TThreadDownloader  implements Runnable {
		protected String FUrl = "";
	    protected String FSaveFile ="";
	    protected Exception FError = null;
	    protected TTommProxy FProxy = null;
	    protected Map<String,String> FHeaders = null;
	    public TThreadDownloader(String url,TTommProxy proxy,Map<String,String> headers) {
			FUrl = url;
			FProxy = proxy;
			FHeaders = headers;
		}
		public TThreadDownloader(String url,String savefile,TTommProxy proxy,Map<String,String> headers) {
			FUrl = url;
			FSaveFile = savefile;
			FProxy = proxy;
			FHeaders = headers;
		}
		
		
		public Exception GetError() {
			return FError;
		}
		
		/**
		 * Only clears FError; the subclasses here override run without calling it.
		 */
		@Override
		public void run() {
			FError = null;
		}
		
	}
	/**
	 * 下载字符串线程 。
	 *
	 */
	public class TThreadStringDownloader extends TThreadDownloader {

		public TThreadStringDownloader(String url,TTommProxy proxy,Map<String,String> headers) {
			super(url,proxy,headers);
		}
		
		@Override
		public void run() {
			String result = TTommHttpDownloader.DownloadString(FUrl,FProxy,FHeaders);
			// IsSuccess is true exactly when DownloadString returned non-null, since it returns
			// null on every caught exception.
			TOnDownloadStringComplete Arg = new TOnDownloadStringComplete(TTommHttpDownloader.this,result,FError,result!=null);
			// Fired on this worker thread, not on the caller's thread.
			FireEvent(Arg);
		}
	}
	/**
	 *下载文件线程 
	 *
	 */
	public class TThreadFileDownloader extends TThreadDownloader {

		public TThreadFileDownloader(String url, String savefile,TTommProxy proxy,Map<String,String> headers) {
			super(url, savefile,proxy,headers);
		}
		
		@Override
		public void run() {
			boolean ret = DownloadFile(FUrl,FSaveFile,FProxy,FHeaders);
			TOnDownloadFileComplete arg = new TOnDownloadFileComplete(TTommHttpDownloader.this,FError,ret);
			FireEvent(arg);
		}
	}
	
	public void DownloadStringAsync(String url,TTommProxy proxy,Map<String,String> headers) {
		TThreadStringDownloader downloader = new TThreadStringDownloader(url, proxy,headers);
		new Thread(downloader).start();
	}
	
	public static void DownloadFile(String url, String savefile) {
		DownloadFile(url, savefile, null, null);
	}
	/**
	 * Returns true only when the connection, the file setup and the full copy finish without
	 * throwing. Any exception, including an HTTP error status raised by getInputStream, returns
	 * false.
	 */
	public static boolean DownloadFile(String url, String savefile,TTommProxy proxy,Map<String,String> headers) {
		try {
			URL web = new URL(url);
			HttpURLConnection conn;  
			if (proxy != null) {
				Proxy httpproxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxy.GetServer(), proxy.GetPort()));
				conn = (HttpURLConnection) web.openConnection(httpproxy);
			}
			else
				conn = (HttpURLConnection) web.openConnection();
			if (headers != null) {
				for( Map.Entry<String, String> entry : headers.entrySet()) {
					conn.setRequestProperty(entry.getKey(), entry.getValue());
				}
			}
			// Deleting and recreating the file leaves it empty, so the append-mode stream below
			// writes the download from the start instead of after old content.
			File SaveFile = new File(savefile);
    		if (SaveFile.exists())
    			SaveFile.delete();
    		SaveFile.createNewFile();
	    	FileOutputStream outputStream = new FileOutputStream(savefile, true);
	    	try {
		    	InputStream input = conn.getInputStream();
		    	byte[] data = new byte[10240];
		    	int readed = 0;
		    	// read blocks until it gets at least one byte or reaches end of stream (-1), so
		    	// with this non-empty buffer the loop ends only at end of stream.
		    	while ((readed = input.read(data)) > 0) {
		    		outputStream.write( data, 0, readed );
		    	}
	    	} finally {
		    	// Runs even if reading fails, so the connection and the file are always closed; a
		    	// partly written file stays on disk in that case.
		    	conn.disconnect();
		    	outputStream.close();
	    	}
	    	return true;
		} 
		catch (Exception ex) {
			return false;
		}
	}
	
	public static String DownloadString(String url) {
		return DownloadString(url,null,null);
	}
	
	/**
	 * Joins the body's lines with their line breaks dropped, decoded in the platform default
	 * charset; a body with lines a and b yields ab.
	 */
	public static String DownloadString(String url,TTommProxy proxy,Map<String,String> headers){
		try {
		URL web = new URL(url);
		HttpURLConnection conn;  
		if (proxy != null) {
			Proxy httpproxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxy.GetServer(), proxy.GetPort()));
			conn = (HttpURLConnection) web.openConnection(httpproxy);
		}
		else
			conn = (HttpURLConnection) web.openConnection();
		if (headers != null) {
			for( Map.Entry<String, String> entry : headers.entrySet()) {
				conn.setRequestProperty(entry.getKey(), entry.getValue());
			}
		}
		// Both timeouts are set before getInputStream opens the connection, so connecting and each
		// read wait at most 5 seconds.
		conn.setReadTimeout(5000);  
        conn.setConnectTimeout(5000);
		InputStream input = conn.getInputStream();  
		BufferedReader in = new BufferedReader(new InputStreamReader(input));  
		StringBuffer sb = new StringBuffer();  
		String line = null;  
		try {
			while ((line = in.readLine()) != null) {  
			     sb.append(line);  
			 }  
		} finally {
			in.close();
			conn.disconnect();
		}
		return sb.toString(); 
	}
	catch (Exception ex) {
		// Null is the failure value that the async thread turns into IsSuccess false.
		Log.d("[qhplatform]","GetIP error: " + ex.getMessage());
		ex.printStackTrace();
		return null;
	}
}
}
