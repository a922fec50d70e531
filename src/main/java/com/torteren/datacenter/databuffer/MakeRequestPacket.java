package com.torteren.datacenter.databuffer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Builds the request packets laid out in NetProtocolLayer.
 */
public class MakeRequestPacket {

	public static byte[] makeLogin_0x0011(int userId, String sessionId, byte type, String osVersion,
			String model, String imei, String appVersion, String packageLastName) {
		NetProtocolLayer.sessionId = sessionId;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeShort(NetProtocolLayer.CMD_LOGIN);
			out.writeInt(userId);
			out.writeUTF(sessionId);
			out.writeByte(type);
			out.writeUTF(osVersion);
			out.writeUTF(model);
			out.writeUTF(imei);
			out.writeUTF(appVersion);
			out.writeUTF(packageLastName);
			return bytes.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static byte[] makeLoginOut_0x0013(int userId, String sessionId, byte type) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeShort(NetProtocolLayer.CMD_LOGOUT);
			out.writeInt(userId);
			out.writeUTF(sessionId);
			out.writeByte(type);
			return bytes.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
