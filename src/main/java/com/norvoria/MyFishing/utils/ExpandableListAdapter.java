/*
 * Serves a list of DateInfor as the groups. Each group's children come from one list chosen by the
 * type fixed at construction, and children() makes that choice for every child method. setList
 * only swaps the data; the caller then calls notifyDataSetChanged, as InformationActivity does.
 * Group rows show the date and title, and child rows show each entry's text.
 */
package com.norvoria.MyFishing.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.norvoria.MyFishing.infor.ContentInfor;
import com.norvoria.MyFishing.infor.DateInfor;
import com.norvoria.MyFishing.infor.SponsorInfor;
import com.norvoria.MyFishingFree.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Date groups (DateInfor) with their entries as children: the sponsors for type 1 (catalog), the
 * information items (ContentInfor) for any other type.
 */
public class ExpandableListAdapter extends BaseExpandableListAdapter {

	private LayoutInflater mInflater;
	private int type;
	/**
	 * Starts empty, so the counts are 0 before the first setList.
	 */
	private ArrayList<DateInfor> list = new ArrayList<DateInfor>();

	public ExpandableListAdapter(Context context, int type) {
		this.mInflater = LayoutInflater.from(context);
		this.type = type;
	}

	public void setList(ArrayList<DateInfor> list) {
		// Null becomes an empty list, so clearing the screen while a list loads gives 0 groups.
		this.list = list != null ? list : new ArrayList<DateInfor>();
	}

	private List<?> children(int groupPosition) {
		DateInfor dateInfor = list.get(groupPosition);
		// Type 1 reads the sponsor list; any other type reads the content list.
		return type == 1 ? dateInfor.getSponsorList() : dateInfor.getContentList();
	}

	@Override
	public int getGroupCount() {
		return list.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		List<?> children = children(groupPosition);
		// A group whose child list is null shows as having no children.
		return children == null ? 0 : children.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return list.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return children(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are plain positions; with hasStableIds false the list doesn't rely on them across
		// data changes.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A recycled row is reused, and both texts are set again below on every call.
			convertView = mInflater.inflate(R.layout.expandable_group_item, parent, false);
		}
		DateInfor dateInfor = list.get(groupPosition);
		((TextView) convertView.findViewById(R.id.group_date)).setText(dateInfor.getDate());
		((TextView) convertView.findViewById(R.id.group_title)).setText(dateInfor.getTitle());
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.expandable_child_item, parent, false);
		}
		Object child = getChild(groupPosition, childPosition);
		// The cast follows the same type test as children(), so it matches the list served.
		String text = type == 1 ? ((SponsorInfor) child).getText()
				: ((ContentInfor) child).getText();
		((TextView) convertView).setText(text);
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// True lets taps on children reach the list's OnChildClickListener, which opens the item's
		// URL on the information screen.
		return true;
	}
}
