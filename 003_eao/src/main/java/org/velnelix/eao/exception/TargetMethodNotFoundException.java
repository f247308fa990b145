/*
 * Unchecked EaoException subtype with the four usual constructors. Each one passes its message and
 * cause straight to the superclass.
 */
package org.velnelix.eao.exception;

public class TargetMethodNotFoundException extends EaoException {
	private static final long serialVersionUID = -1178600626183938844L;
	
	public TargetMethodNotFoundException() {
		super();
	}
	
	public TargetMethodNotFoundException(Throwable t) {
		super(t);
	}
	
	public TargetMethodNotFoundException(String message) {
		super(message);
	}
	
	public TargetMethodNotFoundException(String message, Throwable t) {
		super(message,t);
	}
}
