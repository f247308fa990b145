/*
 * Abstract unchecked root that every exception class in this package extends. Callers can catch
 * them through one type and need not declare them.
 */
package org.velnelix.eao.exception;

public abstract class EaoException extends RuntimeException {
	private static final long serialVersionUID = -1944083823862093974L;
	
	public EaoException() {
		super();
	}
	
	public EaoException(Throwable t) {
		super(t);
	}
	
	public EaoException(String message) {
		super(message);
	}
	
	public EaoException(String message, Throwable t) {
		super(message,t);
	}
}
