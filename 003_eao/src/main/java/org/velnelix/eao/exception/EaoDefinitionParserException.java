/*
 * Unchecked EaoException subtype with the four usual constructors. Each one passes its message and
 * cause unchanged to the superclass.
 */
package org.velnelix.eao.exception;

public class EaoDefinitionParserException extends EaoException {
	private static final long serialVersionUID = -8683232864886013L;
	
	public EaoDefinitionParserException() {
		super();
	}
	
	public EaoDefinitionParserException(Throwable t) {
		super(t);
	}
	
	public EaoDefinitionParserException(String message) {
		super(message);
	}
	
	public EaoDefinitionParserException(String message, Throwable t) {
		super(message, t);
	}
}
