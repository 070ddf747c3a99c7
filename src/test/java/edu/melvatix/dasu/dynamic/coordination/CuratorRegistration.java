/*
 * An integration test that starts a ZooKeeper TestingServer in-process and uses a separate Curator
 * client to read what CuratorConnectionPersistent writes. It expects that creating the connection
 * registers /dasu/task1/client1 with ip, cc and asn as JSON, along with probes and lease children.
 * It also expects that each probed address is split into one path level per part, and that a lease
 * pull returns nothing until JSON is written to the lease node. The finally block closes the
 * reader and the server even when an assertion fails.
 */
package edu.melvatix.dasu.dynamic.coordination;

import com.netflix.curator.framework.CuratorFramework;
import com.netflix.curator.framework.CuratorFrameworkFactory;
import com.netflix.curator.retry.RetryOneTime;
import com.netflix.curator.test.TestingServer;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import java.util.Arrays;

import junit.framework.TestCase;

/**
 * Runs against a real ZooKeeper server started in-process, read back by a client of the test's own.
 */
public class CuratorRegistration extends TestCase {

  public void test_registerReportAndPullLease() throws Exception {
    TestingServer server = new TestingServer();
    // With RetryOneTime(100), a failed operation is retried once after 100 ms.
    CuratorFramework reader = CuratorFrameworkFactory.newClient(server.getConnectString(), new RetryOneTime(100));
    try {
      reader.start();
      CuratorConnectionPersistent connection = new CuratorConnectionPersistent(
          server.getConnectString(), "task1", "client1", "192.0.2.7", "US", "64496");

      JSONObject info = (JSONObject) JSONValue.parse(new String(reader.getData().forPath("/dasu/task1/client1")));
      assertEquals("192.0.2.7", info.get("ip"));
      assertEquals("US", info.get("cc"));
      assertEquals("64496", info.get("asn"));
      assertNotNull(reader.checkExists().forPath("/dasu/task1/client1/probes"));
      assertNotNull(reader.checkExists().forPath("/dasu/task1/client1/lease"));

      assertTrue(connection.reportProbedIPs(Arrays.asList("10.1.2.3", "10.1.9.8"), "ping"));
      assertNotNull(reader.checkExists().forPath("/dasu/task1/client1/probes/ping/10/1/2/3"));
      assertNotNull(reader.checkExists().forPath("/dasu/task1/client1/probes/ping/10/1/9/8"));
      // An address with only three parts is expected to be rejected with false.
      assertFalse(connection.reportProbedIPs(Arrays.asList("10.1.2"), "ping"));

      assertNull(connection.PullUpdatedLease("task1"));
      reader.setData().forPath("/dasu/task1/client1/lease", "{\"budget\":5}".getBytes());
      // json-simple parses whole numbers as Long, which is why the expected value is 5L and not 5.
      assertEquals(5L, connection.PullUpdatedLease("task1").get("budget"));
      assertFalse(connection.isConnectionFailed());
      connection.close();
    } finally {
      reader.close();
      server.close();
    }
  }
}
