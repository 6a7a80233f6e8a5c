/*
 * An ActiveAndroid table row storing a time and a share count per user ID. update rewrites the
 * first row already stored for that user rather than inserting another one.
 */
package com.obnovan.mouse.bean;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

@Table(name = "MoneyTreeShare")
public class MoneyTreeShare extends Model {
	@Column(name = "userId")
	public long userId;//用户id
	@Column(name = "time")
	public long time;//时间
	@Column(name = "count")
	public int count;//分享次数

	/**
	 * No-argument constructor that ActiveAndroid needs to instantiate the rows it loads.
	 */
	public MoneyTreeShare(){
		super();
	}
	public MoneyTreeShare(long userId,long time,int count){
		this.userId = userId;
		this.time = time;
		this.count = count;
	}

	/**
	 * Returns true when any stored row has this userId, including this object itself once it has
	 * been saved.
	 */
	public boolean exist(){
		MoneyTreeShare share = new Select().from(MoneyTreeShare.class).where("userId = ? ",userId).executeSingle();
		if(share!=null)
			return true;
		return false;
	}

	// 已有同一用户的记录时更新该记录，否则保存当前对象
	public MoneyTreeShare update(){
		// Callers should keep the returned object: when a row for the user already existed, it is
		// that stored row, not this instance.
		MoneyTreeShare share = this;
		MoneyTreeShare mShare = new Select().from(MoneyTreeShare.class).where("userId = ? ",userId).executeSingle();
		if(mShare!=null){
			mShare.time = time;
			mShare.count = count;
			share = mShare;
		}
		share.save();
		return share;
	}

	@Override
	public String toString() {
		return "MoneyTreeShare{" +
				"userId='" + userId + '\'' +
				", time='" + time + '\'' +
				", count=" + count +
				'}';
	}
}
