/*
 * Holds fixed SDK initialization values: a numeric app id and an app key.
 */
package com.payment.commplatform;

/**
 * SDK配置参数类
 *
 */
public class SdkConfig
{
	/**
	 * SDK初始化参数
	 */	
	public static final int appId = 0;
	public static final String appKey = "YOUR_APP_KEY";
}
