/*
 * Holds one firmware release's packed version number, id, title, description and registration
 * date, and passes the number with its formatted name to the Sprav base constructor.
 * getVersionName decodes the packed number, and toString falls back to it when no title is set.
 */
package sbgc.common;

import java.util.Date;

import sbgc.object.Sprav;

/**
 * Firmware version info
 *
 */
public class FirmwareInfoImpl extends Sprav implements IFirmwareInfo{

	public final static int BETA_STABLE = 9;
	
	
	private int version     = -1;

	private int versionId     = -1;

	private String title 			  = null;
	
    private String description 	      = null;

    private Date regDate 	      = null;


    public FirmwareInfoImpl(int version, int versionId, String title, String description, Date regDate) {
    	super(version, getVersionName(version));
		this.version = version;
		this.versionId = versionId;
		this.title = title;
		this.description = description;
		this.regDate = regDate;
	}
    
    /**
     * Packs major, two-digit minor and beta digit as major*1000 + minor*10 + beta; 2455 gives
     * major 2, minor 45, beta 5, so "2.45 b5", while 2459 gives "2.45" because beta 9 marks a
     * stable build.
     */
    public static String getVersionName(int ver)
	{
		int major = ver/1000;
		int minor = ver%1000/10;						
		int beta = ver%10;

		StringBuilder buffer = new StringBuilder();
		buffer.append(major).append(".").append(String.format("%02d", minor));
		if(beta!=BETA_STABLE) buffer.append(" b").append(beta);
		
		return buffer.toString();
	}    


	public void setVersion(int version) {
		this.version = version;
	}

	@Override
	public int getVersion() {
		return version;
	}

	public void setVersionId(int versionId) {
		this.versionId = versionId;
	}

	@Override
	public int getVersionId() {
		return versionId;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getTitle() {
		return title;
	}
	
	@Override
	public String getDescription() {
		return description;
	}


	public void setRegDate(Date regDate) {
		this.regDate = regDate;
	}

	@Override
	public Date getRegDate() {
		return regDate;
	}
	
	@Override
	public String toString() {
		if(title != null )
			return title; 
		else
			return getVersionName(version);
	}
	

}
