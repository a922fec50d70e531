package com.torteren.datacenter.utils;

/**
 * The session key the access server hands out at check-in. Packets are plain (see NetProtocolLayer),
 * so it is only kept.
 */
public class EncryptUntils {

	public static String teaKey = "";
}
