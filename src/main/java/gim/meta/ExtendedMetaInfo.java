/*
 * Adds numeric identifiers, a type and flags to the base object metadata. The object id itself
 * stays a decimal string in the base class, and helper methods convert it to and from long. clone
 * rebuilds a copy by passing every field back through the full constructor.
 */
package gim.meta;

import java.io.Serializable;

public class ExtendedMetaInfo extends MainMetaInfo implements Serializable {
	public  ExtendedMetaInfo(){
	}
	
    /**
     * The numeric objId is stored in the base class as its decimal text, so 42 becomes "42".
     * objectType is mapped to a GiType through fromInt.
     */
    public  ExtendedMetaInfo(int giId,long objId,long addId,int segNumber,int objectType,long parentId,long goId,String stable,int uid,long flags){
    	super(new Long(objId).toString(), 0);
    	
		this.linkId = giId;
		this.addId = addId;
		this.segNumber = segNumber;
		this.type = GiType.fromInt(objectType);
		this.cfgId = goId;
		this.identifier = stable;
		this.counter = uid;
		this.flags = flags;
    	
    }
	private int linkId;
	/**
	 * addId, segNumber and counter are boxed, so they stay null when an object is built with the
	 * no-argument constructor.
	 */
	private Long addId = null;
	private Integer segNumber = null;
	public GiType getType() {
		return type;
	}


	private MainMetaInfo.GiType type = GiType.NULL;
	private long cfgId;
	private String identifier = "";
	private Integer counter = null;
	private long flags;
	@Override
	public int getLinkId() {
		return linkId;
	}
	public void setLinkId(int linkId) {
		this.linkId = linkId;
	}
	public Long getAddId() {
		return addId;
	}
	public void setAddId(Long addId) {
		this.addId = addId;
	}
	public Integer getSegNumber() {
		return segNumber;
	}
	public void setSegNumber(Integer segNumber) {
		this.segNumber = segNumber;
	}
	public long getCfgId() {
		return cfgId;
	}
	public void setCfgId(long cfgId) {
		this.cfgId = cfgId;
	}
	public String getIdentifier() {
		return identifier;
	}
	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}
	public Integer getCounter() {
		return counter;
	}
	public void setCounter(Integer counter) {
		this.counter = counter;
	}
	
	public long getFlags() {
		return flags;
	}
	public void setFlags(long flags) {
		this.flags = flags;
	}

	public void setType(MainMetaInfo.GiType type){
		this.type = type;
	}
	
	/* convenience functions */
	public long getObjectIdAsLong(){
		// Parses the stored string id. A non-numeric id throws NumberFormatException.
		return new Long(this.getObjectId());
	}
	
	public void setObjectIdAsLong(long v){
		this.setObjectId(new Long(v).toString());
	}

	
	/**
	 * The type round-trips through getValue and fromInt, and the parent id is passed as 0. addId,
	 * segNumber and counter are unboxed into primitive parameters, so all three must be non-null
	 * before cloning.
	 */
	@Override
	public MainMetaInfo clone(){
		
		ExtendedMetaInfo newMeta = new ExtendedMetaInfo(
			this.getLinkId(), 
			this.getObjectIdAsLong(), 
			this.getAddId(), 
			this.getSegNumber(), 
			this.getType().getValue(), 
			0, 		// parent id
			this.getCfgId(), 
			this.getIdentifier(), 
			this.getCounter(), 
			this.getFlags()
		);
		return (MainMetaInfo)newMeta;
	}
}
