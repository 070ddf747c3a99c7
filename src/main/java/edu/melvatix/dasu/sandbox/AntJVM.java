/*
 * Runs the sandboxed experiment process in a separate JVM on its own thread, and stops the AME
 * engines once that JVM ends. run sets up an Ant project whose console logger writes to standard
 * error. It then forks mainSandboxedProcess through Ant's Java task, passing a heap cap, a
 * three-entry class path and three arguments. executeJava blocks this thread until the child
 * exits. The stopAMEngines call after it therefore runs only once the child has ended or the task
 * has thrown.
 */
package edu.melvatix.dasu.sandbox;

import edu.melvatix.dasu.DasuConfiguration;
import edu.melvatix.dasu.DasuManager;
import edu.melvatix.dasu.Main;
import edu.melvatix.dasu.measurement.ame.AMEManager;

import java.io.File;
import java.util.logging.Logger;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Java;
import org.apache.tools.ant.types.Path;

public class AntJVM extends Thread {
	
	/**
	 * Static, so once a constructor turns it on it stays on for every later instance; its only
	 * effect is to raise the Ant log level to INFO.
	 */
	private static boolean DEBUG = false;
	protected static final Logger LOGGER = Logger.getLogger("edu.melvatix.dasu");
	
	private Integer maxAMExperiments = 1;
	private String maxMemJVM = "64M";
	
	/**
	 * Exit value returned by executeJava; it stays -1 if a BuildException is thrown first.
	 */
	Integer retCode = -1;
	
	public AntJVM(Integer maxNumAMExperiments, String maxMemJVM) {
		this.maxAMExperiments = maxNumAMExperiments;
		this.maxMemJVM = maxMemJVM;														
		if (Main.DEBUG && DasuConfiguration.getInstance().getDasuDebugFilter().contains("AME")) DEBUG=true;
	}
	
	/**
	 * For version 1.5 this gives DasuUiRulesModules_1.5.jar; a whole version such as 2 becomes 2.0
	 * through Float.toString.
	 */
	private String getJarName(Float version) {
		String jarPrefix = "DasuUiRulesModules_";
		String jarSuffix = ".jar";
		return jarPrefix + version.toString() + jarSuffix;				
	}
	
	private String getJarPath(Float version) {
		return Main.getDir() + File.separator + getJarName(version);
	}
    
    public  void run() {
        Project project = new Project();
        project.setBaseDir(new File(System.getProperty("user.dir")));
        project.init();
        DefaultLogger consoleLogger = new DefaultLogger();
        project.addBuildListener(consoleLogger);
        consoleLogger.setOutputPrintStream(System.err);
        consoleLogger.setErrorPrintStream(System.err);
                
        // Only errors reach the console unless DEBUG is on.
        consoleLogger.setMessageOutputLevel(Project.MSG_ERR);        
        if (DEBUG) consoleLogger.setMessageOutputLevel(Project.MSG_INFO);
        
        project.fireBuildStarted();
        Throwable buildException = null;
        
        try {
            Java javaTask = new Java();
            javaTask.setTaskName("runjava");
            javaTask.setProject(project);
            // Each setArgs call appends to the child's command line, so the child reads the
            // experiment cap as args[0], then dir and externalJarS as args[1] and args[2].
            javaTask.setArgs(maxAMExperiments.toString());            
            javaTask.setFork(true);
            javaTask.setFailonerror(true);
            
            // Joins three entries: this JVM's own class path, the rules-and-modules jar for the
            // configured inference version, and the code source location of DasuManager's class.
            Path path = new Path(project, System.getProperty("java.class.path")
            		+File.pathSeparator + getJarPath(Float.valueOf(DasuConfiguration.getInstance().getInferenceVersion()))
            		+File.pathSeparator + DasuManager.getInstance().getClass().getProtectionDomain().getCodeSource().getLocation().getPath());
            
        	File l_fileDasuLocation = new File(DasuManager.getInstance().getClass().getProtectionDomain().getCodeSource().getLocation().getFile());
        	 
    		// Quoted URI strings of that location and of the versioned jar; the child joins them,
    		// jar first, into its RMI codebase property.
    		String dir = "\"" + l_fileDasuLocation.toURI().toASCIIString().replace("file:", "file:///") + "\"";
    		File externalJar = new File(getJarPath(Float.valueOf(DasuConfiguration.getInstance().getInferenceVersion())));
    		String externalJarS = "\"" + externalJar.toURI().toASCIIString().replace("file:", "file:///") + "\"";
    		
        	LOGGER.info("AME: dir: " + dir);
        	LOGGER.info("AME: path: " + path);
        	LOGGER.info("AME: externalJar: " + externalJarS);
            
            javaTask.setClasspath(path);
            javaTask.setArgs(dir);
            javaTask.setArgs(externalJarS);
            
            javaTask.setClassname(mainSandboxedProcess.class.getName());
            javaTask.setJvmargs("-Xmx"+maxMemJVM);
            javaTask.init();
            // Fork mode starts a new JVM with the -Xmx cap set above; the call returns once that
            // JVM exits.
            retCode = javaTask.executeJava();
        } catch (BuildException be) {
        	buildException = be;
        	be.printStackTrace();
        } 
        project.log("finished");
        // Passing the caught exception, or null when none was thrown, lets the logger report the
        // build result.
        project.fireBuildFinished(buildException);
        LOGGER.info("AME: finished... shutting down...");
        // Reached whether or not the task failed, since the catch only records the exception.
        AMEManager.getInstance().stopAMEngines();
    }
    
    public void stopJVM() {
    	LOGGER.info("STOP: stopping AntJVM");
    	// Sets the interrupt status of the thread that executes run.
    	this.interrupt();
    }
}
