/*
 * A serializable holder for one work order's fields as plain strings. It is filled either from a
 * database row or from a parsed push payload and then passed between components. Any field may be
 * null, and nothing is validated or trimmed.
 */
package org.velridex.newrock;

import java.io.Serializable;

public class NewWorkOrderList implements Serializable{
	/**
	 * A fixed serialVersionUID keeps serialized instances readable across builds as long as the
	 * fields stay compatible.
	 */
	private static final long serialVersionUID = 3790717505065723454L;
	private String id;
	private String sext;
	private String content;
	private String name;
	private String tel;
	private String addr;
	private String company;
	private String alarmTime;
	private String cardFlag;
	private String reason;
	private String status;
	private String sendDate;
	private String domain;
	/**
	 * Takes sendDate before reason and status, an order that differs from the field declarations,
	 * so callers must pass arguments in exactly this sequence.
	 */
	public NewWorkOrderList(String id, String sext, String content, String name,String tel, String addr,
			String company, String alarmTime, String cardFlag, String sendDate,String reason, String status,String domain) {
		super();
		this.id = id;
		this.sext = sext;
		this.content = content;
		this.name = name;
		this.tel = tel;
		this.addr = addr;
		this.company = company;
		this.alarmTime = alarmTime;
		this.cardFlag = cardFlag;
		this.sendDate=sendDate;
		this.reason = reason;
		this.status = status;
		this.domain=domain;
	}
	/**
	 * Fills only the id and the refusal reason; every other field remains null.
	 */
	public NewWorkOrderList(String cid, String refuseReason) {
		super();
		this.id=cid;
		this.reason=refuseReason;
	}
	/**
	 * Used when fields are set one at a time, as the database lookup does.
	 */
	public NewWorkOrderList() {
		super();
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getSext() {
		return sext;
	}
	public void setSext(String sext) {
		this.sext = sext;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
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
	public String getAlarmTime() {
		return alarmTime;
	}
	public void setAlarmTime(String alarmTime) {
		this.alarmTime = alarmTime;
	}
	public String getCardFlag() {
		return cardFlag;
	}
	public void setCardFlag(String cardFlag) {
		this.cardFlag = cardFlag;
	}
	public String getReason() {
		return reason;
	}
	public void setReason(String reason) {
		this.reason = reason;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getSendDate() {
		return sendDate;
	}
	public void setSendDate(String sendDate) {
		this.sendDate = sendDate;
	}
	
	public String getDomain() {
		return domain;
	}
	public void setDomain(String domain) {
		this.domain = domain;
	}
	@Override
	public String toString() {
		return "NewWorkOrderList [id=" + id + ", sext=" + sext + ", content="
				+ content + ", name=" + name + ", tel=" + tel + ", addr="
				+ addr + ", company=" + company + ", alarmTime=" + alarmTime
				+ ", cardFlag=" + cardFlag + ", reason=" + reason + ", status="
				+ status + "]";
	}
	
	
}
