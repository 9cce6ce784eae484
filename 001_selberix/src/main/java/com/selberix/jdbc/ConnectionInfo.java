package com.selberix.jdbc;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The settings of one connection that the remote server sends at CONNECT. They choose how strings are
 * encoded on the wire (see SysList): UTF-8 for a unicode server, else the 8-bit charset that the
 * server locale names (ISO-8859-1 if it names none).
 */
public class ConnectionInfo {

	final int protocolVersion;
	final String serverLocale;
	final Charset charset;

	/**
	 * @param protocolVersion protocol version agreed with the remote server
	 * @param serverLocale charset name of the remote server's locale, e.g. "ISO-8859-1" or "windows-1252"
	 * @param isUnicodeServer true if the remote server uses unicode strings
	 */
	public ConnectionInfo(int protocolVersion, String serverLocale, boolean isUnicodeServer) {
		this.protocolVersion = protocolVersion;
		this.serverLocale = serverLocale;
		if (isUnicodeServer)
			charset = StandardCharsets.UTF_8;
		else if (serverLocale == null || serverLocale.isEmpty())
			charset = StandardCharsets.ISO_8859_1;
		else
			charset = Charset.forName(serverLocale);
	}
}
