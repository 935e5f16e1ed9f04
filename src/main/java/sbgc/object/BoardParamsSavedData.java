/*
 * Snapshot mapped by XStream that stores board parameters with either one profile or all profiles,
 * plus the firmware and app versions at save time. join merges a loaded snapshot into the live
 * parameters: it installs the profile array, checks the structure against the live object with
 * validate, then calls the version-change hooks. validate walks the loaded object graph
 * reflectively against a reference object.
 */
package sbgc.object;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.logging.Logger;

import callalin.CallaLinApp;

/**
 * Just a wrapper for use with XStream
 * Used to save/restore board parameters to file
 */
@XStreamAlias("saved-configuration")
public class BoardParamsSavedData 
{
	final static Logger logger = Logger.getLogger(BoardParamsSavedData.class.getName());

	@XStreamAlias("board-params")
	public BoardParams params = null;

	@XStreamAlias("profile")
	public BoardProfile profile = null;

	@XStreamAlias("all-profiles")
	public BoardProfile[] profiles = null;
	
	public int firmwareVer = 0;
	public int appVer = 0;
	
	/**
	 * A non-negative profile_idx saves that single profile; a negative one saves all profiles.
	 * firmwareVer stays 0 when info is null.
	 */
	public BoardParamsSavedData(BoardParams params, int profile_idx, BoardInfo info)
	{
		this.params = params;
		if(profile_idx>=0)
			profile = params.profiles[profile_idx];
		else
			profiles = params.profiles;

		if(info!=null) 
			firmwareVer = info.frwVer;
		
		appVer = CallaLinApp.version.getFullVer();
	}

	
	public BoardParams join(BoardParams current, int currentProfile) throws Exception
	{
		BoardInfo info = BoardInfo.getBoardInfo();

		try {
			params.curProfile = currentProfile;
			
			if(current.profiles.length < currentProfile+1)
				throw new Exception("Current board params implementation does not support more than "+params.profiles.length+" profiles!");
				
			
			if(profiles != null)
			{
				params.profiles = profiles;
			}
			else if(profile!=null)
			{
				// For a single-profile file, copies the live profile references and replaces only
				// the current slot, so other profiles keep their live values.
				params.profiles = new BoardProfile[current.profiles.length];
				for(int i=0; i<current.profiles.length; i++)
					params.profiles[i] = current.profiles[i];
				
				params.profiles[currentProfile] = profile;
			}else
				throw new Exception("File contains no profile data!");
			
			
			// The live parameters serve as the reference, so the loaded data keeps the live
			// structure.
			params = (BoardParams)validate(params, current);
			
			// Runs the hook when the saved firmware is unknown (0), or when the board reports a
			// different nonzero version; saved 2600 with board 2610 triggers it.
			if(info!=null && (firmwareVer == 0 || info.frwVer > 0 && info.frwVer != firmwareVer))
				params.onFirmwareVersionChange(firmwareVer, info.frwVer);

			int curAppVer = CallaLinApp.version.getFullVer();
			// Same rule for the application version: unknown or different triggers
			// onAppVersionChange.
			if(appVer==0 || appVer != curAppVer)
				params.onAppVersionChange(appVer, curAppVer);
				
			
			return params;
			
		} catch(Exception e) { throw new Exception("Error applying loaded params: "+e.toString()); }
	}

	
	/** Check using reference object:
	 *  1. Replace objects with incompatible class
	 *  2. Check each field and object in arrays
	 */
	static Object validate(Object new_obj, Object ref_obj) throws Exception
	{
		Object new_obj_copy = new_obj;
		// When either side is null the loaded value is returned as it is.
		if(new_obj!=null && ref_obj!=null)
		{
			if(new_obj.getClass().equals(ref_obj.getClass()))
			{
				// The result is the reference array itself, filled with validated elements over
				// the shorter length; extra loaded elements are dropped and extra reference
				// elements keep their values.
				if(ref_obj.getClass().isArray()) 
				{
					new_obj = ref_obj;
					for(int i=0; i<Math.min(Array.getLength(ref_obj), Array.getLength(new_obj_copy)); i++)
						Array.set(new_obj, i, validate(Array.get(new_obj_copy, i), Array.get(ref_obj, i)));
				}
				else if(ref_obj.getClass().isAssignableFrom(java.lang.Number.class)
						|| ref_obj.getClass().isAssignableFrom(java.lang.String.class))
				{
				}
				else
				{
					// Recurses only into public fields that are neither static nor final.
					for(Field f: ref_obj.getClass().getFields())
					{
						if(!Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()))
							f.set(new_obj, validate(f.get(new_obj), f.get(ref_obj)));
					}
				}
			}
			else
			{
				// On a class mismatch the reference object replaces the loaded one.
				logger.warning("Class mismatch: "+new_obj.getClass().getName()+" over "+ref_obj.getClass().getName());
				new_obj = ref_obj;
			}
		}
		
		return new_obj;
	}
	
}
