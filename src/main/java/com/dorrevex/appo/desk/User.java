/*
 * Mutable holder for a user's profile; id, name, photo, gender and phone stay null until set.
 */
package com.dorrevex.appo.desk;

public class User {
	private String id = null;
	private String name = null;
	private String photo = null;
	/**
	 * Starts at -1 rather than 0, so an age that was never set differs from a real one; setAge
	 * does not check the value.
	 */
	private int age = -1;
	private String gender = null;
	private String phone = null;
	
	public int getAge() {
		return age;
	}
	public String getGender() {
		return gender;
	}
	public String getId() {
		return id;
	}
	public String getName() {
		return name;
	}
	public String getPhone() {
		return phone;
	}
	public String getPhoto() {
		return photo;
	}
	public void setAge(int age) {
		this.age = age;
	}
	public void setGender(String gender) {
		this.gender = gender;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public void setPhoto(String photo) {
		this.photo = photo;
	}
	
	
}
