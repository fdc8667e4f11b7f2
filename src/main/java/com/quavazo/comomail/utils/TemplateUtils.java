package com.quavazo.comomail.utils;

import android.content.Context;
import android.util.Log;

import com.quavazo.comomail.MainActivity;
import com.quavazo.comomail.domain.TemplateDomain;
import com.quavazo.comomail.free.R;
import com.quavazo.comomail.service.TemplateService;

import java.util.Collections;
import java.util.List;

/**
 * Every method holds MainActivity.lock while TemplateService is open.
 */
public class TemplateUtils {

	private static final String TAG = TemplateUtils.class.getSimpleName();
	
	/**
	 * Any exception, including one from a failed lookup, is logged and swallowed, and then nothing
	 * is updated.
	 */
	public static void updateOldTemplate(Context context, int id, String name, String body) {
		
		synchronized (MainActivity.lock) {
			TemplateService.getIstance(context).open();
			try {
				TemplateDomain template = TemplateService.getIstance(context).getTemplateById(id);
				template.setName(name);
				template.setBody(body);
				
				TemplateService.getIstance(context).updateTemplate(template);
			} catch (Exception e) {
				Log.e(TAG, "Error updating template. id=" + id, e);
			} finally {
				TemplateService.getIstance(context).close();
			}
		}
	}
	
	public static void deleteTemplate(Context context, int templateId) {
		
		synchronized (MainActivity.lock) {
			TemplateService.getIstance(context).open();
			try {
				TemplateService.getIstance(context).deleteTemplate(templateId);
			} catch (Exception e) {
				Log.e(TAG, "Error deleting template. id=" + templateId, e);
			} finally {
				TemplateService.getIstance(context).close();
			}
		}
	}
	
	/**
	 * Creation errors are logged only, and the caller gets no result.
	 */
	public static void createNewTemplate(Context context, String name, String body) {
	
		TemplateDomain newTemplate = new TemplateDomain();
		newTemplate.setName(name);
		newTemplate.setBody(body);
		
		synchronized (MainActivity.lock) {
			TemplateService.getIstance(context).open();
			try {
				TemplateService.getIstance(context).createTemplate(newTemplate);
			} catch (Exception e) {
				Log.e(TAG, "Error create new template", e);
			} finally {
				TemplateService.getIstance(context).close();
			}
		}		
	}

	/**
	 * Returns null after logging when the lookup throws.
	 */
	public static TemplateDomain getTemplateById(Context context, final int id) {

		synchronized (MainActivity.lock) {
			TemplateService.getIstance(context).open();
			try {
				return TemplateService.getIstance(context).getTemplateById(id);
			} catch (Exception e) {
				Log.e(TAG, "Error getting template by id=" + id, e);
				return null;
			} finally {
				TemplateService.getIstance(context).close();
			}
		}
	}
	
	/**
	 * Returns an immutable empty list after logging when the lookup throws.
	 */
	public static List<TemplateDomain> getAllTemplates(Context context) {
		
		synchronized (MainActivity.lock) {
			TemplateService.getIstance(context).open();
			try {
				return TemplateService.getIstance(context).getAllTemplates();
			} catch (Exception e) {
				Log.e(TAG, "Error getting all templates", e);
				return Collections.emptyList();
			} finally {
				TemplateService.getIstance(context).close();
			}
		}
	}
	
	/**
	 * Returns the new row id narrowed to int, or -1 if any step fails. The copy's name comes from
	 * template_clone_name_format applied to the original name.
	 */
	public static int cloneTemplate(Context context, int templateId) {

		int newId = -1;

		synchronized (MainActivity.lock) {

			TemplateService.getIstance(context).open();

			try {
				TemplateDomain tBase = TemplateService.getIstance(context).getTemplateById(templateId);
				TemplateDomain tClone = new TemplateDomain();

				tClone.setName(context.getString(R.string.template_clone_name_format, tBase.getName()));
				tClone.setBody(tBase.getBody());
				
				long _id = TemplateService.getIstance(context).createTemplate(tClone);
				newId = (int) _id;
			} catch (Exception e) {
				Log.e(TAG, "Error clone template id=" + templateId, e);
			} finally {
				TemplateService.getIstance(context).close();
			}
		}

		return newId;
	}
	
    /**
     * Exceptions propagate to the caller; close still runs.
     */
    public static int getCountTemplates(Context context) {

        synchronized (MainActivity.lock) {
            TemplateService.getIstance(context).open();
            try {
                return TemplateService.getIstance(context).getCountTemplates();
            } finally {
                TemplateService.getIstance(context).close();
            }
        }
    }
}
