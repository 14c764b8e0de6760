package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cert.cmp.CMPServerConfig;
import com.rsa.jsafe.cert.cmp.HttpCMPServerConfig;
import com.rsa.jsafe.cert.cmp.TcpCMPServerConfig;

class ExchangerFactory {

	/**
	 * Create a message exchanger for the specified configuration.
	 *
	 * @param config The CMPServerConfig for the proposed CMP server
	 * @return A message exchanger for the specified configuration
	 */
	static public MessageExchanger create(CMPServerConfig config) {
		// TCP settings are checked before HTTP settings; any other configuration type is rejected.
		if (config instanceof TcpCMPServerConfig) {
			return new TcpCmpTransport((TcpCMPServerConfig)config);
		}

		if (config instanceof HttpCMPServerConfig) {
			return new HttpCmpTransport((HttpCMPServerConfig)config);
		}

		throw new IllegalArgumentException("Unsupported server configuration");
	}
}
