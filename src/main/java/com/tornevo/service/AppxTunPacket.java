/*
 * Holds a packet buffer and its valid length, keeping the array without copying it.
 */
package com.tornevo.service;

public class AppxTunPacket {
	int length;
	byte[] packet;
	
	public AppxTunPacket(byte[] buf, int len){
		length = len;
		packet = buf;		
	}
}
