/*
 * A background IntentService that loads, expands and saves a shared playlist, reporting each
 * outcome through local broadcasts. Each step records a PlaylistStatus both in the volatile status
 * field and in private shared preferences, so the static getStatus, isLoading, isExpanding and
 * isSaving helpers can read the last recorded state without a service instance. The loaded or
 * expanded Playlist is kept in a static field and read through getPlaylist. Cancel intents act in
 * onStartCommand on the main thread, setting the cancelled flag and stopping the current loader or
 * expander, while onHandleIntent checks those flags after each step on the worker thread.
 */
package id.norlavan.gendingjawaoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio243091_PlaylistManager extends IntentService
{
	// Actions Bundle categories
	private static final String	ACTION_PREFIX = Audio243091_PlaylistManager.class.getPackage().getName() +
		".Audio243091.PlaylistManager.";
	
	// Status Preference categories
	private static final String	STATUS_PREF_PREFIX = Audio243091_PlaylistManager.class.getPackage().getName() +
		".Audio243091.PlaylistManager";
	/**
	 * Single key in the status preferences file; its value is always a PlaylistStatus constant
	 * name written by setStatus.
	 */
	private static final String	STATUS_PREF_KEY_STATUS = "STATUS";
	
	// Action Broadcasts
	private static final String	ACTION_BROADCAST_PREFIX = Audio243091_PlaylistManager.class.getPackage().getName() +
		".Audio243091.PlaylistManager.broadcast.";
	
	/**
	 * Static, so the playlist outlives the service instance and stays readable through
	 * getPlaylist.
	 */
	static private Playlist currentPlaylist = null;
	
	/**
	 * Mirrors the last value given to setStatus; broadcastError and the not-loaded broadcast send
	 * its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced on every load and every save. It is volatile because onStartCommand and onDestroy
	 * change its state on the main thread while the worker thread is using it.
	 */
	private volatile Playlist.PlaylistStorage loader;
	/**
	 * Set in onStartCommand and never reset in this class, so it stays true for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;
	// Extras Bundle categories
	private static final String	EXTRA_PREFIX = Audio243091_PlaylistManager.class.getPackage().getName() +
		".PlaylistManager.extra.";
	static final String	EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	/**
	 * A value of zero or less turns off the staleness check in loadPlaylist. An intent without
	 * this extra defaults to one day.
	 */
	private static final String	EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String	EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String	EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String	EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String	EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	/**
	 * Honoured only when the filename extra is not empty.
	 */
	static final String	EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String	EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String	EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	/**
	 * Volatile for the same cross-thread cancel reason as loader.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;

	public Audio243091_PlaylistManager()
	{
		super("Audio243091_PlaylistManager");
	}
	
	static public String getPrefix() { return ACTION_PREFIX; }
	
	// Actions Bundle categories
	private static final String	ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String	ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String	ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String	ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	// Action Broadcasts
	static final String	ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String	ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String	ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String	ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String	ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
	
	/**
	 * Builds an explicit intent for this service with max age 0, so the saved file is accepted
	 * whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent result = new Intent(ACTION_LOAD, null, context, Audio243091_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}
	
	static Playlist getPlaylist() { return currentPlaylist; }

	/**
	 * Reads shared preferences rather than the instance field, so it works from any component and
	 * after the service is gone. A missing key yields UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences(STATUS_PREF_PREFIX, Context.MODE_PRIVATE);
		if (pref != null)
		{
			if (pref.contains(STATUS_PREF_KEY_STATUS))
			{
				result = PlaylistStatus.valueOf(pref.getString(STATUS_PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return result;
	}
	
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here and also as saving in isSaving, because an expand can
		// be followed by a save.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static void setPlaylist(Playlist value) { currentPlaylist = value; }
	
	@Override public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Runs on the main thread as soon as the intent arrives, so a cancel reaches work already
	 * running on the worker thread instead of waiting in the queue behind it.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistStorage.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		
		// Cancel intents are still queued by the superclass and reach onHandleIntent, where they
		// do nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist result = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result, so a load that was cancelled
					// reports CANCELLED_LOADING even if a playlist came back.
					if (cancelled ||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (result != null)
					{
						if (result != null)
						{
							Intent message = new Intent();
							message.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
							message.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before the broadcast, so receivers that call getPlaylist
							// see the new playlist.
							currentPlaylist = result;
							message.putExtra(EXTRA_FILENAME, filename);
							message.putExtra(EXTRA_PLAYLIST_ID, result.id);
							broadcastManager.sendBroadcast(message);
						}
					}
					else // Load failed and NOT cancelled
					{
						Intent message = new Intent();
						message.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
						message.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status that loadPlaylist left, such as STALE, NOT_FOUND or
						// ERROR_LOADING, so the receiver can tell why nothing was loaded.
						message.putExtra(EXTRA_STATUS, status.name());
						message.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(message);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the current playlist. Without one, expandedPlaylist stays
				// null and the action ends as ERROR_EXPANDING with no playlist id.
				Playlist playlist = currentPlaylist, expandedPlaylist = null;
				String playlistID = null, filename = null;
				int filesResID = 0, titlesResID = 0, descriptionsResID = 0, trackTypesResID = 0;
				boolean saveAfterExpanding = false;
				if (playlist != null)
				{
					playlistID = playlist.id;
					// All four array ids must be supplied: 0 is not a valid resource id, and
					// getStringArray throws Resources.NotFoundException for it.
					filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, and savePlaylist then ends as
					// ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						Resources res =  getResources();
						if (res != null)
						{
							// Assigned to the field before tracks are added, so a cancel arriving
							// in onStartCommand can stop it partway through.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null)
							{
								String[] files = res.getStringArray(filesResID);
								String[] titles = res.getStringArray(titlesResID);
								String[] descriptions = res.getStringArray(descriptionsResID);
								String[] trackTypes = res.getStringArray(trackTypesResID);
								// The playlist's metadata is copied onto the expander so that the
								// built playlist carries it.
								expander.description = playlist.description;
								expander.artist = playlist.artist;
								expander.album = playlist.album;
								expander.coverArt = playlist.coverArt;
								expander.className = playlist.className;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				
				// Cancellation takes priority over both failure and success.
				if (playlist != null && (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
				}
				else if (expandedPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}
				else // Expansion OK and NOT cancelled
				{
					setStatus(PlaylistStatus.EXPANDED);
					// Receives the expanded playlist, which replaces currentPlaylist just below.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null)
					{
						Intent message = new Intent();
						message.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
						message.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						message.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(message);
					}
					// Runs after the expanded broadcast, so status moves on from EXPANDED to
					// SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist or an empty filename ends as ERROR_SAVING with an error
				// broadcast.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// handled in onStartCommand
			}
		}
	}
	
	@Override public void onDestroy()
	{
		// A running save is left alone when the service is destroyed; running loads and expansions
		// are cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isStarted() || loader.isRunning()))
			loader.state = Playlist.PlaylistStorage.LoaderState.CANCELLED;
		if (expander != null && (expander.isStarted() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
	
	/**
	 * Returns null when the file is stale, failed, cancelled or unreadable, each with its own
	 * status. After a cancel, status stays LOADING until the caller sets CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
	{
		Playlist result = null;
		
		loader = new Playlist.PlaylistStorage();
		if (loader != null)
		{
			try
			{
				// Taken before load so the age is measured from when this request began.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed())
				{
					final long timeSinceLoaded = now - loader.timestamp;
					// Example: max age of one day, 86,400,000 ms, and a file stamped 25 hours
					// earlier gives 90,000,000 ms, so the result is STALE. A timestamp in the
					// future gives a negative age and is also STALE.
					if (maxAgeMillisecs > 0 && (timeSinceLoaded < 0 || timeSinceLoaded > maxAgeMillisecs))
					{
						setStatus(PlaylistStatus.STALE); 
						return null;
					}
					result = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// Notified before the caller assigns currentPlaylist and sends the loaded
					// broadcast.
					AudioService.onPlaylistLoaded(result);
				}
				// A file that is no playlist fails without an exception.
				else if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException e) { setStatus(PlaylistStatus.NOT_FOUND); }
			catch (IOException e) { e.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING); }
		}
		
		return result;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		// Starts true and is cleared only after a successful save, so a null playlist, an empty or
		// null filename, or an IOException all end in ERROR_SAVING.
		boolean errorSaving = true;
		
		if (playlist != null)
		{
			if (filename != null && !"".equals(filename))
			{
				setStatus(PlaylistStatus.SAVING);
				// Replaces any load storage; because status is SAVING, onDestroy will not cancel
				// it.
				loader = new Playlist.PlaylistStorage(playlist);
				if (loader != null)
				{
					try
					{
						loader.save(this, filename);
						setStatus(PlaylistStatus.SAVED);
						errorSaving = false;
						Intent message = new Intent();
						message.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
						message.addCategory(Intent.CATEGORY_DEFAULT);
						message.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(message);
					}
					catch (IOException e) { e.printStackTrace(); }
				}
			}
		}
		
		if (errorSaving)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences pref = getSharedPreferences(STATUS_PREF_PREFIX, Context.MODE_PRIVATE);
		if (pref != null)
		{
			SharedPreferences.Editor edit = pref.edit();
			if (edit != null)
			{
				edit.putString(STATUS_PREF_KEY_STATUS, status.name());
				// commit writes synchronously, so getStatus in other components sees the new value
				// once this returns; it blocks only the calling thread.
				edit.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistID)
	{
		Intent message = new Intent();
		message.setAction(ACTION_BROADCAST_ERROR);
		message.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status field, so callers set the status before broadcasting. The filename and
		// playlist id extras are added only when they are not null.
		message.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) message.putExtra(EXTRA_FILENAME, filename);
		if (playlistID != null) message.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		broadcastManager.sendBroadcast(message);
	}
}
