/*
 * Holds one menu row's icon, id, text label or label resource, a free tag and a callback. Every
 * setter returns this, so the constructors set all fields in one chain.
 */
package net.zenvalin.android.client.common;

import app.archive.TextUtil;

public class MenuDialogItem
{
	int icon = 0;
	int id = 0;
	String label = "";
	/**
	 * When non-zero, MenuAdapter shows this resource instead of the text label.
	 */
	int labelRes = 0;
	Object tag = null;
	MenuItemCallback callback = null;

	public MenuDialogItem()
	{ }

	public MenuDialogItem(int icon, int id, int labelRes, Object tag, MenuItemCallback callback)
	{
		setIcon(icon).setId(id).setLabelRes(labelRes).setTag(tag).setCallback(callback);
	}

	public MenuDialogItem(int icon, int id, String label, Object tag, MenuItemCallback callback)
	{
		setIcon(icon).setId(id).setLabel(label).setTag(tag).setCallback(callback);
	}

	public int getIcon()
	{
		return icon;
	}

	public MenuDialogItem setIcon(int icon)
	{
		this.icon = icon;
		return this;
	}

	public int getId()
	{
		return id;
	}

	public MenuDialogItem setId(int id)
	{
		this.id = id;
		return this;
	}

	public String getLabel()
	{
		return label;
	}

	public MenuDialogItem setLabel(String label)
	{
		// A null label is stored as an empty string.
		this.label = TextUtil.nonNullOrDefault(label, "", false);
		return this;
	}

	public int getLabelRes()
	{
		return labelRes;
	}

	public MenuDialogItem setLabelRes(int labelRes)
	{
		this.labelRes = labelRes;
		return this;
	}

	public Object getTag()
	{
		return tag;
	}

	public MenuDialogItem setTag(Object tag)
	{
		this.tag = tag;
		return this;
	}

	public MenuDialogItem setCallback(MenuItemCallback callback)
	{
		this.callback = callback;
		return this;
	}

	public boolean invoke()
	{
		// Without a callback selection reports false.
		return (null != callback) ? callback.onSelected(this) : false;
	}
}
