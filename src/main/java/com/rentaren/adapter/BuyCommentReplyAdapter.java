/*
 * Lists comments, each with its replies in a list view nested inside the row. getView binds the
 * comment the same way the other comment adapters do. On every call it then builds a fresh
 * ReplyAdapter over that comment's replies and attaches new click listeners that capture the row's
 * position. It hides the nested list when there are no replies and stretches it to the height of
 * all its rows. A tap on the reply count reports the comment, and a tap on a reply reports that
 * reply; both go to the ReplyListener, and nothing is reported when the listener is null.
 */
package com.rentaren.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.rentaren.beacon.R;
import com.rentaren.beacon.Utils;
import com.rentaren.po.BuyCommentPo;
import com.rentaren.po.BuyCommentReplyPo;
import com.rentaren.po.BuyReplyPo;
import com.rentaren.utils.ImageManager2;

import java.util.List;

/**
 * Shop comments with their replies. Each row shows the comment and, in a nested list (id listView)
 * sized to its full height, the replies. Tapping the reply button of a comment or a reply calls the
 * listener with that entry and the comment's position in the list.
 */
public class BuyCommentReplyAdapter extends BaseAdapter {

	/**
	 * Two overloads let the caller tell a reply to a comment from a reply to a reply. In both, i
	 * is the comment's position in the outer list.
	 */
	public interface ReplyListener {
		public void onReply(BuyCommentPo cPo, int i);

		public void onReply(BuyReplyPo brPo, int i);
	}

	private List<BuyCommentReplyPo> mList;
	private Context mContext;
	/**
	 * May be null; both click handlers check it before calling it.
	 */
	private ReplyListener mListener;
	ViewHolder holder;

	public BuyCommentReplyAdapter(Context context, List<BuyCommentReplyPo> list, ReplyListener listener) {
		this.mContext = context;
		this.mList = list;
		this.mListener = listener;
	}

	public int getCount() {
		return mList.size();
	}

	public BuyCommentReplyPo getItem(int position) {
		return mList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.buy_comment_reply_item, null);
			holder.imgHead = (ImageView) convertView.findViewById(R.id.imgHead);
			holder.textName = (TextView) convertView.findViewById(R.id.textName);
			holder.textDate = (TextView) convertView.findViewById(R.id.textDate);
			holder.textContent = (TextView) convertView.findViewById(R.id.textContent);
			holder.textReplyCount = (TextView) convertView.findViewById(R.id.textReplyCount);
			holder.listView = (ListView) convertView.findViewById(R.id.listView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final BuyCommentReplyPo po = mList.get(position);
		ImageManager2.from(mContext).displayImage(holder.imgHead, po.getPic(), R.drawable.default_portrait, true);
		holder.textName.setText(po.getName());
		holder.textDate.setText(po.getDate());
		holder.textContent.setText(po.getContent());
		holder.textReplyCount.setText(mContext.getString(R.string.text_reply_count, po.getReplyCount()));
		// Each call sets a new listener over the old one, so a recycled row reports the comment
		// now bound to it, not an earlier one.
		holder.textReplyCount.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onReply(po, position);
				}
			}
		});
		// Built again on every call because a recycled row may now show another comment. The
		// nested adapter and its item-click listener are replaced together, so they always refer
		// to the same replies.
		final ReplyAdapter replyAdapter = new ReplyAdapter(po.getListReply());
		holder.listView.setAdapter(replyAdapter);
		holder.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
				if (mListener != null) {
					// index is the reply's place in the nested list; position is the outer
					// comment, as captured when this row was last bound.
					mListener.onReply(replyAdapter.getItem(index), position);
				}
			}
		});
		// When there are no replies, including a null reply list that ReplyAdapter counts as zero,
		// the nested list is GONE and takes no space.
		holder.listView.setVisibility(replyAdapter.getCount() > 0 ? View.VISIBLE : View.GONE);
		// The nested list sits in a list row, so it gets the height of all its rows.
		Utils.getTotalHeightofListView(holder.listView);
		return convertView;
	}

	private class ViewHolder {
		ImageView imgHead;
		TextView textName;
		TextView textDate;
		TextView textContent;
		TextView textReplyCount;
		ListView listView;
	}

	/**
	 * Replies of one comment, one line each: "name 回复 target: text" (or "name: text" with no
	 * target).
	 */
	private class ReplyAdapter extends BaseAdapter {
		private List<BuyReplyPo> replies;

		ReplyAdapter(List<BuyReplyPo> replies) {
			this.replies = replies;
		}

		public int getCount() {
			// A null reply list counts as zero, so the nested list shows no rows.
			return replies == null ? 0 : replies.size();
		}

		public BuyReplyPo getItem(int index) {
			return replies.get(index);
		}

		public long getItemId(int index) {
			return index;
		}

		public View getView(int index, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// There is no holder here: the single text view is looked up again on each call.
				convertView = LayoutInflater.from(mContext).inflate(R.layout.buy_reply_item, null);
			}
			BuyReplyPo rPo = replies.get(index);
			TextView textReply = (TextView) convertView.findViewById(R.id.textReply);
			String target = rPo.getTargetName();
			// A null or empty target picks the two-argument line, name and text. Otherwise the
			// three-argument line is used, which adds the target's name.
			if (target == null || target.equals("")) {
				textReply.setText(mContext.getString(R.string.text_reply_line, rPo.getName(), rPo.getContent()));
			} else {
				textReply.setText(mContext.getString(R.string.text_reply_to_line, rPo.getName(), target,
						rPo.getContent()));
			}
			return convertView;
		}
	}
}
