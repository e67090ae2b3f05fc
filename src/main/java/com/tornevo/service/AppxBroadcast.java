/*
 * Turns one backtick-separated message string into public fields: type says NOTIFY or ACK, cmd
 * holds the command code, ret holds the ACK result and info holds an optional trailing text. The
 * constructor parses at once, and valid becomes true only when every required field was
 * recognised. Callers should check valid before reading the other fields, because a rejected
 * message can leave some of them set.
 */
package com.tornevo.service;

public class AppxBroadcast {

	public final static String APPX_NOTIFY = "NOTIFY";
	public final static String APPX_NOTIFY_LOG = "LOG";


	public final static String APPX_NOTIFY_CS_Disconnect = "CS-Disconnect";
	public final static String APPX_NOTIFY_CS_Connect = "CS-Connect";
	public final static String APPX_NOTIFY_CS_Config_Changed = "CS-Config-Changed";

	public final static String APPX_NOTIFY_NA_Disconnect = "NA-Disconnect";
	public final static String APPX_NOTIFY_NA_Connect = "NA-Connect";

	public final static String APPX_NOTIFY_TUN_Start = "TUN-Start";

	public final static String APPX_NOTIFY_NATT = "NATT-Start";

	public final static String APPX_NOTIFY_CMD_Restart = "restart";
	public final static String APPX_NOTIFY_CMD_Offline = "offline";



	public final static String APPX_NOTIFY_SERVICE_END =
		"appx_notify_service_end";

	/**
	 * The cmd codes for NOTIFY and for ACK overlap, so cmd only has meaning together with type.
	 * For example, cmd 1 means CS-Connect under NOTIFY and Logout under ACK.
	 */
	public final static int NOTIFY = 0;

	//cs notify
	public final static int NOTIFY_CS_Disconnect = 0;
	public final static int NOTIFY_CS_Connect = 1;
	public final static int NOTIFY_CS_Config_Changed = 2;

	//na notify
	public final static int NOTIFY_NA_Disconnect = 3;
	public final static int NOTIFY_NA_Connect = 4;

	public final static int NOTIFY_TUN_Start = 5;
	public final static int NOTIFY_NATT = 6;

	public final static int NOTIFY_CMD_Restart = 7;
	public final static int NOTIFY_CMD_Offline = 8;

	public final static int NOTIFY_LOG = 9;
	
	/**
	 * This stays false on any early return. Even so, type may already be set, for example by
	 * "NOTIFY`bogus".
	 */
	public boolean valid = false;
	
	public int type;
	
	public int cmd;
	
	public String info;
	
	
	public final static String APPX_ACK = "ACK";

	//login ack
	public final static String APPX_ACK_Login = "Login";
	public final static String APPX_ACK_Logout = "Logout";

	//result ack
	public final static String APPX_ACK_Ok = "Ok";
	public final static String APPX_ACK_Fail = "Fail";
	public final static String APPX_ACK_Timeout = "Timeout";


	public final static int ACK = 1;
	public final static int ACK_Login = 0;
	public final static int ACK_Logout = 1;
	public final static int ACK_Ok = 0;
	public final static int ACK_Fail = 1;
	public final static int ACK_Timeout = 2;

	/**
	 * Only ACK messages set this field, using ACK_Ok, ACK_Fail or ACK_Timeout.
	 */
	public int ret;


	/**
	 * A null string throws NullPointerException at the split call.
	 */
	public AppxBroadcast(String s){		
		parser(s);		
	}
	
	private void parser(String s){
		
		// Example: "ACK`Login`Ok" splits to three parts and gives type ACK, cmd ACK_Login, ret
		// ACK_Ok, info null and valid true.
		String[] tmp = s.split("`"); 
		if(null == tmp) {
			return;
		}
		
		// A NOTIFY message needs a command word, and its info is optional. For example,
		// "NOTIFY`LOG`text" gives cmd 9 and info "text".
		if(tmp[0].equals(APPX_NOTIFY)) {	// parser Notify Data
			// notify
			if(2 > tmp.length) {
				return;
			}
			
			this.type = NOTIFY;
			
			if(tmp[1].equals(APPX_NOTIFY_CS_Disconnect)){
				this.cmd = NOTIFY_CS_Disconnect;
			}else if(tmp[1].equals(APPX_NOTIFY_CS_Connect)){
				this.cmd = NOTIFY_CS_Connect;
			}else if(tmp[1].equals(APPX_NOTIFY_CS_Config_Changed)){
				this.cmd = NOTIFY_CS_Config_Changed;
			}else if(tmp[1].equals(APPX_NOTIFY_NA_Disconnect)){
				this.cmd = NOTIFY_NA_Disconnect;
			}else if(tmp[1].equals(APPX_NOTIFY_NA_Connect)){
				this.cmd = NOTIFY_NA_Connect;
			}else if(tmp[1].equals(APPX_NOTIFY_TUN_Start)){	
				this.cmd = NOTIFY_TUN_Start;
			}else if(tmp[1].equals(APPX_NOTIFY_NATT)){	
				this.cmd = NOTIFY_NATT;
			}else if(tmp[1].equals(APPX_NOTIFY_CMD_Restart)){	
				this.cmd = NOTIFY_CMD_Restart;
			}else if(tmp[1].equals(APPX_NOTIFY_CMD_Offline)){	
				this.cmd = NOTIFY_CMD_Offline;
			}else if(tmp[1].equals(APPX_NOTIFY_LOG)){	
				this.cmd = NOTIFY_LOG;
			}else{
				// An unknown command word ends parsing here. type is left at NOTIFY and valid
				// stays false.
				return;
			}
			
			// Parts after the third are ignored, so an info text that holds a backtick is cut off.
			// For example, "NOTIFY`LOG`a`b" gives info "a".
			if(3 <= tmp.length) {
				this.info = tmp[2];
			}else{
				this.info = null;
			}
		}else if(tmp[0].equals(APPX_ACK)) {	// parser Login ACK Data
			// ack

			if(3 > tmp.length) {
				// An ACK message needs both a command word and a result word, so fewer than three
				// parts is rejected.
				return;
			}
			
			this.type = ACK;
			
			if(tmp[1].equals(APPX_ACK_Login)){
				this.cmd = ACK_Login;
			}else if(tmp[1].equals(APPX_ACK_Logout)){
				this.cmd = ACK_Logout;
			}else{
				return;
			}
			
			if (tmp[2].equals(APPX_ACK_Ok)) {
				this.ret = ACK_Ok;
			} else if (tmp[2].equals(APPX_ACK_Fail)) {
				this.ret = ACK_Fail;
			} else if (tmp[2].equals(APPX_ACK_Timeout)) {
				this.ret = ACK_Timeout;
			}else {
				return;
			}
			
			// The info part is optional and is the fourth part; any later parts are dropped.
			if(4 <= tmp.length) {
				this.info = tmp[3];
			}else{
				this.info = null;
			}
		}else{
			return;
		}

		// This is reached only when the type, the command and, for ACK, the result all matched.
		valid = true;		
	}
 }
