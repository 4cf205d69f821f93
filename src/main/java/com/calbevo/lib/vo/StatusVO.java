/*
 * Status record holding a message, an id, a network byte, a numeric code and optional data; every
 * constructor passes 400 to BaseRecord through the no-argument constructor.
 */
package com.calbevo.lib.vo;

public class StatusVO extends BaseRecord {

	public static final int EMAIL_VERIFICATION_ROW = 0x00;
	public static final int GENERAL_MESSAGE_ROW = 0x01;
	public static final int GENERAL_LINK_ROW = 0x02;
	public static final int CREDNETIALS_ROW = 0x03;
	public static final int SEND_UPDATE_FAIL = 0x4;
	public static final int UPDATE_FEEDBACK_REQUIRED = 0x5;
	private static final long serialVersionUID = 4705475208447850182L;
	private String msg;
	private String id;
	private byte network;
	private String data;
	private int code;

	public StatusVO(){
		super(400);
	}
	
	public StatusVO(String id, String msg, int code) {
		// Uses -1 as the network byte when no network is given, the same value clear() sets.
		this((byte) -1, id, msg, code);
	}

	public StatusVO(byte network, String id, String msg, int code) {
		// Chains to the no-argument constructor so the BaseRecord setup with 400 runs before the
		// fields are assigned.
		this();
		this.setNetworkType(network);
		this.id = id;
		this.msg = msg;
		this.code = code;
	}

	public byte getNetwork() {
		return network;
	}

	public void setNetworkType(byte network) {
		this.network = network;
	}

	public void setId(String _id) {
		this.id = _id;
	}

	public String getId() {
		return id;
	}

	public void setMsg(String _msg) {
		this.msg = _msg;
	}

	public String getMsg() {
		return msg;
	}

	/**
	 * Resets msg, id and network only; code and data keep their values.
	 */
	public void clear() {
		this.msg = null;
		this.id = null;
		this.network = -1;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}
	
	
}
