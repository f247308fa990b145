/*
 * Integration tests for ServerFacadeImpl run inside the Spring context from
 * /applicationContext.xml. They check the default server built from configured values, creating
 * and reading a server, and listing, updating and deleting one. Results depend on what the
 * context's store already holds and on which tests ran earlier, because one test expects exactly
 * one stored server.
 */
package com.gallaza.charge.facade;

import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.CoreMatchers.notNullValue;
import static org.hamcrest.CoreMatchers.nullValue;
import static org.junit.Assert.assertThat;

import com.gallaza.charge.entity.Server;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(locations = "/applicationContext.xml")
public class ServerFacadeTest {

    @Autowired
    private ServerFacadeImpl serverFacade;

    @Test
    public void test_getDefault() {
        String operator = serverFacade.getDefaultOperator();
        String server = serverFacade.getDefaultServer();

        assertThat(operator, is("TESTOP"));
        assertThat(server, is("TESTSERVER"));

        // Answered by the default-server branch rather than the cache, which is why the id is
        // "DEFAULT_ID".
        Server s = serverFacade.getServer("TESTOP","TESTSERVER");
        assertThat(s, notNullValue());
        assertThat(s.getId(), is("DEFAULT_ID"));
        assertThat(s.getIp(), is("127.0.0.1"));
        assertThat(s.getPort(), is(10101));
        assertThat(s.getEncryptionKey(), is("ENCRYPTION_KEY"));
    }

    @Test
    public void test_get() {
        Server server = Server.valueOf("1", "1", "192.168.0.100", 10083, "KKON");
        serverFacade.createServer(server);

        // The test expects create to set the id on the same object it was given.
        String id = server.getId();
        assertThat(id, notNullValue());

        server = serverFacade.getServer(id);
        assertThat(server, notNullValue());

        // Passes only if a server with operator "OP" and server "S" is already cached. The one
        // just created is stored under "1:1".
        server = serverFacade.getServer("OP", "S");
        assertThat(server, notNullValue());
    }


    @Test
    public void test_list_update_delete() {
        List<Server> servers = serverFacade.listAllServer();
        // Requires the store to hold exactly one server at this point.
        assertThat(servers.size(), is(1));

        Server server = servers.get(0);
        String id = server.getId();
        server.setIp("127.0.0.1");
        server.setPort(4321);
        server.setEncryptionKey("TMD");

        // Operator and server name are unchanged, so the same key is evicted and then put back.
        serverFacade.updateServer(server);

        server = serverFacade.getServer(id);

        assertThat(server.getIp(), is("127.0.0.1"));
        assertThat(server.getPort(), is(4321));
        assertThat(server.getEncryptionKey(), is("TMD"));

        serverFacade.deleteServer(server);
        // After the delete, the id lookup goes to the service and is expected to find nothing.
        server = serverFacade.getServer(id);
        assertThat(server, nullValue());
    }
}
