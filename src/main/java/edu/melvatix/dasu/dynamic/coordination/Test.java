/*
 * Sorts a small Integer array in place with insertion sort, printing it before each insertion, and
 * then calls System.exit. The code after that call starts a ZooKeeper coordinator and keeps
 * scheduling ping, traceroute and HTTP subtasks for four addresses every five seconds while the
 * coordinator is alive.
 */
package edu.melvatix.dasu.dynamic.coordination;

import org.json.simple.JSONObject;
import edu.melvatix.dasu.measurement.tasks.ProbeTask;
import edu.melvatix.dasu.measurement.types.ProbeType;
import edu.melvatix.dasu.measurement.types.SourceType;

import java.util.ArrayList;

public class Test {

	public static void printArr(Integer[] arr) {
		for (int i=0; i< arr.length; i++) {
			System.out.print(arr[i] + " ");
		}
		System.out.println();
	}
	
	public static void main (String[] args) {
		Integer []arr = {8,4,3,2,6};
		printArr(arr);
		// For {8,4,3,2,6}, the pass with i=1 gives {4,8,3,2,6}, i=2 gives {3,4,8,2,6}, i=3 gives
		// {2,3,4,8,6} and i=4 gives {2,3,4,6,8}.
		for (int i=1; i < arr.length; i++) {
			int j = i-1;
			int val = arr[i];
			printArr(arr);
			// Shifts larger elements one slot right until j falls off the front or reaches an
			// element no greater than val.
			while (j >= 0 && arr[j] > val) {
				arr[j+1] = arr[j];
				j--;
			}
			arr[j+1] = val;
		}
		printArr(arr);
		if (true) System.exit(0);
		String hostPort = "127.0.0.1:2181";
		String taskId = "7980322";
		String myUUID = "00000000-0000-0000-0000-000000000000";
		String myIp = "10.0.0.1";
		String myCc = "DO";
		String myAsn = "15169";
	
		ArrayList <String> listOfIPs = new ArrayList <String> ();
		listOfIPs.add("127.110.23.9");
		listOfIPs.add("127.0.22.15");
		listOfIPs.add("192.168.0.3");
		listOfIPs.add("192.168.0.1");

		try {
			JSONObject distributedCoordinatorParams = new JSONObject();
			distributedCoordinatorParams.put("serverList", hostPort);
			distributedCoordinatorParams.put("taskId", taskId);
			
			ZooKeeperDistributedCoordinator zk = new ZooKeeperDistributedCoordinator(
					SourceType.AME, "dasuCoordination_",distributedCoordinatorParams);
			zk.start();
			while (zk.isAlive()) {
				Thread.sleep (5000);
				// Each loop builds a fresh task per probe type from the same task id and address
				// list.
				for (ProbeType pt : new ProbeType[] {ProbeType.PING, ProbeType.TRACEROUTE, ProbeType.HTTP}) {
					ProbeTask probeTask = new ProbeTask(Integer.parseInt(taskId), listOfIPs, pt);
					for(ProbeTask.ProbeSubTask pst : probeTask.getSubTasks()) {
						zk.schedulable(pst);
					}
				}
				System.out.println("isFailed: " + zk.isFailed());
				
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
