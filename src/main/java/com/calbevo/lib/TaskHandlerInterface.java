/*
 * Lets an owner track running AsyncTasks in a supplied list and cancel them together.
 */
package com.calbevo.lib;

import android.os.AsyncTask;

import java.util.List;

public interface TaskHandlerInterface {
	void initialize(List<Object> _container);
	void addTask(AsyncTask<?,?,?> task);
	void removeTask(AsyncTask<?,?,?> task);
	void onFinish();
}
