/*
 * Holds tokens in a concurrent map keyed by token string and expires them automatically. Each
 * accepted token also gets a DelayedElement in a DelayQueue. A daemon thread, started after
 * construction, blocks on that queue and removes each key from the map once its time falls due.
 * Both add methods return false instead of replacing a token that is already present. remove drops
 * the token and its queued element together.
 */
package com.gallaza.charge.facade;

import com.gallaza.charge.entity.Server;
import com.gallaza.charge.model.Token;
import com.gallaza.charge.util.DelayedElement;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.DelayQueue;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class TokenFacadeImpl implements TokenFacade {
    private static final Logger logger = LoggerFactory.getLogger(TokenFacadeImpl.class);

    private ConcurrentHashMap<String, Token> tokens;

    private DelayQueue<DelayedElement<String>> timeoutQueue;

    /**
     * Lifetime in minutes for tokens created by add(String, Server, long). The constructor sets it
     * to 15.
     */
    private int timeout;


    private Runnable timeoutRunner = new Runnable() {

        @Override
        public void run() {
            // Loops for the life of the JVM. When the thread is interrupted, the error is logged,
            // element stays null, and the loop waits again.
            while (true) {
                DelayedElement<String> element = null;
                try {
                    element = timeoutQueue.take();
                } catch (InterruptedException e) {
                    logger.error("令牌超时处理线程被非法打断");
                }
                if (element == null) continue;

                // Removes whatever token is currently stored under the expired key.
                tokens.remove(element.getContent());
            }
        }

    };

    public TokenFacadeImpl() {
        tokens = new ConcurrentHashMap<>();
        timeoutQueue = new DelayQueue<>();
        timeout = 15;
    }

    @PostConstruct
    protected void init() {
        Thread timeoutThread = new Thread(timeoutRunner, "令牌超时处理");
        // As a daemon, the thread does not keep the JVM running at shutdown.
        timeoutThread.setDaemon(true);
        timeoutThread.start();
    }

    @Override
    public boolean add(String key, final Server server,
                       long target) {
        Token token = Token.valueOf(key, server, target);
        // putIfAbsent checks and inserts in one atomic step. On a duplicate key, the existing
        // token stays and nothing is queued.
        Token prev = tokens.putIfAbsent(key, token);
        if (prev != null) {
            return false;
        }
        // 设置超时时间
        Calendar calendar = Calendar.getInstance();
        // For example, a token added at 12:00 gets a timeout of 12:15.
        calendar.add(Calendar.MINUTE, timeout);
        token.setTimeout(calendar.getTime());

        // 添加至队列中
        DelayedElement<String> element = DelayedElement.valueOf(key, token.getTimeout());
        timeoutQueue.put(element);

        return true;
    }


    @Override
    public Token get(String token) {
        return tokens.get(token);
    }


    @Override
    public boolean add(Token tokenInstance) {
        // An already expired token is rejected. Otherwise its own timeout is kept rather than
        // recomputed from the timeout field.
        if (tokenInstance.getTimeout().before(new Date())) {
            return false;
        }
        {
            Token prev = tokens.putIfAbsent(tokenInstance.getId(), tokenInstance);
            if (prev != null) return false;
        }
        DelayedElement<String> element = DelayedElement.valueOf(tokenInstance.getId(),
                tokenInstance.getTimeout());
        timeoutQueue.put(element);

        return true;
    }

    @Override
    public Token remove(String token) {
        Token result = tokens.remove(token);
        if (result != null) {
            DelayedElement<String> element = DelayedElement.valueOf(result.getId(),
                    result.getTimeout());
            // DelayQueue.remove matches by equals, so the element rebuilt from the same id and
            // timeout must equal the queued one.
            timeoutQueue.remove(element);
        }

        return result;
    }
}
