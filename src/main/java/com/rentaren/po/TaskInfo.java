/*
 * Holds one task's image name, task name, score and finished flag, each readable and writable
 * through accessors.
 */
package com.rentaren.po;

public class TaskInfo {
	private String imgName;
	private String taskName;
	private int score;
	private boolean isFinish;

	public TaskInfo(String imgName, String taskName, int score, boolean isFinish) {
		this.imgName = imgName;
		this.taskName = taskName;
		this.score = score;
		this.isFinish = isFinish;
	}

	public String getImgName() {
		return imgName;
	}

	public void setImgName(String imgName) {
		this.imgName = imgName;
	}

	public String getTaskName() {
		return taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public boolean isFinish() {
		return isFinish;
	}

	/**
	 * With the isFinish/setFinish pair, JavaBeans introspection sees the boolean property as
	 * "finish" rather than "isFinish".
	 */
	public void setFinish(boolean isFinish) {
		this.isFinish = isFinish;
	}
}
