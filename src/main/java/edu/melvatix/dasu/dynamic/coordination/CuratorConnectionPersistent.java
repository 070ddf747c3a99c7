/*
 * Keeps one started ZooKeeper client scoped to the namespace "dasu/<taskID>" and builds, for each
 * client UUID, persistent "probes" and "lease" nodes, writing the node's ip, cc and asn as JSON
 * into the UUID node. The constructor starts the client and creates both paths, closing the client
 * if that fails. Callers then read the lease with PullUpdatedLease, record probed addresses with
 * reportProbedIPs, and call close when done. Failures in lease reads and reports set the
 * connectionFailed flag, which nothing in this class clears.
 */
package edu.melvatix.dasu.dynamic.coordination;

import com.netflix.curator.RetryPolicy;
import com.netflix.curator.framework.CuratorFramework;
import com.netflix.curator.framework.CuratorFrameworkFactory;
import com.netflix.curator.framework.api.transaction.CuratorTransaction;
import com.netflix.curator.framework.api.transaction.CuratorTransactionFinal;
import com.netflix.curator.retry.ExponentialBackoffRetry;
import com.netflix.curator.retry.RetryNTimes;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import java.util.HashMap;
import java.util.List;

import org.apache.zookeeper.CreateMode;

public class CuratorConnectionPersistent {
  CuratorFramework client;
  String taskID;
  String UUID;
  JSONObject defaultNodeInfo;
  
  /**
   * Once set true by a failed read or report it stays true for the life of the object.
   */
  private boolean connectionFailed = false;
  
  //zNode path templates
  private final String nameSpace_format = "dasu/%s";
  private final String reportProbePath_format = "%s/probes";
  private final String leasePath_format = "%s/lease";

      
  public CuratorConnectionPersistent(String hostPort, String taskID, String UUID, String ip, String cc, String asn) throws Exception {
    this.taskID = taskID;
    this.UUID = UUID;
    defaultNodeInfo = new JSONObject();
    defaultNodeInfo.put("ip", ip);
    defaultNodeInfo.put("cc",cc);
    defaultNodeInfo.put("asn", asn);
    
    
    // Each operation is retried twice, one second apart, before its exception reaches the caller.
    client = createWithOptions(hostPort, String.format(nameSpace_format, taskID), new RetryNTimes(2, 1000));
    // Must run before createPath, since operations on an unstarted client fail.
    client.start();
                      
    //handles multiple clients
    try {
      createPath(reportProbePath_format, UUID);
      createPath(leasePath_format, UUID);
    } catch (Exception e) {
      // A half-built connection is not handed out, so its started client is closed here.
      client.close();
      throw e;
    }

  }

  /**
   * Closes the ZooKeeper client and its connection.
   */
  public void close() {
    client.close();
  }
  
  public boolean isConnectionFailed() {
    return connectionFailed;
  }
 
  //create every node along the path built from format and argv
  private void createPath(String format, String... argv) throws Exception {

    // The path starts empty so the first segment becomes a root child; for example, "%s/probes"
    // with UUID "u1" creates "/u1" and then "/u1/probes" under the namespace.
    String path = "";
    for (String p : String.format(format, argv).split("/")) {
      path = path.concat("/" + p);
      System.out.println(path);
      if (client.checkExists().forPath(path) == null) {
        client.create().withMode(CreateMode.PERSISTENT).forPath(path);
      }
      
       // Both constructor calls pass through the UUID node, so its node info is written twice with
       // the same bytes.
       if (p.equals(UUID)) {
        client.setData().forPath(path, defaultNodeInfo.toJSONString().getBytes());         
      }   
            
    }    
  }
  
  /**
   * Reads this client's lease node; null while it holds no JSON object.
   */
  public JSONObject PullUpdatedLease(String TaskID) {
    try {
      // Anything other than a JSON object in the lease node yields null, as does an exception,
      // which also marks the connection failed.
      Object lease = JSONValue.parse(new String(client.getData().forPath(String.format(leasePath_format, UUID))));
      return lease instanceof JSONObject ? (JSONObject) lease : null;
    } catch (Exception e) {
      e.printStackTrace();
      connectionFailed = true;
      return null;
    }
  }
  
  
  /**
   * Each probe type is tried regardless of earlier ones, and the per-type results are not passed
   * back to the caller.
   */
  public void reportProbedIPs(HashMap<String, List<String>> probeTypeToIPsList) {
    for (String probeType : probeTypeToIPsList.keySet()) {
      reportProbedIPs(probeTypeToIPsList.get(probeType), probeType); 
    }
  }
  
   /**
    * Queues deletes for children before their parent, since ZooKeeper refuses to delete a node
    * that still has children; for example, /a with child b queues /a/b and then /a. Nothing is
    * committed here, and an exception yields null.
    */
   private CuratorTransactionFinal recursiveDeleteTransaction(CuratorTransaction transaction, String path) {
    System.out.println("****" + path + "****");

    try {
      List<String> children = client.getChildren().forPath(path);
      if (children.size() == 0) {
        System.out.println("deleting " + path);
        return transaction.delete().forPath(path).and();
      } else {
        for (String child : children) {
          recursiveDeleteTransaction(transaction, path+"/"+child);
          System.out.println("deleting " + path); 
        }
        
        return transaction.delete().forPath(path).and();
      }

    } catch (Exception e) {
      e.printStackTrace();
    } 

    return null;
  }
  
  public boolean reportProbedIPs(List<String> listOfIPs, String probeType) {
    String path = String.format("%s/probes/%s", UUID, probeType);
   
    try {
      if (client.checkExists().forPath(path) == null) {      
          client.create().withMode(CreateMode.PERSISTENT).forPath(path);  
      }
    } catch (Exception e) {
      e.printStackTrace();
      connectionFailed = true;        
      return false;
    }
    
    for (String ip : listOfIPs) {
      System.out.println(ip);
      // The octets are not checked to be numeric; only the count of four is enforced.
      String parts[] = ip.split("\\.");
      if (parts.length == 4) {
         try {

          // The path is reset for each address because the previous address extended it.
          path =  String.format("%s/probes/%s", UUID, probeType);
          for (String octet : parts) {
            path = path.concat("/"+octet);            
            if (client.checkExists().forPath(path) == null) {
              client.create().withMode(CreateMode.PERSISTENT).forPath(path);
              System.out.println("creating subpath " + path);
            } else {
              System.out.println("path already exists... " + path);

            }
          }

          // The leaf's data is only printed and does not affect the result.
          String val = new String(client.getData().forPath(path));
          System.out.println(val);
          
        } catch (Exception e) {
          e.printStackTrace();
          connectionFailed = true;  
          return false;
        } 

      } else {
        System.out.println("Invalid IP address" + ip);
        return false;
      }
      
    }
    
    return true;

  }
  
  private CuratorFramework createWithOptions(String connectionString, String namespace, RetryPolicy retryPolicy) {
    if (retryPolicy == null) {
      retryPolicy = new RetryNTimes(3, 1000);
    }
    // With a null policy this variant falls back to three retries, one second apart.
    return CuratorFrameworkFactory.builder().connectString(connectionString).retryPolicy(retryPolicy)
            .namespace(namespace).build();
  }

  private CuratorFramework createWithOptions(String connectionString, String namespace, RetryPolicy retryPolicy, int connectionTimeoutMs,
      int sessionTimeoutMs) {
    if (retryPolicy == null) {
      // This variant's null-policy default is exponential backoff from a one-second base, with at
      // most three retries.
      retryPolicy = new ExponentialBackoffRetry(1000, 3);
    }
    return CuratorFrameworkFactory.builder().connectString(connectionString).retryPolicy(retryPolicy)
        .connectionTimeoutMs(connectionTimeoutMs).sessionTimeoutMs(sessionTimeoutMs).namespace(namespace).build();
  }
 
}
