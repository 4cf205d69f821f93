/*
 * Merges contact records from several networks into one autocomplete entry per _cookie key, held
 * in a Hashtable that getList returns directly. For a repeated key, addContact's rules decide
 * which network supplies the photo and network tag, and Twitter records set the description.
 */
package com.calbevo.lib.activity.contacts;

import android.text.TextUtils;

import com.calbevo.lib.enumerations.NetworkType;
import com.calbevo.lib.vo.contacts.ContactRecord;

import java.io.Serializable;
import java.util.Hashtable;

public class UnifiedContactsMerger {
	
	private Hashtable<String, AutoCompleteRecord> contacts = null;
	
	public UnifiedContactsMerger() {
		contacts = new Hashtable<String, AutoCompleteRecord>();
	}
	
	public void addContact(ContactRecord c) {
		if (c != null) {
			// A null _cookie makes Hashtable.containsKey throw NullPointerException.
			if (contacts.containsKey(c._cookie)) {
				AutoCompleteRecord rec = contacts.get(c._cookie);
				// Facebook always overrides, Foursquare overrides anything except Facebook, and
				// any record fills an entry with no name. For example, a Twitter entry named Ann
				// followed by a foursq record takes foursq's network and photo but keeps the name
				// Ann.
				if (TextUtils.isEmpty(rec.name) || (rec.data_source_network != NetworkType.facebook && c._network == NetworkType.foursq) 
						|| c._network == NetworkType.facebook) {
					rec.data_source_network = c._network;
					rec.photo = c.profileimage;
					if (TextUtils.isEmpty(rec.name))
						rec.name = c.fullname;
					if (TextUtils.isEmpty(rec.name))
						rec.name = c.username;
				}
				// Applied whether or not the override ran, so a Twitter record always sets the
				// description to its username.
				if (c._network == NetworkType.twitter)
					rec.description = c.username;
			} else {
				AutoCompleteRecord rec = new AutoCompleteRecord();
				rec.graph_id = c._cookie;
				rec.name = null;
				rec.data_source_network = c._network;
				if (TextUtils.isEmpty(rec.name))
					rec.name = c.fullname;
				if (TextUtils.isEmpty(rec.name))
					rec.name = c.username;
				rec.photo = c.profileimage;
				if (c._network == NetworkType.twitter)
					rec.description = c.username;
				// graph_id equals c._cookie, so the next record with the same cookie takes the
				// merge branch.
				contacts.put(rec.graph_id, rec);
			}
		}
	}
	
	public Hashtable<String, AutoCompleteRecord> getList() {
		return contacts;
	}

	public static class AutoCompleteRecord implements Serializable {
		private static final long serialVersionUID = -7745487173827219965L;

		public String graph_id = null;
		public String name = null;
		public byte data_source_network;
		public String description = null;
		public String photo = null;
	}
}
