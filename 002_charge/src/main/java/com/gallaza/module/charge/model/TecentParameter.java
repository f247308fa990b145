package com.gallaza.module.charge.model;

import java.io.Serializable;

/**
 * Parameters of a consumed Tencent token, as ChargeService.consumeToken returns them.
 */
public class TecentParameter implements Serializable {

	private static final long serialVersionUID = 1L;
}
