/*
 * Action initialization error that takes only a message and no cause.
 */
package org.velnelix.eao.exception;

public class ReturnTypeException extends ActionInitializeException {
	private static final long serialVersionUID = 1966619995978780817L;
	
	public ReturnTypeException(String message) {
		super(message);
	}
}
