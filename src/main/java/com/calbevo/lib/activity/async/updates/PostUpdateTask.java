/*
 * Sends queued status updates from the local outbox to the server on a background thread, one row
 * at a time. A static, lock-guarded processing flag lets only one drain run at once across all
 * instances, and isRunning exposes it. Each ready row becomes an UpdateStatus; a photo is uploaded
 * if needed, link posts wait for short URLs, and the update is posted to the checkin, photo or
 * status endpoint. Fully sent rows are deleted together at the end, while failed rows are written
 * back with an error status and raised as notifications. Losing credentials at any check ends the
 * run early.
 */
package com.calbevo.lib.activity.async.updates;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.calbevo.lib.CalbeVoApplication;
import com.calbevo.lib.Constant;
import com.calbevo.lib.R;
import com.calbevo.lib.activity.async.AutoCompleteManageTask;
import com.calbevo.lib.enumerations.NetworkType;
import com.calbevo.lib.exception.CredentialsException;
import com.calbevo.lib.services.PokeService;
import com.calbevo.lib.store.DataStoreDefinition.UpdateOutbox;
import com.calbevo.lib.util.SSAmazonS3;
import com.calbevo.lib.util.SSNotificationManager;
import com.calbevo.lib.util.SocialScopePreferences;
import com.calbevo.lib.vo.AutoCompleteObject;
import com.calbevo.lib.vo.NetworkAccount;
import com.calbevo.lib.vo.StatusVO;
import com.calbevo.lib.vo.item.SourceApplication;
import com.calbevo.lib.vo.item.UpdateRecord;
import com.calbevo.lib.vo.post.UpdateStatus;
import com.calbevo.lib.vo.post.UpdateStatus.UploadPhoto;
import com.calbevo.lib.vo.post.UpdateStatusUser;
import com.calbevo.lib.web.ConnectionManager;
import com.calbevo.lib.web.request.Arg;
import com.calbevo.lib.web.request.Request;
import com.calbevo.lib.web.request.RequestURI;
import com.calbevo.lib.web.request.Response;
import com.calbevo.lib.web.request.Response.SocialScopeError;

import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

public class PostUpdateTask extends AsyncTask<Void, Void, Void> {
	
	public static final int TWITPIC_LINK_COUNT = 28;
	/**
	 * Polling budget for short URLs: 60 tries with a 2000 ms sleep each is at most about 120
	 * seconds per link update.
	 */
	public static final int ATTACH_TRY_COUNT = 60;
	private static final String TAG = PostUpdateTask.class.getSimpleName();
	private static final boolean verbose_log = true;
	/**
	 * Reused both for account lists and for SQL selections, so each use first resets it with
	 * setLength(0).
	 */
	private StringBuffer buffer = new StringBuffer();
	/**
	 * Weak so the task does not keep the context alive; each use checks that get() still returns
	 * it.
	 */
	private Reference<Context> context = null;
	private static final Object lock = new Object();
	/**
	 * Static, so it is shared by every instance; true while a drain is underway.
	 */
	private static boolean processing = false;
	
	/**
	 * Constructor
	 * @param _context
	 */
	public PostUpdateTask(Context _context) {
		super();
		this.context = new WeakReference<Context>(_context);
	}

	public static boolean isRunning() {
		synchronized (lock) {
			return (processing ? true : false);
		}
	}
	
	/**
	 * Uploads the photo for this update status
	 * @param uri photo location, a String or a Uri
	 * @throws Exception
	 */
	protected UploadPhoto attachPhoto(Object uri) throws Exception {
		// Returns null when the context is gone. A String must be non-empty and a Uri is passed on
		// as its string form; any other type, including null, throws.
		UpdateStatus.UploadPhoto photo = null;
		if(context != null && context.get() != null) {
			if (uri instanceof String) {
				String url = (String) uri;
				if (TextUtils.isEmpty(url)) {
					throw new Exception("Photo url was not specified.");
				}

				photo = SSAmazonS3.getInstance().uploadPhoto(context.get(), url);
			}  else if (uri instanceof Uri) {
				Uri photo_uri = (Uri) uri;
				photo =  SSAmazonS3.getInstance().uploadPhoto(context.get(), photo_uri.toString());
			} else {
				throw new Exception("Parameter type not support. Please send feedback to support team!");
			}
		}

		return photo;
	}


	/**
	 * The flag is claimed under the lock, so a second run started meanwhile returns at once. Each
	 * early return after that clears processing so later runs are not blocked.
	 */
	@Override
	protected Void doInBackground(Void... params) {
		if(context != null && context.get() != null) {
			synchronized (lock) {
				if (processing) {
					if (Constant.DEBUG_MODE || verbose_log) {
					}
					Log.d(TAG,"sendUpdate:contact is already running.");
					return null;
				} else {
					processing = true;
				}
			}

			SocialScopeError error = null;
			Request request = null;
			Response response = null;
			List<Integer> remove_updates = new ArrayList<Integer>();
			Hashtable<Integer, CharSequence> error_updates = new Hashtable<Integer, CharSequence>();
			UpdateStatus status = null;
			boolean trigger_update = false;
			SocialScopePreferences socialScopePreferences;
			if(context == null) {
				processing = false;
				return null;
			}
			Context localContext = context.get();
			if(localContext == null) {
				processing = false;
				return null;
			}
			// Get all the records to be posted
			Cursor c = localContext.getContentResolver().query(UpdateOutbox.CONTENT_URI, null, UpdateOutbox.WHERE_READY_SEND, null, null);
			// Only rows matching WHERE_READY_SEND are read; an empty or null cursor goes to the
			// final else branch.
			if(c != null && c.getCount() > 0) { 	// There are Updates to be posted
				CalbeVoApplication ss = (CalbeVoApplication) localContext.getApplicationContext();
				if (ss == null) {
					processing = false;
					return null;
				}

				ContentValues cv = null;

				if (c != null && c.isBeforeFirst()) {
					while (c.moveToNext()) {
						try {
							// Convert to UpdateStatus
							status = UpdateOutbox.getUpdateStatus(c);

							// Attach Photo
							socialScopePreferences = SocialScopePreferences.getInstance();
							// If credentials are gone, the cursor is closed and the remaining rows
							// are left untouched, with no deletes or error write-backs.
							if (socialScopePreferences.hasCredentials()) {

								Log.d(TAG, "updatetstatus I am sending a message to the server 1");

								if (status.getType() == UpdateStatus.Type.photo) {
									// A photo is uploaded only when none is attached yet; a null
									// upload result becomes an exception, so the catch below
									// records the row as failed.
									if ((status.getPhotos() == null || status.getPhotos().isEmpty())) {
										UploadPhoto photo = attachPhoto(status.getPhotoUri());
										if(photo == null) {
											throw new Exception("Photo attachment is missing. Please retry.");
										}
										status.addPhoto(photo);
									}
								} else if(status.getType() == UpdateStatus.Type.link) {
									// Checks the short URLs up to ATTACH_TRY_COUNT times, sleeping
									// between checks, and posts anyway once the tries run out; an
									// interrupted sleep is ignored.
									if ((status.getShortUrls() == null || status.getShortUrls().isEmpty())) {
										// Wait for the short urls to be filled in
										for(int i = 0; i < ATTACH_TRY_COUNT; i++) {
											if ((status.getShortUrls() == null || status.getShortUrls().isEmpty())) {

												try {
													Thread.sleep(2000);
												} catch(Exception e) {}
											} else {
												break;
											}
										}
									}
								}

								Log.d(TAG, "updatetstatus I am sending a message to the server 5");
								if (!TextUtils.isEmpty(status.getMessage())) {
									// The message text is passed to a separate
									// AutoCompleteManageTask, started before the post.
									new AutoCompleteManageTask(localContext,status.getMessage()).execute(new AutoCompleteObject[0]);
								}

								// Add to content 
								Arg[] content = {
										new Arg("update_status", status),
								};

								// Execute
								if (status.getType() == UpdateStatus.Type.checkin) {
									request = Request.post(localContext, RequestURI.ADD_CHECKIN, content, null, null, null, null);
									response = request.execute(ss.getConnection());
								} else if (status.getType() == UpdateStatus.Type.photo) {
									request = Request.post(localContext, RequestURI.POST_PHOTO, content, null, null, null, null);
									// Photo posts use a newly created connection manager instead
									// of the application's shared connection used for the other
									// types.
									response = request.execute(ConnectionManager.createNewConnectionManager(ss, 300000));
								} else {
									request = Request.post(localContext, RequestURI.UPDATE_STATUS, content, null, null, null, null);
									response = request.execute(ss.getConnection());
								}

								// Check for error
								error = response.getException();

								//The post was successful so lets remove it from the database
								if (error == null && response.getCode() == Response.CREATED) {
									trigger_update = true;
									remove_updates.add(status.getId());

								} else if(error == null && response.getContent("com.calbevo.lib.web.request.KEY_RESPONSE_COUNT") != null) {
									//This is an array of the updates. Lets go through each one and check which one was successful
									if(response.getContent("com.calbevo.lib.web.request.KEY_PAYLOAD") != null) {
										@SuppressWarnings("unchecked")
										List<UpdateRecord> payload = (List<UpdateRecord>) response.getContent("com.calbevo.lib.web.request.KEY_PAYLOAD");
										List<UpdateStatusUser> sucAct = new ArrayList<UpdateStatusUser>();
										for(UpdateRecord rec: payload) {
											if(rec.getSourceApplication() != null && !rec.getSourceApplication().isEmpty()) {
												SourceApplication srcapp = (SourceApplication) rec.getSourceApplication().get(0);
												if(srcapp != null) {
													NetworkAccount act = SocialScopePreferences.getInstance().getUserProfile().getAccount(srcapp.getNetwork(), srcapp.getUid());
													if(act != null) {
														for(UpdateStatusUser susr: status.getAccounts()) {
															if(susr.equals(act)) {
																sucAct.add(susr);
																break;
															}
														}
													}
												}
											}
										}
										//This should now contain the complete list of succesful updates
										status.getAccounts().removeAll(sucAct);
									}
									// With no accounts left every target succeeded, so the row is
									// deleted like a CREATED one, but no sync is triggered.
									if(status.getAccounts() == null || status.getAccounts().isEmpty()) {
										//The update was completed.
										remove_updates.add(status.getId());
									} else {
										//Some accounts failed, so list them in the error message.
										String msg = localContext.getString(R.string.error_posting);
										// Joins the failed accounts' network names with ", ", as
										// in "X, Y", and substitutes the result for [ACCOUNTS] in
										// the error_posting text.
										buffer.setLength(0);
										for(UpdateStatusUser act: status.getAccounts()) {
											if(!TextUtils.isEmpty(buffer)) {
												buffer.append(", ");
											}
											NetworkType net = act.getNetworkType();
											buffer.append(net.getName());
										}
										if(!TextUtils.isEmpty(buffer)) {
											error = new SocialScopeError(1, TextUtils.replace(msg, new String[] {"[ACCOUNTS]"}, new String[] {buffer.toString()}));
										}
										// Status 2 marks a partial failure; the write-back below
										// keeps it instead of overwriting it with 1.
										status.setStatus(2);
										status.setError(error.getMessageAsString());
									}
								} else if(error == null ) {
									//There was an HTTP error so set the message.
									error = new SocialScopeError(1,
											localContext.getString(R.string.network_error_feedback));
								}

							} else {
								c.close();
								processing = false;
								return null;
							}
						} catch (CredentialsException ce) {
							error = new SocialScopeError(400, localContext.getString(R.string.error_400));
						} catch (Exception e) {
							error = new SocialScopeError(-1, e.getMessage());
						}

						// Check for error
						if (error != null && status != null) {
							CharSequence error_msg = TextUtils.isEmpty(error.getMessage())
									? localContext.getString(R.string.error_network_connection)
									: error.getMessage();
							error_updates.put(status.getId(), error_msg);
							buffer.setLength(0);
							buffer.append("_id");
							buffer.append('=');
							buffer.append('\'');
							buffer.append(status.getId());
							buffer.append('\'');
							socialScopePreferences = SocialScopePreferences.getInstance();
							if (socialScopePreferences.hasCredentials()) {
								if (status.getStatus() != 2) {
									status.setStatus(1);
								}
								try {
									cv = UpdateOutbox.getContentValues(status);
								} catch (IOException ie) {
									cv = null;
								}
								int count = localContext.getContentResolver().update(UpdateOutbox.CONTENT_URI, cv, buffer.toString(), null);
								Log.d(TAG, "updatetstatus update count : " + count);
							} else {
								c.close();
								processing = false;
								return null;
							}
						}
						// Reset
						error = null;
						request = null;
						response = null;
						cv = null;
						status = null;
					}
				}
				
				// End
				if(c != null) {
					c.close();
					c = null;
				}
				socialScopePreferences = SocialScopePreferences.getInstance();
				if (socialScopePreferences.hasCredentials()) {

					//Delete the values that were completed successfuly.
					if(!remove_updates.isEmpty()) {
						// Builds one selection for all finished rows; ids 3 and 7 give _id IN
						// ('3','7').
						buffer.setLength(0);
						buffer.append("_id");
						buffer.append(" IN (");
						for (int i = 0; i < remove_updates.size(); i++) {
							if(i > 0) {
								buffer.append(',');
							}
							buffer.append('\'');
							buffer.append(remove_updates.get(i));
							buffer.append('\'');
						}
						buffer.append(')');
						int count = localContext.getContentResolver().delete(UpdateOutbox.CONTENT_URI, buffer.toString(), null);
						Log.d(TAG, "updatetstatus delete count : " + count);

					}

				} else {
					processing = false;
					return null;
				}
				//Trigger the sync.
				socialScopePreferences = SocialScopePreferences.getInstance();
				if (socialScopePreferences.hasCredentials()) {
					// Broadcasts to PokeAlarmReceiver only if at least one row got a CREATED
					// response.
					if(trigger_update) {
						Intent intent = new Intent(localContext,
								PokeService.PokeAlarmReceiver.class);
						context.get().sendBroadcast(intent);
					}
				} else {
					processing = false;
					return null;
				}

				socialScopePreferences = SocialScopePreferences.getInstance();
				if (socialScopePreferences.hasCredentials()) {
					//Process and add to notifications for error messages
					if (!error_updates.isEmpty()) {
						// Raises one notification per failed id, built from the id and its stored
						// message, rechecking credentials before each.
						Set<Integer> ids = error_updates.keySet();
						 String msg = null;
						 StatusVO stat = null;
						 for (int id : ids) {
							 if (SocialScopePreferences.getInstance().hasCredentials()) {
								 msg = error_updates.get(id).toString();
								 stat = new StatusVO(String.valueOf(id),msg, 4);
								 SSNotificationManager.getInstance().processStatusVO(stat);
							 } else {
								 processing = false;
								 return null;
							 }
						 }
					}

				} else {
					processing = false;
					return null; 
				}
			} else {
				// Nothing to send: the flag is cleared and the cursor, if any, closed.
				processing = false;
				// End
				if(c != null) {
					c.close();
					c = null;
				}
			}

			// Normal completion clears the flag under the lock so isRunning and later runs see the
			// drain as finished.
			synchronized (lock) {
				processing = false;
			}
		}

		return null;
	}

	/**
	 * Nothing happens on the UI thread after a run; results surface only through the outbox rows,
	 * the sync broadcast and notifications.
	 */
	@Override
	protected void onPostExecute(Void error) {
	}
}
