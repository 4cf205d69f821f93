/*
 * Serializable holder with no behaviour: public fields describing a muted item and its timing,
 * which callers read and write directly.
 */
package com.calbevo.lib.vo;

import java.io.Serializable;

public class MuteVO  implements Serializable{

	private static final long serialVersionUID = -8831705985604309696L;
	public String id, source, source_id, user_id, display_user_id, display_source_id, username, name, title, content;
	public int muted_count;
	public long created, expires;
	public long system_time;
	public long timeout;
	public boolean expired;
	// -1 means no network
	public byte network_type=-1;
	public String time_decription = null;
}
