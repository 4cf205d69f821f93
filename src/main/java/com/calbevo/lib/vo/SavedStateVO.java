package com.calbevo.lib.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class allows to save a named state made of keyed values and a list of records
 */
public class SavedStateVO implements Serializable {
	private static final long serialVersionUID = 6494769346165342758L;
	private String name;
	private Map<String, Object> values;
	private List<BaseRecord> data;

	/**
	 * The value map and record list start null and are created on first put or add.
	 */
	public SavedStateVO(String _name) {
		this.name = _name;
	}
	
	/**
	 * Returns the name associated with the stored data
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Stores an object
	 * @param key the key with which will the value be stored
	 * @param obj the object to store
	 */
	public void put(String key, Object obj) {
		// Created lazily, so getValue has to cope with a null map.
		if (this.values == null) this.values = new HashMap<String, Object>();
		this.values.put(key, obj);
	}
	
	/**
	 * Gets a value related with the provided key
	 * @param key the key of the requested value
	 * @return the related value
	 */
	public Object getValue(String key) {
		// Returns null both when nothing was ever stored and when the key is absent.
		return (values == null) ? null : values.get(key);
	}

	/**
	 * Adds a record to the stored list
	 */
	public void addRecord(BaseRecord rec) {
		// Null records are ignored rather than stored.
		if (rec != null) {
			if (data == null) data = new ArrayList<BaseRecord>();
			data.add(rec);
		}
	}

	/**
	 * Gets the list of stored records. The list may be null.
	 */
	public List<BaseRecord> getRecords() {
		return data;
	}

	/**
	 * Sets a list of records to be stored
	 */
	public void setRecords(List<BaseRecord> _list) {
		// Keeps the passed list itself, so later changes to it show up here.
		this.data = _list;
	}
	
	/**
	 * Clears the internal list of stored records
	 */
	public void clearRecords() {
		// Leaves the list null rather than empty, so getRecords returns null afterwards.
		if (data != null) data = null;
	}
}
