/*
 * Stores and reads the teacher's session data, such as identity, class selection, school details,
 * tags and last token, as separate string keys in one private preferences file. Each setter has a
 * matching getter on the same key. Neither keeps a copy in a field; each call fetches the
 * preferences object again. A getter sees a value only after its setter has run, in this or an
 * earlier process. Values stay until the app's data is cleared or a key is overwritten.
 */
package com.norravia.teacher.common;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the signed-in teacher's profile and current class selection in the private "norravia"
 * preferences file, so the values survive process restarts. Every getter returns "" when its key
 * has never been written, so callers cannot tell "unset" from "stored empty" by the value alone.
 */
public class NoahApplication extends Application {
	
	/**
	 * Only defers to the base class. Nothing is loaded at startup, so the preferences file is
	 * first opened by whichever getter or setter runs first.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	public String getTeacherId() {
	    // Context.getSharedPreferences returns the same cached instance for a given name within a
	    // process, so repeating the lookup in every call does not reread the file each time.
	    return this.getSharedPreferences("norravia", Context.MODE_PRIVATE).getString("teacherId", "");
	}
	
	public void setTeacherId(String teacherId) {
		// Passing null here removes the key rather than storing null, per the Editor contract. The
		// next getTeacherId() then falls back to "", the same result as never having set it.
		SharedPreferences pref = this.getSharedPreferences("norravia", Context.MODE_PRIVATE); 
		SharedPreferences.Editor edit = pref.edit();
		edit.putString("teacherId", teacherId);
		// commit() writes to disk on the calling thread and returns only after the write. A getter
		// called right after the setter therefore sees the new value, but a caller on the UI
		// thread waits for the disk write.
		edit.commit();
	}
	
	public String getTeacherAcc() {
	    return this.getSharedPreferences("norravia", Context.MODE_PRIVATE).getString("teacherAcc", "");
	}
	
	public void setTeacherAcc(String teacherAcc) {
		SharedPreferences pref = this.getSharedPreferences("norravia", Context.MODE_PRIVATE); 
		SharedPreferences.Editor edit = pref.edit();
		edit.putString("teacherAcc", teacherAcc);
		edit.commit();
	}
	
	public String getTeacherPwd() {
	    return this.getSharedPreferences("norravia", Context.MODE_PRIVATE).getString("teacherPwd", "");
	}
	
	public void setTeacherPwd(String teacherPwd) {
		SharedPreferences pref = this.getSharedPreferences("norravia", Context.MODE_PRIVATE); 
		SharedPreferences.Editor edit = pref.edit();
		edit.putString("teacherPwd", teacherPwd);
		edit.commit();
	}
	
	public String getTeacherName() {
	    return this.getSharedPreferences("norravia", Context.MODE_PRIVATE).getString("teacherName", "");
	}
	
	public void setTeacherName(String teacherName) {
		SharedPreferences pref = this.getSharedPreferences("norravia", Context.MODE_PRIVATE); 
		SharedPreferences.Editor edit = pref.edit();
		edit.putString("teacherName", teacherName);
		edit.commit();
	}
	
	public String getTeacherAvatar() {
	    return this.getSharedPreferences("norravia", Context.MODE_PRIVATE).getString("teacherAvatar", "");
	}
	
	public void setTeacherAvatar(String teacherAvatar) {
		SharedPreferences pref = this.getSharedPreferences("norravia", Context.MODE_PRIVATE); 
		SharedPreferences.Editor edit = pref.edit();
		edit.putString("teacherAvatar", teacherAvatar);
		edit.commit();
	}
	
	public String getTeacherRight() {
	    return this.getSharedPreferences("norravia", Context.MODE_PRIVATE).getString("teacherRight", "");
	}
	
	public void setTeacherRight(String teacherRight) {
		SharedPreferences pref = this.getSharedPreferences("norravia", Context.MODE_PRIVATE); 
		SharedPreferences.Editor edit = pref.edit();
		edit.putString("teacherRight", teacherRight);
		edit.commit();
	}
	
	public String getTeacherTip() {
	    return this.getSharedPreferences("norravia", Context.MODE_PRIVATE).getString("teacherTip", "");
	}
	
	public void setTeacherTip(String teacherTip) {
		SharedPreferences pref = this.getSharedPreferences("norravia", Context.MODE_PRIVATE); 
		SharedPreferences.Editor edit = pref.edit();
		edit.putString("teacherTip", teacherTip);
		edit.commit();
	}
	
	public String getClassArray() {
	    return this.getSharedPreferences("norravia", Context.MODE_PRIVATE).getString("classArray", "");
	}
	
	/**
	 * The whole list is kept as one opaque string under a single key. Any structure, such as a
	 * serialized array, must be produced by the caller before this call and parsed after
	 * getClassArray().
	 */
	public void setClassArray(String classArray) {
		SharedPreferences pref = this.getSharedPreferences("norravia", Context.MODE_PRIVATE); 
		SharedPreferences.Editor edit = pref.edit();
		edit.putString("classArray", classArray);
		edit.commit();
	}
	
	public String getClassId() {
	    return this.getSharedPreferences("norravia", Context.MODE_PRIVATE).getString("classId", "");
	}
	
	/**
	 * Class id and class name live under separate keys with separate commits. Switching the
	 * selected class takes two setter calls, and a read between them can pair the new id with the
	 * old name.
	 */
	public void setClassId(String classId) {
		SharedPreferences pref = this.getSharedPreferences("norravia", Context.MODE_PRIVATE); 
		SharedPreferences.Editor edit = pref.edit();
		edit.putString("classId", classId);
		edit.commit();
	}
	
	public String getClassName() {
	    return this.getSharedPreferences("norravia", Context.MODE_PRIVATE).getString("className", "");
	}
	
	/**
	 * Like the other setters, this overwrites any earlier value; there is no history or merge, and
	 * storing "" is indistinguishable from clearing.
	 */
	public void setClassName(String className) {
		SharedPreferences pref = this.getSharedPreferences("norravia", Context.MODE_PRIVATE); 
		SharedPreferences.Editor edit = pref.edit();
		edit.putString("className", className);
		edit.commit();
	}
	
	public String getGardenName() {
	    return this.getSharedPreferences("norravia", Context.MODE_PRIVATE).getString("gardenName", "");
	}
	
	public void setGardenName(String gardenName) {
		SharedPreferences pref = this.getSharedPreferences("norravia", Context.MODE_PRIVATE); 
		SharedPreferences.Editor edit = pref.edit();
		edit.putString("gardenName", gardenName);
		edit.commit();
	}
	
	public String getGardenCity() {
	    return this.getSharedPreferences("norravia", Context.MODE_PRIVATE).getString("gardenCity", "");
	}
	
	public void setGardenCity(String gardenCity) {
		SharedPreferences pref = this.getSharedPreferences("norravia", Context.MODE_PRIVATE); 
		SharedPreferences.Editor edit = pref.edit();
		edit.putString("gardenCity", gardenCity);
		edit.commit();
	}
	
	public String getModule() {
	    return this.getSharedPreferences("norravia", Context.MODE_PRIVATE).getString("module", "");
	}
	
	public void setModule(String module) {
		SharedPreferences pref = this.getSharedPreferences("norravia", Context.MODE_PRIVATE); 
		SharedPreferences.Editor edit = pref.edit();
		edit.putString("module", module);
		edit.commit();
	}
	
	public String getCommentType() {
	    return this.getSharedPreferences("norravia", Context.MODE_PRIVATE).getString("commentType", "");
	}
	
	public void setCommentType(String commentType) {
		SharedPreferences pref = this.getSharedPreferences("norravia", Context.MODE_PRIVATE); 
		SharedPreferences.Editor edit = pref.edit();
		edit.putString("commentType", commentType);
		edit.commit();
	}
	
	public String getDbType() {
	    return this.getSharedPreferences("norravia", Context.MODE_PRIVATE).getString("dbType", "");
	}
	
	public void setDbType(String dbType) {
		SharedPreferences pref = this.getSharedPreferences("norravia", Context.MODE_PRIVATE); 
		SharedPreferences.Editor edit = pref.edit();
		edit.putString("dbType", dbType);
		edit.commit();
	}
	
	public String getTags() {
	    return this.getSharedPreferences("norravia", Context.MODE_PRIVATE).getString("tags", "");
	}
	
	public void setTags(String tags) {
		SharedPreferences pref = this.getSharedPreferences("norravia", Context.MODE_PRIVATE); 
		SharedPreferences.Editor edit = pref.edit();
		edit.putString("tags", tags);
		edit.commit();
	}
	
	public String getLastToken() {
	    return this.getSharedPreferences("norravia", Context.MODE_PRIVATE).getString("lastToken", "");
	}
	
	/**
	 * This persisted token is independent of the static UserUtil.lastToken. Calling one setter
	 * does not update the other, so code that relies on both must write both.
	 */
	public void setLastToken(String lastToken) {
		SharedPreferences pref = this.getSharedPreferences("norravia", Context.MODE_PRIVATE); 
		SharedPreferences.Editor edit = pref.edit();
		edit.putString("lastToken", lastToken);
		edit.commit();
	}
	
}
