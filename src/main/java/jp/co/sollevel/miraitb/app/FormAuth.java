/*
 * Mutable holder for a form login's settings: a service code, a URL, the names of the ID and
 * password fields, and an onclick string. Every field starts null and is set and read through
 * plain accessors with no validation.
 */
package jp.co.sollevel.miraitb.app;

public class FormAuth {

	private String serviceCode = null;
	private String url = null;
	private String idName = null;
	private String pwdName = null;
	private String onclick = null;
	
	public String getIdName() {
		return idName;
	}
	public String getOnclick() {
		return onclick;
	}
	public String getPwdName() {
		return pwdName;
	}
	public String getServiceCode() {
		return serviceCode;
	}
	public String getUrl() {
		return url;
	}
	public void setIdName(String idName) {
		this.idName = idName;
	}
	public void setOnclick(String onclick) {
		this.onclick = onclick;
	}
	public void setPwdName(String pwdName) {
		this.pwdName = pwdName;
	}
	public void setServiceCode(String serviceCode) {
		this.serviceCode = serviceCode;
	}
	public void setUrl(String url) {
		this.url = url;
	}
}
