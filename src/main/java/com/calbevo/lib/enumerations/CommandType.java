/*
 * Lists the command kinds the code handles and maps command names to them.
 */
package com.calbevo.lib.enumerations;

public enum CommandType {
	COMMENT, FORWARD, EXTERNAL_SHARING, EXTERNAL_LINK_SHARING, FAVORITE, UNFAVORITE, UNKNOWN,
	FAVORITING, LIKING, LIKE, COMMENTING, SHOWDETAIL,
	REPOSTING, SHARING, MUTING, FOLLOWING, BLOCKING, REPORT_SPAM, INVITING, CHECKIN, DELETE, DIRECT_LAUNCH;
	
	/**
	 * Matches the name against each constant's toString without regard to case, and because no
	 * constant overrides toString, that is the constant name itself. For example, "reposting"
	 * gives REPOSTING and "like" gives LIKE, while "repost" matches nothing. No two constant names
	 * are the same, so the order of the checks never changes the result.
	 */
	public static CommandType fromName(String name) {
		
		if (name != null) {
			if (name.equalsIgnoreCase(COMMENT.toString())) {
				return COMMENT;
			} else if (name.equalsIgnoreCase(FORWARD.toString())) {
				return FORWARD;
			} else if (name.equalsIgnoreCase(FAVORITE.toString())) {
				return FAVORITE;
			} else if (name.equalsIgnoreCase(UNFAVORITE.toString())) {
				return UNFAVORITE;
			} else if (name.equalsIgnoreCase(REPOSTING.toString())) {
				return REPOSTING;
			} else if (name.equalsIgnoreCase(SHOWDETAIL.toString())) {
				return SHOWDETAIL;
			} else if (name.equalsIgnoreCase(COMMENTING.toString())) {
				return COMMENTING;
			} else if (name.equalsIgnoreCase(FAVORITING.toString())) {
				return FAVORITING;
			} else if (name.equalsIgnoreCase(LIKING.toString())) {
				return LIKING;
			} else if (name.equalsIgnoreCase(LIKE.toString())) {
				return LIKE;
			} else if (name.equalsIgnoreCase(SHARING.toString())) {
				return SHARING;
			} else if (name.equalsIgnoreCase(MUTING.toString())) {
				return MUTING;
			} else if (name.equalsIgnoreCase(FOLLOWING.toString())) {
				return FOLLOWING;
			} else if (name.equalsIgnoreCase(BLOCKING.toString())) {
				return BLOCKING;
			} else if (name.equalsIgnoreCase(REPORT_SPAM.toString())) {
				return REPORT_SPAM;
			} else if (name.equalsIgnoreCase(INVITING.toString())) {
				return INVITING;
			} else if (name.equalsIgnoreCase(CHECKIN.toString())) {
				return CHECKIN;
			} else if (name.equalsIgnoreCase(DELETE.toString())) {
				return DELETE;
			} else if (name.equalsIgnoreCase(EXTERNAL_SHARING.toString())) {
				return EXTERNAL_SHARING;
			} else if (name.equalsIgnoreCase(EXTERNAL_LINK_SHARING.toString())) {
				return EXTERNAL_LINK_SHARING;
			} else if (name.equalsIgnoreCase(DIRECT_LAUNCH.toString())) {
				return DIRECT_LAUNCH;
			}
		}
		// A null name, or a name that matches no checked constant, falls back to UNKNOWN rather
		// than null, so callers always receive a value. A name of "unknown" also ends here.
		return CommandType.UNKNOWN;
		
	}
}
