/*
 * Takes a one-time snapshot of the active network at construction: its type, access-point extra
 * info, subtype and proxy settings, read back through getters and never refreshed. detect() marks
 * a wifi link as unproxied, while any other link goes through resolveProxy(). resolveProxy()
 * matches the lowercased extra info against fixed prefix groups before falling back to the system
 * default proxy. isNetworkAvailable() is a separate static check that keeps no state.
 */
package com.hw.hanvonpentech;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;

import java.util.Locale;

public class ConnectionInfo {
	
	private String extraInfo;
	private String networkType;
	private boolean usingProxy;
	private String proxyHost;
	private String proxyPort;
	private int subtype;
	private String subtypeName;
	
	private static final String TAG = "h7"; 
	
	private final static boolean DEBUG = false ;
	
	
	/**
	 * 获取网络连接信息
	 * @param ctx
	 */
	public ConnectionInfo(Context ctx) {
		detect(ctx);
	}

	/**
	 * A prefix match sets its own fields and returns early, so the system proxy is never read; for
	 * example extra info starting with "ctwap" gives the second fixed host, proxyPort "80" and
	 * usingProxy true.
	 */
	private void resolveProxy(Context ctx, android.net.NetworkInfo netinfo){
		boolean useProxy = false;
		
		if(netinfo.getExtraInfo()!=null){
			String info = netinfo.getExtraInfo().toLowerCase(Locale.ROOT);
			
			if(info!=null) {
				if(info.startsWith("cmwap") || info.startsWith("uniwap") || info.startsWith("3gwap")) {
					useProxy = true;
					extraInfo = info;
				 	proxyHost = "10.0.0.172";
				 	proxyPort = "80";
				 	usingProxy = useProxy;
					return;
				} else if(info.startsWith("ctwap")) {
					useProxy = true;
					extraInfo = info;
					proxyHost = "10.0.0.200";
					proxyPort = "80";
					usingProxy = useProxy;
					return;
				} else if(info.startsWith("cmnet") || info.startsWith("uninet")|| info.startsWith("ctnet")||info.startsWith("3gnet")) {
					useProxy = false;
					extraInfo = info;
					usingProxy = useProxy;
					return;
				} else {
					extraInfo = info;
				}
			}
			
		}
		
		
		// Reached only when extra info is null or matches no prefix; with no default host,
		// proxyHost and proxyPort stay null and usingProxy ends false.
		String host = Proxy.getDefaultHost();
		int port = Proxy.getDefaultPort();
		if (host != null && host.length() > 0) {
	 		
			/* 判断有无使用代理 */
			proxyHost = host;
			
			final String cmwapHost = "10.0.0.172";
			if((cmwapHost).equals(host.trim())){
				useProxy = true;
				proxyPort = "80";
			}else{
				final String ctHost = "10.0.0.200";
				// proxyHost was just set to host, so this tests the same trimmed value as the
				// check above.
				if(ctHost.equals(getProxyHost().trim())) {
					useProxy = true;
					proxyPort = "80";
				}else {
					/* 用户未主动使用代理 */
					proxyPort = Integer.toString(port);
					useProxy = false;
				}
			}
 		}
		 
		this.usingProxy = useProxy;
		
	}
	
	private void detect(Context context) {

		ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
		        .getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = null;
		// A NullPointerException from the lookup is swallowed and handled like having no active
		// network, so every field keeps its default value.
		try { 
			info = cm.getActiveNetworkInfo();
		} catch(NullPointerException e) { }

		if (info != null) { 
			
			/* 判断无线接入 */
			String typeName = info.getTypeName().toLowerCase(Locale.ROOT);
			if ("wifi".equals(typeName)) {
				networkType = "wifi";
				usingProxy = false ;
			}else {
				/* 判断GPRS连接 */
				resolveProxy(context,info);
	 			// networkType is the lowercased access-point name (extraInfo); it stays null only
	 			// when the link reports no extra info.
	 			networkType = extraInfo;
			}
			
			subtype = info.getSubtype();		 
			subtypeName = info.getSubtypeName();
			
		} 
	}
	
	/**
	 * 网络是否可用
	 * @param context
	 * @return	true 可用； false 不可用
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context.getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		// True only when there is an active network that is connected or connecting.
		if (info != null) {
			if (info.isConnectedOrConnecting()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 获取extraInfo
	 * @return extraInfo
	 */
	public String getExtraInfo() {
		return extraInfo;
	}

	/**
	 * 获取网络类型
	 * @return networkType	网络类型
	 */
	public String getNetworkType() {
		return networkType;
	}

	/**
	 * 获取proxyHost
	 * @return proxyHost
	 */
	public String getProxyHost() {
		return proxyHost;
	}

	/**
	 * 获取proxyPort
	 * @return proxyPort
	 */
	public String getProxyPort() {
		return proxyPort;
	}

	/**
	 * 获取子类
	 * @return subtype	子类
	 */
	public int getSubtype() {
		return subtype;
	}

	/**
	 * 获取子类名称
	 * @return subtypeName	子类名称
	 */
	public String getSubtypeName() {
		return subtypeName;
	}

	/**
	 * 是否使用代理
	 * @return usingProxy
	 */
	public boolean isUsingProxy() {
		return usingProxy;
	}

}
