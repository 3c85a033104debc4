/*
 * Holds the string values of one account parsed from a provisioning file. They are set once in the
 * constructor and only read back through getters. The class is Serializable so that an instance
 * can be stored or passed as a whole.
 */
package org.velridex.newrock.setup;

import java.io.Serializable;

public class AccountInfo implements Serializable{
	private String displayname;
	private String pin_number;
	private String username;
	private String password;
	private String port;
	private String ddns;
	private String lan_ipaddr;	
	private String wan_ipaddr;
	private String disable;
	private String MAC;
	
	/**
	 * The arguments are positional and all are Strings, so swapping two of them at a call site
	 * still compiles. Keep the order display name, PIN, user, password, port, DDNS, LAN, WAN,
	 * disable, MAC.
	 */
	public AccountInfo(String displayname,String pin_number,
			String username,
			String password,
			String port,
			String ddns,
			String lan_ipaddr,
			String wan_ipaddr,
			String disable,
			String MAC) {
		this.pin_number = pin_number;
		this.username = username;
		this.password = password;
		this.port = port;
		this.ddns = ddns;
		this.lan_ipaddr = lan_ipaddr;
		this.wan_ipaddr = wan_ipaddr;
		this.disable = disable;
		this.displayname=displayname;
		this.MAC = MAC;
	}
	
	public String getDisplayName() {
		return this.displayname;
	}
	
	public String getPinNumber() {
		return this.pin_number;
	}
	
	public String getUsername() {
		return this.username;
	}

    public String getPassword() {
    	return this.password;
    }
    
    public String getPort() {
    	return this.port;
    }
    
    public String getDdns() {
    	return this.ddns;
    }
    
    public String getLanIpaddr() {
    	return this.lan_ipaddr;
    }
    
    public String getWanIpaddr() {
    	return this.wan_ipaddr;
    }
    
    public String getDisable() {
    	return this.disable;
    }
    
    /**
     * Returns the MAC text as parsed, colons included, or null when the provisioning file had
     * none.
     */
    public String getMAC() {
    	return this.MAC;
    }
}
