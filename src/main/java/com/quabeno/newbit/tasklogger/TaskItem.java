/*
 * Holds one task row as loadTasks reads it: a title and a total in whole minutes, with no setters
 * after construction.
 */
package com.quabeno.newbit.tasklogger;

/**
 * One row of table tasks: its title and its total duration in minutes.
 */
public class TaskItem {

    private String title;
    private int duration;

    public TaskItem(String title, int duration){
        this.title = title;
        this.duration = duration;
    }

    public String getTitle() {
        return title;
    }

    public int getDuration() {
        return duration;
    }
}
