package com.selriro.sfchurchapp_98dc026edb740227.models;

/**
 * A holder for one 1-based chapter number.
 */
public class SFChapterModel
{
	//******** properties*****************
	public int mChapter;
	
	//******* constructor ****************
	public SFChapterModel(int chapterNum)
	{
		mChapter = chapterNum;
	}//end constructor()
	
}//end class()
