/*
 * Holds one autocomplete suggestion: an id, a display string, an optional separate search string,
 * a count and a kind (contact or search). Every constructor that takes arguments chains into the
 * five-argument form. getSearchField falls back to the display text when no search text was given,
 * and fromContact builds entries from twitter contact records only.
 */
package com.calbevo.lib.vo;

import android.text.TextUtils;

import com.calbevo.lib.enumerations.NetworkType;
import com.calbevo.lib.vo.contacts.ContactRecord;

/*
 * 
 * manage record for autocompletetextview
 * 
 */
public class AutoCompleteObject {

	public enum Type{
		contact,
		search
	}
	
	protected int id = -1;
	protected String display = null;
	protected String auto_complete = null;
	protected int count = 0;
	protected Type type = null;
	
	public AutoCompleteObject(){
		
	}
	
	public AutoCompleteObject( int _id, String _auto_complete, String _display, int _count, Type _type ){
		id = _id;
		auto_complete = _auto_complete;
		display = _display;
		count = _count;
		type = _type;
	}
	
	public AutoCompleteObject( String _display, int _count, Type _type ){
		// Resolves to the (int, String, int, Type) overload, so id is -1 and both the search and
		// display text get _display.
		this( -1, _display , _count, _type );
	}
	
	public AutoCompleteObject( String auto_complete, String _display, int _count, Type _type ){
		this( -1, auto_complete , _display, _count, _type );
	}
	
	public AutoCompleteObject( int _id, String _display, int _count, Type _type ){
		this( _id, _display , _display, _count, _type );
	}
	
	public int getId() {
		return id;
	}

	public void setId(int _id) {
		this.id = _id;
	}

	public String getSearchField(){
		// An empty string counts as missing here, so the display text is used instead.
		return (TextUtils.isEmpty(auto_complete)?display:auto_complete);
	}
	
	public String getDisplayField(){
		return display;
	}

	public Type getType() {
		return type;
	}

	public int getCount() {
		return count;
	}

	public static AutoCompleteObject fromContact( ContactRecord rec ){
		AutoCompleteObject object = null;
		// network 0 is twitter
		if ( rec != null && rec._network == NetworkType.twitter ){
			// For username "bob" the text is "@bob", used as both search and display text; a null
			// or non-twitter record gives null.
			String text = new StringBuffer().append("@").append( rec.username ).toString();
			object = new AutoCompleteObject( text, text, 1, Type.contact );
		}
		return object;
	}

	@Override
	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append("{id:").append(id).append(", search: ").append(auto_complete).append(", display: ").append(display).append("}");
		return sb.toString();
	}

}
