/*
 * Gathers every "u" element of a user list into UpdateUser records through a reused
 * US_UpdateItemUserParserHelper. The helper reports each finished user through subParserComplete.
 * The list object lives for the life of the handler and is emptied on reset. Closing tags at the
 * top level only clear buffer, so this class never notifies parentHandler.
 */
package com.calbevo.lib.web.xml.handler;

import android.text.TextUtils;

import com.calbevo.lib.vo.user.UpdateUser;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SS_UpdateUserListParser extends US_ErrorResponseBaseHandler {

    protected static final String KEY_USER = "u";
    /**
     * Static, so a non-empty tag given to any constructor changes it for every instance.
     */
    protected static String KEY_TAG = "users";
   
    protected List<UpdateUser> _list;
    protected US_UpdateItemUserParserHelper parser = null;

    /**
     * Each shorter constructor chains to the two-argument one with null for the missing values.
     */
    public SS_UpdateUserListParser(){ this((String)null); }
    public SS_UpdateUserListParser(String tag){ this(null, tag); }
    public SS_UpdateUserListParser(US_BaseHandler parentHandler){ this(parentHandler, null); }
    public SS_UpdateUserListParser(US_BaseHandler parentHandler, String tag){
        this.parentHandler = parentHandler;
        // A null or empty tag keeps the current KEY_TAG.
        if(!TextUtils.isEmpty(tag)){
            KEY_TAG = tag;
        }
        // Created before reset, which calls parser.reset().
        parser = new US_UpdateItemUserParserHelper(this, KEY_USER);
        reset();
    }
    @Override
    protected void subParserComplete(){
        // Null records are skipped; each completed user is appended.
        if(currentSubParser instanceof US_UpdateItemUserParserHelper) {
            UpdateUser resp = ((US_UpdateItemUserParserHelper)currentSubParser).getUserRecord();
            if(resp != null && resp instanceof UpdateUser)
                this._list.add((UpdateUser)resp);
        }

        this.currentSubParser = null;
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
    }

    @Override
    public void reset(){
       parser.reset();
       // The list is created once and then only cleared, so a list returned by getUsers is emptied
       // by a later reset.
       if(_list == null)
           this._list = new ArrayList<UpdateUser>();
       this._list.clear();
       this.currentSubParser = null;
    }

    // Process the opening element tag
    public void startElement(String uri, String name, String qName,
            Attributes atts) throws SAXException {
        super.startElement(uri, name, qName, atts);
        if(currentSubParser == null) {

            if (name.equals(KEY_USER)) {
                // The helper is cleared before each user so values from the previous "u" do not
                // carry over.
                parser.reset();
                currentSubParser = parser;
            }

            // The opening "u" element is forwarded so the helper receives its attributes.
            if (currentSubParser != null)
                currentSubParser.startElement(uri, name, qName, atts);
         }
    }

    // Process the closing (and opening for empty) tags
    public void endElement(String uri, String name, String qName) {
        super.endElement(uri, name, qName);

        if(currentSubParser == null) {
        // reset main buffer for next parsing
            buffer = "";
        }
    }
        
   public List<UpdateUser> getUsers() {
       return this._list;
   }
}
