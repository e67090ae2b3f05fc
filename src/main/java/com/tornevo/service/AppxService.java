/*
 * onStartCommand parses the endpoint, starts a socket thread, sends LOGIN and arms a one-shot
 * login timeout, and replies reach onCloudPacket on that thread. A login Ok opens the tunnel: a
 * reader thread frames each outgoing packet behind DATA`, incoming DATA datagrams are written
 * back, and a looping timer sends KEEPALIVE every 15 s and samples usage. mRunning, mSocket and
 * mTun are shared by the main thread, the socket and tunnel threads and the timer callbacks, and
 * appxStopSelf undoes it all. Traffic counters and start time are static so code outside the
 * service can read them.
 */
package com.tornevo.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.ParcelFileDescriptor;

import com.mellelia.eng.alwayshome.R;
import com.mellelia.eng.alwayshome.base.application.AlwayshomeApplication;
import com.mellelia.eng.alwayshome.client.usage.DataManager;
import com.mellelia.eng.alwayshome.client.utils.PreferencesUtils;
import com.mellelia.eng.alwayshome.sdk.HomingSdk;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Calendar;

/**
 * The VPN: logs in to the cloud endpoint (".CLOUD" extra, host:port) over UDP, opens the tunnel
 * and relays its packets to the cloud and back. Every datagram is text in the backtick form of
 * AppxBroadcast: LOGIN`user`maintain`upgrade`ntsf, KEEPALIVE`user and DATA`packet
 * out; ACK`Login`Ok`tunnel address, ACK`Login`Fail`reason, ACK`Keepalive`Ok, NOTIFY`... and
 * DATA`packet back. Its state goes to the app as BROADCAST_ACTION with the text in EXTRA_APPXLIB.
 */
public class AppxService extends VpnService {
	public static final String BROADCAST_ACTION = "com.mellelia.eng.alwayshome.autoAppX.Broadcast";
	public static final String BROADCAST_CLOSE_ACTION = BROADCAST_ACTION + ".close";
	public static final String BROADCAST_RESTART_ACTION = BROADCAST_ACTION + ".restart";
	public static final String EXTRA_APPXLIB = "APPXLIB";
	public static final String ACTION_DISCONNECT = "DISCONNECT";
	static final int TIMER_DATA_LEN = 4;
	private static final int TIMER_KEEPALIVE = 1;
	private static final int TIMER_LOGIN_TIMEOUT = 2;
	private static final int KEEPALIVE_MS = 15000;
	private static final int LOGIN_TIMEOUT_MS = 10000;
	/**
	 * Tells relayed IP packets apart from control text; its length is kept free at the front of
	 * each tunnel read and is taken off the MTU.
	 */
	private static final byte[] DATA_PREFIX = "DATA`".getBytes(Charset.forName("UTF-8"));
	private static final String TAG = "AppX.Service";
	private static final int NOTIFICATION_ID = 1638802;

	/**
	 * Reset on every start; sStartTime stays 0 until the login Ok opens the tunnel, which is how
	 * timerExpired spots a login that is still pending.
	 */
	private static volatile long sBytesIn;
	private static volatile long sBytesOut;
	private static volatile long sStartTime;

	private AppxUdpSocket mSocket;
	private HandlerThread mSocketThread;
	private AppxTimer mKeepAlive;
	private AppxTimer mLoginTimeout;
	private ParcelFileDescriptor mTun;
	private Thread mTunReader;
	private FileChannel mTunIn;
	private InetAddress mCloudAddress;
	private int mCloudPort;
	private String mUsername;
	private String mTunAddress;
	private boolean mRunning;
	private DataManager mUsage;

	/**
	 * The restart action rebuilds only the tunnel; any other action this receiver gets stops the
	 * whole service.
	 */
	private final BroadcastReceiver mCloseReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (BROADCAST_RESTART_ACTION.equals(intent.getAction())) {
				restartTunnel();
			} else {
				appxStopSelf();
			}
		}
	};

	public static long getBytesIn() {
		return sBytesIn;
	}

	public static long getBytesOut() {
		return sBytesOut;
	}

	/** When the tunnel came up, or 0 while it is down. */
	public static long getStartTime() {
		return sStartTime;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_DISCONNECT.equals(intent.getAction())) {
			appxStopSelf();
			return START_NOT_STICKY;
		}
		// A null intent, or a second start while running, does nothing.
		if (mRunning || intent == null) {
			return START_NOT_STICKY;
		}
		String pkg = getPackageName();
		mUsername = intent.getStringExtra(pkg + ".USERNAME");
		String cloud = intent.getStringExtra(pkg + ".CLOUD");
		AlwayshomeApplication.getInstance().setService(this);
		HomingSdk.setService(this);
		startInForeground();
		IntentFilter filter = new IntentFilter(BROADCAST_CLOSE_ACTION);
		filter.addAction(BROADCAST_RESTART_ACTION);
		AlwayshomeApplication.registerInnerReceiver(this, mCloseReceiver, filter);
		// Set before parsing so that appxStopSelf, called on a failure below, still tears down; it
		// returns at once while mRunning is false.
		mRunning = true;
		sBytesIn = 0;
		sBytesOut = 0;
		sStartTime = 0;
		try {
			// The last colon splits host from port, so an IPv6 host needs brackets: "[::1]:4500"
			// gives ::1 and port 4500. A null value, a missing colon or a bad port throws and is
			// caught below.
			int colon = cloud.lastIndexOf(':');
			mCloudAddress = InetAddress.getByName(cloud.substring(0, colon).replace("[", "").replace("]", ""));
			mCloudPort = Integer.parseInt(cloud.substring(colon + 1));
		} catch (Exception e) {
			report("ACK`Login`Fail`Invalid cloud address " + cloud);
			appxStopSelf();
			return START_NOT_STICKY;
		}
		mSocketThread = new HandlerThread("appx-socket");
		mSocketThread.start();
		mSocket = new AppxUdpSocket(this, 0);
		// The handler runs on the socket thread's looper, so onCloudPacket runs there too; a
		// return of 0 from initSocket counts as failure.
		if (mSocket.initSocket(new Handler(mSocketThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				onCloudPacket((AppxUdpPacket) msg.obj);
			}
		}) == 0) {
			report("ACK`Login`Fail`No local socket");
			appxStopSelf();
			return START_NOT_STICKY;
		}
		send(text("LOGIN`" + mUsername + "`" + intent.getStringExtra(pkg + ".MAINTAIN") + "`"
				+ intent.getStringExtra(pkg + ".UPGRADE") + "`" + intent.getStringExtra(pkg + ".NTSF")));
		// One-shot; its type byte lets timerExpired tell it apart from the keepalive.
		mLoginTimeout = new AppxTimer(timerData(TIMER_LOGIN_TIMEOUT), LOGIN_TIMEOUT_MS, AppxTimer.TIMER_NOLOOP, 0, TIMER_LOGIN_TIMEOUT, this);
		return START_NOT_STICKY;
	}

	private void startInForeground() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return;
		}
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm.createNotificationChannel(new NotificationChannel(TAG, "VPN", NotificationManager.IMPORTANCE_LOW));
		Notification notification = new Notification.Builder(this, TAG)
				.setSmallIcon(getApplicationInfo().icon)
				.setContentTitle(getString(R.string.app_name))
				.setContentText("VPN is on")
				.build();
		startForeground(NOTIFICATION_ID, notification);
	}

	private static byte[] timerData(int type) {
		byte[] data = new byte[TIMER_DATA_LEN];
		data[0] = (byte) type;
		return data;
	}

	/**
	 * The login timeout acts only while no login Ok has set sStartTime and the service is still
	 * running, so a late firing does nothing.
	 */
	void timerExpired(byte[] data) {
		if (data[0] == TIMER_KEEPALIVE) {
			send(text("KEEPALIVE`" + mUsername));
			recordUsage();
		} else if (data[0] == TIMER_LOGIN_TIMEOUT && sStartTime == 0 && mRunning) {
			report("ACK`Login`Timeout");
			appxStopSelf();
		}
	}

	private void onCloudPacket(AppxUdpPacket packet) {
		// Only the first length bytes were received, so the data is cut to that length before the
		// prefix check and the decoding.
		byte[] data = Arrays.copyOf(packet.packet, packet.length);
		if (startsWith(data, DATA_PREFIX)) {
			writeTun(data);
			return;
		}
		String message = new String(data, Charset.forName("UTF-8"));
		AppxBroadcast parsed = new AppxBroadcast(message);
		if (!parsed.valid) {
			AppxLogUtil.out(TAG, "ignored: " + message);
			return;
		}
		if (parsed.type == AppxBroadcast.ACK && parsed.cmd == AppxBroadcast.ACK_Login) {
			if (mLoginTimeout != null) {
				mLoginTimeout.stop();
			}
			// An Ok also needs the tunnel to open before the start time, keepalive and usage
			// tracking begin; an Ok whose tunnel fails is reported as a login failure.
			if (parsed.ret == AppxBroadcast.ACK_Ok && openTunnel(parsed.info)) {
				sStartTime = System.currentTimeMillis();
				report(message);
				report("NOTIFY`TUN-Start");
				mKeepAlive = new AppxTimer(timerData(TIMER_KEEPALIVE), KEEPALIVE_MS, AppxTimer.TIMER_LOOP, 0, TIMER_KEEPALIVE, this);
				mUsage = new DataManager();
				scheduleDailyUsage();
			} else {
				report(parsed.ret == AppxBroadcast.ACK_Ok ? "ACK`Login`Fail`The tunnel could not be opened" : message);
				appxStopSelf();
			}
		} else if (parsed.type == AppxBroadcast.NOTIFY) {
			report(message);
		}
	}

	/**
	 * Builds the tunnel with the address the cloud gave; only the allowed apps, or every app but
	 * the denied ones, go through it.
	 */
	private boolean openTunnel(String address) {
		mTunAddress = address;
		try {
			Builder builder = new Builder()
					.setSession(getString(R.string.app_name))
					.addAddress(InetAddress.getByName(address), 32)
					.addRoute(InetAddress.getByName("0.0.0.0"), 0)
					.setMtu(AppxUdpSocket.MAX_PACKET_LEN - DATA_PREFIX.length);
			boolean allow = PreferencesUtils.getBoolean(this, R.string.app_is_allow);
			// The list is comma-separated and blank entries are skipped, so "a.b, ,c.d" yields a.b
			// and c.d. If no allowed app is added, VpnService routes every app.
			String list = PreferencesUtils.getString(this, allow ? R.string.app_allow_list : R.string.app_disallow_list);
			for (String pkg : list.split(",")) {
				if (pkg.trim().isEmpty()) {
					continue;
				}
				try {
					if (allow) {
						builder.addAllowedApplication(pkg.trim());
					} else {
						builder.addDisallowedApplication(pkg.trim());
					}
				} catch (PackageManager.NameNotFoundException e) {
					AppxLogUtil.out(TAG, "not installed: " + pkg);
				}
			}
			// establish returns null if the app has not been prepared for VPN or its permission
			// was revoked.
			mTun = builder.establish();
		} catch (Exception e) {
			AppxLogUtil.out(TAG, "tunnel: " + e);
			return false;
		}
		if (mTun == null) {
			return false;
		}
		// A channel, so that closing it ends a read that is waiting (closeTun).
		final FileChannel in = new FileInputStream(mTun.getFileDescriptor()).getChannel();
		mTunIn = in;
		mTunReader = new Thread(new Runnable() {
			@Override
			public void run() {
				// Each read starts DATA_PREFIX.length bytes into buf, leaving that gap for the
				// prefix, and is capped so that it matches the MTU.
				byte[] buf = new byte[AppxUdpSocket.MAX_PACKET_LEN];
				try {
					int n;
					while (mRunning && (n = in.read(ByteBuffer.wrap(buf, DATA_PREFIX.length, buf.length - DATA_PREFIX.length))) > 0) {
						AppxTunPacket packet = new AppxTunPacket(buf, n);
						sBytesOut += packet.length;
						byte[] out = Arrays.copyOf(packet.packet, DATA_PREFIX.length + packet.length);
						System.arraycopy(DATA_PREFIX, 0, out, 0, DATA_PREFIX.length);
						send(out);
					}
				} catch (IOException e) {
					AppxLogUtil.out(TAG, "tunnel read ended: " + e.getMessage());
				}
			}
		}, "appx-tun");
		mTunReader.start();
		return true;
	}

	private void writeTun(byte[] data) {
		// A local copy, so that closeTun clearing mTun on another thread cannot strike between the
		// check and the use; a closed descriptor throws and is caught below.
		ParcelFileDescriptor tun = mTun;
		if (tun == null) {
			return;
		}
		// Strips the prefix: a 1405-byte datagram gives a 1400-byte packet.
		AppxTunPacket packet = new AppxTunPacket(Arrays.copyOfRange(data, DATA_PREFIX.length, data.length), data.length - DATA_PREFIX.length);
		try {
			new FileOutputStream(tun.getFileDescriptor()).write(packet.packet, 0, packet.length);
			sBytesIn += packet.length;
		} catch (IOException e) {
			AppxLogUtil.out(TAG, "tunnel write: " + e.getMessage());
		}
	}

	/** Adds the app's traffic since the last sample to today's "-data" file. */
	private synchronized void recordUsage() {
		// Synchronized with appxStopSelf, which takes one last sample and then clears mUsage, so
		// no sample sees it cleared partway through.
		if (mUsage != null) {
			mUsage.creatFile(mUsage.getSystemTime("yyyy-MM-dd") + "-data", true);
			mUsage.dataGet();
			mUsage.closeOutFile();
		}
	}

	/** Every day at 23:55 AppxTrafficService sums the day into the daily, weekly and monthly files. */
	private void scheduleDailyUsage() {
		// Set for today at 23:55:00; if that time has already passed, AlarmManager fires at once.
		// RTC does not wake the device, and setRepeating is inexact from API 19.
		Calendar at = Calendar.getInstance();
		at.set(Calendar.HOUR_OF_DAY, 23);
		at.set(Calendar.MINUTE, 55);
		at.set(Calendar.SECOND, 0);
		// The same request code with FLAG_UPDATE_CURRENT yields the same PendingIntent, so each
		// new login replaces the alarm instead of adding another.
		int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
		PendingIntent daily = PendingIntent.getBroadcast(this, 0, new Intent(this, AppxTrafficService.class), flags);
		((AlarmManager) getSystemService(Context.ALARM_SERVICE)).setRepeating(AlarmManager.RTC, at.getTimeInMillis(), AlarmManager.INTERVAL_DAY, daily);
	}

	/** The allow or deny list changed: the tunnel is built again with the new one. */
	private void restartTunnel() {
		// Works only with a tunnel up, so the broadcast is ignored before the login Ok; a rebuild
		// that fails stops the service.
		if (mTun != null) {
			closeTun();
			if (!openTunnel(mTunAddress)) {
				appxStopSelf();
			}
		}
	}

	/**
	 * The channel closes first to end the reader's waiting read; mTun is cleared even if a close
	 * throws.
	 */
	private void closeTun() {
		try {
			if (mTunIn != null) {
				mTunIn.close(); // the reader's waiting read ends and the reader with it
			}
			if (mTun != null) {
				mTun.close();
			}
		} catch (IOException e) {
			AppxLogUtil.out(TAG, "close: " + e.getMessage());
		}
		mTun = null;
	}

	private static boolean startsWith(byte[] data, byte[] prefix) {
		if (data.length < prefix.length) {
			return false;
		}
		for (int i = 0; i < prefix.length; i++) {
			if (data[i] != prefix[i]) {
				return false;
			}
		}
		return true;
	}

	private static byte[] text(String s) {
		return s.getBytes(Charset.forName("UTF-8"));
	}

	/**
	 * A local copy because appxStopSelf may clear mSocket on another thread; sends made after that
	 * are dropped.
	 */
	private void send(byte[] data) {
		AppxUdpSocket socket = mSocket;
		if (socket != null) {
			socket.sendto(data, mCloudAddress, mCloudPort);
		}
	}

	private void report(String text) {
		Intent intent = new Intent(BROADCAST_ACTION);
		intent.putExtra(EXTRA_APPXLIB, text);
		AlwayshomeApplication.getInstance().sendInnerBroadcast(intent);
	}

	/**
	 * Stops the timers, logs out, closes the socket and the tunnel and tells the app the service
	 * ended. Safe to call more than once.
	 */
	public synchronized void appxStopSelf() {
		// Order matters: mRunning goes false first, which ends the tun reader's loop; the last
		// usage sample is taken before mUsage is dropped; the socket stops before its thread
		// quits; the onDestroy that stopSelf brings on then returns at once.
		if (!mRunning) {
			return;
		}
		mRunning = false;
		sStartTime = 0;
		recordUsage();
		mUsage = null;
		if (mLoginTimeout != null) {
			mLoginTimeout.stop();
		}
		if (mKeepAlive != null) {
			mKeepAlive.stop();
		}
		if (mSocket != null) {
			mSocket.stop();
			mSocket = null;
		}
		if (mSocketThread != null) {
			mSocketThread.quitSafely();
		}
		closeTun();
		try {
			unregisterReceiver(mCloseReceiver);
		} catch (IllegalArgumentException e) {
			AppxLogUtil.out(TAG, "receiver was not registered");
		}
		AlwayshomeApplication.getInstance().sendInnerBroadcast(new Intent(AppxBroadcast.APPX_NOTIFY_SERVICE_END));
		stopForeground(true);
		stopSelf();
	}

	@Override
	public void onRevoke() {
		appxStopSelf();
		super.onRevoke();
	}

	@Override
	public void onDestroy() {
		appxStopSelf();
		super.onDestroy();
	}
}
