/*
 * A compound view that shows up and down vote buttons and a bar splitting the like and hate counts
 * of one article. Callers supply the request parameters through setCid and setDate, and must call
 * updateView before clicks do anything, because vote ignores clicks until an article is set. A
 * click sends the vote on a background task through PRRequests.ArticleSendVote. The reply holds
 * three integers: user vote, likes and hates. It is written back into the article, and it also
 * redraws the view if that article is still shown.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.PRRequests;
import com.evsanor.pressreader.android.core.RadioItem;

import java.util.Date;

public class ArticleVoteControl extends LinearLayout
{
	private ImageView mVoteUp;
	private ImageView mVoteDown;
	private LinearLayout mBarLayout;
	private TextView mBarTextUp;
	private TextView mBarTextDown;
	private ImageView mBarImageUp;
	private ImageView mBarImageDown;

	private String mCid;
	private Date mDate;
	private RadioItem.RadioArticle mArticle;

	/**
	 * Only the latest request is tracked, so a new vote cancels a request that is still running.
	 */
	private AsyncTask<Integer, Void, Integer[]> updateTask;
	
	public ArticleVoteControl(Context context)
	{
		super(context);
		
		initView(context);
	}
	
	
	public ArticleVoteControl(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		initView(context);
	}

	
	private void initView(Context context)
	{
		// The layout is inflated without a parent, so its layout params are set by hand before it
		// is added.
		View view = LayoutInflater.from(context).inflate(R.layout.vote_control, null);
		view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		addView(view);
		
		mVoteUp = (ImageView)findViewById(R.id.vote_up);
		mVoteUp.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				vote(1);
			}
		});

		mVoteDown = (ImageView)findViewById(R.id.vote_down);
		mVoteDown.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				vote(-1);				
			}
		});

		mBarLayout = (LinearLayout)findViewById(R.id.vote_bar_layout);
		// The bar stays hidden until updateView receives a nonzero count.
		mBarLayout.setVisibility(View.INVISIBLE);

		mBarTextUp = (TextView)findViewById(R.id.vote_bar_up_text);
		mBarTextDown = (TextView)findViewById(R.id.vote_bar_down_text);
		
		mBarImageUp = (ImageView)findViewById(R.id.vote_bar_up);
		mBarImageDown = (ImageView)findViewById(R.id.vote_bar_down);
	}

	
	public void setCid(String cid)
	{
		mCid = cid;
	}
	
	
	public void setDate(Date date)
	{
		mDate = date;
	}

	
	/**
	 * A userVote of 1 highlights the up button and -1 the down button; any other value highlights
	 * neither.
	 */
	public void updateView(RadioItem.RadioArticle article, int userVote, int likeCount, int hateCount)
	{
		mArticle = article;

		mVoteUp.setImageResource(userVote == 1 ? R.drawable.vote_up_sel : R.drawable.vote_up);
		mVoteDown.setImageResource(userVote == -1 ? R.drawable.vote_down_sel : R.drawable.vote_down);
		
		if (likeCount == 0 && hateCount ==0)
			mBarLayout.setVisibility(View.INVISIBLE);
		else 
		{
			mBarLayout.setVisibility(View.VISIBLE);
			// This is the width from the last measure pass; before the first layout it is 0, and
			// both segments then get width 0.
			int width = mBarLayout.getMeasuredWidth();
			
			if (likeCount != 0)
			{
				mBarImageUp.setVisibility(View.VISIBLE);
				ViewGroup.LayoutParams param = mBarImageUp.getLayoutParams();
				// Each segment gets its share of the bar with integer division, for example width
				// 300 with 2 likes and 1 hate gives 200 and 100. The divisor cannot be zero here
				// because the both-zero case is handled above.
				param.width = width * likeCount / (likeCount + hateCount);
				mBarImageUp.setLayoutParams(param);
			}
			else
				mBarImageUp.setVisibility(View.GONE);

			if (hateCount != 0)
			{
				mBarImageDown.setVisibility(View.VISIBLE);
				ViewGroup.LayoutParams param = mBarImageDown.getLayoutParams();
				param.width = width * hateCount / (likeCount + hateCount);
				mBarImageDown.setLayoutParams(param);
			}
			else
				mBarImageDown.setVisibility(View.GONE);
			
			mBarTextUp.setText(String.format("%s", likeCount));
			mBarTextDown.setText(String.format("%s", hateCount));
		}
	}
	
	
	private void vote(int vote)
	{
		if (mArticle != null)
		{
			if (updateTask != null && updateTask.getStatus() == AsyncTask.Status.RUNNING)
			{
				updateTask.cancel(true);
			}
			
			// The vote and its reply belong to this article, even if updateView shows another
			// before the reply arrives.
			final RadioItem.RadioArticle article = mArticle;
			updateTask = new AsyncTask<Integer, Void, Integer[]>()
			{
				protected Integer[] doInBackground(Integer ... params)
				{
					// params[0] is the 1 or -1 passed to execute below; result[0], [1] and [2] are
					// used as user vote, likes and hates.
					return PRRequests.ArticleSendVote(mCid, mDate, article.getId(), params[0]);
				}
				
				protected void onPostExecute(Integer[] result)
				{
					if (!isCancelled() && result != null)
					{
						// This compares identity, so the view is redrawn only when it still shows
						// the article that was voted on.
						if (article == mArticle)
							updateView(mArticle, result[0], result[1], result[2]);
						article.updateVoteData(result[0], result[1], result[2]);
					}
				}
			};
			updateTask.execute(vote);
		}
	}
}
