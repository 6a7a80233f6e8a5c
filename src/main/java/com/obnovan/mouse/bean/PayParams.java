/*
 * Payment configuration: app key, ID and vector, company code, name and key, return and notify
 * URLs, a virtual-money string and an integer exchange rate. Each is a private field with its own
 * setter and getter.
 */
package com.obnovan.mouse.bean;

public class PayParams {

	/**
	 * The field names start with capitals, so bean property names derived from the accessors
	 * (appKey, appId and so on) differ from the field names. Tools that read fields and tools that
	 * read accessors therefore see different names.
	 */
	private String AppKey;
	private String AppId;
	private String AppVector;
	private String CompanyCode;
	private String CompanyName;
	private String CompanyKey;
	private String ReturnUrl;
	private String NotifyUrl;
	private String VirtualMoney;
	/**
	 * The exchange rate is an int, so it can only hold whole numbers.
	 */
	private int ExchangeRate;
	public void setAppId(String AppId) {
		this.AppId = AppId;
	}
	public String getAppId() {
		return this.AppId;
	}
	
	public void setAppKey(String AppKey) {
		this.AppKey = AppKey;
	}
	public String getAppKey() {
		return this.AppKey;
	}
	public void setAppVector(String AppVector) {
		this.AppVector = AppVector;
	}
	public String getAppVector() {
		return this.AppVector;
	}
	public void setCompanyCode(String CompanyCode) {
		this.CompanyCode = CompanyCode;
	}
	public String getCompanyCode() {
		return this.CompanyCode;
	}
	public void setCompanyName(String CompanyName) {
		this.CompanyName = CompanyName;
	}
	public String getCompanyName() {
		return this.CompanyName;
	}
	public void setCompanyKey(String CompanyKey) {
		this.CompanyKey = CompanyKey;
	}
	public String getCompanyKey() {
		return this.CompanyKey;
	}
	public void setReturnUrl(String ReturnUrl) {
		this.ReturnUrl = ReturnUrl;
	}
	public String getReturnUrl() {
		return this.ReturnUrl;
	}
	public void setNotifyUrl(String NotifyUrl) {
		this.NotifyUrl = NotifyUrl;
	}
	public String getNotifyUrl() {
		return this.NotifyUrl;
	}
	public void setVirtualMoney(String VirtualMoney) {
		this.VirtualMoney = VirtualMoney;
	}
	public String getVirtualMoney() {
		return this.VirtualMoney;
	}
	public void setExchangeRate(int ExchangeRate) {
		this.ExchangeRate = ExchangeRate;
	}
	public int getExchangeRate() {
		return this.ExchangeRate;
	}
}
