/*
 * The header's content height is the pull state. Move events grow or shrink it, and release either
 * snaps it to its layout height and starts a refresh, or collapses it. mPullRefreshing and
 * mPullLoading block a second refresh or load until the owner calls stopRefresh or stopLoadMore,
 * so the listener must always call the matching stop method when its work ends.
 */
package com.ellefen.yygh.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ellefen.yygh.R;

/**
 * 下拉刷新、点击底部加载更多的 ListView。
 * 在列表顶部下拉超过头部高度再松开时调用 onRefresh（默认开启）；
 * 开启加载更多时显示底部，点击底部调用 onLoadMore（默认关闭）。
 */
public class XListView extends ListView {

	public interface IXListViewListener {
		public void onRefresh();

		public void onLoadMore();
	}

	private IXListViewListener mListViewListener;
	/**
	 * -1 means no gesture is being tracked; it is reset by any action other than down or move.
	 */
	private float mLastY = -1;

	private View mHeaderViewContent;
	private TextView mHeaderHintView;
	private TextView mHeaderTimeView;
	/**
	 * The header height from the layout file: the distance a pull must pass to trigger a refresh,
	 * and the height held while refreshing.
	 */
	private int mHeaderViewHeight;
	private boolean mEnablePullRefresh = true;
	private boolean mPullRefreshing = false;

	private View mFooterView;
	private TextView mFooterHintView;
	private View mFooterProgressBar;
	private boolean mEnablePullLoad = false;
	private boolean mPullLoading = false;

	public XListView(Context context) {
		super(context);
		initWithContext(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initWithContext(context);
	}

	private void initWithContext(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View header = inflater.inflate(R.layout.xlistview_header, this, false);
		mHeaderViewContent = header.findViewById(R.id.xlistview_header_content);
		mHeaderHintView = (TextView) header.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderTimeView = (TextView) header.findViewById(R.id.xlistview_header_time);
		// Read before setHeaderVisibleHeight(0) overwrites the same LayoutParams height; swapping
		// these two lines would make the threshold 0.
		mHeaderViewHeight = mHeaderViewContent.getLayoutParams().height;
		setHeaderVisibleHeight(0);
		addHeaderView(header, null, false);

		mFooterView = inflater.inflate(R.layout.xlistview_footer, this, false);
		mFooterHintView = (TextView) mFooterView.findViewById(R.id.xlistview_footer_hint_textview);
		mFooterProgressBar = mFooterView.findViewById(R.id.xlistview_footer_progressbar);
		addFooterView(mFooterView, null, false);
		// Starts with the footer content hidden and no click listener. The footer view itself
		// stays in the list.
		setPullLoadEnable(false);
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		View content = mFooterView.findViewById(R.id.xlistview_footer_content);
		if (enable) {
			content.setVisibility(View.VISIBLE);
			// Enabling clears any unfinished load state and puts the footer back to its idle hint.
			mPullLoading = false;
			setFooterLoading(false);
			mFooterView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startLoadMore();
				}
			});
		} else {
			content.setVisibility(View.GONE);
			mFooterView.setOnClickListener(null);
		}
	}

	public void setXListViewListener(IXListViewListener l) {
		mListViewListener = l;
	}

	public void stopRefresh() {
		if (mPullRefreshing) {
			mPullRefreshing = false;
			mHeaderHintView.setText(R.string.xlistview_header_hint_normal);
			setHeaderVisibleHeight(0);
		}
	}

	public void stopLoadMore() {
		if (mPullLoading) {
			mPullLoading = false;
			setFooterLoading(false);
		}
	}

	public void setRefreshTime(String time) {
		mHeaderTimeView.setText(time);
	}

	private void startLoadMore() {
		// Ignores clicks while a load runs or when loading is disabled, so onLoadMore is not
		// called twice before stopLoadMore.
		if (mPullLoading || !mEnablePullLoad) {
			return;
		}
		mPullLoading = true;
		setFooterLoading(true);
		if (mListViewListener != null) {
			mListViewListener.onLoadMore();
		}
	}

	private void setFooterLoading(boolean loading) {
		mFooterProgressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
		mFooterHintView.setText(loading ? R.string.xlistview_header_hint_loading
				: R.string.xlistview_footer_hint_normal);
	}

	private int getHeaderVisibleHeight() {
		return mHeaderViewContent.getLayoutParams().height;
	}

	private void setHeaderVisibleHeight(int height) {
		ViewGroup.LayoutParams lp = mHeaderViewContent.getLayoutParams();
		// Negative heights clamp to 0: a header at 20 px dragged up by 50 px ends at 0.
		lp.height = Math.max(height, 0);
		mHeaderViewContent.setLayoutParams(lp);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// The header moves only when refresh is enabled and idle, the list shows its first
			// item, and the header is already open or the finger moves down. Returning true
			// consumes the move so the list does not scroll at the same time.
			if (mEnablePullRefresh && !mPullRefreshing && getFirstVisiblePosition() == 0
					&& (getHeaderVisibleHeight() > 0 || deltaY > 0)) {
				// The raw finger movement in pixels is applied one to one.
				setHeaderVisibleHeight(getHeaderVisibleHeight() + (int) deltaY);
				mHeaderHintView.setText(getHeaderVisibleHeight() > mHeaderViewHeight
						? R.string.xlistview_header_hint_ready : R.string.xlistview_header_hint_normal);
				return true;
			}
			break;
		// Up, cancel and any other action end the gesture.
		default:
			mLastY = -1;
			if (!mPullRefreshing && getHeaderVisibleHeight() > 0) {
				// With a layout height of 60 px, a release at 75 px starts a refresh and holds the
				// header at 60. A release at 40 px collapses it to 0.
				if (getHeaderVisibleHeight() > mHeaderViewHeight) {
					mPullRefreshing = true;
					mHeaderHintView.setText(R.string.xlistview_header_hint_loading);
					setHeaderVisibleHeight(mHeaderViewHeight);
					if (mListViewListener != null) {
						mListViewListener.onRefresh();
					}
				} else {
					setHeaderVisibleHeight(0);
				}
			}
			break;
		}
		return super.onTouchEvent(ev);
	}
}
