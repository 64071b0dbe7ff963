/*
 * Provides an editable text box with a button that drops a popup list of string choices below it.
 * init inflates the box and a separate list view, and setData supplies the array that the inner
 * adapter reads directly. Picking a row closes the popup, copies the row's text into the box and
 * reports the position to the listener. Each row has a remove icon, which drops its entry only
 * when the listener's onItemRemove returns true.
 */
package com.brirolor.u9.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valvotia.ifi.R;

public class ComboBox extends LinearLayout {
	/**
	 * onItemClick receives the picked row index. onItemRemove receives the row text and returns
	 * whether that entry should be deleted from the list.
	 */
	public static interface ComboBoxListener{
		public void onItemClick(int position);
		public boolean onItemRemove(String text);
	}
	private Context m_context;
	private EditText m_EditText;
	private Button m_Button;
	private View m_view;
	private ListView m_listView;
	private ListViewAdapter m_adapter_listview;
	/**
	 * Shared with ListViewAdapter, which reads it for the row count and row text. It stays null
	 * until setData receives a non-empty array.
	 */
	private String[] m_data;
	private ComboBoxListener m_listener;
	/**
	 * Created lazily on the first button click, as wide as this view.
	 */
	private PopupWindow m_popupwindow;
	public ComboBox(Context context) {
		super(context);
		this.m_context = context;
		this.init();
	}

	public ComboBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.m_context = context;
		this.init();
	}
	
	private void init(){
		
		View parent = LayoutInflater.from(m_context).inflate(R.layout.widget_combox, this, true);
		this.m_Button = (Button)parent.findViewById(R.id.comboButton);
		this.m_EditText = (EditText)parent.findViewById(R.id.comboEditText);
		// Inflated without a parent because it becomes the popup's content, not a child of this
		// layout.
		this.m_view = LayoutInflater.from(m_context).inflate(R.layout.combobox_listview, null);
		this.m_listView = (ListView)m_view.findViewById(R.id.id_listview);
		this.m_adapter_listview = new ListViewAdapter(m_context);
		m_listView.setAdapter(this.m_adapter_listview);
		m_listView.setMinimumHeight(40);
		m_listView.setClickable(true);
		m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				m_popupwindow.dismiss();
				m_EditText.setText(m_data[position]);
				// Moves the cursor to the end of the copied text.
				m_EditText.setSelection(m_EditText.length());
				if (m_listener!=null) {
					m_listener.onItemClick(position);
				}
			}
		});
		setListeners();
	}
	
	public void setData(String[] data){
		// Null or empty input keeps the current array, so the list cannot be emptied through this
		// method.
		if (data!=null&&data.length>0) {
			m_data = data;
		}
	}
	
	public void setComboBoxListener(ComboBoxListener listener){
		m_listener = listener;
	}
	
	private void setListeners(){
		m_Button.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				// Returning false leaves the touch unconsumed, so the click listener below still
				// fires.
				return false;
			}
		});

		m_Button.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				if (m_popupwindow == null) {
					// The height is fixed at 100 pixels. Setting a background drawable together
					// with the outside-touchable flag lets a touch outside the popup dismiss it.
					m_popupwindow = new PopupWindow(m_view, getWidth(), 100);
					m_popupwindow.setBackgroundDrawable(new BitmapDrawable());
					m_popupwindow.setFocusable(true);
					m_popupwindow.setOutsideTouchable(true);
					m_popupwindow.showAsDropDown(ComboBox.this, 0, 0);
				} else {
					// On later clicks the button toggles the existing popup instead of building a
					// new one.
					if (m_popupwindow.isShowing()) {
						m_popupwindow.dismiss();
					} else {
						m_popupwindow.showAsDropDown(ComboBox.this);
					}
				}
			}
		});
	}
	
	public String getText(){
		return m_EditText.getText().toString();
	}
	
	public void setText(String text){
		m_EditText.setText(text);
		m_EditText.setSelection(m_EditText.length());
	}
	
	public String toString(){
		
		return m_EditText.getText().toString();
	}
	
	class ListViewAdapter extends BaseAdapter{
		private LayoutInflater m_inflate;
		
		public ListViewAdapter(Context context) {
			m_inflate = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			// With no data set, the list shows no rows rather than failing.
			return m_data == null ? 0 : m_data.length;
		}

		@Override
		public Object getItem(int index) {
			return m_data[index];
		}

		@Override
		public long getItemId(int index) {
			return index;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			TextView txtUsn;
			ImageView img_remove;
			if (convertView == null) {
				convertView = m_inflate.inflate(R.layout.combobox_item, null);
				txtUsn = (TextView)convertView.findViewById(R.id.txtCboItmText);
				img_remove = (ImageView)convertView.findViewById(R.id.imgRevmoeCboItm);
			} else {
				txtUsn = (TextView)convertView.findViewById(R.id.txtCboItmText);
				img_remove = (ImageView)convertView.findViewById(R.id.imgRevmoeCboItm);
			}
			// Rebound on every call so a recycled row removes the item it currently shows
			img_remove.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// getItemAtPosition returns the same string as m_data[position], which is the
					// text the listener is asked about.
					if (m_listener!=null&&m_listener.onItemRemove(m_listView.getItemAtPosition(position).toString())) {
						// For example, with 4 items and position 1, new_length is 3. The first
						// copy keeps index 0, and the second moves indexes 2 and 3 into slots 1
						// and 2.
						int new_length = m_data.length-1;
						String[] newData = new String[new_length];
						// For the first row there is nothing before it to copy, so only the tail
						// copy runs.
						if (position>0) {
							System.arraycopy(m_data, 0, newData, 0, position);
						}
						System.arraycopy(m_data, (position+1), newData, position, (new_length-position));
						m_data = newData;
						m_adapter_listview.notifyDataSetChanged();
						
					}
				}
			});
			// One fixed entry never shows a remove icon. Visibility is set in both branches
			// because a recycled row may carry the other state.
			if ("www.portal.example".equals(m_data[position])) {
				img_remove.setVisibility(View.GONE);
			} else {
				img_remove.setVisibility(View.VISIBLE);
			}
			txtUsn.setText(m_data[position]);
			return convertView;
		}
	}
	
	
}
