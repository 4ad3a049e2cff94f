/*
 * Extends ChatFriend with a watch contact's age, sex, grade and birthday, held as Integer fields
 * behind plain getters and setters.
 */
package com.evletix.italk.talk;

/**
 * 手表联系人类，在好友类的基础上增加了手表的数据成员
 */
public class ChatWatch  extends ChatFriend{
	private Integer age;					//年龄
	private Integer sex;
	private Integer grade;
	/**
	 * Unlike the other three fields, birthday starts at 0 rather than null.
	 */
	private Integer birthday = 0;


	public Integer getAge() {
		return age;
	}

	public Integer getBirthday() {
		return birthday;
	}

	public Integer getGrade() {
		return grade;
	}

	public Integer getSex() {
		return sex;
	}
	public void setAge(Integer age) {
		this.age = age;
	}
	public void setBirthday(Integer birthday) {
		this.birthday = birthday;
	}

	public void setGrade(Integer grade) {
		this.grade = grade;
	}
	public void setSex(Integer sex) {
		this.sex = sex;
	}
}
