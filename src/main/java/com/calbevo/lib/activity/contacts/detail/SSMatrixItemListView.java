/*
 * Shows a list backed by an in-memory MatrixCursor whose rows are filled by a caller-supplied
 * MatrixOperationListener on a background AsyncTask. init builds the cursor and adapter, hands the
 * listener a MatrixRefreshTrigger, and starts an initial-load task; triggerRefresh starts another
 * task later. Each task calls the listener's load, refresh or loadMore off the UI thread, then
 * posts notifyDataSetChanged through a Handler. The listener drives the spinner through the
 * trigger, and the refreshing_state flag that the spinner methods set is copied into each new
 * task, which then does nothing. Detaching marks the listener inactive, and onDestroyView cancels
 * the last task.
 */
package com.calbevo.lib.activity.contacts.detail;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.AttributeSet;
import android.util.Log;

import com.calbevo.lib.R;
import com.calbevo.lib.activity.list.PullToRefreshListView;
import com.calbevo.lib.activity.list.SSItemCursorAdapter;
import com.calbevo.lib.exception.CredentialsException;
import com.calbevo.lib.store.DataStoreDefinition;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public class SSMatrixItemListView extends PullToRefreshListView implements PullToRefreshListView.RefreshListener
{
    
    public static final String TAG = SSMatrixItemListView.class.getSimpleName();
    
	private MatrixOperationListener _operations;
	public SimpleCursorAdapter adapter;
	private MatrixRefreshTrigger trigger = null;
	private ProcessOperationTask task = null;
	
    private boolean refresh_enabled = true;
	
	/**
	 * Runs one listener operation, chosen by the op code, on a worker thread, holding the Context
	 * only through a WeakReference that it passes on to the listener.
	 */
	public static class ProcessOperationTask extends AsyncTask<Cursor, Void, Boolean> 
	{
	       
		public static final int INITIAL_LOAD = 0;
        public static final int REFRESH = 1;
        private int _op = -1;
        
        private Reference<Context> context;
        private Handler h = null; 
        /**
         * Snapshot of the view's refreshing flag, set before execute; when true the task skips the
         * listener and returns false.
         */
        boolean refreshing_state = false;
                
        private MatrixOperationListener operations;
        public SimpleCursorAdapter adapter;
        
        public final static int LOAD_MORE = 2;
        
        public void setRefreshState(boolean state)
        {
        	refreshing_state = state;
        }
		public ProcessOperationTask(Handler _h,
				Context _context, SimpleCursorAdapter _adapter, 
				MatrixOperationListener _operations, int op) 
		{
			h = _h;
			context = new WeakReference<Context>(_context);
			_op = op;
			adapter = _adapter;
			operations = _operations;
		}

	      protected Boolean doInBackground(Cursor... params) 
	      {
	    	  Log.d(TAG, "doInBackground....");
	    	  
				Boolean didSucceed = false;
		        
				final Cursor cursor = params[0];
				
				// This throw sits outside the try, so a null listener is not turned into a false
				// result.
				if(operations == null)
				{
					throw new NullPointerException("MatrixOperationListener is null");
				}
				
				if(refreshing_state)
				{
					didSucceed = false;
				}
				else
				{
			        try 
			        {
			        	// A cancel from onDestroyView that lands before the work starts ends the
			        	// task with false.
			        	if (isCancelled()) return false;
			        	switch(_op)
				        {
				        	case INITIAL_LOAD:
				        		operations.load(context, cursor);
				    			break;
				        	case REFRESH:
				        		operations.refresh(context, cursor);
				        		break;
				        	case LOAD_MORE:
				        		operations.loadMore(context, cursor);
				        		break;
				        	// An unknown op code calls nothing but still posts the notice and
				        	// returns true.
				        	default:
				        		break;
			        	}
			            
			        } catch (Exception e) {
			        	Log.e(TAG, "Exception", e);
			        	return false;
			        }
			        // notifyDataSetChanged runs on h's looper rather than on this worker thread.
			        h.post(new Runnable()
		            {
		                public void run()
		                {
		                	adapter.notifyDataSetChanged();
		                	
		                }
		            });
			       didSucceed = true; 
				}
	      
	        return didSucceed;
	      }
		
	}
	public SSMatrixItemListView(Context context)
	{
        super(context);
    }

	public SSMatrixItemListView(Context context, AttributeSet attrs)
	{
        super(context, attrs);
    }

    public SSMatrixItemListView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
	

	@Override
    public void onDestroyView() {
        super.onDestroyView();
        if(task != null)
        {
        	// cancel(true) may interrupt a load in progress; any exception from it is ignored.
        	try{task.cancel(true);}catch(Exception e){}
        }
    }
    
	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		
		// The listener in this document checks this flag between its network steps and rows, so
		// its work stops after detaching.
		if(this._operations != null)
		{
			this._operations.setActive(false);
		}
		Log.w("MatrixLoading: ", "matrix_load i am detached");
	}
	
	/**
	 * Lets a listener working off the UI thread show or hide the spinner: each call posts to the
	 * view, so the spinner methods run on the UI thread.
	 */
	public static class MatrixRefreshTrigger
	{
		private SSMatrixItemListView listview = null;
		public MatrixRefreshTrigger(SSMatrixItemListView _listview)
		{
			listview = _listview;
		}
		
		public void startRefresh()
		{
			if(listview != null)
			{
				listview.post(new Runnable(){
					public void run()
					{
						listview.startRefreshSpinner();
					}
				});
				
			}
		}

		public void stopRefresh()
		{
			if(listview != null)
			{
				listview.post(new Runnable(){
					public void run()
					{
						listview.stopRefreshSpinner();
					}
				});
				
			}
		}
	}
	
	public interface MatrixOperationListener
	{

		void load(Reference<Context> context, Cursor cursor) throws CredentialsException;

		void refresh(Reference<Context> reference, Cursor cursor) throws CredentialsException;

		void loadMore(Reference<Context> context, Cursor cursor) throws CredentialsException;
		
		public void setRefreshTrigger(MatrixRefreshTrigger trigger);
		public void setActive(boolean state);
	}
    
	/**
	 * Built with the view, so it posts to the looper of the thread that created the view; every
	 * task posts its adapter notice through it.
	 */
	private Handler handler = new Handler();
	public Cursor init(Context context, MatrixOperationListener operations)
	{
		return init(context, DataStoreDefinition.Items.projection(), operations);
	}
	public Cursor init(Context context, String[] projection, MatrixOperationListener operations)
	{
		return init(context, projection, operations, R.layout.list_basic_layout);
	}
	public Cursor init(Context context, String[] projection, MatrixOperationListener operations, int cell_layout)
	{
		MatrixCursor cursor = new MatrixCursor(projection);
		
		SimpleCursorAdapter _adapter = new SSItemCursorAdapter(context, cursor, cell_layout);
		
		return init(context, operations, _adapter);
	}
	/**
	 * Every other init overload ends here. The trigger reaches the listener before the first task
	 * runs, so load can already start the spinner.
	 */
	public Cursor init(Context context, MatrixOperationListener operations, SimpleCursorAdapter _adapter)
	{
		_operations = operations;
		
		if(this._operations != null)
		{
			trigger = new MatrixRefreshTrigger(SSMatrixItemListView.this);
		    this._operations.setRefreshTrigger(trigger);
		}
		
		this.adapter = _adapter;
		setRefreshListener(this);
		
		setAdapter(adapter);
		
		task = new ProcessOperationTask(handler, context, adapter, _operations, ProcessOperationTask.INITIAL_LOAD);
		
		// If a spinner is already showing, this copies true and the initial load calls nothing.
		task.setRefreshState(refreshing_state);
		task.execute(adapter.getCursor());
		
		return adapter.getCursor();
	}

    /**
     * Set and cleared only by the spinner methods, which the trigger posts on the UI thread; it is
     * read each time a task is created.
     */
    boolean refreshing_state = false;
	protected void startRefreshSpinner()
	{
		Log.d(TAG, "matrix_refresh startRefreshSpinner");
		refreshing_state = true;
		refreshStarted(true);
	}
	
	protected void stopRefreshSpinner() 
	{
		Log.d(TAG, "matrix_refresh stopRefreshSpinner");
		refreshing_state = false;
		onRefreshComplete();
		
	}

	@Override
	public void triggerLoadMore()
	{
	}
	
	@Override
	public void triggerRefresh()
	{
		refreshStarted();
		// An empty list gets a full load, otherwise a refresh
		if(adapter.getCount() <= 0)
		{
			task = new ProcessOperationTask(handler, getContext(), adapter, _operations, ProcessOperationTask.INITIAL_LOAD);
		}
		else
		{
			task = new ProcessOperationTask(handler, getContext(), adapter, _operations, ProcessOperationTask.REFRESH);
		}
		
		
		// Example: a refresh asked for while load still shows the spinner copies true here, so the
		// new task returns false without calling the listener.
		task.setRefreshState(refreshing_state);
		task.execute(adapter.getCursor());
	}
	@Override
	public void setList(PullToRefreshListView mList)
	{
	}
	/**
	 * triggerLoadMore starts no task, so this reports false.
	 */
	@Override
	public boolean isLoadingMore()
	{
		return false;
	}
	/**
	 * refresh_enabled is only stored and returned here; nothing else in this class reads it.
	 */
	public boolean isRefreshEnabled()
	{
		return refresh_enabled;
	}
	public void setRefreshEnabled(boolean enabled)
	{
		refresh_enabled = enabled;
	}
	@Override
	public long getLastRefreshTime(){return 0L;}
	@Override
	public void unregister(){}
	
}
