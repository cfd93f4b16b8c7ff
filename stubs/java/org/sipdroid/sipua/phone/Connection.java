// Stand-in for Sipdroid's phone.Connection: the other party's number and the DTMF digits sent.
package org.sipdroid.sipua.phone;

public class Connection {

	public String dtmf = "";
	private final String address;

	public Connection(String address) {
		this.address = address;
	}

	public String getAddress() {
		return address;
	}
}
