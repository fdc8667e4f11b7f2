package com.quavazo.comomail.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.quavazo.comomail.domain.TemplateDomain;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access for the "templates" table, with the same lazy singleton pattern as MessageService.
 */
public class TemplateService extends BaseService
{
    private static TemplateService instance;

	private String[] allColumns = { "_id",
				            	        "name",
				            	        "body"};
    
    /**
     * The first caller's context creates the instance, and later context arguments are ignored.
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
    	values.put("name", template.getName());
    	values.put("body", template.getBody());

    	// insertOrThrow raises on failure rather than returning -1.
    	return getDatabase().insertOrThrow("templates", "_id", values);
    }

    public void updateTemplate(TemplateDomain template)
    {
    	ContentValues values = new ContentValues();
    	values.put("name", template.getName());
    	values.put("body", template.getBody());

    	getDatabase().update("templates", values, "_id" + " = " + template.getId(), null);
    }

    public void deleteTemplate(int id)
    {
    	getDatabase().delete("templates",
                             "_id" + " = " + id,
                             null);
    }

    public TemplateDomain getTemplateById(int id)
    {
    	Cursor cursor = getDatabase().query("templates",
                                            allColumns,
                                            "_id" + " = " + id,
                                            null,
                                            null,
                                            null,
                                            null,
                                            "1");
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
	 * Sorted by name. The caller owns the returned cursor and must close it.
	 */
	public Cursor getCursorAllTemplates()
	{
		return getDatabase().query("templates",
                                   allColumns,
                                   null,
                                   null,
                                   null,
                                   null,
                                   "name");
	}
	
	public List<TemplateDomain> getAllTemplates()
    {
		Cursor cursor = getCursorAllTemplates();
    	List<TemplateDomain> templates = manageCursor(cursor);
    	return templates;
    }

	/**
	 * The name is trimmed before comparison, and a null name throws. The LIMIT is carried inside
	 * the orderBy text; only whether any row exists matters, so at most five rows are read.
	 */
	public boolean isTemplateNameUsed(String name)
	{
		Cursor cursor = getDatabase().query("templates",
                                            allColumns,
                                            "name" + " = ?",
                                            new String[] {name.trim()},
                                            null,
                                            null,
                                            "name" + " LIMIT 5");
    	List<TemplateDomain> templates = manageCursor(cursor);
		if (templates.size() > 0)
		{
			return true;
		}
	    return false;
	}
	
	public int getCountTemplates()
	{
        Cursor cursor = getDatabase().rawQuery("SELECT count(*) FROM " + "templates", null);
        cursor.moveToFirst();
        int iRes = cursor.getInt(0);
        cursor.close();
        return iRes;
	}
	
    /**
     * Consumes and closes the cursor. An empty cursor yields an empty list.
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

    /**
     * Columns are read by position and must follow the allColumns order: _id, name, body.
     */
    private TemplateDomain cursorToTemplate(Cursor cursor)
    {
    	TemplateDomain templateDomain = new TemplateDomain();
    	templateDomain.setId(cursor.getInt(0));
    	templateDomain.setName(cursor.getString(1));
    	templateDomain.setBody(cursor.getString(2));
        return templateDomain;
    }

}
