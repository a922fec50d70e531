package com.torteren.datacenter.databuffer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * The session's packets, sent as the body of an HTTP POST to http://busiIP:port/packet; the answer
 * packet is the response body. Plain, big-endian, as java.io.DataOutputStream writes them:
 *
 * <pre>
 * header   short cmdId | int userId
 * str      unsigned short length | that many bytes of modified UTF-8 (DataOutputStream.writeUTF)
 * time     long, milliseconds since 1970-01-01 UTC
 *
 * 0x0011 login        header | str sessionId | byte type (0x02 Android) | str osVersion | str model
 *                            | str imei | str appVersion | str packageLastName
 * 0x0012 login answer header | int ret (0 = logged in) | ret 0 only: time serverTime | str sn
 * 0x0013 logout       header | str sessionId | byte type
 * 0x0014 logout answer header | int ret (0 = logged out)
 * </pre>
 *
 * sessionId is the one the check-in answer gave; sn is the account's current device ("" if none).
 */
public class NetProtocolLayer {

	public static final short CMD_LOGIN = 0x0011;
	public static final short CMD_LOGOUT = 0x0013;
	public static final short CMD_LOGOUT_ACK = 0x0014;

	/** The logged-in user, set from the check-in answer. */
	public static int userId;
	/** The session of the last login packet made. */
	public static String sessionId = "";

	/** The ret of an answer packet of the given command, or -1 if packet is not such an answer. */
	public static int readRet(byte[] packet, short cmdId) {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(packet));
			if (in.readShort() != cmdId) {
				return -1;
			}
			in.readInt();
			return in.readInt();
		} catch (IOException e) {
			return -1;
		}
	}
}
