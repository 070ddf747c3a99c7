/*
 * Entry point of the forked sandbox JVM, which fetches experiments from an RMI AME server and runs
 * each one as an engine thread. main first installs RMI client sockets with timeouts and parses
 * its arguments. It then builds the class loader, registers probe types, starts the profiler and
 * looks up the server. Setup must run in that order: probe loading reads through classLoader, and
 * the codebase property needs the parsed arguments. The main loop then fills free source-type
 * slots with fetch threads, turns fetched argument lists into running engines, and reports
 * finished engines back to the server. All state is static and shared with the fetch threads and
 * with shutDown; the notify object wakes the loop early.
 */
package edu.melvatix.dasu.sandbox;

import edu.melvatix.dasu.DasuConfiguration;
import edu.melvatix.dasu.drools.ReportableFact;
import edu.melvatix.dasu.drools.RuleBasedEngine;
import edu.melvatix.dasu.measurement.types.ProbeType;
import edu.melvatix.dasu.measurement.types.SourceType;
import edu.melvatix.dasu.sandbox.applet.RemoteAMCPolicy;
import edu.melvatix.dasu.sandbox.applet.RmiAMEServerInterface;
import edu.melvatix.dasu.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RMISecurityManager;
import java.rmi.RemoteException;
import java.rmi.server.RMISocketFactory;
import java.security.Policy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

public class mainSandboxedProcess {

	private final static Logger LOGGER = Logger.getLogger("edu.melvatix.dasu");
	/**
	 * Built by initClassLoader, with the first class path entry as its initial URL and the system
	 * class loader as parent; later entries are added with addJar.
	 */
	private static AppletClassLoader classLoader = null;

	/**
	 * shutDown reads this profiler's usage lists, so initializeProfiler must have run before any
	 * shutdown request.
	 */
	private static SandboxedResourceProfiler profiler = null;
	private static Thread profilerThread = null;
	
	/**
	 * Keyed by SourceType name. A key is in at most one of the two maps at a time, and together
	 * the two maps are bounded by maxAMExperiments. Fetch threads change ActiveEnginesRequest, so
	 * it is a synchronized map and is iterated under its lock.
	 */
	private static HashMap<String, SandboxedActiveEngineClass> ActiveEngines = new HashMap<String, SandboxedActiveEngineClass>(); 
	private static Map<String, ArrayList<String>> ActiveEnginesRequest = Collections.synchronizedMap(new HashMap<String, ArrayList<String>>());
	/**
	 * Stays null until the lookup in initializeAMEServer succeeds; every report and completion
	 * call goes through it.
	 */
	private static RmiAMEServerInterface AMEServer = null;
	
	/**
	 * Read from args[0]; caps how many requests and running engines may exist together.
	 */
	private static Integer maxAMExperiments = 1;
	/**
	 * Set to args[2], a space, then args[1], which is the external jar URI followed by the code
	 * location URI; used as java.rmi.server.codebase.
	 */
	private static String codesourceRmi = null;


	/**
	 * Only engines already started are found; a source type that is still only requested returns
	 * null.
	 */
	public static RuleBasedEngine getEngine(SourceType engineId) {
		System.out.println("\n getEngine: "+engineId + " " + ActiveEngines);
		if (ActiveEngines.containsKey(engineId.toString())) {			
			return ActiveEngines.get(engineId.toString()).getAMEngine();
		}		
		return null;
	}

	/**
	 * Each class path entry becomes a file: URL; an entry that fails is printed and skipped, and
	 * the remaining entries are still processed.
	 */
	public static void initClassLoader() throws IOException {

		// All JARs that are part of the class path will be loaded
		String path = System.getProperty("java.class.path");
		System.out.println("*"+path+"*");
		ArrayList<URL> urls = new ArrayList<URL>();

		for (final String jarPath : path.split(File.pathSeparator)) {
			try {
				System.out.println("*"+jarPath+"*");
					urls.add(new URL("file:" + jarPath));
					if (classLoader == null) {
						classLoader = new AppletClassLoader(new URL("file:" + jarPath),
								ClassLoader.getSystemClassLoader());
					} else {
						classLoader.addJar(jarPath);
					}
			} catch (Exception e) {
				System.out.println("*"+jarPath+"*"+e.getLocalizedMessage());
			}

		}
	}

		
	/**
	 * The RMI properties are set before the lookup, so the codebase must already hold the parsed
	 * arguments. The policy and security manager are installed only after the server stub is
	 * obtained. Any lookup failure is printed and leaves AMEServer null.
	 */
	public static void initializeAMEServer() {
		// AME
		RmiAMEServerInterface l_rmiAMEServerInterface;
		
		try {
			System.getProperties().put("java.rmi.server.useCodebaseOnly", "true");
			System.getProperties().put("java.rmi.server.codebase", codesourceRmi);	
			System.getProperties().put("java.rmi.server.hostname", "127.0.0.1");

			System.out.println("java.rmi.server.hostname: " + System.getProperties().get("java.rmi.server.hostname"));
			System.out.println("java.rmi.server.codebase: " + System.getProperties().get("java.rmi.server.codebase"));
			
			l_rmiAMEServerInterface = (RmiAMEServerInterface) Naming.lookup("rmi://localhost/RmiAMEServer");
			AMEServer = l_rmiAMEServerInterface;	
			
			Policy.setPolicy(new RemoteAMCPolicy());
			System.setSecurityManager(new RMISecurityManager());
			
			LOGGER.info("AME: AMEServer: "+AMEServer);
		}
		catch (MalformedURLException exp){
			exp.printStackTrace();
		} catch (RemoteException exp) {
			exp.printStackTrace();
		} catch (NotBoundException e) {
			e.printStackTrace();
		}

		
	}

	public static void initializeProfiler() throws IOException {
		profiler = new SandboxedResourceProfiler(
				DasuConfiguration.getInstance().getResourceProfilerRecordInterval(),
				DasuConfiguration.getInstance().getResourceProfilerLimitUtilizationInterval(),
				DasuConfiguration.getInstance().getMaxAllowedCpuUtilizationProfiler(),
				new String[] { "" });

		profilerThread = new Thread(profiler);
		profilerThread.setName("DasuSandboxedResourceProfiler");
		
		profilerThread.start();
	}

	
	/**
	 * Returns the first SourceType, in declaration order, that is neither NULL nor RE and is in
	 * neither map. Returns null when every such type is taken.
	 */
	public static String getAvailableAME() {
		for (SourceType st: SourceType.values()) {	
			if (!st.equals(SourceType.NULL) && 
				!st.equals(SourceType.RE) && 
				!ActiveEngines.containsKey(st.toString())&&
				!ActiveEnginesRequest.containsKey(st.toString())
				) {
				return st.toString();
			}
		}
		return null;
	}
		
	public static void main(String[] args) 
	{
		// 120000 ms, two minutes, serves as both the connect timeout and the read timeout of each
		// RMI client socket.
		int timeoutMillis = 120000;
		try {
			RMISocketFactory.setSocketFactory(new RMISocketFactory() {

				  
				public Socket createSocket(String host, int port) throws IOException {   
				    Socket socket = new Socket();  					   
				    socket.setSoTimeout(timeoutMillis);  					   
				    // With linger off, close returns at once instead of waiting for unsent data.
				    socket.setSoLinger(false, 0);  					   
				    socket.connect(new InetSocketAddress(host, port), timeoutMillis);  					   
				    return socket;  
				}  					  

				  
				  
				// Server sockets get no timeout.
				public ServerSocket createServerSocket(int port) throws IOException {   					 
					return new ServerSocket(port);
				}
			});


			// A missing or non-numeric argument throws here; the outer catch then ends the process
			// through exit(0).
			maxAMExperiments = Integer.parseInt(args[0]);			
			codesourceRmi=args[2]+" "+args[1];
			
			initClassLoader();
			addNewProbeTypes();
			
			initializeProfiler();

			initializeAMEServer();
					
			// The loop ends when the server reports it is not alive or shutdown is set. Any
			// exception escaping the body also ends it, by going to the outer catch.
			while (AMEServer.isServerAlive() && !isShutdown()) {		
							
				String st = null;
			
				// Example with maxAMExperiments 2, one running engine and no requests: 0+1 < 2
				// starts one fetch, its placeholder makes 1+1, and the loop stops.
				while ((st = getAvailableAME()) != null && ActiveEnginesRequest.size()+ActiveEngines.size() < maxAMExperiments) {
					
					LOGGER.info("AME: Available SourceType: "+st);

					// A final copy, so the anonymous fetch thread can capture it.
					final String engineId = st;				
					Thread t = new Thread() {
						public void run() {
							try {
								// A null result means no experiment for this type; removing the
								// key frees the type for a later round.
								ArrayList<String> ret = AMEServer.getAMExperiment(engineId);

								LOGGER.info("AME: "+ret);

								if (ret!=null) {
									LOGGER.info("AME: Experiment received! " + ret);
									synchronized(ActiveEnginesRequest) {
										// A non-null value replacing the null placeholder is what
										// the main loop later turns into an engine.
										ActiveEnginesRequest.put(engineId, ret);
									}
								}
								else {
									synchronized(ActiveEnginesRequest) {
										ActiveEnginesRequest.remove(engineId);
									}
								}

								synchronized(notify) {
									// Wakes the main loop from its 25-second wait as soon as a
									// fetch finishes.
									notify.notify();
								}
							} catch (RemoteException e) {
								e.printStackTrace();
								synchronized(ActiveEnginesRequest) {
									// The fetch failed, so the source type is freed for a later
									// request.
									ActiveEnginesRequest.remove(engineId);
								}
							}
						}
					};

					// Put it in the active engine request
					ActiveEnginesRequest.put(st, null);
					// The null placeholder is stored before start. Otherwise the thread's stored
					// result could be overwritten by the placeholder, and the type could be picked
					// again in the same round.
					t.start();				

				}

				
				
				synchronized(notify) {
					// Waits up to 25 s, or less if a fetch thread or shutDown notifies first.
					notify.wait(25000);
				}				
				
				// Holding the map's lock keeps fetch threads from changing it during iteration, as
				// a synchronized map requires.
				synchronized(ActiveEnginesRequest) {
					Iterator<Map.Entry<String, ArrayList<String>>> iter = ActiveEnginesRequest.entrySet().iterator();
					while (iter.hasNext()) {
						Map.Entry<String, ArrayList<String>> entry = iter.next();
						// A null value means the fetch is still running, so the entry is left for
						// a later round.
						if (entry.getValue() != null) {																		
							final String engineId = entry.getKey();
							String[] arguments = entry.getValue().toArray(new String[entry.getValue().size()]);						
						
							try {
							
								Policy.getPolicy().refresh();
							
								Class<?> c = null;
								c = classLoader.loadClass("edu.melvatix.dasu.sandbox.applet.SandboxedActiveEngine");
								// The String[] is wrapped in an Object[] so that reflection passes
								// it as the single constructor argument instead of spreading its
								// elements.
								SandboxedActiveEngineClass runnable = (SandboxedActiveEngineClass) c.getConstructor(String[].class).newInstance(new Object[]{arguments});
								Thread t = new Thread(runnable);							 
							
								// Registered before start, so the liveness check below always
								// finds it.
								ActiveEngines.put(engineId, runnable);
								Policy.getPolicy().refresh();
								t.start();							
							
							} catch (Exception e) {
								// Any failure to load or build the engine is reported as an
								// ErrorEvent fact with the stack trace and arguments. The server
								// is then told the experiment completed unsuccessfully.
								LOGGER.info("AME: Downloaded experiment signature could not be verified or built, abort...");
							
								// Now let's grab the stack trace.
							    Writer writer = new StringWriter();
							    PrintWriter printWriter = new PrintWriter(writer);
							    e.printStackTrace(printWriter);
							    String details = writer.toString();
						    
								ReportableFact rf = new ReportableFact("ErrorEvent");
								rf.addContentsObject("report", "ExternalExperimentAborted");
								rf.addContentsObject("reason", "Downloaded experiment signature could not be verified or built, aborting..");
								rf.addContentsObject("stackTrace", details);
								rf.addContentsObject("arguments", Arrays.asList(arguments));
								commitReportableFact(rf);
							
								AMEServer.AMECompleted(engineId, false);						
							}
													
							// Removed whether the engine started or failed, so the type either
							// moves to ActiveEngines or becomes free again.
							iter.remove();
						}
					}
				}

				synchronized(notify) {					
					// A second wait of up to 5 s before the cancellation and liveness checks.
					notify.wait(5000);						
				}		
				
				//Check if the main client cancel the task
				// Only the engines whose task was canceled finish as unsuccessful.
				ArrayList<String> AMETaskFailed = new ArrayList<String>();
				// A canceled engine is only set inactive here; it leaves ActiveEngines once its
				// thread is no longer alive.
				for (String sourceType: ActiveEngines.keySet()) {
					if (AMEServer.isTaskCanceled(sourceType)) {
						ActiveEngines.get(sourceType).getAMEngine().setActive(false);
						AMETaskFailed.add(sourceType);
						LOGGER.info("AME: Task canceled by main client, abort...");
					}
				}
				
				Iterator<Map.Entry<String, SandboxedActiveEngineClass>> iterAE = ActiveEngines.entrySet().iterator();
				while (iterAE.hasNext()) {
					Map.Entry<String, SandboxedActiveEngineClass> entry = iterAE.next();
					// A finished engine is reported as successful unless its task was found
					// canceled in this round.
					if (!entry.getValue().isAlive()) {
						iterAE.remove();						
						AMEServer.AMECompleted(entry.getKey(), !AMETaskFailed.contains(entry.getKey()));
					}
				}
				
				LOGGER.info("AME: ActiveEngines: "+ActiveEngines);
				LOGGER.info("AME: ActiveEnginesRequest: "+ActiveEnginesRequest);			
			}			
			
						  
		} catch (Exception e) {
			e.printStackTrace();
		}	
		
		LOGGER.info("AME: Server is not online, goodbye...");
		// Exits with status 0 on every path, which also stops any engine and profiler threads
		// still running.
		System.exit(0);
	}

	
	/**
	 * Set by shutDown on the profiler's thread and read by the main loop through isShutdown.
	 */
	public static Boolean shutdown = false;
	/**
	 * Monitor used by fetch threads and shutDown to wake the main loop from its timed waits.
	 */
	public static Object notify = new Object();
	
	/**
	 * Called through SandboxedResourceProfiler.initiateShutdown. The loop exits at its next
	 * condition check, after finishing the current round.
	 */
	public static void shutDown(String reason) {
		
		ReportableFact rf = new ReportableFact("WatchdogTimer");
		rf.addContentsObject("jvmCpuUsage", profiler.getJvmCpuUsageList());
		rf.addContentsObject("dasuCpuUsageList", profiler.getDasuCpuUsageList());
		rf.addContentsObject("dasuMemoryUsageList", profiler.getMemoryUsage());
		rf.addContentsObject("report", "ExternalJvmShutdown");
		rf.addContentsObject("reason", reason);
		rf.addContentsObject("profileInterval", DasuConfiguration.getInstance().getResourceProfilerRecordInterval());

		rf.addContentsObject("limitUtilizationInterval", DasuConfiguration.getInstance().getResourceProfilerLimitUtilizationInterval());
		commitReportableFact(rf);
		
		shutdown = true;
		synchronized(notify) {					
			notify.notify();
		}		
	}
	
	/**
	 * Sends the fact to the AME server over RMI; a RemoteException is printed and the fact is
	 * dropped.
	 */
	public static void commitReportableFact(ReportableFact rf) {
		try {
			AMEServer.commitReportableFact(rf);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	private static boolean isShutdown() {
		return shutdown;
	}

	/**
	 * Reads probe.modules.properties through classLoader. For each value, the part after the first
	 * colon is split on commas. Example: "x:10,100,50" gives 10 per minute, 100 per hour, 50
	 * bandwidth and both flags false. Appending ",true,false" sets pauseOtherModule true and
	 * executeInIsolation false.
	 */
	private static void addNewProbeTypes() throws IOException {
		Properties probeProperties = new Properties();
		try (InputStream probeStream = classLoader.getResourceAsStream("probe.modules.properties")) {
			probeProperties.load(probeStream);
		}
		LOGGER.info("AME: loading "+classLoader.getResource("probe.modules.properties"));
		LOGGER.info("AME: loading types: " + probeProperties);			
		
		try {
			for (Object probeType: probeProperties.keySet()) {
				try {
					// Values without a comma are skipped without a warning.
					if (!probeProperties.getProperty(probeType.toString()).contains(","))
						continue;
					String[] maxVals = probeProperties.getProperty(probeType.toString()).split(":")[1].split(",");
					int maxProbesPerMin = Integer.parseInt(maxVals[0]);
					int maxProbesPerHour = Integer.parseInt(maxVals[1]);
					int consumedBW = Integer.parseInt(maxVals[2]);

					boolean pauseOtherModule = false; 
					boolean executeInIsolation = false;

					if (maxVals.length > 3) {
						pauseOtherModule = Boolean.parseBoolean(maxVals[3]); 
						executeInIsolation = Boolean.parseBoolean(maxVals[4]);
					}

					// Unknown names become new ProbeType constants through DynamicEnumFactory.
					// Known ones have their five fields overwritten by reflection.
					if (!Util.probeTypeExists(probeType.toString())) {

						DynamicEnumFactory.addEnum(ProbeType.class, probeType.toString(),						
								new Class[] { int.class, int.class, int.class, boolean.class, boolean.class},
								new Object[] { maxProbesPerMin, maxProbesPerHour, consumedBW, pauseOtherModule, executeInIsolation});

						LOGGER.info("AME: adding a new probeType: "+probeType+" "+maxProbesPerMin+" "+maxProbesPerHour+" "+consumedBW);
					}
					else {
						HashMap<String, Object> toSet = new HashMap<String, Object>(); 
						toSet.put("maxProbesPerMin", maxProbesPerMin);
						toSet.put("maxProbesPerHour", maxProbesPerHour);
						toSet.put("consumedBW", consumedBW);
						toSet.put("pauseOtherModule", pauseOtherModule); 
						toSet.put("executeInIsolation", executeInIsolation);
						
						try {
							LOGGER.info("AME: updating probeType: "+probeType+" "+maxProbesPerMin+" "+maxProbesPerHour+" "+consumedBW);
							for (String name: toSet.keySet()) {
								Field f = ProbeType.valueOf(probeType.toString()).getClass().getDeclaredField(name);
								// Accessibility is opened only while each field is written, then
								// closed again.
								f.setAccessible(true);
								f.set(ProbeType.valueOf(probeType.toString()), toSet.get(name));			      
								f.setAccessible(false);
							}			
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				catch (Exception e) {
					// A malformed entry is logged and skipped; the remaining keys are still
					// processed.
					e.printStackTrace();
					LOGGER.warning("AME: malformed new probeType, skipping: "+probeType+" "+probeProperties.getProperty(probeType.toString()));
				}
				
				
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
