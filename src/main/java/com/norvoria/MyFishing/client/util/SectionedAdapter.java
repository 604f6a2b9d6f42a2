/*
 * Every position lookup walks the sections in order, subtracting each section's size (its item
 * count plus one header) until the position falls inside a section. getItem, getItemViewType and
 * getView share this walk. View type 0 is the header. Each section's own types are shifted up by
 * one plus the type counts of all sections before it, so the list recycles views only among rows
 * of the same kind. The subclass supplies the header view.
 */
package com.norvoria.MyFishing.client.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * Joins several adapters into one list, each section led by one header row that shows its
 * caption. Row 0 is the first header, rows 1..n the first section's n items, row n + 1 the next
 * header, and so on.
 */
public abstract class SectionedAdapter extends BaseAdapter {
	private static final int TYPE_SECTION_HEADER = 0;
	private ArrayList<Section> sections = new ArrayList<Section>();

	protected abstract View getHeaderView(String caption, int index,
			View convertView, ViewGroup parent);

	public void addSection(String caption, Adapter adapter) {
		sections.add(new Section(caption, adapter));
	}

	/**
	 * Returns the live list, so changes made to it change the adapter.
	 */
	public ArrayList<Section> getSections() {
		return sections;
	}

	public void resetSection() {
		sections.clear();
	}

	public Object getItem(int position) {
		for (Section section : sections) {
			if (position == 0) {
				return section;
			}
			// With sections of 3 and 2 items, position 5 skips the first (size 4) to become 1,
			// then lands on item 0 of the second (size 3).
			int size = section.adapter.getCount() + 1;
			if (position < size) {
				return section.adapter.getItem(position - 1);
			}
			position -= size;
		}
		// Positions past the last section give null.
		return null;
	}

	public int getCount() {
		int total = 0;
		for (Section section : sections) {
			total += section.adapter.getCount() + 1;
		}
		return total;
	}

	public int getViewTypeCount() {
		// Starts at 1 to count the shared header type.
		int total = 1;
		for (Section section : sections) {
			total += section.adapter.getViewTypeCount();
		}
		return total;
	}

	public int getItemViewType(int position) {
		int typeOffset = TYPE_SECTION_HEADER + 1;
		for (Section section : sections) {
			if (position == 0) {
				return TYPE_SECTION_HEADER;
			}
			int size = section.adapter.getCount() + 1;
			if (position < size) {
				return typeOffset + section.adapter.getItemViewType(position - 1);
			}
			position -= size;
			// If the first section has 2 types, its items use types 1 and 2 and the second
			// section's items start at 3.
			typeOffset += section.adapter.getViewTypeCount();
		}
		return IGNORE_ITEM_VIEW_TYPE;
	}

	public boolean areAllItemsEnabled() {
		// False makes the list ask isEnabled per row, which keeps headers from being tapped.
		return false;
	}

	public boolean isEnabled(int position) {
		return getItemViewType(position) != TYPE_SECTION_HEADER;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		int sectionIndex = 0;
		for (Section section : sections) {
			if (position == 0) {
				return getHeaderView(section.caption, sectionIndex, convertView,
						parent);
			}
			int size = section.adapter.getCount() + 1;
			if (position < size) {
				return section.adapter.getView(position - 1, convertView, parent);
			}
			position -= size;
			sectionIndex++;
		}
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	public static class Section {
		String caption;
		Adapter adapter;

		Section(String caption, Adapter adapter) {
			this.caption = caption;
			this.adapter = adapter;
		}
	}
}
