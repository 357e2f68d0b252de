/*
 * Token input whose tokens are plain strings. While typing, it suggests instrument names from a
 * string array resource. Each picked or typed entry becomes a chip inflated from a settable
 * layout, and tapping a chip removes that token. setString replaces all tokens with the non-empty
 * pieces of a separated string.
 */
package com.jalritec.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalritec.ychmusic.R;
import com.tokenautocomplete.FilteredArrayAdapter;
import com.tokenautocomplete.TokenCompleteTextView;

public class ContactsCompletionView extends TokenCompleteTextView {
	/**
	 * Read only when a token view is created, so changing it affects tokens added afterwards, not
	 * existing chips.
	 */
	private int tagViewLayoutRes = R.layout.contact_token;

	public ContactsCompletionView(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initSuggestionAdapter();
	}

	public ContactsCompletionView(Context context) {
		this(context, null);
	}

	public ContactsCompletionView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public void setTagViewLayoutRes(int res){
		this.tagViewLayoutRes = res;
	}
	
	/**
	 * Sets a case-insensitive prefix-match adapter over the default instrument string array.
	 */
	private void initSuggestionAdapter(){
		String[] instruments = getContext().getResources().getStringArray(R.array.default_instrument_item_string);
		
		FilteredArrayAdapter<String> fAdapter = new FilteredArrayAdapter<String>(getContext(), R.layout.person_layout, instruments) {
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = inflater.inflate(R.layout.person_layout, parent, false);
				}

				String instrument = getItem(position);
				((TextView)convertView.findViewById(R.id.name)).setText(instrument);

				return convertView;
			}

			@Override
			protected boolean keepObject(String obj, String mask) {
				// Keeps an item when its lower-cased text starts with the lower-cased input. For
				// example "gu" keeps "Guitar" but not "Bass Guitar".
				mask = mask.toLowerCase();
				return obj.toLowerCase().startsWith(mask);
			}
		};
		setAdapter(fAdapter);
	}

	@Override
	protected View getViewForObject(Object object) {
		final String instrument = (String)object;
		
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated against the parent without attaching it; the layout's root must be a
        // LinearLayout or the cast fails.
        LinearLayout view = (LinearLayout)inflater.inflate(tagViewLayoutRes, (ViewGroup)getParent(), false);
        ((TextView)view.findViewById(R.id.name)).setText(instrument);

		view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                removeObject(object);
            }
        });
        return view;
	}

	@Override
	protected Object defaultObject(String completionText) {
		// Typed text that matches no suggestion still becomes a token, unchanged.
		return completionText;
	}
	
	public void clearObjects() {
		// Re-reads getObjects() on each pass and counts down from the last index, so a shrinking
		// list does not shift the entries still to visit.
		for(int i = getObjects().size() - 1;i >= 0; --i) {
			removeObject(getObjects().get(i));
		}
	}
	
	/**
	 * A null string only clears the tokens.
	 */
	public void setString(String string, String sep) {
		clearObjects();
		if(null != string) {
			// sep is a regular expression for String.split. "a,,b" split on "," gives "a", "" and
			// "b", and the empty piece is skipped by the length check.
			String[] strings = string.split(sep);
			for(int i = 0;i < strings.length; ++i) {
				if(strings[i].length() > 0) {
					addObject(strings[i]);
				}
			}
		}
	}

}
