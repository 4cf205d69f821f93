/*
 * Identifies one user in a status update by an integer network code and a user id. Equality with
 * another instance or with a NetworkAccount compares both values, which lets a status update's add
 * methods skip duplicates. The JSON form uses the keys "net" and "usr", and the XML form is a
 * single user element carrying id and network attributes.
 */
package com.calbevo.lib.vo.post;

import android.text.TextUtils;

import com.calbevo.lib.enumerations.NetworkType;
import com.calbevo.lib.interfaces.XmlGenerator;
import com.calbevo.lib.util.SocialScopePreferences;
import com.calbevo.lib.vo.NetworkAccount;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

/**
 * Value object class for user. This class holds the network and user ID of
 * a user taking part in a status update.
 */
public class UpdateStatusUser implements XmlGenerator, Serializable
{

    /**
     * Generated serial version ID.
     */
    private static final long serialVersionUID = -2358489001107708157L;

    protected UpdateStatusUser() {}

    public UpdateStatusUser(int _network, String _uid)
    {
        this.network = _network;
        this.user = _uid;
    }

    /**
     * Copies the account's user id and network; a null account throws when its getters are called.
     */
    public UpdateStatusUser(NetworkAccount act)
    {
        setUser(act.getUserId());
        setNetwork(act.getNetwork());
    }

    /**
     * Network indicator.
     */
    private int network = -1;

    /**
     * User ID
     */
    private String user = null;

    /**
     * Clone me
     */
    @Override
    public UpdateStatusUser clone()
    {
        // Copies through the two-argument constructor, so the new instance shares the same user id
        // string reference.
        UpdateStatusUser b = new UpdateStatusUser(this.network, this.user);
        return b;
    }

    /**
     * Get network indicator.
     * 
     * @return network indicator
     */
    public int getNetwork()
    {
        return network;
    }

    /**
     * Set network indicator.
     * 
     * @param network
     */
    public void setNetwork(int network)
    {
        this.network = network;
    }

    /**
     * Set user ID.
     * 
     * @param _id
     */
    public void setUser(String _id)
    {
        user = _id;
    }

    /**
     * Get user ID.
     * 
     * @return
     */
    public String getUser()
    {
        return user;
    }

    public NetworkType getNetworkType()
    {
        // Resolves the integer code to a NetworkType through the shared preferences singleton.
        return SocialScopePreferences.getInstance().getNetwork(network);
    }

    /**
     * Print class members as string.
     */
    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append(network);
        sb.append("_");
        sb.append(user);
        return sb.toString();
    }

    @Override
    public boolean equals(Object obj)
    {
        // Matches either another UpdateStatusUser or a NetworkAccount on network code and user id;
        // an object of any other type is never equal.
        if (obj instanceof UpdateStatusUser)
        {
            if ((network == ((UpdateStatusUser) obj).getNetwork())
                && (user.equals(((UpdateStatusUser) obj).getUser())))
            {
                return true;
            }
        }
        else
            if (obj instanceof NetworkAccount)
            {
                if ((network == ((NetworkAccount) obj).getNetwork())
                    && (user.equals(((NetworkAccount) obj).getUserId())))
                {
                    return true;
                }
            }
        return false;
    }

    @Override
    public int hashCode()
    {
        // Combines both values: network 2 with user "a" gives 31 * 2 + 97 = 159, and a null user
        // contributes 0.
        return 31 * network + (user == null ? 0 : user.hashCode());
    }

    public JSONObject getJsonObject() throws JSONException
    {
        return getJsonObject(this);
    }

    public static JSONObject getJsonObject(UpdateStatusUser user) throws JSONException
    {
        JSONObject obj = new JSONObject();
        // Network is written every time, so an unset one is stored as -1; the user id is written
        // only when non-empty.
        obj.put("net", user.network);
        if (!TextUtils.isEmpty(user.user))
        {
            obj.put("usr", user.user);
        }
        return obj;
    }

    public static UpdateStatusUser getUpdateStatusUser(JSONObject obj) throws JSONException
    {
        if (obj == null) return null;
        UpdateStatusUser user = new UpdateStatusUser();
        if (!obj.isNull("net"))
        {
            // Narrowed to a byte after reading, so only codes from -128 to 127 come back
            // unchanged. Missing keys leave network at -1 and user null.
            user.network = (byte) obj.getInt("net");
        }
        if (!obj.isNull("usr"))
        {
            user.user = obj.getString("usr");
        }
        return user;
    }

    @Override
    public void writeXML(XmlSerializer serializer)
    {
        if (serializer == null)
        {
            throw new NullPointerException("Null XmlSerializer object");
        }

        try
        {
            // Writes an empty user element with two attributes; network 2 and user "a", for
            // example, give id "a" and network "2".
            serializer.startTag("", "user");
            serializer.attribute(null, "id", getUser());
            serializer.attribute(null, "network", String.valueOf(getNetwork()));
            serializer.endTag("", "user");
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }
}
