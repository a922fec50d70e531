package com.torteren.datacenter.databuffer;

import com.torteren.datacenter.entity.UserLoginACK;
import com.torteren.datacenter.entity.UserLoginOutACK;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the answer packets laid out in NetProtocolLayer.
 */
public class MakeResponsePacket {

	public UserLoginACK makeLoginACKObj_0x0012(byte[] data) {
		UserLoginACK ack = new UserLoginACK();
		ack.mnRet = -1;
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			in.readShort();
			ack.userId = in.readInt();
			ack.mnRet = in.readInt();
			ack.cbSize = data.length;
			if (ack.mnRet == 0) {
				ack.time.setTimeInMillis(in.readLong());
				ack.sn = in.readUTF();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ack;
	}

	public UserLoginOutACK makeLoginOffACKObj_0x0014(byte[] data) {
		UserLoginOutACK ack = new UserLoginOutACK();
		ack.mnRet = NetProtocolLayer.readRet(data, NetProtocolLayer.CMD_LOGOUT_ACK);
		return ack;
	}
}
