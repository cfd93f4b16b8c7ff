// Stand-in for Sipdroid's phone.Call: the current call's state and its connection.
package org.sipdroid.sipua.phone;

public class Call {

	public enum State {
		DIALING, INCOMING, ACTIVE, DISCONNECTED
	}

	public long base;
	private State state;
	private final Connection connection;

	public Call(Connection connection, State state) {
		this.connection = connection;
		this.state = state;
	}

	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}

	public Connection getEarliestConnection() {
		return connection;
	}
}
