/*
 * Carries out a quick action chosen for one UpdateRecord, using a weakly held Context. Favoriting
 * and liking pick the undo or do call from the record's current flag. On success their callback
 * flips the flag locally and writes the record to the Items provider. On an error or failure it
 * shows an OK dialog instead. Reposting only reports failures, sharing passes no callback, and
 * commenting opens DetailViewActivity with the record. Any other command does nothing.
 */
package com.calbevo.lib.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

import com.calbevo.lib.R;
import com.calbevo.lib.activity.detail.DetailViewActivity;
import com.calbevo.lib.enumerations.CommandType;
import com.calbevo.lib.store.DataStoreDefinition;
import com.calbevo.lib.store.DataStoreProvider;
import com.calbevo.lib.util.NotificationUtilities;
import com.calbevo.lib.util.updates.UpdateFunctionsUtilities;
import com.calbevo.lib.vo.item.UpdateRecord;
import com.calbevo.lib.web.request.Response;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public class QuickActionListener implements UpdateFunctionsUtilities.QuickActionListenerCallback {
	
	/**
	 * The record is changed by the favorite and like callbacks after the server call succeeds.
	 */
	UpdateRecord record = null;
	/**
	 * A weak reference lets the context be collected while requests are pending, after which get()
	 * returns null.
	 */
	protected Reference<Context> context = null;
	
	public QuickActionListener(UpdateRecord _record, Context _context) {
		this.record = _record;
		context = new WeakReference<Context>(_context);
	}

	@Override
	public void selected(CommandType type) {
		switch (type) {
			case FAVORITING:
				UpdateFunctionsUtilities.UpdateFunctionsCallback callback = new UpdateFunctionsUtilities.UpdateFunctionsCallback() {
					@Override
					public void execute(Boolean success, Response.SocialScopeError error) {

						Dialog d = null;

						// An error takes precedence over the success flag. A failure without an
						// error shows a generic message.
						if (error != null) {
							d = NotificationUtilities.createOkDialog(context.get(), error.getMessage(), null);
						} else if (!success) {
							d = NotificationUtilities.createOkDialog(context.get(), R.string.error_general, null);
						} else if (success) {
							// The flag flips only after the server confirms the change. For
							// example, favorite true leads to unFavoriteUpdate, and on success the
							// flag becomes false.
							record.setFavorite(!record.isFavorite());
							try {
								// The new flag is written to the Items provider. A failed write is
								// printed, and the local flag stays flipped.
								DataStoreProvider.update(context.get(),
										DataStoreDefinition.Items.CONTENT_URI, record);
							} catch (Exception ex) {
								ex.printStackTrace();
							}

						}

						if (d != null)
							d.show();
					}
				};
				// The current flag decides the request: an already favorited record is
				// unfavorited.
				if (record.isFavorite())
					UpdateFunctionsUtilities.unFavoriteUpdate(context.get(), record, callback);
				else 
					UpdateFunctionsUtilities.favoriteUpdate(context.get(), record, callback);				
				
				break;
			case LIKING:
				UpdateFunctionsUtilities.UpdateFunctionsCallback callbacklike = new UpdateFunctionsUtilities.UpdateFunctionsCallback() {
					@Override
					public void execute(Boolean success, Response.SocialScopeError error) {

						Dialog d = null;

						if (error != null) {
							d = NotificationUtilities.createOkDialog(context.get(), error.getMessage(), null);
						} else if (!success) {
							d = NotificationUtilities.createOkDialog(context.get(), R.string.error_general, null);
						} else if (success) {
							record.setLiked(!record.isLiked());
							try {
								DataStoreProvider.update(context.get(),
										DataStoreDefinition.Items.CONTENT_URI, record);
							} catch (Exception ex) {
								ex.printStackTrace();
							}

						}

						if (d != null)
							d.show();
					}
				};
				// An already liked record is unliked. Otherwise it is liked.
				if (record.isLiked())
					UpdateFunctionsUtilities.unLikeUpdate(context.get(), record, callbacklike);
				else 
					UpdateFunctionsUtilities.likeUpdate(context.get(), record, callbacklike);				
				
				
				break;
			case SHARING:
				// No callback is passed, so no result is reported here.
				UpdateFunctionsUtilities.shareUpdate(context.get(), record);
				break;
			case REPOSTING:
				UpdateFunctionsUtilities.UpdateFunctionsCallback callbackrepost = new UpdateFunctionsUtilities.UpdateFunctionsCallback() {
					@Override
					public void execute(Boolean success, Response.SocialScopeError error) {

						Dialog d = null;

						// On success nothing changes locally and no dialog appears.
						if (error != null) {
							d = NotificationUtilities.createOkDialog(context.get(), error.getMessage(), null);
						} else if (!success) {
							d = NotificationUtilities.createOkDialog(context.get(), R.string.error_general, null);
						}
						if (d != null)
							d.show();
					}
				};
				UpdateFunctionsUtilities.forwardUpdate(context.get(), record, callbackrepost);
				
				break;
			case COMMENTING:
				// Launch detail view activity
				Intent intent = new Intent(context.get(), DetailViewActivity.class);
				// NEW_TASK is needed because the context may not be an Activity, and starting an
				// activity from another kind of context requires it.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("com.socialscope.detail.record", record);
				context.get().startActivity(intent);
				
				break;
			default:
				break;
		}
	}

}
