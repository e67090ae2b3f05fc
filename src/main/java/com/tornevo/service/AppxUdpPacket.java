/*
 * Carries a UDP payload with its source and destination IPv4 addresses packed into ints. The
 * static helpers convert dotted strings to ints and back.
 */
package com.tornevo.service;

public class AppxUdpPacket {
	int srcIp;
	int srcPort;
	int dstIp;
	int dstPort;
	int length;
	byte[] packet;
	
	public AppxUdpPacket(String sIp, int sPort, String dIp, int dPort, byte[] buf, int len){
		srcIp = stringToInt(sIp);
		srcPort = sPort;
		dstIp = stringToInt(dIp);
		dstPort = dPort;
		length = len;
		packet = buf;		
	}
	
	public static int stringToInt(final String ip)
	{
	    int res = 0;
	    int ipInt[] = new int[4];
	    try {
	    	String[] tmpIp = ip.split("\\." );
	    	ipInt[0] = Integer.parseInt(tmpIp[0]) & 0xFF;
	    	ipInt[1] = Integer.parseInt(tmpIp[1]) & 0xFF;
	    	ipInt[2] = Integer.parseInt(tmpIp[2]) & 0xFF;
	    	ipInt[3] = Integer.parseInt(tmpIp[3]) & 0xFF;
	        
	        res = (ipInt[0] << 24) | (ipInt[1] << 16) | (ipInt[2] << 8 ) | ipInt[3];
	    }
	    catch ( Exception e ) {
	        // Fewer than four parts or a non-numeric part ends up here, while parts beyond the
	        // fourth are ignored.
	        throw new IllegalArgumentException( ip + " is invalid IP");
	    }
	    return res;
	}
	
	public static String intToString(int ip)
	{
		// The arithmetic shift copies the sign bit, and the 0xFF mask removes it, so negative
		// packed values still give octets from 0 to 255.
		String res = ((ip >> 24) & 0xFF)+ "." +((ip >> 16) & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip)&0xFF);

		return res;
	}
}
