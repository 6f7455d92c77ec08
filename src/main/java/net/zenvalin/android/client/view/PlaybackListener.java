/*
 * Implements PlaybackControl by posting the activity's prepared tasks to its handler, so view
 * updates run on the UI thread. On pause it also looks up the cached art file for the current song
 * by parsing the song key. release zeroes lastPlayTime before posting its tasks.
 */
package net.zenvalin.android.client.view;

import java.io.File;

import app.archive.ResultCode;
import net.zenvalin.android.client.common.FileRequestInfo;
import net.zenvalin.android.client.common.ProxyUrlManager;
import net.zenvalin.android.clnt.service.PlaybackControl;

 class PlaybackListener implements PlaybackControl {

	final SFLMusicPlayerActivity activity;

		FileRequestInfo metadataReader;
		/**
		 * Art file for the current song, worked out again on each pause. It is null when there is
		 * no song key, when parsing fails, or when the file id is empty.
		 */
		File artFile;

		PlaybackListener(final SFLMusicPlayerActivity activity) {
			super();
			this.activity = activity;
			this.metadataReader = new FileRequestInfo();
			artFile = null;
		}

		@Override
		public void play() {
			// views are updated on the UI thread
			activity.handler.post(activity.refreshTask);
			activity.handler.post(activity.updateTask);
			activity.handler.post(activity.resumeTask);
		}

		@Override
		public boolean setRange(final int low, final int high) {
			// Refreshes the views and closes the album drawer.
			activity.handler.post(activity.refreshTask);
			activity.handler.post(activity.drawerCloseTask);
			return false;
		}

		@Override
		public void pause() {
			final String file_uri = activity.playerService != null?activity.playerService.getCurrentSongKey() : null;
			if(file_uri != null) {
				final ResultCode getInfoRes = metadataReader.parse(file_uri);
				// The art file name is the parsed file id plus ".id3"; for example, id abc gives
				// abc.id3, which is resolved through ProxyUrlManager.
				if(ResultCode.MRET_SUCCESS == getInfoRes && metadataReader.fileId != null && !metadataReader.fileId.isEmpty()) {
					artFile = ProxyUrlManager.getInstance().resolveFile(metadataReader.fileId+".id3");
				}else
					artFile = null;
			}else
				artFile = null;
			// views are updated on the UI thread
			activity.handler.post(activity.refreshTask);
			// Unlike play, pause also posts drawerOpenTask, which is queued after artFile has been
			// set.
			activity.handler.post(activity.updateTask);
			activity.handler.post(activity.drawerOpenTask);
			activity.handler.post(activity.resumeTask);
		}

		@Override
		public void release() {
			// views are updated on the UI thread
			activity.lastPlayTime = 0L; 
			// lastPlayTime is zeroed before the refresh and update tasks are posted.
			activity.handler.post(activity.refreshTask);
			activity.handler.post(activity.updateTask);
		}
	}
