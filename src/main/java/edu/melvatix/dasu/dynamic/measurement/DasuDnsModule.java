/*
 * Sends DNS queries for probe subtasks through dnsjava's SimpleResolver, configured from dig-style
 * option strings, and wraps each reply in a FactDnsProbeResult that is reported and returned.
 * probeIp picks the server from the subtask parameters or the system resolver configuration, calls
 * doLookup, and marks the result as a timeout when no usable message comes back. When a query
 * times out at the socket, launchDnsTimeout starts one background thread per server that keeps
 * querying it. While that thread runs, doLookup returns null for the server at once, so probes to
 * it fail fast instead of each waiting out the resolver. getMyDns separately finds the public
 * address behind each configured resolver, caches the list and reports DnsMapping facts.
 */
package edu.melvatix.dasu.dynamic.measurement;

import edu.melvatix.dasu.DasuConfiguration;
import edu.melvatix.dasu.Main;
import edu.melvatix.dasu.drools.FactDnsTimeout;
import edu.melvatix.dasu.drools.ReportableFact;
import edu.melvatix.dasu.dynamic.drools.FactDnsProbeResult;
import edu.melvatix.dasu.measurement.AMCoordinatorV2;
import edu.melvatix.dasu.measurement.DasuProbeModule;
import edu.melvatix.dasu.measurement.tasks.ProbeTask;
import edu.melvatix.dasu.measurement.types.SourceType;
import edu.melvatix.dasu.stats.Statistics;
import edu.melvatix.dasu.util.Util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import org.xbill.DNS.DClass;
import org.xbill.DNS.ExtendedFlags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.ResolverConfig;
import org.xbill.DNS.ReverseMap;
import org.xbill.DNS.Section;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TSIG;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

public class DasuDnsModule extends DasuProbeModule<FactDnsProbeResult> {

	/**
	 * Gates the extra logging; private and not reassigned in this class, so it stays false.
	 */
	private static boolean DEBUG = false;
	
	// SINGLETON
	private static DasuDnsModule self = null;	
	
	/**
	 * Maps a server address to the GMT millisecond time its retry thread started. A key is added
	 * in launchDnsTimeout and removed by that thread, and while it is present doLookup refuses
	 * that server.
	 */
	private Hashtable<String, Long> timeoutIsRunning = new Hashtable<String, Long>();
	
	public DasuDnsModule() {
		super("DasuDnsModule", 2);	
	}
	
	/**
	 * Lazily creates the single module on first call; synchronized so two callers cannot each
	 * build one.
	 */
	public static synchronized DasuDnsModule getInstance() {
		if(self == null) {
			self = new DasuDnsModule();
			self.setDaemon(true);
		}
		return self;
	}
	
	public boolean isIdle() {
		return idle;
	}
	
	/**
	 * Reads only the -t and -x options, with the same token rules as doLookup, to label the query
	 * type on the result. A later option overrides an earlier one: "-t MX -x" gives "PTR",
	 * "-tAAAA" gives "AAAA", and null or no matching option gives "A". The type string is not
	 * validated here.
	 */
	public String getType(String options) {
		String type = "A";
		if (options != null) {				
			String[] argv = options.split(" ");
			int arg;
			for (arg = 0; argv.length > arg; arg++) {			
				// Parsing stops at the first token that is not an option, so "example.com -t MX"
				// leaves the type at "A".
				if (!argv[arg].startsWith("-") || argv[arg].length() <= 1)
					break;
				switch (argv[arg].charAt(1)) {
					case 't' :
						String typeString;
						if (argv[arg].length() > 2)
							typeString = argv[arg].substring(2);
						else if (argv.length > arg + 1)
							typeString = argv[++arg];
						else
							break; // A bare "-t" at the end leaves the type as it is.
						type = typeString;
						break;
					case 'x' :
						type = "PTR";
						break;
					}
				}
			}
		
		return type;
		}
	
	@Override
	protected FactDnsProbeResult probeIp(ProbeTask.ProbeSubTask pst) {
		// An inactive module sends nothing and returns null instead of a result.
		if (!isActive())
			return null;
		
		String server = null;
		if (pst.getParams() != null) {
			if (pst.getParams().containsKey("server")) {
				server = (String) pst.getParams().get("server");
				}
			}

		String options = null;
		if (pst.getParams() != null) {
			if (pst.getParams().containsKey("options")) {
				options = (String) pst.getParams().get("options");
				}
			}
		
		// With no "server" parameter the first resolver from the system configuration is used. If
		// that is null, doLookup logs and returns null and the probe is flagged as a timeout.
		if (server == null) {
			ResolverConfig DNSConfig = new ResolverConfig();
			server = DNSConfig.server();
			}

		Long requestTime = Util.currentGMTTime();
		Message msg = doLookup(pst.getToProbe(), server, options, pst.getTaskId());
		if (DEBUG)
			LOGGER.info("DNS: msg: " + msg);
		
		// A null message covers every doLookup failure: bad options, no server, a running retry
		// thread and I/O errors. All of them are flagged as a timeout here.
		boolean timeout = false;
		if(msg == null || msg.getHeader().getID() == -1)
			timeout = true;
		// An empty Message stands in for null so the result always carries a message; only the
		// timeout flag separates a real reply from a failure.
		msg = msg == null? new Message() : msg;
		
		
		// requestTime is taken before the lookup and the second timestamp after it, so the two
		// bracket the query's duration.
		FactDnsProbeResult ret = new FactDnsProbeResult(
				server, pst.getToProbe(),
				options,
				requestTime,
				msg, Util.currentGMTTime(),
				getType(options),
				pst.getTaskId());
		ret.setTarget(pst.getTarget());
		ret.setTimeout(timeout);
		this.reportProbeResult(ret);
		ret.setPst(pst);
		
		return ret;
	}

	/**
	 * Parses the options, configures a fresh resolver, sends one query and returns the reply. It
	 * returns null for a null server, a server with a running retry thread, invalid option values,
	 * or any caught exception. The query defaults to an A record in class IN. Unknown options are
	 * logged and skipped.
	 */
	public Message doLookup(String nameString, String server, String args, Integer taskId) {
			
		String[] argv = new String[0];
		if(args != null)
			argv = args.split(" ");
		
		Name name = null;
		int type = Type.A;
		int dclass = DClass.IN;
		Message response = null;
	    SimpleResolver res = null;
	    int arg;
	    boolean printQuery = false;
	    
		if(server == null) {
			LOGGER.info("DNS: server is null");
			return null;
		}
		
		
		// Returning null here is what makes probes to a timed-out server fail immediately until
		// its retry thread removes the entry.
		if (timeoutIsRunning.containsKey(server)) {
			
			return null;
		}
		
		
		try {
			res = new SimpleResolver(server);
			// Parsing relative to the root makes the name absolute, so "example.com" and
			// "example.com." query the same name.
			name = Name.fromString(nameString, Name.root);

			for (arg = 0; argv.length > arg; arg++) {			
				if (!argv[arg].startsWith("-") || argv[arg].length() <= 1)
					break;

				
				switch (argv[arg].charAt(1)) {
					case 'b' :
						// Options that take a value accept it attached ("-p53") or as the next
						// token ("-p 53"). A missing next token throws
						// ArrayIndexOutOfBoundsException, which is caught below and yields null.
						String addrStr;
						if (argv[arg].length() > 2)
							addrStr = argv[arg].substring(2);
						else
							addrStr = argv[++arg];
						InetAddress addr;
						try {
							addr = InetAddress.getByName(addrStr);
						}
						catch (Exception e) {
							LOGGER.info("DNS: Invalid address");
							return null;
						}
				    res.setLocalAddress(addr);
				    break;
				    
					case 'p' :
						String portStr;
						if (argv[arg].length() > 2)
							portStr = argv[arg].substring(2);
						else
							portStr = argv[++arg];
						int port = Integer.parseInt(portStr);
						if (port < 0 || port > 65535) {
							LOGGER.info("DNS: Invalid port");
							return null;
						}
						res.setPort(port);
						break;
						
					case 'T' :
						res.setTCP(true);
						break;
						
					case 'i' :
						res.setIgnoreTruncation(true);
						break;
						
					case 'e' :
						String ednsStr;
						if (argv[arg].length() > 2)
							ednsStr = argv[arg].substring(2);
						else
							ednsStr = argv[++arg];
						int edns = Integer.parseInt(ednsStr);
						if (edns < 0 || edns > 1) {
							LOGGER.info("DNS: Unsupported EDNS level: " + edns);
							return null;
						}
						res.setEDNS(edns);
						break;
						
					case 'd' :
						res.setEDNS(0, 0, ExtendedFlags.DO, null);
						break;
						
					case 'k' :
						String key;
						if (argv[arg].length() > 2)
							key = argv[arg].substring(2);
						else
							key = argv[++arg];
						res.setTSIGKey(TSIG.fromString(key));
						break;
						
					case 't' :
						String typeString;
						if (argv[arg].length() > 2)
							typeString = argv[arg].substring(2);
						else
							typeString = argv[++arg];
						// Type.value returns -1 for an unknown mnemonic, which is rejected here.
						type = Type.value(typeString);
						if (type < 0) {
							LOGGER.info("DNS: Invalid type: " + typeString);
							return null;
						}
						break;
						
					case 'x' :
						name = ReverseMap.fromAddress(nameString);
						type = Type.PTR;
						dclass = DClass.IN;
						break;
						
					case 'q' :
						printQuery = true;
						break;
						
					default :
						LOGGER.info("DNS: Invalid option: ");
						LOGGER.info("DNS: " + argv[arg]);
						break;
					}
				}
			if (name == null)
				return null;
			Record rec = Record.newRecord(name, type, dclass);
			Message query = Message.newQuery(rec);
			if (printQuery)
				System.out.println(query);
			// send blocks until a reply arrives or the resolver times out; a timeout surfaces as
			// SocketTimeoutException.
			response = res.send(query);
			return response;
		} catch (ArrayIndexOutOfBoundsException e) {
			LOGGER.info("DNS: " + e.toString());
		} catch (NumberFormatException e) {
			// A port or EDNS value that is not a number.
			LOGGER.info("DNS: " + e.toString());
		} catch (TextParseException e) {
			LOGGER.info("DNS: " + e.toString());
		} catch (IOException e) {
			// Only a socket timeout, and only with a nonzero configured DNS timeout, starts the
			// retry thread. Other I/O errors are just logged.
			if ( e instanceof SocketTimeoutException && DasuConfiguration.getInstance().getDnsTimeout() != 0)
				launchDnsTimeout(server);
			LOGGER.info("DNS: " + e.toString());
		}
		
		return null;
	}

	/**
	 * Cache filled by the first getMyDns call and never reset; each later call returns this same
	 * list.
	 */
	ArrayList<ArrayList<String>> myDns = null;

	public ArrayList<ArrayList<String>> getMyDnsServers() {
		return getMyDns(Main.getPublicIpAddress());
	}
	
	/**
	 * For each configured resolver, numbered from 1 in configuration order, finds its public
	 * address and may report a DnsMapping fact. It then appends [resolver, public address, "A" or
	 * "P"]. The "A" method is the echo lookup and "P" is the reverse/NS chain, chosen by
	 * configuration. Because of the cache, myIp only matters on the first call.
	 */
	public ArrayList<ArrayList<String>> getMyDns(String myIp) {
		if (myDns != null)
			return myDns;

		myDns = new ArrayList<ArrayList<String>>();
		ResolverConfig DNSConfig = new ResolverConfig();
		int order = 0;
		String type = "";
		for (String n : DNSConfig.servers()) {
			order++;
			String publicDnsIp = null, publicDnsIpAna = null;
			
			if(DasuConfiguration.getInstance().isDoAnaLookup()){
				publicDnsIpAna = this.getPublicDnsIpAna(n, myIp);
				type = "A";
			}
			else {
				publicDnsIp = this.getMyPublicDnsIp(n, myIp);
				type = "P";
			}
			if(DEBUG)
				LOGGER.info("DNS: " + n + " " + publicDnsIpAna + " " + order);
			
			// The mapping is reported as type "A" when the echo lookup ran and returned a different
			// address or the resolver address is not private.
			if(publicDnsIpAna != null && (!publicDnsIpAna.equals(n) || (publicDnsIpAna.equals(n) && !isPrivateIp(n)))){
				ReportableFact rf = new ReportableFact("DnsMapping");
				rf.addContentsObject("myIp", myIp);
				rf.addContentsObject("publicDnsIp", publicDnsIpAna);
				rf.addContentsObject("privateDnsIp", n);
				rf.addContentsObject("dnsType", "A");
				rf.addContentsObject("order", order);
				Statistics.getInstance().addReportableFact(rf);
			} else if(isPrivateIp(n)) {
				ReportableFact rf = new ReportableFact("DnsMapping");
				rf.addContentsObject("myIp", myIp);
				rf.addContentsObject("publicDnsIp", publicDnsIp);
				rf.addContentsObject("privateDnsIp", n);
				rf.addContentsObject("dnsType", "P");
				rf.addContentsObject("order", order);
				Statistics.getInstance().addReportableFact(rf);
			}
			ArrayList<String> in = new ArrayList<String>();
			in.add(n);
			// The second entry holds whichever address the chosen method produced; the other
			// variable stays null.
			in.add(type.equals("A") ? publicDnsIpAna : publicDnsIp);
			in.add(type);
			myDns.add(in);
		}

		return myDns;
	}

	/**
	 * Asks dnsIp for the A record of myIp prefixed to a fixed echo domain and takes the first
	 * answer's data as the resolver's public address. With no reply or no answer it returns dnsIp
	 * unchanged.
	 */
	public String getPublicDnsIpAna(String dnsIp, String myIp){
		String returnDnsIp = dnsIp;
		Message msg = doLookup (myIp + ".resolver-echo.example", dnsIp, null, -1);
		if(DEBUG)
			LOGGER.info("DNS: " + msg);
		if(msg != null){
			Record[] records = msg.getSectionArray(Section.ANSWER);
			if(records.length == 0)
				return returnDnsIp;
			returnDnsIp = records[0].rdataToString();
		}
		return returnDnsIp;
	}
	
	/**
	 * Reverse-resolves myIp through dnsIp, drops the first label of the PTR answer, asks for that
	 * domain's NS and resolves the first NS name. Example: PTR "host.example.net." gives
	 * "example.net.". A step with no answer, or no message, returns the last value found, and a
	 * non-IP result falls back to dnsIp.
	 */
	public String getMyPublicDnsIp(String dnsIp, String myIp){

		String returnDnsIp = dnsIp;
		Message msg = doLookup(myIp, dnsIp, "-x", -1);
		if(msg != null ){
			Record[] records = msg.getSectionArray(Section.ANSWER);
			if(records == null || records.length == 0)
				return returnDnsIp;
			String ipAddressResponse = records[0].rdataToString();
			ipAddressResponse = ipAddressResponse.substring(ipAddressResponse.indexOf("."));
			msg = doLookup(ipAddressResponse.substring(1), dnsIp, "-t NS", -1);
			records = msg == null ? new Record[0] : msg.getSectionArray(Section.ANSWER);
			if(records.length == 0)
				return returnDnsIp;

			returnDnsIp = records[0].rdataToString();

			msg = doLookup(records[0].rdataToString(), dnsIp, null, -1);
			records = msg == null ? new Record[0] : msg.getSectionArray(Section.ANSWER);

			if(records.length == 0)
				return returnDnsIp;
			returnDnsIp = records[0].rdataToString();
		}
		if(!isValidIp(returnDnsIp))
			return dnsIp;
		return returnDnsIp;
	}
	
	private boolean isPrivateIp(String ip)
	{
		if(ip.startsWith("127.")) return true;
		if(ip.startsWith("192.168")) return true;
		if(ip.startsWith("10.")) return true;
		if(ip.matches("172.1[6-9].[\\d]{1,3}\\.[\\d]{1,3}")) return true;
		if(ip.matches("172.2[0-9].[\\d]{1,3}\\.[\\d]{1,3}")) return true;
		if(ip.matches("172.3[0-1].[\\d]{1,3}\\.[\\d]{1,3}")) return true;
		return false;
	}
	
	/**
	 * Synchronized together with the containsKey check, so at most one retry thread per server
	 * exists at a time even with several probe threads timing out together.
	 */
	public synchronized void launchDnsTimeout(String dnsIp) {

		if(DEBUG)
			LOGGER.info("DEBUG: DasuDnsModule: Timeout!!!" + timeoutIsRunning);

		//check if there is already a thread running for this dns; the method is synchronized, so
		//two probe threads cannot both start one
		if(!timeoutIsRunning.containsKey(dnsIp)){
			timeoutIsRunning.put(dnsIp, Util.currentGMTTime());
			Main.createThread(
					"TimeoutDigger-" + dnsIp,
					new Runnable() {
						public void run() {
							Name name = null;
							int type = Type.A;
							int dclass = DClass.IN;
							boolean again = true;
							boolean giveUp = false;
							SimpleResolver res = null;
							// The configured timeout is in seconds and is the sleep between
							// attempts. Each send also waits for the resolver's own timeout, so
							// real gaps are longer.
							int timeout = DasuConfiguration.getInstance().getDnsTimeout();
							long b4 = Util.currentGMTTime();
							int i = 1;
							// Retry until the server answers; the wait doubles every five minutes and gives up at ten minutes
							while(again){
								try {
									name = Name.fromString("google.com", Name.root);
									res = new SimpleResolver(dnsIp);
									Record rec = Record.newRecord(name, type, dclass);
									Message query = Message.newQuery(rec);
									res.send(query);
									again = false;
								} catch (IOException e1) {

									if(DEBUG)
										LOGGER.info("DEBUG: DasuDnsModule: " + dnsIp + " dns TIMEOUT: try again in " + timeout + " seconds...");
									// The wait doubles at most once per failure, on the first
									// failure after each further five minutes since the start.
									// Starting from 30 s it goes to 60, 120, 240, 480, then 960
									// after about 25 minutes. That value reaches the 600 s limit,
									// so the thread gives up. A configured timeout of 600 or more
									// gives up on the first failure.
									if(Util.currentGMTTime() - b4 >= (i * 5 * 60 * 1000)){
										timeout *= 2;
										i++;
										if(DEBUG)
											LOGGER.info("DEBUG: DasuDnsModule: " + dnsIp + " timeout: " + timeout );
									}
									if(timeout >= 10 * 60){
										if(DEBUG)
											LOGGER.info("DEBUG: DasuDnsModule: " + dnsIp + " dns TIMEOUT: giving up...");
										again = false;
										giveUp = true;
										// With again false, continue ends the loop without
										// sleeping.
										continue;
									}
									try {
										Thread.sleep((timeout) * 1000);
									} catch (InterruptedException e) {
									}
									again = true;
								} 
							}
							long after = Util.currentGMTTime();
							if(DEBUG){
								LOGGER.info("DEBUG: DasuDnsModule: " + dnsIp + " dns TIMEOUT: back online...");
								LOGGER.info("DEBUG: DasuDnsModule: " + dnsIp + ": " + Long.toString(after - b4));
							}
							// The entry is removed before reporting, so lookups to this server
							// resume whether it answered or the thread gave up. The fact's giveUp
							// flag tells the two apart.
							timeoutIsRunning.remove(dnsIp);
							FactDnsTimeout ftimeout = new FactDnsTimeout(dnsIp, b4, after, giveUp, dnsIp);
							reportProbeResult(ftimeout);
							AMCoordinatorV2.assertToEngine(SourceType.RE, ftimeout);

						}
					});
		}
	}
	
	/**
	 * Reports at most one active probe, based only on the idle flag.
	 */
	@Override
	public Integer getNumberActiveProbes() {
		if (! isIdle())
			return 1;
		return 0;
	}
	
	/**
	 * Manual check that passes a null server, so doLookup logs and returns null before any query
	 * is sent. It then prints the result's sections.
	 */
	public static void main (String[] args) {
		Message msg = getInstance().doLookup("l4.yimg.com", null, null, -1);
		FactDnsProbeResult ret = new FactDnsProbeResult("", "l4.yimg.com",
				null, Util.currentGMTTime(),
				msg, Util.currentGMTTime(), "type", -1);

		System.out.println(ret.getResponse().getAnswer());
		System.out.println(ret.getResponse().getQuestion());
		System.out.println(ret.getResponse().getAdditional());
		System.out.println(ret.getResponse().getAuthority());
		
		System.out.println(msg);

		List<String> l = Arrays.asList(
				"http://google.com",
				"http://facebook.com",
				"http://youtube.com",
				"http://yahoo.com",
				"http://baidu.com",
				"http://wikipedia.org",
				"http://qq.com",
				"http://linkedin.com",
				"http://live.com",
				"http://twitter.com",
				"http://amazon.com",
				"http://blogspot.com",
				"http://taobao.com",
				"http://google.co.in",
				"http://wordpress.com",
				"http://bing.com",
				"http://yahoo.co.jp",
				"http://yandex.ru",
				"http://sina.com.cn",
				"http://ebay.com",
				"http://google.de",
				"http://vk.com",
				"http://tumblr.com",
				"http://google.co.uk",
				"http://googleusercontent.com",
				"http://pinterest.com",
				"http://msn.com",
				"http://google.fr",
				"http://google.com.br",
				"http://google.co.jp",
				"http://mail.ru",
				"http://163.com",
				"http://hao123.com",
				"http://microsoft.com",
				"http://paypal.com",
				"http://google.com.hk",
				"http://google.ru",
				"http://ask.com",
				"http://xvideos.com",
				"http://blogger.com",
				"http://instagram.com",
				"http://craigslist.org",
				"http://imdb.com",
				"http://weibo.com",
				"http://apple.com",
				"http://google.it",
				"http://google.es",
				"http://tmall.com",
				"http://bbc.co.uk",
				"http://sohu.com",
				"http://xhamster.com",
				"http://t.co",
				"http://fc2.com",
				"http://amazon.co.jp",
				"http://stackoverflow.com",
				"http://google.com.mx",
				"http://soso.com",
				"http://cnn.com",
				"http://google.ca",
				"http://adobe.com",
				"http://conduit.com",
				"http://imgur.com",
				"http://go.com",
				"http://alibaba.com",
				"http://flickr.com",
				"http://wordpress.org",
				"http://akamaihd.net",
				"http://360.cn",
				"http://neobux.com",
				"http://odnoklassniki.ru",
				"http://delta-search.com",
				"http://ku6.com",
				"http://ifeng.com",
				"http://thepiratebay.sx",
				"http://blogspot.in",
				"http://vube.com",
				"http://huffingtonpost.com",
				"http://godaddy.com",
				"http://amazon.de",
				"http://adcash.com",
				"http://pornhub.com",
				"http://about.com",
				"http://google.com.tr",
				"http://bp.blogspot.com",
				"http://youku.com",
				"http://google.com.au",
				"http://ebay.de",
				"http://adf.ly",
				"http://uol.com.br",
				"http://google.pl",
				"http://reddit.com",
				"http://ebay.co.uk",
				"http://aol.com",
				"http://alipay.com",
				"http://dailymotion.com",
				"http://netflix.com",
				"http://cnet.com",
				"http://babylon.com",
				"http://espn.go.com",
				"http://livejasmin.com"
					);
		// Shuffling the fixed list and printing its first element picks one URL at random. The
		// list is used for nothing else.
		Collections.shuffle(l);
		System.out.println(l.get(0));

		}
}
