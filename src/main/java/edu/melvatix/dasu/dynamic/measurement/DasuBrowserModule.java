package edu.melvatix.dasu.dynamic.measurement;

import edu.melvatix.dasu.Main;
import edu.melvatix.dasu.dynamic.drools.FactBrowserProbeResult;
import edu.melvatix.dasu.measurement.DasuProbeModule;
import edu.melvatix.dasu.measurement.tasks.ProbeTask;
import edu.melvatix.dasu.netinterface.NetInterfaceClassifier;
import edu.melvatix.dasu.util.Util;

import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Probe module that loads one address three times in a hidden SWT browser and reports each load
 * time in milliseconds. A value of -1 marks a failed load.
 */
public class DasuBrowserModule extends DasuProbeModule<FactBrowserProbeResult> {

	/**
	 * Pause of 5000 ms between successive loads of the same address.
	 */
	private static final long waitTimeBetweenRepeats = 1000 * 5;

	/**
	 * A load that has neither completed nor had its shell disposed after 60000 ms counts as failed.
	 */
	private static final long maxPageLoadTime = 1000 * 60;
	
	// SINGLETON
	private static DasuBrowserModule self = null;

	public Map<String, Object> params;
	public DasuBrowserModule() {
		super("DasuBrowserModule", 2);
		this.params = null;
	}

	public static synchronized DasuBrowserModule getInstance() {
		if (self == null) {
			self = new DasuBrowserModule();
			self.setDaemon(true);
		}
		return self;
	}
	
	@Override
	public boolean isIdle() {
		return idle;
	}

	@Override
	protected FactBrowserProbeResult probeIp(ProbeTask.ProbeSubTask pst) {
		String interfaceName = Main.getInterfaceName();
		NetInterfaceClassifier interfaceClassifier = new NetInterfaceClassifier(interfaceName);
		NetInterfaceClassifier.InterfaceType interfaceType = interfaceClassifier.getInterfaceType();
		if (! isActive())
			return null;
		if (pst.getIpAddress().equals(""))
			return null;
		long timestamp = Util.currentGMTTime();

		boolean error = false;
		
		// The first two loads run with JavaScript off and the third with it on. Any negative time
		// sets error, but the result is still built and returned.
		Long time1 = browse(pst.getIpAddress(),false);
		LOGGER.info("BROWSER_MODULE: " + pst.getIpAddress() + " - Page loading time 1: " 
				+ time1);
		if ( time1 < 0 ) { 
			error = true;
		}
		try {
			Thread.sleep(waitTimeBetweenRepeats);
		} catch (InterruptedException e) {
			e.printStackTrace();
			// Kept for the caller; the loads left then end at once.
			Thread.currentThread().interrupt();
		}
		
		Long time2 = browse(pst.getIpAddress(),false);
		LOGGER.info("BROWSER_MODULE: " + pst.getIpAddress() + " - Page loading time 2: " 
				+ time2);
		if ( time2 < 0 ) { 
			error = true;
		}
		try {
			Thread.sleep(waitTimeBetweenRepeats);
		} catch (InterruptedException e) {
			e.printStackTrace();
			// Kept for the caller; the loads left then end at once.
			Thread.currentThread().interrupt();
		}
		
		Long time3 = browse(pst.getIpAddress(),true);
		LOGGER.info("BROWSER_MODULE: " + pst.getIpAddress() + " - Page loading time 3: " 
				+ time3);
		if ( time3 < 0 ) { 
			error = true;
		}
		FactBrowserProbeResult ret = new FactBrowserProbeResult(
				pst.getIpAddress(), 
				-1, 
				timestamp, 
				interfaceName, 
				interfaceType.toString(),
				browserType,
				0,
				time1,
				time2,
				time3,
				error);

		ret.setPst(pst);
		return ret;
	}

	// Written on the SWT display thread and read by the probe thread.
	volatile Shell shell = null;
	private volatile long start = -1L;
	private volatile long end = -1L;
	private volatile boolean finished = false;
	private volatile String browserType = "";
	
	/**
	 * Blocks the calling thread, polling once a second, until completion is signalled from the SWT
	 * display thread, for at most maxPageLoadTime or until interrupted. Widgets are created inside
	 * asyncExec because SWT widgets may only be touched on that thread. Returns end minus start in
	 * ms, or -1 if either stamp is unset.
	 */
	private long browse(final String url, final boolean javascriptEnabled) {
		LOGGER.info("BROWSER_MODULE: Loading page " + url + " ...");
		
		// Reset before scheduling so that values left from the previous load cannot end the wait
		// early.
		this.finished = false;
		this.end = -1L;
		this.start = -1L;
		
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				// Only one shell is kept. The previous one is disposed before a new one replaces
				// it.
				if ( shell != null ) {
					try {
						shell.dispose();
						}
					catch (Exception e) { }
				}
				
				shell = new Shell(Display.getDefault());
				shell.setText("Dasu Browser");
				shell.setSize(800, 800);
				shell.setVisible(false);
				shell.setLayout(new FillLayout());
		
				final Browser browser = new Browser(shell, SWT.NONE);
				browser.setJavascriptEnabled(javascriptEnabled);
				// Recorded from the most recently created browser and reported in every result.
				browserType = browser.getBrowserType();
				browser.setVisible(false);
				browser.setEnabled(false);
				
				browser.addProgressListener(new ProgressListener() {
					@Override
					public void changed(ProgressEvent event) {
						}

					@Override
					public void completed(ProgressEvent event) {
						end = System.currentTimeMillis();
						finished = true;
						try {
							shell.dispose();
							}
						catch (Exception e) { }
						}
					});
			
			finished = false;
			// Taken just before setUrl so the measured time covers the page load itself.
			start = System.currentTimeMillis();
			browser.setUrl(url);
			}
		});
		
		// Wait for the page to load; a shell disposed before completion counts as a failure
		long waitStart = System.currentTimeMillis();
		while (finished == false && System.currentTimeMillis() - waitStart < maxPageLoadTime) {
			// A shell disposed without completed having fired forces end to -1, so the load counts
			// as failed. start is set only once this load's shell has replaced the previous one.
			if ( shell != null && start >= 0 ) {
				if ( shell.isDisposed() ) {
					if ( finished == false ) {
						finished = true;
						end = -1;
						}
					}
				} 
			try {
				Thread.sleep(1 * 1000);
				} 
			catch (InterruptedException e) {
				e.printStackTrace();
				// Stops waiting and keeps the interrupt for the caller; the load counts as failed.
				Thread.currentThread().interrupt();
				break;
				}
			}
		if ( finished == false ) {
			// Ends the unfinished load, so that a late completion cannot count for the next one.
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					if ( shell != null )
						shell.dispose();
				}
			});
		}
		if ( end < 0 || start < 0)
			return -1L;
		return end - start;
		}

	@Override
	public Integer getNumberActiveProbes() {
		if (! isIdle())
			return 1;
		return 0;
	}
}
