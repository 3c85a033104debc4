/*
 * Mutable row record with public fields. The constructors set group and any unsupplied direction
 * to "" and times to 0. The two-argument form leaves siptime null, and the empty form leaves every
 * field at its default, including a null pyname.
 */
package org.velridex.newrock;

/**
 * Plain data holder for a contact or call row. Every non-empty constructor derives pyname from
 * name through ContactsVelriDexFragment.getPinYin.
 */
public class Model {
	
	public String name;
	public String telnum;
	public String group;
	public String direction;
	public String siptime;
	public int times;
	public String pyname;
	
	public Model(){};
	
	public Model(String name,String telnum){
		this.name = name;
		this.telnum = telnum;
		this.group = "";
		this.direction = "";
		this.times = 0;
		this.pyname = ContactsVelriDexFragment.getPinYin(name);
	}
	
	public Model(String name, String telnum, String direction) {  
        this.name = name;  
        this.telnum = telnum;  
        this.group = "";
        this.direction = direction;
        this.siptime = "";
        this.times = 0;
        this.pyname = ContactsVelriDexFragment.getPinYin(name);
    } 
	
	public Model(String name, String telnum, String direction, String siptime) {  
        this.name = name;  
        this.telnum = telnum;  
        this.group = "";
        this.direction = direction;
        this.siptime = siptime;
        this.times = 0;
        this.pyname = ContactsVelriDexFragment.getPinYin(name);
    } 
	/**
	 * The only constructor that takes a call count; the others fix times at 0.
	 */
	public Model(String name, String telnum, String direction, String siptime, int times) {  
        this.name = name;  
        this.telnum = telnum;  
        this.group = "";
        this.direction = direction;
        this.siptime = siptime;
        this.times = times;
        this.pyname = ContactsVelriDexFragment.getPinYin(name);
    }

}
