/*
 * A single shared instance holds the proxy settings: address, port, codes, a license string and a
 * list of domain suffixes that may pass. useProxy reports whether the address and port are usable.
 * isProxyPass decides for each URL by suffix match unless allPass is set. The fields have no
 * locking; they are filled through setters and setAmachPass and cleared by reset.
 */
package jp.co.sollevel.miraitb.app;

import java.util.ArrayList;
import java.util.List;

import jp.co.sollevel.miraitb.Constants;
import jp.co.sollevel.miraitb.tools.StringUtil;

public class ProxyManager implements Constants {
	

	
    private static final ProxyManager singleton = new ProxyManager();
    
    private ProxyManager() {}
    
    public static ProxyManager getInstance() {return singleton;}


	private String proxyAddress = null;
	
	private int proxyPort = 0;

	private List<String> amacheDomainList = new ArrayList<String>();

	/**
	 * Set when setAmachPass gets empty input or a "*" entry; only reset clears it.
	 */
	private boolean allPass = false;
	
	private String proxyCode = null;
	
	private String amacehCode = null;
	
	private String license = null;
	
	/**
	 * reset leaves amacehCode and license as they are.
	 */
	public void reset() {
		proxyAddress = null;
		proxyPort = 0;
		allPass = false;
		amacheDomainList.clear();
		proxyCode = null;
	}

	public String getAmacehCode() {
		return amacehCode;
	}

	public void setAmacehCode(String amacehCode) {
		this.amacehCode = amacehCode;
	}

	public String getLicense() {
		return license;
	}

	public void setLicense(String license) {
		this.license = license;
	}

	public String getProxyAddress() {
		return proxyAddress;
	}

	public void setProxyAddress(String proxyAddress) {
		this.proxyAddress = proxyAddress;
	}

	public int getProxyPort() {
		return proxyPort;
	}

	public void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}

	public String getProxyCode() {
		return proxyCode;
	}
	
	public String getProxyCodeStr() {
		return StringUtil.translateProxyCode(proxyCode);
	}

	public void setProxyCode(String proxyCode) {
		this.proxyCode = proxyCode;
	}

	public boolean useProxy() {
		// A null or empty address, or a port of zero or below, means no proxy.
		if(proxyAddress != null && proxyAddress.length() > 0 && proxyPort > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Entries add up across calls until reset. Example: "x|*|y" adds x and y to the list and also
	 * sets allPass; empty entries are skipped.
	 */
	public void setAmachPass(String amache) {
		if(StringUtil.isEmpty(amache)) {
			allPass = true;
		} else {
			String[] amacheAry = amache.split("\\|");
			for(String amp : amacheAry) {
				if(amp != null && amp.length() > 0) {
					if(amp.equals("*")) {
						allPass = true;
					} else {
						amacheDomainList.add(amp);
					}
				}
			}
		}
	}

	public boolean isProxyPass(String url) {
		boolean isPass = true;
		if(!allPass) {
			isPass = false;
			
			for(int i = 0; i < amacheDomainList.size(); i++) {
				// A plain suffix test on the whole URL string. Without allPass, an empty list lets
				// no URL pass.
				if(url.endsWith(amacheDomainList.get(i))) {
					isPass = true;
					break;
				}
			}
		}
		return isPass;
	}
}
