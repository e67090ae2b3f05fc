/*
 * Wraps a DatagramSocket bound to a fixed local port. initSocket opens it and starts one receiver
 * thread, which posts each datagram to an Android Handler as an AppxUdpPacket. sendto queues
 * outgoing packets, and a sender thread that it starts on demand drains the queue. stop clears
 * mIsRunning and closes the socket, which ends both loops. Packets queued while mIsRunning is
 * false are left in the queue, because the sender exits at once.
 */
package com.tornevo.service;

import android.os.Handler;

import com.mellelia.eng.alwayshome.base.application.AlwayshomeApplication;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppxUdpSocket {
	private DatagramSocket mSocket = null;
	public int mLocalPort;
	private boolean mIsRunning = false;
	private boolean mIsSocketReceiving = false;
	public final static int MAX_PACKET_LEN = 1400;
	
	private SendThread mSendThread = null;
	private CopyOnWriteArrayList<DatagramPacket> mSendPackets = null;
	private static final String TAG = "AppX.UdpSocket";
			
	public AppxUdpSocket(AppxService service, int localPort){
		mSocket = null;
		mLocalPort = localPort;
		mSendPackets = new CopyOnWriteArrayList<DatagramPacket>();
	}
	
	public void stop(){
		if(null == mSocket){
			return;
		}
		mIsRunning = false;
		
		if(null != mSocket){
			mSocket.close();
		}
		mSocket = null;
	}
	
	
	
	/**
	 * Returns 1 only when this call opened the socket. It returns 0 both when a socket is already
	 * open and when binding fails.
	 */
	public int initSocket(Handler handleIncomeData){
		if(null != mSocket){
			return 0;
		}
		
		try {
			// Binding fails with SocketException when, for example, the port is already in use.
			mSocket = new DatagramSocket(mLocalPort);

			mIsRunning = true;
			RecvThread thread = new RecvThread(handleIncomeData);
			thread.start();
			return 1;
		} catch (SocketException e) {
			e.printStackTrace();
			return 0;
		}
	}
	
	public void sendto(byte[] data, InetAddress addr, int port){
		if(null == data || data.length <= 0){
			return;
		}
		if(null == addr){
			return;
		}
		
		DatagramPacket packet = new DatagramPacket(data, data.length, addr, port);
				
		// A sender is started only when none exists; it exits and clears itself once the queue is
		// empty, under the same lock, so a packet queued meanwhile starts a new one.
		synchronized (mSendPackets) {
			mSendPackets.add(packet);
			if(null == mSendThread){
				mSendThread = new SendThread();
				mSendThread.start();
			}
		}
	}
	
	class SendThread extends Thread{

		@Override
		public void run() {
			while(mIsRunning){
				synchronized (mSendPackets) {
					if(0 >= mSendPackets.size()){
						mSendThread = null;
						return;
					}
				}
				
				DatagramPacket packet = null;
				try{
					// Only the head of the queue is taken, so packets go out in the order they
					// were queued.
					packet = mSendPackets.remove(0);
				}catch(Exception e){
					AppxLogUtil.out(TAG, e.getMessage());
					e.printStackTrace();
				}
				try {
					if(null != packet
							&& null != mSocket){
						// When a send fails, the error is printed, that packet is dropped and the
						// loop moves on to the next one.
						mSocket.send(packet);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// This is reached when stop cleared mIsRunning, and any packets still queued remain
			// queued.
			mSendThread = null;
		}		
	}
	
	class RecvThread extends Thread{

		Handler mHandler = null;
		/**
		 * The receive buffer; each packet is handed on as its own copy. Packets longer than 1400
		 * bytes are truncated.
		 */
		byte[] data = new byte[MAX_PACKET_LEN];
		
		public RecvThread(Handler handleIncomeData){
			mHandler = handleIncomeData;
		}
		
		@Override
		public void run() {
			
			mIsSocketReceiving = true;
			while (mIsRunning) {
				DatagramPacket packet = null;
				try{
					// A new packet is built each time with the full buffer length, because receive
					// shrinks a packet's length to what arrived. Reusing one packet would cap
					// later datagrams at the size of an earlier one.
					packet = new DatagramPacket(data, data.length);

					if(null == mSocket){
						break;
					}
					// This blocks until a datagram arrives. When stop closes the socket, the
					// blocked receive throws and control passes to the catch.
					mSocket.receive(packet);
					
					// Handle the packet
					if (null != mHandler) {
						String srcIp = packet.getAddress().getHostAddress().toString();
						// The destination is always loopback plus the bound port, not the address
						// the datagram was actually sent to.
						String dstIp = "127.0.0.1";
						int srcPort = packet.getPort();
						int dstPort = mLocalPort;                           
						
						AppxUdpPacket appxPacket = new AppxUdpPacket(srcIp, srcPort, dstIp, dstPort, java.util.Arrays.copyOf(data, packet.getLength()), packet.getLength());
						// The message carries what 0, arg1 0, arg2 0 and the packet as obj, and it
						// is handled on the Handler's own thread.
						mHandler.obtainMessage(0, 0, 0, appxPacket).sendToTarget();
					}
				}catch(Exception e){
					// Any failure, including the close performed by stop, asks the application's
					// service to stop itself. If mIsRunning is still true, the loop then tries
					// again.
					AlwayshomeApplication.getInstance().getService().appxStopSelf();
				}

			}

			mIsSocketReceiving = false;
		}		
	}
}
