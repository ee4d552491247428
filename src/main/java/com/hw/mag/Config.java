/*
 * Holds the launcher's user-visible texts, with Chinese defaults. init replaces each one with the
 * app's string resource of the same name, when such a resource exists. Lanucher.onCreate calls
 * init before the update work starts, so progress and error texts use the localized values.
 */
package com.hw.mag;

import android.app.Application;

/**
 * 为多语言化而生
 * */
public class Config {

	public static String lg_load_verinfo = "正在获取版本信息...";
	public static String lg_system_configureing = "准备资源中...";
	public static String lg_cs_file_updating = "正在更新执行文件";
	public static String lg_net_error = "您的网络不稳定，请重启游戏客户端！";
	public static String lg_error_title = "出错啦!";
	public static String lg_button_exit = "退出";
	
	public static void init(Application app){
		 
		// getIdentifier returns 0 when no string resource has this name, so the default stays;
		// each block below repeats this for one field.
		int id = app.getResources().getIdentifier("lg_cs_file_updating", "string", app.getPackageName());		
		if(id!=0)
			lg_cs_file_updating = app.getString(id);

		 id = app.getResources().getIdentifier("lg_net_error", "string", app.getPackageName());		
		if(id!=0)
			lg_net_error = app.getString(id);

		id = app.getResources().getIdentifier("lg_error_title", "string", app.getPackageName());		
	if(id!=0)
		lg_error_title = app.getString(id);
		 
	    
		id = app.getResources().getIdentifier("lg_button_exit", "string", app.getPackageName());		
		if(id!=0)
			lg_button_exit = app.getString(id);
		
		
		id = app.getResources().getIdentifier("lg_load_verinfo", "string", app.getPackageName());		
		if(id!=0)
			lg_load_verinfo = app.getString(id);
		id = app.getResources().getIdentifier("lg_system_configureing", "string", app.getPackageName());		
		if(id!=0)
			lg_system_configureing = app.getString(id);

		
	}

	
}
