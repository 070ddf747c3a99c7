package edu.melvatix.dasu.dynamic.coordination;

import edu.melvatix.dasu.measurement.types.ProbeType;
import edu.melvatix.dasu.util.Pair;

import java.util.HashMap;
import java.util.Map;

/**
 * Class that represents an ExperimentLease. ExperimentLeases, like Paxos/ZooKeeper Leases,
 * represent temporary promises/privileges/dues to the lease holder.
 * 
 * An ExperimentLease contains the 'rules' of the Experiment such as which probe types are allowed
 * to be measured, the lease period/timeout, the budget caps of probes to be measured, etc.
 *
 */
public class ExperimentLease {

  long FOREVER;
  long ANY;
  
  private float version;
  private long leaseStart;
  private long leaseExpiration;
  private long reportInterval;
  private Budget budget;

  /**
   * Constructor for ExperimentLease. When creating a new ExperimentLease, all the IP address rules
   * for the Budget need to be added using appendProbeTypeLimit.
   * 
   * @param version               The version of the lease
   * @param leaseStart            The epoch start time of the lease
   * @param expiration            The epoch expiration time of the lease
   * @param reportInterval        The interval of how often probes will be reported
   * @param timeIntervalForBudgetLimits  The time interval for budget limit constraints
   */
  protected ExperimentLease(float version, long leaseStart, long expiration,
      long reportInterval, long timeIntervalForBudgetLimits) {
    this.version = version;
    this.leaseExpiration = expiration;
    this.leaseStart = leaseStart;
    this.reportInterval = reportInterval;
    // Budget is an inner class, so each Budget is tied to this lease instance.
    this.budget = new Budget(timeIntervalForBudgetLimits);
  }// ExperimentLease()

  public long getExpiration() {
    return leaseExpiration;
  }
  
  /**
   * Strictly greater: the lease still counts as valid at exactly the expiration millisecond.
   */
  public boolean isExpired() {
    if (System.currentTimeMillis() > leaseExpiration) {
      return true;
    } else {
      return false;  
    }
  }

  /**
   * For the mock lease this is 30000 ms.
   */
  public long getLeaseDurationInMillis() {
    return leaseExpiration - leaseStart;
  }
  
  public long getReportInterval() {
    return reportInterval;
  }
  
  public Budget getBudget() {
    return budget;
  }

  public String toString() {
    return "version: " + version
        + " leaseStart: " + leaseStart + " leaseExpiration: " + leaseExpiration
        + " reportInterval: " + reportInterval
        + " budget: " + budget;
  }
  
  /** Class that represents the budget limitations of this lease. 
   *  A budget binds probe type and IP addresses to max number of allowed probes 
   * */
  public class Budget {

    long timeIntervalForBudgetLimits;

    /**
     * Probe type -> IP prefix -> limit. At most one entry is kept per prefix within a type.
     */
    Map<ProbeType, Map<String, BudgetEntry>> probeTypeBudget;

    //format for entry in list
    //timeIntervalForBudgetLimits: read in during initialization
    //probeType: string
    //ipPrefix: string
    //numberOfProbes: long
    //percentLeewayAboveLimit: float

    public Budget(long timeIntervalForBudgetLimits) {
      this.timeIntervalForBudgetLimits = timeIntervalForBudgetLimits;
      this.probeTypeBudget = new HashMap<ProbeType, Map<String, BudgetEntry>>();
    }
    
    /** Append budget entry of (prefix, limit) for ProbeType. 
     *  If such an entry for the prefix already exists, then we overwrite/update. 
     * */
    public boolean appendProbeTypeLimit(String pt, String prefix, long numberOfProbes, float percentLeewayAboveLimit) {
      // Enum valueOf is case-sensitive and throws IllegalArgumentException for an unknown name
      // (NullPointerException for null) rather than returning null; an unknown name gives false.
      try {
        if (ProbeType.valueOf(pt) != null) {        
          return appendProbeTypeLimit(ProbeType.valueOf(pt), prefix, numberOfProbes, percentLeewayAboveLimit);        
        }
      } catch (IllegalArgumentException e) {
        // not a probe type
      }
      
      return false;
    }

    public boolean appendProbeTypeLimit(ProbeType pt, String prefix, long numberOfProbes, 
        float percentLeewayAboveLimit) {
      // The per-type map is created on the first limit added for that type.
      if (!this.probeTypeBudget.containsKey(pt)) {
        this.probeTypeBudget.put(pt, new HashMap<String, BudgetEntry>());
      }
      if (this.probeTypeBudget.get(pt).containsKey(prefix)) {
        // To 'update' just remove the old entry and replace it 
        this.probeTypeBudget.get(pt).remove(prefix);
      }      
      this.probeTypeBudget.get(pt).put(prefix, new BudgetEntry(numberOfProbes, percentLeewayAboveLimit));

      return true;
    }
    
    public boolean probeLimitExistsForPrefix(ProbeType pt, String prefix) {
      if (this.probeTypeBudget.containsKey(pt)) {
        if (this.probeTypeBudget.get(pt).containsKey(prefix)) {
          return true;
        }
      }
      
      return false;
    }
    
    /**
     * Returns null, not 0, when no limit exists. Unboxing that result into a long throws
     * NullPointerException.
     */
    public Long getMaxNumberOfProbes(ProbeType pt, String prefix) {
      if (probeLimitExistsForPrefix(pt,prefix)) {        
        return this.probeTypeBudget.get(pt).get(prefix).getNumberOfProbes();
      }
      
      return null;  
    }
    
    public long getTimeIntervalForBudgetLimits() {
      return timeIntervalForBudgetLimits;
    }
    
    public Float getPercentLeewayAboveLimit(ProbeType pt, String prefix) {
      if (probeLimitExistsForPrefix(pt,prefix)) {
        return this.probeTypeBudget.get(pt).get(prefix).getPercentLeewayAboveLimit();
      }
      
      return null;  
    }
       
    /**
     * Returns the pair of (max probes, leeway), or null when the type/prefix pair has no entry.
     */
    public Pair<Long,Float> getLimits(ProbeType pt, String prefix) {
      if (probeLimitExistsForPrefix(pt,prefix)) {
        return new Pair<Long,Float>(getMaxNumberOfProbes(pt,prefix), getPercentLeewayAboveLimit(pt,prefix));
      }
      
      return null;
    }   
    
    public String toString() {
      return "timeIntervalForBudgetLimits: " + timeIntervalForBudgetLimits + " " + probeTypeBudget; 
    }
  


  /** Inner class representing budget limit information for the budget entry  */
  public class BudgetEntry {
    private long numberOfProbes;
    private float percentLeewayAboveLimit;

    public BudgetEntry(long numberOfProbes, float percentLeewayAboveLimit) {
      this.numberOfProbes = numberOfProbes;
      this.percentLeewayAboveLimit = percentLeewayAboveLimit;
    }

    public long getNumberOfProbes() {
      return this.numberOfProbes;
    }

    /**
     * Boxed so that it matches the nullable return of Budget.getPercentLeewayAboveLimit.
     */
    public Float getPercentLeewayAboveLimit() {
      return this.percentLeewayAboveLimit;
    }
    
    public String toString() {
      return "numProbes: " + numberOfProbes + " pctLeewayAboveLimit: " + percentLeewayAboveLimit;
    }

  }
 
}


}
