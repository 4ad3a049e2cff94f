/*
 * Holds a weekday string and two lists of Lesson entries, morning and afternoon; clone gives the
 * copy its own lists that hold the same Lesson objects.
 */
package com.evletix.italk.data;

import com.litesuits.http.request.param.HttpParamModel;

import java.util.ArrayList;

public class Course implements HttpParamModel, Cloneable {
	private ArrayList<Lesson> morning;
	private ArrayList<Lesson> afternoon;
	private String weekday;

	@Override
	protected Object clone() throws CloneNotSupportedException {
		// super.clone copies the fields by reference, so both lists are cloned next to let the
		// copy add or remove lessons without changing the original's lists; the Lesson objects
		// stay shared, and a null list makes this throw NullPointerException.
		Course course = (Course) super.clone();
		course.morning = (ArrayList<Lesson>) morning.clone();
		course.afternoon = (ArrayList<Lesson>) afternoon.clone();
		return course;
	}

	public ArrayList<Lesson> getAfternoon() {
		return afternoon;
	}

	public ArrayList<Lesson> getMorning() {
		return morning;
	}

	public String getWeekday() {
		return weekday;
	}

	public void setAfternoon(ArrayList<Lesson> afternoon) {
		this.afternoon = afternoon;
	}

	public void setMorning(ArrayList<Lesson> morning) {
		this.morning = morning;
	}

	public void setWeekday(String weekday) {
		this.weekday = weekday;
	}

	public static class Lesson implements HttpParamModel, Cloneable {
		private static final long serialVersionUID = 1L;
		private String lesson;

		@Override
		protected Object clone() throws CloneNotSupportedException {
			return super.clone();
		}

		public String getLesson() {
			// Replaces a null lesson with an empty string and stores it, so this call and later
			// ones return "".
			if (lesson == null) {
				lesson = "";
			}
			return lesson;
		}

		public void setLesson(String lesson) {
			this.lesson = lesson;
		}

	}

}
