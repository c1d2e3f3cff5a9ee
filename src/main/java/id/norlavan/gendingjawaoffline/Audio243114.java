/*
 * Shows one audio playlist as a scrolling list with play, pause, seek, previous, next, shuffle and
 * repeat controls, and drives playback through a bound AudioService while a bound
 * AudioCacheService tracks downloaded copies. The playlist is either built from resource arrays in
 * onCreate or loaded and expanded by Audio243114_PlaylistManager, whose results arrive as local
 * broadcasts in PlaylistManagerReceiver and are then handed to the playback service. Service
 * state, position and now-playing broadcasts come back through AudioServiceReceiver to update the
 * controls, but only while the service is playing this screen's playlist. onStart binds both
 * services and registers the receivers, and onStop saves an expandable playlist, cancels the cache
 * sync, unbinds and unregisters, so the two must stay balanced. Context menu choices for sounds,
 * sharing, caching and track info go through permission checks, managed dialogs and background
 * tasks whose results return through listener callbacks.
 */
package id.norlavan.gendingjawaoffline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Row clicks and context menu creation from TrackListAdapter call back into this activity, and
 * every control button uses it as its click listener, so a single onClick dispatches by view id.
 */
public class Audio243114 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.OnItemClickListener, TrackListAdapter.OnContextMenuCreateListener {
	private static boolean enabled = true;
	/**
	 * One ParentChecker instance is shared by every instance of this screen and queried in
	 * isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private int swatchColor;
	/**
	 * -1 marks the accent color as unset; onCreate replaces it with AppInfo.getDefaultColor, and
	 * it is passed to AppInfo.getAppLabel when fallback share text is built.
	 */
	int accentColor = -1;
	/**
	 * Together with permissionTrackIndex, holds a sound request across the storage permission
	 * prompt, the write-settings screen and their results. The code is the context menu group (1
	 * ringtone, 2 notification, 3 alarm) and the index is the row; both go back to -1 once the
	 * request is done, declined or cancelled, and onActivityResult resumes only when neither is
	 * -1.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created lazily on first use and then reused, so each mode message replaces the text of the
	 * same Toast instead of making a new one.
	 */
	private Toast toast = null;
	/**
	 * True from onServiceConnected until onStop unbinds or the connection drops; onStart and
	 * playTrack check it, together with bindRequested, so the playback service is not bound twice.
	 */
	private boolean serviceBound = false;
	/**
	 * Mirrors the text last given to setTrackTitle even when the title view is absent; it is saved
	 * and restored across recreation and compared with the no_track string to decide whether
	 * service text may overwrite it.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Created on each cache service connection and cancelled in onStop; the task's owner field
	 * points back here because it reads this activity's playlist and services.
	 */
	private CacheSyncTask    cacheTask;
	private CacheRequest     pendingCacheCall;

	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog; onSaveInstanceState captures it from the live scroll
	 * view and onPrepareDialog scrolls back to it after the description is set.
	 */
	int trackInfoScrollY;
	/**
	 * These track info fields are filled by fillTrackInfo for live streams or by the
	 * TrackInfoReceiver in onPrepareDialog for other tracks, rendered by onPrepareDialog for
	 * dialog 2, and saved in instance state so a recreated dialog shows the same text.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Non-null while a track info fetch for this item is pending behind progress dialog 3; it is
	 * saved as a parcel, and onCreate treats a restored value as an open info dialog.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running info fetch, kept so that cancelling progress dialog 3 or destroying the activity
	 * can cancel it.
	 */
	MetadataTask infoTask;
	/**
	 * Read by isNewHtml: a live stream whose uri equals this value gets no metadata fetch and
	 * shows empty stream details. Being volatile, a write made on another thread is seen by the
	 * next read on the main thread.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays describe a list that the playlist manager must expand; it
	 * selects loading over building from resources and enables saving in onStop and reloading in
	 * onRestart. It is saved so recreation keeps it while a load is under way.
	 */
	private boolean playlistExpandable;
	private boolean retainingInstance;

	/**
	 * Refresh spinner handshake: when expansion starts before the options menu exists,
	 * updateRefreshButton sets startProgressWhenReady and onCreateOptionsMenu shows the spinner
	 * later; needRefreshAction decides whether the refresh item stays in the menu at all.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	/**
	 * Set when the info dialog opens and cleared by its OK and cancel listeners only while
	 * trackInfoListenersEnabled is true, so a caller that disables the listeners can dismiss the
	 * dialog without losing the flag that onSaveInstanceState stores.
	 */
	boolean showingTrackInfo;
	private boolean trackInfoListenersEnabled = true;
	private Playlist playlist;

	private SeekBar seekBar;
	private int activeColor = 0xDFFFFFFF;
	/**
	 * Starts equal to activeColor; applyThemeColors later blends it with the toolbar color, and
	 * the shuffle and repeat indicators use it for their off state.
	 */
	private int inactiveColor = activeColor;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;

	private boolean cacheServiceBound = false;
	private boolean bindRequested = false;

	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	private boolean blinkVisible = false;
	/**
	 * Bound to the thread that constructs the activity, so work posted here, such as swapping the
	 * info dialogs, runs on that thread.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Toggles the current time label between visible and invisible on each BlinkTimer tick;
	 * startBlinking runs it while playback is paused, and stopBlinking stops it and leaves the
	 * label visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility( blinkVisible ? View.VISIBLE : View.INVISIBLE );
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Refreshes the seek bar and time label from the service and re-posts itself one second later
	 * while the service reports playing, so it ends by itself after a pause or stop;
	 * updateSeekAndControls starts it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			int position;
			if (audioService != null) {
				if (seekBar != null) {
					position = audioService.getPosition();
					// -1 from getPosition means no known position, shown as 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private boolean initialAutoPlay;
	private int autoPlayTrack = -1;

	/**
	 * Reconciles the activity's playlist with the one the service holds once the binding
	 * completes, then runs any pending auto-play.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// Reads the service through the binder's serviceRef; the checks below still guard
			// against a null result.
			audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
			serviceBound = true;

			updateSeekAndControls();

			if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.State.Paused) {
				startBlinking();
			}

			// If the service already holds a non-empty list that isSamePlaylist matches, the
			// activity adopts the service's instance so both share one current index and state; if
			// the service list is null or empty, the activity's list is handed over; a different
			// non-empty list is left with the service untouched.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// use the playlist instance the service already has
						playlist = servicePlaylist;

						// Resets the service's start index and resume flag the same way playTrack
						// and the other hand-over paths do.
						audioService.startIndex = 0;
						audioService.setResumePlayback(false);

						// recyclerView is set in onCreate, which runs before onStart makes the
						// binding.
						TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setResumePlayback(false);
				}

				// An explicit AutoPlayTrack from the launching intent wins over the initial
				// auto-play of track 0. As in updateAdapter, either starts only when nothing plays
				// or the paused playback belongs to another list. Both flags are consumed here, so
				// a later rebind after onStop and onStart does not restart playback.
				boolean idle = audioService.isStopped()
						|| audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
				if (autoPlayTrack >= 0) {
					if (idle) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					initialAutoPlay = false;
				}
				else if (initialAutoPlay) {
					if (idle) {
						playTrack(0);
					}
					initialAutoPlay = false;
				}
			}

			// Redraws the shuffle and repeat indicators from getShuffleMode and getRepeatMode so
			// they match the stored modes after binding.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared here; audioService is set to null in onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// switchTo and then mergeAndDelete run before the sync task is created, so the task
			// reads cache entries after both calls.
			cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
			cacheServiceBound = true;

			cacheService.switchTo("audio_cache.dat");
			cacheService.mergeAndDelete("Audio243114_cache.dat");
			// A new task is made on every connection and onStop cancels it; owner must be set
			// before execute because doInBackground reads owner's fields.
			cacheTask = new CacheSyncTask();
			cacheTask.owner = Audio243114.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			pendingCacheCall = null;
		}
	};

	/**
	 * Builds the share sentence for one track. Present artist, album and year are joined in that
	 * order inside parentheses after the title, and a shareable uri follows after a space. For
	 * example title "Song", artist "A", no album and year "1999" gives "Song (A, 1999)"; with no
	 * title the uri alone is used, and with neither the empty text is still passed to the
	 * listening_to format.
	 */
	private String describeTrack(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details += artist;
						if (hasAlbum) {
							details += ", " + album;
						}
						if (hasYear) {
							details += ", " + year;
						}
					}
					else if (hasAlbum) {
						details += album;
						if (hasYear) {
							details += ", " + year;
						}
					}
					else if (hasYear) {
						details += year;
					}
					title = details + ")";
				}

				// Inside this branch the title is non-empty, so a shareable uri follows it after a
				// single space.
				text = item.isShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			}
			else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Remembers the request, then makes sure storage write permission is granted before setting
	 * the sound. Without it, either a rationale dialog whose OK button requests the permission or
	 * a direct request is shown, and onRequestPermissionsResult continues with the same code; with
	 * it, codes 1, 2 and 3 set the ringtone, notification and alarm sound at once and the pending
	 * request is cleared.
	 */
	private void startSetSound(int requestCode, int trackIndex) {
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								return;
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the stored permissionRequestCode, because this listener
								// runs after startSetSound has returned.
								ActivityCompat.requestPermissions(Audio243114.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
								return;
							default:
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return;
		}

		switch (requestCode) {
			case 1:
				setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager to load the saved list file; maxAge is a day from onCreate and
	 * onRestart, and 0 when onCreate is restoring track info state. The outcome arrives as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("id.norlavan.gendingjawaoffline.Audio243114.PlaylistManager.action.LOAD", null, this,
				Audio243114_PlaylistManager.class);
		intent.putExtra("id.norlavan.gendingjawaoffline.PlaylistManager.extra.FILENAME", "Audio243114_playlist.json");
		intent.putExtra("id.norlavan.gendingjawaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Prepares the info dialog fields for a live stream. StreamMetadata.empty() is compared by
	 * identity, so any other instance counts as real metadata: the title gains the stream's
	 * current title after a blank line, and online status, listener counts and bitrate become the
	 * stream section. Artist, album and year are set empty so onPrepareDialog hides those rows.
	 */
	private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
		String shoutcastInfo;
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackTitle = metadata.getTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + metadata.getTitle() : item.title;
			shoutcastInfo = new StringBuilder()
					.append(getString(metadata.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
		}
		else {
			trackTitle = item.title;
			shoutcastInfo = "";
		}
		trackShoutcast = shoutcastInfo;
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}

	/**
	 * Clears the pending fetch at once so a state save no longer records it, then posts the dialog
	 * swap to handler: progress dialog 3 is removed, the fields are filled and info dialog 2 opens
	 * scrolled to the top.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		infoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
	}

	void disableTrackInfoDialogListeners() {
		trackInfoListenersEnabled = false;
	}

	void enableTrackInfoDialogListeners() {
		trackInfoListenersEnabled = true;
	}

	/**
	 * Removing the managed dialog discards it, so the next showDialog(2) runs onCreateDialog again
	 * and inflates a new view.
	 */
	void removeTrackInfoDialog() {
		removeDialog(2);
		trackInfoView = null;
	}

	/**
	 * SEQUENTIAL resets the shuffle icon and draws it in the inactive color; SHUFFLE keeps the
	 * current icon and uses the active color.
	 */
	private void updateShuffleIndicator(Playlist.PlaylistMode shuffleMode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to both the activity's list and the service's list, redraws the indicator,
	 * persists it under PLAYLIST_MODE and shows the message if there is one. The service list is
	 * shuffled only when the local list is null or hasSameOrder reports a different order, which
	 * leaves a list already matching the freshly shuffled local one as it is.
	 */
	private void setShuffleMode(Playlist.PlaylistMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.mode = shuffleMode;
			if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.mode = shuffleMode;
			if (shuffleMode == Playlist.PlaylistMode.SHUFFLE
					&& (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the single-track icon; ONE_TRACK
	 * and ALL_TRACKS end drawn in the active color and OFF in the inactive one.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			int color;
			switch (repeatMode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the mode on the service and on the local list independently, since either may be
	 * absent, then redraws and persists it under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The pause button replaces play only when playing is true and the service holds this screen's
	 * playlist; both buttons are looked up lazily and then kept.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlaylistActive();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Runs from CacheSyncTask's background thread; it needs the cache service bound and a
	 * non-empty path, and then checks that a file exists at the service's cached path.
	 */
	private boolean isCachedFileAvailable(String path) {
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getCachedFilePath(path)).exists();
	}

	/**
	 * A null uri counts as not new, so no metadata fetch starts for it.
	 */
	private boolean isNewHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Shows a dialog explaining the need to modify system settings; OK opens the system
	 * write-settings screen for this package with request code 50, and onActivityResult resumes
	 * the sound request if access was granted. Cancel or dismissal clears the pending request.
	 */
	private void requestWriteSettings(int requestCode, int trackIndex) {
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialogInterface, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
						return;
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:id.norlavan.gendingjawaoffline"));
						startActivityForResult(intent, 50);
						return;
					}
					default:
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
						return;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialogInterface) {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		});
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * A color of -1 means none was supplied, so the active color is derived as a contrast to the
	 * toolbar theme's color when such a theme exists, and otherwise keeps its earlier value; any
	 * other color is used as given. The inactive color blends the toolbar color with the active
	 * one when a toolbar theme exists and equals it otherwise. Play, pause, previous, next, the
	 * title and both time labels take the active color; shuffle and repeat take the inactive one.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeColor = ThemeUtils.getContrastingColor(ThemeUtils.getToolbarColor(this, toolbarTheme));
			}
		}
		else {
			activeColor = color;
		}

		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.blendColors(ThemeUtils.getToolbarColor(this, toolbarTheme), activeColor);
		}

		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(activeColor);
		}
		TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setTextColor(activeColor);
		}
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotalView = (TextView) findViewById(R.id.time_total);
		if (timeTotalView != null) {
			timeTotalView.setTextColor(activeColor);
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index holds an
	 * item, the track is not a live stream and, for a ringtone, that the device has a phone,
	 * showing a toast and stopping at the first failure. When all pass, SetRingtoneService
	 * receives the item, the playlist folder and the sound type.
	 */
	private void setRingtoneFromItem(int trackIndex, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				else {
					item = null;
				}
				if (item != null) {
					if (item.source.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("id.norlavan.gendingjawaoffline.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("id.norlavan.gendingjawaoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("id.norlavan.gendingjawaoffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Moves the local cursor to index and, when the adapter has an item there and the service is
	 * known, hands the whole playlist to the service and sends its play action with the index.
	 * titleView is dropped so updateSeekAndControls treats the title as unset and refreshes it
	 * from the service. If the service is not bound yet, the same intent is used to bind, and
	 * onServiceConnected then refreshes the controls.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		// recyclerView is dereferenced directly, so this must not run before onCreate has set it.
		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setResumePlayback(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("id.norlavan.gendingjawaoffline.extra.TRACK_INDEX", index);
			startService(intent);

			titleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateSeekAndControls();
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps TYPE_ALARM, TYPE_RINGTONE and TYPE_NOTIFICATION to display names; any other type throws
	 * IllegalArgumentException, so callers must pass one of these three.
	 */
	private String getSoundTypeName(int type) {
		int nameRes;
		if (type != RingtoneManager.TYPE_ALARM) {
			switch (type) {
				case RingtoneManager.TYPE_RINGTONE:
					nameRes = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					nameRes = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		else {
			nameRes = R.string.alarm_sound;
		}
		return getString(nameRes);
	}

	/**
	 * statusText is updated even when the view cannot be found, so a later save and restore still
	 * carries the title.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Starts a fresh expansion: an expander carrying the list key and the stored modes is handed
	 * to the manager through setPlaylist, and the intent names the resource arrays for files,
	 * titles, descriptions and types. SAVE_AFTER_EXPANDING is set, and the PLAYLIST_EXPANDED
	 * handler does not call savePlaylist. The refresh spinner starts now and stops on
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("id.norlavan.gendingjawaoffline.Audio243114.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio243114_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio243114/playlist_723511_677140_243114";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.mode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Audio243114_PlaylistManager.setPlaylist(expander.build());
		intent.putExtra("id.norlavan.gendingjawaoffline.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio243114_track_files);
		intent.putExtra("id.norlavan.gendingjawaoffline.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio243114_track_titles);
		intent.putExtra("id.norlavan.gendingjawaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio243114_track_descriptions);
		intent.putExtra("id.norlavan.gendingjawaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio243114_track_types);
		intent.putExtra("id.norlavan.gendingjawaoffline.PlaylistManager.extra.FILENAME", "Audio243114_playlist.json");
		intent.putExtra("id.norlavan.gendingjawaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		updateRefreshButton();
	}

	/**
	 * Creates the adapter on first use or gives the existing one the current list, scrolls back to
	 * the row saved by savePlaybackState, then consumes the auto-play request. Auto-play needs
	 * both a playlist and a known service; when the service is missing the flags are left for
	 * onServiceConnected.
	 */
	private void updateAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio243114));
		}
		else {
			TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			// An explicit AutoPlayTrack takes precedence; as in onServiceConnected, the track
			// starts only if the service is stopped or paused on a different list, and the request
			// is used up either way.
			if (autoPlayTrack >= 0) {
				boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				// When initialAutoPlay is false nothing else happens; when true, track 0 is tried
				// and the flag is cleared below.
				if (!initialAutoPlay) {
					return;
				}
				boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
					playTrack(0);
				}
			}
			initialAutoPlay = false;
		}
	}

	/**
	 * Named preferences file for the shuffle and repeat modes, separate from the activity-private
	 * preferences that getPreferences returns for the scroll row and player state.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("id.norlavan.gendingjawaoffline.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads REPEAT_MODE, defaulting to OFF. Enum valueOf throws IllegalArgumentException for a
	 * name that is not a RepeatMode constant, so stored values must come from setRepeatMode. The
	 * playlist, service and OFF fallbacks apply only when the preferences object is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences preferences = getAudioPreferences();
		Playlist.RepeatMode repeatMode;
		if (preferences != null) {
			repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		else {
			repeatMode = null;
		}
		if (repeatMode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (audioService != null) {
				return audioService.getRepeatMode();
			}
			repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Same pattern as getRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default.
	 */
	private Playlist.PlaylistMode getShuffleMode() {
		SharedPreferences preferences = getAudioPreferences();
		Playlist.PlaylistMode shuffleMode;
		if (preferences != null) {
			shuffleMode = Playlist.PlaylistMode.valueOf(preferences.getString("PLAYLIST_MODE",
					Playlist.PlaylistMode.SEQUENTIAL.name()));
		}
		else {
			shuffleMode = null;
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				return playlist.mode;
			}
			if (audioService != null) {
				return audioService.getPlaylistMode();
			}
			shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Records the first fully visible row, or 0 when findFirstCompletelyVisibleItemPosition finds
	 * none and gives -1, along with the list's state name and current index. updateAdapter scrolls
	 * back to listIndex; this runs from onPause and before a refresh.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True when the service is known and holds the same playlist as this screen per
	 * isSamePlaylist; it gates the seek bar, previous and next, and the service broadcasts.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before Android 6.0 (API 23) write-settings access needs no runtime grant, so it counts as
	 * granted.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager is treated as having a phone; only PHONE_TYPE_NONE counts as
	 * none.
	 */
	private boolean hasPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Shows an indeterminate progress bar as the refresh item's action view, or defers it through
	 * startProgressWhenReady when the menu has not been created yet.
	 */
	private void updateRefreshButton() {
		boolean startWhenReady;
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(new ProgressBar(this));
			startWhenReady = false;
		}
		else {
			// no menu item yet, start once the menu is created
			startWhenReady = true;
		}
		startProgressWhenReady = startWhenReady;
	}

	private void resetSeekProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Looks up the seek bar on each call, since onStop clears the reference. When the service
	 * holds this playlist the bar is enabled and, once the player is prepared, gets its maximum
	 * from the duration, the title if unset, the current and total time and, while playing, the
	 * one-second updater. Otherwise every control returns to the idle state: disabled bar, 0:00
	 * times, the no_track title, no blinking and redrawn rows.
	 */
	private void updateSeekAndControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaylistActive()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The service text is applied only when no title is showing yet: the view is
					// unset, no text was stored, or the stored text is the no_track placeholder.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					String currentTime;
					if (position != -1) {
						seekBar.setProgress(position);
						currentTime = TimeFormat.format(position);
					}
					else {
						seekBar.setProgress(0);
						currentTime = "0:00";
					}
					setCurrentTime(currentTime);

					int duration = audioService.getDuration();
					setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// Each call replaces the previous listener. Only user drags act: they seek the
				// service when this playlist is active and update the time label in either case,
				// so dragging to progress p shows TimeFormat.format(p).
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlaylistActive()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormat.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {}
				});

				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}

			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Hands the list to the manager's static setPlaylist and then sends the SAVE intent for the
	 * list file; onStop calls this for expandable lists and the PLAYLIST_LOADED handler right
	 * after a load.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("id.norlavan.gendingjawaoffline.Audio243114.PlaylistManager.action.SAVE", null, this,
				Audio243114_PlaylistManager.class);
		intent.putExtra("id.norlavan.gendingjawaoffline.PlaylistManager.extra.FILENAME", "Audio243114_playlist.json");
		Audio243114_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Does nothing until the time label has been looked up, since the blinker only changes that
	 * view; afterwards it stops the timer and leaves the label visible whatever phase the blink
	 * was in.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * RecyclerView reports -1 for a row without a position, so negative values are dropped.
	 */
	@Override
	public final void onItemClick (int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each added item uses the action as its group id and the row position as its item id, which
	 * onContextItemSelected decodes. Track info (group 6) is offered only for a non-null item, and
	 * the ringtone entry only on a device with a phone.
	 */
	@Override
	public final void onCreateContextMenu (ContextMenu menu, int position) {
		AudioItem item;

		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneEnabled && hasPhone()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio243114_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettings. If access is
	 * now granted the pending sound request resumes through startSetSound, which may still ask for
	 * storage permission; if not, the pending request is dropped. Every code, 50 included, is then
	 * passed to the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					// continue the permission request that was waiting for this result
					if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
						startSetSound(permissionRequestCode, permissionTrackIndex);
					}
				}
				else {
					permissionRequestCode = -1;
					permissionTrackIndex = -1;
				}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches on the clicked view's id. Play, pause and stop need the service and otherwise do
	 * nothing. Previous and next go to the service when it holds this playlist; otherwise they
	 * only move the local list's cursor and redraw the rows.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		Intent serviceIntent;

		int viewId = view.getId();
		// Play resumes from the local list's current index, or 0 without a list, and hands the
		// whole list to the service first.
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				serviceIntent.putExtra("id.norlavan.gendingjawaoffline.extra.TRACK_INDEX",
					playlist != null ? playlist.getCurrentIndex() : 0);
				serviceIntent.putExtra("id.norlavan.gendingjawaoffline.extra.PLAYER_TYPE", 0);
				startService(serviceIntent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (viewId == R.id.pause) {
			if (audioService != null) {
				serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
		}
		else if (viewId == R.id.stop) {
			if (audioService != null) {
				serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
		}
		else if (viewId == R.id.prev) {
			if (isPlaylistActive()) {
				serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (viewId == R.id.next) {
			if (isPlaylistActive()) {
				serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			else {
				if (playlist != null) {
					playlist.next(Playlist.PlaylistAdvance.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (viewId == R.id.indicator_shuffle) {
			// The shuffle button toggles between SEQUENTIAL and SHUFFLE based on the stored mode,
			// not on the icon.
			if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
				setShuffleMode(Playlist.PlaylistMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (viewId == R.id.indicator_repeat) {
			// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; from ONE_TRACK,
			// for example, a tap stores ALL_TRACKS and shows repeating_all_songs.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	/**
	 * The item id carries the row position and the group id the action. Groups 1 to 3 set sounds,
	 * 4 shares, 6 opens track info, and 11 to 19 cover download, cancelling, playback, position
	 * reset and cache removal. A recognised group that breaks out of the switch still returns
	 * true; unknown groups and an item id of -1 go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menu_item) {
		int position;
		int category;
		AudioItem item;
		Intent intent;
		Intent serviceIntent;

		position = menu_item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(menu_item);
		}

		category = menu_item.getGroupId();
		switch (category) {
			case 1:
				// With write-settings access the sound request proceeds directly; without it the
				// settings screen is requested first, and onActivityResult continues with the
				// stored group and row.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						startSetSound(1, position);
					}
					else {
						requestWriteSettings(1, position);
					}
					return true;
				}
				break;

			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						startSetSound(2, position);
					}
					else {
						requestWriteSettings(2, position);
					}
					return true;
				}
				break;

			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						startSetSound(3, position);
					}
					else {
						requestWriteSettings(3, position);
					}
					return true;
				}
				break;

			case 4:
				if (shareEnabled) {
					intent = null;

					if (playlist != null) {
						item = playlist.getItem(position);
						if (item != null) {
							// Falls back to the app label in the listening_to text if the
							// description comes out empty.
							String shareText = describeTrack(item);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to,
										AppInfo.getAppLabel(this, accentColor));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}
				break;

			case 14:
			case 15:
				playTrack(position);

				getEventName();
				getActivityTitleForAnalytics();
				break;

			case 11:
				if (playlist != null) {
					item = playlist.getItem(position);
					if (item != null && item.isCacheable() && !item.source.isLiveStream()) {
						// Two fresh IdGenerator request codes keep these PendingIntents from
						// matching earlier ones, since the system treats PendingIntents with the
						// same request code and an equal intent as one.
						int request_code = IdGenerator.next();
						Intent manager_intent;
						PendingIntent play_intent;
						Playlist current_playlist = playlist;
						String title = item.title;

						// The play intent carries the row index, the playlist id, the manager
						// prefix, the title when non-empty and a pending intent that loads the
						// list file; it is wrapped in a PendingIntent and passed with the download
						// so playback can be triggered when the download completes.
						serviceIntent = new Intent("id.norlavan.gendingjawaoffline.audio.action.PLAY", null, this, AudioService.class);
						serviceIntent.putExtra("id.norlavan.gendingjawaoffline.extra.TRACK_INDEX", position);
						serviceIntent.putExtra("id.norlavan.gendingjawaoffline.extra.PLAYER_TYPE", 0);

						if (current_playlist != null) {
							serviceIntent.putExtra("id.norlavan.gendingjawaoffline.extra.PLAYLIST_ID", current_playlist.id);
						}

						serviceIntent.putExtra("id.norlavan.gendingjawaoffline.extra.PLAYLIST_MANAGER_PREFIX",
								Audio243114_PlaylistManager.getPrefix());

						if (title != null && !title.isEmpty()) {
							serviceIntent.putExtra("id.norlavan.gendingjawaoffline.extra.TITLE", title);
						}

						manager_intent = Audio243114_PlaylistManager.createLoadIntent(this, "Audio243114_playlist.json");
						serviceIntent.putExtra("id.norlavan.gendingjawaoffline.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), manager_intent, 0));

						play_intent = PendingIntent.getService(this, request_code, serviceIntent, 0);
						if (play_intent != null) {
							// When the cache service is bound the download is requested directly;
							// otherwise a DOWNLOAD intent with AUTOPLAY true and the same pending
							// play intent starts it.
							if (cacheService != null) {
								cacheService.download(item.uri, false, true, play_intent);
							}
							else {
								serviceIntent = new Intent("id.norlavan.gendingjawaoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("id.norlavan.gendingjawaoffline.extra.FROM_URI", item.uri);
								serviceIntent.putExtra("id.norlavan.gendingjawaoffline.extra.AUTOPLAY", true);
								serviceIntent.putExtra("id.norlavan.gendingjawaoffline.extra.AUTOPLAY_INTENT", play_intent);
								startService(serviceIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}

						return true;
					}
				}
				break;

			case 12:
				if (playlist != null) {
					item = playlist.getItem(position);
					// Group 12 downloads without auto-play, through the bound service or a
					// DOWNLOAD intent; live streams are skipped.
					if (item != null && item.isCacheable()) {
						if (!item.source.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(item.uri);
								return true;
							}

							serviceIntent = new Intent("id.norlavan.gendingjawaoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("id.norlavan.gendingjawaoffline.extra.FROM_URI", item.uri);
							serviceIntent.putExtra("id.norlavan.gendingjawaoffline.extra.AUTOPLAY", false);
							startService(serviceIntent);

							return true;
						}
					}
				}
				break;

			case 13:
				if (playlist != null && cacheService != null) {
					item = playlist.getItem(position);
					if (item != null) {
						cacheService.cancelDownload(item.uri);
						return true;
					}
				}
				break;

			// Group 18 rewinds a row's saved position: for the track the service is playing from
			// this list it also seeks the player to 0; for other rows it only resets the cached
			// position, which needs the cache service. The rows are redrawn so their states follow
			// the change.
			case 18:
			{
				boolean positionReset = false;

				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setResumePlayback(false);
						audioService.seekTo(0);

						if (cacheService != null) {
							cacheService.setPosition(playlist.getUri(position), 0);
						}

						positionReset = true;
					}
					else if (cacheService != null) {
						cacheService.setPosition(playlist.getUri(position), 0);
						positionReset = true;
					}

					if (positionReset) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
			}
			break;

			case 19:
				if (playlist != null) {
					item = playlist.getItem(position);
					if (item != null) {
						if (cacheService != null) {
							cacheService.deleteCache(item.uri);
							return true;
						}

						serviceIntent = new Intent("id.norlavan.gendingjawaoffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						serviceIntent.putExtra("id.norlavan.gendingjawaoffline.extra.FROM_URI", item.uri);
						startService(serviceIntent);

						return true;
					}
				}
				break;

			// Groups 16 and 17 pause or stop only when the row is the current track of the list
			// the service is playing.
			case 16:
				if (audioService != null && playlist != null) {
					boolean playlistActive = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						playlistActive = true;
					}
					if (playlistActive) {
						audioService.startIndex = 0;
						audioService.setResumePlayback(false);

						serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(serviceIntent);

						return true;
					}
				}
				break;

			case 17:
				if (audioService != null && playlist != null) {
					boolean playlistActive = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						playlistActive = true;
					}
					if (playlistActive) {
						audioService.startIndex = 0;
						audioService.setResumePlayback(false);

						serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(serviceIntent);

						return true;
					}
				}
				break;

			// Group 6 records the item and opens progress dialog 3; onPrepareDialog then starts
			// the fetch for trackInfoItem.
			case 6:
				if (playlist != null) {
					item = playlist.getItem(position);
					if (item != null) {
						trackInfoItem = item;
						showDialog(3);
					}
				}
				break;

			default:
				return super.onContextItemSelected(menu_item);
		}

		return true;
	}

	/**
	 * Order matters: the controls stub is inflated before the buttons are looked up, the list view
	 * is set up before any playlist can reach updateAdapter, and saved state is restored before
	 * the playlist decision, which reads showingTrackInfo. Services are bound later in onStart, so
	 * any auto-play requested here waits for updateAdapter or onServiceConnected to find the
	 * service.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Display    display;

		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio243114_activity_title);

		// set the play/pause/time/title on the bottom
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			View view = viewStub.inflate();
			if (view == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicatorButton != null) {
			shuffleIndicatorButton.setOnClickListener(this);
		}

		ImageButton repeatIndicatorButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicatorButton != null) {
			repeatIndicatorButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The recycler must exist in audio_main; it is dereferenced without a null check here and
		// in later methods.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = AppInfo.getDefaultColor(this);
		}

		boolean wasShowingTrackInfo = false;
		// Keys read here must match those written in onSaveInstanceState.
		if (savedInstanceState != null) {
			wasShowingTrackInfo = savedInstanceState.getBoolean(
					"ShowingTrackInfo");
			showingTrackInfo = wasShowingTrackInfo;
			lastBadHtml = savedInstanceState.getString(
					"LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable(
					"GettingTrackInfo");
			// A fetch that was still running counts as an open info dialog, so the playlist below
			// is retrieved without the one-day allowance.
			if (trackInfoItem != null) {
				wasShowingTrackInfo = true;
			}

			trackTitle = savedInstanceState.getString(
					"TrackInfoTitle");
			trackAlbum = savedInstanceState.getString(
					"TrackInfoAlbum");
			trackArtist = savedInstanceState.getString(
					"TrackInfoArtist");
			trackYear = savedInstanceState.getString(
					"TrackInfoYear");
			trackShoutcast = savedInstanceState.getString(
					"TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString(
					"TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt(
					"TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString(
					"StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean(
					"StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean(
					"NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean(
					"PlaylistIsExpandable");
		}

		Intent intent = getIntent();

		boolean fromNotification = false;
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// A fresh launch from the app gives true, while a launch carrying fromNotification or any
		// recreation gives false, so recreation does not trigger the initial auto-play of track 0.
		initialAutoPlay = savedInstanceState == null && !fromNotification;

		// Unless a load is under way, an expandable list is loaded in the background and arrives
		// through PlaylistManagerReceiver. A fixed list is built from resources right away.
		if (!Audio243114_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio243114_track_types,
					R.array.Audio243114_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// force fresh retrieval unless track info state is being restored
				long retrievalInterval = DateUtils.DAY_IN_MILLIS;
				if (showingTrackInfo || wasShowingTrackInfo) {
					retrievalInterval = 0;
				}
				loadPlaylist(retrievalInterval);
			}
			else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio243114/playlist_723511_677140_243114";
				Playlist.PlaylistExpander builder = expander.fromResources(this, R.array.Audio243114_track_files,
						R.array.Audio243114_track_titles,
						R.array.Audio243114_track_descriptions,
						R.array.Audio243114_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.mode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.className = getClass().getName();
				// The list exists now, but audioService is still null until onStart binds, so
				// updateAdapter leaves auto-play for onServiceConnected.
				playlist = builder.build();
				updateAdapter();
			}
		}
		else {
			// With a load under way, expandability is recomputed only on a fresh start; after
			// recreation the saved flags are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio243114_track_types,
						R.array.Audio243114_track_files);
				needRefreshAction = playlistExpandable;
			}

			// A running expansion needs the refresh spinner back after recreation.
			if (Audio243114_PlaylistManager.isExpanding(this)) {
				updateRefreshButton();
			}
		}

		// this is important for hardware volume keys during playback
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, contentAdLayout);

		display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 derives the colors from the toolbar theme until onToolbarSwatchReady supplies a text
		// color.
		applyThemeColors(-1);
	}

	/**
	 * Two managed dialog ids: 2 is the track info sheet and 3 the indeterminate progress shown
	 * while info is fetched. The system keeps each created dialog, so removeDialog is what forces
	 * the next showDialog to build a new one here.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog   dialog;

		switch (id) {
			case 2:
				// A new view is inflated each time dialog 2 is built, and trackInfoView points at
				// it so onPrepareDialog and onSaveInstanceState read the visible copy.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).
						setView(trackInfoView).
						setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public final void onClick(DialogInterface dialogInterface, int which) {
								if (trackInfoListenersEnabled) showingTrackInfo = false;
							}
						}).
						setOnCancelListener(new DialogInterface.OnCancelListener() {
							public final void onCancel(DialogInterface dialogInterface) {
								if (trackInfoListenersEnabled) showingTrackInfo = false;
							}
						}).
						create();

				return dialog;

			case 3:
				dialog = new ProgressDialog(this);
				((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog) dialog).setIndeterminate(true);

				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialogInterface) {
						// Cancelling the progress dialog stops the fetch, clears the pending item
						// and removes the dialog so a later request builds it afresh.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});

				return dialog;
		}

		return super.onCreateDialog(id);
	}

	/**
	 * The share entry becomes an always-visible action; the refresh entry is kept only when
	 * needRefreshAction is set and, if an expansion began before the menu existed, its spinner
	 * starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				updateRefreshButton();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
  	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any info fetch and drops the service reference; unbinding has already happened in
	 * onStop.
	 */
	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		trackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * handled stays false for the shuffle items and for repeat items without a list, so those also
	 * reach the superclass; false is returned only when neither handled the item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean   handled = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// The scroll row and player state are saved before the list is re-expanded.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				else {
					handled = false;
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(serviceIntent);
				}

				handled = true;
				break;

			// Share text comes from the prepared service's now-playing text plus a shareable uri,
			// else from the local list's current track through describeTrack, and falls back to
			// the app label when still empty. For example now-playing "Song" with a shareable uri
			// u gives the listening_to text for "Song" followed by a space and u.
			case R.id.share:
			{
				String status = "";
				if (audioService != null && audioService.isPrepared()) {
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0) {
						if (!nowPlayingText.equals(getString(R.string.no_track))) {
							status = getString(R.string.listening_to, nowPlayingText);
						}
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (currentItem.isShareableUri()) {
							if (status.length() > 0) {
								status += " ";
							}
							status += currentItem.uri;
						}
					}
				}
				else if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						status = describeTrack(playlist.getCurrentItem());
					}
				}
				if (status.length() == 0) {
					status = getString(R.string.listening_to,
							AppInfo.getAppLabel(this, accentColor));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, status);
				startActivity(shareIntent);
				handled = true;
			}
			break;
		}

		if (!handled) {
			if (!super.onOptionsItemSelected(item)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Saves the scroll row and player state each time the screen loses focus, which covers both
	 * leaving and recreation.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Fills the info sheet or starts the info fetch each time a managed dialog is about to show.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2:
				// Each section (artist, album, year, stream details, description) shows its
				// heading, divider and text only when its value is non-empty, and hides all three
				// otherwise.
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView;
					String titleText = trackTitle;
					if (titleText == null || titleText.length() <= 0) {
						titleText = getString(R.string.track_has_no_title);
					}
					textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						textView.setText(titleText);
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackArtist != null && trackArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackAlbum != null && trackAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackYear != null && trackYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackShoutcast != null && trackShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackDescription != null && trackDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the view has processed the
								// new description text.
								scrollView.post(new Runnable() {
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
			break;

			case 3:
				// A progress dialog restored with nothing to fetch removes itself on the next
				// handler turn.
				if (trackInfoItem == null) {
					if (handler != null) {
						handler.post(new Runnable() {
							public final void run() {
								removeDialog(3);
							}
						});
					}
					break;
				}

				final AudioItem item = trackInfoItem;

				// Live streams get stream metadata unless their uri matches lastBadHtml, in which
				// case the info sheet opens with empty stream details.
				if (item.source.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						trackInfoItem = item;
						MetadataFetchTask.Listener metadataListener = new Audio243114_StreamInfoListener(this, item);
						MetadataFetchTask metadataTask = new MetadataFetchTask(metadataListener);
						infoTask = metadataTask;
						metadataTask.execute(new String[] {item.uri});
					}
					else {
						showTrackInfo(item, StreamMetadata.empty());
					}
				}
				else {
					trackInfoItem = item;
					// Listener for non-stream tracks: it closes the progress dialog, keeps the
					// item's own title when none was found, clears the stream section and opens
					// the info sheet scrolled to the top.
					TrackInfoReceiver infoListener = new TrackInfoReceiver() {
						@Override
						public void onTrackInfoReceived(String title, String album, String artist, String year) {
							infoTask = null;
							trackInfoItem = null;
							removeDialog(3);
							trackTitle = title != null && title.length() > 0 ? title : item.title;
							trackAlbum = album;
							trackArtist = artist;
							trackYear = year;
							trackShoutcast = "";
							trackDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
						}
					};
					// Assets are opened inside the playlist's folder when one is set, so folder
					// "music" and uri "a.mp3" open "music/a.mp3"; if opening fails the info sheet
					// is shown with only the playlist's own fields.
					if (item.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(infoListener);

						infoTask = assetTask;
						try {
							String fileName = item.uri;

							String folder = playlist.folder;
							if (folder != null && !"".equals(folder)) {
								fileName = folder+"/"+fileName;
							}

							AssetFileDescriptor fd = getAssets().openFd(fileName);
							assetTask.execute(new AssetFileDescriptor[] {fd});
						}
						catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									public final void run() {
										showTrackInfo(item, StreamMetadata.empty());
									}
								});
							}
						}
					}
					else {
						// Other tracks are read from their uri by a TrackInfoFetchTask.
						TrackInfoFetchTask fetchTask = new TrackInfoFetchTask(infoListener);
						infoTask = fetchTask;
						fetchTask.execute(new String[] {item.uri});
					}
				}
			break;
		}
	}

	/**
	 * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
	 * is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem submenuItem;

		submenuItem = menu.findItem(R.id.shuffle_mode);
		if (submenuItem != null) {
			SubMenu submenu = submenuItem.getSubMenu();
			if (submenu != null) {
				Playlist.PlaylistMode shuffle_mode = getShuffleMode();
				int checked_item_id;

				if (shuffle_mode == Playlist.PlaylistMode.SEQUENTIAL) {
					checked_item_id = R.id.shuffle_mode_off;
				}
				else {
					checked_item_id = R.id.shuffle_mode_on;
				}
				submenuItem = submenu.findItem(checked_item_id);
				if (submenuItem != null) {
					submenuItem.setChecked(true);
				}
			}
		}

		submenuItem = menu.findItem(R.id.repeat_mode);
		if (submenuItem != null) {
			SubMenu submenu = submenuItem.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checked_item_id = R.id.repeat_mode_off;

				switch (repeatMode) {
					case ONE_TRACK:
						checked_item_id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checked_item_id = R.id.repeat_mode_all;
						break;
					case OFF:
						checked_item_id = R.id.repeat_mode_off;
						break;
				}

				submenuItem = submenu.findItem(checked_item_id);
				if (submenuItem != null) {
					submenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 are the storage permission requests from startSetSound; a grant sets the sound
	 * for the stored row, a denial does nothing further, and the pending request is cleared in
	 * every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
			} break;

			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			} break;

			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
				}
			} break;

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			} break;
		}

		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	/**
	 * On return to an expandable list, the manager's status decides the refresh: EXPANDED
	 * re-expands, SAVED reloads with a one-day allowance, and other statuses leave the list as it
	 * is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio243114_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys onCreate reads back. The info sheet's scroll offset is taken from its live
	 * scroll view only when the sheet is showing; otherwise that key is not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackArtist);
		savedInstanceState.putString("TrackInfoYear", trackYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction",
				needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable",
				playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * The playback service is bound once per start; bindRequested blocks a second bind while the
	 * first is pending. The cache service is bound every time, matching the unconditional unbind
	 * in onStop. Each receiver is registered only if absent and removed in onStop. The final
	 * control refresh runs before any connection callback arrives.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent startIntent = new Intent("id.norlavan.gendingjawaoffline.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("id.norlavan.gendingjawaoffline.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playbackConnection,
					Context.BIND_AUTO_CREATE);
		}
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("id.norlavan.gendingjawaoffline.broadcast.STATE_CHANGED");
			intentFilter.addAction("id.norlavan.gendingjawaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("id.norlavan.gendingjawaoffline.broadcast.POSITION_CHANGED");
			intentFilter.addAction("id.norlavan.gendingjawaoffline.broadcast.TRACK_CHANGED");
			intentFilter.addAction("id.norlavan.gendingjawaoffline.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("id.norlavan.gendingjawaoffline.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("id.norlavan.gendingjawaoffline.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("id.norlavan.gendingjawaoffline.Audio243114.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("id.norlavan.gendingjawaoffline.Audio243114.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("id.norlavan.gendingjawaoffline.Audio243114.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("id.norlavan.gendingjawaoffline.Audio243114.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("id.norlavan.gendingjawaoffline.Audio243114.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}

		updateSeekAndControls();
	}

	/**
	 * Cancels the cache sync, unbinds both services and removes every receiver so no callback
	 * reaches a stopped screen; an expandable list is saved unless the manager is already saving.
	 * The seek bar and title view references are dropped so they are looked up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// An expandable list that is not being saved is written out when the screen leaves view.
		if (playlistExpandable && !Audio243114_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}
		unbindService(cacheConnection);
		cacheServiceBound = false;

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * A swatch color of -1 leaves the control bar background as it is; the text color goes to
	 * applyThemeColors, where -1 means deriving it from the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		if (color != -1) {
			swatchColor = color;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(swatchColor);
			}
		}
		applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Ignores every broadcast while the service is playing a list other than this screen's.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlaylistActive()) {
				return;
			}

			if ("id.norlavan.gendingjawaoffline.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("id.norlavan.gendingjawaoffline.extra.STATE");

				// valueOf requires the STATE extra to name an AudioService.State constant.
				AudioService.State state = AudioService.State.valueOf(stateString);
				switch (state) {
					// Preparing shows the new title and the pause button at 0:00; Playing
					// refreshes all controls; Paused shows play and blinks the time; Stopped
					// resets progress and clears a real title. The rows are redrawn after any
					// state change.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					case Stopped:
						resetSeekProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						updateSeekAndControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("id.norlavan.gendingjawaoffline.broadcast.POSITION_CHANGED".equals(action)) {
				int position;

				if (seekBar != null) {
					position = intent.getIntExtra("id.norlavan.gendingjawaoffline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}
			}
			else if ("id.norlavan.gendingjawaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty now-playing text becomes the no_track placeholder; non-empty text is
				// blanked while the service is stopped and a real title is showing.
				String nowPlayingText = intent.getStringExtra("id.norlavan.gendingjawaoffline.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					if (audioService != null
							&& audioService.getState() == AudioService.State.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				else {
					nowPlayingText = getString(R.string.no_track);
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("id.norlavan.gendingjawaoffline.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("id.norlavan.gendingjawaoffline.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Receives the playlist manager's results. A loaded or expanded list replaces the current one
	 * but keeps the stored repeat and shuffle modes, is synced with the service and redraws the
	 * rows; a failed load starts an expansion; an expansion result or error stops the refresh
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String statusName;
			PlaylistStatus status;

			if ("id.norlavan.gendingjawaoffline.Audio243114.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// && binds tighter than ||, so this reads: the service holds no list, or it holds
				// the same list as the current one. It is computed before playlist is replaced, so
				// it is true when the service was playing the previous copy of this list.
				boolean audioServicePrimed = audioService != null && (audioService.getPlaylist() == null) ||
						audioService != null && audioService.getPlaylist().isSamePlaylist(playlist);

				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.PlaylistMode oldShuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio243114_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.mode = oldShuffleMode;

					applyLoadedPlaylist(playlist);

					updateAdapter();
					updateModeIndicators();
					// The loaded list is saved back right away; the expanded case below does not
					// save, since expansion was requested with SAVE_AFTER_EXPANDING.
					savePlaylist();

					if (audioServicePrimed) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekAndControls();

					if (audioService != null && isPlaylistActive()
							&& audioService.getState() == AudioService.State.Paused) {
						startBlinking();
					}
				}
			}
			else if ("id.norlavan.gendingjawaoffline.Audio243114.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A list that could not be loaded is rebuilt by expansion, which also starts the
				// refresh spinner.
				expandPlaylist();
			}
			else if ("id.norlavan.gendingjawaoffline.Audio243114.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean audioServicePrimed = audioService != null && (audioService.getPlaylist() == null) ||
						audioService != null && audioService.getPlaylist().isSamePlaylist(playlist);

				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.PlaylistMode oldShuffleMode = getShuffleMode();

				Playlist expandedPlaylist = Audio243114_PlaylistManager.getPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.mode = oldShuffleMode;

					applyLoadedPlaylist(playlist);

					updateAdapter();
					updateModeIndicators();

					if (audioServicePrimed) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// The spinner stops even when the manager returned no list.
				stopRefreshAnimation();
			}
			else if ("id.norlavan.gendingjawaoffline.Audio243114.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING changes anything here, stopping the spinner that
				// expandPlaylist started; save and load errors are ignored.
				statusName = intent.getStringExtra("id.norlavan.gendingjawaoffline.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					status = PlaylistStatus.valueOf(statusName);

					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						default:
							break;
					}
				}
			}
		}

		/**
		 * Carries the service's position over into a newly loaded or expanded playlist. If the
		 * service holds a different list (not isSamePlaylist), it returns and leaves the service
		 * untouched. Otherwise the new playlist takes the service's current track and state, then
		 * replaces the service's copy.
		 */
		private void applyLoadedPlaylist(Playlist newPlaylist) {
			// At this point playlist already refers to newPlaylist, so matches compares the
			// service's list with the new one. When they do not match, the new list takes the
			// service list's current index if that row still holds the service's current item,
			// otherwise the index of that item found by equality and then by uri; for example,
			// with the service list's index at -1 and the playing item at row 5 of the new list,
			// row 5 becomes current.
			if (audioService != null && newPlaylist != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist != null) {
					if (!currentPlaylist.matches(playlist)) {
						if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
							return;
						}

						int currentIndex = currentPlaylist.getCurrentIndex();
						if (currentIndex == -1
								|| !AudioItem.areSame(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
							// match the item the service is playing against the new playlist
							AudioItem currentItem = audioService.getCurrentItem();
							if (currentItem != null) {
								currentIndex = newPlaylist.indexOf(currentItem);
								if (currentIndex == -1) {
									currentIndex = newPlaylist.indexOfUri(currentItem.uri);
								}
							}
							else {
								currentIndex = -1;
							}
						}

						if (newPlaylist.isValidIndex(currentIndex)) {
							newPlaylist.setCurrentIndex(currentIndex);
						}
					}
					// The new list takes the service's playback state on every path that reaches
					// here, including when the lists match.
					newPlaylist.state = audioService.getState();
				}

				audioService.setPlaylist(newPlaylist);
				audioService.startIndex = 0;
			}
		}
	}

	/**
	 * Reconciles the cache service's records for this list with the files on storage and, when the
	 * service is known, with the player's state, then redraws the rows if any record changed. It
	 * reads owner's fields from a background thread, so owner must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio243114 owner;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean listChanged = false;

			if (owner.playlist != null && owner.cacheService != null) {
				boolean storageAvailable = CachePolicy.isCachingAllowed();
				boolean canDownload = CachePolicy.isAutoDownloadEnabled();

				if (owner.audioService != null) {
					boolean hasCurrent = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					// When the service plays another list, AudioItem.empty() is compared instead,
					// and isSameTrack against it decides isCurrent.
					AudioItem current = hasCurrent ? owner.audioService.getCurrentItem() : AudioItem.empty();

					int count = owner.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item == null) {
							continue;
						}

						String uri = item.uri;
						boolean isCurrent = item.isSameTrack(current);

						if (owner.cacheService.contains(uri)) {
							CacheItem cacheItem = owner.cacheService.getItem(uri);

							// A record marked stored is cleared when caching is not allowed or the
							// file is gone; a record that is DOWNLOADED but not marked stored
							// becomes stored when the file is there and NONE otherwise. Both paths
							// count as a change.
							if (cacheItem.stored) {
								if (!(storageAvailable && owner.isCachedFileAvailable(cacheItem.fileName))) {
									owner.cacheService.setDownloaded(uri, false);
									listChanged = true;
								}
							}
							else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
								if (storageAvailable && owner.isCachedFileAvailable(cacheItem.fileName)) {
									owner.cacheService.setDownloaded(uri, true);
								}
								else {
									owner.cacheService.setStatus(uri, CacheItem.Status.NONE);
								}

								listChanged = true;
							}

							CacheItem.Status cacheStatus = cacheItem.status;
							// With auto-download allowed, queued cacheable non-live tracks start
							// downloading; a non-current track still marked PLAYING or STREAMING
							// is reset to STOPPED.
							if (canDownload && cacheStatus == CacheItem.Status.QUEUED) {
								if (item.isCacheable() && !item.source.isLiveStream()) {
									owner.cacheService.download(item.uri);
								}
							}
							else if ((cacheStatus == CacheItem.Status.PLAYING
									|| cacheStatus == CacheItem.Status.STREAMING)
									&& (!hasCurrent || !isCurrent)) {
								owner.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
								listChanged = true;
							}
						}

						// The current track takes its status from the player: STREAMING or PLAYING
						// while playing, PAUSED while paused; in any other player state it is left
						// unchanged.
						if (hasCurrent && isCurrent) {
							CacheItem.Status cachePlayerStatus;
							if (owner.audioService.isPlaying()) {
								if (owner.audioService.isStreaming()) {
									cachePlayerStatus = CacheItem.Status.STREAMING;
								}
								else {
									cachePlayerStatus = CacheItem.Status.PLAYING;
								}
							}
							else {
								if (!owner.audioService.isPaused()) {
									continue;
								}
								cachePlayerStatus = CacheItem.Status.PAUSED;
							}

							owner.cacheService.setStatus(uri, cachePlayerStatus);
							listChanged = true;
						}
					}
				}
				else {
					// Without the service only the storage checks run; records already consistent
					// with the files are skipped and do not count as changes.
					int count = owner.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item == null) {
							continue;
						}

						String uri = item.uri;

						if (owner.cacheService.contains(uri)) {
							CacheItem cacheItem = owner.cacheService.getItem(uri);

							if (cacheItem.stored) {
								if (storageAvailable && owner.isCachedFileAvailable(cacheItem.fileName)) {
									continue;
								}
								owner.cacheService.setDownloaded(uri, false);
							}
							else {
								if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
									continue;
								}
								if (storageAvailable && owner.isCachedFileAvailable(cacheItem.fileName)) {
									owner.cacheService.setDownloaded(uri, true);
								}
								else {
									owner.cacheService.setStatus(uri, CacheItem.Status.NONE);
								}
							}

							listChanged = true;
						}
					}
				}
			}

			return listChanged;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean listChanged = (Boolean) result;
			// A cancelled run or one without changes leaves the rows as drawn.
			if (!isCancelled() && listChanged && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
