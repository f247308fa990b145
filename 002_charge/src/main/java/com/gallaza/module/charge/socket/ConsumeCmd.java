/*
 * Declares no constants or methods, so it serves only as a type name.
 */
package com.gallaza.module.charge.socket;

public interface ConsumeCmd {

}
