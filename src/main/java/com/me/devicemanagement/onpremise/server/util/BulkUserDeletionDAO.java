/*
 * Keeps one lazily created shared instance holding a user count. The bulk deletion code reads and
 * writes that count as the size of the pending run, with zero meaning none.
 */
package com.me.devicemanagement.onpremise.server.util;

public class BulkUserDeletionDAO {

	private static BulkUserDeletionDAO bulkUserDeletionDAO=null;
	private int userCount;
	
	private BulkUserDeletionDAO(){
		
	}
	public static BulkUserDeletionDAO getInstance(){
		if(bulkUserDeletionDAO==null){
			bulkUserDeletionDAO=new BulkUserDeletionDAO();
		}
		return bulkUserDeletionDAO;
	}
	
	 public int getUserCount() {
		
		return userCount;
	 }

	public void setUserCount(int userCount) {
		
		this.userCount = userCount;
	}

	
}
