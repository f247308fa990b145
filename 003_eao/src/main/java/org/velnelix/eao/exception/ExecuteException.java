/*
 * Unchecked EaoException subtype whose four constructors forward the message and cause unchanged
 * to RuntimeException through the superclass.
 */
package org.velnelix.eao.exception;

public class ExecuteException extends EaoException {
	private static final long serialVersionUID = -2359783071488095647L;
	
	public ExecuteException() {
		super();
	}
	
	public ExecuteException(Throwable t) {
		super(t);
	}
	
	public ExecuteException(String message) {
		super(message);
	}
	
	public ExecuteException(String message, Throwable t) {
		super(message, t);
	}
}
