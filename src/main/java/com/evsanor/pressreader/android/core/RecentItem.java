/*
 * Mutable holder of one order's issue id, cid, supplements flag, order date and parent issue id;
 * each setter stores its argument and the matching getter returns it unchanged.
 */
package com.evsanor.pressreader.android.core;

import java.util.Date;

/**
 * One order placed from the order screen; a supplement row points to its main issue.
 */
public class RecentItem {

	private String mIssueId;
	private String mCid;
	private boolean mOrderWithSupplements;
	/**
	 * Null until setOrderDate runs; the Date is held by reference, so later changes made by the
	 * caller show through getOrderDate.
	 */
	private Date mOrderDate;
	private String mParentIssueId;

	public void setIssueId(String issueId) {
		mIssueId = issueId;
	}

	public void setCID(String cid) {
		mCid = cid;
	}

	public void setOrderWithSupplements(boolean orderWithSupplements) {
		mOrderWithSupplements = orderWithSupplements;
	}

	public void setOrderDate(Date orderDate) {
		mOrderDate = orderDate;
	}

	public void setParentIssueId(String parentIssueId) {
		mParentIssueId = parentIssueId;
	}

	public String getIssueId() {
		return mIssueId;
	}

	public String getCid() {
		return mCid;
	}

	public boolean isOrderWithSupplements() {
		return mOrderWithSupplements;
	}

	public Date getOrderDate() {
		return mOrderDate;
	}

	public String getParentIssueId() {
		return mParentIssueId;
	}
}
