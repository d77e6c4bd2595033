/*
 * Static helpers for an Android app: bitmap scaling, display metrics, HTML page wrappers styled by
 * the user's font-size setting, a rough email check, MD5 hex digests of strings and files,
 * HTML-to-text conversion, zip extraction and a Facebook link intent. The instance methods hash
 * stored content and record the hashes. hashAll runs hashObjects on a new thread, which calls
 * getSyncdata for each id and hands the results to SFAppData.firstTimeAddHashes. hashOfBase
 * inserts three hashes into sync_objects. Several helpers read the SFApplication singleton, and
 * some need its current activity to be set.
 */
package com.selriro.sfchurchapp_98dc026edb740227.base;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import com.cyreza.base.AiDb;
import com.cyreza.base.AiSTr;
import com.selriro.sfchurchapp_98dc026edb740227.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class SFUtil
{
	//****************** helpers **************************
	public static Bitmap getResizedBitmap(Bitmap b, int newWidth, int newHeight)
	{
		int width = b.getWidth();
		int height = b.getHeight();
		// Each axis is scaled on its own, so the aspect ratio is not kept; 200x100 to 100x100
		// gives scaleWidth 0.5 and scaleHeight 1.0.
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		// CREATE A MATRIX FOR THE MANIPULATION
		Matrix matrix = new Matrix();
		// RESIZE THE BIT MAP
		matrix.postScale(scaleWidth, scaleHeight);

		// "RECREATE" THE NEW BITMAP
		Bitmap resizedBitmap = Bitmap.createBitmap(b, 0, 0, width, height, matrix, false);
		return resizedBitmap;
	}//end getResizedBitmap() 

	public static DisplayMetrics displayMetrics()
	{
		SFApplication sfApp = SFApplication.getInstance();
		DisplayMetrics metrics=new DisplayMetrics();
		// Reads the current activity's default display, so this fails if no activity is current.
		// The values are logged at error level on every call.
		sfApp.getCurrentActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		Log.e("METRICS", "D: "+ metrics.density);
		Log.e("METRICS", "D: "+ metrics.densityDpi);
		Log.e("METRICS", "M: "+ metrics);
	
		return metrics;	
	}//end displayMetrics()
	
	public static int densityIdentifier()
	{
		return displayMetrics().densityDpi;		
	}//end densityIdentifier()	
	
	public static HashMap<String, String> htmlEnvelope()
	{
		SFApplication app = SFApplication.getInstance();
		String fontSize;
		String lineHeight;
		// Only "size_small" and "size_large" are matched; any other setting falls to the regular
		// sizes.
		if(app.getFontSize().equals("size_small"))
		{
			// The font-size string resource holds a bare number and gets "px" appended here; line
			// height is used as stored.
			fontSize = app.getString(R.string.sf_font_size_small) +"px";
			lineHeight = app.getString(R.string.sf_line_height_small);
		}
		else if(app.getFontSize().equals("size_large"))
		{
			fontSize = app.getString(R.string.sf_font_size_large) +"px";
			lineHeight = app.getString(R.string.sf_line_height_large);
		}
		else
		{
			fontSize = app.getString(R.string.sf_font_size_regular) +"px";
			lineHeight = app.getString(R.string.sf_line_height_regular);			
		}

		// The head ends with an opened body tag, so callers put their content between the "head"
		// and "tail" entries of the returned map.
		String headHTML="<html>\n"+
					"\t<head>\n"+
					"\t\t<style>\n"+
    				"\t\t\tbody\n"+
    				"\t\t\t{\n"+
					"\t\t\t\tfont-size:"+fontSize+";\n"+
					"\t\t\t\tfont-family:'Open Sans';\n"+
					"\t\t\t\tcolor:#E0E0E0;\n"+
					"\t\t\t\tbackground:#272727;\n"+
					"\t\t\t\tmargin-left:18px;\n"+
					"\t\t\t\tmargin-right:18px;\n"+
					"\t\t\t\tmargin-bottom:40px;\n"+
					"\t\t\t\tline-height:"+lineHeight+";\n"+
					"\t\t\t\t-webkit-user-select: none;\n"+
					"\t\t\t\tuser-select: none;\n"+
					"\t\t\t}\n"+
					"\t\t\tbody *:not(a) { color:#E0E0E0 !important; }\n"+
					"\t\t\ta,a:visited\n"+
					"\t\t\t{\n"+
					"\t\t\t\tcolor:#fffac2 !important;\n"+
					"\t\t\t\t<!-- text-decoration:none !important; -->\n"+
					"\t\t\t}\n"+
    				"\t\t\timg, iframe\n"+
    				"\t\t\t{\n"+
    				"\t\t\t\tmax-width: 100% !important;\n"+
    				"\t\t\t\theight: auto;\n"+
    				"\t\t\t}\n"+
    				"\t\t\t.sflb_section \t\t\t{\n"+
    				"\t\t\t\tbackground:none !important;\n"+
    				"\t\t\t\twidth: 100% !important;\n"+
    				"\t\t\t}\n"+
					"\t\t</style>\n"+
					"\t</head>\n"+
					"<body height='100%' width='100%'>\n";
				
		String tailHTML=	"\t</body>\n"+
							"</html>";
		
		HashMap<String, String> envelope = new HashMap<String, String>();

		envelope.put("head", headHTML);
		envelope.put("tail", tailHTML);
		return envelope;
	}//end htmlEnvelope()
	

	public static String htmlFullScreenVideoEnvelope(String content)
	{
		// Unlike htmlEnvelope, this returns the whole document. It drops margins and padding and
		// stretches images and iframes to fill the page.
		String headHTML="<html>\n"+
					"\t<head>\n"+
					"\t\t<style>\n"+
    				"\t\t\tbody\n"+
    				"\t\t\t{\n"+
					"\t\t\t\tbackground:#272727;\n"+
					"\t\t\t\tmargin:0px;\n"+
					"\t\t\t\tpadding:0px;\n"+
					"\t\t\t\t-webkit-user-select: none;\n"+
					"\t\t\t\tuser-select: none;\n"+
					"\t\t\t}\n"+
    				"\t\t\timg, iframe\n"+
    				"\t\t\t{\n"+
    				"\t\t\t\twidth: 100% !important;\n"+
    				"\t\t\t\theight: 100% !important;\n"+
    				"\t\t\t}\n"+
					"\t\t</style>\n"+
					"\t</head>\n"+
					"<body height='100%' width='100%'>\n";
		
		String tailHTML="\t</body>\n</html>";
		return headHTML + content + tailHTML;
	}//end htmlFullScreenVideoEnvelope()
	
	public static boolean emailIsValid(String email){
		boolean isValid = false;
		if(email.length() >= 6){
			String[] emailParts = email.split("@");
			if(emailParts.length == 2){
				if(emailParts[0].length() >= 1 && emailParts[1].length() >= 4){
					isValid = true;
				}
			}
		}
		return isValid;
	}//end emailIsValid

	public static void logSiteEvent(String eventTag)
	{
		new HashMap<String, String>().put("userTag", "98dc026edb740227");
	}//end logSiteEvent()	
	
	//****************** end helpers **************************

	public static float dp2px(int dp_amt) 
	{
		SFApplication app = SFApplication.getInstance();
		Resources r = app.getCurrentActivity().getResources();
		// Multiplies dp by the display density; 10 dp at density 2.0 gives 20.0 px.
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp_amt, r.getDisplayMetrics());
		return px;
	}//end dp2px()
	
	public static long currentTimestamp()
	{
		// Whole seconds since the epoch; the milliseconds are truncated.
		return System.currentTimeMillis()/1000;
	}//end currentTimestamp()
	
	public static String md5(String text)
	{
		try
		{
			java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset, so non-ASCII text hashes according to
			// that charset.
			byte[] array = md.digest(text.getBytes());
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < array.length; ++i)
			{
				// The mask gives 0 to 255, and OR 0x100 forces three hex digits so substring(1,3)
				// keeps a leading zero. For example, 0x0A becomes "10a" and then "0a", giving 32
				// lowercase hex characters in all.
				sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1,3));
			}
			return sb.toString();
		}
		catch (java.security.NoSuchAlgorithmException e)
		{
		}
		// Reached only when MD5 is unavailable.
		return null;
	}//end md5() 
	
	/**
	 * Feeds the file to the digest in chunks of up to 1024 bytes until read returns -1. It returns
	 * null if the file does not exist.
	 */
	public static byte[] createChecksum(String filename) throws Exception 
	{ 
		File file = new File(filename);
		if( file.exists() )
		{
		       InputStream fis = new FileInputStream(filename);
		       byte[] buffer = new byte[1024];
		       MessageDigest complete = MessageDigest.getInstance("MD5");
		       int numRead;
	
		       do {
		           numRead = fis.read(buffer);
		           if (numRead > 0) {
		               complete.update(buffer, 0, numRead);
		           }
		       } while (numRead != -1);
	
		       fis.close();
		       return complete.digest();
	    }
		return null;//if file doesnt exist, no hash
	}//end createChecksum() 	

	public static String md5HashOfPath(String filename) throws Exception 
	{
		byte[] b = createChecksum(filename);
		String result = "";

		for (int i=0; i < b.length; i++) 
		{
		     // Adding 0x100 keeps two hex digits per byte: 0x0A becomes 266, which is "10a" and
		     // then "0a".
		     result += Integer.toString( ( b[i] & 0xff ) + 0x100, 16).substring( 1 );
		}
		return result;
	}//end md5HashOfPath() 	
	

	
	
	public void hashAll()
	{
		// Each call starts a separate thread and returns at once, without waiting for hashing to
		// finish.
		new Thread(new Runnable() 
		{ 
        	@Override 
        	public void run()
        	{
        		hashObjects(); 
        	} 
		}).start(); 	
	}//end hashAll() 
			
	
	
	public void hashOfBase()
	{
		SFApplication app = SFApplication.getInstance();
		AiDb db = app.getDb();
		
		// Only the meta rows of section_content row 1 are read.
		String sqlGetMetas = "SELECT meta_key,meta_value FROM section_content_meta WHERE  section_content_id = 1";
		
		String[][] metas = db.query(sqlGetMetas);
		// concatenation starts from null, so each result begins with "null"
		String addrConcat = null;
		String socialConcat = null;
		String donateConcat = null;
		HashMap<String, String> metaMap = new HashMap<String, String>(); 
		for(int i=0; i<metas.length; i++)
		{
			// If a key appears more than once, the last row read wins.
			metaMap.put(metas[i][0], metas[i][1]);
		}
		// A key absent from the map appends the text "null".
		socialConcat += metaMap.get("email");
		socialConcat += metaMap.get("phone");
		socialConcat += metaMap.get("facebook");
		socialConcat += metaMap.get("twitter");
		socialConcat += metaMap.get("content");	
		
		addrConcat += metaMap.get("address");
		addrConcat += metaMap.get("city");
		addrConcat += metaMap.get("state");
		addrConcat += metaMap.get("zip");

		donateConcat += metaMap.get("donateurl");
		// The order here fixes which hash goes to which type below: 0 is connect, 1 is location, 2
		// is donate.
		String[] morphedFields = new String[]{socialConcat, addrConcat, donateConcat};		
		
		String[] md5s = new String[morphedFields.length];
		for(int i=0; i<md5s.length; i++)
		{
			md5s[i] = md5(morphedFields[i]);
		}
		
		// Plain INSERT, so each call adds three rows unless the table's constraints reject them.
		String sqlInsertSyncSql = "INSERT INTO sync_objects ( hash_value, object_type ) VALUES ( ?, ? )";
		db.noReturnQuery(sqlInsertSyncSql, new Object[]{ md5s[0], "connect" });
		db.noReturnQuery(sqlInsertSyncSql, new Object[]{ md5s[1], "location" });
		db.noReturnQuery(sqlInsertSyncSql, new Object[]{ md5s[2], "donate" });
	}//end hashOfBase()

	
	public void hashObjects()
	{
		SFAppData appData = new SFAppData();
		SFApplication app = SFApplication.getInstance();
		
//		get how many objects exist
		int objectCount;

		AiDb db = app.getDb();

		String query = "\tSELECT COUNT(*) ";
		query += "\t\tAS count ";
		query += "\t\tFROM section_content";
		objectCount = AiSTr.denullifyInt(db.query(query)[0][0]);
		
		
//		itterate those objects by incrementing ids
		ArrayList<String[]> objs = new ArrayList<String[]>(); 
		
		// Ids 0 up to count minus 1 are visited in order; with 3 rows, getSyncdata receives 0, 1
		// and 2.
		for(int i=0;i<objectCount; i++)
		{
			objs.add(getSyncdata(i));
		}
		
		// All entries are gathered first and handed over in one call.
		appData.firstTimeAddHashes(objs);
	}//end hashObjects()

	/**
	 * Returns {external id as a decimal string, MD5 of the tag's hash fields joined in list order
	 * with no separator, tag}.
	 */
	public String[] getSyncdata(int id)
	{
		SFAppData appData = new SFAppData();
		String[] syncdata = new String[3];
		
		String sf_tag = appData.getTagById(id);
		
		ArrayList<String> hashables = appData.getHashFieldMap(sf_tag);
		
		String concat = "";
		for(int j=0; j<hashables.size(); j++)
		{
			concat += hashables.get(j);
		}
		syncdata[0] = (Integer.valueOf(appData.getExternalIdById(id))).toString();
		syncdata[1] = md5(concat);
		syncdata[2] = sf_tag;
		
		return syncdata;
	}//end getSyncdata()


	public static CharSequence stripHtml(String html)
	{
		// Html.fromHtml puts U+FFFC where images were. That character, newlines and non-breaking
		// spaces all become plain spaces, and the ends are trimmed.
		return Html.fromHtml(html).toString().replace('\n', ' ').replace('\u00A0', ' ').replace('\uFFFC', ' ').trim();
	}//end stripHtml()


	public static BitmapFactory.Options commonImgOpt()
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A sample size of 2 decodes at half width and height, so 1000x800 becomes 500x400.
		// inScaled false skips density scaling.
		options.inSampleSize = 2;
		options.inScaled = false;
		return options;
	}//end commonImgOpt()
	
	/**
	 * When the first <img> starts within the first 300 characters, it removes &nbsp;-only divs
	 * before it, so no blank lines are left above the content once the image is gone. After that,
	 * every <img> tag is stripped.
	 */
	public static String stripImg(String innerHtml)
	{
		String tempHTML = innerHtml;
		int firstIndex = tempHTML.indexOf("<img");

		if( (firstIndex > -1) && (firstIndex < 300) )
		{
			tempHTML = innerHtml.substring(0, firstIndex);
			// Matches a div holding only &nbsp; and optional whitespace; for example "<div> &nbsp;
			// </div>" is replaced by a comment.
			tempHTML = tempHTML.replaceAll("<div>(\\s*)&nbsp;(\\s*)</div>", "<!-- space removed -->");
			
			tempHTML += innerHtml.substring(firstIndex);
		}
		
		// The non-greedy match removes each img tag up to its first '>'; separate closing tags are
		// removed on the next line.
		tempHTML = tempHTML.replaceAll("<img(.*?)>", ""); 
		tempHTML = tempHTML.replaceAll("</img>", ""); 
		
		return tempHTML;
	}//end stripImg()

	public static boolean unpackZip(String path, String fileName)
	{
		// Ensures path + fileName and path + entry name form proper paths, so "/data/x" becomes
		// "/data/x/".
		if(!path.substring(path.length() - 1).equals("/"))
		{
			path += "/";
		}
		
		InputStream is;
		ZipInputStream zis = null;
		FileOutputStream fout = null;
		try 
		{
			String filename;
			is = new FileInputStream(path + fileName); //FileInputStream(path) where path = '/.../app_fileName.zip'
			zis = new ZipInputStream(new BufferedInputStream(is));          
			ZipEntry ze;
			byte[] buffer = new byte[1024];
			int count;
			// The trailing separator stops a sibling such as "/data/x2" from passing the prefix
			// check against "/data/x".
			String basePath = new File(path).getCanonicalPath() + File.separator;

			while ((ze = zis.getNextEntry()) != null) 
			{
				filename = ze.getName();
				// skip entries that would land outside the target directory
				if (!new File(path + filename).getCanonicalPath().startsWith(basePath))
				{
					continue;
				}
				// Folders are made only for directory entries. A file entry whose parent was not
				// created earlier makes FileOutputStream throw, and the method then returns false.
				if (ze.isDirectory()) 
				{
					File fmd = new File(path + filename);
					fmd.mkdirs();
					continue;
				}

				fout = new FileOutputStream(path + filename);
				
				// read returns -1 at the end of the current entry, not of the archive.
				while ((count = zis.read(buffer)) != -1) 
				{
					fout.write(buffer, 0, count);             
				}

				fout.close();               
				zis.closeEntry();
			}

			zis.close();
		} 
		catch(IOException e)
		{
			e.printStackTrace();
			// the archive and the file being written are closed on this path too
			try
			{
				if (fout != null) fout.close();
				if (zis != null) zis.close();
			}
			catch (IOException ignored)
			{
			}
			// Files extracted before the error stay on disk.
			return false;
		}

		return true;
	}//end unpackZip()
	
	public static Intent getFacebookIntent(String url, Context context)
	{
		try 
		{
			URI uri = new URI(url);
			String path = uri.getPath();
			int lastSegSeparator = path.lastIndexOf("/");
			String identifier = path.substring(lastSegSeparator+1).trim();
			if(identifier.equals(identifier.replaceAll("[^0-9]", "")))
			{
				try{
					context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
					return new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + identifier));
				}catch(Exception f){
					return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				}

			}
		} 
		catch (Exception e)
		{
			// A malformed URL also falls through to opening the web URL.
			e.printStackTrace();
		}

		return new Intent(Intent.ACTION_VIEW, Uri.parse(url)); 
	}//end getFacebookIntent()

	
}//end class
