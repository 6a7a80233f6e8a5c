/*
 * Holds an order serial string and a long timestamp, each with a setter and getter.
 */
package com.obnovan.mouse.bean;

public class PayOrder {

	private String orderSn;
	private long timestamp;
	public void setOrderSn(String orderSn) {
		this.orderSn = orderSn;
	}
	public String getOrderSn() {
		return this.orderSn;
	}
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	public long getTimestamp() {
		return this.timestamp;
	}
	
}
