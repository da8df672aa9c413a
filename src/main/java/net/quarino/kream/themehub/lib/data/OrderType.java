/*
 * Maps each sort order to the string value returned by getValue; for example, LATEST yields
 * "time".
 */
package net.quarino.kream.themehub.lib.data;

public enum OrderType {
	INDEX("index"),
	LATEST("time"),
	VOTE("vote"),
	DOWNLOAD("down"),
	DOWNLOAD_RECENT("down_recent"),
	VOTE_RECENT("vote_recent"),
	FBLIKE("facebook_like"),
	RANDOM_BEST("random_best"),;

	private String mValue;

	OrderType(String value) {
		this.mValue = value;
	}

	public String getValue() {
		return mValue;
	}

}
