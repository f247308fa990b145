/*
 * Unchecked error whose only constructor requires both a message and the underlying cause.
 */
package org.velnelix.eao.exception;

public class TargetMethodExecuteException extends EaoException {
	private static final long serialVersionUID = -4299364998242296123L;
	
	public TargetMethodExecuteException(String message, Throwable t) {
		super(message,t);
	}
}
