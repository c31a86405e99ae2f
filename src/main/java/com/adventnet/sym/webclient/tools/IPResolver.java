/*
 * Resolves the host names of listed resources to IP addresses on a background thread, stores each
 * address in the WakeOnResource table and reports progress through a list shared with the HTTP
 * session. The session attribute "resolvedList" must be set before construction; run then drains
 * the given ID list, appending an "id;address" entry for each ID and finally
 * "Completed;Completed".
 */
package com.adventnet.sym.webclient.tools;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;

public class IPResolver implements Runnable {
	private Logger logger = Logger.getLogger(IPResolver.class.getName());
	HttpSession sessionRequest=null;
	ArrayList newResources =null;
	ArrayList resolvedList=null;
	public IPResolver(HttpSession sessionRequest,ArrayList newResources){
		this.sessionRequest=sessionRequest;
		this.newResources = newResources;
		// Read once here; run locks this list for every append, since it is shared through the
		// session.
		resolvedList = (ArrayList)sessionRequest.getAttribute("resolvedList");
	}
	public void run() {
		try{
			logger.log(Level.INFO,"Going to resolve ips..................................");
			String hostAddress ="";
			Persistence per=(Persistence)BeanUtil.lookup("Persistence");
			// All resources with RESOURCE_TYPE 1 are fetched once, so each name lookup in the loop
			// is in memory.
			DataObject dobj = per.get("Resource",new Criteria(Column.getColumn("Resource","RESOURCE_TYPE"),new Integer(1),QueryConstants.EQUAL));
			// One query object is reused, with its criteria and IP_ADDRESS value reset for each
			// ID.
			UpdateQuery s=new UpdateQueryImpl("WakeOnResource");
			while(!newResources.isEmpty()) {
				// Taking from the end handles IDs in reverse order and empties the caller's list.
				Long resId = (Long)newResources.remove(newResources.size()-1);
				Criteria cr = new Criteria(Column.getColumn("Resource","RESOURCE_ID"),resId,QueryConstants.EQUAL);
				Row r = (Row) dobj.getRow("Resource",cr);
				String name = (String) r.get("NAME");
				try {
					InetAddress machine = InetAddress.getByName(name);
					hostAddress = machine.getHostAddress();
				}catch(Exception e) {
					// An unresolvable name is stored and reported as "--", and the loop goes on.
					hostAddress ="--";
					logger.log(Level.FINE,"canot resolve ip for {0}",name);
				}
				Criteria c=new Criteria(Column.getColumn("WakeOnResource","RESOURCE_ID"),resId,QueryConstants.EQUAL);
				s.setCriteria(c);
				s.setUpdateColumn("IP_ADDRESS",hostAddress);
				per.update(s);
				synchronized(resolvedList) {
					resolvedList.add(resId+";"+hostAddress);
				}
			}
			synchronized(resolvedList) {
				// This end marker is added only if the loop finishes without an exception.
				resolvedList.add("Completed;Completed");
			}
		}catch(Exception e) {
			logger.log(Level.WARNING,"Exception occoured while solving ip from dns.............",e);
		}
	}
}
