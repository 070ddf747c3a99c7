/*
 * A resource profiler for the sandboxed JVM that passes shutdown requests and reportable facts to
 * the static methods of mainSandboxedProcess instead of handling them itself. It also reports
 * memory as never over its limit.
 */
package edu.melvatix.dasu.sandbox;

import edu.melvatix.dasu.DasuConfiguration;
import edu.melvatix.dasu.drools.ReportableFact;
import edu.melvatix.dasu.profilers.ResourceProfiler;

public class SandboxedResourceProfiler extends ResourceProfiler {

	public SandboxedResourceProfiler(long profileInterval, long limitUtilizationInterval, float maxAllowedCpuUtilization, String[] threadNameFilterList) {
		super(profileInterval, limitUtilizationInterval, maxAllowedCpuUtilization, threadNameFilterList);
	}

	@Override
	protected void initiateShutdown(String reason) {
		// shutDown commits a WatchdogTimer fact, sets the shutdown flag and wakes the sandbox main
		// loop.
		mainSandboxedProcess.shutDown(reason);
	}

	
	@Override
	protected void commitReportableFact(ReportableFact rf) {
		mainSandboxedProcess.commitReportableFact(rf);
	}
	
	@Override
	protected boolean memoryExceededMaxAllowedUtiliation() {
		// Always false, so memory use never counts as exceeding the allowed limit here.
		return false;
	}
	
	
	/**
	 * Starts a profiler with the configured intervals on its own thread and polls once a second
	 * until that thread ends.
	 */
	public static void main(String[] args) throws InterruptedException {
		SandboxedResourceProfiler sp = new SandboxedResourceProfiler(DasuConfiguration.getInstance().getResourceProfilerRecordInterval(), DasuConfiguration.getInstance().getResourceProfilerLimitUtilizationInterval(), DasuConfiguration.getInstance().getMaxAllowedCpuUtilizationProfiler(), new String[]{""}); 			
		Thread t = new Thread(sp);
		t.start();
		while (t.isAlive()) {
			Thread.sleep(1000);
		}
		
	}
}
