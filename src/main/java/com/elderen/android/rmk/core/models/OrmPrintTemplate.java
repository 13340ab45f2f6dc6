/*
 * ORMLite entity for the print_template table, storing a template body, an optional compiled form,
 * the model class names it applies to and an internal flag, on top of the catalog fields of
 * OrmCatalog. Each setter keeps the previous value and reports the change through
 * notifyFieldChanged. The class is Parcelable, so its fields also travel between Android
 * components through the CREATOR and writeToParcel pair.
 */
package com.elderen.android.rmk.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elderen.android.rmk.R;
import com.elderen.android.rmk.core.database.dao.PrintTemplateDao;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;

/**
 * Справочник "Шаблоны печати документов"
 */
@DatabaseTable(tableName = "print_template", daoClass = PrintTemplateDao.class)
public class OrmPrintTemplate extends OrmCatalog {
	public static final String FIELD_TARGET_MODEL_LIST = "target_model_list";
	public static final String FIELD_TEMPLATE = "template";
	public static final String FIELD_COMPILED_TEMPLATE = "compiled_template";
	public static final String FIELD_INTERNAL = "internal";

	/**
	 * Android uses this to rebuild instances from a Parcel; it delegates to the Parcel constructor
	 * so the read order lives in one place.
	 */
	public static final Parcelable.Creator<OrmPrintTemplate> CREATOR = new Parcelable.Creator<OrmPrintTemplate>() {
		@Override public OrmPrintTemplate createFromParcel(Parcel in) {
			return new OrmPrintTemplate(in);
		}

		@Override public OrmPrintTemplate[] newArray(int size) {
			return new OrmPrintTemplate[size];
		}
	};

	/**
	 * Model class names the template applies to, kept in a single column; the predefined templates
	 * use names such as OrmCheck and leave it null for the internal kitchen template.
	 */
	@DatabaseField(columnName = FIELD_TARGET_MODEL_LIST)          private String[] targetModelList;
	@DatabaseField(columnName = FIELD_TEMPLATE)                   private String    template;
	/**
	 * Separate from template and not filled by PrintTemplateDao.compile, which renders from
	 * template on each call.
	 */
	@DatabaseField(columnName = FIELD_COMPILED_TEMPLATE)          private String    compiledTemplate;
	@DatabaseField(columnName = FIELD_INTERNAL)                   private boolean   internal;

	public OrmPrintTemplate() {
	}

	public OrmPrintTemplate(Parcel in) {
		// Reads must follow exactly the order in which writeToParcel writes, after the superclass
		// fields, or every later field lands in the wrong member.
		super(in);
		targetModelList = ParcelableHelper.readStringArray(in);
		template = ParcelableHelper.readString(in);
		compiledTemplate = ParcelableHelper.readString(in);
		internal = ParcelableHelper.readBoolean(in);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		ParcelableHelper.write(dest, targetModelList);
		ParcelableHelper.write(dest, template);
		ParcelableHelper.write(dest, compiledTemplate);
		ParcelableHelper.write(dest, internal);
	}

	public String[] getTargetModelList() {
		return targetModelList;
	}

	public void setTargetModelList(String[] targetModelList) {
		// Keeps the old value so change listeners receive both before and after; the other setters
		// follow the same pattern.
		String[] oldValue = this.targetModelList;
		this.targetModelList = targetModelList;
		notifyFieldChanged(FIELD_TARGET_MODEL_LIST, oldValue, targetModelList);
	}

	public String getTemplate() {
		return template;
	}

	public void setTemplate(String template) {
		String oldValue = this.template;
		this.template = template;
		notifyFieldChanged(FIELD_TEMPLATE, oldValue, template);
	}

	public String getCompiledTemplate() {
		return compiledTemplate;
	}

	public void setCompiledTemplate(String compiledTemplate) {
		String oldValue = this.compiledTemplate;
		this.compiledTemplate = compiledTemplate;
		notifyFieldChanged(FIELD_COMPILED_TEMPLATE, oldValue, compiledTemplate);
	}

	public boolean isInternal() {
		return internal;
	}

	public void setInternal(boolean internal) {
		boolean oldValue = this.internal;
		this.internal = internal;
		notifyFieldChanged(FIELD_INTERNAL, oldValue, internal);
	}

	/**
	 * Names come from app string resources, so ElderenPlatform must have a context before these are
	 * called.
	 */
	@Override
	public String getCanonicalName() {
		return ElderenPlatform.instance().getContext().getString(R.string.catalog_print_template);
	}

	@Override
	public String getCanonicalPluralName() {
		return ElderenPlatform.instance().getContext().getString(R.string.catalog_print_template_plural);
	}
}
