/*
 * Stores named text templates, each with an id, a name and a body, in the templates table through
 * BaseService's getDatabase(). Writes build ContentValues from a TemplateDomain. Reads map rows
 * with cursorToTemplate, which reads positions 0 to 2 in allColumns order, and manageCursor closes
 * the cursor once every row is mapped. getIstance lazily keeps one shared instance.
 */
package com.quavazo.comomail.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.quavazo.comomail.database.DatabaseHelper;
import com.quavazo.comomail.domain.TemplateDomain;

import java.util.ArrayList;
import java.util.List;

public class TemplateService extends BaseService
{
    private static TemplateService instance;

	/**
	 * Order must match cursorToTemplate: index 0 is the id, 1 the name and 2 the body.
	 */
	private String[] allColumns = { DatabaseHelper.COLUMN_ID,
				            	        DatabaseHelper.COLUMN_TEMPLATES_NAME,
				            	        DatabaseHelper.COLUMN_BODY};
    
    /**
     * Synchronized, so two threads calling at once cannot build two instances; the context
     * argument of later calls is ignored.
     */
    public static synchronized TemplateService getIstance(Context context)
    {
    	if (instance == null) instance = new TemplateService(context);
    	return instance;
    }

    public TemplateService(Context context)
    {
       super(context);
    }

    public long createTemplate(TemplateDomain template)
    {
    	ContentValues values = new ContentValues();
    	values.put(DatabaseHelper.COLUMN_TEMPLATES_NAME, template.getName());
    	values.put(DatabaseHelper.COLUMN_BODY, template.getBody());

    	// Returns the new row id; insertOrThrow throws SQLException on failure instead of
    	// returning -1.
    	return getDatabase().insertOrThrow(DatabaseHelper.TABLE_TEMPLATES, DatabaseHelper.COLUMN_ID, values);
    }

    public void updateTemplate(TemplateDomain template)
    {
    	ContentValues values = new ContentValues();
    	values.put(DatabaseHelper.COLUMN_TEMPLATES_NAME, template.getName());
    	values.put(DatabaseHelper.COLUMN_BODY, template.getBody());

    	// Matches by template.getId() and changes only the name and body; an id with no row
    	// updates nothing.
    	getDatabase().update(DatabaseHelper.TABLE_TEMPLATES, values, DatabaseHelper.COLUMN_ID + " = " + template.getId(), null);
    }

    public void deleteTemplate(int id)
    {
    	getDatabase().delete(DatabaseHelper.TABLE_TEMPLATES,
                             DatabaseHelper.COLUMN_ID + " = " + id,
                             null);
    }

    public TemplateDomain getTemplateById(int id)
    {
    	Cursor cursor = getDatabase().query(DatabaseHelper.TABLE_TEMPLATES,
                                            allColumns,
                                            DatabaseHelper.COLUMN_ID + " = " + id,
                                            null,
                                            null,
                                            null,
                                            null,
                                            "1");
    	// Stays null when no row has the id or the cursor is null.
    	TemplateDomain templateDomain = null;
    	if (cursor != null)
    	{
	        try
	        {
	            cursor.moveToFirst();
	            while (!cursor.isAfterLast())
	            {
	            	templateDomain = cursorToTemplate(cursor);
	                cursor.moveToNext();
	            }
	        }
	        finally 
	        {
	            cursor.close();
	        }
    	}
        return templateDomain;
    }

	/**
	 * Open cursor over all templates in name order; the caller must close it.
	 */
	public Cursor getCursorAllTemplates()
	{
		return getDatabase().query(DatabaseHelper.TABLE_TEMPLATES,
                                   allColumns,
                                   null,
                                   null,
                                   null,
                                   null,
                                   DatabaseHelper.COLUMN_TEMPLATES_NAME);
	}
	
	public List<TemplateDomain> getAllTemplates()
    {
		Cursor cursor = getCursorAllTemplates();
    	List<TemplateDomain> templates = manageCursor(cursor);
    	return templates;
    }

	public boolean isTemplateNameUsed(String name)
	{
		Cursor cursor = getDatabase().query(DatabaseHelper.TABLE_TEMPLATES,
                                            allColumns,
                                            DatabaseHelper.COLUMN_TEMPLATES_NAME + " = ?",
                                            new String[] {name.trim()},
                                            null,
                                            null,
                                            DatabaseHelper.COLUMN_TEMPLATES_NAME + " LIMIT 5");
    	List<TemplateDomain> templates = manageCursor(cursor);
		if (templates.size() > 0)
		{
			return true;
		}
	    return false;
	}
	
	public int getCountTemplates()
	{
        // count(*) returns one row even for an empty table, so iRes is 0 then.
        Cursor cursor = getDatabase().rawQuery("SELECT count(*) FROM " + DatabaseHelper.TABLE_TEMPLATES, null);
        cursor.moveToFirst();
        int iRes = cursor.getInt(0);
        cursor.close();
        return iRes;
	}
	
    /**
     * Maps every row and closes the cursor; an empty cursor gives an empty list.
     */
    private List<TemplateDomain> manageCursor(Cursor cursor)
    {
    	cursor.moveToFirst();
        List<TemplateDomain> templates = new ArrayList<TemplateDomain>();
        while (!cursor.isAfterLast())
        {
        	TemplateDomain templateDomain = cursorToTemplate(cursor);
        	templates.add(templateDomain);
            cursor.moveToNext();
        }
        // Close the cursor
        cursor.close();
        return templates;
    }

    private TemplateDomain cursorToTemplate(Cursor cursor)
    {
    	TemplateDomain templateDomain = new TemplateDomain();
    	templateDomain.setId(cursor.getInt(0));
    	templateDomain.setName(cursor.getString(1));
    	templateDomain.setBody(cursor.getString(2));
        return templateDomain;
    }

}
