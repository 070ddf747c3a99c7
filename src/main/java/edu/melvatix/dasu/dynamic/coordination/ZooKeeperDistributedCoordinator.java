/*
 * Decides whether each probe subtask may run under a budget leased through a ZooKeeper connection,
 * and reports which addresses were probed. The constructor pulls the first lease and fails without
 * one. run then loops on the halt monitor: it renews an expired lease, waits one report interval
 * and pushes aged probe records. schedulable maps the destination to its longest matching budget
 * prefix, checks a sliding window of timestamps, and records the probe both in probedSubnet for
 * limits and in probed for reporting. updateLease replaces the lease whole and rebuilds the subnet
 * managers from its budget.
 */
package edu.melvatix.dasu.dynamic.coordination;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import edu.melvatix.dasu.coordination.DistributedCoordinator;
import edu.melvatix.dasu.measurement.AMCoordinatorV2;
import edu.melvatix.dasu.measurement.tasks.ProbeTask;
import edu.melvatix.dasu.measurement.types.ProbeType;
import edu.melvatix.dasu.measurement.types.SourceType;
import edu.melvatix.dasu.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ZooKeeperDistributedCoordinator extends DistributedCoordinator {

	/**
	 * Set true by the constructor and cleared by stopCoordinator, so run returns at its next loop
	 * check.
	 */
	private Boolean isActive = false;
	/**
	 * Monitor that run waits on between reports; stopCoordinator notifies it so the loop wakes
	 * without sitting out the full interval.
	 */
	public Object halt = new Object();
	private boolean terminate = false;
	/**
	 * Overwritten from the lease's report interval before each wait in run.
	 */
	long schedulerInterval = 10; // seconds
	/*
	 * used for reporting purposes, each time a probe is scheduled, the IP is
	 * added to this "probed" map. Periodically, the coordinator reports the
	 * entries older than the report interval to Zookeeper and removes them.
	 */
	Map<ProbeType, List<Pair<String, Long>>> probed = new Hashtable<ProbeType, List<Pair<String, Long>>>();

	// This stores how many probes have been done in the past "timeIntervalForBudgetLimits"
	Map<ProbeType, Map<String, List<Long>>> probedSubnet = new Hashtable<ProbeType, Map<String, List<Long>>>();

	/**
	 * One SubnetManager per probe type in the current budget, rebuilt by updateSubnetManager after
	 * each new lease; schedulable refuses any type absent here.
	 */
	Map<ProbeType, SubnetManager> subnetManagers = new HashMap<ProbeType, SubnetManager>();

	/**
	 * Replaced as a whole object by updateLease; volatile so scheduling threads read the newest
	 * lease.
	 */
	volatile ExperimentLease lease;
	CuratorConnectionNonPersistent zookeeper;
	
	

	/**
	 * Each named key in the environment map and parameters must be present, since toString is
	 * called on every value.
	 */
	public ZooKeeperDistributedCoordinator(SourceType engineId, String namePrefix,
			JSONObject distributedCoordinatorParams) throws Exception {
		super(engineId, namePrefix, 2);
		isActive = true;

		Map<String, Object> envInfo = AMCoordinatorV2.getInstance().getEnvInfo();
		String uuid = envInfo.get("user.uuid").toString();
		String cc = envInfo.get("net.country").toString();
		String asn = envInfo.get("net.asn").toString();
		String myIp = envInfo.get("net.ip.public").toString();

		String servers = distributedCoordinatorParams.get("serverList").toString();
		String taskId = distributedCoordinatorParams.get("taskId").toString();

		zookeeper = new CuratorConnectionNonPersistent(servers, taskId, uuid, myIp, cc, asn);
		// A null first pull leaves lease unset, which the check below turns into a failed
		// construction.
		updateLease();
		if (lease == null)
			throw new Exception("no valid lease...");

	}

	@Override
	public void run() {

		do {
			if (!isActive)
				return;

			synchronized (halt) {
				schedulerInterval = lease.getReportInterval();
				if (lease.isExpired())
					try {
						// A failed update is only printed; the loop carries on with the old lease.
						updateLease();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				try {
					LOGGER.info("COORDINATOR: wating for " + schedulerInterval);
					// Returns early when stopCoordinator notifies; reportProbed still runs once
					// before terminate ends the loop.
					halt.wait(schedulerInterval * 1000);
					reportProbed();
					// TODO: make this number configurable
					if (System.currentTimeMillis() - lease.getExpiration() > 30000) {
						// Reached only when the lease expired more than 30000 ms ago, e.g.
						// expiration 100000 and now 131000 gives 31000.
						try {
							zookeeper.updateMockLease();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}
		} while (!terminate);

	}

	/**
	 * Refuses the subtask unless there is a live lease, a working connection, and a budget prefix
	 * that covers the destination and still has room in its window. On success the timestamp
	 * counts toward the limit and waits to be reported.
	 */
	@Override
	public boolean schedulable(ProbeTask.ProbeSubTask pst) {
		ProbeType pt = pst.getProbeType();

		String subnet;
		// Held while updateSubnetManager rebuilds the map, so the check and the lookup see the
		// same managers.
		synchronized (subnetManagers) {
			if (lease == null || lease.isExpired() || zookeeper.isConnectionFailed()
					|| !subnetManagers.containsKey(pt)) {
				LOGGER.info("COORDINATION: not schedulable " + (lease == null) + " " + lease.isExpired()
						+ " " + zookeeper.isConnectionFailed() + " " + !subnetManagers.containsKey(pt));
				return false;
			}

			subnet = subnetManagers.get(pt).getLongestPrefixMatch(pst.getToProbe());
		}

		// null means no budget prefix for this type covers the destination.
		if (subnet == null) {
			LOGGER.warning("COORINATION: subnetManager returned null for destination "
					+ pst.getToProbe());
			return false;
		}

		lease.getBudget().getLimits(pt, subnet);
		lease.getBudget().getTimeIntervalForBudgetLimits();
		Long now = System.currentTimeMillis();

		// Creates empty per-type and per-subnet timestamp lists on first use so the check below
		// can index them.
		synchronized (probedSubnet) {
			if (!probedSubnet.containsKey(pt))
				probedSubnet.put(pt, new Hashtable<String, List<Long>>());
			if (!probedSubnet.get(pt).containsKey(subnet))
				probedSubnet.get(pt).put(subnet, new ArrayList<Long>());
			if (!schedulable(pt, subnet, now)) {
				LOGGER.info("COORDINATION: not schedulable, exceeds maximun "
						+ pt
						+ " "
						+ pst.getToProbe()
						+ " "
						+ subnet
						+ " "
						+ probedSubnet.get(pt).get(subnet).size()
						+ " "
						+ lease.getBudget().getMaxNumberOfProbes(pt, subnet)
						+ " "
						+ lease.getBudget().getPercentLeewayAboveLimit(pt, subnet)
						);
				return false;
			}
		}
		// TODO: this is when a probe is scheduled, but it is not necessarily
		// executed. This can lead to
		// a problem if a scheduled measurement isn't executed, the coordinator
		// may think it was executed with max amount of probing. An alternative
		// is to put the probe information when it has been executed.
		synchronized (probed) {
			if (!probed.containsKey(pt))
				probed.put(pt, new ArrayList<Pair<String, Long>>());
			// Stamped with the same now used for the budget check; reportProbed measures age from
			// it.
			probed.get(pt).add(new Pair<String, Long>(pst.getToProbe(), now));
		}
		probedSubnet.get(pt).get(subnet).add(now);
		return true;
	}

	@Override
	public void stopCoordinator() {
		isActive = false;
		synchronized (halt) {
			terminate = true;
			halt.notify();
		}
	}

	/**
	 * Timestamps arrive in order, so pruning from the front can stop at the first recent one.
	 * Entries older than timeIntervalForBudgetLimits seconds are dropped, and the rest must number
	 * fewer than max plus max times leeway. Example: with max 100 and leeway 0.2, a probe passes
	 * when 119 are recorded and is refused at 120.
	 */
	private boolean schedulable(ProbeType pt, String subnet, Long now) {
		while (probedSubnet.get(pt).get(subnet).size() > 0
				&& now - probedSubnet.get(pt).get(subnet).get(0) > 1000 * lease.getBudget()
						.getTimeIntervalForBudgetLimits())
			probedSubnet.get(pt).get(subnet).remove(0);

		if (probedSubnet.get(pt).get(subnet).size() < (lease.getBudget().getMaxNumberOfProbes(pt,
				subnet)) + lease.getBudget().getMaxNumberOfProbes(pt, subnet)*(lease.getBudget().getPercentLeewayAboveLimit(pt, subnet)))
			return true;

		return false;
	}

	/**
	 * Moves each record older than the report interval out of probed into per-type IP lists and
	 * sends them in one call. If the call returns false, the moved records are appended back so
	 * the next pass retries them.
	 */
	private void reportProbed() {

		HashMap<ProbeType, List<String>> toReport = new HashMap<ProbeType, List<String>>();
		HashMap<ProbeType, List<Pair<String, Long>>> removed = new HashMap<ProbeType, List<Pair<String, Long>>>();
		Integer ipsToReport = 0;
		synchronized (probed) {
			LOGGER.info("CORDINATION: reporting " + probed.size());
			synchronized (lease) {
				for (ProbeType pt : probed.keySet()) {
					removed.put(pt, new ArrayList<Pair<String, Long>>());
					ArrayList<String> listOfIps = new ArrayList<String>();
					Iterator<Pair<String, Long>> iter = probed.get(pt).iterator();
					while (iter.hasNext()) {
						Pair<String, Long> pair = iter.next();
						// Age is counted in whole seconds: with a 60 s interval, a record 60.9 s
						// old gives 60, which is not greater, so it waits a pass.
						if ((System.currentTimeMillis() - pair.getValue()) / 1000 > lease
								.getReportInterval()) {
							iter.remove();
							listOfIps.add(pair.getKey());
							removed.get(pt).add(pair);
							ipsToReport++;
						}
					}
					toReport.put(pt, listOfIps);
				}
			}

		}
		if (ipsToReport == 0) {
			LOGGER.info("COORDINATION: nothing to report");
			return;
		}

		if (!zookeeper.reportProbedIPs(toReport)) {
			LOGGER.warning("COORDINATION: reporting to zookeeper failed, putting back IPs to report");
			synchronized (probed) {
				for (ProbeType pt : removed.keySet())
					probed.get(pt).addAll(removed.get(pt));
			}
		}

	}

	/**
	 * Refills under the lock schedulable holds, turning each budget prefix of a type into a subnet
	 * in that type's manager.
	 */
	private void updateSubnetManager() {
		synchronized (subnetManagers) {
			subnetManagers.clear();
			for (ProbeType pt : lease.getBudget().probeTypeBudget.keySet()) {
				subnetManagers.put(pt, new SubnetManager());
				for (String prefix : lease.getBudget().probeTypeBudget.get(pt).keySet()) {
					subnetManagers.get(pt).addSubnet(prefix);
				}
			}
		}
	}

	private void updateLease() throws Exception {

		// A null pull means the lease is unchanged, and the current one stays.
		JSONObject jsonLease = zookeeper.PullUpdatedLease();
		
		if (jsonLease == null) {
			LOGGER.info("COORDINATOR: Lease hasn't been updated");
			return;
		}
		LOGGER.info(jsonLease.toJSONString());

		// The casts follow json-simple's number types: whole numbers arrive as Long and decimals
		// as Double, so version and every leeway must carry a decimal point.
		Double version = (Double)jsonLease.get("version");
		Long expiration = (Long)jsonLease.get("leaseExpiration");
		Long leaseStart = (Long)jsonLease.get("leaseStart");
		Long reportInterval = (Long)jsonLease.get("reportInterval");
		JSONObject budget = (JSONObject) jsonLease.get("budget");
		Long timeIntervalForBudgetLimits = (Long)budget.get("timeIntervalForBudgetLimits");
		JSONObject probeTypes = (JSONObject) budget.get("probeTypes");

		// make sure there is a lease to synchronize on; it is replaced
		// right below
		if (lease == null)
			lease = new ExperimentLease(version.floatValue(),leaseStart, expiration,
					reportInterval, timeIntervalForBudgetLimits);

		synchronized (lease) {
			// Built whole before it replaces the current lease, so other threads never see a
			// partial budget.
			ExperimentLease newLease = new ExperimentLease(version.floatValue(),leaseStart, expiration,
					reportInterval, timeIntervalForBudgetLimits);

			// Each probe type maps to an array of [prefix, numberOfProbes,
			// percentLeewayAboveLimit] triples; ProbeType.valueOf throws for a name the enum
			// lacks.
			for (String probeType : (Set<String>) probeTypes.keySet())
				for (Object obj : (JSONArray) probeTypes.get(probeType)) {
					JSONArray array = (JSONArray) obj;
					String prefix = (String)array.get(0);
					Long numberOfProbes = (Long)array.get(1);
					Double percentLeewayAboveLimit = (Double) array.get(2);

					ProbeType pt = ProbeType.valueOf(probeType);

					newLease.getBudget().appendProbeTypeLimit(pt, prefix, numberOfProbes, 
							percentLeewayAboveLimit.floatValue());
				}
			lease = newLease;
			LOGGER.info(lease.toString());
			// Runs after the swap so the managers are built from the new budget.
			updateSubnetManager();
		}

	}

	/**
	 * Reports failure when there is no connection object, or when the connection has been failing
	 * for 300000 ms or more; -1 from getConnectionFailedSince means no failure is recorded.
	 */
	@Override
	public boolean isFailed() {
		if (zookeeper != null)
			if (zookeeper.getConnectionFailedSince() == -1
					|| System.currentTimeMillis() - zookeeper.getConnectionFailedSince() < 300000)
				return false;
		return true;
	}

}
