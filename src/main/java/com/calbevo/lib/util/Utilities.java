/*
 * Static helpers shared across the app: text escaping and URL encoding, stream copying,
 * update-prompt checks, installer and package detection, phone and number formatting, and image
 * URL rewriting and bitmap decoding. Avatar URLs go through buildProfileImageDownloadUri. It picks
 * a pixel size from ResizeType and rewrites per-network URLs, then hands most of them to
 * buildImageDownloadUri, which wraps the URL in a request to Constant.ss_image_domain carrying a
 * height and the encoded original. ShrinkBitmap combines getContentImageOrientation, which can
 * fall back to getFileImageOrientation, with two decodes through decodeUriStream. isValidVersion
 * reads and clears preferences on the application object and relies on isNewerVersion. Shared
 * state written here includes sharedStringBuffer, used under a lock by addCommaToNumbers, and the
 * Constant.time object that isValidVersion resets to now.
 */
package com.calbevo.lib.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import ch.boye.httpclientandroidlib.NameValuePair;
import ch.boye.httpclientandroidlib.client.utils.URLEncodedUtils;

import com.calbevo.lib.CalbeVoApplication;
import com.calbevo.lib.Constant;
import com.calbevo.lib.enumerations.NetworkType;
import com.calbevo.lib.web.request.Response;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every member is static, so callers use the class directly and no instance state exists.
 */
public class Utilities {

    public final static Pattern EMAIL_ADDRESS_PATTERN = Pattern
            .compile(
                    "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +
                            "\\@" +
                            "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
                            "(" +
                            "\\." +
                            "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
                            ")+"
            );

    /**
     * Helper for building string bodies that carry several styles.
     */
    public static class StyleableSpannableStringBuilder extends SpannableStringBuilder {
        /**
         * Appends the text and then styles just the characters added by this call, so earlier
         * styled runs keep their own spans; it returns this so calls can be chained.
         */
        public StyleableSpannableStringBuilder appendWithStyle(CharacterStyle c, CharSequence text) {
            super.append(text);

            // The start is computed after the append as the new length minus the text length. For
            // a builder holding "ab", appending "cde" gives length 5 and startPos 2, so the span
            // covers "cde".
            int startPos = length() - text.length();
            // Flags 0 leave the span with the platform's default flag handling for text later
            // inserted at its edges.
            setSpan(c, startPos, length(), 0);

            return this;
        }

        /**
         * A fresh StyleSpan is created on every call because setting one span object again on a
         * Spannable moves it rather than adding a second range.
         */
        public StyleableSpannableStringBuilder appendBold(CharSequence text) {
            return appendWithStyle(new StyleSpan(Typeface.BOLD), text);
        }

        public StyleableSpannableStringBuilder appendItalic(CharSequence text) {
            return appendWithStyle(new StyleSpan(Typeface.ITALIC), text);
        }
    }


    /**
     * matches() tests the whole string rather than searching inside it, so surrounding spaces make
     * the address invalid; a null argument throws from the matcher.
     */
    public static boolean isValidEmail(String email) {
        return EMAIL_ADDRESS_PATTERN.matcher(email).matches();
    }

    /**
     * Returns MODE_MULTI_PROCESS on API level HONEYCOMB and above and MODE_PRIVATE below it, for
     * use when opening shared preferences.
     */
    public static int getMultiProcessMode() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE;
    }

    /**
     * Scheme strings used by stripHttps and by the https checks in the image URL builders; the
     * checks compare case-sensitively against these values.
     */
    static String HTTPS = "https";

    static String HTTP = "http";

    /**
     * Reads the whole stream into memory through copyStream and decodes it with the platform
     * default charset. Any exception, including a read failure, yields null rather than a partial
     * string. The stream is not closed here, so the caller keeps ownership of it.
     */
    public static String consumeString(InputStream input, int inputLength)
    {
        ByteArrayOutputStream bos;
        String output = null;

        try
        {
            // A positive length only presizes the buffer; zero or a negative value, such as an
            // unknown content length, falls back to the default growable buffer.
            if (inputLength > 0)
                bos = new ByteArrayOutputStream(inputLength);
            else
                bos = new ByteArrayOutputStream();

            Utilities.copyStream(input, bos);
            output = bos.toString();
        }
        catch (Exception e) {}

        return output;
    }

    /**
     * If the given url is https, convert it to http before sending it back
     *
     * @param url
     * @return
     */
    public static String stripHttps(String url)
    {
        if (url == null || !url.startsWith(HTTPS))
            return url;

        return HTTP + url.substring(HTTPS.length());
    }

    /**
     * Clean up GC references...
     * @param view
     */
    public static void unbindDrawables(View view) {
        // Walks a view tree, detaching the background drawable's callback and clearing listeners
        // so that drawables and listeners no longer hold references into the views. It then
        // empties every plain ViewGroup it visits, so the tree cannot be shown again afterwards.
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }

        // AdapterView rejects setOnClickListener with an exception, so adapter views only get
        // their item listeners cleared, and all other views get touch and click listeners cleared.
        if(view instanceof AdapterView<?>)
        {
            AdapterView<?> aView = ((AdapterView<?>)view);
            aView.setOnItemClickListener(null);
            aView.setOnItemLongClickListener(null);
            aView.setOnItemSelectedListener(null);
        }
        else
        {
            view.setOnTouchListener(null);
            view.setOnClickListener(null);
        }

        // Children of adapter views are skipped because the adapter owns them and AdapterView does
        // not support removeAllViews. The recursion runs before removeAllViews so that each child
        // is still reachable by index while it is cleaned.
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    /**
     * Copies data from an input stream to an output stream
     * @param input
     * @param output
     * @return the number of bytes copied
     * @throws IOException
     */
    public static int copyStream(InputStream input, OutputStream output) throws IOException {
        // Copies in 16 KB chunks until read returns -1 and returns the number of bytes written. An
        // empty input returns 0. Neither stream is closed or flushed here.
        final int BUFFER_SIZE = 16*1024;
        byte[] stuff = new byte[BUFFER_SIZE];
        int total = 0;

        // A read may return fewer bytes than the buffer holds, so only the first read bytes of
        // each chunk are written and counted.
        while(true) {
            int read = input.read(stuff);
            if(read == -1) {
                break;
            } else {
                output.write(stuff, 0, read);
                total+=read;
            }
        }
        return total;
    }

    /**
     * Escapes the input string for use inside a JSON string
     */
    public static String json_escape(String s)
    {
        // Wraps the buffer-based overload; a null input produces an empty string rather than null.
        StringBuffer sb = new StringBuffer();

        json_escape(sb, s);

        return sb.toString();
    }

    /**
     * Escapes the input string and stores it in the given
     * string builder
     * @param sb
     * @param s
     */
    public static void json_escape(StringBuffer sb, String s)
    {

        // Null input appends nothing. Otherwise each character is appended either unchanged or as
        // its JSON escape, so the caller must add the surrounding quotes itself.
        if(s != null)
        {
            for(int i = 0; i < s.length(); ++i)
            {
                char ch = s.charAt(i);

                // Quote, backslash and the six named control characters get their short escapes,
                // and forward slash is escaped as "\/" as well. These cases are checked before the
                // generic control-character branch below.
                switch(ch)
                {
                    case '"':
                        sb.append("\\\"");
                        break;
                    case '/':
                        sb.append("\\/");
                        break;
                    case '\\':
                        sb.append("\\\\");
                        break;
                    case '\b':
                        sb.append("\\b");
                        break;
                    case '\f':
                        sb.append("\\f");
                        break;
                    case '\n':
                        sb.append("\\n");
                        break;
                    case '\r':
                        sb.append("\\r");
                        break;
                    case '\t':
                        sb.append("\\t");
                        break;
                    default:
                        if (ch >= 0x0000 && ch <= 0x001F)
                        {
                            String ss = Integer.toHexString(ch);
                            sb.append("\\u");

                            // Pads the hex string with zeros on the left to four digits; since the
                            // value is at most 0x1F, the loop always adds two or three zeros.
                            for (int k = 0; k < 4 - ss.length(); k++)
                            {
                                sb.append('0');
                            }

                            sb.append(ss.toUpperCase());
                        }
                        else
                        {
                            sb.append(ch);
                        }
                }
            }
        }

    }

    /**
     * Scratch buffer reused by addCommaToNumbers; every use must hold its monitor and reset its
     * length first, since all callers share it.
     */
    private static StringBuffer sharedStringBuffer = new StringBuffer();


    /**
     * Hosts matching this pattern are passed through by buildImageDownloadUri without resizing
     * unless the URL is https. It is tested with matches() against the host alone, so each
     * alternative must cover the whole host name.
     */
    protected static Pattern pSkip = Pattern.compile(
            "(" +
                "distilleryimage.*s3.amazonaws.com|" +
                ".*instagr.am$|" +
                ".*images.instagram.com$|" +
                "cdn\\.appia\\.com|" +
                "static\\.slickdealscdn\\.com|" +
                "vimeocdn\\.com|" +
                "productshots*.modcloth.com|" +
                ".*ytimg.com|" +
                "deals\\.ebay\\.com" +
                ")");
    /**
     * Used for the full and stream sizes: when the matching height constant equals 1440 and the
     * URL is not https, a host matching this pattern is returned unresized.
     */
    protected static Pattern pSkipLarge = Pattern.compile(".*s3.amazonaws.com");
    /**
     * Avatar rewrite patterns applied with matches() in buildProfileImageDownloadUri and
     * getLargerAvatarURL. On a match, replaceFirst substitutes the size fragment the code
     * supplies.
     */
    protected static Pattern pTumblrProfiles = Pattern.compile("/(\\d+)$");
    protected static Pattern pFacebookProfiles = Pattern.compile("type=large$");
    protected static Pattern pFoursquareProfiles = Pattern.compile("/userpix_thumbs/");

    /**
     * Looks up File.setReadable(boolean, boolean) by reflection and calls it with (true, false),
     * which makes the file readable by every user, not only the owner. It also calls
     * setWritable(true, false). It returns false when the method cannot be found and otherwise
     * returns what the invocation reports.
     */
    public static boolean setFileReadable(File f) {
        Method m;
        boolean r = false;
        try {
            // getMethod throws rather than returning null when the method is absent, so that case
            // leaves here with false.
            m = f.getClass().getMethod("setReadable", new Class[] { Boolean.TYPE, Boolean.TYPE });
        } catch (NoSuchMethodException e) {
            return r;
        }

        if (m != null) {
            r=true;
            try {
                // The boolean result is unboxed from the reflective call. The setWritable result
                // is ignored, so the return value reflects only the readable change.
                r = (Boolean) m.invoke(f, new Object[] { true, false });
                f.setWritable(true, false);
            } catch (InvocationTargetException | IllegalAccessException e) {
            }
            // even if it throws an exception it will return true (wrapper)
            if (r)
                return true;
        };
        // setReadable reported failure
        return false;
    }

    /**
     * Given an array of objects, this will build a string
     * using the objects delimited by the glueString parameter
     *
     * @param inputArray
     * @param glueString
     * @return
     */
    public static String implodeArray(Object[] inputArray, String glueString) {

        // Null input gives null and an empty array gives "". Otherwise elements are joined with
        // the glue, so {"a","b","c"} with ", " gives "a, b, c". A null glue concatenates them to
        // "abc", and null elements appear as "null".
        String output = "";

        if (inputArray == null)
        {
            output = null;
        }
        else if (inputArray.length > 0) {
            StringBuilder sb = new StringBuilder();
            // The first element goes in before the loop so that the glue is only written between
            // elements and never at either end.
            sb.append(inputArray[0]);

            for (int i=1; i<inputArray.length; i++) {
                if (glueString != null)
                    sb.append(glueString);
                sb.append(inputArray[i]);
            }

            output = sb.toString();
        }

        return output;
    }

    /**
     * URL-encodes the UTF-8 bytes of the given string, spaces become '+'
     * @param str
     * @return
     * @throws UnsupportedEncodingException
     */

    public static String encode(String str) throws UnsupportedEncodingException {

        if(str == null) return null;

        // Works on UTF-8 bytes so that each byte of a multi-byte character gets its own escape.
        // For example "a é" becomes "a+%C3%A9", while letters, digits, '-', '_', '.' and '~' pass
        // through. Null input returns null.
        byte[] buf = str.getBytes("utf-8");
        StringBuffer sbuf = new StringBuffer(buf.length*3);
        for(int i = 0; i < buf.length; i++){
            byte ch = buf[i];
            if((ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z') ||
                    (ch >= '0' && ch <= '9') || ch == '-' || ch == '_' ||
                    ch == '.' || ch == '~') sbuf.append((char) ch);
            else if(ch == ' ') sbuf.append('+');
            else {
                sbuf.append('%');
                // Bytes above 0x7F are negative in Java. The %02X conversion formats a Byte
                // argument as its unsigned value, so they still print as two hex digits, such as
                // C3 rather than a negative number.
                sbuf.append(String.format("%02X", ch));
            }
        }
        return sbuf.toString();
    }

    /**
     * Given the context of the application, this method will
     * decide whether the app was installed through the amazon market
     *
     * @param context The activity from where to grab the package manager
     * @return
     */
    public static boolean wasInstalledByAmazonMarket(Context context) {
        // Reads the installer package name recorded for this app. It returns true only when that
        // name, lower-cased, contains the substring tested below. A null or empty installer name,
        // as for side-loaded installs, logs nothing and returns false.
        boolean retval = false;

        PackageManager pm = context.getPackageManager();
        String installationSource = pm.getInstallerPackageName(context.getPackageName());

        if(!TextUtils.isEmpty(installationSource)){
            Log.d("Utilities", "Installed by: "+installationSource);
            if(installationSource.toLowerCase(Locale.ENGLISH).contains("amazon"))
                retval = true;
        }

        return retval;
    }

    /**
     * Given the context of the application, this method will
     * decide whether the app was installed through the google market
     *
     * @param context The activity from where to check the package manager
     * @return
     */
    public static boolean wasInstalledByGoogleMarket(Context context) {
        // Same test as the method above but against the other store's installer package name, also
        // lower-cased and matched as a substring.
        boolean retval = false;

        PackageManager pm = context.getPackageManager();
        String installationSource = pm.getInstallerPackageName(context.getPackageName());

        if(!TextUtils.isEmpty(installationSource)){
            Log.d("Utilities", "Installed by: "+installationSource);
            if(installationSource.toLowerCase(Locale.ENGLISH).contains("com.android.vending"))
                retval = true;
        }

        return retval;
    }

    /**
     * getApplicationIcon throws when the named package is not installed, so reaching the next line
     * means it exists. Any exception, whatever its cause, is treated as not installed.
     */
    public static boolean isGoogleMarketInstalled(Context context) {
        boolean retval = false;

        try{
            PackageManager pm = context.getPackageManager();
            pm.getApplicationIcon("com.android.vending");
            retval = true;
        }catch(Exception e){}

        return retval;
    }

    public static boolean isAmazonMarketInstalled(Context context) {
        boolean retval = false;

        try{
            PackageManager pm = context.getPackageManager();
            pm.getApplicationIcon("com.amazon.venezia");
            retval = true;
        }catch(Exception e){}

        return retval;
    }

    /**
     * Short-circuits, so the second package lookup runs only when the first package is absent.
     */
    public static boolean isAnyMarketInstalled(Context context) {
        return isGoogleMarketInstalled(context) || isAmazonMarketInstalled(context);
    }

    /**
     * getApplicationInfo with flags 0 throws NameNotFoundException for unknown packages. That and
     * every other exception, such as one from a null package name, result in false.
     */
    public static boolean isPackageInstalled(Context context, String package_name) {
        boolean retval = false;

        try{
            PackageManager pm = context.getPackageManager();
            pm.getApplicationInfo(package_name, 0);
            retval = true;
        }catch (PackageManager.NameNotFoundException e) {

        }catch (Exception e) {

        }

        return retval;
    }

    /**
     * Upper-cases a letter that starts the string or follows whitespace. Other non-letters end the
     * run without starting a new word, so "hello o'neil 3rd-world" becomes "Hello O'neil
     * 3rd-world". Letters that are already capitals elsewhere are left as they are, and null or
     * empty input is returned unchanged.
     */
    public static String upperCaseFirstLetters(String s) {
        if (TextUtils.isEmpty(s))
            return s;

        // Starting as true makes the very first letter eligible for upper-casing even without
        // preceding whitespace.
        boolean prevWasWhiteSp = true;
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (Character.isLetter(chars[i])) {
                if (prevWasWhiteSp) {
                    chars[i] = Character.toUpperCase(chars[i]);
                }
                prevWasWhiteSp = false;
            } else {
                // Only whitespace re-arms the flag; digits and punctuation clear it, which is why
                // "3rd" keeps its lower-case r.
                prevWasWhiteSp = Character.isWhitespace(chars[i]);
            }
        }
        return new String(chars);
    }

    /**
     * Sorts the caller's list in place and returns an interpolated upper-quartile value. The
     * position used is (n+1)*3/4 - 1, capped at the last index. The list must be non-empty, since
     * an empty list leads to an index of -1 on get.
     */
    public static float getUQThreshold(List<Float> values) {
        Collections.sort(values);

        int nSize = values.size();
        // For n = 7 the position is 8*3/4 - 1 = 5, an exact index. For n = 4 it is 5*0.75 - 1 =
        // 2.75. For n = 1 the raw value 0.5 is capped to index 0.
        float uqThreshold = Math.min(((nSize + 1)*3/4f) - 1, nSize - 1);

        float iA;
        float iB;

        // A fractional position interpolates between its neighbours. For sorted [10, 20, 30, 40]
        // at 2.75, it gives 30 + 0.75 * (40 - 30) = 37.5. When both neighbours are equal, that
        // value is used directly.
        if(Math.floor(uqThreshold) != uqThreshold){
            iA = (float)values.get((int)Math.floor(uqThreshold));
            iB = (float)values.get((int)Math.ceil(uqThreshold));
            if(iA == iB){
                uqThreshold = iA;
            }else{
                uqThreshold = (uqThreshold - (float)Math.floor(uqThreshold) )*(iB-iA) + iA;
            }
        }else{
            uqThreshold = (float)values.get((int)uqThreshold);
        }

        return uqThreshold;
    }

    /**
     * Given a string and a string builder, this will return a cleanly formatted
     * U.S. telephone number
     *
     * @param phone
     * @param phonebuilder
     */
    public static String formatPhone(String phone, StringBuffer phonebuilder) {
        // Delegates with parentheses enabled, so a 10-character input comes back as "(123)
        // 456-7890".
        return formatPhone(phone, phonebuilder, false);
    }


    /**
     * This method will try to determine the postion of the seed string in the passed
     * string array.
     *
     * @param list
     * @param seed
     * @return -1 if not found, otherwise, 0 or above. The postion of the match
     */
    public static int findPosition(String[] list, String seed) {
        // Returns the index of the first entry equal to seed ignoring case. Empty or null seed,
        // null list and empty list all give -1, and entries must be non-null because each one is
        // dereferenced.
        if (TextUtils.isEmpty(seed)) {
            return -1;
        }

        if (list == null || list.length == 0) {
            return -1;
        }

        for (int i = 0; i < list.length; ++i) {
            if (list[i].equalsIgnoreCase(seed)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Maps a textual choice to a millisecond interval by its index in Constant.poke_intervals. For
     * example, the entry at index 5 yields 60 * 60 * 1000 = 3,600,000.
     */
    public static long getPokeIntervalFromPosition(String position) {
        int intv;

        if (TextUtils.isEmpty(position)) {
            intv = -1;
        } else {
            intv = Utilities.findPosition(Constant.poke_intervals, position);
        }

        // Index 3 has no case, so it, a missing position (-1) and any index above 12 all keep this
        // 15-minute default of 900,000 ms.
        long pokeInterval = 15 * 60 * 1000; // default to 15 mins
        switch (intv) {
            case 0:
                // Index 0 returns this fixed negative value rather than a duration, so callers
                // must not treat every result as a positive delay.
                pokeInterval = -111111111;
                break;
            case 1:
                pokeInterval = 5 * 60 * 1000;
                break;
            case 2:
                pokeInterval = 10 * 60 * 1000;
                break;
            case 4:
                pokeInterval = 30 * 60 * 1000;
                break;
            case 5:
                pokeInterval = 60 * 60 * 1000;
                break;
            case 6:
                pokeInterval = 2 * 60 * 60 * 1000;
                break;
            case 7:
                pokeInterval = 4 * 60 * 60 * 1000;
                break;
            case 8:
                pokeInterval = 6 * 60 * 60 * 1000;
                break;
            case 9:
                pokeInterval = 8 * 60 * 60 * 1000;
                break;
            case 10:
                pokeInterval = 10 * 60 * 60 * 1000;
                break;
            case 11:
                pokeInterval = 12 * 60 * 60 * 1000;
                break;
            case 12:
                pokeInterval = 24 * 60 * 60 * 1000;
        }

        return pokeInterval;
    }

    /**
     * Given a string and a string builder, this will return a cleanly formatted
     * U.S. telephone number
     *
     * @param phone
     * @param phonebuilder
     * @param dontAddParenthesis
     */
    public static String formatPhone(String phone, StringBuffer phonebuilder, boolean dontAddParenthesis) {

        // Only inputs of exactly 10 characters are reformatted. "1234567890" becomes "(123)
        // 456-7890", or "123-456-7890" when dontAddParenthesis is true. Characters are not checked
        // to be digits.
        if(phone != null && phone.length() > 0){

            //Just format a 10 digit number
            if(phone.length() == 10){

                // A caller-supplied buffer is appended to, not cleared, so any text already in it
                // becomes part of the returned string; without one, a new buffer is used.
                if(phonebuilder == null){
                    phonebuilder = new StringBuffer();
                }

                if (!dontAddParenthesis)
                    phonebuilder.append('(');

                phonebuilder.append(phone.substring(0, 3));

                if (!dontAddParenthesis) {
                    phonebuilder.append(')');
                    phonebuilder.append(' ');
                } else {
                    phonebuilder.append('-');
                }

                phonebuilder.append(phone.substring(3,6));
                phonebuilder.append('-');
                phonebuilder.append(phone.substring(6));
                phone = phonebuilder.toString();
            }else if (phonebuilder != null){
                phonebuilder.append(phone);
            }
        } else {
            phone = null;
        }

        return phone;
    }

    /**
     * This will reverse the string and add commas so that contiguous groups of 3
     * numbers are seperated by commas. Will operate against rounded whole
     * integers, not decimals or fractions.
     *
     * @param number The number that needs commas
     * @return
     */
    public static String addCommaToNumbers(int number) {

        // Builds the digits in reverse, inserting a comma after every third digit, then reverses
        // the result. 1234567 goes "765,432,1" and then "1,234,567".
        String src = String.valueOf(number);

        synchronized (sharedStringBuffer) {
            sharedStringBuffer.setLength(0);
            char c;

            int reverseCount = 1;
            for (int i = src.length() - 1; i >= 0; --i) {
                c = src.charAt(i);

                sharedStringBuffer.append(c);

                // No comma is added after the last digit or just before a minus sign. For -123456,
                // at the digit 1 the counter is 6, but the next character is '-', so the result is
                // "-123,456" rather than "-,123,456".
                if (reverseCount % 3 == 0 && i != 0 && src.charAt(i - 1) != '-')
                    sharedStringBuffer.append(',');

                ++reverseCount;
            }

            // The reverse and toString both happen while the lock is still held; the returned
            // String is a copy, so later reuse of the buffer does not change it.
            sharedStringBuffer.reverse();

            return sharedStringBuffer.toString();
        }
    }

    /**
     * Given a client version and a remote version, this will determine whether the client version is
     * 1. Newer -- then the version is ok, return true
     * 2. Older than the remote build -- in which case the version is not ok, return false;
     *
     * @param context
     * @param remote_version
     * @param exception
     * @return
     */
    public static boolean isValidVersion(Context context, String remote_version, Response.SocialScopeError exception) {
        // Returns false when the caller should treat the version as outdated and true otherwise.
        // An error with code 402 forces false. An empty remote version, a remote version equal to
        // the skipped one, or a remote version that is not newer all give true. The reminder logic
        // below decides the case where the remote version is newer.
        if (exception != null && exception.getCode() == 402) {
            return false;
        } else {
            if (!TextUtils.isEmpty(remote_version)) {
                CalbeVoApplication app = (CalbeVoApplication)context.getApplicationContext();
                String client_version = app.getCurrentVersion();

                //skipped this version update?
                String skip_version = app.getSocialScopePreferences().getString("PREFERENCE_VERSION_SKIPPED", null);
                // A skipped-version preference equal to the remote version suppresses the result
                // for that version only; any other remote version is still compared.
                if(remote_version.equals(skip_version)) {
                    return true;
                }

                // isNewerVersion returns true when the client version is empty, so a missing
                // current version always proceeds into the reminder checks.
                boolean newerVersion = isNewerVersion(client_version, remote_version);

                if(newerVersion) {
                    //Check whether the user asked to be reminded later
                    String remind_me_later = app.getSocialScopePreferences().getString("PREFERENCE_VERSION_REMIND_ME_LATER_AT", null);
                    if(TextUtils.isEmpty(remind_me_later)){
                        String notified_at = app.getSocialScopePreferences().getString("PREFERENCE_VERSION_AVAILABLE_NOTIFIED_AT", null);
                        if(!TextUtils.isEmpty(notified_at)){
                            //Another part of the application has already notified the user.
                            //Unless this is a different version, then lets do nothing...
                            String[] remindSplit = TextUtils.split(notified_at, "\\|");
                            // Both reminder preferences are stored as "millis|version", for
                            // example "1700000000000|2.3.1". Index 0 is parsed as a long and index
                            // 1 is the version, so a value without the separator throws here.
                            long alreadyNotifiedAt = Long.parseLong(remindSplit[0]);
                            String notifiedVerison = remindSplit[1];

                            // The shared Constant.time object is reset to now and read in
                            // milliseconds; this mutates that object for every other user of it.
                            Constant.time.setToNow();
                            long curr_time = Constant.time.toMillis(false);

                            // Within one hour of a notification for this same version, the check
                            // returns true. Otherwise the stored notification is cleared and the
                            // flow falls to false, so the next call with an older notification
                            // prompts again.
                            if(remote_version.equals(notifiedVerison) && (curr_time - alreadyNotifiedAt) < (1000 * 60 * 60)){
                                //Do nothing
                                return true;
                            }else{
                                app.getSocialScopePreferences().setString("PREFERENCE_VERSION_AVAILABLE_NOTIFIED_AT", null);
                            }
                        }
                        // With no remind-later preference set, a newer version yields false
                        // whether or not a stale notification was just cleared.
                        return false;
                    }else{
                        // The remind-later value uses the same "millis|version" layout as the
                        // notification preference above.
                        String[] remindSplit = TextUtils.split(remind_me_later, "\\|");
                        long reminded_at = Long.parseLong(remindSplit[0]);
                        String reminded_version = remindSplit[1];

                        Constant.time.setToNow();
                        long curr_time = Constant.time.toMillis(false);

                        //If the user requested to get reminded, it was not for this version
                        if(!remote_version.equals(reminded_version)){
                            // A reminder saved for a different version does not suppress the newer
                            // one.
                            return false;
                        }

                        // After more than two hours (7,200,000 ms) the reminder is cleared and the
                        // version is reported outdated. Within two hours, the method falls through
                        // to true.
                        if (remote_version.equals(reminded_version) && (curr_time - reminded_at) > 2 * (1000 * 60 * 60)) {
                            app.getSocialScopePreferences().setString("PREFERENCE_VERSION_REMIND_ME_LATER_AT", null);
                            return false;
                        }
                    }
                }
            }
        }

        return true;
    }

    /**
     * For NetworkType.twitter, a "_bigger" or "_normal" suffix before the extension is removed, so
     * "pic_normal.png" becomes "pic.png". For NetworkType.foursq, a URL that wholly matches
     * pFoursquareProfiles has the match replaced with "/userpix/". Other sources and null URLs
     * come back unchanged.
     */
    public static String getLargerAvatarURL(byte source, String url) {
        String picURL = url;

        if (picURL != null) {

            switch (source) {
                case NetworkType.twitter:
                    String URL = picURL;
                    // The check requires the suffix to sit directly before a final extension of
                    // word characters, so "pic_normal.png?x=1" is not rewritten.
                    if (URL.matches(".*?(_bigger|_normal)\\.(\\w)+$"))
                        picURL = URL.replaceFirst("(_bigger|_normal)(\\.\\w+)$", "$2");
                    break;
                case NetworkType.foursq:
                    // matches() tests the entire URL against the pattern, and replaceFirst then
                    // substitutes the first occurrence.
                    Matcher m = pFoursquareProfiles.matcher(picURL);
                    if (m.matches()) {
                        picURL = m.replaceFirst("/userpix/");
                    }
                    break;
                default:
                    // do nothing
            }
        }

        return picURL;
    }

    /**
     * Applies only the NetworkType.twitter suffix removal from getLargerAvatarURL; every other
     * source returns the URL unchanged.
     */
    public static String getProfileAvatarURL(byte source, String url) {
        String picURL = url;

        if (picURL != null) {
            switch (source) {
                case NetworkType.twitter:
                    String URL = picURL;
                    if (URL.matches(".*?(_bigger|_normal)\\.(\\w)+$"))
                        picURL = URL.replaceFirst("(_bigger|_normal)(\\.\\w+)$", "$2");
            }
        }

        return picURL;
    }

    /**
     * @return android id or null
     */
    public static String getAndroidId() {
        // Reads the secure ANDROID_ID setting through the application-wide context, so this works
        // without a caller-supplied Context.
        Context mContext = CalbeVoApplication.getContext();
        String deviceId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        return deviceId;
    }

    /**
     * @return device id or null
     */
    public static String getDeviceId() {
        Context context = CalbeVoApplication.getContext();
        // Uses the telephony service of the application context; the returned identifier can be
        // null, and getDeviceId's result feeds the session id built below.
        TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = mTelephonyMgr.getDeviceId();
        return deviceId;
    }

    /**
     * Returns a time drawn uniformly from pastTime up to the current time. With pastTime = 1,000
     * and now = 5,000, max is 4,000 and the result lies in [1,000, 5,000). A future pastTime makes
     * max negative, and the result then falls between now and pastTime.
     */
    public static long randomTimeSince(long pastTime) {
        Random rand = new Random();
        long max = System.currentTimeMillis() - pastTime;
        long delta = (long) (rand.nextDouble() * max);
        return pastTime + delta; // modifiedTime
    }

    /**
     * Generate a sessionId from the device id and the current time
     * @validFor - time in seconds for which request is valid
     */
    public static String generateTimeBasedSessionId(int validFor) {
        // The id is the MD5 hex of the device id followed by the current time rounded down to a
        // window of validFor seconds. Every call within the same window therefore returns the same
        // string. validFor must be positive, since zero makes the modulo throw.
        long nowTime = System.currentTimeMillis();
        // With validFor = 300, the window is 300,000 ms. A time of 1,000,123,456 rounds down to
        // 999,900,000, since 1,000,123,456 % 300,000 = 223,456.
        long roundedTime = nowTime - nowTime%(validFor*1000); //round down to a multiple
        StringBuilder sb = new StringBuilder();
        try {
            // When no device id is available, md5Encode returns "" and the id is just the rounded
            // time. A failure inside md5Encode is swallowed, with the same result.
            sb.append(md5Encode(getDeviceId()));
        }
        catch(Exception e){}
        sb.append(roundedTime);
        return sb.toString();
    }

    public static CharSequence generateDownloadUrl(Context context, String mySocialScopeLogin) {

        // Falls back to "UNKNOWN" so that the device placeholder is never replaced by null.
        String deviceid = getAndroidId();

        if(deviceid == null)
            deviceid = "UNKNOWN";

        String client_version = ((CalbeVoApplication)context.getApplicationContext()).getCurrentVersion();

        // TextUtils.replace substitutes each bracketed placeholder with the value at the same
        // array index. The "&amp;" separators are copied literally into the result.
        return TextUtils.replace("http://www.updates.example/update.php?curver=[CURRENT_VERSION_NUMBER]&amp;user=[SS_USERNAME]&amp;device=[DEVICE_ID]&amp;appid=[APPLICATION_ID]",
                new String[] { "[CURRENT_VERSION_NUMBER]", "[SS_USERNAME]", "[DEVICE_ID]", "[APPLICATION_ID]" },
                new String[] { client_version, mySocialScopeLogin, deviceid, "0" });
    }

    /**
     * Given a regular image url, format an appropriately-sized url
     *
     *
     * @param source
     * @return
     */
    public static CharSequence buildImageDownloadUri(String source) {
        // Uses the stream size, the branch that sizes images with Constant.resize_preview_height.
        return Utilities.buildImageDownloadUri(source, ResizeType.stream);
    }

    /**
     * Picks a target height from size. For non-https URLs, each NetworkType source then either
     * keeps the URL, rewrites its size fragment, or sends it through the resize service. An https
     * URL always goes through buildImageDownloadUri. An empty URL or one without a host is
     * returned as given.
     */
    public static CharSequence buildProfileImageDownloadUri(byte source, String url, ResizeType size) {
        CharSequence downloadUri = url;

        if (!TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);
            if (uri != null && !TextUtils.isEmpty(uri.getHost())) {
                // Only the exact lower-case "https" scheme takes this branch.
                if (TextUtils.equals(HTTPS, uri.getScheme())) {
                    downloadUri = buildImageDownloadUri(url, size);
                } else {
                    int profile_size;

                    // stream and gif fall into the default case and use the profile height.
                    switch(size) {
                        case profile:
                            profile_size = Constant.profile_height;
                            break;
                        case gallery:
                            profile_size = Constant.gallery_height;
                            break;
                        case full:
                            profile_size = Constant.resize_full_height;
                            break;
                        default:
                            profile_size = Constant.profile_height;
                    }

                    Matcher m;
                    // Sources not listed in the cases below, and any source with an unrecognised
                    // code, go through the generic resize service.
                    switch (source) {
                        case NetworkType.twitter:
                            // Only sizes larger than the profile height get the enlarged avatar
                            // sent through the resize service; smaller requests keep the original
                            // URL.
                            if (profile_size > Constant.profile_height)
                                downloadUri = buildImageDownloadUri(getLargerAvatarURL(source, url), size);
                            else
                                downloadUri = url;
                            break;
                        case NetworkType.facebook:
                            m = pFacebookProfiles.matcher(url);
                            // Heights below 70 select the square variant, 70 to 99 the normal
                            // variant, and 100 or more keep the URL as is.
                            if (m.matches()) {
                                if (profile_size < 70)
                                    downloadUri = m.replaceFirst("type=square");
                                else if (profile_size < 100)
                                    downloadUri = m.replaceFirst("type=normal");
                                else
                                    downloadUri = url;
                            } else {
                                downloadUri = url;
                            }
                            break;
                        case NetworkType.foursq:
                            // The thumbnail path is swapped for the full picture path only when a
                            // size larger than the profile height is requested.
                            if (profile_size > Constant.profile_height) {
                                m = pFoursquareProfiles.matcher(url);
                                if (m.matches()) {
                                    downloadUri = m.replaceFirst("/userpix/");
                                } else
                                    downloadUri = url;
                            } else {
                                downloadUri = url;
                            }
                            break;
                        case NetworkType.tumblr:
                            m = pTumblrProfiles.matcher(url);
                            // The trailing number of a wholly matching URL is replaced by a size
                            // bucket chosen from profile_size.
                            if (m.matches()) {
                                int size_field;
                                // For example, a profile_size of 300 gives 512, 120 gives 128, 80
                                // gives 96, and 70 or less gives 64.
                                if (profile_size > 250)
                                    size_field = 512;
                                else if (profile_size > 100)
                                    size_field = 128;
                                else if (profile_size > 70)
                                    size_field = 96;
                                else
                                    size_field = 64;
                                downloadUri = m.replaceFirst("/" + String.valueOf(size_field));
                            } else {
                                downloadUri = url;
                            }
                            break;
                        case NetworkType.instagram:
                            downloadUri = url;
                            break;
                        case NetworkType.reddit:
                            downloadUri = url;
                            break;
                        default:
                            downloadUri = buildImageDownloadUri(url, size);
                    }
                }
            }
        }

        return downloadUri;
    }

    /**
     * Builds a resize-service url for the given image url, or returns the
     * url unchanged when it should not be resized.
     *
     * @param url  the raw url to manipulate
     * @param size the kind of image being requested
     * @return String representing a "hopefully" working uri
     */
    public static CharSequence buildImageDownloadUri(String url, ResizeType size) {
        // Returns the original URL when it is empty, has no host, comes from a pSkip host over
        // plain http, or is a gif. It also returns the original for the full and stream cases that
        // pSkipLarge exempts. Every other URL becomes a resize-service request carrying a height
        // and the encoded original.
        CharSequence downloadUri = url;

        if (!TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);
            if (uri != null && !TextUtils.isEmpty(uri.getHost())) {
                // Only the host is tested, so the path and query never affect whether resizing is
                // skipped.
                Matcher m = pSkip.matcher(uri.getHost());

                // https URLs are resized even from skipped hosts, so that the image is fetched
                // through the service's http URL.
                if (!m.matches() || TextUtils.equals(HTTPS, uri.getScheme())) {
                    StringBuffer sb = new StringBuffer("http://" + Constant.ss_image_domain);

                    sb.append("/");

                    sb.append("?");

                    if(size == ResizeType.profile) {
                        sb.append("h=");
                        sb.append(Constant.profile_height);
                        sb.append("&t=t&");
                    } else if(size == ResizeType.gallery) {
                        sb.append("h=");
                        sb.append(Constant.gallery_height);
                        sb.append("&t=t&");
                    }else if(size == ResizeType.full) {

                        // When the full height constant is 1440 and a plain-http URL has a host
                        // matching pSkipLarge, resizing is skipped and the original URL is
                        // returned.
                        if(Constant.resize_full_height == 1440 && pSkipLarge.matcher(uri.getHost()).matches() && !TextUtils.equals(HTTPS, uri.getScheme())) {
                            return url;
                        }

                        sb.append("h=");
                        sb.append(Constant.resize_full_height);
                        sb.append('&');
                    }else if(size == ResizeType.gif) {
                        // Gifs are never resized; the original URL comes back even over https.
                        return url;
                    }else{ //stream - larger images

                        if(Constant.resize_preview_height == 1440 && pSkipLarge.matcher(uri.getHost()).matches() && !TextUtils.equals(HTTPS, uri.getScheme())) {
                            return url;
                        }

                        sb.append("h=");
                        sb.append(Constant.resize_preview_height);
                        sb.append('&');
                    }

                    sb.append("u=");
                    // The single-argument URLEncoder.encode uses the platform default charset and
                    // turns spaces into '+'. The whole original URL, including its query, is
                    // carried in the u parameter.
                    sb.append(URLEncoder.encode(url));

                    downloadUri = TextUtils.isEmpty(sb) ? url : sb.toString();
                }
            }
        }

        return downloadUri;
    }

    /**
     * Given a local and remote version number, this will work through the elements in the version and
     * return true when the remote version is newer than the local one (or when either is empty)
     *
     * @param local_version
     * @param remote_version
     * @return
     */
    public static boolean isNewerVersion(String local_version, String remote_version) {

        // Compares at most three dot-separated parts numerically, treating missing parts as "0",
        // so "1.2" against "1.2.1" returns true. An empty version on either side returns true, and
        // equal versions return false.
        boolean retval = true;

        if (!TextUtils.isEmpty(local_version) && !TextUtils.isEmpty(remote_version)) {
            String[] localSplit = TextUtils.split(local_version, "\\.");
            String[] remoteSplit = TextUtils.split(remote_version, "\\.");

            // Parts are first compared as strings and only parsed when they differ. "1.02" against
            // "1.2" parses 2 < 2, returns false, and stops at that part. A non-numeric part that
            // differs throws NumberFormatException.
            if (!localSplit[0].equals(remoteSplit[0])){
                retval = (Integer.parseInt(localSplit[0]) < Integer.parseInt(remoteSplit[0]));
            }else if(!versionPart(localSplit, 1).equals(versionPart(remoteSplit, 1))){
                retval = (Integer.parseInt(versionPart(localSplit, 1)) < Integer.parseInt(versionPart(remoteSplit, 1)));
            }else if(!versionPart(localSplit, 2).equals(versionPart(remoteSplit, 2))){
                retval = (Integer.parseInt(versionPart(localSplit, 2)) < Integer.parseInt(versionPart(remoteSplit, 2)));
            }else{
                //Same version
                retval = false;
            }
        }

        return retval;
    }

    /**
     * Supplies "0" for parts beyond the array so that shorter versions compare as if zero-padded.
     */
    private static String versionPart(String[] split, int index) {
        return index < split.length ? split[index] : "0";
    }

    /**
     * Selects the height used by the image URL builders: profile and gallery use their own
     * heights, full uses the full height, gif passes through unresized, and stream uses the
     * preview height.
     */
    public static enum ResizeType {
        stream, profile, full, gif, gallery
    }

    /**
     * A URL that fails to parse is returned unchanged. A parsed URL must have a host, since
     * getHost() is dereferenced. Only hosts containing the substring tested below are rewritten;
     * every other URL comes back as given.
     */
    public static String parseLargerImage(String url) {

        String returnVal = url;

        if(url != null){
            URI parsed = null;

            try {
                parsed = new URI(url);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }

            if(parsed != null){
                // On a safe_image.php path, the last query parameter named "url" wins. Its value
                // comes back decoded, and if no such parameter exists the original URL is kept.
                if(parsed.getHost().contains("facebook")){
                    if(parsed.getPath().contains("safe_image.php")){
                        // URLEncodedUtils.parse splits the query of the parsed URI into name/value
                        // pairs, decoding them with the given charset.
                        List<NameValuePair> parameters = URLEncodedUtils.parse(parsed, "utf8");

                        Iterator<NameValuePair> iter = parameters.iterator();

                        while(iter.hasNext()){
                            NameValuePair param = iter.next();
                            if(param.getName().equals("url")){
                                returnVal = param.getValue();
                            }
                        }
                    }else{
                        // Other paths look at the single character five from the end, the one
                        // before a four-character extension such as ".jpg". "…/abc_s.jpg" becomes
                        // "…/abc_n.jpg". The URL must be at least five characters long.
                        if(url.substring(url.length() - 5, url.length() - 4).equalsIgnoreCase("s")){
                            //Replace the s which brings back a small images
                            StringBuffer sb = new StringBuffer();
                            sb.append(url.substring(0, url.length() - 5));
                            sb.append("n");
                            sb.append(url.substring(url.length() - 4));

                            returnVal = sb.toString();
                        }
                    }
                }
            }
        }

        return returnVal;
    }

    /**
     * Given a File, this will determine the image orientation
     * and return it, or will return -1 if the orientation is unknown.
     *
     * @param context
     * @param file
     * @return
     */
    public static int getFileImageOrientation(Context context, String file) {

        // Stays -1 when the file cannot be read or when its EXIF orientation is a value not
        // handled below, such as a flip or transpose.
        int orientation = -1;

        try {
            ExifInterface exif = new ExifInterface(file);

            Log.d(Utilities.class.getSimpleName(), "getting orientation from file exif: " + file);

            // A missing orientation tag defaults to ORIENTATION_NORMAL, so files without EXIF
            // orientation report 0 degrees rather than -1.
            int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            // Only the three rotations and normal are mapped, to 90, 180, 270 and 0 degrees.
            switch (exifOrientation) {
                case ExifInterface.ORIENTATION_ROTATE_90: {
                    orientation = 90;
                    break;
                }
                case ExifInterface.ORIENTATION_ROTATE_180: {
                    orientation = 180;
                    break;
                }
                case ExifInterface.ORIENTATION_ROTATE_270: {
                    orientation = 270;
                    break;
                }
                case ExifInterface.ORIENTATION_NORMAL: {
                    orientation = 0;
                    break;
                }
            }
        } catch (Exception ex) {

        }

        return orientation;
    }

    /**
     * Given a content URI, this will determine the image orientation
     * and return it, or will return -1 if the orientation is unknown
     *
     * @param context
     * @param photoUri
     * @return
     */
    public static int getContentImageOrientation(Context context, Uri photoUri) {

        // Reads the orientation column for a content URI and returns it in degrees. When the
        // content resolver returns no cursor, it falls back to the URI's path as a file. Any
        // failure, or a result that is not exactly one row, gives -1.
        int orientation = -1;

        Cursor cursor = null;

        try {
            // Projects only the orientation column, so index 0 on the cursor is that column.
            cursor = context.getContentResolver().query(photoUri, new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);

            // A null cursor means the resolver could not query the URI, which can happen for file
            // URIs. In that case the path is read as a file's EXIF, provided the file exists and
            // is readable.
            if (cursor == null) {
                if (photoUri.getPath() == null)
                    return -1;
                File uriFile = new File(photoUri.getPath());
                if (!uriFile.exists() || !uriFile.canRead()) {
                    return -1; // give up
                }

                return getFileImageOrientation(context, uriFile.getAbsolutePath());
            } else if (cursor.getCount() != 1) {
                // Zero or several rows cannot name one orientation, so -1 is returned; the first
                // value is only logged for diagnosis.
                Log.d(Utilities.class.getSimpleName(), "cursor.getCount()=" + cursor.getCount());
                if (cursor.getCount() > 0) {
                    Log.d(Utilities.class.getSimpleName(), "cursor.getInt(0)=" + cursor.getInt(0));
                }
                return -1;
            }

            cursor.moveToFirst();

            orientation = cursor.getInt(0);
        }catch(Exception e){
            Log.d(Utilities.class.getSimpleName(), e.toString());
            Log.d(Utilities.class.getSimpleName(), e.getStackTrace().toString());
            return -1;
        } finally {
            // Runs on every exit, including the early returns above, so the cursor is always
            // closed once it was obtained.
            if (cursor != null)
                cursor.close();
        }

        return orientation;
    }

    /**
     * Returns the first IPv4 address found that is neither loopback, site-local (such as 10.x or
     * 192.168.x) nor link-local (169.254.x). A device with only private addresses therefore gets
     * null, as does one where the interface list fails.
     */
    public static String getLocalIPAddress() {
        try {

            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();

                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();

                    // IPv6 addresses are skipped by the Inet4Address check, whatever their scope.
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        // The first matching address is returned at once, so its position in
                        // interface order decides the choice when several qualify.
                        if(!inetAddress.isSiteLocalAddress() && !inetAddress.isLinkLocalAddress()){
                            return inetAddress.getHostAddress();
                        }
                    }
                }
            }
        } catch (SocketException e) {
        }

        return null;
    }

    /**
     * Decodes an image scaled down near the requested width and height and rotated upright by its
     * stored orientation. The decoder is run twice: once for bounds only and once for pixels. A
     * missing file is logged and returns null.
     */
    public static Bitmap ShrinkBitmap(Context context, Uri file, int width, int height){

        BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
        // Bounds-only decoding fills outWidth and outHeight without allocating pixels, so the
        // first decode reads the size cheaply.
        bmpFactoryOptions.inJustDecodeBounds = true;
        Bitmap bmp = null;

        try {
            // The orientation is read first because a 90 or 270 degree image has its stored width
            // and height swapped relative to the upright target.
            int orientation = getContentImageOrientation(context, file);

            Log.d(Utilities.class.getSimpleName(), "orientation is: " + orientation);
            bmp = decodeUriStream(context, file, bmpFactoryOptions);

            int actualHeight = 0;
            int actualWidth = 0;

            //Because we have to account for Orientation the height and width might be flipped
            if(orientation == 90 || orientation == 270){
                // For a 90-degree image stored as 3000 wide by 4000 high, the upright image is
                // 3000 tall by 4000 wide, so the ratios are taken against the swapped sizes.
                actualHeight = bmpFactoryOptions.outWidth;
                actualWidth = bmpFactoryOptions.outHeight;
            }else{
                actualHeight = bmpFactoryOptions.outHeight;
                actualWidth = bmpFactoryOptions.outWidth;
            }

            // Each ratio is the ceiling of actual over requested size. For 4000x3000 into 800x600,
            // both ratios are 5, and the larger ratio becomes inSampleSize so that both dimensions
            // end up within the target.
            int heightRatio = (int)Math.ceil(actualHeight/(float)height);
            int widthRatio = (int)Math.ceil(actualWidth/(float)width);
            // When both ratios are 1 or less, the image already fits and inSampleSize stays at its
            // default.
            if(heightRatio > 1 || widthRatio > 1){
                if(heightRatio > widthRatio){
                    bmpFactoryOptions.inSampleSize = heightRatio;
                }else{
                    bmpFactoryOptions.inSampleSize = widthRatio;
                }
            }


            // The second decode reuses the options with bounds-only switched off, so it applies
            // the sample size and returns real pixels.
            bmpFactoryOptions.inJustDecodeBounds = false;
            bmp = decodeUriStream(context, file, bmpFactoryOptions);

            // Only positive orientations are rotated; 0 and the unknown value -1 keep the decoded
            // bitmap as it is.
            if(orientation > 0){
                Matrix matrix = new Matrix();

                matrix.postRotate(orientation);

                bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);

            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return bmp;
    }

    /**
     * Opens a new stream for every decode, because the first decode consumes the stream. It closes
     * the stream in finally, ignoring close errors, and a failed open throws
     * FileNotFoundException.
     */
    private static Bitmap decodeUriStream(Context context, Uri file, BitmapFactory.Options options) throws FileNotFoundException {
        // openInputStream throws for missing content, which propagates to the caller rather than
        // yielding a null stream.
        InputStream in = context.getContentResolver().openInputStream(file);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            if (in != null) {
                try { in.close(); } catch (IOException e) {}
            }
        }
    }

    /**
     * Reuses the caller's matrix after resetting it, or creates one when null is passed. It sets a
     * uniform scale that makes the source cover the whole target, cropping the longer side. Zero
     * or negative source sizes leave the identity matrix.
     */
    public static Matrix getFillScalingMatrix(Matrix matrix, int s_width, int s_height, int t_width, int t_height) {

        if (matrix == null)
            matrix = new Matrix();
        else
            matrix.reset();
        float scaleX = 1f, scaleY = 1f, scaleXY;
        RectF src = new RectF(0,0, s_width, s_height);
        RectF dst = new RectF(0,0, t_width, t_height);

        // The guard avoids dividing by zero; with a zero source dimension, no scale is applied.
        if(s_width > 0 && s_height > 0){
            scaleX = t_width / (float) s_width;
            scaleY = t_height / (float) s_height;

            Log.d(Utilities.class.getSimpleName(), "scaleX: " + scaleX + ", scaleY: " + scaleY);

            // The larger factor wins, so the target is filled. For source 100x50 into target
            // 200x200, scaleX is 2 and scaleY is 4; 4 is used, producing 400x200, which covers
            // 200x200.
            if(scaleX > scaleY){
                scaleXY = scaleX;
            }else{
                scaleXY = scaleY;
            }

            matrix.postScale(scaleXY, scaleXY);
        }

        return matrix;
    }

    /**
     * Hashes the UTF-8 bytes with MD5 and returns 32 lower-case hex digits. A null input returns
     * "" rather than a hash.
     */
    public static String md5Encode(String arg) throws UnsupportedEncodingException, NoSuchAlgorithmException
    {
        if(arg == null)
            return "";
        byte[] defaultBytes = arg.getBytes("UTF8");
        MessageDigest algorithm = MessageDigest.getInstance("MD5");
        algorithm.update(defaultBytes);
        byte messageDigest[] = algorithm.digest();

        // Copy messageDigest to hexString
        StringBuffer result = new StringBuffer();
        for(int i=0; i<messageDigest.length; i++)
        {
            // & binds tighter than |, so each byte is masked to 0–255 and then ORed with
            // 0xFFFFFF00 to force eight hex digits. Byte 0x0A gives "ffffff0a", whose substring
            // from index 6 is "0a", keeping the leading zero.
            result.append( Integer.toHexString(0xFF & messageDigest[i]|0xFFFFFF00).substring(6) );
        }
        return result.toString();
    }

    /**
     * Accepts strings made only of letters, digits, underscore, '+', '/' and '-'. Because the
     * pattern uses *, an empty string is valid, while a null argument throws from the matcher.
     */
    public static boolean isValidCursor(String str){
        boolean isValid = false;
        // The pattern is compiled again on every call, since it is held in a local variable and
        // not a static field.
        String expression = "^[a-z_A-Z0-9\\+\\/\\-]*$";
        CharSequence inputStr = str;
        Pattern pattern = Pattern.compile(expression);
        Matcher matcher = pattern.matcher(inputStr);
        if(matcher.matches()){
            isValid = true;
        }
        return isValid;
    }
}
