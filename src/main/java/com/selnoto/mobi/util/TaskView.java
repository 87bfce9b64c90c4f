/*
 * Read-only snapshot for the task list: the constructor copies the task's ID and description once
 * and takes the kind label from the caller.
 */
package com.selnoto.mobi.util;

import org.selnoto.tempo.workflow.task.Task;

/**
 * What the task list shows of one task
 * 
 */

public class TaskView {

	private String id;
	private String description;
	private String type;

	public TaskView(Task task, String type) {
		this.id = task.getID();
		this.description = task.getDescription();
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public String getDescription() {
		return description;
	}

	public String getType() {
		return type;
	}
}
