package com.evtavan.cellotuner.tuner;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Endless adapter for the mode gallery: position p shows title p % size, so the gallery can
 * scroll either way from a large start position.
 */
public class TunerModeAdapter extends BaseAdapter
{
	private final Context context;

	private List<String> items = new ArrayList<String>();

	public TunerModeAdapter(Context context)
	{
		this.context = context;
	}

	public void setItems(List<String> items)
	{
		this.items = items;
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return items.isEmpty() ? 0 : Integer.MAX_VALUE;
	}

	@Override
	public Object getItem(int position)
	{
		return items.get(position % items.size());
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
		view.setGravity(Gravity.CENTER);
		view.setTextColor(0xFF212121);
		view.setTextSize(18);
		view.setText((String) getItem(position));
		return view;
	}
}
