/*
 * Holds one reading of the nginx stub_status counters, built either by parsing the module's
 * plain-text page or by restoring from a JSON object whose keys match the field names. Every
 * counter starts at -1, so a value that was never found or never stored stays -1 and callers can
 * tell it apart from a real zero. The static parser fills fields through the setters, matching
 * three independent regular expressions against the same response text, so each group of counters
 * is set or left at -1 on its own.
 */
package com.me.devicemanagement.onpremise.server.webserver.nginx;

import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class NginxStubStatus {

    /**
     * All seven counters use -1 as the "not read" marker, and both constructors and the parser
     * keep that meaning when data is missing.
     */
    private long activeConnections  = -1 ;
    private long acceptConnections  = -1 ;
    private long handledConnections = -1 ;
    private long readingConnections = -1 ;
    private long writingConnections = -1 ;
    private long waitingConnections = -1 ;
    private long totalRequests      = -1 ;
    
    public NginxStubStatus() { 
    	
    }
    
    /**
     * Each key missing from the JSON leaves its field at -1; activeConnections and the reading,
     * writing and waiting counts are read with optInt, the others with optLong.
     */
    public NginxStubStatus(JSONObject nginxStatusJSON){
    	this.activeConnections = nginxStatusJSON.optInt("activeConnections",-1);
    	this.acceptConnections = nginxStatusJSON.optLong("acceptConnections",-1);
    	this.handledConnections = nginxStatusJSON.optLong("handledConnections",-1);
    	this.readingConnections = nginxStatusJSON.optInt("readingConnections",-1);
    	this.writingConnections = nginxStatusJSON.optInt("writingConnections",-1);
    	this.waitingConnections = nginxStatusJSON.optInt("waitingConnections",-1);
    	this.totalRequests = nginxStatusJSON.optLong("totalRequests",-1);
    }
    
    
    
    /**
     * For a response such as "Active connections: 3 \nserver accepts handled requests\n 10 10 25
     * \nReading: 0 Writing: 1 Waiting: 2", this yields active 3, accepts 10, handled 10, requests
     * 25, reading 0, writing 1, waiting 2.
     */
    static NginxStubStatus parseNginxStatusResult(String response){
    	NginxStubStatus nginxStubStatus = null;
    	try{
    		// The object is created before any parsing, so the method returns a non-null result
    		// even when parsing fails; a null response throws inside the try and gives an object
    		// with every field still -1.
    		nginxStubStatus = new NginxStubStatus();
    		Pattern activeConnPattern = Pattern.compile("Active connections: (\\d+)");
    		// find() stops at the first place in the text where three digit runs are separated by
    		// single spaces, and its groups are read in order as accepts, handled and total
    		// requests.
    		Pattern serverStatsPattern = Pattern.compile("(\\d+) (\\d+) (\\d+)");
    		Pattern readWriteWaitPattern = Pattern.compile("Reading: (\\d+) Writing: (\\d+) Waiting: (\\d+)");
    		Matcher activeConnMatcher = activeConnPattern.matcher(response);
    		Matcher serverStatsMatcher = serverStatsPattern.matcher(response);
    		Matcher readWriteWaitMatcher = readWriteWaitPattern.matcher(response);
    		
    		// Each block runs only if its pattern is found, so a response missing one line still
    		// fills the counters from the other lines.
    		if(activeConnMatcher.find()){
    			int activeConn = Integer.parseInt(activeConnMatcher.group(1));
    			nginxStubStatus.setActiveConnections(activeConn);
    		}
    		
    		if(serverStatsMatcher.find()){
    			long acceptConn = Long.parseLong(serverStatsMatcher.group(1));
    			long handleConn = Long.parseLong(serverStatsMatcher.group(2));
    			long totalRequests = Long.parseLong(serverStatsMatcher.group(3));
    			nginxStubStatus.setAcceptConnections(acceptConn);
    			nginxStubStatus.setHandledConnections(handleConn);
    			nginxStubStatus.setTotalRequests(totalRequests);
    		}
    		
    		if(readWriteWaitMatcher.find()){
    			// A digit run too large for int or long throws NumberFormatException; fields set
    			// by earlier blocks keep their values and later ones stay -1.
    			int readConn = Integer.parseInt(readWriteWaitMatcher.group(1));
    			int writeConn = Integer.parseInt(readWriteWaitMatcher.group(2));
    			int waitConn = Integer.parseInt(readWriteWaitMatcher.group(3));
    			nginxStubStatus.setReadingConnections(readConn);
    			nginxStubStatus.setWritingConnections(writeConn);
    			nginxStubStatus.setWaitingConnections(waitConn);
    		}
    	}	
    	catch(Exception e){
    		// The exception is logged and swallowed, so callers get the partly filled object
    		// instead of an error.
    		NginxDebugUtil.getNginxDebugLogger().log(Level.INFO, "Exception in parseNginxStatusResult..:",e);
    	}
    	return nginxStubStatus;
    	
    }
    
    
    /**
     * @return the activeConnections
     */
    public long getActiveConnections() {
        return activeConnections;
    }


    /**
     * @param activeConnections the activeConnections to set
     */
    public void setActiveConnections(final long activeConnections) {
        this.activeConnections = activeConnections;
    }

    /**
     * @return the accepts
     */
    public long getAcceptConnections() {
        return acceptConnections;
    }

    /**
     * @param accepts the accepts to set
     */
    public void setAcceptConnections(final long accepts) {
        this.acceptConnections = accepts;
    }

    /**
     * @return the handledConnections
     */
    public long getHandledConnections() {
        return handledConnections;
    }

    /**
     * @param handledConnections the handledConnections to set
     */
    public void setHandledConnections(final long handledConnections) {
        this.handledConnections = handledConnections;
    }

    /**
     * @return the readingConnections
     */
    public long getReadingConnections() {
        return readingConnections;
    }

    /**
     * @param readingConnections the readingConnections to set
     */
    public void setReadingConnections(final long readingConnections) {
        this.readingConnections = readingConnections;
    }

    /**
     * @return the writingConnections
     */
    public long getWritingConnections() {
        return writingConnections;
    }

    /**
     * @param writingConnections the writingConnections to set
     */
    public void setWritingConnections(final long writingConnections) {
        this.writingConnections = writingConnections;
    }

    /**
     * @return the waitingConnections
     */
    public long getWaitingConnections() {
        return waitingConnections;
    }

    /**
     * @param waitingConnections the waitingConnections to set
     */
    public void setWaitingConnections(final long waitingConnections) {
        this.waitingConnections = waitingConnections;
    }

    /**
     * @return the totalRequests
     */
    public long getTotalRequests() {
        return totalRequests;
    }

    /**
     * @param totalRequests the totalRequests to set
     */
    public void setTotalRequests(final long totalRequests) {
        this.totalRequests = totalRequests;
    }

    @Override
    public String toString() {
        // The text lists total requests right after handled connections, before the reading,
        // writing and waiting counts, which differs from the field order.
        return "Active conn : " +activeConnections+","
                +"Accepted conn : "+ acceptConnections+","
                +"Handled conn : "+ handledConnections+","
                +"Total Requests : "+ totalRequests+","
                +"Reading conn : "+ readingConnections+","
                +"Writing conn : "+ writingConnections+","
                +"Waiting conn : "+ waitingConnections;
    }
   }
