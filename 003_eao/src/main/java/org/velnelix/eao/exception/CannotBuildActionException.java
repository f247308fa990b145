/*
 * Unchecked EaoException subtype with the four usual constructors. Each one passes its message and
 * cause straight to the superclass.
 */
package org.velnelix.eao.exception;

public class CannotBuildActionException extends EaoException {
	private static final long serialVersionUID = -490684889027092112L;
	
	public CannotBuildActionException() {
		super();
	}
	
	public CannotBuildActionException(Throwable t) {
		super(t);
	}
	
	public CannotBuildActionException(String message) {
		super(message);
	}
	
	public CannotBuildActionException(String message, Throwable t) {
		super(message,t);
	}
}
