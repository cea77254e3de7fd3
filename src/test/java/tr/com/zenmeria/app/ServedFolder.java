package tr.com.zenmeria.app;

import org.junit.rules.TemporaryFolder;

import tr.com.zenmeria.stubs.AppServer;

/** A folder that the server stand-in serves on loopback during a test, with the app pointed at it. */
public class ServedFolder extends TemporaryFolder {
  AppServer server;

  @Override
  protected void before() throws Throwable {
    super.before();
    server = new AppServer(0, getRoot().toPath());
    System.setProperty("zenmeria.origin", server.origin());
  }

  @Override
  protected void after() {
    server.close();
    System.clearProperty("zenmeria.origin");
    super.after();
  }
}
