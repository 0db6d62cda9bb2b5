package com.norravia.teacher.common;

/**
 * One class of the teacher: id and name, kept as JSON in NoahApplication.
 */
public class ClassUtil {

	private String classId;
	private String className;

	public String getClassId() {
		return classId;
	}

	public void setClassId(String classId) {
		this.classId = classId;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}
}
