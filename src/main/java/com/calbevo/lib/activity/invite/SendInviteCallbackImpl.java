package com.calbevo.lib.activity.invite;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;

import com.calbevo.lib.Constant;
import com.calbevo.lib.activity.async.SendInviteTask;
import com.calbevo.lib.util.NotificationUtilities;
import com.calbevo.lib.web.request.Response;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

/**
 * Callback implementation so that the SendInviteTask can perform different actions 
 * upon completion.
 */
public class SendInviteCallbackImpl extends SendInviteTask.SendInviteCallback 
{
	/** The Constant verbose_log. */
	private final static boolean verbose_log = false;
	  
    /** The Constant TAG. */
	public static final String TAG = InviteListActivity.class.getSimpleName();
	
	/** The recp. */
	private InviteRecipient recp = null;
	
	/** The context. */
	private Reference<Context> context = null;
	/** The recp_name. */
	private String recp_name        = null;
	
	/**
	 * The Constructor.
	 *
	 * @param _context the context
	 * @param _recp the recp
	 * @param _name the name
	 */
	public SendInviteCallbackImpl(Context _context, InviteRecipient _recp, String _name)
	{
		// The weak reference lets the context be collected while the invite task is still pending.
		context = new WeakReference<Context>(_context);
		recp = _recp;
		recp_name = _name;
	}
	
	/* (non-Javadoc)
     * @see com.calbevo.lib.activity.async.SendInviteTask.SendInviteCallback#execute(java.lang.Boolean, int, com.calbevo.lib.web.request.Response.SocialScopeError)
     */
    @Override
    public void execute(Boolean success, int invite_count, Response.SocialScopeError error) 
    {
    	CharSequence message = null;
    	
         // Only an error produces a message; success sets none, so no dialog appears.
         if( error != null )
         {
        	 message = error.getMessage();
         }
         else if(success)
         {
         }
         
         if(Constant.DEBUG_MODE)
         {
             // The message is logged only in debug mode.
             Log.d(TAG, "display message: " + message);
         }
         if(message != null)
         {
             // context.get() returns null once the context has been collected.
             Dialog d = NotificationUtilities.createOkDialog(context.get(), message, null);
             d.show();
         }
    }
}
