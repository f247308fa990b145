/*
 * Unchecked error that ExecuterBuilder throws when a method has no actions. Its constructors pass
 * the message and cause to EaoException.
 */
package org.velnelix.eao.exception;

public class CannotBuildExecuterException extends EaoException {
	private static final long serialVersionUID = -6307914960259756780L;
	
	public CannotBuildExecuterException() {
		super();
	}
	
	public CannotBuildExecuterException(Throwable t) {
		super(t);
	}
	
	public CannotBuildExecuterException(String message) {
		super(message);
	}
	
	public CannotBuildExecuterException(String message, Throwable t) {
		super(message,t);
	}
}
