package edu.melvatix.dasu.dynamic.coordination;

import com.netflix.curator.RetryPolicy;
import com.netflix.curator.framework.CuratorFrameworkFactory;
import com.netflix.curator.framework.CuratorTempFramework;
import com.netflix.curator.retry.ExponentialBackoffRetry;
import com.netflix.curator.retry.RetryNTimes;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;
import edu.melvatix.dasu.measurement.types.ProbeType;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.data.Stat;

/**
 * Short-lived ZooKeeper client for one task. Nodes live under the namespace dasu/<taskID>, with
 * this node's lease at UUID/lease and its reports under UUID/probes.
 */
public class CuratorConnectionNonPersistent {
  CuratorTempFramework client;
  String taskID;
  String UUID;
  JSONObject defaultNodeInfo;
  Stat leaseZNode;
  protected static final Logger LOGGER = Logger.getLogger("edu.melvatix.dasu");

  private Boolean connectionFailed = false;
  /**
   * -1 while no failure is recorded; otherwise the epoch millis of the first failure in the
   * current run of failures.
   */
  private Long connectionFailedSince = -1L;

  private final String nameSpace_format = "dasu/%s";
  private final String reportProbePath_format = "%s/probes";
  private final String leasePath_format = "%s/lease";

  String reportProbePath;
  String leasePath;
  private static boolean DEBUG = false;

  public CuratorConnectionNonPersistent(String hostPort, String taskID, String UUID, String ip, String cc, String asn) throws Exception {
    this.taskID = taskID;
    this.UUID = UUID;
    defaultNodeInfo = new JSONObject();
    defaultNodeInfo.put("ip", ip);
    defaultNodeInfo.put("cc",cc);
    defaultNodeInfo.put("asn", asn);


    // RetryNTimes(2, 1000) retries a failed operation at most twice, one second apart.
    client = createWithOptions(hostPort, String.format(nameSpace_format, taskID), new RetryNTimes(2, 1000));

    //handles multiple clients
    reportProbePath = String.format(reportProbePath_format, UUID);
    leasePath = String.format(leasePath_format, UUID);
    // Both paths must exist before updateMockLease, because setData on a missing node fails
    // instead of creating it.
    createPath(reportProbePath);
    createPath(leasePath);


    updateMockLease();
  }

  /**
   * The timestamp is taken only on the change from healthy to failed, so repeated failures keep
   * the earliest time.
   */
  private void setConnectionFailed(boolean failed) {
    if (failed) {
      if (!connectionFailed) {
        // keep the time of the first failure while failures continue
        connectionFailedSince = System.currentTimeMillis();
      }

    } else {
      connectionFailedSince = -1L;
    }

    connectionFailed = failed;
  }

  public boolean isConnectionFailed() {
    return connectionFailed;
  }

  public Long getConnectionFailedSince() { return connectionFailedSince; }

  private void setDataPath(String path, String data) throws Exception {
    client.inTransaction().setData().forPath(path, data.getBytes()).and().commit();
  }

  /**
   * Creates each missing prefix in turn. For example, "abc/lease" is split into "abc" and "lease",
   * which gives /abc and then /abc/lease. The node whose segment equals UUID gets its ip/cc/asn
   * info and a fresh localTime on every call.
   */
  private void createPath(String createPath) throws Exception {
    //create all nodes along the path
    String path = "";
    for (String p : createPath.split("/")) {
      path = path.concat("/" + p);
      LOGGER.info(path);
      try {
        // A missing node surfaces as NoNodeException from the commit, and that exception is what
        // triggers the create below.
        client.inTransaction().check().forPath(path).and().commit();
      } catch (KeeperException.NoNodeException e) {
        client.inTransaction().create().withMode(CreateMode.PERSISTENT).forPath(path).and().commit();
      }

      if (p.equals(UUID)) {
        defaultNodeInfo.put("localTime", System.currentTimeMillis());
        client.inTransaction().setData().forPath(path, defaultNodeInfo.toJSONString().getBytes())
                .and().commit();
      }

    }
  }

  //update mockLease
  public void updateMockLease() throws Exception {
    setDataPath(leasePath, mockLease().toJSONString());
  }

  /**
   * Pulls in the lease update from ZooKeeper. This method only pulls in the lease if the
   * ZooKeeper version has been updated. Regardless of lease version, this counts as a successful
   * ZooKeeper read.
   *
   * @return The node's updated lease or null if the lease hasn't been updated.
   * @throws Exception
   */
  public JSONObject PullUpdatedLease() throws Exception {
    // Marked failed before any read so that an exception from ZooKeeper or the parser leaves the
    // flag set. Each successful return clears it.
    setConnectionFailed(true);

    Stat tempLeaseZNode = new Stat();
    // find out what version the lease zNode is on
    client.getData().storingStatIn(tempLeaseZNode).forPath(leasePath);

    // check if our lease node is null, or if our version is up to date
    if (leaseZNode != null && leaseZNode.getVersion() == tempLeaseZNode.getVersion()) {
      LOGGER.info("Lease hasn't been updated...");
      setConnectionFailed(false);
      return null;
    }

    leaseZNode = tempLeaseZNode;

    // get the updated data in the lease zNode
    String lease = new String(client.getData().forPath(leasePath));
    // turn it into a json so we can send it
    JSONObject jsonLease = (JSONObject) new JSONParser().parse(lease);

    setConnectionFailed(false);

    return jsonLease;
  }



  /**
   * Builds a lease that starts now and expires 30 * 1000 = 30000 ms later. It carries the same
   * three budget entries for PING, TRACEROUTE and HTTP.
   */
  public JSONObject mockLease() {
    LOGGER.info("initializing mock lease...");
    JSONObject ret = new JSONObject();
    ret.put("version", 1.0);
    ret.put("leaseExpiration", System.currentTimeMillis() + 30 * 1000);
    ret.put("leaseStart", System.currentTimeMillis());
    ret.put("reportInterval", 10);

    JSONObject probeTypes = new JSONObject();
    for (String probeType : new String[]{"PING", "TRACEROUTE", "HTTP"}) {
      JSONArray entries = new JSONArray();
      JSONArray entry = new JSONArray();

      // Flat list read three values at a time: prefix, number of probes, leeway. This is the order
      // listed for budget entries in ExperimentLease.Budget.
      Object[] ips = new Object[] {"0.0.0.0/0", 30, 1.0,
      "203.0.113.0/19", 1, 0.2,
      "192.168.0.1/23", 2, 0.5};

      // Closes an entry after every third value, so 9 values give 3 entries. The length must stay
      // a multiple of 3, or the trailing values are dropped.
      for (int j = 0; j < ips.length; j++) {
        entry.add(ips[j]);
        if ((j + 1) % 3 == 0) {
          entries.add(entry);
          entry = new JSONArray();
        }
      }

      probeTypes.put(probeType, entries);
    }
    ret.put("budget", new HashMap<String, java.util.List<Object>>());
    JSONObject budget = new JSONObject();
    budget.put("timeIntervalForBudgetLimits", 15);
    budget.put("probeTypes", probeTypes);

    ret.put("budget", budget);
    return ret;
  }

  /**
   * Every type with IPs is reported, even after one that fails; returns whether all of those
   * writes succeeded. A type with nothing to report is no failure, and an empty map returns true.
   */
  public boolean reportProbedIPs(Map<ProbeType, List<String>> probeTypeToIPsList) {
    boolean ret = true;
    for (ProbeType probeType : probeTypeToIPsList.keySet()) {
      List<String> listOfIps = probeTypeToIPsList.get(probeType);
      ret = (listOfIps.isEmpty() || reportProbedIPs(listOfIps, probeType)) && ret;
    }

    return ret;
  }

  /**
   * Reports the IP addresses that were probed along with the type of the probe that was used to
   * test it.
   * A zNode named after the current time (ending in .tsv) is created under
   * UUID/probes/probeType.getEventType(); its value is the list of IPs as a JSON array.
   *
   * @param listOfIps A list of IP addresses represented as strings
   * @param probeType The enum of the type of probe used.
   * @return whether writing the report was successful; false if there is nothing to report
   */
  public boolean reportProbedIPs(List<String> listOfIps, ProbeType probeType) {

    // An empty list returns false without changing the connection state.
    if (listOfIps.size() == 0) {
      LOGGER.info("nothing to report...");
      return false;
    }

    // Relative to the namespace, so the full path is dasu/<taskID>/UUID/probes/<eventType>.
    String path = String.format("%s/probes/%s", UUID, probeType.getEventType());

    try {
      try {
        // check that we have a place to put our results
        client.inTransaction().check().forPath(path).and().commit();
        LOGGER.info("path for probetype exists don't create... " + path);
      } catch (KeeperException.NoNodeException e) {
        // Create the path used to put the result
        client.inTransaction().create().withMode(CreateMode.PERSISTENT)
                .forPath(path).and().commit();
      }

    } catch (Exception e) {
      if (DEBUG) {
        e.printStackTrace();
      }
      setConnectionFailed(true);
      // Always false here, since the flag was just set.
      return !isConnectionFailed();
    }

    String ipsText = JSONValue.toJSONString(listOfIps);
    // create the name for the zNode
    String nodeName = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss'.tsv'").format(new Date());

    try {
      path = path.concat("/"+nodeName);

      // create zNode under path to report
      client.inTransaction().create().withMode(CreateMode.PERSISTENT).forPath(path)
              .and().setData().forPath(path, ipsText.getBytes())
              .and().commit();

      LOGGER.info("reporting " + path);
    } catch (Exception e) {
      if (DEBUG) {
        e.printStackTrace();
      }
      setConnectionFailed(true);
      return !isConnectionFailed();
    }

    setConnectionFailed(false);
    return !isConnectionFailed();
  }

  /**
   * buildTemp(2000 ms) gives a client that needs no start() and closes its connection after 2
   * seconds of inactivity.
   */
  private CuratorTempFramework createWithOptions(String connectionString, String namespace, RetryPolicy retryPolicy) {
    if (retryPolicy == null) {
      retryPolicy = new RetryNTimes(3, 1000);
    }

    return CuratorFrameworkFactory.builder().connectString(connectionString).retryPolicy(retryPolicy)
            .namespace(namespace).buildTemp(2000, TimeUnit.MILLISECONDS);
  }

  private CuratorTempFramework createWithOptions(String connectionString, String namespace, RetryPolicy retryPolicy, int connectionTimeoutMs,
      int sessionTimeoutMs) {
    if (retryPolicy == null) {
      // Used only when no policy is passed: up to 3 retries with exponential backoff from a 1000
      // ms base.
      retryPolicy = new ExponentialBackoffRetry(1000, 3);
    }
    return CuratorFrameworkFactory.builder().connectString(connectionString).retryPolicy(retryPolicy)
        .connectionTimeoutMs(connectionTimeoutMs).sessionTimeoutMs(sessionTimeoutMs).namespace(namespace).buildTemp();
  }

}
