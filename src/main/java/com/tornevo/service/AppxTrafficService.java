/*
 * On each broadcast it builds today's date as yyyy-MM-dd and runs a daily step, then a weekly step
 * and then a monthly step, all through one shared DataManager. Each step calls creatFile, then
 * readData, then processing, then closeOutFile in that order. The weekly and monthly steps run
 * only when the daily readData returns true.
 */
package com.tornevo.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mellelia.eng.alwayshome.client.usage.DataManager;

public class AppxTrafficService extends BroadcastReceiver {
	/**
	 * All three steps share this one instance and run in sequence.
	 */
	DataManager dataControl = new DataManager();
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String date = this.dataControl.getSystemTime("yyyy-MM-dd");
		// When the daily data is reported invalid, the weekly and monthly steps are skipped.
		if(!this.dailyOperate(date)){
			return;
		}
		this.weeklyOperate(date);
		this.monthlyOperate(date);
	}
	
	/**
	 * 此函数执行每日操作
	 * 读取当日数据
	 * 写入当日文件
	 * 返回当日数据是否有效
	 */
	private boolean dailyOperate(String date){

		String fileName = date + "-data";
		
		// The daily step passes false here, while the weekly and monthly steps pass true.
		this.dataControl.creatFile(date, false);
		boolean isDataValid = this.dataControl.readData(fileName);
		
		
		if(!isDataValid){

			return false;
		}
		
		/*获取当日使用数据并写入文件*/
		this.dataControl.operateDataFile();
		
		this.dataControl.closeOutFile();
		
		return true;
	}
	
	/**
	 * 此函数执行每周操作
	 * 与每日操作共享数据
	 */
	private void weeklyOperate(String fileName){
		
		String date = this.dataControl.getSystemTime("YYYY-w");
		
		this.dataControl.creatFile(date, true);
		// This reads under the plain day string passed in, not under the "-data" name that the
		// daily step uses.
		boolean isDataExist = this.dataControl.readData(fileName);
		
		if(isDataExist){
			this.dataControl.operateDailyFile(date);

		}
		
		this.dataControl.closeOutFile();
		
		return;
	}
	
	/**
	 * 此函数执行每月操作
	 * 与每日操作共享数据
	 */
	private void monthlyOperate(String fileName){
		
		// The month key "yyyy-MM" differs from the week key "YYYY-w" (week-based year), so each period writes its
		// own file.
		String date = this.dataControl.getSystemTime("yyyy-MM");
		
		this.dataControl.creatFile(date, true);
		boolean isDataExist = this.dataControl.readData(fileName);
		
		// The month file is processed only when readData reports data; closeOutFile runs either
		// way.
		if(isDataExist){
			this.dataControl.operateDailyFile(date);
	
		}
		
		this.dataControl.closeOutFile();
		
		return;
	}
}
