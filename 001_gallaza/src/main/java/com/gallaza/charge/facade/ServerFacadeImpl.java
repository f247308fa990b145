/*
 * Keeps servers in a concurrent in-memory map keyed by "operator:server". At startup, after
 * injection, the map is filled from ServerService, and create, update and delete keep it in step
 * with the store. An optional default server is built from injected configuration values and is
 * held apart from the map. Lookups by operator and server name check the default first and then
 * the map. Lookups by id go to the service unless the id is "DEFAULT_ID", and listing always reads
 * the service.
 */
package com.gallaza.charge.facade;

import com.gallaza.charge.entity.Server;
import com.gallaza.charge.service.ServerService;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class ServerFacadeImpl implements ServerFacade {
    private static final Logger log = LoggerFactory.getLogger(ServerFacadeImpl.class);

    private static final String SEPARATING = ":";

    /**
     * These five values are all optional. initialize builds the default server only when every one
     * of them is present.
     */
    @Autowired(required = false)
    @Qualifier("default_operator")
    private String default_operator;
    @Autowired(required = false)
    @Qualifier("default_server")
    private String default_server;
    @Autowired(required = false)
    @Qualifier("default_ip")
    private String default_ip;
    @Autowired(required = false)
    @Qualifier("default_port")
    private Integer default_port;
    @Autowired(required = false)
    @Qualifier("default_key")
    private String default_key;

    /**
     * Stays null unless all five default values were injected. It is never written to the store or
     * to serverCache.
     */
    private Server defaultServer;

    @Autowired
    private ServerService serverService;

    @Override
    public String getDefaultOperator() {
        return default_operator;
    }

    @Override
    public String getDefaultServer() {
        return default_server;
    }

    /**
     * Holds one entry per key, so two servers sharing an operator and server name keep only the
     * one put last.
     */
    private Map<String, Server> serverCache = new ConcurrentHashMap<>();


    @PostConstruct
    public void initialize() {
        List<Server> servers = serverService.list();
        for (Server server : servers) {
            // Servers loaded later overwrite earlier ones with the same key.
            final String key = getServerCachedKey(server.getOperator(), server.getServer());
            serverCache.put(key, server);
        }

        if (default_operator != null && default_server != null
                && default_ip != null && default_port != null
                && default_key != null) {

            defaultServer = Server.valueOf(default_operator, default_server,
                    default_ip, default_port, default_key);
            // This fixed id is what lets getServer(String id) return the default server without
            // asking the service.
            defaultServer.setId("DEFAULT_ID");
        }

        if (log.isInfoEnabled()) {
            if (defaultServer != null) {
                log.info("默认服务器配置[{}]", defaultServer);
            } else {
                log.info("没有指定默认服务器配置");
            }
        }

    }


    @Override
    public void createServer(final Server server) {
        // The store is written before the cache, so a create that throws leaves the cache
        // unchanged.
        serverService.create(server);
        String key = getServerCachedKey(server.getOperator(), server.getServer());
        // 写入缓存
        serverCache.put(key, server);
    }

    @Override
    public Server getServer(String operator, String server) {
        // The default server takes precedence over a cached server with the same operator and
        // server name.
        if (defaultServer != null
                && defaultServer.getOperator().equals(operator)
                && defaultServer.getServer().equals(server)) {

            return defaultServer;
        }
        String key = getServerCachedKey(operator, server);
        return serverCache.get(key);
    }

    private String getServerCachedKey(String operator, String server) {
        // String.valueOf and append both render null as "null". For example, operator "OP" with
        // server "S" gives "OP:S", and a null server gives "OP:null".
        StringBuilder builder = new StringBuilder(String.valueOf(operator));
        builder.append(SEPARATING).append(server);

        return builder.toString();
    }

    @Override
    public List<Server> listAllServer() {
        return serverService.list();
    }

    @Override
    public Server getServer(String id) {
        // Any other id, null included, goes to the service.
        if ("DEFAULT_ID".equals(id)) {
            return defaultServer;
        }
        return serverService.load(id);
    }

    @Override
    public void updateServer(final Server entity) {
        // The entry under the stored operator and server name leaves the cache, in case they changed.
        Server old = serverService.load(entity.getId());
        // The old copy is loaded before the update so that its former key can be evicted
        // afterwards.
        serverService.update(entity);
        serverCache.remove(getServerCachedKey(old.getOperator(), old.getServer()));

        String key = getServerCachedKey(entity.getOperator(), entity.getServer());
        // 写入缓存
        serverCache.put(key, entity);
    }


    @Override
    public void deleteServer(final Server entity) {
        serverService.delete(entity);
        // Removes only the entry under the entity's current operator and server name.
        serverCache.remove(getServerCachedKey(entity.getOperator(), entity.getServer()));
    }

    @Override
    public void deleteServer(String id) {
        // For "DEFAULT_ID" this passes the default server on to delete; an id with no server deletes nothing.
        Server server = getServer(id);
        if (server != null) {
            deleteServer(server);
        }
    }

}
