/*
 * Queries an NTP server once over UDP and returns a JSON object holding the server's transmit
 * time, the local arrival time, the host queried and the computed clock offset. On any failure it
 * logs the host and message and returns null, and the UDP client is closed in every case.
 */
package com.me.devicemanagement.onpremise.server.clock;

import java.net.InetAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeInfo;
import org.apache.commons.net.ntp.TimeStamp;
import org.json.JSONObject;

public class SNTPClient
{
	private static Logger LOG = Logger.getLogger(SNTPClient.class.getName());

	public static JSONObject getInternetTime(String ntpClientHostAddress)
	{
		NTPUDPClient client = new NTPUDPClient();
		try{
			// Time out if the server takes too long to respond
			client.setDefaultTimeout(SNTPConstants.DEFAULT_TIMEOUT);
			client.open();
			InetAddress inetNTPClientHostAddress = InetAddress.getByName(ntpClientHostAddress);
			TimeInfo info = client.getTime(inetNTPClientHostAddress);

			NtpV3Packet message = info.getMessage();
			long destTime = info.getReturnTime();     // time of packet arrival in client's time, that is, when packet receive complete
			TimeStamp xmitNtpTime = message.getTransmitTimeStamp(); // time server sent packet
			TimeStamp destNtpTime = TimeStamp.getNtpTime(destTime);  // time converted to NTP TimeStamp
			
			// computeDetails must run before getOffset, which otherwise gives null instead of the
			// offset between the server and local clocks.
			info.computeDetails();
			Long offsetValue = info.getOffset();

			JSONObject timeJSON = new JSONObject();
			// TimeStamp.getTime turns both NTP timestamps into Java milliseconds since the epoch.
			timeJSON.put(SNTPConstants.INTERNET_TIME_LONG, xmitNtpTime.getTime());
			timeJSON.put(SNTPConstants.LOCAL_TIME_LONG, destNtpTime.getTime());
			timeJSON.put(SNTPConstants.NTP_HOST, ntpClientHostAddress);
			timeJSON.put(SNTPConstants.TIME_DIFFERENCE_LONG, offsetValue);
			return timeJSON;
		}
		catch(Exception ex)
		{
			LOG.log(Level.SEVERE, "HARMLESS: Exception for host: {0} : {1}", new Object[]{ntpClientHostAddress, ex.getMessage()});
			// Null tells callers the query failed, for example on an unknown host or a timeout.
			return null;
		}
		finally{
			if(client != null){
				client.close();
			}
		}
		
	}
}
