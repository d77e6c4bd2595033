/*
 * Describes one Bible book from a database row map and builds one chapter model for each chapter,
 * numbered from 1.
 */
package com.selriro.sfchurchapp_98dc026edb740227.models;

import com.cyreza.base.AiSTr;

import java.util.HashMap;

public class SFBookModel
{
	//******** properties*****************
	public String mAbbreviation;
	public String mFullname;
	public int mBookId; 
	public int mNumChapters;
	public int mPriority;

	public SFChapterModel[] mChapters;
	
	//******* constructor ****************
	public SFBookModel(HashMap<String, String> bookInfo)
	{
		updateMembers(bookInfo);
		
		//create content arrays
		mChapters = new SFChapterModel[mNumChapters];
		// The array length follows last_chapter, so last_chapter 50 gives chapters 1 to 50 at
		// indexes 0 to 49.
		for(int c=0; c<mNumChapters; c++)
		{
			mChapters[c] = new SFChapterModel(c+1);
		}
	}//end constructor()

	public void updateMembers(HashMap<String, String> bookInfo)
	{
		mAbbreviation = bookInfo.get("abbreviation");
		mFullname = bookInfo.get("full_name");
		mBookId = AiSTr.denullifyInt(bookInfo.get("book_id")); 
		mNumChapters = AiSTr.denullifyInt(bookInfo.get("last_chapter"));
		mPriority = AiSTr.denullifyInt(bookInfo.get("book_order"));
	}//end updateMembers()
	
}//end class()
