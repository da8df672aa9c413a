/*
 * Maps integer approval codes from the server to named statuses, with UNKNOWN as the fallback.
 */
package net.quarino.kream.themehub.lib.data;

public enum ApprovalStatus {
	UNKNOWN(-1),						
	NOT_REQUESTED(0),					
	REQUESTED(1),						
	APPROVED(2),						
	NOT_APPROVED_COPYRIGHT(3),			
	NOT_APPROVED_PORNO(4),				
	NOT_APPROVED_IMPROPER(5),			
	;
	final int mId;
	ApprovalStatus(int id) {
		mId = id;
	}
	/**
	 * Scans every constant in turn, so an unmatched id such as 7 yields UNKNOWN rather than null.
	 */
	public static ApprovalStatus getStatus(int id) {
		for (ApprovalStatus status : ApprovalStatus.values()) {
			if (status.mId == id) return status;
		}
		return UNKNOWN;
	}
}
