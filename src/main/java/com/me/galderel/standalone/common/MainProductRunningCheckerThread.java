/*
 * Loops forever: while the server reports running it sleeps five minutes and checks again, and
 * once it is not running it exits the JVM with status 0.
 */
package com.me.galderel.standalone.common;

import com.me.devicemanagement.onpremise.start.util.CheckServerStatus;

public class MainProductRunningCheckerThread implements Runnable {
	
	@Override
	public void run() {
		while (true) {
			if (CheckServerStatus.isServerRunning()) {
				try {
					Thread.sleep(5 * 60 * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			else {
				System.exit(0); 
			}
		}
	}

}
