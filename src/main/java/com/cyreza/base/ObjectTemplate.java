package com.cyreza.base;

import com.selriro.sfchurchapp_98dc026edb740227.R;
import com.selriro.sfchurchapp_98dc026edb740227.base.SFApplication;

import java.util.HashMap;

	public class ObjectTemplate implements AiOT 
	{
		public int mId;
		public int mActive;
		public AiDb mDb;
		public String mStringData;
		public int mIntData;

		/*
		 * ObjectTemplate(int id)
		 * 
		 * This triggers creation of the ObjectTemplate, and (if a valid ID is
		 * passed) the assignment of variables.
		 * 
		 * To create a blank ObjectTemplate pass -1. To create an existing
		 * ObjectTemplate pass its ID. For a new ObjectTemplate, call add()
		 * after a blank ObjectTemplate has been created
		 */
		public ObjectTemplate(int id) 
		{
			// Negative ids become 0, so the load in assignMemberVars() finds no row and the fields
			// keep their blank defaults.
			if (id < 0)
				id = 0;

			mDb = SFApplication.getInstance().getDb();
			mId = id;

			assignMemberVars();
		}

		// This runs a check on the member variables to make sure that they
		// contain the right
		// information to be saved
		// Returns a string of error messages, or "ok" if there are no errors
		public String checkMemberVars(boolean makingNewId) 
		{
			String errorStr = "";
			AiICs check = new AiICs();

			// Check input is not blank

			if (!check.checkBlank(mStringData))
				errorStr += R.string.error_stringDataBlank;

			// An int always gives non-blank text, "0" included.
			if (!check.checkBlank(Integer.toString(mIntData)))
				errorStr += "2131492957";

			// Check that there are no other duplicates

			if (makingNewId) 
			{
				if (!check.checkDuplicates(mStringData, "ObjectTemplate", "string_data"))
					errorStr += "2131492960";

				if (!check.checkDuplicates(mIntData, "ObjectTemplate", "int_data"))
					errorStr += "2131492958";
			} 
			else 
			{
				if (!check.checkDuplicates(mStringData, "ObjectTemplate", "string_data", "id", mId))
					errorStr += "2131492960";

				if (!check.checkDuplicates(mIntData, "ObjectTemplate", "int_data", "id", mId))
					errorStr += "2131492958";
			}

			// Codes are joined with no separator; an empty result becomes "ok".
			if (errorStr.length() < 1)
				errorStr = "ok";

			return errorStr;
		}

		// Grabs the member variables from a form & puts their values in the
		// instance variables
		// returns true on success, false on failure
		public boolean populateMemberVars(HashMap<String, String> formVars) 
		{
			mStringData = AiSTr.denullifyString(formVars.get("stringData"));
			mIntData = AiSTr.stringToInt(formVars.get("intData"));

			return true;
		}

		// Grabs the member variables from the database for a clicked ObjectTemplate and assigns them to the instance variables
		public void assignMemberVars() 
		{
			mStringData = "";
			mIntData = 0;
			mActive = 0;

			// If no row has this id, the blank defaults set above stay in place.
			String query = "" + "SELECT string_data, int_data, active " + "FROM ObjectTemplate " + "WHERE id = " + mId;
			String[][] result = mDb.query(query);

			for (int i = 0; i < result.length; i++) 
			{
				mStringData = AiSTr.denullifyString(result[i][0]);
				mIntData = AiSTr.stringToInt(result[i][1]);
				mActive = AiSTr.stringToInt(result[i][2]);
			}
		}

		// Add a new ObjectTemplate to the DB and return the id (returns 0 on failure)
		public int add() 
		{
			int newId = 0;
			// insertBlank returning 0 means the insert failed, and then nothing further is
			// written.
			mId = mDb.insertBlank("ObjectTemplate", "id");

			// Get the id & assign it to the object
			if (mId != 0) 
			{
				newId = mId;
				// add() always marks the row active before saving the field values.
				setActive(1);
				save();
			}

			return newId;
		}

		// Saves the the currently loaded ObjectTemplate - details should be entered into the member variables beforehand
		// & existing ID passed into the ObjectTemplate when creating.  It's best to checkMemberVars() before saving.
		// Returns the ID of the currently-saved ObjectTemplate
		public int save() 
		{
			String query = ""
					+ "UPDATE\t\tObjectTemplate "
					+ "SET \t\tstring_data = '"
					+ AiSTr.dbEscape(mStringData) + "', int_data =  "
					+ mIntData + " " + "WHERE id = " + mId;

			mDb.noReturnQuery(query);
			
			return mId;
		}

		// Deletes the ObjectTemplate from the database, or just marks it inactive
		public boolean remove(boolean forever) 
		{
			if (forever) 
			{
				String query = "DELETE FROM ObjectTemplate " + "WHERE id = " + mId;
				mDb.noReturnQuery(query);
			} 
			else 
			{
				setActive(0);
			}

			return true;
		}

		// Sets the active status of an ObjectTemplate
		public boolean setActive(int newStatus) 
		{
			// Only 0 and 1 are written; any other value changes nothing and returns false.
			if (newStatus == 0 || newStatus == 1) 
			{
				String query = "UPDATE ObjectTemplate "
					+ "SET active = " + newStatus + " "
					+ "WHERE id = " + mId;

				mDb.noReturnQuery(query);
				return true;
			} 
			else 
			{
				return false;
			}
		}

		// Returns an array of all ObjectTemplates
		public static ObjectTemplate[] getAll(String orderBy, boolean includeInactive) 
		{
			Integer[] allObjectTemplateIds = getAllIds(orderBy, includeInactive);
			ObjectTemplate[] allObjectTemplates = new ObjectTemplate[allObjectTemplateIds.length];

			for (int i = 0; i < allObjectTemplateIds.length; i++)
			allObjectTemplates[i] = new ObjectTemplate(allObjectTemplateIds[i]);

			return allObjectTemplates;
		}

		// Returns an array the IDs for all ObjectTemplates, with given ORDER BY clause
		public static Integer[] getAllIds(String orderBy, boolean includeInactive) 
		{
			AiDb myDb = SFApplication.getInstance().getDb();

			String query = "SELECT id " + "FROM ObjectTemplate ";

			if (!includeInactive)
				query += "WHERE active = 1 ";

			// orderBy is placed into the SQL unescaped and must not be empty, or the query ends
			// after ORDER BY.
			query += "ORDER BY " + orderBy;
			String[][] result = myDb.query(query);

			Integer[] allIds = new Integer[result.length];

			for (int i = 0; i < result.length; i++)
				allIds[i] = AiSTr.stringToInt(result[i][0]);

			return allIds;
		}

		// Get the id of an ObjectTemplate from its title
		public static int idFromTitle(String title) 
		{
			int objectId = 0;

			AiDb myDb = SFApplication.getInstance().getDb();
			// Both sides are lowercased so the title match ignores case; only the first matching
			// row is used.
			String query = "SELECT id " + "FROM ObjectTemplate " + "WHERE LOWER( string_data ) = '" + AiSTr.dbEscape(title.toLowerCase()) + "'";
			String[][] result = myDb.query(query);

			if (result.length > 0)
				objectId = Integer.valueOf(result[0][0]);

			return objectId;
		}

	}
