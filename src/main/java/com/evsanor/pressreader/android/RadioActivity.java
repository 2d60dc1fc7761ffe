/*
 * Plays an issue's articles as a run of audio tracks through one reused MediaPlayer, showing each
 * article's title, image, votes, a dimmed page preview with the article outlined, a section
 * banner, a dot pager and playback progress. onResume checks the network, creates the player and
 * loads the issue in a background task. startPlaying then resets the player, fills the incoming
 * view and calls prepareAsync, and onPrepared starts playback unless the user paused or a call is
 * active. Navigation methods move mIssue's section and article indexes and hand the next
 * ViewSwitcher child to startPlaying, and onCompletion advances the same way. A one-second handler
 * loop updates the time labels and enforces the free-listening limit.
 */
package com.evsanor.pressreader.android;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.evsanor.pressreader.android.core.AudioServiceUtils;
import com.evsanor.pressreader.android.core.BaseChecker;
import com.evsanor.pressreader.android.core.GoogleAnalytics;
import com.evsanor.pressreader.android.core.NetworkConnectionChecker;
import com.evsanor.pressreader.android.core.OrderHelper;
import com.evsanor.pressreader.android.core.RadioItem;
import com.evsanor.pressreader.android.view.ArticleVoteControl;
import com.evsanor.pressreader.android.view.DotPager;
import com.evsanor.pressreader.android.view.PopupListView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public abstract class RadioActivity extends Activity
	implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnBufferingUpdateListener,
	AudioServiceUtils.AudioServiceListener {
	
	protected enum ScrollDirection {
		NextArticle, 
		PreviousArticle, 
		NextSection, 
		PreviousSection;
		
		/**
		 * True only for the two article moves; section moves count as vertical.
		 */
		public static boolean isHorizontalDirection(ScrollDirection scrollDirection) {
			return scrollDirection == NextArticle || scrollDirection == PreviousArticle;
		}
	}
	
	private static final int DIALOG_TIPS = 1;
	private static final String PREF_POPUP_TOOLS_INVISIBILITY = "radio_popup_invisibility";
	private static final int MESSAGE_PROGRESS_UPDATE = 1;
	private static final int PAGE_PREVIEW_HEIGHT = 600;
	private static final int ARTICLE_PREVIEW_DEFAULT = 150;
	private static final int ARTICLE_PREVIEW_MAX_SCALE = 300;

	/**
	 * Loaded issue; its mCurrentSection and mCurrentArticle are the shared cursor that every
	 * navigation method moves and startPlaying reads. Null until initItem's task finishes.
	 */
	protected RadioItem mIssue;
	private DotPager mDotPage;
	private Handler mHandler;
	private MediaPlayer mMediaPlayer;
	/**
	 * Page whose preview is loaded; -1 matches no page, so the first startPlaying always downloads
	 * a preview.
	 */
	private int mCurrentPage = -1;
	/**
	 * Section last announced; -1 makes the first startPlaying show the section banner and build
	 * the dot pager.
	 */
	private int mLastSection = -1;
	private Bitmap mFogBitmap;
	/**
	 * Article outline on the scaled page preview; null after a page change, so the next highlight
	 * appears without a move animation.
	 */
	private RectF mArticleRect;
	private HighlightMoveAnimation mHighlightMoveAnimation;
	private ArticleVoteControl mVoteControl;
	protected ProgressDialog mProgressDialog;
	private AsyncTask<Void, Void, RadioItem> mInitItemTask;
	private PowerManager.WakeLock wakeLock;
	private AudioManager mAudioManager;
	private SeekBar mVolumeSeekBar;
	public Bitmap mPagePreviewBitmap;
	private BitmapDownloaderTask mPagePreviewTask;
	private BitmapDownloaderTask mArticlePreviewTask;
	protected ViewSwitcher mViewSwitcher;
	private ImageView mPagePreviewFog;
	private PopupListView mTocPopup;
	private String mJumpToArticle;
	private ProgressBar mPlaybackProgress;
	private TextView mPlaybackPlayed;
	private TextView mPlaybackLeft;
	private ImageView mPlaybackControlPlay;
	private ImageView mPlaybackControlPrev;
	private ImageView mPlaybackControlNext;
	private SimpleDateFormat mPlaybackTimeFormat;
	private TextView mSectionTitle;
	private Date mIssueDate;
	private String mCid;
	private String mTitle;
	/**
	 * Set by onStop when it paused a playing player, so onResume toggles that track back on
	 * instead of restarting the article.
	 */
	protected boolean mPlayerPausedOnStop;
	private boolean mLicenseWasPurchased = false;
	/**
	 * True while initItem's task runs; keeps onResume from starting a second load or playing
	 * before mIssue exists.
	 */
	private boolean mIsIssueIniting = false;
	protected ImageView mPagePreview;
	public ScrollDirection mScrollDirection;
	private ProgressBar mProgressLoading;
	/**
	 * Set by the pause branch of playPause and cleared by its start branch; onPrepared won't
	 * auto-start a prepared track while it is set.
	 */
	private boolean mPlayerStopped = false;
	/**
	 * True once a data source was set on the current player, so startPlaying must reset it to idle
	 * before setting another; a new player starts idle.
	 */
	private boolean mPlayerInitialized = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// All issue data comes from the intent; the date extra must parse as yyyyMMdd.
		mTitle = getIntent().getStringExtra("issue_title");
		mCid = getIntent().getStringExtra("issue_cid");
		try {
			mIssueDate = new SimpleDateFormat("yyyyMMdd").parse(getIntent().getStringExtra("issue_date"));
		} catch (ParseException | NullPointerException e1) {
			// A bad or missing date closes the radio before any view needs it.
			finish();
			return;
		}
		mJumpToArticle = getIntent().getStringExtra("issue_article_id");

		// A no-argument Handler binds to the creating thread's looper, so progress updates run on
		// the UI thread.
		mHandler = new Handler() {
        	@Override        
        	public void handleMessage(Message msg) {
        		switch (msg.what) {
	        		case MESSAGE_PROGRESS_UPDATE:
	        			mProgressUpdate.run();
	        			break;
        		}
        	}
        };
		
        mPlaybackTimeFormat = new SimpleDateFormat("m:ss");
        // Durations, not times of day: a zone's offset must not shift them.
        mPlaybackTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        
        initView();
        showToolTip();
	}
	
    @Override
	protected void onResume() {
		super.onResume();
    	
    	AudioServiceUtils.listenForIncomingCalls(mIncomingCallsListener);
		
		new NetworkConnectionChecker(this)
			.setPositiveResult(new BaseChecker.OnPositiveResult() {
				public void onPositiveResult() {
			    	GoogleAnalytics.view("/pressreader/radio");
					if (mMediaPlayer == null) {
		        		initMediaPlayer();
		        	}
					if (mIssue == null) {
						if (!mIsIssueIniting) {
							initItem();
						}
					}
		        	// Resumes only once the issue is loaded; during a load onPostExecute starts
		        	// playing instead. mPlayerPausedOnStop picks between continuing the paused
		        	// track and restarting the current article.
		        	if (!mIsIssueIniting && mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
			        	if (mPlayerPausedOnStop) {
			        		playPause();
			        	} else {
			        		startPlaying(mViewSwitcher.getCurrentView());
			        	}
					}
				}
			})
			.setNegativeResult(new BaseChecker.OnNegativeResult() {
				public void onNegativeResult() {
					finish();
				}
			})
			.check();
	}
    
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// reopen toc popup
		if (mTocPopup != null && mTocPopup.isShowing()) {
			mTocPopup.dismiss();
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					showToc(findViewById(R.id.radio_toc));
				}
			}, 250);
		}
	}
    
	private void initView() {
		setContentView(R.layout.radio_listen);
		
		((TextView) findViewById(R.id.radio_issue_title)).setText(new StringBuilder()
			.append(mTitle)
			.append(" ")
			.append(new SimpleDateFormat("yyyy MMM dd").format(mIssueDate))
			.toString());
		
		// Hardware volume keys and the seek bar both drive the music stream the player is set to.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		mPlaybackLeft = (TextView) findViewById(R.id.radio_playback_left);
		mPlaybackPlayed = (TextView) findViewById(R.id.radio_playback_played);
		mPlaybackProgress = (ProgressBar) findViewById(R.id.radio_playback_progress);
		mPlaybackControlPlay = (ImageView) findViewById(R.id.playback_control_play);
		mPlaybackControlPlay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				playPause();
			}
		});
		mPlaybackControlPrev = (ImageView) findViewById(R.id.playback_control_prev);
		mPlaybackControlPrev.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				playPrevArticle();
			}
		});
		mPlaybackControlNext = (ImageView) findViewById(R.id.playback_control_next);
		mPlaybackControlNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				playNextArticle();
			}
		});

		mSectionTitle = (TextView) findViewById(R.id.radio_issue_section);
		mPagePreview = (ImageView) findViewById(R.id.page_preview);
		mPagePreviewFog = (ImageView) findViewById(R.id.page_preview_fog);
		mHighlightMoveAnimation = new HighlightMoveAnimation();
		
		findViewById(R.id.radio_done).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The player is released before finishing, under the lock startMediaPlayer takes.
				synchronized (RadioActivity.this) {
					if (mMediaPlayer != null) {
						mMediaPlayer.release();
						mMediaPlayer = null;
					}
				}
				finish();
			}
		});
		
		findViewById(R.id.radio_toc).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showToc(v);
			}
		});
		
		mViewSwitcher = (ViewSwitcher) findViewById(R.id.article_preview_switcher);
		
		final GestureDetector gestureDetector = new GestureDetector(createGestureListener());
		mViewSwitcher.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Events the detector doesn't consume fall through; on finger lift the current
				// mScrollDirection picks one move and is then cleared, so each value acts only
				// once. Returning true keeps the switcher receiving the whole gesture.
				if (!gestureDetector.onTouchEvent(event)) {
					if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP && 
							mScrollDirection != null) {
						switch (mScrollDirection) {
							case NextArticle:
								playNextArticle();
								break;
							case PreviousArticle:
								playPrevArticle();
								break;
							case NextSection:
								playNextSection();
								break;
							case PreviousSection:
								playPrevSection();
								break;
						}
						mScrollDirection = null;
					}
				}
				
				return true;
			}
		});
		
		mDotPage = (DotPager) findViewById(R.id.dotPager);
		mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		mVolumeSeekBar = ((SeekBar) findViewById(R.id.playback_control_volume));
		// The bar's range mirrors the music stream's steps, so bar progress is a stream volume
		// index; changes apply with flags 0, so no system volume panel shows.
		mVolumeSeekBar.setMax(mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		mVolumeSeekBar.setProgress(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		mVolumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) { }
			
			public void onStartTrackingTouch(SeekBar seekBar) { }
			
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
			}
		});
		
		mVoteControl = (ArticleVoteControl) findViewById(R.id.vote_control);
		mVoteControl.setCid(mCid);
		mVoteControl.setDate(mIssueDate);
		
		findViewById(R.id.playback_control_mute).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Setting progress fires onProgressChanged, which is what changes the stream
				// volume.
				mVolumeSeekBar.setProgress(0);
			}
		});
		
		findViewById(R.id.playback_control_loud).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mVolumeSeekBar.setProgress(mVolumeSeekBar.getMax());
			}
		});
		
		mProgressLoading = (ProgressBar) findViewById(R.id.loading_progress);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys go through the seek bar so bar and stream stay in step; at progress 15 of
		// max 15, volume up stays at 15. Returning true consumes the key so the system doesn't
		// change the volume a second time.
		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
				int volumeUp = mVolumeSeekBar.getProgress() + 1;
				mVolumeSeekBar.setProgress(Math.min(volumeUp, mVolumeSeekBar.getMax()));
				break;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				int volumeDown = mVolumeSeekBar.getProgress() - 1;
				mVolumeSeekBar.setProgress(Math.max(volumeDown, 0));
				break;
			default:
				return super.onKeyDown(keyCode, event);
		}
		return true;
	}
	
	private void initMediaPlayer() {
		if (mMediaPlayer == null) {
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mMediaPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
			mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(final MediaPlayer mp, int what, int extra) {
					// For an unknown error with extra -1 the player is reset and a toast shown
					// unless a call is active; returning false makes MediaPlayer call
					// onCompletion, which moves to the next article. Other errors return true, so
					// no completion follows.
					if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN && extra == -1) {
						mp.reset();
						runOnUiThread(new Runnable() {
							public void run() {
								if (!isFinishing()) {
									TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
									if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
										Toast.makeText(RadioActivity.this, getString(R.string.dlg_article_playback_error), Toast.LENGTH_SHORT).show();
									}
								}
							}
						});
						return false;
					}
					return true;
				}
			});
			mMediaPlayer.setOnCompletionListener(this);
			mMediaPlayer.setOnPreparedListener(this);
			mMediaPlayer.setOnBufferingUpdateListener(this);
			
			// A fresh player is idle, so the first startPlaying skips the reset.
			mPlayerInitialized = false;
		}
	}
	
	private void showToolTip() {
		if (GApp.sInstance.getUserSettings().isShowTips(PREF_POPUP_TOOLS_INVISIBILITY)) {
			showDialog(DIALOG_TIPS);
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TIPS:
				dialog = new Dialog(this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				View view = LayoutInflater.from(this).inflate(R.layout.radio_tip, null);
				view.setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						dismissDialog(DIALOG_TIPS);
						return true;
					}
				});
				dialog.setContentView(view);
				
				// The dialog is built once per activity and reused by showDialog; building it
				// writes the tip setting for this key.
				GApp.sInstance.getUserSettings().setShowTips(PREF_POPUP_TOOLS_INVISIBILITY, true);
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}
	
	private void initItem() {
		mInitItemTask = new AsyncTask<Void, Void, RadioItem>() {
			@Override
			protected void onPreExecute() {
				// Set before the dialog shows, so an onResume arriving during the load doesn't
				// start a second one.
				mIsIssueIniting = true;
				
				mProgressDialog = ProgressDialog.show(RadioActivity.this, "", getText(R.string.dlg_processing), true, true);
				mProgressDialog.setCanceledOnTouchOutside(false);
				// Cancelling the dialog closes the radio rather than leaving it with no issue.
				mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				});
			}
			
			@Override
			protected RadioItem doInBackground(Void... params) {
				// Runs off the UI thread; the jump to a requested article happens here too, so
				// onPostExecute receives the final cursor.
				RadioItem result = RadioItem.Load(mCid, mIssueDate);
				if (result != null) {
					if (!TextUtils.isEmpty(mJumpToArticle)) {
						setCurrentArticle(result);
					}
				}
				return result;
			}

			private void setCurrentArticle(RadioItem result) {
				// Sections and articles are walked up to count + 1 because these counts act as
				// last indexes throughout this class, as in isLastArticle. The first id match,
				// ignoring case, sets the cursor; with no match the loaded cursor stays.
				for (int i = 0; i < result.getSectionsCount() + 1; i++) {
					for (int j = 0; j < result.getArticlesCount(i) + 1; j++) {
						RadioItem.RadioArticle a = result.getArticle(i, j);
						if (a != null) {
							if (mJumpToArticle.equalsIgnoreCase(a.getId())) {
								
								result.mCurrentSection = i;
								result.mCurrentArticle = j;
								return;
							}
						}
					}
				}
			}

			@Override
			protected void onPostExecute(RadioItem result) {
				// A sections count of -1 is handled like a failed load: toast, then finish.
				if (result == null || result.getSectionsCount() == -1) {
					if (!isFinishing() && !isCancelled()) {
						Toast.makeText(getBaseContext(), R.string.no_radio, 1000).show();
					}
					finish();
				} else {
					mIssue = result;
					mIsIssueIniting = false;
					mProgressDialog.dismiss();
					
					if (!isFinishing() && !isCancelled()) {
						startPlaying(mViewSwitcher.getCurrentView());
					}
				}
			}
		}.execute();
	}
	
	private void playPause() {
		playPause(true);
	}
	
	/**
	 * With changeState true the call toggles: a playing player pauses and a stopped one starts.
	 * With changeState false a non-playing player takes the pause branch and a playing one the
	 * start branch, so the icon, wake lock, focus and mPlayerStopped follow the player's current
	 * state.
	 */
	private void playPause(boolean changeState) {
		if (mMediaPlayer != null) {
			boolean pause;
			if (changeState) {
				pause = mMediaPlayer.isPlaying();
			} else {
				if (!mMediaPlayer.isPlaying()) {
					pause = true;
				} else {
					pause = false;
				}
			}
			
			// Here pause means the pause branch should run.
			if (pause) {
				mPlayerStopped = true;
				mMediaPlayer.pause();
				unlockScreenSaver();
				AudioServiceUtils.abandonAudioFocus(this);
				mPlaybackControlPlay.setImageResource(android.R.drawable.ic_media_play);
			} else {
				// Starting is refused during a call; the icon and flags then stay as they were.
				if (AudioServiceUtils.isTelephoneIdle()) {
					mPlayerStopped = false;
					AudioServiceUtils.requestAudioFocus(this, mMediaPlayer, this);
					
					startMediaPlayer();
					lockScreenSaver(); 
					mPlaybackControlPlay.setImageResource(android.R.drawable.ic_media_pause);
					// Runs the progress runnable directly after one second; from there it keeps
					// itself going through delayProgressUpdate while the player plays.
					mHandler.postDelayed(mProgressUpdate, 1000);
				}
			}
		}
	}
	
	@Override
	protected void onStop() {
		if (mIssue != null) {
			mIssue.saveCurrentState();
		}
		
		AudioServiceUtils.abandonAudioFocus(this);
		AudioServiceUtils.stopListeningForCalls();
		AudioServiceUtils.abandonAudioFocus(this);
		
		// Pauses through playPause so the icon, wake lock and focus change with it, and records
		// whether onResume should resume.
		if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			mPlayerPausedOnStop = true;
			playPause();
		} else {
			mPlayerPausedOnStop = false;
		}
		// Also taken while a story is prepared; onResume takes it again as it plays.
		unlockScreenSaver();
		// Cancelling the load clears mIsIssueIniting so onResume starts a fresh one; the toc popup
		// is nulled so showToc rebuilds it.
		if (mInitItemTask != null) {
			mInitItemTask.cancel(true);
			mInitItemTask = null;
			mIsIssueIniting = false;
		}
		if (mTocPopup != null && mTocPopup.isShowing()) {
			mTocPopup.dismiss();
			mTocPopup = null;
		}
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		// Cancelled downloads recycle any bitmap they still produce instead of setting it.
		if (mArticlePreviewTask != null) {
			mArticlePreviewTask.cancel(true);
			mArticlePreviewTask = null;
		}
		if (mPagePreviewTask != null) {
			mPagePreviewTask.cancel(true);
			mPagePreviewTask = null;
		}
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		synchronized (this) {
			if (mMediaPlayer != null) {
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
		}
		// A story prepared after onStop starts and takes the lock again.
		unlockScreenSaver();
		super.onDestroy();
	}
	
	/**
	 * getSectionsCount and getArticlesCount are compared as last indexes: the issue ends at the
	 * last section's last article index.
	 */
	protected boolean isLastArticle() {
		return mIssue.mCurrentSection == mIssue.getSectionsCount()
				&& mIssue.mCurrentArticle == mIssue.getArticlesCount(mIssue.mCurrentSection);
	}
	
	/**
	 * If getArticlesCount(1) is 4 and the cursor is section 1 article 4, it becomes section 2
	 * article 0; otherwise only the article index grows. The next switcher child is filled before
	 * showNext, so it slides in already populated. At the end of the issue only the screen lock is
	 * dropped.
	 */
	protected void playNextArticle() {
		if (mIssue != null && !isLastArticle()) {
			if (mIssue.mCurrentArticle == mIssue.getArticlesCount(mIssue.mCurrentSection)) {
				mIssue.mCurrentArticle = 0;
				mIssue.mCurrentSection++;
			} else {
				mIssue.mCurrentArticle++;
			}
			
			mViewSwitcher.setInAnimation(this, R.anim.slide_left_in_750ms);
			mViewSwitcher.setOutAnimation(this, R.anim.slide_left_out_750ms);
			
			startPlaying(mViewSwitcher.getNextView());
			mViewSwitcher.showNext();
		} else {
			unlockScreenSaver();
		}
	}
	
	/**
	 * From section 2 article 0 the cursor goes to section 1 at index getArticlesCount(1), its last
	 * article. Nothing happens at section 0 article 0.
	 */
	protected void playPrevArticle() {
		if (mIssue != null && (mIssue.mCurrentSection != 0 || mIssue.mCurrentArticle != 0)) {
			if (mIssue.mCurrentArticle == 0) {
				mIssue.mCurrentSection--;
				mIssue.mCurrentArticle = mIssue.getArticlesCount(mIssue.mCurrentSection);
			} else {
				mIssue.mCurrentArticle--;
			}
			
			mViewSwitcher.setInAnimation(this, R.anim.slide_right_in_750ms);
			mViewSwitcher.setOutAnimation(this, R.anim.slide_right_out_750ms);
			
			startPlaying(mViewSwitcher.getNextView());
			mViewSwitcher.showNext();
		}
	}
	
	/**
	 * Always lands on article 0 of the following section, and stops at the last section index.
	 */
	protected void playNextSection() {
		if (mIssue != null && mIssue.mCurrentSection != mIssue.getSectionsCount()) {
			mIssue.mCurrentArticle = 0;
			mIssue.mCurrentSection++;
			
			mViewSwitcher.setInAnimation(this, R.anim.slide_up_in);
			mViewSwitcher.setOutAnimation(this, R.anim.slide_up_out);
			
			startPlaying(mViewSwitcher.getNextView());
			mViewSwitcher.showNext();
		}
	}

	protected void playPrevSection() {
		if (mIssue != null && mIssue.mCurrentSection != 0) {
			mIssue.mCurrentArticle = 0;
			mIssue.mCurrentSection--;
			
			mViewSwitcher.setInAnimation(this, R.anim.slide_down_in);
			mViewSwitcher.setOutAnimation(this, R.anim.slide_down_out);
			
			startPlaying(mViewSwitcher.getNextView());
			mViewSwitcher.showNext();
		}
	}

	protected void gotoSection(int sectionID) {
		// Skipped only when already on the first article of that section; a larger section id
		// slides up, a smaller or equal one slides down.
		if (mIssue != null && (sectionID != mIssue.mCurrentSection || mIssue.mCurrentArticle != 0)) {
			if (sectionID > mIssue.mCurrentSection) {
				mViewSwitcher.setInAnimation(this, R.anim.slide_up_in);
				mViewSwitcher.setOutAnimation(this, R.anim.slide_up_out);
			} else {
				mViewSwitcher.setInAnimation(this, R.anim.slide_down_in);
				mViewSwitcher.setOutAnimation(this, R.anim.slide_down_out);
			}
			
			mIssue.mCurrentArticle = 0;
			mIssue.mCurrentSection = sectionID;
			
			startPlaying(mViewSwitcher.getNextView());
			mViewSwitcher.showNext();
		}
	}
	
	/**
	 * Needs mIssue set. Resets the player to idle, fills the given view, starts image and page
	 * downloads as needed and calls prepareAsync; onPrepared does the actual start.
	 */
	private void startPlaying(View view) {
		if (mPlayerInitialized) {
			mMediaPlayer.reset();
		}
		resetProgress();
		
		RadioItem.RadioArticle article = mIssue.getArticle(mIssue.mCurrentSection, mIssue.mCurrentArticle);
		// A missing article at this cursor moves on to the next section, which calls back in here.
		if (article == null) {
			playNextSection();
		} else {
			TextView articleTitle = (TextView) view.findViewById(R.id.article_preview_title);
			ImageView articleImage = (ImageView) view.findViewById(R.id.article_preview_image);
			articleTitle.setText(article.getTitle());
			mVoteControl.updateView(article, article.getVoteUser(), article.getVoteLikeCount(), article.getVoteHateCount());
			
			if (mArticlePreviewTask != null) {
				mArticlePreviewTask.cancel(true);
			}
			articleImage.setImageBitmap(null);
			articleImage.setVisibility(View.GONE);
			// The image URL gets a scale parameter from getArticleImageScale, such as &scale=215.
			if (article.getImageUrl() != null) {
				mArticlePreviewTask = new BitmapDownloaderTask(articleImage);
				mArticlePreviewTask.execute(article.getImageUrl() + "&scale=" + getArticleImageScale(article));
			}
			// The page preview reloads only when the article sits on a different page; clearing
			// mArticleRect makes the next highlight appear in place.
			if (article.getPage() != mCurrentPage) {
				if (mPagePreviewTask != null) {
					mPagePreviewTask.cancel(true);
				}
				
				mCurrentPage = article.getPage();
				mArticleRect = null;
				
				mPagePreviewFog.setImageBitmap(null);
				mPagePreview.setImageBitmap(null);
				
				mPagePreviewTask = new BitmapDownloaderTask(mPagePreview);
				mPagePreviewTask.execute(mIssue.getPageImageUrl(PAGE_PREVIEW_HEIGHT, mCurrentPage));
			}
			
			RadioItem.Section section = mIssue.getSection(mIssue.mCurrentSection);
			
			mSectionTitle.setText(String.format("%s - %s", section.getTitle(), article.getPage()));
			
			final View viewSection = view.findViewById(R.id.section_frame);
			// On entering a new section the banner shows, fades out linearly over one second after
			// a two-second wait, and the dot pager is rebuilt with count + 1 dots; within a
			// section only the current dot moves.
			if (mLastSection != mIssue.mCurrentSection) {
				viewSection.setVisibility(View.VISIBLE);
				((TextView) viewSection.findViewById(R.id.section_title)).setText(section.getTitle());
				if (viewSection.getAnimation() != null) {
					viewSection.getAnimation().cancel();
				}
				mHandler.postDelayed(new Runnable() {
					public void run()	{
						AlphaAnimation a = new AlphaAnimation(1, 0);
						a.setDuration(1000);
						a.setInterpolator(new LinearInterpolator());
						viewSection.startAnimation(a);
						a.setAnimationListener(new Animation.AnimationListener() {

							public void onAnimationStart(Animation animation) { }

							public void onAnimationRepeat(Animation animation) { }

							public void onAnimationEnd(Animation animation) {
								viewSection.setVisibility(View.GONE);
							}
						});
					}
				}, 2000);
				mLastSection = mIssue.mCurrentSection;
				mDotPage.initView(mIssue.getArticlesCount(mIssue.mCurrentSection) + 1, mIssue.mCurrentArticle);
			} else {
				mDotPage.setCurrentItem(mIssue.mCurrentArticle);
				viewSection.setVisibility(View.GONE);
			}
			
			try {
				// setDataSource needs the idle state that reset or a fresh player gives. On
				// failure the screen lock is released and the spinner, controls and highlight are
				// left as they were.
				mMediaPlayer.setDataSource(getBaseContext(), Uri.parse(article.getAudioUrl()));
				mMediaPlayer.prepareAsync();
			} catch (Exception e) {
				e.printStackTrace();
				unlockScreenSaver();
				return;
			}
			mProgressLoading.setVisibility(View.VISIBLE);
			
	        // Keeps the screen on while loading and playing; released on pause, at the end of the
	        // issue and in onStop and onDestroy.
	        lockScreenSaver();
	        mPlayerInitialized = true;
	        
	        if (mIssue.mCurrentSection == 0 && mIssue.mCurrentArticle == 0) {
	        	mPlaybackControlPrev.setEnabled(false);
	        } else {
	        	mPlaybackControlPrev.setEnabled(true);
	        }
	        if (isLastArticle()) {
	        	mPlaybackControlNext.setEnabled(false);
	        } else {
	        	mPlaybackControlNext.setEnabled(true);
	        }
			
			// While a new page preview is still downloading, its onPostExecute draws the highlight
			// instead, because the highlight is drawn from the page image's laid-out height.
			if (mPagePreviewTask == null || mPagePreviewTask.getStatus() != AsyncTask.Status.RUNNING) {
				showArticleHighlight();
			}
		}
	}
	
	/**
	 * Fits the image bounds into the display width minus 50 and half the display height, as a
	 * percent capped at 300. A 480x800 display and 200x150 bounds give 430/200 = 2.15 and 400/150
	 * ≈ 2.67, so 215. Without bounds 150 is used.
	 */
	private int getArticleImageScale(RadioItem.RadioArticle article) {
		Rect imageBounds = article.getImageBounds();
		if (imageBounds != null) {
			WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
			Display display = windowManager.getDefaultDisplay();
			float wRatio = (float) (display.getWidth() - 50) / imageBounds.width();
			float hRatio = (display.getHeight() / 2.0f) / imageBounds.height();
			return Math.min(ARTICLE_PREVIEW_MAX_SCALE, (int) (Math.min(wRatio, hRatio) * 100));
		}
		
		return ARTICLE_PREVIEW_DEFAULT;
	}

	public void showArticleHighlight() {
		RadioItem.RadioArticle article = mIssue.getArticle(mIssue.mCurrentSection, mIssue.mCurrentArticle);
		RadioItem.RadioPage page = mIssue.getPage(mCurrentPage);
		
		// Nothing is drawn for a page the radio data lacks or before the preview has a height.
		if (article != null && page != null && mPagePreview.getHeight() > 0) {
			// The fog bitmap matches the page scaled to the preview's height: a 900x1200 page in a
			// 600-pixel-tall preview gives scale 0.5 and a 450x600 bitmap.
			float scale = (float) mPagePreview.getHeight() / page.getHeight();
			int width = (int) Math.ceil(page.getWidth() * scale);
			int height =(int) Math.ceil(page.getHeight() * scale);

			// The bitmap is reused while its size stays the same; if allocation runs out of memory
			// the fog is cleared and nothing more is drawn.
			if (mFogBitmap == null || mFogBitmap.getWidth() != width || mFogBitmap.getHeight() != height) {
				try {
					mFogBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
				} catch (OutOfMemoryError e) {
					mPagePreviewFog.setImageBitmap(null);
					return;
				}
			}
			Canvas c = new Canvas(mFogBitmap);
			c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
	        RectF oldArticleRect = mArticleRect;
	        mArticleRect = article.getLayout().getRectF(scale);
	        
	        Path path = new Path();
	        path.addRoundRect(mArticleRect, 4, 4, Path.Direction.CW);
	        // The DIFFERENCE clip leaves everything but the rounded article rect drawable, so the
	        // 136-alpha black dims the page around the article.
	        c.clipPath(path, Region.Op.DIFFERENCE);
	        
	        c.drawARGB(136, 0, 0, 0);
	        
	        // Reset clears the animation's started state so it can run again. With no earlier rect
	        // (first draw or new page) the fog is set directly; otherwise it moves from the old
	        // rect to the new one over 750 ms.
	        mHighlightMoveAnimation.reset();
	        if (oldArticleRect == null) {
	        	mPagePreviewFog.setImageBitmap(mFogBitmap);
	        } else {
	        	mHighlightMoveAnimation.init(oldArticleRect, mArticleRect);
	        	mPagePreviewFog.startAnimation(mHighlightMoveAnimation);
	        }
		}
	}
	
	/**
	 * Draws one frame of the move straight into mFogBitmap, which the fog view already shows. Each
	 * edge moves linearly: left 10 going to 50 at time 0.25 gives 20.
	 */
	public void showArticleHighlightMovement(RectF from, RectF to, float interpolatedTime) {
		Canvas c = new Canvas(mFogBitmap);
        
		c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		
        Path path = new Path();
        RectF move = new RectF(from);
        move.left += (to.left - from.left) * interpolatedTime;
        move.top += (to.top - from.top) * interpolatedTime;
        move.right += (to.right - from.right) * interpolatedTime;
        move.bottom += (to.bottom - from.bottom) * interpolatedTime;
        path.addRoundRect(move, 4, 4, Path.Direction.CW);
        c.clipPath(path, Region.Op.DIFFERENCE);
        
        c.drawARGB(136, 0, 0, 0);
        
        mPagePreviewFog.invalidate();
	}

	/**
	 * Subclasses supply the gesture handling used on the article switcher.
	 */
	protected abstract GestureDetector.OnGestureListener createGestureListener();
	
	/**
	 * Sets the play icon, then advances; after the last article playNextArticle only releases the
	 * screen lock.
	 */
	public void onCompletion(MediaPlayer mp) {
		mPlaybackControlPlay.setImageResource(android.R.drawable.ic_media_play);
		playNextArticle();
	}
	
	private void resetProgress() {
		mPlaybackLeft.setText("0:00");
		mPlaybackPlayed.setText("0:00");
		mPlaybackProgress.setProgress(0);
		mPlaybackProgress.setSecondaryProgress(0);
	}

	/**
	 * Runs after each prepareAsync. The duration sets the bar's max and the remaining-time label,
	 * so 125000 ms shows 2:05. Playback starts only when no call is active and the user hasn't
	 * paused; otherwise the prepared track waits for playPause.
	 */
	public void onPrepared(MediaPlayer mp) {
		if (!isFinishing()) {
			mProgressLoading.setVisibility(View.GONE);

			int duration = mMediaPlayer.getDuration();
			mPlaybackProgress.setMax(duration);
			mPlaybackLeft.setText(mPlaybackTimeFormat.format(new Date(duration)));

			if (AudioServiceUtils.isTelephoneIdle() && !mPlayerStopped) {
				AudioServiceUtils.requestAudioFocus(this, mMediaPlayer, this);			
				startMediaPlayer();
				lockScreenSaver(); 
				mPlaybackControlPlay.setImageResource(android.R.drawable.ic_media_pause);

				delayProgressUpdate();
			}
		}
	}
	
	private void startMediaPlayer(){
		// start runs on a separate thread, and callers go on without waiting for it.
		new Thread() {
			public void run() {
				// Done and onDestroy release and null the player under the same lock.
				synchronized (RadioActivity.this) {
					if (mMediaPlayer != null) {
						mMediaPlayer.start();
					}
				}
			}
		}.start();
	}
	
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		// The buffered percent is scaled to the bar's max in milliseconds: 40% of 180000 gives
		// 72000.
		mPlaybackProgress.setSecondaryProgress(Math.round((float) mPlaybackProgress.getMax() * percent / 100));
	}
	
	/**
	 * The issue id is the cid followed by the yyyyMMdd date. A successful order resumes playback,
	 * which was paused before the popup, and sets mLicenseWasPurchased so the limit check stops.
	 */
	public void showOrderPopup() {
		OrderHelper orderHelper = GApp.sInstance.getAccountController().createOrderHelper();
		orderHelper.setActivity(this);
		orderHelper.setIssue(String.format("%s%s", mCid, new SimpleDateFormat("yyyyMMdd").format(mIssueDate)));
		orderHelper.setOrderCompleteListener(new OrderHelper.OnOrderCompleteListener() {
			@Override
			public void onOrderComplete(boolean orderSuccessfully) {
				if (orderSuccessfully) {
					playPause();
					mLicenseWasPurchased = true;
				}
			}
		});
		orderHelper.setAuthorizationListener(new OrderHelper.OnAuthorizationListener() {
			@Override
			public void onRegister() {
				startActivity(GApp.sInstance.getPageController().getRegistrationIntent());
			}
			@Override
			public void onAuthorize() {
				startActivity(GApp.sInstance.getPageController().getAuthorization());
			}
		});
		orderHelper.confirmOrder();
	}
	
	/**
	 * Runs once a second while the player plays. Past the free duration, compared in whole seconds
	 * of position, a limited, unpurchased issue records each new article id in
	 * mLicenseOpenedArticles; once that set has reached the free article count, the next new
	 * article pauses and opens the order popup. With a free count of 2 and two ids recorded, a
	 * third article stops there. The loop ends when playback stops.
	 */
	final Runnable mProgressUpdate = new Runnable() {
		public void run() {
			if (!isFinishing()) {
				if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
					int progress = mMediaPlayer.getCurrentPosition();
					
					if (!mLicenseWasPurchased && mIssue.isLimited() && progress / 1000 > mIssue.getFreePlayDuration()) {
						RadioItem.RadioArticle article = mIssue.getArticle(mIssue.mCurrentSection, mIssue.mCurrentArticle);
						if (!mIssue.mLicenseOpenedArticles.contains(article.getId())) {
				        	GoogleAnalytics.view("/pressreader/radio/pay");
							if (mIssue.mLicenseOpenedArticles.size() >= mIssue.getFreeArticlesCount()) {
								playPause();
								showOrderPopup();
								return;
							} else {
								mIssue.mLicenseOpenedArticles.add(article.getId());
							}
						}
					}
					// Remaining time is duration minus position: 125000 - 65000 shows 1:00.
					mPlaybackLeft.setText(mPlaybackTimeFormat.format(new Date((long)mMediaPlayer.getDuration() - progress)));
					mPlaybackPlayed.setText(mPlaybackTimeFormat.format(new Date(progress)));
					mPlaybackProgress.setProgress(progress);
					delayProgressUpdate();
				}
			}
		}
	};
	
	public void audioServiceMediaPlayerStateChanged(MediaPlayer mediaPlayer) {
		if (mediaPlayer != null) {
			playPause(false);
		}
	}
	
	/**
	 * Removing queued messages first keeps at most one update message pending, so repeated calls
	 * don't multiply the loop.
	 */
	private void delayProgressUpdate(){
		mHandler.removeMessages(MESSAGE_PROGRESS_UPDATE);
	    Message message=new Message();
	    message.what=MESSAGE_PROGRESS_UPDATE;
	    mHandler.sendMessageDelayed(message,1000);
	}
	
	/**
	 * Each frame redraws the fog bitmap with the rect interpolated between mFrom and mTo; init
	 * must be called before the animation starts.
	 */
	class HighlightMoveAnimation extends Animation {
		private RectF mFrom;
        private RectF mTo;
		
        public HighlightMoveAnimation() {
        	setInterpolator(new LinearInterpolator());
        	setDuration(750);
        }

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			showArticleHighlightMovement(mFrom, mTo, interpolatedTime);
		}
		
		public void init(RectF from, RectF to) {
			mFrom = from;
			mTo = to;
		}
	}
	
	/**
	 * Downloads a bitmap for one ImageView, held weakly so the task doesn't keep the view alive.
	 */
	class BitmapDownloaderTask extends AsyncTask<String, Void, Bitmap> {
		private final WeakReference<ImageView> mImageView;

		public BitmapDownloaderTask(ImageView imageView) {
			mImageView = new WeakReference<ImageView>(imageView);
		}

		@Override
		// Actual download method, run in the task thread
		protected Bitmap doInBackground(String... params) {
			URL url;
			try {
				// params comes from the execute() call: params[0] is the url.
				url = new URL(params[0]);
			} catch (MalformedURLException e) {
				e.printStackTrace();
				return null;
			}
			
			InputStream content = null;
			try {
				content = (InputStream) url.getContent();
				// A cancel during the fetch skips decoding.
				if (isCancelled()) {
					return null;
				}
				return BitmapFactory.decodeStream(content);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (content != null) {
					try {
						content.close();
					} catch (IOException e) {
					}
				}
			}
			return null;
		}

		@Override
		// Once the image is downloaded, associates it to the imageView
		protected void onPostExecute(Bitmap bitmap) {
			// A cancelled task recycles its result instead of showing it.
			if (isCancelled()) {
				if (bitmap != null) {
					bitmap.recycle();
				}
				return;
			}
			if (mImageView != null && mImageView.get() != null) {
				ImageView imageView = mImageView.get();
				// A null bitmap still clears the view but leaves a hidden article image hidden.
				if (bitmap != null) {
					imageView.setVisibility(View.VISIBLE);
				}
				imageView.setImageBitmap(bitmap);
				// For the page preview the bitmap is kept and the highlight drawn now that the
				// page is shown.
				if (imageView == mPagePreview) {
					mPagePreviewBitmap = bitmap;
					showArticleHighlight();
				}
			}
		}
	}
	
	/**
	 * Holds at most one screen-bright wake lock; a second call while locked does nothing, so one
	 * unlock always releases it.
	 */
	void lockScreenSaver() {
		if (wakeLock == null) {
        	wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).
    			newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
    				"PressReader newspaper reading"); 
        	wakeLock.acquire();
        	Log.d("Lock Tag", "locked");
		}
	}
	
	void unlockScreenSaver() {
		if (wakeLock != null) { 
	        wakeLock.release();
	      	wakeLock = null; 
        	Log.d("Lock Tag", "unlocked");
		}
	}
	
	private AudioServiceUtils.IncomingCallsListener mIncomingCallsListener = new AudioServiceUtils.IncomingCallsListener() {
		@Override
		public void onCallStateChanged(boolean stateCalling) {
			// Pauses on an incoming call; nothing here resumes after the call ends.
			if (stateCalling) {
				if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
					playPause();
				}
			}
		}
	};

	public void showToc(View viewAnchor) {
		// Built once and reused until onStop drops it. Each item's id is the section index as
		// text, parsed back on click, and sections run from 0 to getSectionsCount() inclusive.
		if (mTocPopup == null) {
			mTocPopup = new PopupListView(viewAnchor);
			PopupListView.IdString[] items = new PopupListView.IdString[mIssue.getSectionsCount() + 1];
			for (int i = 0; i < mIssue.getSectionsCount() + 1; i++) {
				items[i] = new PopupListView.IdString(String.format("%s", i), mIssue.getSection(i).getTitle());
			}
			mTocPopup.setItems(items);
			mTocPopup.hideTitle();
			mTocPopup.setOnListItemClickListener(new PopupListView.OnListItemClickListener() {
				public void onListItemClick(String section) {
					mTocPopup.dismiss();
					gotoSection(Integer.parseInt(section));
				}
			});
		}
		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		// Width is capped at 320 pixels and height matches main_frame, both recomputed on each
		// show.
		mTocPopup.setWidth(Math.min(display.getWidth(), 320));
		mTocPopup.setHeight(findViewById(R.id.main_frame).getHeight());
        mTocPopup.showAsDropDown(viewAnchor);
	}
}
