/*
 * Unchecked error for action setup that ReturnTypeException extends. Its four constructors forward
 * the message and cause unchanged to EaoException.
 */
package org.velnelix.eao.exception;

public class ActionInitializeException extends EaoException {
	private static final long serialVersionUID = -966422769205740086L;
	
	public ActionInitializeException() {
		super();
	}
	
	public ActionInitializeException(Throwable t) {
		super(t);
	}
	
	public ActionInitializeException(String message) {
		super(message);
	}
	
	public ActionInitializeException(String message, Throwable t) {
		super(message,t);
	}
}
