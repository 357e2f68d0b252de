/*
 * A generic RecyclerView adapter that wraps a data list with an optional header at position 0 and
 * an optional footer at the last position. Adapter positions become data indices by subtracting
 * one while the header is shown, and add, delete and addMoreData add that offset back when they
 * notify. Subclasses supply the item layout and the binding, and may vary the item view type
 * through bindViewType. The footer is a default inflated progress layout, or a custom view
 * installed by showFooter(View). When animation is on, items slide in only the first time a
 * position higher than any animated before is bound.
 */
package com.jalritec.ychmusic.adapter;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.jalritec.ychmusic.R;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView的HeaderFooter的基类
 * 
 */
public abstract class RecyclerHeaderFooterAdapter<T> extends RecyclerView.Adapter<BaseViewHolder> {

	/**
	 * The header and footer types are negative so they do not clash with bindViewType's default of
	 * 0. A subclass returning -1 or -3 from bindViewType would be built as a header or footer.
	 */
	private static final int TYPE_HEADER = -1;
	private static final int TYPE_FOOTER = -3;
	private static final int TYPE_ITEM = 2;

	/**
	 * 当它显示footer时的简单实现,可以是一个布局,
	 * 一个简单的一个进展,一个自定义footer类型
	 */
	private View footer;

	protected List<T> mData;
	protected OnItemClickListener2 mClickListener;
	protected Context mContext;
	protected LayoutInflater mInflater;
	protected boolean mShowFooter;
	protected boolean mShowHeader;

	/**
	 * This holds the highest position animated so far. Starting at -1 lets position 0 animate.
	 */
	private int mLastPosition = -1;

	public View mHeaderView;

	/**
	 * This is used only to make the default footer span a full row. It stays null unless the
	 * four-argument constructor receives one.
	 */
	private RecyclerView.LayoutManager mLayoutManager;;
	protected boolean mUseAnimation;


	public RecyclerHeaderFooterAdapter(Context context, List<T> list) {
		this(context, list, true);
	}
	
	public RecyclerHeaderFooterAdapter(Context context, List<T> list, boolean userAnimation){
		this(context, list, userAnimation, null);
	}
	
	public RecyclerHeaderFooterAdapter(Context context, List<T> list,	boolean userAnimation, RecyclerView.LayoutManager layoutManager) {
		mContext = context;
		mUseAnimation = userAnimation;
		mLayoutManager = layoutManager;
		// A null list is replaced by an empty one. A non-null list is kept as the same object, so
		// later outside changes appear once a notify call is made.
		mData = list == null ? new ArrayList<T>() : list;
		mInflater = LayoutInflater.from(context);

		// The default footer is inflated without a parent, and the "default" tag marks it for the
		// span and progress handling in onBindViewHolder.
		footer = mInflater.inflate(R.layout.item_footer_defaut, null);
		footer.setTag("default");
	}

	public abstract int getItemLayoutId(int viewType);

	public abstract void bindData(BaseViewHolder holder, int position,	T item);

	@Override
	public BaseViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
		final BaseViewHolder viewHolder;
		if (viewType == TYPE_FOOTER) {
			viewHolder = new BaseViewHolder(mContext, footer);
		} else if (viewType == TYPE_HEADER) {
			// mHeaderView must already be set through showHeader, since the header holder wraps
			// that view as it is.
			viewHolder = new BaseViewHolder(mContext, mHeaderView);
		} else {
			View view = mInflater.inflate(getItemLayoutId(viewType), parent, false);
			viewHolder = new BaseViewHolder(mContext, view);
			// Listeners are attached only when a click listener exists at creation time, so one
			// set later reaches only holders created afterwards. The position passed on is the
			// layout position, which counts the header row.
			if (mClickListener != null) {
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mClickListener.onItemClick(v, viewHolder.getLayoutPosition());
					}
				});
				view.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						mClickListener.onItemLongClick(v, viewHolder.getLayoutPosition());
						// Returning false leaves the long press unconsumed, so releasing the touch
						// can still deliver a normal click.
						return false;
					}
				});
			}
		}
		return viewHolder;
	}

	@Override
	public void onBindViewHolder(BaseViewHolder holder, int position) {
		if (getItemViewType(position) == TYPE_FOOTER) {
			// Only the default footer is adjusted. A custom footer, tagged "custom", is bound as
			// it is.
			if (footer.getTag() instanceof String && "default".equalsIgnoreCase((String) footer.getTag())){
				if (mLayoutManager != null) {
					//多列布局时，底部加载布局占满一行
					if (mLayoutManager instanceof StaggeredGridLayoutManager) {
						// In a staggered grid with more than one span, the footer is made
						// full-span so it fills its own row.
						if (((StaggeredGridLayoutManager) mLayoutManager).getSpanCount() != 1) {
							StaggeredGridLayoutManager.LayoutParams params = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
							params.setFullSpan(true);
						}
					} else if (mLayoutManager instanceof GridLayoutManager) {
						if (((GridLayoutManager) mLayoutManager).getSpanCount() != 1) {
							// A grid with more than one span fails fast unless the caller
							// installed its own SpanSizeLookup, which has to give the footer the
							// whole row.
							if (((GridLayoutManager) mLayoutManager).getSpanSizeLookup() instanceof GridLayoutManager.DefaultSpanSizeLookup) {
								throw new RuntimeException("网格布局列数大于1时应该继承SpanSizeLookup时处理底部加载时布局占满一行。");
							}
						}
					}
				}
				holder.getViewById(R.id.progress_layout).setVisibility(View.VISIBLE);
			}
		}
		else if (getItemViewType(position) != TYPE_HEADER) {
			// With a header at position 0, position 1 binds data index 0.
			bindData(holder, position, mData.get((mShowHeader ? position - 1: position)));
			if (mUseAnimation)
				setAnimation(holder.itemView, position);
		}
	}

	/** 设置动画 */
	protected void setAnimation(View viewToAnimate, int position) {
		// If the bound view wasn't previously displayed on screen, it's animated
		if (position > mLastPosition) {
			Animation animation = AnimationUtils.loadAnimation(viewToAnimate.getContext(), R.anim.item_bottom_in);
			viewToAnimate.startAnimation(animation);
			mLastPosition = position;
		}
	}

	@Override
	public void onViewDetachedFromWindow(BaseViewHolder holder) {
		super.onViewDetachedFromWindow(holder);
		if (mUseAnimation) {
			// Clearing a running animation when the view leaves the window keeps a recycled view
			// from carrying it into its next position.
			if (holder.itemView.getAnimation() != null && holder.itemView.getAnimation().hasStarted()) {
				holder.itemView.clearAnimation();
			}
		}
	}

	/** 添加一个item */
	public void add(int position, T item) {
		mData.add(position, item);
		// Inserting at data index 0 while the header is shown notifies adapter position 1.
		notifyItemInserted(mShowHeader ? position + 1 : position);
	}

	/** 删除一个item */
	public void delete(int position) {
		mData.remove(position);
		notifyItemRemoved(mShowHeader ? position + 1 : position);
	}
	
	/** 添加更多数据 */
	public void addMoreData(List<T> list) {
		// The start position is taken before addAll. With 10 items and a header, the new range
		// begins at adapter position 11, ahead of any footer.
		int size = mData.size() + (mShowHeader ? 1 : 0);
		mData.addAll(list);
		notifyItemRangeInserted(size, list.size());
	}

	public List<T> getData() {
		return mData;
	}

	public void setData(List<T> list) {
		// A null list makes getItemCount return 0.
		mData = list;
		notifyDataSetChanged();
	}

	@Override
	public int getItemViewType(int position) {
		if (mShowHeader && position == 0) {
			return TYPE_HEADER;
		} else if (mShowFooter && getItemCount() - 1 == position) {
			return TYPE_FOOTER;
		} else {
			return bindViewType(position);
		}
	}
	
	@Override
	public int getItemCount() {
		// add a footer count if usefully,
		int footerExt = mShowFooter ? 1 : 0;
		int headerExt = mShowHeader ? 1 : 0;
		// For example, 5 items with a header and a footer give 7.
		return mData != null ? mData.size() + footerExt + headerExt : 0;
	}

	public void setOnItemClickListener(OnItemClickListener2 listener) {
		mClickListener = listener;
	}

	protected int bindViewType(int position) {
		return 0;
	}

	/** 显示可以footer显示 */
	public void showFooter() {
		// The insert is notified before the flag is set, so getItemCount still excludes the footer
		// and returns its new position. With 7 items and no header that position is 7; setting the
		// flag first would report 8.
		notifyItemInserted(getItemCount());
		mShowFooter = true;
	}

	/** 显示自定义footer */
	public void showFooter(View footer) {
		this.footer = footer;
		// The "custom" tag makes onBindViewHolder skip the default span and progress handling for
		// this view.
		footer.setTag("custom");
		notifyItemInserted(getItemCount());
		mShowFooter = true;
	}

	public void hideFooter() {
		// The flag is cleared only after notifying, so getItemCount() - 1 still points at the
		// footer being removed.
		notifyItemRemoved(getItemCount() - 1);
		mShowFooter = false;
	}

	public void showHeader(View headerView) {
		this.mHeaderView = headerView;
		// When a header is already shown, position 0 is reported as changed rather than inserted,
		// which keeps the item count unchanged.
		if (mShowHeader) {
			notifyItemChanged(0);
		} else {
			mShowHeader = true;
			notifyItemInserted(0);
		}
	}

	public void hideHeader() {
		// A removal is notified only when a header was actually shown, and the flag is cleared
		// only after notifying.
		if (mShowHeader) {
			notifyItemRemoved(0);
		} else {
			notifyItemChanged(0);
		}
		mShowHeader = false;
		mHeaderView = null;
	}
	
	public boolean isShowHeader() {
		return mShowHeader;
	}

	public boolean isShowFooter() {
		return mShowFooter;
	}

}
