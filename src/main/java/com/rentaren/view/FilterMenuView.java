/*
 * A drop-down filter bar with three tabs: category, area and sort order. Its three tab labels open
 * one shared panel holding two lists. onUpdateFilterData turns raw category and zone records into
 * parallel first-level and second-level item lists, and turns an array of sort labels into a flat
 * list. showCategory, showArea and showFilter set currentCategory, flip the tab arrows and then
 * fill the lists. Item clicks store the chosen positions in categorySel, areaSel or filterSel, put
 * the chosen name on the tab, close the panel and pass the name, tab number and item id to the
 * registered listener.
 */
package com.rentaren.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.rentaren.beacon.BeaconApplication;
import com.rentaren.beacon.R;
import com.rentaren.beacon.Utils;
import com.rentaren.po.CommodityCatagory;
import com.rentaren.po.ZoneInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 购买首页的筛选、分类菜单
 */
public class FilterMenuView extends LinearLayout{
	
	/**
	 * Used to inflate the layout; the adapters inflate their rows from BeaconApplication.mContext
	 * instead.
	 */
	Context mContext;
	
	/**
	 * The drop-down panel. Its visibility is what isShowMenu and the tab click toggles test,
	 * separate from this view's own visibility.
	 */
	LinearLayout mLayoutMenu;
	LinearLayout mLayoutTitle;
	LinearLayout mLayoutCategory;
	LinearLayout mLayoutArea;
	LinearLayout mLayoutFilter;
	LinearLayout mLayoutList1;
	LinearLayout mLayoutList2;
	ListView lv1, lv2;
	TextView mTextCategory;
	TextView mTextArea;
	TextView mTextFilter;
	MenuAdapter1 adapter1;
	MenuAdapter2 adapter2;
	
	/**
	 * Root of the inflated filter_menu_view layout. initMenu looks up every child view in it, so
	 * it must be inflated before initMenu runs.
	 */
	View view;
	
	/**
	 * May stay null; every call through it is guarded.
	 */
	private BuyHomeListView.UpdateMenuDataListener mUpdateMenuDataListener;
	
	/**
	 * Sort items, one per label in listFilter. Each id equals its position.
	 */
	List<FilterItem> mListFilter=new  ArrayList<FilterItem>();
	/**
	 * First-level category rows. Index i here matches index i in mListSubCategory, and
	 * MenuAdapter1.getView relies on that pairing to decide whether a row shows its sub-arrow.
	 */
	List<FilterItem> mListCategory=new  ArrayList<FilterItem>();
	/**
	 * Second-level lists, one per row of mListCategory. An empty list means clicking that row
	 * commits it directly.
	 */
	List<List<FilterItem>> mListSubCategory=new  ArrayList<List<FilterItem>>();
	/**
	 * First-level zone rows, paired by index with mListSubZone in the same way as the category
	 * lists.
	 */
	List<FilterItem> mListZone=new  ArrayList<FilterItem>();
	List<List<FilterItem>> mListSubZone=new  ArrayList<List<FilterItem>>();
	/**
	 * Raw records from the last onUpdateFilterData call. The item lists above are rebuilt from
	 * them.
	 */
	List<CommodityCatagory> listCategory=new ArrayList<CommodityCatagory>();
	List<ZoneInfo> listZone=new ArrayList<ZoneInfo>();
	
	int[] categorySel={-1,-1};//分类一级和二级选中位置
	/**
	 * First-level and second-level positions for the area tab. -1 means nothing is chosen.
	 */
	int[] areaSel={-1,-1};
	int filterSel=-1;//排序选中位置
	/**
	 * Raw sort labels. The starting empty array keeps the loop in onUpdateFilterData safe if it
	 * runs before any data arrives.
	 */
	String[] listFilter=new String[]{};
	private int currentCategory=1;//当前显示哪个分类：1分类，2区域，3排序
	
	public FilterMenuView(Context context , AttributeSet attrs ) {      
        super(context, attrs);      
        this.mContext=context;
        initView();
        this.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));//必须要有此句添加view，否则不能显示。
    }
	
	/**
	 * The listener receives (name, tab number 1/2/3, item id) after a choice is committed.
	 */
	public void setUpdateMenuDataListener(BuyHomeListView.UpdateMenuDataListener listener){
		mUpdateMenuDataListener = listener;
	}
	
	
	private void initView() {
		view = LayoutInflater.from(mContext).inflate(R.layout.filter_menu_view, null);
		initMenu();
	}
	
	/**
	 * 更新筛选按钮的文字
	 * @param category:分类名称
	 * @param area：区域名称
	 * @param filter：筛选名称
	 */
	public void onUpdateMenu(String category, String area, String filter) {
		// Sets all three tab labels directly. The stored selection positions are not changed.
		mTextCategory.setText(category);
    	mTextArea.setText(area);
    	mTextFilter.setText(filter);
    }
	
	/**
	 * 更新指定菜单的名称
	 * @param name：菜单名称
	 * @param from：1分类，2区域，3排序
	 */
	public void onUpdateMenu(String name, int from){
		// Any other value of from is ignored.
		switch(from){
		case 1:
			mTextCategory.setText(name);
			break;
		case 2:
			mTextArea.setText(name);
			break;
		case 3:
			mTextFilter.setText(name);
			break;
		}
	}
	
	/**
	 * Rebuilds all three item lists in place. Clearing instead of replacing the lists matters
	 * because adapter1 and adapter2 were built on mListCategory, and the show methods hand these
	 * same list objects to the adapters. All selections return to -1, so stale positions can't
	 * point past the new lists.
	 */
	public void onUpdateFilterData(List<CommodityCatagory> listCategory, List<ZoneInfo> listZone, String[] arrFilter){
		this.listCategory = listCategory;
		this.listZone = listZone;
		this.listFilter = arrFilter;
		
		mListCategory.clear();
		mListSubCategory.clear();
		mListZone.clear();
		mListSubZone.clear();
		mListFilter.clear();
		
		categorySel[0] = -1;
		categorySel[1] = -1;
		areaSel[0] = -1;
		areaSel[1] = -1;
		filterSel = -1;
		
		
		if(listCategory.size() > 0){
			// 只使用第一个根分类
			for(CommodityCatagory cc : listCategory){
				// The break below ends the outer loop after the first root (parentId 0). Any later
				// roots are ignored.
				if(cc.getParentId() == 0){
					// Row 0 is an "all" entry that carries the root's id and gets an empty
					// sublist. Example: root 1 with children 2 and 3, where 2 has children 4 and
					// 5, gives rows [全部分类(1), 2, 3] and sublists [[], [全部(2), 4, 5], []].
					mListCategory.add(new FilterItem(cc.getId(), cc.getCommonCount(),"全部分类"));
					mListSubCategory.add(new ArrayList<FilterItem>());
					for(CommodityCatagory ccItem : listCategory){
						if(cc.getId() == ccItem.getParentId()){
							mListCategory.add(new FilterItem(ccItem.getId(),ccItem.getCommonCount(), ccItem.getCatagoryName()));
							List<FilterItem> tempListCategory = new ArrayList<FilterItem>();
							
							for(CommodityCatagory ccSubItem : listCategory){
								if(ccItem.getId() == ccSubItem.getParentId()){
									tempListCategory.add(new FilterItem(ccSubItem.getId(),ccSubItem.getCommonCount(), ccSubItem.getCatagoryName()));
								}
							}
							
							// The "全部" entry reuses the parent's id and count. It is added only
							// when real children exist, so a childless row keeps an empty sublist
							// and acts as a leaf.
							if(tempListCategory.size() > 0){
								tempListCategory.add(0, new FilterItem(ccItem.getId(),ccItem.getCommonCount() ,"全部"));
							}
							mListSubCategory.add(tempListCategory);
						}
					}
					break;
				}
			}
		}
		
		if(listZone.size() >0){
			// Zones hang under the current city. Integer.parseInt throws NumberFormatException if
			// Utils.currentCityID is not an integer string, and this block only runs when listZone
			// is non-empty.
			int parentId = Integer.parseInt(Utils.currentCityID);
			// Count is 0 for zones, since ZoneInfo supplies no count here. Row 0 again has an
			// empty sublist, so selecting it commits at once.
			mListZone.add(new FilterItem(parentId,0, "全部区域"));
			mListSubZone.add(new ArrayList<FilterItem>());
			for(ZoneInfo ccItem : listZone){
				if(parentId == ccItem.getParentId()){
					mListZone.add(new FilterItem(ccItem.getZoneId(),0, ccItem.getZoneName()));
					List<FilterItem> templistArea = new ArrayList<FilterItem>();
					for(ZoneInfo ccSubItem : listZone){
						if(ccItem.getZoneId() == ccSubItem.getParentId()){
							templistArea.add(new FilterItem(ccSubItem.getZoneId(),0, ccSubItem.getZoneName()));
						}
					}
					if(templistArea.size() > 0){
						templistArea.add(0, new FilterItem(ccItem.getZoneId(),0, "全部"));
					}
					mListSubZone.add(templistArea);
				}
			}
		}
		
		// The sort option's id is its index, so the listener gets the position in arrFilter.
		int index = 0;
		for(String filter : listFilter){
			mListFilter.add(new FilterItem(index,0,filter));
			index++;
		}
		
	}
	
	/**
	 * 隐藏Menu
	 */
	public void hideMenu(){
		// Closes the panel and also hides this whole view. hideView alone would leave the title
		// bar on screen.
		hideView();
		this.setVisibility(View.GONE);
	}
	
	public boolean isShowMenu(){
		return mLayoutMenu.getVisibility() == View.VISIBLE;
	}
	
	/**
	 * 显示Menu
	 * @param isShowTitle
	 */
	public void showMenu(boolean isShowTitle, int item){
		
		// With isShowTitle set, only the tab bar is shown and the panel is closed. Otherwise the
		// panel opens on tab item (1 category, 2 area, 3 sort), and any other value opens the
		// panel without loading any list.
		if(!isShowTitle){
			mLayoutMenu.setVisibility(View.VISIBLE);
			switch(item){
			case 1:
				showCategory();
				break;
			case 2:
				showArea();
				break;
			case 3:
				showFilter();
				break;
			}
		}else{
			mLayoutTitle.setVisibility(View.VISIBLE);
			mLayoutMenu.setVisibility(View.GONE);
		}
		
		this.setVisibility(View.VISIBLE);
	}
	
	
	private void initMenu(){
		mLayoutTitle = (LinearLayout)view.findViewById(R.id.filterLayout);
		mLayoutMenu = (LinearLayout)view.findViewById(R.id.menuLayout);
		mLayoutCategory = (LinearLayout)view.findViewById(R.id.linearCatagory);
		mLayoutArea = (LinearLayout)view.findViewById(R.id.linearArea);
		mLayoutList1=(LinearLayout)view.findViewById(R.id.listLayout1);
		mLayoutList2=(LinearLayout)view.findViewById(R.id.listLayout2);
		mLayoutFilter = (LinearLayout)view.findViewById(R.id.linearFilter);
		mTextCategory = (TextView)view.findViewById(R.id.textCategory);
		mTextArea = (TextView)view.findViewById(R.id.textArea);
		mTextFilter = (TextView)view.findViewById(R.id.textFilter);
		lv1 = (ListView)view.findViewById(R.id.listView1);
		lv2= (ListView)view.findViewById(R.id.listView2);
		mLayoutMenu.setOnClickListener(mOnClickListener);
		mLayoutCategory.setOnClickListener(mOnClickListener);
		mLayoutArea.setOnClickListener(mOnClickListener);
		mLayoutFilter.setOnClickListener(mOnClickListener);
		// Both adapters start on mListCategory. The show methods swap in the proper list before
		// either list is seen.
		adapter1 = new MenuAdapter1(mListCategory);
		adapter2 = new MenuAdapter2(mListCategory);
		lv1.setAdapter(adapter1);
		lv2.setAdapter(adapter2);
	}
	
	
	
	OnClickListener mOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch(v.getId()){
			// Tapping the panel's own area outside the lists closes it.
			case R.id.menuLayout:
				hideView();
				break;
			case R.id.linearCatagory:
				// Tapping the tab that is already open closes the panel. Tapping any other tab
				// switches the panel to that tab.
				if(currentCategory == 1 && mLayoutMenu.getVisibility() == View.VISIBLE){
					hideView();
				}else{
					showCategory();
				}
				break;
			case R.id.linearArea:
				if(currentCategory == 2 && mLayoutMenu.getVisibility() == View.VISIBLE){
					hideView();
				}else{
					showArea();
				}
				break;
			case R.id.linearFilter:
				if(currentCategory == 3 && mLayoutMenu.getVisibility() == View.VISIBLE){
					hideView();
				}else{
					showFilter();
				}
				break;
			}
		}
	};
	
	/**
	 * 隐藏分类菜单
	 */
	private void hideView(){
		// Resets every tab arrow to the down icon. The selections and this view's visibility stay
		// as they are.
		mLayoutMenu.setVisibility(View.GONE);
		mTextCategory.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_category_down, 0);
		mTextArea.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_category_down, 0);
		mTextFilter.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_category_down, 0);
	}
	
	/**
	 * 显示菜单布局
	 */
	public void showView(){
		mLayoutMenu.setVisibility(View.VISIBLE);
	}
	
	/**
	 * 显示分类菜单
	 */
	private void showCategory(){
		// currentCategory must be set before showMenu runs. Both the restore logic and
		// MenuAdapter1.getView branch on it to pick the selection array and the sublist table.
		currentCategory = 1;
		mTextCategory.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_category_up, 0);
		mTextArea.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_category_down, 0);
		mTextFilter.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_category_down, 0);
		showMenu(mListCategory, mListSubCategory);
	}
	
	/**
	 * 显示区域菜单
	 */
	private void showArea(){
		currentCategory = 2;
		mTextArea.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_category_up, 0);
		mTextCategory.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_category_down, 0);
		mTextFilter.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_category_down, 0);
		showMenu(mListZone,mListSubZone);
	}
	
	/**
	 * 显示排序菜单
	 */
	private void showFilter(){
		currentCategory = 3;
		mTextFilter.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_category_up, 0);
		mTextCategory.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_category_down, 0);
		mTextArea.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_category_down, 0);
		showMenu(mListFilter);
	}
	
	/**
	 * 显示菜单
	 * @param arrFilter：筛选或排序数据
	 */
	private void showMenu(final List<FilterItem> arrFilter){
		// Single-level mode: the second list is hidden, and only filterSel is used.
		mLayoutMenu.setVisibility(View.VISIBLE);
		mLayoutList2.setVisibility(View.GONE);
		adapter1.updateData(arrFilter);
		adapter1.selectItem(filterSel);
		lv1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The chosen position is kept so the highlight is restored the next time the sort
				// tab opens.
				filterSel = position;
				adapter1.selectItem(position);
				mTextFilter.setText(arrFilter.get(position).name);
				hideView();
				mTextCategory.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_category_down, 0);
				mTextArea.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_category_down, 0);
				mTextFilter.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_category_down, 0);
				//更新数据
				if(mUpdateMenuDataListener!=null)
					mUpdateMenuDataListener.uptateText(arrFilter.get(position).name, currentCategory,arrFilter.get(position).id);
			}
		});
	}
	
	
	/**
	 * The first-level row whose sublist lv2 currently shows. This can differ from categorySel[0]
	 * or areaSel[0] when the user browses a row without picking from it.
	 */
	int subListParent = -1;//二级列表当前所属的一级位置
	/**
	 * 显示二级菜单
	 * @param arrData：一级菜单数据
	 * @param listSubData：二级菜单数据
	 */
	private void showMenu(final List<FilterItem> arrData, final List<List<FilterItem>> listSubData){
		mLayoutMenu.setVisibility(View.VISIBLE);
		mLayoutList2.setVisibility(View.VISIBLE);
		adapter1.updateData(arrData);
		// Restores the last committed choice for this tab. With no choice (-1), the second list is
		// emptied.
		if(currentCategory == 1){
			adapter1.selectItem(categorySel[0]);
			lv1.setSelectionFromTop(categorySel[0],0);
			if(categorySel[0] >= 0){
				subListParent = categorySel[0];
				adapter2.updateData(listSubData.get(categorySel[0]));
				// The sub-selection is only reapplied when the stored row actually has children.
				if(listSubData.get(categorySel[0]).size()>0){
					adapter2.selectItem(categorySel[1]);
					lv2.setSelectionFromTop(categorySel[1],0);
				}
			}else{
				adapter2.updateData(new ArrayList<FilterItem>());
			}
		}else if(currentCategory == 2){
			adapter1.selectItem(areaSel[0]);
			lv1.setSelectionFromTop(areaSel[0],0);
			if(areaSel[0] >= 0){
				subListParent = areaSel[0];
				adapter2.updateData(listSubData.get(areaSel[0]));
				if(listSubData.get(areaSel[0]).size() >0){
					adapter2.selectItem(areaSel[1]);
					lv2.setSelectionFromTop(areaSel[1],0);
				}
			}else{
				adapter2.updateData(new ArrayList<FilterItem>());
			}
		}
		
		lv1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				adapter1.selectItem(position);
				// A row with children only opens its sublist and clears the check mark. Nothing is
				// committed, so categorySel and areaSel stay unchanged until a sub-item is chosen.
				if(listSubData.get(position).size()>0){
					subListParent = position;
					adapter2.updateData(listSubData.get(position));
					adapter2.selectItem(-1);
				}else{
					// A row without children is a final choice: it is recorded with no
					// sub-position and reported with the row's own id.
					if(currentCategory == 1){
						categorySel[0] = position;
						categorySel[1] = -1;
						mTextCategory.setText(arrData.get(position).name);
					}else if(currentCategory == 2){
						areaSel[0] = position;
						areaSel[1] = -1;
						mTextArea.setText(arrData.get(position).name);
					}
					hideView();
					mTextCategory.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_category_down, 0);
					mTextArea.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_category_down, 0);
					if(mUpdateMenuDataListener!=null)
						mUpdateMenuDataListener.uptateText(arrData.get(position).name,currentCategory,arrData.get(position).id);
				}
			}
		});
		
		lv2.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				MenuAdapter2 adapter =(MenuAdapter2)lv2.getAdapter();
				adapter.selectItem(position);
				String name = "";
				// The committed pair is (subListParent, position). For example, clicking sub-row 2
				// under first-level row 1 stores {1, 2}.
				if(currentCategory == 1){
					categorySel[0] = subListParent;
					categorySel[1] = position;
					name = ((MenuAdapter2)lv2.getAdapter()).getItem(position).name;
					// The "全部" entry is labelled with the parent's name on the tab. The id
					// reported below is still that entry's id, which is the parent's id.
					if(name.equals("全部")){
						name = arrData.get(subListParent).name;
					}
					mTextCategory.setText(name);
				}else if(currentCategory == 2){
					areaSel[0] = subListParent;
					areaSel[1] = position;
					name = ((MenuAdapter2)lv2.getAdapter()).getItem(position).name;
					if(name.equals("全部")){
						name = arrData.get(subListParent).name;
					}
					mTextArea.setText(name);
				}
				// Hides the dropdown and the whole view, so isShowMenu reports the menu closed.
				hideMenu();
				mTextCategory.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_category_down, 0);
				mTextArea.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_category_down, 0);
				if(mUpdateMenuDataListener!=null)
					mUpdateMenuDataListener.uptateText(name, currentCategory, ((MenuAdapter2)lv2.getAdapter()).getItem(position).id);
			}
		});
		
		// Makes this view visible as well, in case hideMenu had hidden it earlier.
		setVisibility(View.VISIBLE);
	}
	
	
	/**
	 * Adapter for the first-level list (lv1), used in both single-level and two-level modes. data
	 * is swapped by updateData, and selected marks the highlighted row.
	 */
	class MenuAdapter1 extends BaseAdapter{
		
		List<FilterItem> data;
		int selected = -1;
		
		public MenuAdapter1(List<FilterItem> data){
			this.data = data;
		}
		
		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public String getItem(int position) {
			return data.get(position).name;
		}

		@Override
		public long getItemId(int position) {
			// Row ids are not used. The click handlers read ids from FilterItem instead.
			return 0;
		}

		public void updateData(List<FilterItem> data){
			this.data = data;
			notifyDataSetChanged();
		}
		
		/**
		 * -1 leaves no row highlighted. notifyDataSetChanged redraws the rows so the highlight
		 * moves.
		 */
		public void selectItem(int position){
			selected = position;
			notifyDataSetChanged();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if(convertView == null){
				holder = new ViewHolder();
				convertView = LayoutInflater.from(BeaconApplication.mContext).inflate(R.layout.menu_item_1, null);
				holder.imgSub = (ImageView)convertView.findViewById(R.id.imgSub);
				holder.textName = (TextView)convertView.findViewById(R.id.textView1);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			
			// The sub-arrow depends on the sublist at the same index. This works because
			// mListCategory and mListZone are built in step with their sublist tables.
			if(currentCategory == 1){
				if(mListSubCategory.get(position).size() >0){
					holder.imgSub.setVisibility(View.VISIBLE);
				}else{
					holder.imgSub.setVisibility(View.GONE);	
				}
			}else if(currentCategory == 2){
				if(mListSubZone.get(position).size() >0){
					holder.imgSub.setVisibility(View.VISIBLE);
				}else{
					holder.imgSub.setVisibility(View.GONE);	
				}
			}else{
				holder.imgSub.setVisibility(View.GONE);	
			}
			
			// The selected row gets its own background colour, and every other row is reset. The
			// reset matters because recycled row views would otherwise keep an old highlight.
			if(position == selected){
				convertView.setBackgroundColor(0xFFEAEAEA);
			}else{
				convertView.setBackgroundColor(0xFFFFFF);
			}
			
			holder.textName.setText(data.get(position).name);
			
			return convertView;
		}
		
		private class ViewHolder{
			ImageView imgSub;
			TextView textName;
		}
	}
	
	/**
	 * An entry in any of the menus: id is the record's id (or the list position for sort items),
	 * count is the commodity count, and name is the text shown.
	 */
	class FilterItem{
		
		int count= 0;
		String name="";
		int id = 0;//编号
		
		public FilterItem(int id, int count, String name){
			this.id = id;
			this.count = count;
			this.name = name;
		}
	}
	
	
	/**
	 * Adapter for the second-level list (lv2). Unlike MenuAdapter1, getItem returns the whole
	 * FilterItem so the click handler can read its id.
	 */
	class MenuAdapter2 extends BaseAdapter{
		
		List<FilterItem> data;
		int selected = -1;
		
		public MenuAdapter2(List<FilterItem> data){
			this.data = data;
		}
		
		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public FilterItem getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		public void updateData(List<FilterItem> data){
			this.data = data;
			notifyDataSetChanged();
		}
		
		public void selectItem(int position){
			selected = position;
			notifyDataSetChanged();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if(convertView == null){
				holder = new ViewHolder();
				convertView = LayoutInflater.from(BeaconApplication.mContext).inflate(R.layout.menu_item_2, null);
				holder.imgSelect = (ImageView)convertView.findViewById(R.id.imgSelect);
				holder.textName = (TextView)convertView.findViewById(R.id.textView1);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			holder.textName.setText(data.get(position).name);
			
			// INVISIBLE rather than GONE keeps the check mark's space, so the text stays aligned
			// on every row.
			if(position == selected){
				holder.imgSelect.setVisibility(View.VISIBLE);
			}else{
				holder.imgSelect.setVisibility(View.INVISIBLE);
			}
			
			return convertView;
		}
		
		private class ViewHolder{
			ImageView imgSelect;
			TextView textName;
		}
	}
}
