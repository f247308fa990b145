/*
 * Prefixes its argument with eao-, so concat("x") gives "eao-x".
 */
package org.velnelix.eao.test;

/** @Target("text") 的目标 */
public class Text {
	public String concat(String s) {
		return "eao-" + s;
	}
}
