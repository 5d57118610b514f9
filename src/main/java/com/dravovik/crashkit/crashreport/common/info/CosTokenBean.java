package com.dravovik.crashkit.crashreport.common.info;

import com.dravovik.crashkit.crashreport.common.utils.ELog;
import com.dravovik.crashkit.crashreport.common.utils.Utils;

public class CosTokenBean {
	
	/**
	 * 出参
	 */
	public String bucket = null;
	public String region = null;
	public String domain = null;
	
	public String tmpSecretId = null;
	public String tmpSecretKey = null;
	public String sessionToken = null;
	public String expiration = null;
	
	public long startTime = -1;
	public long expiredTime = -1;
	public long serverTime = -1;
	
	public int vendor = 0;

	public long serverClientTimeGap = 0;
	
	/**
	 * True only when bucket, region, domain, secret id, secret key and session token are all
	 * non-empty; expiration and the time fields are not checked.
	 */
	public boolean isValid(){
		return !(Utils.isEmpty(bucket) || Utils.isEmpty(region) || Utils.isEmpty(domain) || 
				Utils.isEmpty(tmpSecretId) || Utils.isEmpty(tmpSecretKey) || Utils.isEmpty(sessionToken));
	}
	
	/**
	 * Writes nothing unless ELog is enabled, so building the message costs nothing when logging is
	 * off.
	 */
	public void print(){
		if(!ELog.isEnable){
			return;
		}
		
		// Eleven placeholders, matched in order by the eleven arguments passed to ELog.info below.
		// secret key and session token are masked so they never reach the log
		ELog.info("[attach]CosTokenBean\nbucket:[%s]\nregion:[%s]\ndomain:[%s]\ntmpSecretId:[%s]\ntmpSecretKey:[%s]\nsessionToken:[%s]\nexpiration:[%s]"
						+ "\nstartTime:[%d]\nexpiredTime:[%d]\nserverTime:[%d]\nvendor:[%d]",
				bucket, region, domain, 
				tmpSecretId, tmpSecretKey == null ? null : "***", sessionToken == null ? null : "***", expiration, 
				startTime, expiredTime, serverTime, vendor);
	}
}
