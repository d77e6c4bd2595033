/*
 * One inbox post built from a key-value map. getAll builds such maps from the database: the posts'
 * content rows come first, then each post's meta rows, so each map merges the metadata with the
 * decoded content.
 */
package com.selriro.sfchurchapp_98dc026edb740227.models;

import com.cyreza.base.AiDb;
import com.cyreza.base.AiSTr;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFApplication;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

public class SFInboxItemModel
{
	//********* properties *******************
	public String mContent;
	public String mObjectType;
	public String mPayload;
	public String mPostDate;
	public String mImage;
	public String mExternalId; 
	
	public SFInboxItemModel(HashMap<String, String> hashMap)
	{
		refreshMembers(hashMap);
	}//end constructor()
	
	public void refreshMembers(HashMap<String, String> hashMap)
	{
		// The reset matters for the payload: if its key is missing or decoding fails, the
		// exception is caught and mPayload stays empty instead of keeping an old value.
		mContent = "";
		mObjectType = "";
		mPayload = "";
		mPostDate = ""; 
		mImage = "";
		mExternalId = "";
		
		// Keys missing from the map leave these fields null.
		mContent = hashMap.get("content");
		mObjectType = hashMap.get("objecttype");
		try{ 
			mPayload = URLDecoder.decode(hashMap.get("payload"),"UTF-8");
		}catch(Exception e){ e.printStackTrace(); }
		mPostDate = hashMap.get("postdate"); 
		mImage = hashMap.get("image");
		mExternalId = hashMap.get("externalid");
	}//end refreshMembers()
	
	
	//static class helpers
	public static ArrayList<HashMap<String, String>> getAll()
	{
		SFApplication app = SFApplication.getInstance();
		AiDb db = app.getDb();
		ArrayList<HashMap<String,String>> rows = new ArrayList<HashMap<String,String>>();
		String sql = "SELECT id, content ";
		sql += " FROM section_content ";
		sql += " WHERE ondevice_section_id =";
		sql += "    (SELECT id FROM ondevice_sections WHERE sf_tag = 'inbox' ) ";
		// Newest-positioned posts come first, since position_index is sorted high to low; the
		// returned list keeps that order.
		sql += " ORDER BY position_index DESC";
			
		
		String[][] response = db.query(sql);

		//PROCESS POSTS
		if(response.length > 0)
		{
			Integer[] ids = new Integer[response.length];
			String[] contents = new String[response.length];

			for(int post=0; post<response.length; post++)
			{
				ids[post] = AiSTr.denullifyInt(response[post][0]);
				try 
				{
					contents[post] = URLDecoder.decode(AiSTr.denullifyString(response[post][1]), "UTF-8");
				} 
				catch (Exception e)
				{
					// If decoding fails, that post's content stays null.
					e.printStackTrace();
				}
			}//end for post
			
			for(int q=0; q<ids.length; q++)
			{
				HashMap<String,String> hashMap = new HashMap<String,String>();
				String metaqry = "SELECT meta_key, meta_value ";
				metaqry += " FROM section_content_meta ";
				// One query per post, so ten posts mean eleven queries in all.
				metaqry += " WHERE section_content_id = " + ids[q];
				
				String[][] metas = db.query(metaqry);
				
				for(int j=0; j<metas.length; j++)
				{
					hashMap.put(AiSTr.denullifyString(metas[j][0]), AiSTr.denullifyString(metas[j][1]));
				}
				// Put after the metas, so it replaces any meta also keyed "content".
				hashMap.put("content", contents[q]);

				rows.add(hashMap);
			}
		}
		return rows; 
	}//end getAll()
	
}//end class()
