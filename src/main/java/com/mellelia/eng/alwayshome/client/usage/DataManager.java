/*
 * Records this app's own network traffic into text files under an "AppX-Traffic" folder on
 * external storage, and reads them back to merge the totals and fill chart arrays. A caller opens
 * an output file with creatFile. dataGet then appends one "time down up" line per call, with the
 * amounts given in MiB. Calling readData loads a file's lines into dataOfTraffic, which
 * operateDataFile, operateDailyFile and getFormData then use. The merge methods write their totals
 * through the same output stream, so creatFile must come first, and closeOutFile releases that
 * stream.
 */
package com.mellelia.eng.alwayshome.client.usage;

import android.net.TrafficStats;
import android.os.Environment;

import com.mellelia.eng.alwayshome.client.model.usage.UsageData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DataManager {
	private final static String TAG = "DataManager";
	/**
	 * When set, creatFile calls createNewFile again even if the file exists. Nothing shown sets
	 * it, so it stays false.
	 */
	private boolean flag = false;
	private List<String> dataOfTraffic;
	/**
	 * Shared by every write. saveData skips writing while this is null, so lines are dropped until
	 * creatFile has opened a stream.
	 */
	private OutputStream output = null;
	private DecimalFormat df = new DecimalFormat("#0.00");

	/**
	 * 通过文件名创建文件名，append为true则附加到文件末尾
	 */
	public void creatFile(String fileName, boolean append) {

		// 默认路径：SD卡根目录，应该是/sdcard
		File path = new File(Environment.getExternalStorageDirectory()
				.getPath(), "AppX-Traffic");

		// 如果路径不存在，就创建
		if (!path.exists())
			path.mkdirs();

		// Each call replaces output with a new stream but does not close the old one. Errors are
		// only printed, and output may then stay null or keep its previous stream.
		try {
			File file = new File(path + "/" + fileName + ".txt");
			if (!file.exists() || flag) {
				file.createNewFile();// 创建新的文件
				flag = false;
			}
			try {
				// With append true, writes append to the file; with false, the file is truncated.
				output = new FileOutputStream(file, append);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Field initializers run in order, so appid is set before the two baselines below read it. The
	 * baselines therefore count from the moment this object is built.
	 */
	private int appid = android.os.Process.myUid();
	private float downStart = TrafficStats.getUidRxBytes(appid);
	private float upStart = TrafficStats.getUidTxBytes(appid);

	/**
	 * 更新上传速率，下载速率，更新前的时间shuju
	 */
	public void dataGet() {
		float downEnd = TrafficStats.getUidRxBytes(appid);// bytes
		float upEnd = TrafficStats.getUidTxBytes(appid);// bytes

		// Converts the byte counts since the last call to MiB and divides by 2.6. For example,
		// 2,621,440 received bytes give 2.5 MiB, then 0.9615, which is formatted as "0.96".
		float down = (downEnd - downStart) / 1024f / 1024;
		float up = (upEnd - upStart) / 1024f / 1024;
		down = (float) (down / 2.6);
		up = (float) (up / 2.6);

		// 格式化，保留两位小数
		String downAll = df.format(down);
		String upAll = df.format(up);
		// Moving the baseline forward makes each call report only the traffic since the previous
		// call.
		downStart = downEnd;
		upStart = upEnd;

		saveData("", downAll, upAll);// 刚开始time为空，就获取系统时间
	}

	public String getSystemTime(String pattern) {
		SimpleDateFormat formatter = new SimpleDateFormat(pattern);
		Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
		return formatter.format(curDate);
	}

	/**
	 * An empty time stamps the line with the current "dd-HH", meaning day of month and hour. Any
	 * other value is written as given, and each line ends with CRLF.
	 */
	private void saveData(String time, String down, String up) {

		if (output == null)
			return;

		String traStr = "";
		if (time.isEmpty())
			traStr = getSystemTime("dd-HH") + " " + down + " " + up + "\r\n";
		else
			traStr = time + " " + down + " " + up + "\r\n";

		try {
			byte[] buffer = traStr.getBytes();
			output.write(buffer);
			output.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @param fileName
	 *            读取的文件名字，按照当天时间来
	 */
	public boolean readData(String fileName) {
		// 默认路径：SD卡根目录，应该是/sdcard
		File path = new File(Environment.getExternalStorageDirectory()
				.getPath(), "AppX-Traffic");

		// 读取的文件名字
		String fileN = fileName + ".txt";
		File file = new File(path + "/" + fileN);

		if (!file.exists()) {
			return false;
		}

		// Replaced on every call. The method returns true whenever the file exists, even if
		// reading fails partway, so the list may be partial.
		dataOfTraffic = new ArrayList<String>();
		try {
			FileInputStream in = new FileInputStream(file);
			BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(in));
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				dataOfTraffic.add(line);
			}
			bufferedReader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * 处理读取到每天的文件数据，汇总处理
	 * 
	 */
	public void operateDataFile() {
		// Must follow a readData call that returned true. Consecutive lines sharing a time key are
		// summed. For example, "05-10 0.10 0.20" and "05-10 0.30 0.10" become "05-10 0.40 0.30",
		// and each group is written as one line to the open output.
		if (dataOfTraffic.size() == 0)
			return;

		String[] temp = null;

		for (int i = 0; i < dataOfTraffic.size(); i++) {
			String[] se = dataOfTraffic.get(i).split(" ");// 切分
			if (temp == null) {
				temp = se;
				continue;
			}
			// Only adjacent equal keys merge. If the same key comes back later after a different
			// key, it starts a new group and is written as a separate line.
			if (temp[0].equals(se[0])) {
				try {
					Float down = Float.valueOf(se[1]) + Float.valueOf(temp[1]);
					Float up = Float.valueOf(se[2]) + Float.valueOf(temp[2]);

					temp[1] = df.format(down);
					temp[2] = df.format(up);

				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			} else {
				// 换另一个小时数据
				saveData(temp[0], temp[1], temp[2]);
				temp = se;// 保存下一个小时数值

			}
		}
		if (temp == null)
			return;
		// Writes the last group, which the loop never reaches because no key change follows it.
		saveData(temp[0], temp[1], temp[2]);
	}

	/**
	 * 处理读取到每天的文件数据，汇总处理,合并到weekly文件中
	 */
	public void operateDailyFile(String fileName) {

		if (dataOfTraffic.size() == 0)
			return;

		String[] temp = null;

		for (int i = 0; i < dataOfTraffic.size(); i++) {

			String[] se = dataOfTraffic.get(i).split(" ");// 切分

			if (temp == null) {
				temp = se;
				continue;
			}

			// All lines are summed into one total whatever their time key. The first line's array
			// holds the running sum.
			try {
				Float down = Float.valueOf(se[1]) + Float.valueOf(temp[1]);
				Float up = Float.valueOf(se[2]) + Float.valueOf(temp[2]);

				temp[1] = df.format(down);
				temp[2] = df.format(up);

			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}

		if (temp == null)
			return;

		String curName = getSystemTime("YYYY-w");//周名字
		// If fileName matches the current week's name, formatted with "YYYY-w", the total is keyed
		// by month and weekday. Otherwise it is keyed by the current "MM-dd".
		if (fileName.equals(curName)) { // 本周文件按星期几记录
			saveData(getWeekOfDate(), temp[1], temp[2]);
		} else {
			saveData(getSystemTime("MM-dd"), temp[1], temp[2]);
		}

	}

	/**
	 * 返回当前月份和星期几，格式为 月-星期几
	 */
	private String getWeekOfDate() {
		SimpleDateFormat formatter = new SimpleDateFormat("MM");
		String[] weekDaysCode = { "1", "2", "3", "4", "5", "6", "7" };
		Date curDate = new Date(System.currentTimeMillis());
		// 获取当前时间
		String currentTime = formatter.format(curDate);
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(curDate);
		// 一周的第几天
		int intWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;
		return currentTime + "-" + weekDaysCode[intWeek];
	}

	public void closeOutFile() {
		if (output == null)
			return;
		try {
			output.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 读取flow的形式数据,成功返回true，失败返回false
	 */
	public boolean getFormData(UsageData flow, String fileName) {

		if (!readData(fileName))
			return false;

		if (dataOfTraffic.size() == 0)
			return false;

		// This local flag hides the field of the same name. It records whether at least one line
		// was parsed.
		boolean flag = false;
		int slot;

		for (int i = 0; i < dataOfTraffic.size(); i++) {

			// 分解时间和流量数据
			String[] se = dataOfTraffic.get(i).split(" ");

			// 取出时间部分数据
			slot = Integer.valueOf(se[0].split("-")[1]);

			// 按小时统计时下标从0点开始，需要加一抵消下面的减一
			if (flow.upload.length == 24)
				slot++;

			// The number after the "-" picks the array slot. For a 24-slot array, "05-13" goes to
			// index 13. For other lengths, the value n goes to index n-1, so "05-3" lands in index
			// 2.
			try {
				float n = Float.valueOf(se[1]);
				flow.download[slot - 1] = n;

				n = Float.valueOf(se[2]);
				flow.upload[slot - 1] = n;

				flag = true;
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return flag;
	}
}
