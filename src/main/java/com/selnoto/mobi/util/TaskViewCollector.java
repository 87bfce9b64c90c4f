/*
 * Loads one page of available tasks for three task types at once. startThread gives each type its
 * own collector thread, which counts that type's ready tasks and fetches one page. Each collector
 * appends TaskViews to a shared list under the list's lock, and the counts are summed after all
 * three threads are joined. The order of types in the result depends on thread timing.
 */
package com.selnoto.mobi.util;

import java.util.ArrayList;

import org.selnoto.tempo.workflow.auth.AuthException;
import org.selnoto.tempo.workflow.task.Task;
import org.selnoto.tempo.workflow.tms.ITaskManagementService;

public class TaskViewCollector implements Runnable{

	private String _taskType;
	private String _query;
	private ITaskManagementService _tms;
	private String _page;
	private ArrayList<TaskView> _tasks;
	/**
	 * Page size as a string; it is multiplied into the offset and also passed to the service as
	 * the fetch limit.
	 */
	private final String max;
	/**
	 * Written by run and read by startThread only after join, which makes the write visible to the
	 * joining thread.
	 */
	private long totalAvailableTasks;

	public TaskViewCollector(ITaskManagementService _tms, String _taskType,
			String _query, String page, ArrayList<TaskView> tasks, String _taskPerPage) {
		this._query = _query;
		this._tms = _tms;
		this._taskType = _taskType;
		this._page = page;
		this._tasks = tasks;
		this.max=_taskPerPage;
	}

	@Override
	public void run() {
		String mtaskType="";
		long page;
		String first="";
		try{
			// Offset = page × page size: page "2" with size "10" gives first "20". Any parse
			// failure makes the offset 0.
			page=Integer.parseInt(_page);
			page=page*Integer.parseInt(max);
		}catch(Exception e){
			page=0;
		}
		first=first+page;
			try {
				// Get tasks
				if("PIPATask".equals(_taskType)){
					mtaskType="pipa";
					totalAvailableTasks=_tms.countAvailableTasks(_taskType, "T._processState = PIPATaskState.READY");
				}else if("PATask".equals(_taskType)){
					mtaskType="pa";
					totalAvailableTasks=_tms.countAvailableTasks(_taskType, "T._state = TaskState.READY OR T._state = TaskState.CLAIMED");
				}else if("Notification".equals(_taskType)){
					mtaskType="notification";
					totalAvailableTasks=_tms.countAvailableTasks(_taskType, "T._state = TaskState.READY OR T._state = TaskState.CLAIMED");
				}
				Task[] tasks=_tms.getAvailableTasks(_taskType, _query, first, max);
				// the list is shared between collector threads
				synchronized (_tasks) {
					_tasks.addAll(MobileUtil.getTaskView(tasks,mtaskType));
				}
			}catch(AuthException e) {
				throw new RuntimeException(e);
		}
		
	}
	
	/**
	 * Returns a two-slot array: a TaskView[] of the merged list, and the summed count boxed as a
	 * Long. It throws InterruptedException if the caller is interrupted while waiting on a join.
	 */
	public static Object[] startThread(ITaskManagementService _tms, String page, String _taskPerPage) throws InterruptedException{
		ArrayList<TaskView> tasks = new ArrayList<TaskView>();
		Object[] obj = new Object[2];
		long totalTasks=0;
		
		TaskViewCollector taskViewCollector1=new TaskViewCollector(_tms, "PIPATask", "(T._processState = PIPATaskState.READY) ORDER BY T._creationDate DESC",page, tasks,_taskPerPage);
		TaskViewCollector taskViewCollector2=new TaskViewCollector(_tms, "PATask", "(T._state = TaskState.READY OR T._state = TaskState.CLAIMED) ORDER BY T._creationDate DESC",page, tasks,_taskPerPage);
		TaskViewCollector taskViewCollector3=new TaskViewCollector(_tms, "Notification", "(T._state = TaskState.READY OR T._state = TaskState.CLAIMED) ORDER BY T._creationDate DESC",page, tasks,_taskPerPage);

		Thread thread1=new Thread(taskViewCollector1, "thread1");
		Thread thread2=new Thread(taskViewCollector2, "thread2");
		Thread thread3=new Thread(taskViewCollector3, "thread3");
		thread1.start();
		thread2.start();
		thread3.start();
		
		thread1.join();
		thread2.join();
		thread3.join();
		
		totalTasks=taskViewCollector1.totalAvailableTasks+taskViewCollector2.totalAvailableTasks+taskViewCollector3.totalAvailableTasks;
		
		obj[0]=tasks.toArray(new TaskView[tasks.size()]);
		obj[1]=totalTasks;
		return obj;
	}
}
