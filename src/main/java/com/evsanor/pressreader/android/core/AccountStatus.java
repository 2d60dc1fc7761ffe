package com.evsanor.pressreader.android.core;

/** Account status of the active service as the server reports it. */
public class AccountStatus {
	
	private final boolean mFreeTrial;
	private final int mRemainingCredits;
	private final int mSubscriptionStatus;
	
	public AccountStatus(boolean freeTrial, int remainingCredits, int subscriptionStatus) {
		mFreeTrial = freeTrial;
		mRemainingCredits = remainingCredits;
		mSubscriptionStatus = subscriptionStatus;
	}
	
	public boolean isFreeTrial() {
		return mFreeTrial;
	}
	
	public int getRemainigCredits() {
		return mRemainingCredits;
	}
	
	/** 1 when the subscription is active. */
	public int getSubscriptionStatus() {
		return mSubscriptionStatus;
	}
}
