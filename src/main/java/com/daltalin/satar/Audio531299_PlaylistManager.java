package com.daltalin.satar;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for saving, loading and expanding a playlist.
 * It sends alerts using {@link LocalBroadcastManager} as needed.<br>
 */
public class Audio531299_PlaylistManager extends IntentService {
	public static final String actionPrefix = "com.daltalin.satar.Audio531299.PlaylistManager";
	
	public static final String ACTION_PREFIX = actionPrefix + ".";
	
	public static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	public final static String BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
	
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	
	public final static String BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	
	public final static String BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	
	public final static String BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	public final static String EXTRA_PREFIX = "com.daltalin.satar.PlaylistManager.extra.";
	
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	public final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	public static final String EXTRA_TITLES_RES_ID =  EXTRA_PREFIX + "TITLES_RES_ID";
	
	public static final String EXTRA_TRACK_TYPES_RES_ID =  EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	public final static String EXTRA_SAVE_AFTER_EXPANDING= EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	public final static long MILLISECS_IN_DAY = 86400000;
	
	public final static String PREFS_NAME = actionPrefix;
	
	public final static String PREF_STATUS = "STATUS";
	
	/** The {@link LocalBroadcastManager} used to broadcast to
	 * other application components. Instantiated in {@link #onCreate()}
	 */
	private LocalBroadcastManager broadcaster;
	
	/**
	 * This is static, so it outlives each service instance between intents and is shared with code
	 * that calls getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	
	private volatile boolean cancelled;
	
	private volatile Playlist.PlaylistBuilder playlistExpander;
	
	private volatile Playlist.PlaylistLoader playlistLoader;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio531299_PlaylistManager() {
		super("Audio531299_PlaylistManager");
	} 
	
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio531299_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		// A limit of 0 turns the age check in loadPlaylist off, so the loaded file is accepted
		// whatever its timestamp.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis) { 
		Playlist playlist = null;
		this.playlistLoader = new Playlist.PlaylistLoader();
		if (this.playlistLoader != null) {
			try {
				long startTime = System.currentTimeMillis();
				this.playlistLoader.load(this, filename);
				// Only a load that was neither cancelled nor FAILED is checked for age. A cancelled
				// load leaves the status as it was and a FAILED one sets ERROR_LOADING; either way
				// the method returns null, and the caller decides which broadcast to send.
				if ( (!this.playlistLoader.isCancelled()) &&
					 !(this.playlistLoader.state == Playlist.PlaylistLoader.LoaderState.FAILED) ) {
					// Age is measured from the start of this load, not from when it finished. A
					// negative age, meaning a timestamp later than now, fails the check below and
					// gives STALE.
					long playlistAge = startTime - this.playlistLoader.timestamp;
					// A limit of zero or less turns the age check off, so any successfully read
					// playlist is accepted.
					if ( (maxAgeMillis <= 0 ||
						  (playlistAge >= 0 && playlistAge <= maxAgeMillis) ) ) {
						playlist = new Playlist(this.playlistLoader, this);
						setStatus(PlaylistStatus.FRESH);
						// The playlist is passed to AudioService before the LOADED broadcast that
						// onHandleIntent sends.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (this.playlistLoader.state == Playlist.PlaylistLoader.LoaderState.FAILED) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * The status comes from SharedPreferences, not from a service instance, so it can be read
	 * while no PlaylistManager is running or after one was restarted.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings =
				context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(PREF_STATUS)) {
				String statusName = settings.getString(PREF_STATUS,
													   PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored name is not a
				// PlaylistStatus constant.
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}
	
	/** Getter for {@link #ACTION_PREFIX} */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Saves <code>playlist</code> to a file named by <code>filename</code> through a new
	 * {@link Playlist.PlaylistLoader} object. If there is no playlist or filename, or the
	 * file cannot be written, a {@link #BROADCAST_ERROR} is sent.
	 * Otherwise a {@link #BROADCAST_PLAYLIST_SAVED} is sent on completing the SAVE.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Save the playlist to a local file...
		if ( (playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// A separate loader wraps the playlist for writing. It replaces any earlier loader, so
			// onDestroy and cancel act on this one.
			this.playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (this.playlistLoader == null) {
				return;
			}
			try {
				DataOutputStream dos = null;
				// RUNNING is set before the file is opened, so while status is SAVING, onDestroy
				// does not cancel this loader.
				this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.RUNNING;
				try {
					dos = new DataOutputStream(
							new BufferedOutputStream(
								openFileOutput(filename, Context.MODE_PRIVATE)));
					this.playlistLoader.write(dos);
					this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.FINISHED;
				} catch (IOException e) {
					this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.FAILED;
					// Rethrow to the caller for processing...
					throw e;
				} finally {
					// ...but make sure to close the output stream before that!
					if (dos != null) {
						try {
							// The stream is flushed and closed even after a failed write, and
							// closed even when the flush fails. A failure here also rethrows, so
							// the outer catch sets ERROR_SAVING.
							try {
								dos.flush();
							} finally {
								dos.close();
							}
						} catch (IOException e) {
							// Rethrow to the caller for processing...
							throw e;
						}
					}
				}
				// SAVED is reached only if both the write and the close succeed.
				setStatus(PlaylistStatus.SAVED);
				// Broadcast update
				Intent localIntent = new Intent();
				localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				localIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(localIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Saves this service's status, also to SharedPreferences.
	 * 
	 * @param status The new status
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Store this in SharedPreferences so that PlaylistManager can be
		// restarted and still be able to report the status when queried, even
		// if no notification is received later.
		SharedPreferences settings =
			getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				// commit() writes synchronously, so a readStatus call made after this returns sees
				// the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts an error carrying the current PlaylistManager status.
	 */
	private void broadcastError(String filename, String playlistId) {
		 // Broadcast update
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status goes into the error, so setStatus must be called before this method for
		// receivers to see the cause.
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			localIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(localIntent);
	}
	
	// - - -  package-access getter/setter  - - -
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ( (status == PlaylistStatus.LOADING) ||
				 (status == PlaylistStatus.EXPANDING) );
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ( (status == PlaylistStatus.SAVING) ||
				 (status == PlaylistStatus.EXPANDING) );
	}
	
	// - - -  Service lifecycle methods  - - -
	/**
     * Instantiates the {@link LocalBroadcastManager} object.
     */
	@Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Cancels any load or expansion that is still running.
     */
    @Override
    public void onDestroy() {
    	// If it is not saving, mark a running loader as cancelled
    	if (status != PlaylistStatus.SAVING) {
	    	if (	playlistLoader != null &&
			    	(playlistLoader.state == Playlist.PlaylistLoader.LoaderState.PENDING ||
					 playlistLoader.state == Playlist.PlaylistLoader.LoaderState.RUNNING) ) {
	    		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    	}
    	}
    	if (	playlistExpander != null && (
				(playlistExpander.state == Playlist.PlaylistBuilder.BuilderState.PENDING ||
				 playlistExpander.state == Playlist.PlaylistBuilder.BuilderState.RUNNING))) {
    		playlistExpander.cancel();
    	}
        super.onDestroy();
    }
    
    /**
     * Handles the {@link #ACTION_LOAD}, {@link #ACTION_EXPAND} and
     * {@link #ACTION_SAVE} actions and broadcasts their results.
     */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Sanity checks
		if (intent == null) {
			return;
		}
		// else
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Load saved playlist from file
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// If the extra is absent, the limit defaults to MILLISECS_IN_DAY, which is 86400000.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
												  MILLISECS_IN_DAY);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
				// A cancel from onStartCommand may mark the loader or expander without load()
				// throwing. Those flags are checked as well as the cancelled field.
				boolean loaderIsCancelled = ( 
						(this.playlistLoader != null &&
						 this.playlistLoader.isCancelled()) ||
						(this.playlistExpander != null &&
						 this.playlistExpander.isCancelled()) );
				if (this.cancelled || loaderIsCancelled) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (loadedPlaylist != null) {
					// Broadcast update
			        Intent localIntent = new Intent();
					localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        // Store playlist for future use
					currentPlaylist = loadedPlaylist;
			        localIntent.putExtra(EXTRA_FILENAME, filename);
			        localIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
			        broadcaster.sendBroadcast(localIntent);
				} else {
					Intent localIntent = new Intent();
					localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra(EXTRA_STATUS, status.name());
					localIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(localIntent);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			// Extract a bunch of additional data from the Intent and
			// expand current playlist
			setStatus(PlaylistStatus.EXPANDING);
			Playlist currentlyLoadedPlaylist = Audio531299_PlaylistManager.getCurrentPlaylist();
			Playlist newExpandedPlayList = null;
			if (currentlyLoadedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// else
			String playlistId = currentlyLoadedPlaylist.id;
			// A resource id of 0 means the extra was missing. getStringArray then throws
			// Resources.NotFoundException, which this method does not catch.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			boolean fileSavingNeeded = false;
			// A null filename passes this check, so the save flag is still read from the intent;
			// savePlaylist then rejects the null name with ERROR_SAVING.
			if (!"".equals(filename)) {
				fileSavingNeeded = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
														  fileSavingNeeded);
			}
			// Now re-expand...
			boolean noResourceError = false;
			// When already cancelled, this broadcast is sent and then, because noResourceError is
			// still false, an ERROR_EXPANDING broadcast follows.
			if (this.cancelled) {
				// No expansion; the error checks below still run
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentlyLoadedPlaylist.id);
			} else if (currentlyLoadedPlaylist != null) {
				Resources r = getResources();
				// getResources() is not expected to return null; when it does, noResourceError
				// stays false and the expansion ends as ERROR_EXPANDING below.
				noResourceError = (r != null);
				if (noResourceError) {
					this.playlistExpander =
						new Playlist.PlaylistBuilder(
								currentlyLoadedPlaylist.id,
								currentlyLoadedPlaylist.title);
					noResourceError = (this.playlistExpander != null);
					if (noResourceError) {
						String[] files = r.getStringArray(filesResId);
						String[] titles = r.getStringArray(titlesResId);
						String[] descriptions = r.getStringArray(descriptionsResId);
						String[] trackTypes = r.getStringArray(trackTypesResId);
						// Copy more attributes from current playlist
						playlistExpander.description =
								currentlyLoadedPlaylist.description;
						playlistExpander.category =
								currentlyLoadedPlaylist.category;
						playlistExpander.language = currentlyLoadedPlaylist.language;
						playlistExpander.version =
								currentlyLoadedPlaylist.version;
						playlistExpander.activityClassName =
								currentlyLoadedPlaylist.activityClassName;
						// Now assign the tracks
						newExpandedPlayList = playlistExpander.addTracks(
								files, titles, descriptions, trackTypes)
							    .build();
					}
				}
			}
			// A cancel can arrive while addTracks or build is running. It is checked before the
			// result is used, so a partly built playlist never replaces currentPlaylist.
			boolean expanderIsIncomplete = (this.playlistExpander != null &&
											this.playlistExpander.isCancelled());
			if (expanderIsIncomplete) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (!noResourceError || newExpandedPlayList == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			// else
			setStatus(PlaylistStatus.EXPANDED);
			// AudioService is given the expanded playlist before the EXPANDED broadcast.
			// currentPlaylist is replaced only afterwards.
			AudioService.onPlaylistExpanded(newExpandedPlayList);
			if (newExpandedPlayList != null) {
				// Broadcast update
				Intent localIntent = new Intent();
				localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Store playlist for future use
				currentPlaylist = newExpandedPlayList;
				localIntent.putExtra(EXTRA_PLAYLIST_ID, newExpandedPlayList.id);
				broadcaster.sendBroadcast(localIntent);
			}
			// The save runs only after the EXPANDED broadcast and writes the new expanded
			// playlist.
			if (fileSavingNeeded) {
				// A broadcast intent will be sent by savePlaylist() if all goes
				// well
				savePlaylist(newExpandedPlayList, filename);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Save to a filename...
			setStatus(PlaylistStatus.SAVING);
			// The current playlist may be null here. savePlaylist then sets ERROR_SAVING and
			// broadcasts an error.
			savePlaylist(	Audio531299_PlaylistManager.getCurrentPlaylist(),
					intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			
		}
	}
	
	/**
	 * Handles {@link #ACTION_CANCEL} right away, before any queued work reaches
	 * {@link #onHandleIntent(Intent)}: flags the cancellation, cancels the running
	 * loader and expander and stops the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService queues every intent and runs onHandleIntent on one worker thread, so a
		// cancel reaching the queue would only run after the current job. Handling it here sets
		// the flags while that job is still running.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// The load and expand branches read this volatile flag and report
				// CANCELLED_LOADING or CANCELLED_EXPANDING instead of a result.
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				
				this.stopSelf();
			}
		}
		// The cancel intent is still passed to super, so it is also queued and later reaches the
		// empty ACTION_CANCEL branch of onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
