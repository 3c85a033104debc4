/*
 * A serializable bean holding one work order, with twelve strings filled through setters. Being
 * Serializable lets a whole order travel as a single object, for example in intent extras.
 * toString prints every field in declaration order, with unset fields shown as "null", which makes
 * a whole order visible in a log.
 */
package org.velridex.newrock;

import java.io.Serializable;

/** A work order as WorkDBHelper stores it: sender and receiver extension, text, order id, customer card, status, host and time. */
public class WorkOrderList implements Serializable {
	/**
	 * A fixed UID keeps earlier serialized orders readable while the fields stay compatible.
	 * Changing the fields without care can break reading stored or passed objects.
	 */
	private static final long serialVersionUID = 1L;
	private String sext;
	private String rext;
	private String message;
	private String orderid;
	private String name;
	private String tel;
	private String addr;
	private String company;
	private String status;
	private String host;
	private String time;
	private String reason;

	public String getSext() {
		return sext;
	}

	public void setSext(String sext) {
		this.sext = sext;
	}

	public String getRext() {
		return rext;
	}

	public void setRext(String rext) {
		this.rext = rext;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getOrderid() {
		return orderid;
	}

	public void setOrderid(String orderid) {
		this.orderid = orderid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public String getAddr() {
		return addr;
	}

	public void setAddr(String addr) {
		this.addr = addr;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	@Override
	public String toString() {
		// The output lists every field as name=value in declaration order, with nothing escaped.
		return "WorkOrderList [" + "sext=" + sext + ", " + "rext=" + rext + ", " + "message=" + message + ", " + "orderid=" + orderid + ", " + "name=" + name + ", " + "tel=" + tel + ", " + "addr=" + addr + ", " + "company=" + company + ", " + "status=" + status + ", " + "host=" + host + ", " + "time=" + time + ", " + "reason=" + reason + "]";
	}
}
