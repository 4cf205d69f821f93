/*
 * Collects users from a response whose root tag is supplied by the caller, as in the sample above,
 * together with the next and previous paging iterators. Each "u" element is handed to one reused
 * US_UpdateItemUserParserHelper. The helper calls subParserComplete when it finishes, which adds
 * its UpdateUser to the list and returns control to this handler. Iterator text is read only while
 * no helper is active. Closing the root tag notifies parentHandler.
 */
package com.calbevo.lib.web.xml.handler;

import com.calbevo.lib.vo.user.UpdateUser;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

//base node
//    <auto_complete users="1">
//    <u xid="0012">
//      <id value="12" />
//      <name>...</name>
//    </u>
//    </auto_complete>
//

public class SS_UpdateItemUserMutualsParser extends US_ErrorResponseBaseHandler {

    private static String KEY_USER = "u";
    private static String KEY_NEXT_ITERATOR = "next_iterator";
    private static String KEY_PREV_ITERATOR = "prev_iterator";

    
    /**
     * Root element whose closing tag notifies the parent; getRootNode returns it.
     */
    String KEY_TAG = null;
   
    List<UpdateUser> users;
    
    String next_iterator;
    String prev_iterator;
    
    /**
     * Created in the constructor before reset runs, because reset calls parser.reset().
     */
    US_UpdateItemUserParserHelper parser;

    public static int MODE_PARSE_AUTO_COMPLETE = 1;
    public static int MODE_PARSE_USER = 2;

    public SS_UpdateItemUserMutualsParser(String root){
       this.KEY_TAG = root;
       // The helper is told "u" as its tag, matching the element this class hands to it.
       parser = new US_UpdateItemUserParserHelper(this, KEY_USER);
       reset();
    }
    public SS_UpdateItemUserMutualsParser(US_BaseHandler parentHandler, String root){
        // The root-only constructor runs first, so the helper and empty list exist before the
        // parent is set.
        this(root);
        this.parentHandler = parentHandler;
    }

    @Override
    protected void subParserComplete(){
        // A null user record is skipped; non-null records are appended in document order.
        if(currentSubParser instanceof US_UpdateItemUserParserHelper) {
            UpdateUser resp = ((US_UpdateItemUserParserHelper)currentSubParser).getUserRecord();
            if(resp != null && resp instanceof UpdateUser)
                this.users.add((UpdateUser)resp);
        }

        // Returning control here lets iterator and root tags be recognised again.
        this.currentSubParser = null;
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
    }

    @Override
    public void reset(){
       parser.reset();
       // Replaces the list, so a list returned earlier by getUsers is left as it was; the
       // iterators are not cleared.
       this.users = new ArrayList<UpdateUser>();
    }

    // Process the opening element tag
    public void startElement(String uri, String name, String qName,
            Attributes atts) throws SAXException {
        super.startElement(uri, name, qName, atts);

        if(currentSubParser == null) {
            
            // check item tags 
            if (name.equals(this.KEY_USER)) {
                // The helper is cleared for each "u" element, so a previous user's fields do not
                // carry over.
                parser.reset();
                currentSubParser = parser;

            }

            // The opening "u" element is forwarded so the helper sees its attributes, such as xid.
            if (currentSubParser != null) {
                currentSubParser.startElement(uri, name, qName, atts);
            }
        }
    }

    // Process the closing (and opening for empty) tags
    public void endElement(String uri, String name, String qName) {
        super.endElement(uri, name, qName);

        if(currentSubParser == null) {
            if (name.equals(KEY_NEXT_ITERATOR)) {
                next_iterator = buffer;
            }
            else if (name.equals(KEY_PREV_ITERATOR)) {
                prev_iterator = buffer;
            } else  if(name.equals(KEY_TAG)) {
                // Only the configured root triggers completion; with a null root, equals never
                // matches.
                if(this.parentHandler != null)
                    this.parentHandler.subParserComplete();
            }

            // reset main buffer for next parsing
            buffer = "";
        }

    }
    public String getRootNode(){
        return this.KEY_TAG;
    }
    public List<UpdateUser> getUsers(){
        return this.users;
    }
    public String getNextIterator(){
        return this.next_iterator;
    }
    public String getPrevIterator(){
        return this.prev_iterator;
    }
}
