/*
 * Checked exception that wraps another Exception and returns it from the overridden getCause.
 */
package ru.e2.exceptions;

public class XmlException extends Exception {

	private static final long serialVersionUID = 983232412741822002L;
	
	Exception cause;
	
	
	public XmlException(Exception cause){
		this.cause = cause;
	}
	
	@Override
	public Exception getCause(){
		return cause;
	}
	
	
}
