/*
 * Contract for keeping tokens by key, with adding, lookup and removal.
 */
package com.gallaza.charge.facade;

import com.gallaza.charge.entity.Server;
import com.gallaza.charge.model.Token;

public interface TokenFacade {
    boolean add(String token, Server server, long target);

    boolean add(Token tokenInstance);

    Token get(String token);

    Token remove(String token);
}
