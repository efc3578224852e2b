/*
 * Host and port of an HTTP proxy; both download methods build a Proxy from them when one is
 * passed.
 */
package com.galvotec.products.utils;

public class TTommProxy {
	private String FServer = "";
	private int FPort = 0;
	
	public TTommProxy(String server,int port) {
		FServer = server;
		FPort = port;
	}
	
	public String GetServer() {
		return FServer;
	}
	
	public void SetServer(String server) {
		FServer = server;
	}
	
	public int GetPort() {
		return FPort;
	}
	
	public void SetPort(int port) {
		FPort = port;
	}
}
