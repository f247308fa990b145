package com.gallaza.charge.mvc;

import com.gallaza.charge.entity.Server;
import com.gallaza.charge.facade.ServerFacade;
import com.gallaza.stub.GameServerStub;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * The root context with the DispatcherServlet's controllers, and the stand-in game server on free
 * ports: the server OP/HTTP points at its HTTP side, OP/SOCKET at its socket side, both keyed KEY.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(locations = { "/applicationContext.xml", "/servlet-context.xml" })
public abstract class ControllerTestSupport {

	// Every server row here is created with this key, so every test sign must be built with it
	// too, e.g. md5(order + KEY).
	protected static final String KEY = "KEY";

	protected static GameServerStub stub;

	@Autowired
	protected ServerFacade serverFacade;

	protected Server http;

	protected Server socket;

	@BeforeClass
	public static void startGameServer() throws Exception {
		// The stub knows only users 1001 (alice) and 1002 (bob); any other id is unknown to it.
		stub = new GameServerStub("1001:alice", "1002:bob");
		// Port 0 on both sides lets the OS pick free ports; tests read them back through
		// getHttpPort and getSocketPort.
		stub.start(0, 0);
	}

	@AfterClass
	public static void stopGameServer() {
		stub.stop();
	}

	@Before
	public void servers() {
		http = server("HTTP", stub.getHttpPort());
		socket = server("SOCKET", stub.getSocketPort());
	}

	// An existing OP row is returned as it is; createServer runs only when the lookup finds none.
	private Server server(String name, int port) {
		Server server = serverFacade.getServer("OP", name);
		if (server == null) {
			server = Server.valueOf("OP", name, "127.0.0.1", port, KEY);
			serverFacade.createServer(server);
		}
		return server;
	}
}
