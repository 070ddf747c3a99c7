/*
 * Coordinator that imposes no limits: schedulable always accepts and isFailed always returns
 * false. run just idles until stopCoordinator sets terminate under the halt lock and notifies,
 * which wakes the loop so it can exit.
 */
package edu.melvatix.dasu.dynamic.coordination;

import org.json.simple.JSONObject;
import edu.melvatix.dasu.coordination.DistributedCoordinator;
import edu.melvatix.dasu.measurement.tasks.ProbeTask;
import edu.melvatix.dasu.measurement.types.SourceType;

public class UnlimitedDistributedCoordinator extends DistributedCoordinator {
  
  private Boolean isActive = false;
  public Object halt = new Object();
  private boolean terminate = false;
  
  long schedulerInterval = 10L;
  
 public UnlimitedDistributedCoordinator(SourceType engineId, String namePrefix, JSONObject distributedCoordinatorParams) {            
    super(engineId, namePrefix, 2.0f);
    
    isActive = true;
    
    LOGGER.info("COORDINATION: " + distributedCoordinatorParams);
}

  @Override
  public void run() {
    
    while (isActive) {
        synchronized (halt) {
          try {
            // The wait lasts schedulerInterval seconds, 10 × 1000 = 10000 ms.
            halt.wait(schedulerInterval * 1000L);
          } catch (InterruptedException e) {
            // an interrupted wait just re-checks the loop condition
          }
          
          // If a stop lands before this wait begins, the loop still ends once the wait times out.
          if (terminate) break;
        }  
    }

  }

  @Override
  public boolean schedulable(ProbeTask.ProbeSubTask pst) {
    // no limits: every subtask may run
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

  @Override
  public boolean isFailed() {
    return false;
  }
  
  

}
